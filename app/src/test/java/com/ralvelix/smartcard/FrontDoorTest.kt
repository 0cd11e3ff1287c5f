/*
 * Covers the welcome and login screens, registration and password reset, the country picker,
 * server-line selection, the main screen's tabs, drawer and menu, the Bluetooth screen and the
 * after-sale tab. Each test instance gets a server from startServer, which tearDown stops. Most
 * waits go through pump, which advances the main looper in 50 ms steps and draws every activity
 * opened through open until a condition holds or ten real seconds pass. Launches requested by the
 * app are read from the application shadow with next, and the tests then open them by hand.
 * Tokens, credentials and the nickname are read and written through saveData and getData on the
 * application.
 */
package com.ralvelix.smartcard

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper.getMainLooper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.viewpager.widget.ViewPager
import com.clj.fastble.baserx.RxManager
import com.clj.fastble.utils.HandleBluetoothDateUtils
import com.dalralio.common.utils.AesUtils
import com.dalralio.common.utils.JMDTOKEN
import com.dalralio.common.utils.MD5Utils
import com.dalralio.common.utils.NICKNAME
import com.dalralio.common.utils.devInfo
import com.dalralio.common.utils.PASSWORD
import com.dalralio.common.utils.USERNAME
import com.dalralio.common.utils.getData
import com.dalralio.common.utils.saveData
import com.dalralio.common.view.MDAlertDialog
import com.flyco.tablayout.CommonTabLayout
import com.ralvelix.smartcard.app.MyApplication
import com.ralvelix.smartcard.ui.blue.BlueMangerActivity
import com.ralvelix.smartcard.ui.main.activity.AfterSaleActivity
import com.ralvelix.smartcard.ui.main.activity.ForgetPasswordActivity
import com.ralvelix.smartcard.ui.main.activity.LoginActivity
import com.ralvelix.smartcard.ui.main.activity.MainActivity
import com.ralvelix.smartcard.ui.main.activity.RegisterActivity
import com.ralvelix.smartcard.ui.main.activity.SelectCountryActivity
import com.ralvelix.smartcard.ui.main.activity.WelcomeActivity
import com.ralvelix.smartcard.ui.scan.ScanTextActivity
import com.ralvelix.smartcard.ui.scan.ScanZxingActivity
import com.ralvelix.smartcard.ui.system.WebActivity
import com.ralvelix.smartcard.view.MyDrawerLayout
import com.ralvelix.stub.device.KeyProgrammer
import com.ralvelix.stub.server.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The front door, the main screen, the Bluetooth screen and the after-sale tab. */
@RunWith(RobolectricTestRunner::class)
class FrontDoorTest {
    /**
     * The cast gives access to MyApplication's service, which serverLineIsSaved compares across a
     * line change.
     */
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    /**
     * Started when the test instance is constructed, so every test talks to a fresh server.
     */
    private val server = startServer(app)
    /**
     * The stored form of the account. For example, logging in as 13800138000 with the default
     * country code is expected to save 8613800138000 as USERNAME.
     */
    private val phone = "8613800138000"

    @After
    fun tearDown() = server.stop()

