package com.ralvelix.smartcard.ui.remote

import android.view.View
import com.ralvelix.smartcard.ui.system.WebActivity

/** Opens video [pos] of OtherRemoteDetailActivity's list, as NormalRemoteDetailActivity's rows do. */
class VideoClickListener(adapter: OtherRemoteDetailActivity.VideoAdapter, private val pos: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        val activity = v.context as OtherRemoteDetailActivity
        WebActivity.startAction(activity, activity.videoList[pos].url, true)
    }
}
