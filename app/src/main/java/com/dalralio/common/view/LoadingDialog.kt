/*
 * Shows a themed loading dialog with an optional text line that is hidden when the message is
 * empty. show() sets the text and cancelability and then displays the dialog, and setMessage()
 * changes the text while it is showing.
 */
package com.dalralio.common.view

import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.dalralio.common.R

class LoadingDialog @JvmOverloads constructor(context: Context, themeStyle: Int = R.style.LoadingDialogStyle) : Dialog(context, themeStyle) {
    init {
        this.setContentView(R.layout.dialog_loading)
    }

    fun show(message: CharSequence, cancelable: Boolean = true) {
        val messageTv = findViewById<TextView>(R.id.loading_tv)
        // An empty message collapses the label with GONE instead of leaving a blank gap.
        if (TextUtils.isEmpty(message)) {
            messageTv.visibility = View.GONE
        } else {
            messageTv.visibility = View.VISIBLE
            messageTv.text = message
        }
        this.setCanceledOnTouchOutside(cancelable)
        this.setCancelable(cancelable)
        // This resolves to Dialog's no-argument show(), so it does not recurse into this overload.
        this.show()
    }

    fun setMessage(msg: String) {
        val messageTv = findViewById<TextView>(R.id.loading_tv)
        if (TextUtils.isEmpty(msg)) {
            messageTv.visibility = View.GONE
        } else {
            messageTv.visibility = View.VISIBLE
            messageTv.text = msg
        }
    }
}
