/*
 * Backs a tabbed pager by returning, for each position, the fragment and title at that same index
 * of two parallel lists. The page count comes only from the fragment list, so the title list must
 * have at least as many entries.
 */
package com.draratro.jmd.adapter

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class ContentPagerAdapter(context: Context, fm: FragmentManager, private val tabFragments: ArrayList<Fragment>, private val tabString: ArrayList<String>) : FragmentPagerAdapter(fm) {
    internal var context: Context

    init {
        this.context = context
    }

    override fun getItem(position: Int): Fragment {
        return tabFragments[position]
    }

    override fun getCount(): Int {
        return tabFragments!!.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return tabString!![position]
    }
}
