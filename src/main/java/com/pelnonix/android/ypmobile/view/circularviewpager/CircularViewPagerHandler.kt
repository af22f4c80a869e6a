package com.pelnonix.android.ypmobile.view.circularviewpager

import androidx.viewpager.widget.ViewPager

/**
 * Page listener of a ViewPager on a BaseCircularViewPagerAdapter. It starts the pager on the
 * first item, and when the pager comes to rest on a copy at either end it jumps to the original.
 * The listener set here gets item positions (pager position - 1 when there are copies): -1 and the
 * item count are the copies.
 */
class CircularViewPagerHandler(private val mViewPager: ViewPager) : ViewPager.OnPageChangeListener {
    private var mListener: ViewPager.OnPageChangeListener? = null
    private var mCurrentPosition = 0

    init {
        if (mViewPager.adapter != null && mViewPager.adapter!!.count > 2) {
            mViewPager.setCurrentItem(1, false)
            mCurrentPosition = 1
        }
    }

    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener?) {
        mListener = listener
    }

    override fun onPageSelected(position: Int) {
        mCurrentPosition = position
        mListener?.onPageSelected(toItemPosition(position))
    }

    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            val lastPosition = (mViewPager.adapter?.count ?: 0) - 1
            if (lastPosition > 1) {
                if (mCurrentPosition == 0) {
                    mViewPager.setCurrentItem(lastPosition - 1, false)
                } else if (mCurrentPosition == lastPosition) {
                    mViewPager.setCurrentItem(1, false)
                }
            }
        }
        mListener?.onPageScrollStateChanged(state)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        mListener?.onPageScrolled(toItemPosition(position), positionOffset, positionOffsetPixels)
    }

    private fun toItemPosition(position: Int): Int =
        if ((mViewPager.adapter?.count ?: 0) > 2) position - 1 else position
}
