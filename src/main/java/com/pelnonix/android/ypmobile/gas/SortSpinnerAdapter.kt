/*
 * Supplies rows for a sort-order spinner from a list whose items are shown as text. Position 0
 * acts as a header that cannot be selected: it shows an arrow and a spinner background. Every
 * other row hides the arrow and gets back the background the layout was inflated with, which is
 * kept in the content holder's tag. A recycled view can move between the header and an ordinary
 * row, so each getView call sets both the arrow and the background again.
 */
package com.pelnonix.android.ypmobile.gas

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.pelnonix.android.ypmobile.R

import java.util.ArrayList

class SortSpinnerAdapter(
    private val mContext: Context,
    private val mDataArray: ArrayList<*>
) : BaseAdapter() {

    override fun getCount(): Int {
        return mDataArray.size
    }

    override fun getItem(position: Int): Any {
        // The !! throws if the list holds a null at this position.
        return mDataArray[position]!!
    }

    /**
     * Ids are just positions, so they change if the list is reordered.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {

        var currentView = convertView

        if (currentView == null) {
            val layoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            currentView = layoutInflater.inflate(R.layout.spinner_item_sort_order, null)
            // Keep the layout's own background so rows below the header can get it back.
            val contentHolder = currentView?.findViewById<View>(R.id.layout_content_holder)
            contentHolder?.tag = contentHolder?.background
        }

        // The first item acts as the spinner header: arrow shown, items below it hide the arrow
        if (position == 0) {
            val imageViewArrow = currentView?.findViewById<View>(R.id.imageview_arrow)
            imageViewArrow?.visibility = View.VISIBLE
            val layoutContentHolder = currentView?.findViewById<View>(R.id.layout_content_holder)
            layoutContentHolder?.background = ResourcesCompat.getDrawable(mContext.resources, R.drawable.bg_spinner_background, null)

        } else {
            val imageViewArrow = currentView?.findViewById<View>(R.id.imageview_arrow)
            imageViewArrow?.visibility = View.GONE
            val layoutContentHolder = currentView?.findViewById<View>(R.id.layout_content_holder)
            // as? gives null when the tag holds no Drawable, which clears the background.
            layoutContentHolder?.background = layoutContentHolder?.tag as? Drawable
        }

        val labelTextView = currentView?.findViewById<View>(R.id.textview_label) as TextView
        // Each list item must be a CharSequence or null; anything else throws ClassCastException
        // here.
        labelTextView.text = mDataArray[position] as CharSequence?

        return currentView
    }

    /**
     * Disabling position 0 keeps the header from being picked in the dropdown.
     */
    override fun isEnabled(position: Int): Boolean {
        return position != 0
    }
}
