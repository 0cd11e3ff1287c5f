/*
 * A FloatingActionButton subclass with no added behavior, inflatable from XML through the
 * two-argument constructor.
 */
package com.ralvelix.smartcard.view

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.floatingactionbutton.FloatingActionButton

class MyFloatActionButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FloatingActionButton(context, attrs)
