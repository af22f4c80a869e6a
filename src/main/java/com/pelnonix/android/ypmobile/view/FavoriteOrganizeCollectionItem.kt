/*
 * Inflates listitem_favorite_add_collection into this frame, adds 4dp padding on every side and
 * adjusts its text margins.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.view.View
import android.widget.FrameLayout

import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R

class FavoriteOrganizeCollectionItem(context: Context) : FrameLayout(context) {
    /**
     * Looked up again by id on every access rather than cached.
     */
    val overallLayout: View
        get() = findViewById(R.id.listitem_mybook_add_collection)

    init {
        init(context)
    }

    private fun init(context: Context) {
        inflate(context, R.layout.listitem_favorite_add_collection, this)
        val padding: Int = ViewUtil.convertDp(4, context)
        setPadding(padding, padding, padding, padding)
        ViewUtil.adjustTextViewMargins(this)
    }
}
