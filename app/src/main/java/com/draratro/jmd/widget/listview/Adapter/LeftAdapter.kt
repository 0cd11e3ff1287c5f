/*
 * Fills a list with car brand names, one text row per entity. Rows whose entry in the parallel
 * flag list is true get a white background, and the others are transparent. The adapter keeps the
 * lists it is given, so changes made to them show up the next time a row is drawn.
 */
package com.draratro.jmd.widget.listview.Adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.ui.remote.entity.CarBrandEntity

class LeftAdapter(mContext: Context, carBrandEntities: List<CarBrandEntity>, flagArray: ArrayList<Boolean>) : BaseAdapter() {
    private val inflater: LayoutInflater
    private val carBrandEntities: List<CarBrandEntity>
    private val flagArray: ArrayList<Boolean>

    init {
        inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        this.carBrandEntities = carBrandEntities
        this.flagArray = flagArray
    }

    override fun getCount(): Int {
        return carBrandEntities.size
    }

    /**
     * Returns the position itself rather than the entity, so callers have to index
     * carBrandEntities with it.
     */
    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var convertView = convertView

        val holder: ViewHolder

        // A new row is inflated once and its TextView is cached in the tag, so a recycled row
        // skips findViewById.
        if (convertView == null) {

            holder = ViewHolder()

            convertView = inflater.inflate(R.layout.lv_item_left, parent, false)

            holder.lv_left_item_text = convertView!!.findViewById(R.id.lv_left_item_text)

            convertView.tag = holder
        } else {

            holder = convertView.tag as ViewHolder
        }

        holder.lv_left_item_text!!.text = carBrandEntities[position].getdName()

        // Both branches set the colour because a recycled row may still be white from an earlier
        // position; flagArray must be at least as long as carBrandEntities.
        if (flagArray[position]) {

            holder.lv_left_item_text!!.setBackgroundColor(Color.WHITE)
        } else {

            holder.lv_left_item_text!!.setBackgroundColor(Color.TRANSPARENT)
        }

        return convertView
    }

    inner class ViewHolder {
        var lv_left_item_text: TextView? = null
    }
}
