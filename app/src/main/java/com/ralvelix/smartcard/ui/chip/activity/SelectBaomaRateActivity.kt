/*
 * Offers the ch_rates frequencies as a single-choice list and returns the pick over the bus under
 * the caller's "event" name, not as an activity result.
 */
package com.ralvelix.smartcard.ui.chip.activity

import android.widget.ArrayAdapter
import android.widget.ListView
import com.clj.fastble.baserx.RxBus
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.ui.base.BaseActivity
import kotlinx.android.synthetic.main.activity_select_list.*

/** Frequency picker (MHz): the current "rate" is checked; a tap posts the chosen text under "event". */
class SelectBaomaRateActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_select_list

    override fun initView() {
        title = getString(R.string.ch_rate)
        val rates = resources.getStringArray(R.array.ch_rates)
        list_view.choiceMode = ListView.CHOICE_MODE_SINGLE
        list_view.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, rates)
        // Matching is numeric, so an entry "315" is checked for a passed "315.00"; a missing or
        // unparsable rate matches nothing and leaves no row checked.
        val now = rates.indexOfFirst { it.toDouble() == intent.getStringExtra("rate")?.toDoubleOrNull() }
        if (now >= 0) list_view.setItemChecked(now, true)
        list_view.setOnItemClickListener { _, _, i, _ ->
            RxBus.getInstance().post(intent.getStringExtra("event"), rates[i])
            finish()
        }
    }
}
