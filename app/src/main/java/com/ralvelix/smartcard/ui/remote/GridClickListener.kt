/*
 * Each listener is fixed to one grid position and, on a tap, opens the adapter's listImage entry
 * at that position in WebActivity.
 */
package com.ralvelix.smartcard.ui.remote

import android.view.View
import com.ralvelix.smartcard.ui.system.WebActivity

/** Opens the tapped description image of OtherRemoteDetailActivity. */
class GridClickListener(private val adapter: OtherRemoteDetailActivity.GirdAdapter, private val position: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        WebActivity.startAction(v.context, adapter.listImage[position], true)
    }
}
