/*
 * Runs the launch screen, taking the user either to MainActivity after an automatic login or to
 * LoginActivity. onCreate shows UserProDialog on first launch and waits for its "user_right"
 * event, or goes straight to verifyStoragePermissions. Once the write-storage permission is held
 * or answered, getPicture requests the startup logo, and its success calls start, which logs in
 * with the stored credentials. A successful login saves the user fields and posts runnable to open
 * MainActivity. Every failure opens LoginActivity and finishes. runnable is also removed and
 * mRxManager cleared in onDestroy.
 */
package com.ralvelix.smartcard.ui.main.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.clj.fastble.baserx.RxManager
import com.google.gson.Gson
import com.ralvelix.smartcard.app.AppManager
import com.ralvelix.smartcard.app.MyApplication
import com.ralvelix.smartcard.data.UserInfo
import com.ralvelix.smartcard.network.runRxLambda
import com.ralvelix.smartcard.ui.main.fragment.UserProDialog
import com.ralvelix.smartcard.view.MyContextWrapper
import com.dalralio.common.utils.AUTH
import com.dalralio.common.utils.AVATAR
import com.dalralio.common.utils.IP
import com.dalralio.common.utils.ISADMIN
import com.dalralio.common.utils.ISAPPADMIN
import com.dalralio.common.utils.JMDTOKEN
import com.dalralio.common.utils.LANG
import com.dalralio.common.utils.NICKNAME
import com.dalralio.common.utils.PASSWORD
import com.dalralio.common.utils.USERNAME
import com.dalralio.common.utils.UUID
import com.dalralio.common.utils.e
import com.dalralio.common.utils.getData
import com.dalralio.common.utils.saveData
import com.dalralio.common.utils.startUI
import java.util.HashMap
import kotlin.concurrent.thread
import rx.functions.Action1

class WelcomeActivity : AppCompatActivity() {


    /**
     * Created in onCreate only after the isTaskRoot check, so onDestroy tests isInitialized before
     * clearing it.
     */
    lateinit var mRxManager: RxManager

    var hander: Handler = Handler()


    /**
     * Posted by start after a successful login with a 3000 ms delay.
     */
    var runnable: Runnable = object : Runnable {
        override fun run() {


            startUI(this@WelcomeActivity, MainActivity::class.java)
            finish()

        }

    }

    companion object {
        private const val DURATION = 2500L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the stored IP value, falling back to the given default, before any request is
        // built.
        IP = getData(this, "IP", "https://api.cardservice.example")

        // An instance that is not the root of its task closes at once and skips all setup below.
        if (!isTaskRoot) {
            finish()
            return
        }
        mRxManager = RxManager()





        // Only a true value continues: it stores "1" so the dialog is not shown again, then moves
        // on to the permission check. A false value does nothing.
        mRxManager.on("user_right", Action1<Boolean> { agreed ->
            if (agreed) {
                saveData(this, "isShowUserPro", "1")

                verifyStoragePermissions()
            }

        })
        AppManager.get().finishAllActivity()
        hideSystemNavigationBar()
        // The flag reads "0" until the subscription above saves "1", so the dialog shows on each
        // launch until the user agrees.
        if (getData(this, "isShowUserPro", "0") != "1") {
            val dialog = UserProDialog()
            dialog.show(supportFragmentManager, "userpro")
        } else {
            verifyStoragePermissions()
        }


    }