    /**
     * The deadline uses the wall clock, and the loop sleeps 5 ms per round so that background
     * threads can progress. Idling only moves simulated time on the main looper.
     */
    private fun pump(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        val canvas = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        while (!cond()) {
            // The failure message names what was awaited, so a timeout shows which step stalled.
            assertTrue("waiting for $what", System.currentTimeMillis() < end)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))
            // Each started activity's decor view is drawn into a 1×1 bitmap, so the draw pass of
            // those views runs while waiting.
            for (a in started) a.window.decorView.draw(canvas)
            Thread.sleep(5)
        }
    }

    /**
     * Every activity opened through open is kept here, and pump redraws each of them on every
     * round.
     */
    private val started = mutableListOf<Activity>()
    /**
     * setup() runs the activity through create, start, resume and visible before it is recorded.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { started += it }

    /**
     * Peeks without consuming until the head of the started-activity queue targets cls, then
     * consumes it and returns the intent. If a different intent sits at the head, this waits until
     * the timeout.
     */
    private fun next(cls: Class<*>): Intent {
        pump(cls.simpleName) { shadowOf(app).peekNextStartedActivity()?.component?.className == cls.name }
        return shadowOf(app).nextStartedActivity
    }

    private fun toastIs(text: String) = pump("toast $text") { ShadowToast.getTextOfLatestToast() == text }
    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Takes the last shown AlertDialog that is still showing; it throws if no such dialog exists.
     */
    private fun alert() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last { it.isShowing }
    /**
     * Idling after the click lets the button's handler and anything it posts run before the caller
     * continues.
     */
    private fun press(which: Int) = alert().getButton(which).performClick().also { shadowOf(getMainLooper()).idle() }

    /**
     * The agreement checkbox is ticked because loginRefusals shows that a login without it is
     * refused before anything else is checked.
     */
    private fun loginForm(user: String, pwd: String) = open(LoginActivity::class.java).apply {
        type(R.id.username, user)
        type(R.id.password, pwd)
        findViewById<android.widget.CheckBox>(R.id.checkbox).isChecked = true
    }

    /**
     * Registers token t1 for the account on the server and stores it locally, so screens act as
     * logged in without going through the login form.
     */
    private fun loggedIn() {
        server.tokens["t1"] = phone
        saveData(app, JMDTOKEN, "t1")
    }

    @Test
    fun launchAgreesAndAutoLogsIn() {
        // Storage permissions are granted up front, so the welcome flow can proceed without
        // permission prompts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        saveData(app, USERNAME, phone)
        // The saved password is the MD5 digest; agreeing must then log in from the saved
        // credentials and store the nickname the server returns.
        saveData(app, PASSWORD, MD5Utils.MD5("123456"))
        open(WelcomeActivity::class.java)
        pump("agreement") { ShadowDialog.getLatestDialog()?.isShowing == true }
        press(AlertDialog.BUTTON_POSITIVE)
        next(MainActivity::class.java)
        assertEquals("张师傅", getData(app, NICKNAME))

        // Resetting isShowUserPro to 0 makes the agreement dialog show again on the second launch;
        // declining it finishes WelcomeActivity.
        saveData(app, "isShowUserPro", "0")
        val refuse = open(WelcomeActivity::class.java)
        pump("agreement") { alert().isShowing }
        press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(refuse.isFinishing)
    }

    @Test
    fun logInWithPhoneAndCountryCode() {
        // The local number is entered; the check on the next line expects the stored USERNAME to
        // carry the country code.
        loginForm("13800138000", "123456").click(R.id.login)
        next(MainActivity::class.java)
        assertEquals(phone, getData(app, USERNAME))
        assertEquals("张师傅", getData(app, NICKNAME))
        // the next request carries the new token and the device headers
        open(MainActivity::class.java)
        pump("version check") { server.headers["V1/getBlueAppAdmin"] != null }
        val h = server.headers["V1/getBlueAppAdmin"]!!
        assertEquals(getData(app, JMDTOKEN), h.getFirst("JMDToken"))
        assertTrue(h.getFirst("DEVTYPE").startsWith("Android "))
        assertEquals("zh", h.getFirst("langType"))
        // DEVSN is Base64 of the AES-encrypted text made of the hex device info, a bar, and the
        // language code.
        assertEquals(HandleBluetoothDateUtils.getHexStrings(devInfo) + "|zh", String(AesUtils.decrypt(android.util.Base64.decode(h.getFirst("DEVSN"), android.util.Base64.DEFAULT))))
    }

    @Test
    fun loginRefusals() {
        // Each click hits the first check that still fails, in this order: agreement box, empty
        // phone, empty password, wrong password, unknown user.
        val login = open(LoginActivity::class.java)
        login.click(R.id.login)
        toastIs("请先勾选同意协议")
        login.findViewById<android.widget.CheckBox>(R.id.checkbox).isChecked = true
        login.click(R.id.login)
        toastIs(app.getString(R.string.please_input_phone_number))
        login.type(R.id.username, "13800138000")
        login.click(R.id.login)
        toastIs(app.getString(R.string.please_input_password))
        login.type(R.id.password, "wrong")
        login.click(R.id.login)
        toastIs(app.getString(R.string.pwd_error))
        login.type(R.id.username, "13700000000")
        login.click(R.id.login)
        toastIs(app.getString(R.string.user_no_exist))
    }

    @Test
    fun countryPickerFillsCodeAndName() {
        val login = open(LoginActivity::class.java)
        login.click(R.id.ll_select_country)
        // Robolectric does not run the picker for the result request, so the test opens it with
        // the same intent and passes its result back by hand.
        val req = shadowOf(login).nextStartedActivityForResult
        val pick = open(SelectCountryActivity::class.java, req.intent)
        val lv = pick.findViewById<ListView>(R.id.lv_country)
        pump("countries") { lv.adapter != null }
        // The whole list, including its order, must match.
        assertEquals(listOf("巴西  +55", "美国  +1", "泰国  +66", "英国  +44", "中国  +86"),
            (0 until lv.adapter.count).map { lv.adapter.getItem(it) })
        // Row 1 is the +1 entry, so the code field gets "1" and the name field gets the matching
        // country name.
        lv.performItemClick(lv, 1, 1)
        shadowOf(login).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(pick).resultIntent)
        assertEquals("1" to "美国", login.text(R.id.code) to login.text(R.id.countryName))
    }

    @Test
    fun registerLogsStraightIn() {
        // next both waits for the app's own RegisterActivity launch and supplies the intent for
        // the instance opened here.
        open(LoginActivity::class.java).click(R.id.register)
        val reg = open(RegisterActivity::class.java, next(RegisterActivity::class.java))
        reg.type(R.id.account, "8613900000001")
        reg.type(R.id.new_password, "pw1")
        reg.click(R.id.submit)
        next(MainActivity::class.java)
        // Registration logs straight in: MainActivity opens, the register screen finishes and the
        // MD5 of the new password is stored.
        assertTrue(reg.isFinishing)
        assertEquals(MD5Utils.MD5("pw1"), getData(app, PASSWORD))
    }

    @Test
    fun forgottenPasswordIsReset() {
        open(LoginActivity::class.java).click(R.id.forget_password)
        val forget = open(ForgetPasswordActivity::class.java, next(ForgetPasswordActivity::class.java))
        forget.type(R.id.account, phone)
        forget.type(R.id.new_password, "newpw")
        // After the reset toast the screen finishes, and a login with the new password must reach
        // MainActivity.
        forget.click(R.id.submit)
        toastIs("密码已重置，请重新登录")
        assertTrue(forget.isFinishing)
        loginForm("13800138000", "newpw").click(R.id.login)
        next(MainActivity::class.java)
    }

    @Test
    fun agreementLinkOpensWebPage() {
        open(LoginActivity::class.java).click(R.id.ll_read)
        val web = open(WebActivity::class.java, next(WebActivity::class.java))
        // The web page screen must load the fixed agreement URL.
        assertEquals("https://storage.vendor.example/A/jmdagreement.html",
            shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun serverLineIsSaved() {
        val before = app.service
        open(LoginActivity::class.java).click(R.id.server_type)
        val dialog = alert()
        // Row 0 is picked and confirmed. The chosen base address must be saved under IP, and
        // app.service must become a new object, which the reference check !== tests.
        dialog.listView.performItemClick(dialog.listView, 0, 0)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("https://api.vendor.example", getData(app, "IP"))
        assertTrue(app.service !== before)
    }

    @Test
    fun mainScreenTabsDrawerMenuUpdateAndPoints() {
        loggedIn()
        // The installed version 1.0.9 is lower than the served 1.0.10, which must bring up the
        // update dialog.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.0.9"
        server.version.addProperty("version", "1.0.10")
        val main = open(MainActivity::class.java)
        pump("update dialog") { ShadowDialog.getLatestDialog() is MDAlertDialog }
        ShadowDialog.getLatestDialog().findViewById<View>(com.dalralio.common.R.id.md_right).performClick()
        // Confirming the update must start an ACTION_VIEW intent with the package-archive MIME
        // type.
        pump("install") { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", shadowOf(app).nextStartedActivity.type)

        // Tab child 3 must switch the ViewPager to page 3, and the home menu item must open the
        // drawer.
        main.findViewById<CommonTabLayout>(R.id.tab_layout).getChildAt(3).performClick()
        assertEquals(3, main.findViewById<ViewPager>(R.id.id_viewPager).currentItem)
        shadowOf(main).clickMenuItem(android.R.id.home)
        val drawer = main.findViewById<MyDrawerLayout>(R.id.drawerLayout)
        pump("drawer open") { drawer.isDrawerOpen(GravityCompat.START) }

        shadowOf(main).clickMenuItem(R.id.blue)
        next(BlueMangerActivity::class.java)
        shadowOf(main).clickMenuItem(R.id.ic_scan)
        next(ScanZxingActivity::class.java)
        shadowOf(main).clickMenuItem(R.id.tv_scan_input)
        val input = next(ScanTextActivity::class.java)
        // The text-input entry of the scan menu passes IS_SCAN = 1.
        assertEquals(1, input.getIntExtra("IS_SCAN", 0))
        val scan = open(ScanTextActivity::class.java, input)
        toastIs("文字识别云服务不可用，未获取令牌")
        val points = server.users[phone]!!.points
        // Submitting a 66-character code must add SCAN_POINTS to the account's points on the
        // server.
        scan.type(R.id.et_code, "A".repeat(66))
        scan.click(R.id.bt_ok)
        pump("points") { server.users[phone]!!.points == points + StubServer.SCAN_POINTS }

        // The first back press closes the drawer. Idling three seconds lets any earlier back press
        // lapse, so exiting then takes two presses, and only the second finishes the activity.
        main.onBackPressed()
        pump("drawer closed") { !drawer.isDrawerOpen(GravityCompat.START) }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3))
        main.onBackPressed()
        assertTrue(!main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun bluetoothScreenConnectsAndDisconnects() {
        // This test builds its own programmer and bus log instead of using class fields.
        val kp = KeyProgrammer()
        kp.install(app)
        open(MainActivity::class.java)
        val seen = mutableListOf<String>()
        val rx = RxManager().apply { for (t in listOf("GET_832ID_SUCCESS", "BLUE_DISCONNECT")) on<Any>(t) { seen += t } }
        val blue = open(BlueMangerActivity::class.java)
        val lv = blue.findViewById<ListView>(R.id.lv_devices)
        // Each row shows the device name and its MAC on two lines.
        assertEquals("Magic-KP01\nC8:FD:19:4A:10:01", lv.adapter.getItem(0))
        lv.performItemClick(lv, 0, 0)
        pump("device ID") { "GET_832ID_SUCCESS" in seen }
        // Tapping the row connects. The status line then shows name and MAC, and devid must equal
        // the hex of the programmer's ID.
        assertEquals("已连接：Magic-KP01 C8:FD:19:4A:10:01", blue.text(R.id.tv_connected))
        assertEquals(HandleBluetoothDateUtils.getHexStrings(kp.id), HandleBluetoothDateUtils.devid)
        // Disconnecting must post BLUE_DISCONNECT and reset the status text.
        blue.click(R.id.bt_disconnect)
        pump("disconnect") { "BLUE_DISCONNECT" in seen }
        assertEquals("未连接设备", blue.text(R.id.tv_connected))
        rx.clear()
    }

    @Test
    fun afterSaleTabBindsADealer() {
        loggedIn()
        val main = open(MainActivity::class.java)
        // A fresh account starts with no dealer.
        pump("no dealer") { main.text(R.id.tv_saler_name) == "暂无" }
        main.click(R.id.bt_choose)
        pump("dealer list") { ShadowDialog.getLatestDialog() is AlertDialog }
        val list = alert().listView
        // Picking row 0 must bind dealer 11 on the server and show that dealer's name on the tab.
        list.performItemClick(list, 0, 0)
        toastIs("已绑定经销商：深圳车匙汇")
        assertEquals(11, server.users[phone]!!.dealer)
        pump("my dealer") { main.text(R.id.tv_saler_name) == "深圳车匙汇" }
        // the remote detail's after-sale button opens my dealer's staff
        val staff = open(AfterSaleActivity::class.java).findViewById<ListView>(R.id.lv_list)
        // AfterSaleActivity lists the bound dealer's staff; one entry is expected.
        pump("staff") { staff.adapter?.count == 1 }
        assertTrue((staff.adapter.getItem(0) as String).startsWith("王店长"))
    }
}
