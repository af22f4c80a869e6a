/*
 * Row view for a secondary action: its layout is inflated into the row when it is constructed, and
 * callers then show or hide the divider lines, set the icon and title, and recolor the title. Each
 * setter looks up its child by id on every call, so no view references are cached.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R

class BPPSecondaryActionItem(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    init {
        init(context)
    }

    private fun init(context: Context) {
        inflate(context, R.layout.view_bpp_secondary_action, this)
        ViewUtil.adjustTextViewMargins(this)
    }


    fun hideTopBoarderLine() {
        findViewById<View>(R.id.bpp_secondary_divider).visibility = View.GONE
    }

    fun showTopBoarderLine() {
        findViewById<View>(R.id.bpp_secondary_divider).visibility = View.VISIBLE
    }

    fun showBottomBoarderLine() {
        findViewById<View>(R.id.bpp_secondary_bottom_divider).visibility = View.VISIBLE
    }

    fun setDrawableAndTitle(drawable: Int, title: String?) {
        findViewById<TextView>(R.id.bpp_secondary_title).text = title
        val icon = findViewById<ImageView>(R.id.bpp_secondary_icon)
        // The drawable parameter is a drawable resource id, resolved against the row's context.
        icon.setImageDrawable(ContextCompat.getDrawable(context, drawable))
        icon.visibility = View.VISIBLE
    }

    fun setTextColor(color: Int) {
        findViewById<TextView>(R.id.bpp_secondary_title).setTextColor(color)
    }
}
