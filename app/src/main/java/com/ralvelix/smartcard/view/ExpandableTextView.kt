package com.ralvelix.smartcard.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A text shown in three lines at first; a tap shows all of it, another tap folds it again. */
class ExpandableTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    init {
        maxLines = FOLDED
        ellipsize = TextUtils.TruncateAt.END
        setOnClickListener { maxLines = if (maxLines == FOLDED) Int.MAX_VALUE else FOLDED }
    }

    private companion object {
        const val FOLDED = 3
    }
}
