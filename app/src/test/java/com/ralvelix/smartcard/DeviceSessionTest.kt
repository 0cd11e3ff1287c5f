/*
 * Runs MainActivity's device session end to end against a KeyProgrammer, first over Bluetooth and
 * then over USB-OTG, and checks what the app posts on the RxBus. An RxManager created with each
 * test instance records every subscribed tag and its payload in the shared seen list. The helpers
 * wait on that list rather than on the UI. Tests clear seen between phases, so each wait sees only
 * events from the current step. tearDown drops the subscriptions before tearing down the activity
 * controller.
 */
package com.ralvelix.smartcard

import android.os.Looper.getMainLooper
import android.view.View
import com.clj.fastble.BleManager
import com.clj.fastble.OtgServer
import com.clj.fastble.baserx.RxBus
import com.clj.fastble.baserx.RxManager
import com.clj.fastble.data.BleDevice
import com.clj.fastble.utils.HandleBluetoothDateUtils
import com.dalralio.common.utils.devInfo
import com.dalralio.common.utils.keyPageNumber
import com.dalralio.common.utils.keyStyle
import com.dalralio.common.utils.keyType
import com.dalralio.common.utils.positionKey
import com.dalralio.common.utils.voltage
import com.ralvelix.smartcard.ui.chip.activity.BaomaActivity
import com.ralvelix.smartcard.ui.main.activity.MainActivity
import com.ralvelix.stub.device.KeyProgrammer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The device session of HomeFragment (kept by MainActivity) against the key-programmer stand-in. */
@RunWith(RobolectricTestRunner::class)
class DeviceSessionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val kp = KeyProgrammer()
    /**
     * The controller is only built here; each test calls setup() itself, so a test can prepare the
     * programmer before the activity starts.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * Ordered log of (tag, payload) pairs, appended by the subscriptions and read and cleared by
     * waitFor, downloadTo and the tests.
     */
    private val seen = mutableListOf<Pair<String, Any>>()
    private val rx = RxManager().apply {
        // BLUE_START_SEND is not in this list; only the OTG test subscribes to it, and it does so
        // later.
        for (tag in listOf("GET_832ID_SUCCESS", "DOWNLOAD_PROCESS", "DOWNLOAD_SUCCESS", "CRC_ERROR", "BLUE_DISCONNECT", "REMOTE_TYPE_INFO"))
            on<Any>(tag) { seen += tag to it }
    }

    /**
     * Waits until some entry with this tag is logged, then returns the payload of the earliest
     * matching entry, so a leftover entry from an earlier step would be returned unless seen was
     * cleared first.
     */
    private fun waitFor(tag: String): Any {
        until(tag) { seen.any { it.first == tag } }
        return seen.first { it.first == tag }.second
    }

    private fun downloadTo(slot: Int) {
        // The target slot travels through the shared positionKey global; the posted request
        // carries only the bytes.
        positionKey = slot
        // A 300-byte counting pattern, so a lost, shifted or reordered byte makes the slot
        // comparison fail.
        val file = ByteArray(300) { it.toByte() }
        RxBus.getInstance().post("DOWNLOAD_FILE", file)
        assertEquals(true, waitFor("DOWNLOAD_SUCCESS"))
        assertArrayEquals(file, kp.slots[slot])
        // The whole list must match, which checks the number of progress events, their order and
        // their values.
        assertEquals(listOf(42.7, 85.3, 100.0), seen.filter { it.first == "DOWNLOAD_PROCESS" }.map { it.second })
        // Cleared so that later waits in the same test cannot match this download's events.
        seen.clear()
    }

    @After
    fun tearDown() {
        // Unsubscribing stops posts from the next test instance from landing in this instance's
        // list.
        rx.clear()
        main.pause().stop().destroy()
    }

    @Test
    fun bleScanConnectReadWriteCopyAndLoss() {
        // The programmer is installed before MainActivity is set up.
        kp.install(app)
        main.setup()
        val found = mutableListOf<BleDevice>()
        // single() also asserts that the scan found exactly one device.
        BleManager.getInstance().scan { found += it }
        assertEquals("Magic-KP01", found.single().name)
        BleManager.getInstance().connect(found[0], null)
        // The connection must finish reading the device ID before the globals checked below are
        // filled.
        assertEquals(true, waitFor("GET_832ID_SUCCESS"))
        assertEquals("8320190511223344", HandleBluetoothDateUtils.devid)
        assertEquals(64, devInfo.size)
        assertEquals("DF" to "23", keyStyle to keyPageNumber)
        assertEquals("01FFFFFF", HandleBluetoothDateUtils.getHexStrings(keyType))
        assertEquals("3.7", voltage)
        assertTrue(BleManager.getInstance().isConnected(BleManager.getInstance().bleDevice))
        seen.clear()

        downloadTo(2)
        // corruptNext makes the next transfer fail its check, so the 200-byte download ends in
        // CRC_ERROR with the given message instead of DOWNLOAD_SUCCESS.
        kp.corruptNext = true
        RxBus.getInstance().post("DOWNLOAD_FILE", ByteArray(200))
        assertEquals("CRC校验错误", waitFor("CRC_ERROR"))

        // After the settings button is tapped, a key captured by the programmer should come back
        // as a REMOTE_TYPE_INFO frame and open BaomaActivity.
        main.get().findViewById<View>(R.id.home_settings).performClick()
        seen.clear()
        // The capture starts with the bytes 11 and 0, followed by the decoded hex string.
        val capture = byteArrayOf(11, 0) + HandleBluetoothDateUtils.stringToByte("19DD180003E8783601020304AA")
        kp.captureKey(capture)
        val frame = waitFor("REMOTE_TYPE_INFO") as ByteArray
        // The capture's first byte, 11, must appear at index 2 of the frame, and the last byte
        // must be the XOR of all the bytes before it.
        assertEquals(11.toByte(), frame[2])
        assertEquals(HandleBluetoothDateUtils.calXor(frame.copyOf(frame.size - 1)), frame.last())
        // nextStartedActivity consumes the queued intent, so it can be read only once.
        val baoma = shadowOf(main.get()).nextStartedActivity
        assertEquals(BaomaActivity::class.java.name, baoma.component!!.className)
        assertArrayEquals(kp.settings, baoma.getByteArrayExtra("data"))

        // dropLink breaks the link from the device side; the disconnect payload is the BleDevice,
        // matched here by MAC.
        kp.dropLink()
        assertEquals(found[0].mac, (waitFor("BLUE_DISCONNECT") as BleDevice).mac)
        assertFalse(BleManager.getInstance().isConnected(found[0]))
    }

    @Test
    fun usbOtgAttachReadWriteDetach() {
        main.setup()
        // With this extra subscription, any attempt to start sending on the unclaimed device would
        // also show up in seen.
        rx.on<Any>("BLUE_START_SEND") { seen += "BLUE_START_SEND" to it }
        // While claimedElsewhere is set, attach gives the app a device it cannot claim; idling the
        // main looper runs any queued work before the list is checked.
        kp.claimedElsewhere = true
        kp.attach(app)
        shadowOf(getMainLooper()).idle()
        assertTrue("a device it could not claim starts no session", seen.isEmpty())
        // The device is detached and seen is cleared so that the second attach starts from an
        // empty log.
        kp.detach(app)
        shadowOf(getMainLooper()).idle()
        seen.clear()
        kp.claimedElsewhere = false
        kp.attach(app)
        assertEquals(true, waitFor("GET_832ID_SUCCESS"))
        assertEquals("8320190511223344", HandleBluetoothDateUtils.devid)
        assertTrue(BleManager.getInstance().isConnected(BleManager.getInstance().bleDevice))
        seen.clear()
        downloadTo(3)
        kp.detach(app)
        waitFor("BLUE_DISCONNECT")
        // Detaching both posts BLUE_DISCONNECT and leaves the OTG server stopped.
        assertFalse(OtgServer.getInstance().isRunning)
    }
}
