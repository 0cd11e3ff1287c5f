/*
 * A SwipeRefreshLayout subclass with no added behavior, inflatable from XML or from code.
 */
package com.ralvelix.smartcard.view

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class RefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SwipeRefreshLayout(context, attrs)
