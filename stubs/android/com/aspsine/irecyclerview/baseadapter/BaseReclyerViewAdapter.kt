// Stand-in for IRecyclerView's base adapter: a RecyclerView adapter over a list of items that
// redraws when the list changes; subclasses create and bind the rows.
package com.aspsine.irecyclerview.baseadapter

import android.content.Context
import androidx.recyclerview.widget.RecyclerView

abstract class BaseReclyerViewAdapter<T>(context: Context?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    protected val mContext: Context = context!!
    private val items = ArrayList<T>()

    fun get(position: Int): T = items[position]

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun addAll(list: List<T>) {
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
}
