/*
 * Collects one typed value for a caller that chooses the bus event name through the "type" extra;
 * whichever screen listens to that name receives the text, and no activity result is set.
 */
package com.ralvelix.smartcard.ui.chip.activity

import com.clj.fastble.baserx.RxBus
import com.dalralio.common.utils.toast
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.ui.base.BaseActivity
import kotlinx.android.synthetic.main.activity_input_value.*

/** Number input: shows "value" under "title"; confirm posts the typed text under "type". */
class InputValueActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_input_value

    override fun initView() {
        title = intent.getStringExtra("title")
        input_value.setText(intent.getStringExtra("value"))
        input_ok.setOnClickListener {
            val s = input_value.text.toString()
            // Empty input keeps the screen open with a toast and posts nothing, so the caller's
            // value stays unchanged.
            if (s.isEmpty()) {
                toast(this, getString(R.string.ch_input_empty))
                return@setOnClickListener
            }
            RxBus.getInstance().post(intent.getStringExtra("type"), s)
            finish()
        }
    }
}
