/*
 * Shows the search bar and only the right column. Each press of the search button sends the
 * trimmed keyword with the saved language, "zh" by default, and lists the names of the matching
 * remotes.
 */
package com.ralvelix.smartcard.ui.remote

import android.content.Intent
import android.view.View
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.app.MyApplication.Companion.App
import com.dalralio.common.utils.LANG
import com.dalralio.common.utils.getData
import kotlinx.android.synthetic.main.activity_remote_list.*

/** Wired remotes found by a keyword -> NormalRemoteDetailActivity. */
class NormalSearchRemoteActivity : RemoteListBase() {
    override fun initView() {
        title = getString(R.string.rm_search)
        llSearch.visibility = View.VISIBLE
        lvLeft.visibility = View.GONE
        btSearch.setOnClickListener {
            val key = etKey.text.toString().trim()
            val map = hashMapOf("keyWord" to key, "lang" to getData(this, LANG, "zh"))
            // A null page or a null list counts as empty.
            fetch(App().service.searchNorBleRcforKeyWord(map), { it.contentData?.list }) { list ->
                rows(lvRight, list.map { it.dName })
                // Set again after every search, so a tap indexes the latest results; the keyword,
                // not a car name, goes out as "carName".
                lvRight.setOnItemClickListener { _, _, i, _ ->
                    startActivity(Intent(this, NormalRemoteDetailActivity::class.java)
                        .putExtra("remoteControlEntity", list[i]).putExtra("carName", key))
                }
            }
        }
    }
}
