/*
 * ViewPager whose swiping can be turned off: while paging is disabled, both touch hooks return
 * false, so the pager neither intercepts nor consumes touches and they reach its children instead.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * The context must not be null; the !! throws before the pager is built.
 */
class YPViewPager(context: Context?, attrs: AttributeSet?) : ViewPager(context!!, attrs) {
    private var isPagingEnabled: Boolean = true

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (this.isPagingEnabled) {
            super.onInterceptTouchEvent(event)
        } else {
            false
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (this.isPagingEnabled) {
            super.onTouchEvent(event)
        } else {
            false
        }
    }

    fun setPagingEnabled(enabledFlag: Boolean) {
        this.isPagingEnabled = enabledFlag
    }
}
