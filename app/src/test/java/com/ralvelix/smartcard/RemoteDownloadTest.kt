/*
 * Walks the remote-download screens from MainActivity down to the key: the wired, other and
 * wireless catalogs, search, local file choice, key ID editing and the create-key refusals. Each
 * test checks both the UI and what the KeyProgrammer and the server recorded. connect starts
 * MainActivity, gives it a location fix, attaches the programmer over USB-OTG and waits for the
 * device ID. Screens are followed by consuming the app's next started intent and building that
 * activity by hand, and writes are awaited through DOWNLOAD_SUCCESS entries in seen. setUp marks
 * the user as admin and subscribes; tearDown unsubscribes, detaches, idles, destroys MainActivity
 * and stops the server.
 */
package com.ralvelix.smartcard

import android.app.Activity
import android.os.Looper.getMainLooper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.location.AMapLocation
import com.clj.fastble.baserx.RxManager
import com.dalralio.common.utils.FileUtils
import com.dalralio.common.utils.ISADMIN
import com.dalralio.common.utils.keyStyle
import com.dalralio.common.utils.saveData
import com.google.gson.Gson
import com.ralvelix.smartcard.app.MyApplication
import com.ralvelix.smartcard.data.MemberInfo
import com.ralvelix.smartcard.ui.chip.activity.BeiqiActivity
import com.ralvelix.smartcard.ui.main.activity.MainActivity
import com.ralvelix.smartcard.ui.remote.EditIdActivity
import com.ralvelix.smartcard.ui.remote.NormalListActivity
import com.ralvelix.smartcard.ui.remote.NormalRemoteDetailActivity
import com.ralvelix.smartcard.ui.remote.NormalRemoteModelListActivity
import com.ralvelix.smartcard.ui.remote.NormalSearchRemoteActivity
import com.ralvelix.smartcard.ui.remote.OtherListActivity
import com.ralvelix.smartcard.ui.remote.OtherRemoteDetailActivity
import com.ralvelix.smartcard.ui.remote.RemoteControlListActivity
import com.ralvelix.smartcard.ui.remote.RemoteControlModelListActivity
import com.ralvelix.smartcard.ui.remote.SelectDownTypeActivity
import com.ralvelix.smartcard.ui.remote.entity.RemoteControlEntity
import com.ralvelix.smartcard.ui.system.FileChooserActivity
import com.ralvelix.stub.device.KeyProgrammer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The remote download flows against the server and key-programmer stand-ins. */
@RunWith(RobolectricTestRunner::class)
class RemoteDownloadTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    private val server = startServer(app)
    private val kp = KeyProgrammer()
    /**
     * Set only by connect; the safe calls in tearDown keep teardown working for a test that fails
     * before connecting.
     */
    private var main: ActivityController<MainActivity>? = null
    private val seen = mutableListOf<Pair<String, Any>>()
    private val rx = RxManager()

    @Before
    fun setUp() {
        // ISADMIN is saved as "1" for every test before any activity starts.
        saveData(app, ISADMIN, "1")
        for (tag in listOf("GET_832ID_SUCCESS", "DOWNLOAD_PROCESS", "DOWNLOAD_SUCCESS")) rx.on<Any>(tag) { seen += tag to it }
    }

    @After
    fun tearDown() {
        rx.clear()
        kp.detach(app)
        shadowOf(getMainLooper()).idle()
        main?.pause()?.stop()?.destroy()
        server.stop()
    }

    /** MainActivity with the programmer plugged in over USB-OTG, its ID and info read, and a location fix. */
    private fun connect() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The fix 22.54/114.06 given here comes back later as lat/log in the server's statistics.
        main!!.get().location.mAMapLocationListener.onLocationChanged(AMapLocation("gps").apply { latitude = 22.54; longitude = 114.06 })
        kp.attach(app)
        until("device info") { seen.any { it.first == "GET_832ID_SUCCESS" } }
        // Launches queued during startup are dropped, so next sees only launches that the tests'
        // clicks cause.
        shadowOf(app).clearNextStartedActivities()
        seen.clear()
    }

    private fun home(id: Int) = main!!.get().findViewById<View>(id).performClick()

    /**
     * Idles first so pending click handlers can queue their intent. It then asserts the target
     * class and builds a fresh, fully set-up activity from that intent.
     */
    private fun <T : Activity> next(cls: Class<T>): T {
        shadowOf(getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun Activity.list(id: Int) = findViewById<ListView>(id)

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun ListView.names() = (0 until adapter.count).map { adapter.getItem(it).toString() }

    /**
     * Passes a newly created row view with position and id both set to i.
     */
    private fun ListView.click(i: Int) = performItemClick(adapter.getView(i, null, this), i, i.toLong())

    /**
     * Waits until the list has an adapter with at least one row.
     */
    private fun loaded(lv: ListView) = until("rows") { (lv.adapter?.count ?: 0) > 0 }

    /**
     * Presses md_right on the latest dialog to confirm it.
     */
    private fun confirm() = ShadowDialog.getLatestDialog().findViewById<View>(com.dalralio.common.R.id.md_right).performClick()

    /**
     * Matches any DOWNLOAD_SUCCESS in seen. Nothing clears seen after connect, so a second call
     * within one test would pass at once.
     */
    private fun written(what: String) = until(what) { seen.any { it.first == "DOWNLOAD_SUCCESS" } }

    @Test
    fun wiredRemoteFromBrandListIsWrittenToTheKey() {
        connect()
        home(R.id.home_download)
        val type = next(SelectDownTypeActivity::class.java)
        // With this programmer's device info the wireless option is hidden, while the wireless
        // test's changed info hides the wired option instead.
        assertEquals(View.GONE, type.findViewById<View>(R.id.wuxian).visibility)
        type.findViewById<View>(R.id.youxian).performClick()
        val brands = next(NormalListActivity::class.java)
        val lv = brands.list(R.id.mListView)
        loaded(lv)
        val rows = (0 until lv.adapter.count).map { lv.adapter.getItem(it) as MemberInfo }
        assertEquals(listOf("A", "B", "B", "D", "J", "O", "X"), rows.map { it.letter })
        val bar = brands.findViewById<View>(R.id.mSideBar)
        // The side bar is laid out 270 pixels tall, so a touch at y = 145 picks a letter; it must
        // show O and move the list to the row whose brand name is checked next.
        bar.layout(0, 0, 20, 270)
        val t = SystemClock.uptimeMillis()
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 145f, 0))
        assertEquals("O", brands.text(R.id.rc_popup_bg))
        assertEquals("讴歌", rows[lv.selectedItemPosition].carBrandEntity.dName)
        lv.click(0)
        val models = next(NormalRemoteModelListActivity::class.java)
        loaded(models.list(R.id.lvRight))
        assertEquals(listOf("奥迪A6L 三键遥控"), models.list(R.id.lvRight).names())
        models.list(R.id.lvRight).click(0)
        val detail = next(NormalRemoteDetailActivity::class.java)
        // The detail screen loads its latest feedback asynchronously, and the checks below wait
        // for it to become visible.
        until("latest feedback") { detail.findViewById<View>(R.id.tvFeedOne).visibility == View.VISIBLE }
        assertEquals("奥迪 A6L", detail.text(R.id.car_type))
        assertEquals("433 MHZ", detail.text(R.id.tv_pinlv))
        assertEquals("写入后试车正常", detail.text(R.id.tvFeedOne))
        assertEquals(2, detail.findViewById<RecyclerView>(R.id.iRecyclerView).adapter!!.itemCount)
        assertEquals(2, detail.findViewById<RecyclerView>(R.id.recyclerViewVideo).adapter!!.itemCount)
        detail.findViewById<View>(R.id.creat_control).performClick()
        written("key written")
        // The server's file for remote 1001 must end up in slot 1, with a final progress value of
        // 100.0.
        assertArrayEquals(server.keyFiles["1001-1"], kp.slots[1])
        assertTrue(seen.contains("DOWNLOAD_PROCESS" to 100.0))
        until("statistics") { server.statistics.isNotEmpty() }
        // One statistics record is expected, with remote 1001, state 2 and the injected location.
        assertEquals("1001", server.statistics[0]["remoteId"].asString)
        assertEquals(2, server.statistics[0]["states"].asInt)
        assertEquals("22.54/114.06", server.statistics[0]["lat"].asString + "/" + server.statistics[0]["log"].asString)
        // A successful write finishes every screen in the chain, back to the type picker.
        assertTrue(detail.isFinishing && models.isFinishing && brands.isFinishing && type.isFinishing)
    }

    @Test
    fun createKeyRefusalsShowTheirMessages() {
        connect()
        // Builds the detail screen directly from the server's JSON for the remote, presses create
        // and waits for the expected toast. Slot 1 must keep its initial content, no other slot
        // may be written, and the progress dialog must be closed.
        fun tryCreate(id: String, expected: String) {
            val remote = Gson().fromJson(server.remotes.first { it["id"].asString == id }, RemoteControlEntity::class.java)
            val intent = android.content.Intent(app, NormalRemoteDetailActivity::class.java)
                .putExtra("remoteControlEntity", remote).putExtra("carName", "")
            val detail = Robolectric.buildActivity(NormalRemoteDetailActivity::class.java, intent).setup().get()
            detail.findViewById<View>(R.id.creat_control).performClick()
            until(expected) { ShadowToast.getTextOfLatestToast() == expected }
            assertTrue(kp.slots.keys == setOf(1) && !detail.progressDialog!!.isShowing)
        }
        tryCreate("1003", app.getString(R.string.no_file))
        // Marking every served file of remote 1001 as missing makes its download fail with the
        // lost-file message.
        server.missing += server.served.keys.filter { it.contains("/1001-") }
        tryCreate("1001", app.getString(R.string.down_file_lost))
        server.missing.clear()
        // With lat saved as 0, the refusal is the location message with 930 appended.
        saveData(app, "lat", "0")
        tryCreate("1001", app.getString(R.string.loaction_error) + 930)
        // Setting keyStyle to A1 gives the s36 refusal; it stays set for the rest of this test.
        keyStyle = "A1"
        tryCreate("1001", app.getString(R.string.s36))
        // Slot 1 still holds its initial four bytes after all four refusals.
        assertArrayEquals(byteArrayOf(0x4B, 0x45, 0x59, 0x31), kp.slots[1])
    }

    @Test
    fun wiredListUpdatesSearchesAndWritesALocalFile() {
        connect()
        val brands = Robolectric.buildActivity(NormalListActivity::class.java).setup().get()
        // Tapping tvClose must show a dialog listing the updated remotes and store remotes 1001
        // and 1004 in the local database.
        brands.findViewById<View>(R.id.tvClose).performClick()
        until("update dialog") { ShadowDialog.getLatestDialog() is AlertDialog }
        val updated = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals(listOf("奥迪A6L 三键遥控", "大众帕萨特 遥控"), updated.names())
        assertEquals(listOf("1001", "1004"), app.mDaoSession.remoteControlEntityDao.loadAll().map { it.id }.sorted())

        brands.findViewById<View>(R.id.searchBar).performClick()
        val search = next(NormalSearchRemoteActivity::class.java)
        search.findViewById<EditText>(R.id.etKey).setText("帕萨特")
        search.findViewById<View>(R.id.btSearch).performClick()
        loaded(search.list(R.id.lvRight))
        search.list(R.id.lvRight).click(0)
        // The search result opens the detail screen for the matching remote.
        assertEquals("大众帕萨特 遥控", next(NormalRemoteDetailActivity::class.java).text(R.id.name))

        val file = File(FileUtils.getSDCardPath() + "/Download/WeiXin", "key.bin")
        file.parentFile!!.mkdirs()
        // 200 bytes, each one seven times its index truncated to a byte, are written to the folder
        // the file chooser lists.
        file.writeBytes(ByteArray(200) { (it * 7).toByte() })
        shadowOf(brands).clickMenuItem(R.id.set1)
        val chooser = next(FileChooserActivity::class.java)
        val files = chooser.list(R.id.mListView)
        files.click((0 until files.adapter.count).first { (files.adapter.getItem(it) as MemberInfo).file.name == "key.bin" })
        confirm()
        written("local file written")
        // A locally chosen file goes to slot 0, and both the chooser and the brand list finish.
        assertArrayEquals(file.readBytes(), kp.slots[0])
        assertTrue(chooser.isFinishing && brands.isFinishing)
    }

    @Test
    fun otherRemoteIsWrittenThroughOtherDetail() {
        connect()
        home(R.id.home_download)
        next(SelectDownTypeActivity::class.java).findViewById<View>(R.id.other).performClick()
        val brands = next(OtherListActivity::class.java)
        loaded(brands.list(R.id.lvLeft))
        assertEquals(2, brands.list(R.id.lvLeft).adapter.count)
        // The first brand opens OtherListActivity again, this time listing that brand's models.
        brands.list(R.id.lvLeft).click(0)
        val models = next(OtherListActivity::class.java)
        loaded(models.list(R.id.lvRight))
        assertEquals(listOf("奥迪Q5 智能卡"), models.list(R.id.lvRight).names())
        models.list(R.id.lvRight).click(0)
        val detail = next(OtherRemoteDetailActivity::class.java)
        assertEquals("868 MHZ", detail.text(R.id.tv_pinlv))
        detail.findViewById<View>(R.id.creat_control).performClick()
        written("other key written")
        assertArrayEquals(server.keyFiles["2001-1"], kp.slots[1])
        // Writes through the other path are logged with path "o".
        until("statistics") { server.statistics.any { it["path"].asString == "o" } }
        assertTrue(detail.isFinishing && models.isFinishing && brands.isFinishing)
    }

    @Test
    fun wirelessRemoteIsWrittenToTheChosenSlot() {
        // The device info is changed before connect, so the ID read picks up these values.
        kp.info[0] = 0xA1.toByte()
        kp.info[4] = 3
        connect()
        home(R.id.home_download)
        val type = next(SelectDownTypeActivity::class.java)
        assertEquals(View.GONE, type.findViewById<View>(R.id.youxian).visibility)
        type.findViewById<View>(R.id.wuxian).performClick()
        val brands = next(RemoteControlListActivity::class.java)
        loaded(brands.list(R.id.lvLeft))
        brands.list(R.id.lvLeft).click(1)
        val models = next(RemoteControlModelListActivity::class.java)
        loaded(models.list(R.id.lvRight))
        models.list(R.id.lvRight).click(0)
        val beiqi = next(BeiqiActivity::class.java)
        assertEquals("写入前请保持钥匙靠近设备", beiqi.text(R.id.tip))
        beiqi.findViewById<View>(R.id.downFile).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        until("occupied slot refused") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.please_delect_than_down) }
        assertTrue(!beiqi.progressDialog!!.isShowing)
        beiqi.findViewById<View>(R.id.downFile).performClick()
        val slots = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Row 1 writes to kp.slots[2], as the file check for remote 3001-2 shows.
        slots.performItemClick(null, 1, 1)
        written("wireless key written")
        assertArrayEquals(server.keyFiles["3001-2"], kp.slots[2])
        assertTrue(beiqi.isFinishing)
    }

    @Test
    fun editedKeyIdReachesTheDevice() {
        connect()
        home(R.id.home_edit_id)
        val edit = next(EditIdActivity::class.java)
        edit.findViewById<EditText>(R.id.tv_id).setText("1A2B3C4D")
        edit.findViewById<View>(R.id.create_control).performClick()
        written("ID written")
        // The eight hex digits reach the device as a zero byte followed by 1A 2B 3C 4D, recorded
        // under written key 5.
        assertArrayEquals(byteArrayOf(0, 0x1A, 0x2B, 0x3C, 0x4D), kp.written[5])
        assertTrue(edit.isFinishing)
    }

    @Test
    fun fileChooserBrowsesSearchesAndSendsThePickedFile() {
        // Files are created before connect, so the chooser lists them when it opens.
        val dir = File(FileUtils.getSDCardPath(), "hcs")
        File(dir, "sub").mkdirs()
        File(dir, "a.txt").writeText("a")
        File(dir, "b.bin").writeBytes(byteArrayOf(1, 2, 3, 4, 5))
        connect()
        home(R.id.home_hcs)
        val chooser = next(FileChooserActivity::class.java)
        val lv = chooser.list(R.id.mListView)
        fun open(name: String) = lv.click((0 until lv.adapter.count).first { (lv.adapter.getItem(it) as MemberInfo).file.name == name })
        assertEquals(View.VISIBLE, chooser.findViewById<View>(R.id.top).visibility)
        open("hcs")
        assertEquals(dir.path, chooser.text(R.id.tvFile))
        // Row 0 goes up one level; the second click, already at the top, shows the has_top toast
        // instead.
        lv.click(0)
        lv.click(0)
        assertEquals(app.getString(R.string.has_top), ShadowToast.getTextOfLatestToast())
        open("hcs")
        // Typing into the search bar filters the list straight away to two rows; the first is sent
        // once the dialog is confirmed.
        chooser.findViewById<EditText>(R.id.searchBar).setText("b")
        assertEquals(2, lv.adapter.count)
        lv.click(0)
        confirm()
        written("picked file written")
        // The sent file's bytes are recorded under written key 6, and the chooser finishes.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5), kp.written[6])
        assertTrue(chooser.isFinishing)
    }
}
