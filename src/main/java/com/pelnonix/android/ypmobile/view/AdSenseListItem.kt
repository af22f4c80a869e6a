/*
 * An ad cell that inflates the ad window layout into this RelativeLayout and keeps the base layout
 * and divider views in public fields; ad is a plain field set from outside.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.AdSense

/**
 * One item of ad that represents an item of the list with ads.
 */
class AdSenseListItem constructor(context: Context, attrs: AttributeSet?) :
    RelativeLayout(context, attrs) {
    var baseLayout: LinearLayout? = null
    var ad: AdSense? = null
    var mContext: Context? = null
    var mDividerView: View? = null

    init {
        init(context)
    }

    private fun init(context: Context) {
        mContext = context
        inflate(mContext, R.layout.ad_window, this)
        baseLayout = findViewById<View>(R.id.ad_view_window) as LinearLayout
        mDividerView = findViewById<View>(R.id.google_ad_business_divider) as View
    }

    val adCellWidth: Int
        get() {
            // Returns the layout-parameter width, which may be a constant such as MATCH_PARENT or
            // WRAP_CONTENT rather than a measured pixel width.
            return baseLayout!!.layoutParams.width
        }
}
