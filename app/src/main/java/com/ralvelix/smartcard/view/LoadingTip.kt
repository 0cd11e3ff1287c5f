/*
 * A centered text view whose visibility and text follow the status passed to setLoadingTip:
 * loading, empty and error each show their own string resource.
 */
package com.ralvelix.smartcard.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import com.ralvelix.smartcard.R

/** The status line over a list: loading, empty or error text; hidden once loading finished. */
class LoadingTip @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    enum class LoadStatus { loading, finish, empty, error }

    init {
        gravity = Gravity.CENTER
    }

    fun setLoadingTip(status: LoadStatus) {
        // finish uses GONE, so the tip leaves the layout and keeps whatever text it last showed.
        visibility = if (status == LoadStatus.finish) GONE else VISIBLE
        when (status) {
            LoadStatus.loading -> setText(R.string.loading)
            LoadStatus.empty -> setText(R.string.load_tip_empty)
            LoadStatus.error -> setText(R.string.load_tip_error)
            LoadStatus.finish -> {}
        }
    }
}
