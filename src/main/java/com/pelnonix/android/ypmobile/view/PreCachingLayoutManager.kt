package com.pelnonix.android.ypmobile.view

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnonix.android.util.ViewUtil

/**
 * Vertical LinearLayoutManager that lays out a screen height of rows beyond each end of the
 * visible ones, so they are bound before they scroll into view.
 */
open class PreCachingLayoutManager(context: Context) : LinearLayoutManager(context) {

    override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
        extraLayoutSpace[0] = ViewUtil.getScreenHeight()
        extraLayoutSpace[1] = ViewUtil.getScreenHeight()
    }
}
