/*
 * Runs a points shop screen with a category list on the left, a goods list on the right, and the
 * user's integral balance shown above them. initData loads the balance and the categories. Picking
 * a category in LeftAdapter swaps the goods that IntegralShopAdapter shows, and IntegralViewHolder
 * enables each exchange button by comparing the balance with the discounted price. Ordering is
 * driven by bus events: "SHOP_ID" stores the chosen goods id, then "ADDR_ID" places the order
 * through goShop, which posts "REFRESH_VIEW" so the balance is fetched again. The balance reaches
 * the rows through adapters.integral, which three separate fetches update.
 */
package com.ralvelix.smartcard.ui.main.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.aspsine.irecyclerview.baseadapter.BaseReclyerViewAdapter
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.app.MyApplication
import com.ralvelix.smartcard.network.runRxLambda
import com.ralvelix.smartcard.ui.base.BaseFragment
import com.ralvelix.smartcard.ui.main.activity.AddressMangerActivity
import com.ralvelix.smartcard.ui.main.activity.AfterSaleOtherActivity
import com.ralvelix.smartcard.ui.main.activity.ShopDetailActivity
import com.ralvelix.smartcard.ui.main.activity.ShopRecordActivity
import com.ralvelix.smartcard.ui.main.entity.ShopEntity
import com.ralvelix.smartcard.ui.main.entity.ShopTypeEntity
import com.ralvelix.smartcard.ui.main.model.UserViewModel
import com.ralvelix.smartcard.ui.system.WebActivity
import com.ralvelix.smartcard.view.LoadingTip
import com.dalralio.common.utils.LANG
import com.dalralio.common.utils.e
import com.dalralio.common.utils.getData
import com.dalralio.common.utils.load
import com.dalralio.common.utils.startUI

import kotlinx.android.synthetic.main.fragment_shop.*

class ShopFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    private var tvUsername: TextView? = null
    private var viewModel: UserViewModel? = null
    // Goods id carried from the "SHOP_ID" event to the later "ADDR_ID" event. It starts empty, so
    // an "ADDR_ID" that arrives before any "SHOP_ID" sends an empty goodsID.
    private var shopId = ""

    override fun getLayoutId() = R.layout.fragment_shop


    override fun initView() {
        initList()
        // An empty message opens the address manager at once in choose mode. A non-empty message
        // is first shown as a tip dialog, and the address manager opens from that dialog's
        // callback.
        mRxManager.on<String>("SHOP_TIP") {
            if (it == "") {
                startActivity(Intent(
                    activity,
                    AddressMangerActivity::class.java
                ).putExtra("isChoose", true))
            } else {
                showTipDialog(it) {
                    startActivity(Intent(
                        activity,
                        AddressMangerActivity::class.java
                    ).putExtra("isChoose", true))
                }
            }

        }
        fab.setOnClickListener {
            startUI(
                this@ShopFragment, AfterSaleOtherActivity().javaClass
            )
        }
        swipeRefreshLayout.setOnRefreshListener(this@ShopFragment)
        // Re-fetches the balance after an order. A failure here sets the whole screen's loading
        // tip to error, not just the balance.
        mRxManager.on<Any>("REFRESH_VIEW") {

            MyApplication.App().service.mgIntegral(
                java.util.HashMap<String, String>()
            ).runRxLambda({
                tv_integral.text = it.contentData
                // Stored so IntegralViewHolder can decide whether each item is affordable;
                // contentData is parsed as an Int.
                adapters.integral = it.contentData!!.toInt()
            }, {
                loadedTip.setLoadingTip(LoadingTip.LoadStatus.error)
            })
        }
        record.setOnClickListener { startUI(this@ShopFragment, ShopRecordActivity().javaClass) }
        mRxManager.on<String>("SHOP_ID") { shopId = it }
        // Every order placed this way uses quantity 1 and the goods id last stored from "SHOP_ID".
        mRxManager.on<String>("ADDR_ID") { goShop(it, shopId, 1) }

    }


    // Assigned only when the category request succeeds.
    lateinit var typeAdapter: LeftAdapter

    // Assigned in initList, which initView calls before it registers any listener that touches it.
    lateinit var adapters: IntegralShopAdapter


    // Both lists get vertical layout managers, but only the right list gets its adapter here; the
    // left adapter is built once category data arrives.
    private fun initList() {
        val manager_left = LinearLayoutManager(activity)
        manager_left.orientation = LinearLayoutManager.VERTICAL
        lv_left.layoutManager = manager_left
        val manager = LinearLayoutManager(activity)
        manager.orientation = LinearLayoutManager.VERTICAL
        lv_right.layoutManager = manager

        adapters = IntegralShopAdapter(activity)
        lv_right.adapter = adapters
    }

    // Backs LeftAdapter directly, since its item count and bindings read this list. Replacing the
    // list therefore has to be followed by a notify.
    var shopTypes = arrayListOf<ShopTypeEntity>()

    override fun initData() {
        loadedTip.setLoadingTip(LoadingTip.LoadStatus.loading)
        MyApplication.App().service.mgIntegral(
                java.util.HashMap<String, String>()
        ).runRxLambda({
            tv_integral.text = it.contentData
            adapters.integral = it.contentData!!.toInt()
        }, {
            loadedTip.setLoadingTip(LoadingTip.LoadStatus.error)
        })
        val map1 = HashMap<String, String>()
        // Language comes from the stored preference and defaults to "zh".
        map1["lang"] = getData(this@ShopFragment, LANG, "zh")
        map1["type"] = "1"
        map1["d_type"] = "1"
        MyApplication.App().service.IntegralMallGoods(
            map1
        ).runRxLambda({
            loadedTip.setLoadingTip(LoadingTip.LoadStatus.finish)
            shopTypes = it.contentData as ArrayList<ShopTypeEntity>

            // One selection flag per category, with only the first set to true. For example, three
            // categories give [true, false, false], so the first row is highlighted and its goods
            // are loaded below.
            val listFlag = arrayListOf<Boolean>()
            for ((index, _) in shopTypes.withIndex()) {
                if (index == 0) listFlag.add(true)
                else listFlag.add(false)
            }

            typeAdapter = LeftAdapter(listFlag)
            lv_left.adapter = typeAdapter
            typeAdapter.notifyDataSetChanged()
            // An empty category list shows the empty state and leaves the goods list untouched.
            if (shopTypes.size > 0) {
                adapters.clear()
                adapters.addAll(shopTypes[0].goodsList)
            } else {
                loadedTip.setLoadingTip(LoadingTip.LoadStatus.empty)
            }

        }, {
            e("$it")
            it?.printStackTrace()
            loadedTip.setLoadingTip(LoadingTip.LoadStatus.error)
        })

    }

    // Sends the address id, goods id and quantity to mgMallOrder behind a progress indicator. On
    // any server reply it hides the progress and posts "REFRESH_VIEW" to reload the balance. It
    // then maps error_code to a dialog: 505 shows the shop_success string, 504 shows
    // integral_not_enough, 541 shows a fixed literal message, and any other code is shown as raw
    // text. A request failure shows the network exception string instead.
    fun goShop(addId: String, shopId: String, shopNum: Int) {

        showProcess(getString(R.string.loading))
        val map1 = HashMap<String, String>()

        map1.put("addrID", addId)
        map1.put("goodsID", shopId)
        map1.put("goodsNum", shopNum.toString())
        MyApplication.App().service.mgMallOrder(
            map1
        ).runRxLambda({
            hideProcess()
            mRxManager.post("REFRESH_VIEW", "")
            if (it.error_code == 505) {
                showTipDialog(
                getString(R.string.shop_success))

            } else if (it.error_code == 504) {
                showTipDialog(
                    getString(
                        R.string.integral_not_enough
                    ))
            } else if (it.error_code == 541) {
                showTipDialog(
                    "该功能TOKEN每位用户只能兑换一次")
            } else {
                showTipDialog(
                    "" + it.error_code)
            }
        }, {
            hideProcess()
            e("$it")
            it?.printStackTrace()
            showTipDialog(getString(R.string.Network_exception_check_after_network_retry))
        })
    }


    // flagArray is indexed by the same positions as shopTypes, so it must have at least as many
    // entries as there are categories.
    inner class LeftAdapter(val flagArray: ArrayList<Boolean>) : RecyclerView.Adapter<LeftAdapter.TextViewHolder>() {

        inner class TextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var foldLayout: View = itemView.findViewById(R.id.root)
            var tv_name: TextView = itemView.findViewById(R.id.lv_left_item_text)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LeftAdapter.TextViewHolder {
            return TextViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.lv_item_left, parent, false))
        }

        override fun getItemCount(): Int {
            return shopTypes.size
        }

        override fun onBindViewHolder(holder: LeftAdapter.TextViewHolder, position: Int) {
            holder.tv_name.text = shopTypes[position].titleName
            // A click sets the flag only for this position and redraws every row so the old
            // highlight clears. It then replaces the right list's goods with this category's
            // goods.
            holder.foldLayout.setOnClickListener {
                for (i in shopTypes.indices) {
                    if (i == position) flagArray[i] = true
                    else flagArray[i] = false
                }
                this.notifyDataSetChanged()
                this@ShopFragment.adapters.clear()
                this@ShopFragment.adapters.addAll(shopTypes[position].goodsList)
            }

            // Both colours are set explicitly because recycled holders would otherwise keep a
            // stale highlight.
            if (flagArray[position]) holder.foldLayout.setBackgroundColor(Color.WHITE)
            else holder.foldLayout.setBackgroundColor(Color.TRANSPARENT)

        }
    }

    // Nested rather than inner, so it cannot read the fragment; the balance reaches it only
    // through the integral field.
    class IntegralShopAdapter(context: Context?) : BaseReclyerViewAdapter<Any>(context) {
        var integral: Int = 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val root = LayoutInflater.from(mContext).inflate(R.layout.item_shop, null)
            return IntegralViewHolder(root, mContext)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            if (holder is IntegralViewHolder) {
                // Items are cast to ShopEntity, and only IntegralViewHolder holders receive data.
                holder.setData(get(position) as ShopEntity, position, integral)
            }
        }
    }

    class IntegralViewHolder(var root: View, var mContext: Context) : RecyclerView.ViewHolder(root) {
        var tv_name: TextView? = null
        var tv_detail: TextView? = null
        var tv_library: TextView? = null
        var tv_n_price: TextView? = null
        var tv_o_price: TextView? = null
        var tv_discount: TextView? = null
        var img: ImageView? = null
        var bt_exchange: TextView? = null
        var tv_shop_url: TextView? = null
        var tv_user_phone: TextView? = null
        var tv_user_name: TextView? = null
        var goods_view: View? = null
        var user_view: View? = null

        init {
            initIntegralViewHolder()
        }

        private fun initIntegralViewHolder() {
            tv_name = root.findViewById(R.id.tv_name)
            tv_detail = root.findViewById(R.id.tv_detail)
            tv_library = root.findViewById(R.id.tv_library)
            tv_n_price = root.findViewById(R.id.tv_n_price)
            tv_o_price = root.findViewById(R.id.tv_o_price)
            tv_discount = root.findViewById(R.id.tv_discount)
            img = root.findViewById(R.id.img)
            bt_exchange = root.findViewById(R.id.bt_exchange)
            tv_shop_url = root.findViewById(R.id.tv_shop_url)
            tv_user_phone = root.findViewById(R.id.tv_user_phone)
            tv_user_name = root.findViewById(R.id.tv_user_name)
            goods_view = root.findViewById(R.id.goods_view)
            user_view = root.findViewById(R.id.user_view)
        }

        /**
         * Type 0 renders a goods card with price, stock label and exchange button. Any other type
         * renders a contact card with name, link and phone, where tapping the link opens it
         * through ACTION_VIEW.
         */
        fun setData(jmdIntegralMallGoodsEntity: ShopEntity, position: Int, integral: Int) {
            if (jmdIntegralMallGoodsEntity.type == 0) {
                user_view?.visibility = View.GONE
                goods_view?.visibility = View.VISIBLE
                img?.load(jmdIntegralMallGoodsEntity.gImage)
                // The discount text is gdiscounts times ten, followed by the percent_off string.
                tv_discount?.text = ((jmdIntegralMallGoodsEntity.gdiscounts * 10).toString() + mContext.getString(R.string.percent_off))
                tv_detail?.text = jmdIntegralMallGoodsEntity.gIntroduction
                tv_library?.text = "有货"
                // The current price is gIntegral × gdiscounts, the same product used in the
                // affordability check below.
                tv_n_price?.text = mContext.getString(R.string.now_price) + jmdIntegralMallGoodsEntity.gIntegral * jmdIntegralMallGoodsEntity.gdiscounts + mContext.getString(R.string.integral_title)
                tv_o_price?.text = mContext.getString(R.string.old_price) + jmdIntegralMallGoodsEntity.gIntegral.toString() + mContext.getString(R.string.integral_title)
                // OR-ing the flag adds strike-through while keeping the paint's existing flags.
                tv_o_price!!.paint.flags = tv_o_price!!.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
                // A null or empty btnMsg falls back to a fixed literal label.
                if (jmdIntegralMallGoodsEntity.btnMsg != null && jmdIntegralMallGoodsEntity.btnMsg != "") {
                    bt_exchange?.text = jmdIntegralMallGoodsEntity.btnMsg
                } else {
                    bt_exchange?.text = "兑换"
                }
                tv_name?.text=jmdIntegralMallGoodsEntity.gName
                // When isSkip is 1, the button is always enabled and opens skipUrl in WebActivity,
                // regardless of stock or balance.
                if (jmdIntegralMallGoodsEntity.isSkip == 1) {
                    bt_exchange!!.setBackgroundResource(R.drawable.btn_all_bg)
                    bt_exchange!!.isEnabled = true
                    bt_exchange!!.setOnClickListener {
                        WebActivity.startAction(mContext, jmdIntegralMallGoodsEntity.skipUrl, false)
                    }
                } else {
                    bt_exchange!!.setOnClickListener {
                        val intent = Intent(mContext, ShopDetailActivity().javaClass)
                        intent.putExtra("jmdIntegralMallGoodsEntity", jmdIntegralMallGoodsEntity)
                        mContext.startActivity(intent)
                    }
                    // Otherwise a click opens ShopDetailActivity with the entity. The button is
                    // disabled when stock gNum is 0 or below, or when the balance is under the
                    // discounted price. For example, a price product of 80 enables the button at a
                    // balance of 80 and disables it at 79.
                    if (jmdIntegralMallGoodsEntity.gNum <= 0) {
                        bt_exchange!!.setBackgroundResource(R.color.light_gray)
                        bt_exchange!!.isEnabled = false
                    } else if (integral >= jmdIntegralMallGoodsEntity.gIntegral * jmdIntegralMallGoodsEntity.gdiscounts) {
                        bt_exchange!!.setBackgroundResource(R.drawable.btn_all_bg)
                        bt_exchange!!.isEnabled = true
                    } else {
                        bt_exchange!!.setBackgroundResource(R.color.light_gray)
                        bt_exchange!!.isEnabled = false
                    }
                }
            } else {
                user_view?.visibility = View.VISIBLE
                goods_view?.visibility = View.GONE
                tv_user_name?.text = jmdIntegralMallGoodsEntity.gName
                tv_shop_url?.text = jmdIntegralMallGoodsEntity.skipUrl
                tv_user_phone?.text = jmdIntegralMallGoodsEntity.phone
                tv_shop_url?.setOnClickListener {
                    //实现网页跳转
                    val uri = Uri.parse(jmdIntegralMallGoodsEntity.skipUrl)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    mContext.startActivity(intent)
                }
            }
        }
    }

    // Swipe refresh reloads only the balance, not the categories. The spinner stops in both
    // outcomes, and a failure leaves the loading tip unchanged.
    override fun onRefresh() {
        MyApplication.App().service.mgIntegral(
                java.util.HashMap<String, String>()
        ).runRxLambda({
            tv_integral.text = it.contentData
            swipeRefreshLayout.isRefreshing = false
            adapters.integral = it.contentData!!.toInt()
        }, {
            swipeRefreshLayout.isRefreshing = false
        })
    }
}
