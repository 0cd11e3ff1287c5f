package com.ralvelix.smartcard.ui.chip.activity

import android.text.InputType
import com.clj.fastble.baserx.RxBus
import com.clj.fastble.utils.HandleBluetoothDateUtils
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.ui.base.BaseActivity
import kotlinx.android.synthetic.main.activity_input_value.*

/** Chip data editor: the chip "type" as title, the file "url", the chip "datas" as hex; confirm posts the edited hex as EDIT_CHIP_DATA. */
class ChipDataEditActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_input_value

    override fun initView() {
        title = intent.getStringExtra("type")
        input_tip.text = intent.getStringExtra("url")
        input_value.inputType = InputType.TYPE_CLASS_TEXT
        input_value.setText(HandleBluetoothDateUtils.getHexStrings(intent.getByteArrayExtra("datas") ?: ByteArray(0)))
        input_ok.setOnClickListener {
            RxBus.getInstance().post("EDIT_CHIP_DATA", input_value.text.toString())
            finish()
        }
    }
}
