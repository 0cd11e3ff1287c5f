package com.ralvelix.smartcard.ui.main.activity

import android.widget.ArrayAdapter
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.app.MyApplication
import com.ralvelix.smartcard.network.runRxLambda
import com.ralvelix.smartcard.ui.base.BaseActivity
import com.dalralio.common.utils.toast
import kotlinx.android.synthetic.main.activity_shop_list.*

/** The points records, one row per record with its fields in the server's order. */
class ShopRecordActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_shop_list

    override fun initView() {
        title = getString(R.string.shop_record)
        MyApplication.App().service.getMgIntegralList(HashMap()).runRxLambda({
            lv_list.adapter = ArrayAdapter(this, R.layout.item_course_main, R.id.foldlayout,
                it.contentData?.data.orEmpty().map { r ->
                    // Gson reads every number as a Double; points are whole numbers.
                    r.values.joinToString("  ") { v -> "${(v as? Double)?.toLong() ?: v}" }
                })
        }, { toast(getString(R.string.Network_exception_check_after_network_retry)) })
    }
}
