/*
 * Reuses submitAccount's form checks and sends the form to Resetpwd; on the success code a toast
 * is shown, and submitAccount then closes the screen.
 */
package com.ralvelix.smartcard.ui.main.activity

import com.dalralio.common.utils.toast
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.app.MyApplication
import com.ralvelix.smartcard.ui.base.BaseActivity
import kotlinx.android.synthetic.main.activity_account.*

/** Sets a new password for an account through the server's Resetpwd. */
class ForgetPasswordActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_account

    override fun initView() {
        title = getString(R.string.forget_pwd)
        submit.setOnClickListener {
            submitAccount({ MyApplication.App().service.Resetpwd(it) }) { toast(getString(R.string.reset_pwd_ok)) }
        }
    }
}
