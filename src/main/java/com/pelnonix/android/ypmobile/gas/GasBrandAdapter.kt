/*
 * Builds the rows of a brand list for an AdapterView from plain brand names. Row 0 acts as a
 * header: it shows an arrow, hides the logo, has a grey background and cannot be selected because
 * isEnabled rejects it. Every other row shows its logo and a transparent background, and the logo
 * is picked from GasLogoHelper by row position.
 */
package com.pelnonix.android.ypmobile.gas

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.pelnonix.android.ypmobile.R

class GasBrandAdapter(private val mContext: Context, private val items: ArrayList<String>) : BaseAdapter() {
    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): String {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        // A recycled row is reused as it is, so each branch below sets visibility and background
        // again to undo whatever the row's previous position left behind.
        if (convertView == null) {
            val li = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = li.inflate(R.layout.gas_brand_item, null)
        }
        val textLabel: TextView = convertView!!.findViewById(R.id.textview_label)
        val imageLogo: ImageView = convertView!!.findViewById(R.id.imageview_logo)
        val arrowImage: View = convertView.findViewById(R.id.imageview_arrow)
        if (position == 0) {
            arrowImage.visibility = View.VISIBLE
            convertView.findViewById<View>(R.id.imageview_logo).visibility = View.INVISIBLE
            convertView.setBackgroundColor(Color.parseColor("#e8e8e8"))
        } else {
            arrowImage.visibility = View.GONE
            convertView.findViewById<View>(R.id.imageview_logo).visibility = View.VISIBLE
            convertView.setBackgroundColor(Color.TRANSPARENT)
        }
        textLabel.text = items[position]
        // The logo is picked by row position, not by brand name, so item i gets whatever
        // GasLogoHelper returns for i, and reordering the list changes which logo each brand gets.
        imageLogo.setImageResource(GasLogoHelper.getInstance()?.getGasLogoResource(position)!!)
        return convertView
    }

    override fun isEnabled(position: Int): Boolean {
        return position != 0
    }
}
