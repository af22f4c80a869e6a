/*
 * Lets the user set a 0–5 star rating for a named attribute. mPreviousRating holds the last value
 * written, either through setData or setRating or by a tap. When a custom touch listener is
 * installed, it takes over the bar's touch handling. On release, the tap position maps to a star:
 * tapping the star that is already selected clears the rating to 0, and any other star becomes the
 * new rating. The listener is then told which star was tapped.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.pelnonix.android.ypmobile.R

class RatingAttributeItemEditView(context: Context)

 : RelativeLayout(context) {

    private var mRatingBar: RatingBar? = null
    val name: String
        get() {
            val r = mAttributeNameView!!.text
            // The cast works only when the label holds a plain String.
            return r as String
        }
    val rating: Int
        get() = mRatingBar!!.getRating().toInt()
    private var mAttributeNameView: TextView? = null

    /**
     * The touch handler compares each tapped star with this value to decide whether to set the
     * rating or clear it.
     */
    private var mPreviousRating = 0

    private fun init(context: Context) {
        View.inflate(context, R.layout.view_edit_attribute_rating, this)
        mAttributeNameView = findViewById(R.id.rating_attribute_name) as TextView?
        mRatingBar = findViewById(R.id.rating_attribute_bar) as RatingBar?
    }

    fun setData(name: String?, rating: Int) {
        mAttributeNameView!!.setText(name)
        mRatingBar!!.setRating(rating.toFloat())
        // Because this tracks the value, a later tap on the same star clears it.
        mPreviousRating = rating
    }

    fun setRating(rating: Int) {
        mRatingBar!!.setRating(rating.toFloat())
        mPreviousRating = rating
    }

    fun setRatingBarChangeListener(listener: RatingBar.OnRatingBarChangeListener?) {
        mRatingBar!!.setOnRatingBarChangeListener(listener)
    }

    fun setCustomTouchListener(customRatingBarChangeListener: CustomRatingBarChangeListener) {
        // Returning true consumes every event, so the bar's own drag handling never runs and its
        // pressed state has to be set by hand.
        mRatingBar!!.setOnTouchListener{view,event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val touchPositionX = event.x
                val width = mRatingBar!!.width
                // The width splits into five equal slices. On a 500px bar, x=230 gives 2.3,
                // truncated to 2, plus 1 gives star 3. A tap at the right edge would give 6, which
                // is capped at 5.
                val starIndex = ((touchPositionX / width * 5).toInt() + 1).coerceAtMost(5)

                // tapping the currently selected star again clears the rating
                if(starIndex == mPreviousRating){
                    mRatingBar!!.setRating(0f)
                    mPreviousRating = 0
                }
                else {
                    mRatingBar!!.setRating(starIndex.toFloat())
                    mPreviousRating = starIndex
                }
                // The listener gets the tapped star even when this tap cleared the bar to 0.
                customRatingBarChangeListener.onCustomRatingBarChanged(starIndex)
                view.setPressed(false)
            }
            if (event.action == MotionEvent.ACTION_DOWN)
                view.setPressed(true)
            if (event.action == MotionEvent.ACTION_CANCEL)
                view.setPressed(false)
            true
        }
    }

    /**
     * Interface for listening to changes to the rating bar
     */
    interface CustomRatingBarChangeListener {
        fun onCustomRatingBarChanged(rating: Int)
    }

    /**
     * This block is declared last, so it runs after the null defaults above and its view lookups
     * are not overwritten.
     */
    init {
        init(context)
    }

}
