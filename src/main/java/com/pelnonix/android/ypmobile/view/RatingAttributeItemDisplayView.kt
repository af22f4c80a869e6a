/*
 * Shows an attribute name next to a read-only star rating. The inflated layout holds one label and
 * three rating bars, and mRatingBar points at the one currently in use. setData, setRating and
 * getRating all act on that bar. setRatingBarSize changes which bar it is and makes that bar
 * visible, so it should run before values are written.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.pelnonix.android.ypmobile.R

/**
 * Display view to display an attribute name and rating.
 */
class RatingAttributeItemDisplayView(private var mContext: Context, attrs: AttributeSet?) : RelativeLayout(mContext, attrs) {

    private var mAttributeNameView: TextView? = null
    /**
     * Starts as the medium bar in init. It is replaced only by setRatingBarSize.
     */
    private var mRatingBar: RatingBar? = null

    constructor(context: Context) : this(context, null)

    init {
        View.inflate(mContext, R.layout.view_display_attribute_rating, this)
        mAttributeNameView = findViewById(R.id.rating_attribute_name_display) as TextView?
        mRatingBar = findViewById(R.id.rating_attribute_bar_medium) as RatingBar?
    }

    fun setData(name: String?, rating: Int) {
        // A null or empty name keeps the label's earlier text, but the rating is still written.
        if (!TextUtils.isEmpty(name)) {
            mAttributeNameView!!.text = name
        }
        if (mRatingBar != null) {
            // The whole-number rating becomes a star count on the bar, e.g. 3 becomes 3.0 stars.
            mRatingBar!!.rating = rating.toFloat()
        }
    }

    fun setRating(rating: Int) {
        if (mRatingBar != null) {
            mRatingBar!!.rating = rating.toFloat()
        }
    }

    fun getRating(): Float {
        return mRatingBar!!.rating
    }

    fun setTextSize(textSize: Float) {
        // The size is taken in scaled pixels, so it follows the user's font-scale setting.
        mAttributeNameView!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
    }

    // 0 selects the medium bar, 2 the TA bar, anything else the small bar
    fun setRatingBarSize(type: Int) {
        // Values written earlier stay on the bar that was selected before. Only the newly chosen
        // bar gets later values and is made visible.
        mRatingBar = when (type) {
            0 -> findViewById(R.id.rating_attribute_bar_medium) as RatingBar?
            2 -> findViewById(R.id.review_attribute_ta_rating) as RatingBar?
            else -> findViewById(R.id.rating_attribute_bar_small) as RatingBar?
        }
        mRatingBar!!.visibility = View.VISIBLE
    }

    companion object

}
