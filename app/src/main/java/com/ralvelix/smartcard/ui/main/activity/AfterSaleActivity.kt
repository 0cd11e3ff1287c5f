/*
 * Fetches contacts with the request that list() returns and shows each as name, phone and address
 * lines; a subclass changes only that request and keeps the title and row layout.
 */
package com.ralvelix.smartcard.ui.main.activity

import android.widget.ArrayAdapter
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.app.MyApplication
import com.ralvelix.smartcard.network.runRxLambda
import com.ralvelix.smartcard.ui.base.BaseActivity
import com.dalralio.common.utils.toast
import kotlinx.android.synthetic.main.activity_shop_list.*

/** After-sale contacts from saleList (AfterSaleOtherActivity: from CustomerList). */
open class AfterSaleActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_shop_list

    open fun list(map: HashMap<String, String>) = MyApplication.App().service.saleList(map)

    override fun initView() {
        title = getString(R.string.shop_after_sale)
        // The request is sent with an empty map; a null contentData shows an empty list.
        list(HashMap()).runRxLambda({
            lv_list.adapter = ArrayAdapter(this, R.layout.item_course_main, R.id.foldlayout,
                it.contentData.orEmpty().map { a -> "${a.name}\n${a.phone}\n${a.address}" })
        }, { toast(getString(R.string.Network_exception_check_after_network_retry)) })
    }
}
