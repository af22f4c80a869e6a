/*
 * Inflates one search-results filter label. setFilterData sets the bold name, stores the name and
 * FilterInfo as view tags and sets the view id. setDrawable and setMarginStart then adjust the
 * icon, background, padding and start margin.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.FilterInfo

/**
 * Filter bar view in SRP
 */

class SrpFilterBarView : LinearLayout {

    constructor(context: Context): super(context) {
        init(context)
    }

    private fun init(context: Context) {
        View.inflate(context, R.layout.view_srp_filter, this)
    }

    fun setFilterData(filterName: String?, filterInfo: FilterInfo?) {
        val filterNameTV = findViewById<TextView>(R.id.filter_name)
        filterNameTV.typeface = Typeface.DEFAULT_BOLD
        filterNameTV.text = filterName
        // The name and FilterInfo are stored under separate keys, so getTag with the same ids
        // returns them later.
        setTag(R.id.srp_slim_filter_label, filterName)
        setTag(R.id.srp_slim_filter_info, filterInfo)
        // Every bar that receives data gets this same id.
        id = R.id.srp_filter_bar
    }

    fun setDrawable(drawableRes: Int) {
        val filterNameTV = findViewById<TextView>(R.id.filter_name)
        // The resource is always set as the left compound drawable, and the when block then adds
        // styling for three known resources only.
        filterNameTV.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0)
        when(drawableRes) {
            // This resource also becomes the label's background.
            R.drawable.bg_srp_filter_bar_right_side ->
                filterNameTV.setBackgroundResource(R.drawable.bg_srp_filter_bar_right_side)

            // Any resource not listed here keeps its current padding and background.
            R.drawable.ic_srp_filter_menu_search ->
                filterNameTV.compoundDrawablePadding = ViewUtil.convertDp(8, context)

            R.drawable.ic_srp_filter ->
                filterNameTV.compoundDrawablePadding = ViewUtil.convertDp(10, context)
        }
    }

    fun setMarginStart(margin: Int) {
        val filterNameTV = findViewById<TextView>(R.id.filter_name)
        // The cast requires the label's parent to be a LinearLayout. margin is given in dp, so 8
        // becomes about 16 px on a 2x-density screen.
        val params = filterNameTV.layoutParams as LinearLayout.LayoutParams
        params.marginStart = ViewUtil.convertDp(margin, context)
        filterNameTV.layoutParams = params
    }
}
