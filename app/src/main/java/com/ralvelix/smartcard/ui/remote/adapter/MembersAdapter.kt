package com.ralvelix.smartcard.ui.remote.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.data.MemberInfo

/**
 * Rows of an A–Z list sorted by letter; the first row of each letter shows the letter as a header.
 */
open class MembersAdapter : BaseAdapter() {
    private var list: List<MemberInfo> = ArrayList()

    fun setData(data: List<MemberInfo>?) {
        list = data ?: ArrayList()
    }

    override fun getCount(): Int = list.size

    override fun getItem(position: Int): MemberInfo = list[position]

    override fun getItemId(position: Int): Long = position.toLong()

    /** The first row whose letter starts with the char of this code, or -1 if none does. */
    fun getPositionForSection(section: Int): Int = list.indexOfFirst { it.letter.firstOrNull()?.code == section }

    protected open fun nameOf(item: MemberInfo): String = item.carBrandEntity.dName

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.item_member, parent, false)
        val item = list[position]
        val catalog = view.findViewById<TextView>(R.id.catalog)
        catalog.visibility = if (position == 0 || list[position - 1].letter != item.letter) View.VISIBLE else View.GONE
        catalog.text = item.letter
        view.findViewById<TextView>(R.id.member_name).text = nameOf(item)
        return view
    }
}
