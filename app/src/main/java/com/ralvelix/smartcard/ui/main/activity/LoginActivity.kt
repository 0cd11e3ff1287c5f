/*
 * Runs the login screen. It checks the agreement box and the input fields, builds a
 * username/password map and sends it through the app's login service. On the success code it
 * stores the returned user fields with saveData and opens MainActivity. The `type` field switches
 * the input between phone mode, where the chosen country code is prefixed to the username, and
 * email mode. A registration event received on mRxManager reuses the same request path. Choosing a
 * server line saves it, and choosing a language saves it and restarts this activity.
 */
package com.ralvelix.smartcard.ui.main.activity

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.ralvelix.smartcard.R
import com.google.gson.Gson
import com.ralvelix.smartcard.app.MyApplication
import com.ralvelix.smartcard.data.UserInfo
import com.ralvelix.smartcard.network.runRxLambda
import com.ralvelix.smartcard.ui.base.BaseActivity
import com.ralvelix.smartcard.ui.system.WebActivity
import com.dalralio.common.utils.AUTH
import com.dalralio.common.utils.AVATAR
import com.dalralio.common.utils.IP
import com.dalralio.common.utils.ISADMIN
import com.dalralio.common.utils.ISAPPADMIN
import com.dalralio.common.utils.JMDTOKEN
import com.dalralio.common.utils.LANG
import com.dalralio.common.utils.MD5Utils
import com.dalralio.common.utils.NICKNAME
import com.dalralio.common.utils.PASSWORD
import com.dalralio.common.utils.USERNAME
import com.dalralio.common.utils.UUID
import com.dalralio.common.utils.getData
import com.dalralio.common.utils.saveData
import com.dalralio.common.utils.startUI
import com.dalralio.common.utils.toast
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity() {

    // These defaults hold until SelectCountryActivity returns a choice; country_code is prefixed
    // to phone-number usernames in login().
    private var country_name = "中国"
    private var country_code = "86"
    // Only the change button's listener flips this value; initView starts at 1 and moves to 2
    // through performClick for any language other than zh.
    var type = 1//1 phone  2 email

    override fun getLayoutId(): Int {
        return R.layout.activity_login
    }

    override fun showToolbar(): Boolean {
        return false
    }

    override fun initView() {
        setTitle(getString(R.string.login))
        findViewById<LinearLayout>(R.id.baseLayout).setBackgroundResource(R.color.bg_gray)
        login.setOnClickListener { v -> login() }
        forget_password.setOnClickListener { v -> startUI(ForgetPasswordActivity::class.java) }
        register.setOnClickListener { v -> startUI(RegisterActivity::class.java) }
        ll_read.setOnClickListener { v ->
            if (getData(LANG, "zh") == "zh")
                WebActivity.startAction(this, "https://storage.vendor.example/A/jmdagreement.html", true)
            else
                WebActivity.startAction(this,"https://oss.vendor.example/A/jmdagreement-en.html",true)
        }
        // A registration result arrives here as a ready request map and is sent straight to
        // requestLogin, skipping the checkbox and empty-field checks in login().
        mRxManager?.on("REGIST_SUCCESS") { t: HashMap<String, String> ->
            requestLogin(t)
        }
        chang_language.visibility = View.GONE
        server_type.visibility = View.VISIBLE

        // Each click flips type and updates the country row, the hint and the button label
        // together, so the four always agree.
        change.setOnClickListener { v ->

            if (type == 1) {
                ll_select_country.visibility = View.GONE
                type = 2
                username.hint = getString(R.string.login_username_tip)
                change.text = getString(R.string.change_phone)
            } else {
                ll_select_country.visibility = View.VISIBLE
                type = 1
                username.hint = getString(R.string.login_phone_tip)
                change.text = getString(R.string.chage_email)
            }
        }
        ll_select_country.setOnClickListener { v ->
            startActivityForResult(Intent(this, SelectCountryActivity::class.java), 1)
        }
        // The branches are tested in order and the first match wins. Only the zh branch stays in
        // phone mode; every other branch, including the English fallback, clicks change once to
        // start in email mode.
        if(getData(LANG, "zh").contains("zh")){
            chang_language.text="中文(Language)"
        }else if(getData(LANG, "zh").contains("es")){
            chang_language.text="España"
            change.performClick()
        }else if(getData(LANG, "zh").contains("pt")){
            chang_language.text="Português"
            change.performClick()
        }else if(getData(LANG, "zh").contains("tr")) {
            chang_language.text = "Turkish"
            change.performClick()
        }else if(getData(LANG, "zh").contains("it")) {
            chang_language.text = "Italiano"
            change.performClick()
        }
        else if(getData(LANG, "zh").contains("th")) {
            chang_language.text = "ภาษาไทย"
            change.performClick()
        }else{
            chang_language.text="English"
            change.performClick()
        }

        // The dialog always preselects row 0, whatever IP currently holds; the title shows which
        // line is active.
        server_type.setOnClickListener({ v ->
            // index of the selected line, the first one is preselected
            var defvalue = 0
            val builder = AlertDialog.Builder(this)
                    .setTitle("选择线路，当前:" + if (IP == "https://api.vendor.example") "线路一" else "线路二")
            // defvalue only records the last tapped row; nothing changes until the positive button
            // applies it.
            builder.setSingleChoiceItems(arrayOf("线路一（常用）", "线路二（线路一连不上时使用）"), 0
                        ) { dialog, which -> defvalue = which }
                            .setPositiveButton(getString(R.string.comfirm)) { dialog, which ->
                                dialog.dismiss()
                                when (defvalue) {
                                    0 -> {
                                        IP = "https://api.vendor.example"
                                    }
                                    1 -> {
                                        IP = "https://203.0.113.10:8081"
                                    }
                                }
                                // The choice is persisted under the "IP" key, and retService runs
                                // after IP is reassigned.
                                saveData("IP", IP)
                                MyApplication.App().retService()
                            }
                            .setNegativeButton(getString(R.string.cancel)) { dialog, which -> dialog.dismiss() }
            builder.show()
            })
        // The codes and the labels are parallel arrays: the tapped label's index picks the code,
        // so both must keep the same order and length.
        chang_language.setOnClickListener { v ->
            val languages = arrayOf("zh", "en", "es", "pt", "tr", "it", "th")
            AlertDialog.Builder(this)
                    .setItems(arrayOf("中文", "English", "España", "Português", "Turkish", "Italiano", "ภาษาไทย")) { dialog, which ->
                        dialog.dismiss()
                        setLanguage(languages[which])
                    }
                    .show()
        }


    }

    // Only request code 1, the country picker, is handled. A null intent, such as when the picker
    // is closed without a choice, leaves the current country unchanged.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null) return
        when (requestCode) {
            1 -> {
                country_code = data.getStringExtra("country_code")
                country_name = data.getStringExtra("country_name")
                code.text = country_code
                countryName.text = country_name
            }
        }
    }

    // Each check shows a toast and returns before the spinner appears, so nothing is sent until
    // the box is ticked and both fields are non-empty.
    private fun login() {
        if (!checkbox.isChecked) {
            toast("请先勾选同意协议")
            return
        }
        if (username.text.toString() == "") {
            if (type == 1)
                toast(getString(R.string.please_input_phone_number))
            else
                toast(getString(R.string.regist_email))
            return
        }
        if (password.text.toString() == "") {
            toast(getString(R.string.please_input_password))
            return
        }
        loading.visibility = View.VISIBLE
        val map = HashMap<String, String>()
        val userName = username.text.toString()
        // For example, country_code "86" and the input "12345" give the username "8612345"; email
        // mode sends the input unchanged.
        if (type == 1) {//手机登录
            map.put("username", country_code + userName)
        } else {//邮箱登录
            map.put("username", userName)
        }
        // The password is sent as its MD5 hash, and that same hashed value is what gets saved
        // under PASSWORD on success.
        val pwd = MD5Utils.MD5(password.text.toString())
        map.put("password", pwd)

        requestLogin(map)
    }

    private fun requestLogin(map: HashMap<String, String>) {
        runRxLambda(MyApplication.App().service.login(map),
                { t ->
                    loading.visibility = View.GONE
                    // The server's error_code picks the outcome. 1201 is handled as success, and
                    // 1200 and 1211 get specific messages. Any other code is appended to the
                    // generic failure text, e.g. "…" + 1300.
                    when (t.error_code) {
                        1201 -> {
                            val g = Gson()
                            // contentData is serialized back to JSON and parsed as UserInfo,
                            // turning the untyped payload into a typed object.
                            val userinfo = g.fromJson<UserInfo>(g.toJson(t.contentData), UserInfo::class.java)
                            Toast.makeText(this, getString(R.string.login_success), Toast.LENGTH_SHORT).show()
                            // The values come from the request map, so after a phone login the
                            // stored username includes the country code.
                            saveData(USERNAME, map["username"])
                            saveData(PASSWORD, map["password"])
                            saveData(UUID, userinfo.uuid)
                            saveData(JMDTOKEN, userinfo.jmdtoken)
                            saveData(NICKNAME, userinfo.nickName)
                            saveData(ISAPPADMIN, userinfo.isAdmin.toString())
                            saveData(ISADMIN, userinfo.bleCarAuthor.toString())
                            saveData(AVATAR, userinfo.thumbAvatar)
                            saveData(AUTH, userinfo.isRegistration.toString())
                            startUI(MainActivity::class.java)
                            // Finishing here removes the login screen, so going back from
                            // MainActivity does not return to it.
                            finish()
                        }
                        1200 -> {
                            toast(getString(R.string.pwd_error))
                        }
                        1211 -> {
                            toast(getString(R.string.user_no_exist))
                        }
                        else -> {
                            toast(getString(R.string.login_fail) + t.error_code)
                        }
                    }
                },
                { e ->
                    loading.visibility = View.GONE
                    // Failures also hide the spinner before reporting, so loading never stays
                    // visible after a request ends.
                    e?.printStackTrace()
                    toast(getString(R.string.server_error))
                })
    }

    /**
     * 切换语言
     */
    fun setLanguage(text: String) {
        // The language is saved before the restart so that the new instance's initView reads the
        // new value when choosing labels and input mode.
        saveData(LANG, text)
        startActivity(Intent(this, LoginActivity::class.java))
        this.finish()
    }

}
