/*
 * Renders one business as a card on the search-results map. setData fills the card with a photo,
 * name, ad badge, address, distance and up to four rating blocks, then wires up the card tap and
 * the close button. Thumbnail choice goes through setThumbnailPhoto, which uses an ad-specific
 * path for AdMPL and PhotoUtil for everything else. Tapping the card calls startBusinessMIP, which
 * opens the business details screen with a shared-element transition and passes along the search
 * term and menu-search flag. Call setOnClickListener before setData, because setData decides
 * whether the close button is shown.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import androidx.core.app.ActivityOptionsCompat

import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.bpp.BPPUtil
import com.pelnonix.android.ypmobile.data.AdMPL
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.intent.BPPIntent
import com.pelnonix.android.ypmobile.listeners.ButtonClickListener
import com.pelnonix.android.ypmobile.log.HomeLogging
import com.pelnonix.android.ypmobile.log.SRPLogging
import com.pelnonix.android.ypmobile.util.PhotoUtil
import com.pelnonix.android.ypmobile.util.UIUtil

class SRPBusinessCardView : LinearLayout {
    /**
     * Assigned in init. startBusinessMIP casts it to YPContainerActivity when the card is tapped.
     */
    private lateinit var mContext: Context
    private var mSearchTerm: String? = null
    /**
     * Nothing here resets it to false once setMenuSearch sets it. It is sent to the details intent
     * together with mSearchTerm.
     */
    private var isMenuSearch = false
    /**
     * While this is null, setData hides the close button.
     */
    private var onButtonClickListener: ButtonClickListener? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    private fun init(context: Context) {
        mContext = context
        // Passing this as the root attaches the layout's children to the card itself, so every
        // later findViewById call searches inside this card.
        inflate(context, R.layout.card_business_srp_map, this)

        ViewUtil.adjustTextViewMargins(this)
    }

    /**
     * The caller has already checked that business is an AdMPL, so the cast succeeds. A non-empty
     * thumbnail is downloaded into image, and imageType then picks the overlay icon. If imageType
     * is empty, the overlay keeps the GONE state that setThumbnailPhoto set. If the thumbnail is
     * empty, PhotoUtil's default image is used.
     */
    private fun setAdMPLThumbnail(business: Business, image: YPNetworkImageView, imageMedium: ImageView) {
        val admpl = business as AdMPL
        val type = admpl.imageType
        val thumbnail = admpl.thumbnailImage

        if (!TextUtils.isEmpty(thumbnail)) {
            image.setImageGlideDownload(mContext, thumbnail)
            if (!TextUtils.isEmpty(type)) {
                // A compareTo with ignoreCase true that returns 0 means the strings match
                // regardless of case, so a type of "VIDEO" also gets the video icon.
                imageMedium.setImageResource(when {
                    "video".compareTo(type!!, true) == 0 -> R.drawable.ic_thumb_video
                    "virtualTour".compareTo(type, true) == 0 -> R.drawable.ic_thumb_yp360
                    else -> {
                        imageMedium.visibility = View.GONE
                        // This return leaves the whole function, so neither setImageResource nor
                        // the VISIBLE line below runs, and the overlay stays hidden for any type
                        // it does not recognise.
                        return
                    }
                })
                imageMedium.visibility = View.VISIBLE
            }
        } else {
            PhotoUtil.setDefaultImage(mContext, business, image, imageMedium)
        }
    }

    private fun setThumbnailPhoto(business: Business) {
        val image = findViewById<YPNetworkImageView>(R.id.business_photo)
        val imageMedium = findViewById<ImageView>(R.id.business_photothumb_overlay)
        // Padding and background are cleared on every call, before either branch sets the image.
        image.setPadding(0, 0, 0, 0)
        image.background = null

        // The overlay starts hidden. Only the branches below may show it again.
        imageMedium.visibility = View.GONE

        // A thumbnail is attempted if photos are allowed, or if the business has a video image URL
        // or a 360 id. If none of these holds, the default image is used.
        if (business.photosDisplayAllowed || business.videoImageUrl != null || business.yp360Id != null) {
            if (business is AdMPL) {
                setAdMPLThumbnail(business, image, imageMedium)
            } else {
                PhotoUtil.setBusinessThumbnail(mContext, business, image, imageMedium)
            }
        } else {
            PhotoUtil.setDefaultImage(mContext, business, image, imageMedium)
        }
    }

    private fun startBusinessMIP(business: Business) {
        //Logging
        if (Data.appSession().currentBottomNavId == R.id.action_home) {
            HomeLogging.logMapCardClick(mContext, business)
        }

        val detailsIntent = BPPIntent(mContext, BPPUtil.getBPPActivity())
        detailsIntent.setBusiness(business)
        detailsIntent.setSearchTerm(mSearchTerm, isMenuSearch)

        // These pairs link the card's name and address views to the transition names
        // "businessName" and "businessAddress" used by the scene transition.
        val pairs = arrayOf<androidx.core.util.Pair<View, String>>(
                androidx.core.util.Pair<View, String>(findViewById(R.id.business_name), "businessName"),
                androidx.core.util.Pair<View, String>(findViewById(R.id.business_address), "businessAddress")
        )

        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(mContext as YPContainerActivity, *pairs)
        (mContext as YPContainerActivity).startActivity(detailsIntent, options.toBundle())
    }

    fun setData(business: Business, position: Int) {
        // Photo
        setThumbnailPhoto(business)

        // Name
        findViewById<TextView>(R.id.business_name).text = business.name
        // Advertised
        val admpl = business is AdMPL
        // The safe call means nothing happens if the layout has no business_ad_icon view.
        if (admpl) {
            findViewById<View>(R.id.business_ad_icon)?.visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.business_ad_icon)?.visibility = View.GONE
        }

        // Address
        val address = UIUtil.formatBusinessAddressTwoLine(business)
        findViewById<View>(R.id.business_address).apply {
            if (!TextUtils.isEmpty(address)) {
                (this as TextView).text = address
                this.visibility = View.VISIBLE
            } else {
                this.visibility = View.GONE
            }
        }

        // Distance
        findViewById<View>(R.id.business_distance).apply {
            val distance = business.distance
            // A distance of zero or less is always hidden. For ads, the distance is shown whenever
            // formatting produces text, even if the business is not mappable. If that text is
            // empty, the view's visibility is left unchanged. Non-ad businesses that are not
            // mappable are hidden.
            if (distance > 0) {
                if (admpl) {
                    val formattedDistance = UIUtil.formatDistance(distance)
                    if (!TextUtils.isEmpty(formattedDistance)) {
                        (this as TextView).text = formattedDistance
                        this.visibility = View.VISIBLE
                    }
                } else if (!business.mappable) {
                    this.visibility = View.GONE
                } else {
                    val formattedDistance = UIUtil.formatDistance(distance)
                    (this as TextView).text = formattedDistance
                    this.visibility = View.VISIBLE
                }
            } else {
                this.visibility = View.GONE
            }
        }

        // Rating and count
        val tripAdvisor = business.tripAdvisor
        val businessFeatures = business.features
        // rating counts the rating blocks shown so far. TripAdvisor, Foursquare and BBB each show
        // their leading divider only when rating is above 0, so the first visible block has no
        // divider. For example, with no own ratings but a TripAdvisor rating, the TripAdvisor
        // divider is hidden and rating becomes 1, so a Foursquare block after it does get a
        // divider.
        var rating = 0
        if (business.rateable && business.ratingCount > 0) {
            rating++
            findViewById<RatingBar>(R.id.business_rating).apply {
                this.rating = business.averageRating.toFloat()
                this.setSecondaryProgress(0)
                this.visibility = View.VISIBLE
            }
            val formatted = UIUtil.formatItemCount(business.ratingCount)
            findViewById<TextView>(R.id.business_rating_count).apply {
                this.text = formatted
                this.visibility = View.VISIBLE
            }
        } else {
            findViewById<View>(R.id.business_rating).visibility = View.GONE
            findViewById<View>(R.id.business_rating_count).visibility = View.GONE
        }

        // TripAdvisor Rating and count
        if (!business.rateable || tripAdvisor == null || tripAdvisor.rating <= 0) {
            findViewById<View>(R.id.ta_rating_divider).visibility = View.GONE
            findViewById<View>(R.id.ta_owl).visibility = View.GONE
            findViewById<View>(R.id.trip_rating).visibility = View.GONE
            findViewById<View>(R.id.trip_rating_count).visibility = View.GONE
        } else {
            findViewById<View>(R.id.ta_rating_divider).visibility = if (rating > 0) View.VISIBLE else View.GONE
            findViewById<View>(R.id.ta_owl).visibility = View.VISIBLE
            findViewById<RatingBar>(R.id.trip_rating).apply {
                this.rating = tripAdvisor.rating.toFloat()
                this.visibility = View.VISIBLE
            }
            findViewById<TextView>(R.id.trip_rating_count).apply {
                this.text = UIUtil.formatItemCount(tripAdvisor.reviewCount)
                this.visibility = View.VISIBLE
            }
            rating++
        }

        //Foursquare Rating
        val foursquareRating = findViewById<TextView>(R.id.foursquare_rating)
        // Foursquare needs a rateable business and a positive foursquare_average_rating, which is
        // displayed as plain text.
        if (!business.rateable || businessFeatures == null || businessFeatures.foursquare_average_rating <= 0) {
            findViewById<View>(R.id.foursquare_rating_divider).visibility = View.GONE
            findViewById<View>(R.id.foursquare_logo).visibility = View.GONE
            foursquareRating.visibility = View.GONE
        } else {
            findViewById<View>(R.id.foursquare_rating_divider).visibility = if (rating > 0) View.VISIBLE else View.GONE
            findViewById<View>(R.id.foursquare_logo).visibility = View.VISIBLE
            foursquareRating.apply {
                this.visibility = View.VISIBLE
                this.text = businessFeatures.foursquare_average_rating.toString()
            }

            rating++
        }

        //BBB
        val tripRating = findViewById<View>(R.id.trip_rating)
        val tripRatingCount = findViewById<View>(R.id.trip_rating_count)
        val bbbRating = findViewById<TextView>(R.id.business_bbb_rating)
        // This reads the visibility that the TripAdvisor step just set. BBB is hidden whenever the
        // TripAdvisor rating is shown, or when there is no grade. Unlike the other blocks, it does
        // not check rateable and does not increment rating.
        if (tripRating.visibility == View.VISIBLE && tripRatingCount.visibility == View.VISIBLE ||
                businessFeatures == null || businessFeatures.bbb_grade == null) {
            findViewById<View>(R.id.bbb_rating_divider).visibility = View.GONE
            bbbRating.visibility = View.GONE
        } else {
            findViewById<View>(R.id.bbb_rating_divider).visibility = if (rating > 0) View.VISIBLE else View.GONE
            bbbRating.apply {
                // The first value of bbb_grade is inserted into the bbb_rating string resource.
                this.text = String.format(mContext.getString(R.string.bbb_rating), UIUtil.getFirstValue(businessFeatures.bbb_grade!!))
                this.visibility = View.VISIBLE
            }
        }

        findViewById<View>(R.id.business_srp_map_card).apply {
            // Replaces any earlier tap handler on the card. It opens the details screen first,
            // then logs the business-name click with this card's position.
            this.setOnClickListener {
                startBusinessMIP(business)
                SRPLogging.loggingBusinessNameClick(mContext, business, position, false)
            }
        }

        // The close button's visibility depends on whether a listener exists at the moment setData
        // runs. Setting a listener later does not show the button.
        if (onButtonClickListener == null) {
            findViewById<View>(R.id.btn_close).visibility = View.GONE
        } else {
            findViewById<View>(R.id.btn_close).visibility = View.VISIBLE
        }

        // The listener is read when the button is tapped, so a listener set after setData will
        // still receive the close event.
        findViewById<View>(R.id.btn_close).setOnClickListener {
            onButtonClickListener?.onButtonClose()
        }
    }

    fun setSearchTerm(s: String?) {
        mSearchTerm = s
    }

    fun setMenuSearch() {
        isMenuSearch = true
    }

    /**
     * This overload takes a ButtonClickListener and affects only the close button. Taps on the
     * card itself are handled by the listener that setData installs.
     */
    fun setOnClickListener(listener: ButtonClickListener?) {
        onButtonClickListener = listener
    }
}
