/*
 * Fetches the area codes and sorts them by CountryEntity's own ordering. The tapped entry goes
 * back to the caller through setResult, for use with startActivityForResult.
 */
package com.ralvelix.smartcard.ui.main.activity

import android.content.Intent
import android.widget.ArrayAdapter
import com.dalralio.common.utils.toast
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.app.MyApplication
import com.ralvelix.smartcard.network.runRxLambda
import com.ralvelix.smartcard.ui.base.BaseActivity
import kotlinx.android.synthetic.main.activity_select_country.*

/** Lists the server's area codes in CountryEntity order; a tap returns "country_code" and "country_name". */
class SelectCountryActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_select_country

    override fun initView() {
        title = getString(R.string.select_country)
        runRxLambda(MyApplication.App().service.getAreaCode(), {
            val list = it.contentData ?: mutableListOf()
            // Sorting in place before both the rows and the click handler are built keeps row i
            // and list[i] the same entry.
            list.sort()
            lv_country.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, list.map { c -> "${c.countryZh}  +${c.areaCode}" })
            lv_country.setOnItemClickListener { _, _, i, _ ->
                setResult(RESULT_OK, Intent().putExtra("country_code", list[i].areaCode).putExtra("country_name", list[i].countryZh))
                finish()
            }
        }, { toast(getString(R.string.server_error)) })
    }
}
