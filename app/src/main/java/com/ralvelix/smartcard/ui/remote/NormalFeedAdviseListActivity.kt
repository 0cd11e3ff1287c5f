/*
 * Fetches one remote's feedback or remark list and shows each item's remark text in the right
 * column, with the left column hidden; subclasses swap the two requests.
 */
package com.ralvelix.smartcard.ui.remote

import android.view.View
import com.ralvelix.smartcard.app.MyApplication.Companion.App
import com.ralvelix.smartcard.ui.remote.entity.RemoteControlEntity
import kotlinx.android.synthetic.main.activity_remote_list.*

/** A remote's user feedback ("type" 1) or test remarks ("type" 2, admin menu). */
open class NormalFeedAdviseListActivity : RemoteListBase() {
    open fun feedback(id: String) = App().service.getRcNorLastfeedback(id)
    open fun remarks(id: String) = App().service.getRcNorBlueTestRemarks(id, 2)

    override fun initView() {
        title = intent.getStringExtra("carBrandName")
        lvLeft.visibility = View.GONE
        val id = intent.getParcelableExtra<RemoteControlEntity>("remoteControlEntity")!!.id
        // A missing "type" counts as 1, and any value other than 2 loads feedback.
        fetch(if (intent.getIntExtra("type", 1) == 2) remarks(id) else feedback(id), { it.contentData }) {
            rows(lvRight, it.map { t -> t.remark })
        }
    }
}
