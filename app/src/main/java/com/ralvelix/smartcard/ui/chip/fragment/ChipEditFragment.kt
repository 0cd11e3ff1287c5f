/*
 * Shows the chip settings from the "data" argument, with a default wherever that argument or one
 * of its fields is null. Each setting is changed through a pick dialog, the frequency picker or
 * the number input. The text is never set by the click itself: the choice goes out on RxBus and
 * comes back through this tab's own mRxManager listeners. Edits of the key and remote text are
 * copied into the fields as they happen.
 */
package com.ralvelix.smartcard.ui.chip.fragment

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged
import com.clj.fastble.baserx.RxBus
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.data.RemoteEditEntity
import com.ralvelix.smartcard.ui.base.BaseFragment
import com.ralvelix.smartcard.ui.chip.activity.InputValueActivity
import com.ralvelix.smartcard.ui.chip.activity.SelectBaomaRateActivity
import kotlinx.android.synthetic.main.fragment_chip_edit.*

/**
 * One key tab of ChipEditActivity. Key and remote codes are kept in fields, so the activity can
 * read them after the views are gone. The chip settings are shared by the four tabs: a choice is
 * posted on the bus, which the activity and every tab listen to.
 */
class ChipEditFragment : BaseFragment() {
    private var key = ""
    private var remote = ""

    override fun getLayoutId() = R.layout.fragment_chip_edit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are read in onCreate, before any view exists, so the fields hold the starting
        // codes even if initView has not run.
        key = arguments?.getString("keyValue") ?: ""
        remote = arguments?.getString("RemoteData") ?: ""
    }

    fun getKeyValue() = key

    fun getRemoteValue() = remote

    // Clears the fields first and the views through safe calls, so it works whether or not the
    // views exist; with views present, setText also fires the watchers, which store the same empty
    // value.
    fun reSet() {
        key = ""
        remote = ""
        key_value?.setText("")
        remote_value?.setText("")
    }

    override fun initView() {
        val d = arguments?.getParcelable<RemoteEditEntity>("data")
        chip_type.text = d?.chipType ?: "PT2240"
        rate_type.text = d?.rateType ?: "ASK"
        rate_value.text = d?.rate ?: "315.00"
        time_value.text = d?.time ?: "9000"
        maikuan_value.text = d?.maikuan ?: "400"
        key_value.setText(key)
        remote_value.setText(remote)
        // From here on every edit is copied into key and remote, which is what getKeyValue and
        // getRemoteValue return.
        key_value.doAfterTextChanged { key = it.toString() }
        remote_value.doAfterTextChanged { remote = it.toString() }

        chip_type.setOnClickListener {
            choose("SELECT_CHIP", arrayOf("PT2240", "PT2262", "AX5326", "LX918", "HT6P20X", "HT12X", "DOOYA", "SHARP", "DOOYA2"))
        }
        // The modulation goes out as SELECT_RATE and the frequency as SELECT_TIAOZHI, the names
        // ChipEditActivity listens to.
        rate_type.setOnClickListener { choose("SELECT_RATE", arrayOf("ASK", "FSK")) }
        // The picker gets the current text so it can pre-check that row, and it posts its choice
        // as SELECT_TIAOZHI, which the listener below applies.
        rate_value.setOnClickListener {
            startActivity(Intent(requireContext(), SelectBaomaRateActivity::class.java)
                .putExtra("event", "SELECT_TIAOZHI").putExtra("rate", rate_value.text.toString()))
        }
        // InputValueActivity posts the typed text under the given type, so the matching listener
        // below updates this view.
        time_value.setOnClickListener { input(R.string.ch_time, "SELECT_TIME", time_value) }
        maikuan_value.setOnClickListener { input(R.string.ch_maikuan, "SELECT_MAIKUAN", maikuan_value) }

        // Views are reached with ?. because a bus event can arrive after this tab's view is gone;
        // the subscriptions themselves end in BaseFragment's onDestroy.
        mRxManager.on<String>("SELECT_CHIP") { chip_type?.text = it }
        mRxManager.on<String>("SELECT_RATE") { rate_type?.text = it }
        mRxManager.on<String>("SELECT_TIAOZHI") { rate_value?.text = it }
        mRxManager.on<String>("SELECT_TIME") { time_value?.text = it }
        mRxManager.on<String>("SELECT_MAIKUAN") { maikuan_value?.text = it }
    }

    private fun choose(event: String, items: Array<String>) {
        // The tapped item is posted instead of set on the view, so the change reaches every
        // listener of the event.
        AlertDialog.Builder(requireContext()).setItems(items) { _, i -> RxBus.getInstance().post(event, items[i]) }.show()
    }

    private fun input(title: Int, type: String, v: TextView) {
        startActivity(Intent(requireContext(), InputValueActivity::class.java)
            .putExtra("title", getString(title)).putExtra("type", type).putExtra("value", v.text.toString()))
    }
}
