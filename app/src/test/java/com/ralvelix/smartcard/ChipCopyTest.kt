/*
 * End-to-end Robolectric tests that drive MainActivity and the generator, scanner, copy, settings
 * and Changcheng screens against a KeyProgrammer stub device, then compare the bytes it received.
 * Each test connects first, directly or by BLE scan, and waits for the "GET_832ID_SUCCESS" event.
 * It then follows launched activities strictly in order with start and next, and waits for one
 * "DOWNLOAD_SUCCESS" before reading kp.written, kp.settings or kp.slots. tearDown clears the
 * subscriptions, detaches the stub, drains the main looper and destroys MainActivity.
 */
package com.ralvelix.smartcard

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.clj.fastble.BleManager
import com.clj.fastble.baserx.RxManager
import com.clj.fastble.data.BleDevice
import com.clj.fastble.jni.AesCrcCalculate
import com.clj.fastble.utils.HandleBluetoothDateUtils.getHexStrings
import com.clj.fastble.utils.HandleBluetoothDateUtils.stringToByte
import cn.bingoogolapple.qrcode.zxing.ZXingView
import com.dalralio.common.utils.saveData
import com.ralvelix.smartcard.app.MyApplication
import com.ralvelix.smartcard.ui.chip.activity.BaomaActivity
import com.ralvelix.smartcard.ui.chip.activity.ChangchengActivity
import com.ralvelix.smartcard.ui.chip.activity.ChipEditActivity
import com.ralvelix.smartcard.ui.chip.activity.InputValueActivity
import com.ralvelix.smartcard.ui.chip.activity.SelectBaomaRateActivity
import com.ralvelix.smartcard.ui.chip.activity.SelectGonglvActivity
import com.ralvelix.smartcard.ui.copy.CopyActivity
import com.ralvelix.smartcard.ui.scan.ScanZxingActivity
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Generating and copying remotes, device settings and the fixed Changcheng remote. */
@RunWith(RobolectricTestRunner::class)
class ChipCopyTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    /**
     * JUnit builds a new instance for each test method, so every test starts with a fresh stub and
     * its own info, settings and slots.
     */
    private val kp = KeyProgrammer()
    private var main: ActivityController<MainActivity>? = null
    private var linked = false
    /**
     * Counts "DOWNLOAD_SUCCESS" events; success expects exactly one and then resets the count to
     * zero.
     */
    private var done = 0
    /**
     * The subscriptions are made at construction, before any test code runs, so no event from
     * connecting is missed.
     */
    private val rx = RxManager().apply {
        on<Any>("GET_832ID_SUCCESS") { linked = true }
        on<Any>("DOWNLOAD_SUCCESS") { done++ }
    }

    @After
    fun tearDown() {
        // Unsubscribing before the looper is drained keeps events still queued there from reaching
        // this test's fields.
        rx.clear()
        kp.detach(app)
        shadowOf(getMainLooper()).idle()
        main?.pause()?.stop()?.destroy()
    }

    private fun connect(ble: Boolean = false) {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // With ble, the stub is installed for BleManager to find by scanning and is then
        // connected; found!! fails if the scan reported nothing. Otherwise the stub is attached
        // directly.
        if (ble) {
            kp.install(app)
            var found: BleDevice? = null
            BleManager.getInstance().scan { found = it }
            BleManager.getInstance().connect(found!!, null)
        } else kp.attach(app)
        until("device info") { linked }
        // Launches made while connecting are discarded, so the next start sees only the ones the
        // test triggers.
        shadowOf(app).clearNextStartedActivities()
    }

    private fun home(id: Int) = main!!.get().findViewById<View>(id).performClick()

    /**
     * Launches are consumed in order, so each call must name the activity launched next. The
     * activity is built from that very intent so its extras arrive, and the looper is idled so
     * posted setup work runs.
     */
    private fun <T : Activity> start(cls: Class<T>): ActivityController<T> {
        until(cls.simpleName) { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().also { shadowOf(getMainLooper()).idle() }
    }

    private fun <T : Activity> next(cls: Class<T>) = start(cls).get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.pick(i: Int) = findViewById<ListView>(R.id.list_view).performItemClick(null, i, i.toLong())

    /**
     * Picks item i from the latest AlertDialog's list and idles the looper so the choice takes
     * effect.
     */
    private fun pickInDialog(i: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, i, i.toLong())
        shadowOf(getMainLooper()).idle()
    }

    private fun input(value: String) = next(InputValueActivity::class.java).run {
        findViewById<EditText>(R.id.input_value).setText(value)
        findViewById<View>(R.id.input_ok).performClick()
    }

    /**
     * FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so a page is
     * found even while another one is shown; !! fails if that page was never created.
     */
    private fun FragmentActivity.tab(i: Int) = supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:$i")!!.requireView()

    private fun success() {
        until("write") { done == 1 }
        done = 0
    }

    /**
     * Waits for the write, then returns the bytes the stub recorded under that command kind.
     */
    private fun written(kind: Int) = success().let { kp.written[kind]!! }

    @Test
    fun scannedQrCodesWriteTheRemoteOrGoOn() {
        connect()
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        var points: String? = null
        rx.on<String>("GET_INTEGRAL") { points = it }
        fun scan(code: String) = Robolectric.buildActivity(ScanZxingActivity::class.java).setup().get()
            .also { it.findViewById<ZXingView>(R.id.zxingview).onDecoded(code) }
        // Copy payload of 13 bytes: 01, a 9-byte header and 0A0B0C. The QR text is "jmdcopy",
        // their hex, then the hex CRC-16 over them.
        val data = stringToByte("01" + "0012C684C006407836" + "0A0B0C")
        val crc = ByteArray(2).also { AesCrcCalculate.crc16Calc(data, it, data.size) }
        val good = "jmdcopy" + getHexStrings(data) + getHexStrings(crc)
        // Changing the last hex digit breaks the CRC, so the scanner toasts CRC_ERROR and stays
        // open.
        val scanner = scan(good.dropLast(1) + (if (good.last() == '0') "1" else "0"))
        assertFalse(scanner.isFinishing)
        assertEquals(app.getString(R.string.CRC_ERROR), ShadowToast.getTextOfLatestToast())
        // Lower-case hex is accepted, and the device receives the payload with two zero bytes
        // appended.
        scanner.findViewById<ZXingView>(R.id.zxingview).onDecoded(good.lowercase())
        assertTrue("the same screen scans again", scanner.isFinishing)
        assertArrayEquals(data + byteArrayOf(0, 0), written(2))
        // A 66-character code that is not a copy code finishes the scanner and is posted on
        // "GET_INTEGRAL"; idling delivers it.
        assertTrue(scan("A".repeat(66)).isFinishing)
        shadowOf(getMainLooper()).idle()
        assertEquals("A".repeat(66), points)
        // A URL starts another activity that carries it as the "url" extra.
        val web = shadowOf(scan("http://127.0.0.1/x")).nextStartedActivity
        assertEquals("http://127.0.0.1/x", web.getStringExtra("url"))
    }

    @Test
    fun generatedRemoteReachesTheDeviceAndSettingsComeBack() {
        connect()
        home(R.id.home_chip)
        var chip = start(ChipEditActivity::class.java)
        val keys = listOf("1000", "0100", "0010", "0001")
        val addr = "0110100110"
        // Tab 1 takes the second rate type, tab 2 the third rate in the list and tab 0 a pulse
        // width of 500. Tab 3 then shows 433.92, so these settings are shared by all four tabs.
        chip.get().tab(1).findViewById<View>(R.id.rate_type).performClick()
        pickInDialog(1)
        chip.get().tab(2).findViewById<View>(R.id.rate_value).performClick()
        next(SelectBaomaRateActivity::class.java).pick(2)
        chip.get().tab(0).findViewById<View>(R.id.maikuan_value).performClick()
        input("500")
        shadowOf(getMainLooper()).idle()
        assertEquals("433.92", chip.get().tab(3).findViewById<TextView>(R.id.rate_value).text.toString())
        for (i in 0..3) {
            chip.get().tab(i).findViewById<EditText>(R.id.key_value).setText(keys[i])
            chip.get().tab(i).findViewById<EditText>(R.id.remote_value).setText(addr)
        }
        chip.recreate()
        shadowOf(getMainLooper()).idle()
        chip.get().findViewById<View>(R.id.create_control).performClick()
        // FSK, 433.92 MHz, pulse width 500 x 4, 0x78 0x36; slots of reversed digit bytes; count 9000 / 2000
        val header = stringToByte("0119DD180007D07836")
        val pt2240 = ByteArray(68).also { b ->
            header.copyInto(b)
            // Each slot holds the key and address hex digits as single bytes in reverse order: 4 +
            // 10 = 14 bytes, at 9, 23, 37 and 51; byte 65 holds 4.
            keys.forEachIndexed { i, k -> (k + addr).map { Character.digit(it, 16).toByte() }.reversed().toByteArray().copyInto(b, 9 + 14 * i) }
            b[65] = 4
        }
        // The leading byte follows the chip type: 1 here, and 2 after PT2262 is picked below.
        assertArrayEquals(byteArrayOf(1) + pt2240, written(2))
        assertTrue(chip.get().isFinishing)
        chip.pause().stop().destroy()

        home(R.id.home_chip)
        // The reopened editor shows the last tab's values, so the settings were saved along with
        // the write.
        chip = start(ChipEditActivity::class.java)
        val t3 = chip.get().tab(3)
        assertEquals(listOf("0001", addr, "FSK", "433.92", "500"),
            listOf(R.id.key_value, R.id.remote_value, R.id.rate_type, R.id.rate_value, R.id.maikuan_value).map { t3.findViewById<TextView>(it).text.toString() })
        // Picking the second chip type switches the frame to the PT2262 layout checked below.
        t3.findViewById<View>(R.id.chip_type).performClick()
        pickInDialog(1)
        for (i in 0..3) chip.get().tab(i).findViewById<EditText>(R.id.remote_value).setText("01F10F01")
        chip.get().findViewById<View>(R.id.create_control).performClick()
        // PT2262: one key byte per tab at 9..12, remote bit pairs at 14..21, count at 22
        assertArrayEquals(stringToByte("02" + "0119DD180007D07836" + "030C30C0" + "00" + "DCC4".repeat(4) + "04" + "0000000000"), written(2))
    }

    @Test
    fun copiedKeysGoToTheChosenSlot() {
        connect(ble = true)
        home(R.id.home_copy)
        val copy = next(CopyActivity::class.java)
        val header = stringToByte("0012C684C006407836")
        // key(n) has 1 at index n-1 of its first four bytes, then 0 and 1 alternating. For
        // example, key(1) = 1000 then 0101010101, as tvData shows.
        fun key(n: Int) = ByteArray(14) { (if (it < 4) (if (it == n - 1) 1 else 0) else it % 2).toByte() }
        // The stub reports a capture as 1, then the header, the key and a trailing 5.
        fun capture(n: Int) = kp.captureKey(byteArrayOf(1) + header + key(n) + 5)
        capture(1)
        until("first key") { copy.text(R.id.tvData).isNotEmpty() }
        assertEquals(listOf("PT224X", "315", "400", "25", "1000 0101010101"),
            listOf(R.id.model, R.id.tvRate, R.id.tvMalv, R.id.tvBit, R.id.tvData).map { copy.text(it) })
        capture(1)
        until("repeat refused") { ShadowToast.getTextOfLatestToast() == "该按键数据已经读取，请按其它按键" }
        kp.captureKey(byteArrayOf(1) + header + key(2) + 5, garbled = true)
        until("bad checksum shown") { copy.findViewById<View>(R.id.errorTip).visibility == View.VISIBLE }
        for (n in 2..4) {
            capture(n)
            until("key $n") { copy.text(R.id.tvData).startsWith("0".repeat(n - 1) + "1") }
        }
        assertEquals("点击遥控拷贝按钮进行拷贝", copy.text(R.id.tip))
        assertEquals(View.GONE, copy.findViewById<View>(R.id.errorTip).visibility)
        // With the rate cleared, confirming stops at a toast asking for it, before any write.
        copy.findViewById<EditText>(R.id.tvRate).setText("")
        copy.findViewById<View>(R.id.copy).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(getMainLooper()).idle()
        assertEquals("请输入频率", ShadowToast.getTextOfLatestToast())
        copy.findViewById<EditText>(R.id.tvRate).setText("315")
        copy.findViewById<View>(R.id.copy).performClick()
        pickInDialog(3)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Expected frame: 3 and 1, then the header, the four keys in capture order and 5, 0, 0.
        // That gives 9 + 56 + 3 = 68 bytes after the leading two.
        val buffer = header + (1..4).map { key(it) }.reduce(ByteArray::plus) + byteArrayOf(5, 0, 0)
        assertArrayEquals(byteArrayOf(3, 1) + buffer, written(3))
        assertEquals("拷贝完成", ShadowToast.getTextOfLatestToast())
        assertTrue(copy.isFinishing)
        // The app drops the BLE connection once the copy is done.
        assertFalse(BleManager.getInstance().isConnected(BleManager.getInstance().bleDevice))
    }

    @Test
    fun editedSettingsReachTheDeviceWithTheirCrc() {
        connect()
        val before = kp.settings.clone()
        home(R.id.home_settings)
        val baoma = next(BaomaActivity::class.java)
        assertEquals(listOf("01", "02", "04", "08", "433.92", "250", "0", "0"),
            listOf(R.id.suoche_value, R.id.origin_weixiang_value, R.id.jiesuo_value, R.id.xunche_value, R.id.rate_data1, R.id.zhineng_value,
                R.id.zhinenggonglv_value, R.id.yaokonggonglv_value).map { baoma.text(it) })
        assertEquals(View.GONE, baoma.findViewById<View>(R.id.ll_rate_type2).visibility)
        baoma.findViewById<EditText>(R.id.suoche_value).setText("A1")
        baoma.findViewById<View>(R.id.ll_rate_type1).performClick()
        next(SelectBaomaRateActivity::class.java).pick(0)
        baoma.findViewById<View>(R.id.ll_zhinengmalv).performClick()
        input("300")
        baoma.findViewById<View>(R.id.ll_zhinenggonglv).performClick()
        val power = next(SelectGonglvActivity::class.java)
        // Row 7 of the power list reads "10    0xC0"; after the pick the screen shows only 10.
        assertEquals("10    0xC0", power.findViewById<ListView>(R.id.list_view).adapter.getItem(7))
        power.pick(7)
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf("315.00", "300", "10"), listOf(R.id.rate_data1, R.id.zhineng_value, R.id.zhinenggonglv_value).map { baoma.text(it) })
        baoma.findViewById<View>(R.id.confirm).performClick()
        success()
        // Expected block: byte 1 = A1; bytes 8-9 = 0x04B0 = 1200 (4 × 300); bytes 14-17 = 12C684C0
        // = 315,000,000 for 315.00; byte 30 = 1; byte 31 is the CRC-8 over bytes 0-30.
        val expected = before.also {
            it[1] = 0xA1.toByte()
            stringToByte("04B0").copyInto(it, 8)
            stringToByte("12C684C0").copyInto(it, 14)
            it[30] = 1
            it[31] = KeyProgrammer.crc8(it, 31)
        }
        assertArrayEquals(expected, kp.settings)
        assertTrue(baoma.isFinishing)
    }

    @Test
    fun changchengRemoteIsDownloadedToTheChosenSlot() {
        val server = startServer(app)
        try {
            saveData(app, "lat", "22.54")
            saveData(app, "lot", "114.06")
            // With this device info, the dialog's third entry is refused as an occupied slot,
            // while the second entry downloads into slot 2.
            kp.info[4] = 3
            connect()
            home(R.id.home_changcheng)
            val chang = next(ChangchengActivity::class.java)
            assertEquals(app.getString(R.string.t28), chang.text(R.id.tip))
            chang.findViewById<View>(R.id.downFile).performClick()
            pickInDialog(2)
            until("occupied slot refused") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.please_delect_than_down) }
            // The refusal must not leave the progress dialog showing.
            assertFalse(chang.progressDialog!!.isShowing)
            chang.findViewById<View>(R.id.downFile).performClick()
            pickInDialog(1)
            success()
            assertArrayEquals(server.keyFiles["2863-2"], kp.slots[2])
            assertTrue(chang.isFinishing)
        } finally {
            server.stop()
        }
    }
}
