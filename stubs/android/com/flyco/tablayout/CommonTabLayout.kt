// Stand-in for FlycoTabLayout's CommonTabLayout: a tab bar built in code, one tab per entity (icon
// over title, selected icon and colour on the current tab); a tap selects it and tells the listener.
package com.flyco.tablayout

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener

class CommonTabLayout(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private var tabs: List<CustomTabEntity> = emptyList()
    private var current = 0
    private var listener: OnTabSelectListener? = null

    /**
     * With an empty list this stub just leaves the bar empty, whereas the library's setTabData
     * throws on a null or empty list.
     */
    fun setTabData(data: ArrayList<CustomTabEntity>) {
        tabs = data
        removeAllViews()
        for (i in data.indices) {
            val tab = TextView(context)
            tab.gravity = Gravity.CENTER
            tab.setOnClickListener {
                if (i == current) listener?.onTabReselect(i)
                else {
                    select(i)
                    listener?.onTabSelect(i)
                }
            }
            addView(tab, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        select(0)
    }

    fun setOnTabSelectListener(l: OnTabSelectListener) {
        listener = l
    }

    private fun select(index: Int) {
        current = index
        val size = (24 * resources.displayMetrics.density).toInt()
        for (i in tabs.indices) {
            val on = i == index
            val tab = getChildAt(i) as TextView
            val icon = context.getDrawable(if (on) tabs[i].getTabSelectedIcon() else tabs[i].getTabUnselectedIcon())
            icon?.setBounds(0, 0, size, size)
            tab.setCompoundDrawables(null, icon, null, null)
            tab.text = tabs[i].getTabTitle()
            // The colours are fixed here, whereas the library reads them from its layout
            // attributes.
            tab.setTextColor(if (on) 0xFF1565C0.toInt() else 0xFF9E9E9E.toInt())
            tab.isSelected = on
        }
    }
}
