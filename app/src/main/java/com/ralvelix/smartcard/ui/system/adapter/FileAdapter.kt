package com.ralvelix.smartcard.ui.system.adapter

import com.ralvelix.smartcard.data.MemberInfo
import com.ralvelix.smartcard.ui.remote.adapter.MembersAdapter

/** The file rows of FileChooserActivity, with letter headers like the brand list. */
class FileAdapter : MembersAdapter() {
    fun getPositionForSection(section: Char): Int = getPositionForSection(section.code)

    override fun nameOf(item: MemberInfo): String = item.file.name
}
