/*
 * Lists the power steps passed as a BaomaData list, showing for each the register byte of the band
 * that the "rate" frequency falls in. A tap posts the whole BaomaData of that row, not its text,
 * under the caller's event.
 */
package com.ralvelix.smartcard.ui.chip.activity

import android.widget.ArrayAdapter
import com.clj.fastble.baserx.RxBus
import com.clj.fastble.utils.HandleBluetoothDateUtils
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.ui.base.BaseActivity
import com.ralvelix.smartcard.ui.chip.BaomaData
import kotlinx.android.synthetic.main.activity_select_list.*
import java.math.BigDecimal

/** Power picker: each row shows a power step with its code for the band of "rate"; a tap posts the row under "event". */
class SelectGonglvActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_select_list

    override fun initView() {
        title = getString(R.string.ch_gonglv)
        @Suppress("UNCHECKED_CAST")
        val list = intent.getSerializableExtra("data") as ArrayList<BaomaData>
        val mhz = (intent.getSerializableExtra("rate") as BigDecimal).toFloat()
        val rows = list.map {
            // Closed ranges pick the band: 300–399 gives rate315, 400–799 rate433, 800–899
            // rate868, and anything else, including below 300, rate915; e.g. 433.92 picks rate433.
            val code = when (mhz) {
                in 300f..399f -> it.rate315
                in 400f..799f -> it.rate433
                in 800f..899f -> it.rate868
                else -> it.rate915
            }
            "${it.value}    0x${HandleBluetoothDateUtils.getHexStrings(code)}"
        }
        list_view.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
        // Row i posts list[i], since rows was mapped from list in the same order.
        list_view.setOnItemClickListener { _, _, i, _ ->
            RxBus.getInstance().post(intent.getStringExtra("event"), list[i])
            finish()
        }
    }
}
