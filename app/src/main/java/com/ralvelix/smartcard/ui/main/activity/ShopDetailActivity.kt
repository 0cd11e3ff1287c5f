package com.ralvelix.smartcard.ui.main.activity

import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.app.MyApplication
import com.ralvelix.smartcard.network.runRxLambda
import com.ralvelix.smartcard.ui.base.BaseActivity
import com.ralvelix.smartcard.ui.main.entity.ShopEntity
import com.ralvelix.smartcard.ui.main.fragment.ShopFragment
import com.dalralio.common.utils.toast

/**
 * One goods item, shown with the shop row's own layout and binding. Exchange fetches the tip,
 * hands the goods id and the tip to ShopFragment (which opens the address choice) and closes.
 */
class ShopDetailActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.item_shop

    override fun initView() {
        val goods = intent.getSerializableExtra("jmdIntegralMallGoodsEntity") as ShopEntity
        title = goods.gName
        // The shop list opens this screen only for goods the balance covers.
        val holder = ShopFragment.IntegralViewHolder(window.decorView, this)
        holder.setData(goods, 0, Int.MAX_VALUE)
        holder.bt_exchange!!.setOnClickListener {
            MyApplication.App().service.getAfterTip().runRxLambda({
                mRxManager.post("SHOP_ID", "${goods.id}")
                mRxManager.post("SHOP_TIP", it.contentData ?: "")
                finish()
            }, { toast(getString(R.string.Network_exception_check_after_network_retry)) })
        }
    }
}
