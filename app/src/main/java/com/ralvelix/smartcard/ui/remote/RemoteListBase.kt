/*
 * RemoteListBase gives list screens their shared layout, closes them on a "DOWNLOAD_SUCCESS"
 * event, and offers fetch, which drives the loading tip and hands a list to a callback.
 * RemoteFamilyActivity builds a two-level browser on it: subclasses supply three requests and
 * open, while the left rows and their chosen flags are kept in left and flags.
 */
package com.ralvelix.smartcard.ui.remote

import android.content.Intent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.ListView
import com.draratro.jmd.widget.listview.Adapter.LeftAdapter
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.data.ContentData
import com.ralvelix.smartcard.data.ReturnData
import com.ralvelix.smartcard.network.runRxLambda
import com.ralvelix.smartcard.ui.base.BaseActivity
import com.ralvelix.smartcard.ui.remote.entity.CarBrandEntity
import com.ralvelix.smartcard.ui.remote.entity.RemoteControlEntity
import com.ralvelix.smartcard.view.LoadingTip
import com.dalralio.common.utils.ISADMIN
import com.dalralio.common.utils.LANG
import com.dalralio.common.utils.getData
import com.dalralio.common.utils.toast
import kotlinx.android.synthetic.main.activity_remote_list.*
import rx.Observable

/** List screens of the remote download flows: one server list at a time, closed by a finished write. */
abstract class RemoteListBase : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_remote_list

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // Each list screen subscribes, so one posted event closes every list screen that receives
        // it.
        mRxManager.on("DOWNLOAD_SUCCESS") { _: Boolean -> finish() }
    }

    /** 6513 = list; any other code shows the server's message. */
    fun <R : ReturnData<*>, T> fetch(obs: Observable<R>, items: (R) -> List<T>?, show: (List<T>) -> Unit) {
        loadedTip.setLoadingTip(LoadingTip.LoadStatus.loading)
        // Any code but 6513 toasts the server message; show still runs, with an empty list, so the
        // old rows clear. A request error sets the error tip and skips show.
        runRxLambda(obs, { r ->
            if (r.error_code != 6513) toast(this, r.error_msg)
            val list = (if (r.error_code == 6513) items(r) else null) ?: emptyList()
            loadedTip.setLoadingTip(if (list.isEmpty()) LoadingTip.LoadStatus.empty else LoadingTip.LoadStatus.finish)
            show(list)
        }, { loadedTip.setLoadingTip(LoadingTip.LoadStatus.error) })
    }

    fun rows(lv: ListView, names: List<String?>) {
        lv.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, names)
    }
}

/**
 * Without extra "model": the family's brands; a tap opens [modelScreen] with that brand.
 * With "model": the brand's car models on the left (chosen row white), the chosen model's remotes
 * on the right; a tap on a remote calls [open].
 */
abstract class RemoteFamilyActivity : RemoteListBase() {
    abstract fun brands(map: HashMap<String, String>): Observable<ReturnData<ContentData<List<CarBrandEntity>>>>
    abstract fun models(map: HashMap<String, String>): Observable<ReturnData<ContentData<List<CarBrandEntity>>>>
    abstract fun remotes(map: HashMap<String, Any>): Observable<ReturnData<ContentData<List<RemoteControlEntity>>>>
    abstract fun open(remote: RemoteControlEntity, carName: String)
    /**
     * Defaults to the running class, so a brand tap reopens the same activity with "model" unless
     * a subclass names another screen.
     */
    open val modelScreen: Class<*> get() = javaClass

    private var left: List<CarBrandEntity> = ArrayList()
    private val flags = ArrayList<Boolean>()

    /**
     * Brand mode hides the right column and sends time "0" with the admin flag, which defaults to
     * "0"; model mode sends the brand id instead.
     */
    override fun initView() {
        title = getString(R.string.car_list)
        val brand = intent.getParcelableExtra<CarBrandEntity>("model")
        val map = hashMapOf("lang" to getData(this, LANG, "zh"))
        if (brand == null) {
            lvRight.visibility = View.GONE
            map["time"] = "0"
            map["admin"] = getData(this, ISADMIN, "0")
        } else {
            title = brand.dName
            map["brandId"] = brand.id
        }
        fetch(if (brand == null) brands(map) else models(map), { it.contentData?.contentData }) {
            left = it
            flags.clear()
            it.forEach { _ -> flags.add(false) }
            lvLeft.adapter = LeftAdapter(this, it, flags)
            // Picks the first model straight away so that the right column is filled without a
            // tap.
            if (brand != null && it.isNotEmpty()) choose(brand, 0)
        }
        lvLeft.setOnItemClickListener { _, _, i, _ ->
            if (brand == null) startActivity(Intent(this, modelScreen).putExtra("model", left[i]))
            else choose(brand, i)
        }
    }

    private fun choose(brand: CarBrandEntity, i: Int) {
        // Only row i becomes true; the same flags list is updated in place before the adapter is
        // told to redraw.
        for (k in flags.indices) flags[k] = k == i
        (lvLeft.adapter as BaseAdapter).notifyDataSetChanged()
        val map = hashMapOf<String, Any>("carId" to left[i].id, "lang" to getData(this, LANG, "zh"))
        fetch(remotes(map), { it.contentData?.contentData }) { list ->
            rows(lvRight, list.map { it.dName })
            // The name passed on is the brand, then a space, then the model; for example, "A" and
            // "B3" give "A B3".
            lvRight.setOnItemClickListener { _, _, j, _ -> open(list[j], brand.dName + " " + left[i].dName) }
        }
    }
}
