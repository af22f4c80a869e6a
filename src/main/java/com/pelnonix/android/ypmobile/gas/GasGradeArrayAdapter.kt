/*
 * Supplies a spinner with string rows from the given list and styles row 0 differently: only that
 * row shows the arrow and the spinner background drawable, and isEnabled keeps it from being
 * picked. Row views are inflated once and then recycled through convertView.
 */
package com.pelnonix.android.ypmobile.gas

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.pelnonix.android.ypmobile.R

/**
 * Adapter whose first item is a disabled header.
 */
class GasGradeArrayAdapter(private val mContext: Context, private val mItems: ArrayList<String?>) : BaseAdapter() {
    override fun getCount(): Int {
        return mItems.size
    }

    override fun getItem(position: Int): String {
        // A null entry in mItems throws here.
        return mItems[position]!!
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun isEnabled(position: Int): Boolean {
        return position != 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView: View? = convertView
        if (convertView == null) {
            val layoutInflater =
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView =
                layoutInflater.inflate(
                    R.layout.gas_spinner_item,
                    null,
                )
        }

        val textViewLabel: TextView = convertView!!.findViewById(R.id.textview_label)

        // Both branches set arrow visibility and background because a recycled view may come from
        // either kind of row; without the else branch, header styling would stay on ordinary rows.
        if (position == 0) {
            val imgArrow = convertView.findViewById<View>(R.id.imageview_arrow)
            imgArrow.visibility = View.VISIBLE
            convertView.findViewById<View>(R.id.layout).background =
                ResourcesCompat.getDrawable(
                    mContext.resources,
                    R.drawable.bg_spinner_background,
                    null,
                )
        } else {
            val imgArrow = convertView.findViewById<View>(R.id.imageview_arrow)
            imgArrow.visibility = View.GONE
            convertView.findViewById<View>(R.id.layout).background = null
        }
        textViewLabel.text = mItems[position]

        return convertView
    }
}
