package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView

class YPScrollView(context: Context?, attrs: AttributeSet?) : ScrollView(context, attrs) {
    private var isEnableScrolling = true

    /**
     * Both overrides check one flag; blocking only one would still let a drag scroll.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (isEnableScrolling) {
            super.onInterceptTouchEvent(ev)
        } else {
            //return false prevents the scrollview from intercepting the event and allowing a swipe or tap
            false
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (isEnableScrolling) {
            super.onTouchEvent(ev)
        } else {
            //return false so the scrollview does not handle the event
            false
        }
    }

    /**
     * This override prevents the scrollview from scrolling to a focused [com.pelnonix.android.ypmobile.view.YPVideoView]
     */
    override fun requestChildFocus(child: View, focused: View) {
        // Skipping super for a video also skips the focus bookkeeping super passes up to
        // ancestors.
        if (focused !is YPVideoView) {
            super.requestChildFocus(child, focused)
        }
    }

    /**
     * Read on each event, so a change applies from the next touch.
     */
    fun setEnableScrolling(isEnableScrolling: Boolean) {
        this.isEnableScrolling = isEnableScrolling
    }
}
