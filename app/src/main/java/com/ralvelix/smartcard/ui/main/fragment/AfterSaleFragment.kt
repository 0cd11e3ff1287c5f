package com.ralvelix.smartcard.ui.main.fragment

import com.clj.fastble.baserx.RxBus
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.app.MyApplication
import com.ralvelix.smartcard.network.runRxLambda
import com.ralvelix.smartcard.ui.base.BaseFragment
import kotlinx.android.synthetic.main.fragment_after_sale.*
import java.util.concurrent.TimeUnit

/**
 * The after-sale tab: the dealer the user is bound to. "Choose" posts "SELECT_ADMIN" 0, on which
 * MainActivity lists the dealers; a picked dealer's id comes back on the same event for bindAdmin.
 */
class AfterSaleFragment : BaseFragment() {
    override fun getLayoutId() = R.layout.fragment_after_sale

    override fun initView() {
        bt_choose.setOnClickListener { RxBus.getInstance().post("SELECT_ADMIN", 0) }
        // MainActivity binds first; the tab reads the dealer back once that request is on its way.
        mRxManager.on<Int>("SELECT_ADMIN") { if (it != 0) loadSaler(500) }
    }

    override fun initData() = loadSaler(0)

    private fun loadSaler(delay: Long) {
        MyApplication.App().service.getMySaler().delaySubscription(delay, TimeUnit.MILLISECONDS).runRxLambda({
            val saler = it.contentData
            tv_saler_name.text = if (it.error_code == 501 && saler != null) saler.name else getString(R.string.no_something)
            tv_saler_phone.text = if (it.error_code == 501 && saler != null) saler.phone else ""
        }, {})
    }
}
