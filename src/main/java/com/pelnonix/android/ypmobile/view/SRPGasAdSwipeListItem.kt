/*
 * Binds a GasStation into an inflated gas-ad list row that can be swiped up but ignores fling and
 * scroll gestures. The constructors call init, which stores the context and inflates the layout,
 * so setData must run after construction. setData fills the name, address, distance, rating,
 * coupon and action views, and hides each one whose data is missing. It also attaches click
 * handlers that place a call, open directions or start the business page, and each handler logs
 * through SRPLogging. The distance and rating counts decide whether the shared rating container is
 * shown.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair

import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.bpp.BPPUtil
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.GasStation
import com.pelnonix.android.ypmobile.data.YPUserAction
import com.pelnonix.android.ypmobile.intent.BPPIntent
import com.pelnonix.android.ypmobile.intent.DirectionsIntent
import com.pelnonix.android.ypmobile.log.SRPLogging
import com.pelnonix.android.ypmobile.util.PhotoUtil
import com.pelnonix.android.ypmobile.util.UIUtil

class SRPGasAdSwipeListItem: SwipeOptionsView {
    /**
     * Assigned in init before the layout is inflated. Click handlers use it to start activities,
     * and the card click casts it to YPContainerActivity.
     */
    private lateinit var mContext: Context

    constructor(context: Context): super(context){
        init(context)
    }
    constructor(context:Context, attributes: AttributeSet?): super(context, attributes){
        // The styled attribute array is obtained before init and recycled after it, so init runs
        // while the array is still open.
        val ss = context.obtainStyledAttributes(attributes, R.styleable.BusinessSwipeListItem)
        init(context)
        ss.recycle()
    }

    /**
     * Every fling is reported as not handled by this item.
     */
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return false
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return false
    }

    /**
     * Each call replaces the click listeners on the call, directions and card views, so they
     * always act on the latest station. listIndex is used only by the card-click logging.
     */
    fun setData(station: GasStation, searchTerm: String?, listIndex: Int) {
        setThumbnailPhoto(station)
        // Counts the visible items in the rating container, which are distance and rating. If both
        // stay hidden the count is 0 and decideContainerVisibility hides the whole container.
        var numAboutItems = 0

        val nameTV = findViewById<TextView>(R.id.business_name) as TextView
        nameTV.text = station.name
        findViewById<View>(R.id.business_ad_icon).visibility = View.VISIBLE

        // format address
        val addrText = UIUtil.formatBusinessAddress(station)
        val addressTV = findViewById<View>(R.id.business_address) as TextView
        if (!TextUtils.isEmpty(addrText)) {
            addressTV.text = addrText
            addressTV.visibility = View.VISIBLE
        } else
            addressTV.visibility = View.GONE

        // format distance
        val distance = station.distance
        val distTV: TextView = findViewById<View>(R.id.business_distance) as TextView
        // Distance is shown only when it is positive and the station is mappable. A distance of 0
        // or an unmappable station hides it.
        if (distance > 0 && station.mappable) {
            val distText = UIUtil.formatDistance(distance)
            if (!TextUtils.isEmpty(distText)) {
                distTV.text = distText
                distTV.visibility = View.VISIBLE
                numAboutItems++
            }
        } else
            distTV.visibility = View.GONE

        // format rating
        if (station.rateable && station.ratingCount > 0) { // only show when there's indeed a rating
            // The rating is shown only when the station is rateable and has at least one rating.
            // Setting secondaryProgress to 0 clears any secondary fill on the bar.
            val ratingBar: RatingBar = findViewById<View>(R.id.business_rating) as RatingBar
            ratingBar.rating = station.averageRating.toFloat()
            ratingBar.secondaryProgress = 0
            ratingBar.visibility = View.VISIBLE
            val ratingCountText = UIUtil.formatItemCount(station.ratingCount)
            val ratingCountTV = findViewById<View>(R.id.business_rating_count) as TextView
            ratingCountTV.text = ratingCountText
            ratingCountTV.visibility = View.VISIBLE
            numAboutItems++
        } else {
            findViewById<View>(R.id.business_rating).visibility = View.GONE
            findViewById<View>(R.id.business_rating_count).visibility = View.GONE
        }

        // decide visibility of about section
        decideContainerVisibility(R.id.business_rating_container, numAboutItems)

        // format coupons
        if (station.coupons != null && station.coupons.size > 0) {
            // The extra-deals count lists only coupons after the first, because the first coupon
            // supplies the label below.
            val numberOfCoupons = findViewById<View>(R.id.business_coupon_action_count) as TextView
            if (station.coupons.size > 1) {
                // With 3 coupons number is "+2" and the text is "+2 deals". With 2 coupons it is
                // "+1 deal". With 1 coupon this branch is skipped and the count is hidden.
                val number = "+" + (station.coupons.size - 1)
                val txt = number + (if (station.coupons.size == 2) " deal" else " deals")
                val spannableStr = SpannableString(txt)
                // Both spans cover only the "+N" prefix, so the number is bold and 1.2 times
                // larger while the word stays plain.
                spannableStr.setSpan(RelativeSizeSpan(1.2f), 0, number.length, 0)
                spannableStr.setSpan(StyleSpan(Typeface.BOLD), 0, number.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                numberOfCoupons.text = spannableStr
                numberOfCoupons.visibility = View.VISIBLE
            } else {
                numberOfCoupons.visibility = View.GONE
            }
            val couponTitle = findViewById<View>(R.id.business_coupon_action_label) as TextView
            // An empty first-coupon title falls back to the generic view-offer string.
            couponTitle.text = if (TextUtils.isEmpty(station.coupons[0].title))
                resources.getString(R.string.coupon_desc_view_offer_msg)
            else
                station.coupons[0].title
            couponTitle.visibility = View.VISIBLE
            findViewById<View>(R.id.business_coupons).visibility = View.VISIBLE
        } else
            findViewById<View>(R.id.business_coupons).visibility = View.GONE

        // click to call
        val callContainer: FrameLayout = findViewById<FrameLayout>(R.id.business_phone_frame_layout)
        if (!TextUtils.isEmpty(station.phone)) {
            callContainer.visibility = View.VISIBLE
            // The tap is logged before the call attempt, and clickToCall checks the phone number
            // and telephony again.
            callContainer.setOnClickListener {
                SRPLogging.clickToCallTracking(mContext, station)
                clickToCall(station)
            }
        } else
            callContainer.visibility = View.GONE

        // direction
        val directionContainer: FrameLayout = findViewById<FrameLayout>(R.id.business_direction_frame_layout)
        if (!TextUtils.isEmpty(station.address)) {
            directionContainer.visibility = View.VISIBLE
            directionContainer.setOnClickListener {
                SRPLogging.clickToDirectionTracking(mContext, station)
                clickToDirection(station)
            }
        } else
            directionContainer.visibility = View.GONE


        // set click listener to enter the bpp when clicking on the card
        findViewById<View>(R.id.business_swipe_list_item).setOnClickListener {
            // The business page intent carries the impression ids, the station object and a fixed
            // "Gas Station" search term.
            val bppIntent = BPPIntent(mContext, BPPUtil.getBPPActivity())
            bppIntent.setYPId(station.impression.ypId)
            bppIntent.setListingId(station.impression.listingId)
            bppIntent.setBusiness(station)
            bppIntent.setSearchTerm("Gas Station", false)

            val options: ActivityOptionsCompat
            // Pairs the name and address views with transition names for the shared-element
            // animation. The target screen must use the same names.
            val pairs = arrayOf(Pair(findViewById<View>(R.id.business_name), "businessName"),
                    Pair(findViewById<View>(R.id.business_address), "businessAddress"))
            // The context must be a YPContainerActivity, or this cast throws a ClassCastException
            // when the card is tapped.
            options = ActivityOptionsCompat.makeSceneTransitionAnimation(mContext as YPContainerActivity, *pairs)


            mContext.startActivity(bppIntent, options.toBundle())


            // The name click is logged after the activity starts, using the list position given to
            // setData.
            SRPLogging.loggingBusinessNameClick(mContext, station, listIndex, false)
        }
        // Runs last so the fixed margin applies to the name view's current layout params.
        calculateNameRightMargin()
    }

    /**
     * All findViewById lookups in this class depend on this inflation into the view itself.
     */
    private fun init(context: Context) {
        mContext = context
        View.inflate(context, R.layout.listitem_gas_ad_swipe, this)
        enableOnlySwipeUp(true)
        setBackgroundColor(-13158601)
        ViewUtil.adjustTextViewMargins(this)
    }

    /**
     * Clears the padding, background and overlay, then lets PhotoUtil fill the thumbnail from the
     * station name. No photo URL is read here.
     */
    private fun setThumbnailPhoto(station: GasStation){
        val thumbnail = findViewById<View>(R.id.business_photo) as YPNetworkImageView
        val overlay = findViewById<View>(R.id.business_photothumb_overlay) as ImageView
        thumbnail.setPadding(0,0,0,0)
        thumbnail.background = null
        overlay.visibility = View.GONE
        PhotoUtil.setDefaultBizThumbnail(mContext, station.name, thumbnail)
    }

    /**
     * The call intent starts only when a phone number exists and telephony is enabled. The user
     * action is recorded only in that case.
     */
    private fun clickToCall(station: GasStation){
        if (!TextUtils.isEmpty(station.phone) && AppUtil.isTelephonyServiceEnabled(mContext)) {
            mContext.startActivity(AppUtil.getPhoneCallIntent(station.phone))
            // log "called business" user action
            Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionCalledBusiness, true, false)
        }
    }

    private fun clickToDirection(station: GasStation){
        if (!TextUtils.isEmpty(station.address))
            mContext.startActivity(DirectionsIntent(mContext, station))
    }

    /**
     * Shows the container when at least one item was counted, and hides it otherwise.
     */
    private fun decideContainerVisibility(containerID: Int, numAboutItems: Int) {
        if (numAboutItems == 0)
            findViewById<View>(containerID).visibility = View.GONE
        else
            findViewById<View>(containerID).visibility = View.VISIBLE
    }

    // fixed right margin for the business name
    private fun calculateNameRightMargin(){
        // 16 dp is converted to pixels for the current display. The params object is changed in
        // place rather than reassigned.
        val marginRight = ViewUtil.convertDp(16, mContext)
        val nameView = findViewById<TextView>(R.id.business_name)
        val layoutParams = nameView.layoutParams
        (layoutParams as ViewGroup.MarginLayoutParams).rightMargin = marginRight
    }

}