    private val REQUEST_EXTERNAL_STORAGE = 1
    private val PERMISSIONS_STORAGE = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /**
     * 检查存储权限
     */
    fun verifyStoragePermissions() {
// 检查该权限是否已经获取
        val permission = ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // 如果没有授予该权限，就去提示用户请求
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Only WRITE_EXTERNAL_STORAGE is checked, but both permissions are requested. The
            // answer arrives in onRequestPermissionsResult with request code 1.
            ActivityCompat.requestPermissions(
                this,
                PERMISSIONS_STORAGE,
                REQUEST_EXTERNAL_STORAGE
            )
        } else {
            // 有权限请执行后续代码
            thread {
                // Runs on a new thread when the permission is already held. Its callbacks go on to
                // call start.
                getPicture()

            }


        }
    }

    private fun hideSystemNavigationBar() {
        val decorView = window.decorView
        // Immersive sticky mode hides the status and navigation bars. A swipe shows them only for
        // a short time.
        val uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
        decorView.systemUiVisibility = uiOptions


    }

    @SuppressLint("CheckResult")
    internal fun start() {

        //此处登录成功后token获取完成  保存到shareprefer中
        val map: HashMap<String, String> = HashMap()
        map["username"] = getData(this, USERNAME)
        map["password"] = getData(this, PASSWORD)
        // Only error_code 1201 counts as success. Any other code, or an error in the call, opens
        // LoginActivity.
        MyApplication.App().service.login(map).runRxLambda({ znData ->
            if (znData.error_code != 1201) {

                //进入登陆页面

                startUI(this, LoginActivity::class.java)
                finish()
            } else {
                val gson = Gson()
                // Serialises contentData back to JSON and parses it again to map it onto UserInfo.
                val json = gson.toJson(znData.contentData)
                val userinfo = gson.fromJson(json, UserInfo::class.java)
                saveData(this, USERNAME, map["username"])
                saveData(this, UUID, userinfo.uuid)
                saveData(this, JMDTOKEN, userinfo.jmdtoken)
                saveData(this, NICKNAME, userinfo.nickName)
                // Non-string fields are stored with toString, so readers get strings such as
                // "true".
                saveData(this, ISAPPADMIN, userinfo.isAdmin.toString())
                saveData(this, ISADMIN, userinfo.bleCarAuthor.toString())
                saveData(this, AVATAR, userinfo.thumbAvatar)
                saveData(this, AUTH, userinfo.isRegistration.toString())
                e(this, "加载完成")
                // Shows the "加载完成" message, then waits 3000 ms before runnable opens MainActivity.
                hander.postDelayed(runnable, 3000)
            }
        }, { it ->
            it?.printStackTrace()
            //进入登陆页面

            startUI(this, LoginActivity::class.java)
            finish()

        })

    }

    @SuppressLint("CheckResult")
    private fun getPicture() {
        val map: HashMap<String, String> = HashMap()
        map["type"] = "1"
        // The logo response body is not read. Success only starts the auto-login.
        MyApplication.App().service.StartupLogo(1, map).runRxLambda({
            // 启动图获取完成后自动登录
            start()
        }, { it ->
            it?.printStackTrace()
            //进入登陆页面

            startUI(this, LoginActivity::class.java)
            finish()
        })

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            // Runs whatever the grant result was. An empty stored JMDTOKEN goes to LoginActivity,
            // otherwise getPicture runs on the calling thread.
            REQUEST_EXTERNAL_STORAGE -> if (getData(this, JMDTOKEN).equals("")) {
                startUI(this, LoginActivity::class.java)
                finish()

            } else getPicture()
            else -> {
            }
        }
    }

    override fun finish() {
        // Every exit path calls finish, so the status bar is shown again before the next screen
        // appears.
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)//显示状态栏
        super.finish()
    }

    override fun attachBaseContext(newBase: Context) {
        // Any stored language other than "zh" is overwritten with "zh". The value read back then
        // sets the locale of the wrapped context.
        val language = getData(this, LANG, "zh")

        if (language != "zh") {
            saveData(this, LANG, "zh")
        }

        val lang = getData(this, LANG, "zh")

        val localeWrapperContext = MyContextWrapper.wrap(newBase, lang)
        super.attachBaseContext(localeWrapperContext)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Stops a pending runnable from launching MainActivity after this activity is destroyed.
        hander.removeCallbacks(runnable)
        if (::mRxManager.isInitialized) mRxManager.clear()
    }
}
