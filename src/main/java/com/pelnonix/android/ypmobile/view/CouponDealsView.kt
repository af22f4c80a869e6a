/*
 * A horizontal strip of featured coupon cards, inflated into this LinearLayout, in which every
 * card gets the height of the tallest. Call setListener before setData, because the listener is
 * handed to each card as it is created. Each card's tag is its index in the coupon list, so the
 * shared listener can tell which card was tapped.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.CouponFeaturesGroup

class CouponDealsView(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var mContext: Context? = null
    private var mView: View? = null
    private var mListener: OnClickListener? = null

    init {
        init(context)
    }

    fun setListener(listener: OnClickListener?) {
        mListener = listener
    }

    fun init(context: Context?) {
        mContext = context
        mView = inflate(context, R.layout.view_coupon_featured_deals, this)
    }

    fun setData(couponFeaturesGroup: CouponFeaturesGroup) {
        mView!!.findViewById<View>(R.id.featured_coupons_deals_layout).visibility = View.VISIBLE
        val container = mView!!.findViewById<LinearLayout>(R.id.featured_coupons_deals)
        container.removeAllViews()

        var height = 0
        // A null coupons list or a null entry throws here. Each card is measured and laid out
        // right after being added, so its height can be read; heights of 120, 150 and 130 leave
        // height at 150.
        for (i in couponFeaturesGroup.coupons?.indices!!) {
            val horizontalListItem = CouponHorizontalListItem(mContext!!)
            horizontalListItem.setData(couponFeaturesGroup.coupons!![i]!!)
            horizontalListItem.tag = i
            horizontalListItem.setOnClickListener(mListener)

            container.addView(horizontalListItem)
            ViewUtil.measureAndLayout(horizontalListItem)

            if (height < horizontalListItem.height) {
                height = horizontalListItem.height
            }
        }
        for (i in 0 until container.childCount) {
            val layoutParams = container.getChildAt(i).layoutParams as LinearLayout.LayoutParams
            layoutParams.height = height
        }
    }
}
