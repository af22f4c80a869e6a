/*
 * Binds one AdPMP to a list row and turns taps on its parts into actions and analytics. setData
 * fills the photo, name, tagline, website, rating and contact views, and registers click listeners
 * only on the parts that have data. Each click either opens the ad's destination page or starts a
 * call or directions, then calls logPmpClick with a constant saying which part was tapped. The ad
 * field is lateinit and is read by every click path, so setData must run before any click can be
 * handled.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.pelnonix.android.libhelper.firebaseanalytics.FirebaseAnalyticsHelper
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.AdPMP
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.YPUserAction
import com.pelnonix.android.ypmobile.intent.DirectionsIntent
import com.pelnonix.android.ypmobile.intent.WebViewIntent
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.util.PhotoUtil
import com.pelnonix.android.ypmobile.util.UIUtil

class PMPListItem : RelativeLayout, View.OnClickListener {

    private lateinit var mContext: Context
    private lateinit var ad: AdPMP

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    private fun init(context: Context) {
        this.mContext = context
        View.inflate(context, R.layout.listitem_pmp, this)
        ViewUtil.adjustTextViewMargins(this)
    }

    /**
     * Every view state is set in both branches of each check, so binding a new ad fully replaces
     * what an earlier ad left on the same row.
     */
    fun setData(ad: AdPMP) {
        var photoUrl: String?

        this.ad = ad

        val photoIv = findViewById<View>(R.id.pmp_photo) as? YPNetworkImageView
        photoIv!!.visibility = VISIBLE
        photoUrl = ad.displayImageUrl
        photoIv.setPadding(0, 0, 0, 0)
        photoIv.background = null
        // With no image URL, the row shows a default thumbnail built from the name, and the photo
        // gets no listener and is not clickable, so the photo itself does not consume taps.
        if (photoUrl != null && photoUrl.isNotEmpty()) {
            photoIv.setImageGlideDownload(mContext, photoUrl)
            photoIv.setOnClickListener(this)
        } else {
            PhotoUtil.setDefaultBizThumbnail(mContext, ad.name, photoIv)
            photoIv.setOnClickListener(null)
            photoIv.isClickable = false
        }

        val nameTv = findViewById<View>(R.id.pmp_name) as? TextView
        nameTv!!.text = ad.name
        nameTv.setOnClickListener(this)

        val taglineTv = findViewById<View>(R.id.pmp_tagline) as? TextView
        // The two descriptions become one HTML string, and Html.fromHtml turns the br into a line
        // break. Any markup inside the descriptions is rendered too, not shown as text.
        val taglineHtml = String.format("%s<br>%s", ad.description1, ad.description2)
        taglineTv!!.text = Html.fromHtml(taglineHtml)

        val websiteTv = findViewById<View>(R.id.pmp_website) as? TextView
        websiteTv!!.text = ad.displayUrl
        websiteTv.setOnClickListener(this)

        val numRatings = ad.ratingCount
        // The rating block appears only when the count is positive. A count of zero hides the
        // whole container, not just the stars.
        if (numRatings > 0) {
            findViewById<View>(R.id.pmp_rating_container).visibility = VISIBLE
            val ratingRb = findViewById<View>(R.id.pmp_rating) as? RatingBar
            ratingRb!!.rating = ad.averageRating.toFloat()
            // Clears the secondary progress so only the average rating is drawn.
            ratingRb.secondaryProgress = 0

            val formattedNumRatings = UIUtil.formatItemCount(numRatings)
            val numRatingsTv = findViewById<View>(R.id.pmp_rating_count) as? TextView
            numRatingsTv!!.text = formattedNumRatings
        } else {
            findViewById<View>(R.id.pmp_rating_container).visibility = View.GONE
        }

        val phoneNumber = ad.phone
        val address = ad.address

        val contactContainerLl = findViewById<View>(R.id.contact_container) as? LinearLayout
        val phoneFrameLayout = findViewById<View>(R.id.pmp_phone_frame_layout) as? FrameLayout
        val directionsFrameLayout = findViewById<View>(R.id.pmp_direction_frame_layout) as? FrameLayout

        // The container shows if either field is non-empty, and each button is then shown on its
        // own. Example: phone empty, address set gives a visible container with only the
        // directions button.
        if (!TextUtils.isEmpty(phoneNumber) || !TextUtils.isEmpty(address)) {
            contactContainerLl!!.visibility = VISIBLE
            if (!TextUtils.isEmpty(phoneNumber)) {
                phoneFrameLayout!!.visibility = VISIBLE
                val btn = findViewById<View>(R.id.pmp_phone) as? TextView
                // The number passes through three steps in order: strip it, force it to ten
                // digits, then format it for display.
                val strippedPhoneNo = UIUtil.stripPhoneNumber(phoneNumber)
                val phoneNo = UIUtil.setPhoneNumberToTenDigits(strippedPhoneNo)
                btn!!.text = UIUtil.formatPhoneNumber(phoneNo)
                phoneFrameLayout.setOnClickListener(this)
            } else {
                phoneFrameLayout!!.visibility = View.GONE
            }
            if (!TextUtils.isEmpty(address)) {
                directionsFrameLayout!!.visibility = View.VISIBLE
                // The directions listener is attached only here, so onClick can start directions
                // without checking the address again.
                directionsFrameLayout.setOnClickListener(this)
            } else {
                directionsFrameLayout!!.visibility = View.GONE
            }
        } else {
            contactContainerLl!!.visibility = View.GONE
        }

        // A tap anywhere else on the row opens the page and logs PMP_NO_CLICK.
        findViewById<View>(R.id.pmp_list_item_container).setOnClickListener {
            openPmpWebPage()
            logPmpClick(PMP_NO_CLICK)
        }
    }

    /**
     * Opens the destination URL in a web view titled with the ad name. It needs the ad set by
     * setData.
     */
    private fun openPmpWebPage() {
        val intent = WebViewIntent(mContext)
        intent.setTitle(ad!!.name)
        intent.setUrl(ad!!.destinationUrl)
        mContext.startActivity(intent)
    }

    companion object {

        // Which part of the ad was clicked, passed to logPmpClick
        private const val PMP_NO_CLICK = 0
        private const val PMP_PHONE_CLICK_VALUE = "82"
        private const val PMP_PHONE_CLICK = 1
        private const val PMP_DIRECTION_CLICK_VALUE = "14"
        private const val PMP_DIRECTION_CLICK = 2
        private const val PMP_NAME_CLICK = 3
        private const val PMP_WEBSITE_CLICK = 4
        private const val PMP_PHOTO_CLICK = 5
    }

    /**
     * Builds a bundle with linkType, plus link_id when the matching extension id is non-empty. It
     * copies linkType into a second bundle with fixed search-result fields and sends that one
     * through Log.admsClick. It then adds the ad to the first bundle and sends it through
     * Log.ypcstClick. Example: PMP_PHONE_CLICK with phoneExtensionId "p1" gives link_id "p1", and
     * "82" as linkType, eVar6 and prop6.
     */
    private fun logPmpClick(whatWasClicked: Int) {
        val bundle = Bundle()
        val admsEvent = Bundle()
        when (whatWasClicked) {
            PMP_NO_CLICK ->
                bundle.putString("linkType", "1600")

            PMP_PHONE_CLICK -> {
                if (!TextUtils.isEmpty(ad.phoneExtensionId)) {
                    bundle.putString("link_id", ad.phoneExtensionId)
                }
                bundle.putString("linkType", PMP_PHONE_CLICK_VALUE)
            }
            PMP_DIRECTION_CLICK -> {
                if (!TextUtils.isEmpty(ad.addressExtensionId)) {
                    bundle.putString("link_id", ad.addressExtensionId)
                }
                bundle.putString("linkType", PMP_DIRECTION_CLICK_VALUE)
            }
            PMP_NAME_CLICK ->
                bundle.putString("linkType", "1600")
            PMP_PHOTO_CLICK -> {
                if (!TextUtils.isEmpty(ad.displayImageExtensionId)) {
                    bundle.putString("link_id", ad.displayImageExtensionId)
                }
                bundle.putString("linkType", "1600")
            }
            PMP_WEBSITE_CLICK ->
                bundle.putString("linkType", "6")
            else -> {
            }
        }
        admsEvent.putString("eVar6", bundle.getString("linkType"))
        admsEvent.putString("prop6", bundle.getString("linkType"))
        admsEvent.putString("eVar8", "search_results")
        admsEvent.putString("prop8", "search_results")
        admsEvent.putString("pagename", "search_results")
        admsEvent.putString("prop26", "106")
        admsEvent.putString("prop66", "pmp")
        admsEvent.putString("events", "event3,event66")
        Log.admsClick(mContext, admsEvent)
        // The ad is added only after the first event is sent, so it goes out with the second event
        // alone.
        bundle.putParcelable("adPMP", ad)
        Log.ypcstClick(mContext, bundle)
    }

    /**
     * Name, photo and website taps all open the destination page and differ only in the code
     * logged. Phone and direction taps start another activity instead.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.pmp_name -> {
                openPmpWebPage()
                logPmpClick(PMP_NAME_CLICK)
            }
            R.id.pmp_photo -> {
                openPmpWebPage()
                logPmpClick(PMP_PHOTO_CLICK)
            }
            R.id.pmp_website -> {
                openPmpWebPage()
                logPmpClick(PMP_WEBSITE_CLICK)
            }
            R.id.pmp_phone_frame_layout -> {
                // The call, the user-action record and both analytics events happen only when the
                // ad has a phone number. An empty number makes the tap do nothing.
                if (!TextUtils.isEmpty(ad!!.phone)) {
                    mContext.startActivity(AppUtil.getPhoneCallIntent(ad!!.phone))
                    Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionCalledBusiness, true, false)
                    logPmpClick(PMP_PHONE_CLICK)
                    FirebaseAnalyticsHelper.getInstance(mContext)!!.eventCallBusiness(ad!!, ad!!.distance, "Click")
                }
            }
            R.id.pmp_direction_frame_layout -> {
                mContext.startActivity(DirectionsIntent(mContext, ad))
                logPmpClick(PMP_DIRECTION_CLICK)
                FirebaseAnalyticsHelper.getInstance(mContext)!!.eventGetDirections(ad!!, ad!!.distance)
            }
        }

    }
}
