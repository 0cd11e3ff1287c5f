/*
 * Lists the user's addresses from GetUserAddr and adds new ones with AddNewAddr. addrs is replaced
 * on each load and is the list that tap positions index into. In choose mode a tap posts the
 * address id and closes the screen; otherwise a tap does nothing.
 */
package com.ralvelix.smartcard.ui.main.activity

import android.widget.ArrayAdapter
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.app.MyApplication
import com.ralvelix.smartcard.network.runRxLambda
import com.ralvelix.smartcard.ui.base.BaseActivity
import com.ralvelix.smartcard.ui.main.entity.JMDUserAddressEntity
import com.dalralio.common.utils.toast
import kotlinx.android.synthetic.main.activity_address_manger.*

/** The user's addresses; with "isChoose" a tap posts the address id (ADDR_ID) for ShopFragment's order. */
class AddressMangerActivity : BaseActivity() {
    private var addrs = ArrayList<JMDUserAddressEntity>()

    override fun getLayoutId() = R.layout.activity_address_manger

    override fun initView() {
        title = getString(R.string.shop_addr_title)
        lv_list.setOnItemClickListener { _, _, i, _ ->
            if (intent.getBooleanExtra("isChoose", false)) {
                mRxManager.post("ADDR_ID", "${addrs[i].id}")
                finish()
            }
        }
        bt_add.setOnClickListener {
            val addr = JMDUserAddressEntity()
            addr.name = et_name.text.toString()
            addr.phone = et_phone.text.toString()
            addr.address = et_address.text.toString()
            // A successful add fetches the whole list again instead of appending the new entry
            // locally.
            MyApplication.App().service.AddNewAddr(addr).runRxLambda({ initData() }, { onError() })
        }
    }

    override fun initData() {
        MyApplication.App().service.GetUserAddr(HashMap()).runRxLambda({
            // A null contentData becomes an empty list, so rows and taps stay aligned.
            addrs = it.contentData ?: ArrayList()
            lv_list.adapter = ArrayAdapter(this, R.layout.item_course_main, R.id.foldlayout,
                addrs.map { a -> "${a.name}  ${a.phone}\n${a.address}" })
        }, { onError() })
    }

    private fun onError() = toast(getString(R.string.Network_exception_check_after_network_retry))
}
