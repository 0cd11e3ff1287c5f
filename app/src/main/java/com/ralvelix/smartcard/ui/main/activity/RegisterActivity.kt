/*
 * Holds the registration screen and submitAccount, the form handler that ForgetPasswordActivity
 * also uses. submitAccount reads the account and password fields, hashes the password with MD5,
 * shows the loading dialog and hands the map to the caller's request. Only ACCOUNT_OK runs done
 * and closes the screen.
 */
package com.ralvelix.smartcard.ui.main.activity

import android.widget.EditText
import com.clj.fastble.baserx.RxBus
import com.dalralio.common.utils.MD5Utils
import com.dalralio.common.utils.toast
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.app.MyApplication
import com.ralvelix.smartcard.data.ReturnData
import com.ralvelix.smartcard.network.runRxLambda
import com.ralvelix.smartcard.ui.base.BaseActivity
import kotlinx.android.synthetic.main.activity_account.*
import rx.Observable

/** Registers an account, then hands {username, password(MD5)} to LoginActivity through "REGIST_SUCCESS". */
class RegisterActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_account

    override fun initView() {
        title = getString(R.string.register)
        submit.setOnClickListener {
            // The posted map is the one that was sent, with the password already hashed.
            submitAccount({ MyApplication.App().service.Register(it) }) { map ->
                RxBus.getInstance().post("REGIST_SUCCESS", map)
            }
        }
    }
}

/** Checks the account form, sends it, and on the server's success code runs [done] and closes the screen. */
internal fun BaseActivity.submitAccount(
    call: (HashMap<String, String>) -> Observable<ReturnData<Any>>,
    done: (HashMap<String, String>) -> Unit
) {
    val user = findViewById<EditText>(R.id.account).text.toString().trim()
    val pwd = findViewById<EditText>(R.id.new_password).text.toString()
    // Each empty field ends the call with a toast and nothing is sent; the account is trimmed, the
    // password is taken as typed.
    if (user == "") return toast(getString(R.string.please_input_phone_number))
    if (pwd == "") return toast(getString(R.string.please_input_password))
    val map = hashMapOf("username" to user, "password" to MD5Utils.MD5(pwd))
    // Both the answer and the failure callbacks call hideProcess, so the loading dialog closes
    // either way.
    showProcess(R.string.loading)
    runRxLambda(call(map), {
        hideProcess()
        if (it.error_code == ACCOUNT_OK) {
            done(map)
            finish()
        } else toast(it.error_msg ?: getString(R.string.server_error))
    }, {
        hideProcess()
        toast(getString(R.string.server_error))
    })
}

/**
 * The error_code that both registration and reset treat as success.
 */
private const val ACCOUNT_OK = 1201
