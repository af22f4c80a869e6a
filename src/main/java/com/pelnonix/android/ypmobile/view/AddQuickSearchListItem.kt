/*
 * A quick-search row that inflates its layout, sets its own background, and passes icon and text
 * setters to child views that are looked up by id on every call.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.pelnonix.android.ypmobile.R

class AddQuickSearchListItem(context: Context) : RelativeLayout(context) {
    init {
        this.init(context)
    }

    private fun getIcon(): ImageView {
        return findViewById<View>(R.id.addqs_icon) as ImageView
    }

    private fun getText(): TextView {
        return this.findViewById<View>(R.id.addqs_text) as TextView
    }

    private fun init(context: Context?) {
        inflate(context, R.layout.listitem_addquicksearch, this)

        // The background is set on the row itself, after the layout has been inflated into it.
        this.setBackgroundResource(R.drawable.bg_quicksearch_listitem)
    }

    fun setIconResource(resourceId: Int) {
        getIcon().setImageResource(resourceId)
    }

    fun setText(text: CharSequence?) {
        getText().text = text
    }
}
