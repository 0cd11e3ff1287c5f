package com.ralvelix.smartcard.view.keyboard

import android.content.Context
import android.text.InputFilter
import android.text.method.DigitsKeyListener
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/** An edit field for hex text (key IDs, pairing codes): 0-9 and A-F only, upper case. */
class KeyboardEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {
    init {
        keyListener = DigitsKeyListener.getInstance("0123456789abcdefABCDEF")
        filters = arrayOf(InputFilter.AllCaps())
    }
}
