package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager as tall as the content of one page, the one last named to shrinkPageToContent (the
 * first at the start). Until that page is laid out it takes its tallest page.
 */
class WrapContentViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    private var mMeasuredPage = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        var height = 0
        val page = pageView(mMeasuredPage)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (!(child.layoutParams as LayoutParams).isDecor && (page == null || child === page)) {
                child.measure(widthMeasureSpec, unspecified)
                height = Math.max(height, child.measuredHeight)
            }
        }
        if (height > 0) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    fun shrinkPageToContent(position: Int) {
        mMeasuredPage = position
        requestLayout()
    }

    fun reMeasureCurrentPage(position: Int) {
        shrinkPageToContent(position)
    }

    // pages are laid out side by side, page n one page width and margin further than page n - 1
    private fun pageView(position: Int): View? {
        if (width == 0) {
            return null
        }
        val left = paddingLeft + position * (width - paddingLeft - paddingRight + pageMargin)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (!(child.layoutParams as LayoutParams).isDecor && Math.abs(child.left - left) <= 1) {
                return child
            }
        }
        return null
    }
}
