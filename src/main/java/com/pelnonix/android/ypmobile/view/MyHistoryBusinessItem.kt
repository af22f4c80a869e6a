/*
 * A swipeable history row for one business: the front view shows photo, name, address, rating and
 * visit date, and the options view behind it offers only delete. setData fills the front view and
 * makes a tap open the business page. Delete hides the row and passes the button, tagged with the
 * history record, to the listener given to the constructor, so setData must have run first for
 * that tag to carry data.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.View.OnClickListener
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.bpp.BPPUtil
import com.pelnonix.android.ypmobile.data.MyHistoryBusiness
import com.pelnonix.android.ypmobile.history.HistoryLogging
import com.pelnonix.android.ypmobile.intent.BPPIntent
import com.pelnonix.android.ypmobile.util.PhotoUtil
import com.pelnonix.android.ypmobile.util.UIUtil

class MyHistoryBusinessItem(context: Context, private var mClickListener: OnClickListener?, position: Int) : SwipeOptionsView(
    context), OnClickListener {
    private var mHistoryBusiness: MyHistoryBusiness? = null
    private var mSwipeView: View? = null
    private var mOptionsView: View? = null
    private lateinit var mContext: Context


    private fun init(context: Context) {
        mContext = context
        // Inflated with no parent; SwipeOptionsView receives them through setSwipeView and
        // setOptionsView below.
        mSwipeView = inflate(context, R.layout.listitem_history_business, null)
        mOptionsView = inflate(context, R.layout.listitem_favorite_business_options, null)

        // no notes in history
        mOptionsView!!.findViewById<View>(R.id.favorite_business_button_notes).visibility = GONE

        // but we still add delete as an option
        mOptionsView!!.findViewById<View>(R.id.favorites_business_button_delete).setOnClickListener(this)
        background = ResourcesCompat.getDrawable(context.resources, R.drawable.bg_round_rect_red_6pt, null)
        setSwipeView(mSwipeView!!)
        setOptionsView(mOptionsView)
        ViewUtil.adjustTextViewMargins(this)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.favorites_business_button_delete -> {
                mSwipeView!!.visibility = GONE
                mOptionsView!!.visibility = GONE
                // The listener gets the history record through the view tag, not through a
                // separate parameter.
                view.setTag(mHistoryBusiness)
                mClickListener!!.onClick(view)
            }
        }
    }

    /**
     * Returning false reports fling and scroll as not handled by this row.
     */
    override fun onFling(event1: MotionEvent?, event2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return false
    }

    override fun onScroll(event1: MotionEvent?, event2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return false
    }

    fun setData(historyBusiness: MyHistoryBusiness) {
        mHistoryBusiness = historyBusiness
        val business = historyBusiness.business

        // set image
        var photoView: YPNetworkImageView = findViewById<View>(R.id.myhistory_business_photo) as YPNetworkImageView
        val videoOverlay = findViewById<View>(R.id.myhistory_business_photo_overlay) as ImageView
        // Padding, background and overlay are reset first so that what an earlier setData left
        // cannot carry over; PhotoUtil then decides what to show.
        photoView.setPadding(0,0,0,0)
        photoView.background = null
        videoOverlay.visibility = View.GONE
        // A real thumbnail is tried when photos are allowed or a video image or 360 id exists;
        // otherwise a default image is used.
        if (business.photosDisplayAllowed || business.videoImageUrl != null || business.yp360Id != null) {
            PhotoUtil.setBusinessThumbnail(mContext, business, photoView, videoOverlay)
        } else {
            PhotoUtil.setDefaultImage(mContext, business, photoView, videoOverlay)
        }

        // set name
        var textView: TextView = findViewById<View>(R.id.myhistory_business_name) as TextView
        textView.text = business.name

        // set address
        val address = UIUtil.formatBusinessAddress(business)
        textView = findViewById<View>(R.id.myhistory_business_address) as TextView
        textView.text = address

        // set rating
        if (business.rateable && business.ratingCount > 0) {
            val ratingBar = findViewById<View>(R.id.myhistory_business_rating) as RatingBar
            ratingBar.rating = business.averageRating.toFloat()
            ratingBar.secondaryProgress = 0
            ratingBar.visibility = View.VISIBLE
            val ratingCount = UIUtil.formatItemCount(business.ratingCount)
            textView = findViewById<View>(R.id.myhistory_business_rating_count) as TextView
            textView.text = ratingCount
            textView.visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.myhistory_business_rating).visibility = GONE
            findViewById<View>(R.id.myhistory_business_rating_count).visibility = GONE
        }

        // set timestamp
        val timestamp = UIUtil.formatMyHistoryUpdated(historyBusiness.timestamp, "MM/dd/yyyy")
        textView = findViewById<View>(R.id.myhistory_business_timestamp) as TextView
        textView.text = String.format("%s", timestamp)
        // Set on each setData, so the click always uses the latest record: it logs the tap, then
        // opens the business page activity.
        mSwipeView!!.setOnClickListener {
            HistoryLogging.logBusinessItemClick(historyBusiness, mContext, "history_businesses")
            val bppIntent = BPPIntent(mContext, BPPUtil.getBPPActivity())
            bppIntent.setBusiness(historyBusiness.business)
            mContext.startActivity(bppIntent)
        }
    }

    /**
     * Makes the grid layout white and swaps in the square-cornered red background in place of the
     * rounded one set in init.
     */
    fun setTransparentBG() {
        (findViewById<View>(R.id.home_favorite_griditem_layout) as RelativeLayout)
            .setBackgroundColor(context.resources.getColor(android.R.color.white))
        background = ResourcesCompat.getDrawable(context.resources, R.drawable.bg_round_rect_red_0pt, null)
    }


    var mPosition: Int = 0
    /**
     * Placed after the field declarations, because Kotlin runs initializers in textual order;
     * above them, the null initializers would wipe what init assigns.
     */
    init {
        init(context)
        mPosition = position
    }
}
