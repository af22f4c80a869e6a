/*
 * Inflates listitem_favorite_remove into this frame, adds 4dp padding on every side and adjusts
 * its text margins.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.view.View
import android.widget.FrameLayout

import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R

class FavoriteOrganizeRemoveItem(context: Context) : FrameLayout(context) {
    /**
     * Looked up again by id on every access rather than cached.
     */
    val overallLayout: View
        get() = findViewById(R.id.mybook_organize_remove)

    init {
        init(context)
    }

    private fun init(context: Context) {
        inflate(context, R.layout.listitem_favorite_remove, this)
        val padding: Int = ViewUtil.convertDp(4, context)
        setPadding(padding, padding, padding, padding)
        ViewUtil.adjustTextViewMargins(this)
    }
}
