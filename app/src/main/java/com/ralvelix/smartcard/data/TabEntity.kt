/*
 * Supplies a tab title plus its selected and unselected icon resources to the tab layout's
 * CustomTabEntity interface through fixed getters.
 */
package com.ralvelix.smartcard.data

import com.flyco.tablayout.listener.CustomTabEntity

class TabEntity(private val title: String, private val selectedIcon: Int, private val unSelectedIcon: Int) : CustomTabEntity {
    override fun getTabTitle(): String = title

    override fun getTabSelectedIcon(): Int = selectedIcon

    override fun getTabUnselectedIcon(): Int = unSelectedIcon
}
