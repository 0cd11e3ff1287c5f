/*
 * Hands the given fragments to a FragmentPagerAdapter by index, so page order follows the list and
 * the page count is its size; an index beyond the list throws.
 */
package com.ralvelix.smartcard.view.bottomtab

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/** The main screen's pages, one fragment per bottom tab. */
class TopViewPagerAdapter(fm: FragmentManager, context: Context, private val fragments: ArrayList<Fragment>) : FragmentPagerAdapter(fm) {
    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size
}
