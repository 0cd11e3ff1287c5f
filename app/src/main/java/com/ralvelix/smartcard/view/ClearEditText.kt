package com.ralvelix.smartcard.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.widget.doAfterTextChanged

/** An edit field with a clear icon at its end while it holds text; tapping the icon empties it. */
class ClearEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {
    init {
        doAfterTextChanged {
            setCompoundDrawablesWithIntrinsicBounds(0, 0, if (it.isNullOrEmpty()) 0 else android.R.drawable.ic_menu_close_clear_cancel, 0)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && compoundDrawables[2] != null && event.x >= width - totalPaddingRight) {
            setText("")
            return true
        }
        return super.onTouchEvent(event)
    }
}
