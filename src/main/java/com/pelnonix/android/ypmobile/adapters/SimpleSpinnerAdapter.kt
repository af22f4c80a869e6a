package com.pelnonix.android.ypmobile.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.pelnonix.android.ypmobile.R

/**
 * Toolbar spinner rows for plain strings, one row per item, with the drop-down arrow the screen shows; a null array shows no rows.
 */
class SimpleSpinnerAdapter(context: Context, private val items: Array<String>?) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return items?.size ?: 0
    }

    override fun getItem(position: Int): Any {
        return items!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: inflater.inflate(R.layout.toolbar_spinner_row, parent, false)
        view.findViewById<TextView>(R.id.spinner_row_title).text = items!![position]
        return view
    }
}
