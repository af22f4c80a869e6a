/*
 * Supplies the rows of a spinner-style list from mItems, showing each entry as text in
 * gas_spinner_item. Position 0 is styled as the header with a visible arrow and a spinner
 * background. The other rows hide the arrow and have no background.
 */
package com.pelnonix.android.ypmobile.favorite

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.pelnonix.android.ypmobile.R

class FavoriteSortFilterArrayAdapter(private val mContext: Context, private val mItems: ArrayList<Any>) :
    BaseAdapter() {

    override fun getCount(): Int {
        return mItems.size
    }

    /**
     * Each item is cast to String, so an entry of any other type throws ClassCastException here.
     */
    override fun getItem(position: Int): String {
        return mItems[position] as String
    }

    /**
     * The item id is just its position.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, viewIn: View?, parent: ViewGroup): View {
        var convertView = viewIn
        // A recycled view is reused when one is passed in; otherwise a new one is inflated without
        // a parent.
        if (convertView == null) {
            val layoutInflater =
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView =
                layoutInflater.inflate(
                    R.layout.gas_spinner_item,
                    null
                )
        }

        val textView = convertView!!.findViewById<View>(R.id.textview_label) as TextView
        // The first entry acts as the spinner header with an arrow and background
        if (position == 0) {
            convertView.findViewById<View>(R.id.imageview_arrow).visibility = View.VISIBLE
            // Only position 0 sets this background, and other positions clear it, so a
            // reused header view does not keep it.
            convertView.findViewById<View>(R.id.layout).background =
                ResourcesCompat.getDrawable(mContext.resources,
                    R.drawable.bg_spinner_background,
                    null)
        } else {
            convertView.findViewById<View>(R.id.imageview_arrow).visibility = View.GONE
            convertView.findViewById<View>(R.id.layout).background = null
        }
        // The text is set on every row, the header included.
        textView.text = mItems[position] as CharSequence?

        return convertView
    }

    /**
     * Every row, including the header at position 0, can be selected.
     */
    override fun isEnabled(position: Int): Boolean {
        return true
    }
}
