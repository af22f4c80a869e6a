/*
 * A grid cell that shows one business from the home history: a thumbnail, the name, a two-line
 * address and, for rateable businesses, a rating bar. setData must run first, because it stores
 * the business, finds the child views and registers this object as their click and rating
 * listener. Tapping the photo starts a BPPIntent for that business. Tapping the rating area, or
 * moving the bar, starts a WriteReviewIntent with the chosen whole-star rating. setRating lets the
 * bar be changed by code without starting the review screen again.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.bpp.BPPUtil
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Image
import com.pelnonix.android.ypmobile.intent.BPPIntent
import com.pelnonix.android.ypmobile.intent.WriteReviewIntent
import com.pelnonix.android.ypmobile.log.HomeLogging
import com.pelnonix.android.ypmobile.util.PhotoUtil
import com.pelnonix.android.ypmobile.util.ThumbnailUtil
import com.pelnonix.android.ypmobile.util.UIUtil

class HomeHistoryGridItem(context: Context) : RelativeLayout(context), View.OnClickListener,
    RatingBar.OnRatingBarChangeListener {
    /**
     * Set only by setData. It is null before that, so the launch methods would pass a null
     * business.
     */
    var business: Business? = null
        private set
    /**
     * Found in setThumbnailPhoto; onClick compares the clicked view against it by identity.
     */
    private var businessPhoto: YPNetworkImageView? = null
    /**
     * The constructor context; launchWriteReview casts it to YPContainerActivity, so this item
     * must be created with such an activity.
     */
    private var mContext: Context? = null
    private var ratingBar: RatingBar? = null
    private var ratingContainer: RelativeLayout? = null

    init {
        init(context)
    }

    /**
     * Inflates the layout into this RelativeLayout itself and adds a 6 dp right padding, converted
     * to pixels.
     */
    private fun init(context: Context) {
        mContext = context
        inflate(context, R.layout.griditem_home_history, this)
        setPadding(0, 0, ViewUtil.convertDp(6, context), 0)
        ViewUtil.adjustTextViewMargins(this)
    }

    private fun launchMIP() {
        val intent = BPPIntent(mContext, BPPUtil.getBPPActivity())
        intent.setBusiness(business)
        mContext!!.startActivity(intent)
    }

    /**
     * Gets 0 when the rating area is tapped, or the floored bar value from onRatingChanged; the
     * result comes back to the host activity under request code 122.
     */
    private fun launchWriteReview(rating: Int) {
        val intent = WriteReviewIntent(mContext!!)
        intent.setBusiness(business)
        intent.setRating(rating)
        (mContext as YPContainerActivity?)!!.startActivityForResult(intent, 122)
        HomeLogging.loggingBusinessClick(mContext, "viewed", business)
    }

    /**
     * Uses a CDN photo URL at 190 by 154 when photos may be shown and a first URL exists.
     * Otherwise it draws the default thumbnail for the name.
     */
    private fun setThumbnailPhoto(business: Business) {
        businessPhoto = findViewById<View>(R.id.home_favorite_griditem_photo) as YPNetworkImageView?
        businessPhoto?.setPadding(0, 0, 0, 0)
        businessPhoto?.setBackgroundResource(R.drawable.bg_round_rect_yellow_border)
        businessPhoto?.setOnClickListener(this)
        var bgrawableId: Int? = null
        if (business.photosDisplayAllowed && !TextUtils.isEmpty(getFirstPhotoUrl(business))) businessPhoto?.setImageGlideDownload(
            mContext!!,
            PhotoUtil.getCDNPhotoUrl(getFirstPhotoUrl(business), 190, 154, true)
        ) else {
            PhotoUtil.setDefaultBizThumbnail(mContext, business.name, businessPhoto!!, 45)
            val thumbnailUtil = ThumbnailUtil.instance
            // Stays null when ThumbnailUtil.instance or its default item for this name is missing.
            bgrawableId = if (thumbnailUtil != null) {
                val defaultitem = thumbnailUtil.getDefaultThumbnail(business.name)
                defaultitem?.localResourceId
            } else null

            businessPhoto?.tag = bgrawableId
        }
    }

    override fun onClick(v: View) {
        if (v === businessPhoto) launchMIP() else if (v === ratingContainer) launchWriteReview(0)
    }

    /**
     * Fires for any bar change, whether or not fromUser is set.
     */
    override fun onRatingChanged(ratingBar: RatingBar, rating: Float, fromUser: Boolean) {
        // Floors to whole stars, so 3.5 becomes 3. setRating then puts the bar at 3 with its
        // listener detached, so this callback does not run again.
        val rating = Math.floor(rating.toDouble()).toInt()
        setRating(rating)
        launchWriteReview(rating)
    }

    fun setData(business: Business, gridAdapter: Boolean = false) {
        this.business = business
        setThumbnailPhoto(business)
        ratingContainer = findViewById<View>(R.id.home_favorite_griditem_rating_container) as RelativeLayout?
        val name = findViewById<View>(R.id.home_favorite_griditem_name) as TextView?
        name!!.text = business.name
        val ratingBar = findViewById<View>(R.id.home_favorite_griditem_rating) as RatingBar?
        this.ratingBar = ratingBar
        // Cleared first so both branches below start from zero.
        this.ratingBar?.rating = 0f
        val address = UIUtil.formatBusinessAddressTwoLine(business)
        (findViewById<View>(R.id.home_favorite_griditem_address) as TextView).text = address
        // The bar is shown only for rateable businesses, and only when no user is signed in or the
        // signed-in user has not reviewed this one.
        if (business.rateable && (Data.appSession().user == null || !business.isReviewedByCurrentUser)) {
            val review = business.currentReview
            if (review != null) {
                this.ratingBar?.rating = review.rating.toFloat()
            } else {
                this.ratingBar?.rating = 0f
            }
            ratingContainer?.visibility = View.VISIBLE
            ratingContainer?.setOnClickListener(this)
        } else {
            ratingContainer?.visibility = View.GONE
        }
        // Attached at the end of binding, after the values above have been set.
        this.ratingBar?.setOnRatingBarChangeListener(this)
    }

    /**
     * Needs setData first (ratingBar!!). The listener is removed while the value is set, so
     * onRatingChanged and launchWriteReview are not called.
     */
    fun setRating(rating: Int) {
        val ratingBar = ratingBar!!
        ratingBar.onRatingBarChangeListener = null
        ratingBar.rating = rating.toFloat()
        ratingBar.onRatingBarChangeListener = this
    }

    companion object {
        /**
         * Takes the first entry of photos if its fullImagePath is non-empty, else the first of
         * mediaData.mdPhotos under the same test, else null. Only index 0 is checked in each list:
         * an empty path in photos[0] falls through to mdPhotos even if later photos have paths.
         */
        private fun getFirstPhotoUrl(business: Business): String? {
            val photo: Image
            photo = if (business.photos != null && business.photos.size > 0 && !TextUtils.isEmpty(business.photos[0].fullImagePath)) {
                business.photos[0] as Image
            } else if (business.mediaData != null && business.mediaData.mdPhotos != null && business.mediaData.mdPhotos.size > 0 && !TextUtils.isEmpty(
                    business.mediaData.mdPhotos[0].fullImagePath
                )
            ) {
                business.mediaData.mdPhotos[0] as Image
            } else {
                return null
            }
            return photo.fullImagePath
        }
    }
}
