/*
 * Reads the saved AUTH value: only the exact string "2" shows auth_yes, and any other value,
 * including none, shows auth_no.
 */
package com.ralvelix.smartcard.ui.chip.activity

import com.dalralio.common.utils.AUTH
import com.dalralio.common.utils.getData
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.ui.base.BaseActivity
import kotlinx.android.synthetic.main.activity_auth.*

/** Shows whether the user's account is certified (saved AUTH "2"). */
class AuthActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_auth

    override fun initView() {
        title = getString(R.string.ch_auth)
        auth_state.setText(if (getData(this, AUTH) == "2") R.string.auth_yes else R.string.auth_no)
    }
}
