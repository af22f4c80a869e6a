package com.pelnonix.android.ypmobile.view

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnonix.android.util.ViewUtil

/**
 * Vertical LinearLayoutManager that lays out extra rows beyond each end of the visible ones (a
 * screen height, unless setExtraLayoutSpace says otherwise), so they are bound before they scroll
 * into view.
 */
open class PreCachingLayoutManager(context: Context) : LinearLayoutManager(context) {
    private var extraSpace = 0

    fun setExtraLayoutSpace(extraLayoutSpace: Int) {
        extraSpace = extraLayoutSpace
    }

    override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
        val space = if (extraSpace > 0) extraSpace else ViewUtil.getScreenHeight()
        extraLayoutSpace[0] = space
        extraLayoutSpace[1] = space
    }
}
