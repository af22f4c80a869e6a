/*
 * A "more nearby" list row with a text line and an optional arrow, inflated from its own layout
 * with the quick-search item background.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.pelnonix.android.ypmobile.R

class MoreNearbyListItem(context: Context) : RelativeLayout(context) {
    /**
     * Looked up on each access, not cached, so it works only after the layout is inflated in init.
     */
    private val arrow: ImageView
        get() = findViewById<View>(R.id.morenearby_arrow) as ImageView

    private val text: TextView
        get() = findViewById<View>(R.id.morenearby_text) as TextView

    fun setArrowVisible(visible: Boolean) {
        // GONE instead of INVISIBLE so the hidden arrow leaves no space.
        arrow.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setText(description: CharSequence?) {
        text.text = description
    }

    private fun init(context: Context) {
        inflate(context, R.layout.listitem_morenearby, this)
        setBackgroundResource(R.drawable.bg_quicksearch_listitem)
    }

    init {
        init(context)
    }
}
