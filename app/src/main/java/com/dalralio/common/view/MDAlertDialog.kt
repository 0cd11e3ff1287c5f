/*
 * Builds a two-button dialog from a Builder that collects the texts, an optional listener and the
 * outside-touch flag. build() passes the Builder to the private constructor, whose init reads
 * every setting once, so Builder changes made after build() do not reach that dialog.
 */
package com.dalralio.common.view

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.dalralio.common.R

/** Title, content and two buttons; a click dismisses the dialog, then calls the listener. */
class MDAlertDialog private constructor(b: Builder) : Dialog(b.context) {
    init {
        // The window feature has to be requested before setContentView, because Android rejects
        // feature requests once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_md_alert)
        setCanceledOnTouchOutside(b.canceledOnTouchOutside)
        findViewById<TextView>(R.id.md_title).text = b.title
        findViewById<TextView>(R.id.md_content).text = b.content
        findViewById<Button>(R.id.md_left).apply {
            text = b.left
            // With no listener the click only dismisses; with one, clickLeftButton runs before
            // doLeftButton, so an implementation of both gets two calls per click.
            setOnClickListener { dismiss(); b.listener?.clickLeftButton(this@MDAlertDialog, it); b.listener?.doLeftButton() }
        }
        findViewById<Button>(R.id.md_right).apply {
            text = b.right
            setOnClickListener { dismiss(); b.listener?.clickRightButton(this@MDAlertDialog, it); b.listener?.doRightButton() }
        }
    }

    class Builder(val context: Context) {
        internal var title = ""
        internal var content = ""
        internal var left = ""
        internal var right = ""
        internal var listener: DialogOnClickListener? = null
        /**
         * Texts default to "" and outside touches cancel unless the caller sets otherwise.
         */
        internal var canceledOnTouchOutside = true

        fun setTitleText(text: String) = apply { title = text }
        fun setContentText(text: String) = apply { content = text }
        fun setLeftButtonText(text: String) = apply { left = text }
        fun setRightButtonText(text: String) = apply { right = text }
        fun setOnclickListener(l: DialogOnClickListener) = apply { listener = l }
        fun setCanceledOnTouchOutside(cancel: Boolean) = apply { canceledOnTouchOutside = cancel }
        fun build() = MDAlertDialog(this)
    }
}
