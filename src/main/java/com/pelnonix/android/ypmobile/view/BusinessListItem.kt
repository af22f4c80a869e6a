/*
 * Inflates one business search-result row and fills it from a Business record. Almost all the work
 * is in setData: it picks the background and thumbnail, then sets the name, the closed badge, the
 * address and the category. It then walks four rating sources in a fixed order. A shared counter
 * makes each later divider appear only after an earlier rating is shown, and the whole rating
 * container is hidden when none apply. Last it sets distance, one feature label, price, menu
 * snippet and advertiser slogan, then recomputes the name margin; setDataForMoreLikeThis runs
 * setData first and hides more fields afterwards.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.AdMPL
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.task.PhotoCDNTask
import com.pelnonix.android.ypmobile.util.PhotoUtil
import com.pelnonix.android.ypmobile.util.UIUtil

/**
 * BusinessListItem: Business Search result item view.
 */
class BusinessListItem(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    /**
     * Assigned in init before the layout is inflated; setData passes it to the image-loading
     * calls.
     */
    private lateinit var mContext: Context

    init {
        // Runs from the constructor, so the inflated children exist before any public method calls
        // findViewById.
        init(context)
    }

    // adjust the name's right margin depending on whether the saved indicator is shown
    private fun calculateNameRightMargin() {
        val business_saved = findViewById<View>(R.id.business_saved)
        // Values are in dp and converted to pixels below: 46 leaves room beside a visible saved
        // indicator, 16 otherwise.
        val rightMargin = if (business_saved.visibility == View.VISIBLE) 46 else 16

        val business_name = findViewById<View>(R.id.business_name)
        val params = business_name.layoutParams as ViewGroup.MarginLayoutParams
        // Changes the existing params object in place rather than assigning new params to the
        // view.
        params.rightMargin = ViewUtil.convertDp(rightMargin, context)
    }

    private fun init(context: Context) {
        this.mContext = context
        // Passing this as the root attaches the layout's children directly to this RelativeLayout.
        inflate(mContext, R.layout.listitem_business_swipe, this)
        ViewUtil.adjustTextViewMargins(this)
    }

    /**
     * Hides the bottom divider for the final row; setData never changes the divider's visibility.
     */
    fun isLastItem() {
        findViewById<View>(R.id.business_divider).visibility = View.GONE
    }

    fun setData(business: Business, favorite: Boolean) {
        // Favorite takes priority over the ad check: a favorite AdMPL gets the dark background, a
        // non-favorite AdMPL gets bg_listitem, and every other business gets bg_srp_listitem.
        setBackgroundResource(if (favorite) R.drawable.bg_listitem_dark else if (business is AdMPL) R.drawable.bg_listitem else R.drawable.bg_srp_listitem)

        val thumbnail = findViewById<YPNetworkImageView>(R.id.business_photo)
        val thumb_overlay = findViewById<ImageView>(R.id.business_photothumb_overlay)
        val yp360Id = business.yp360Id
        val photoList = business.photos
        // Thumbnail priority is yp360 first, then video image, then the first photo. The photo
        // counts only when photos may be displayed, the list is non-empty and its first path is
        // non-null. Anything else falls through to the default thumbnail.
        if (yp360Id != null || business.videoImageUrl != null || business.photosDisplayAllowed && photoList != null && photoList.size > 0 && photoList[0].fullImagePath != null) {
            if (yp360Id != null) {
                // Fills the yp360_thumb_url resource with the id and two fixed arguments; the
                // overlay marks the thumbnail as a yp360 item.
                val path = context.getString(R.string.yp360_thumb_url, business.yp360Id, "0092", "0092")
                thumbnail.setImageGlideDownload(mContext, path)
                thumb_overlay.setImageResource(R.drawable.ic_thumb_yp360)
                thumb_overlay.visibility = View.VISIBLE
            } else if (business.videoImageUrl != null) {
                thumbnail.setImageGlideDownload(mContext, business.videoImageUrl)
                thumb_overlay.setImageResource(R.drawable.ic_thumb_video)
                thumb_overlay.visibility = View.VISIBLE
            } else {
                val size = ViewUtil.convertDp(46, context)
                val task = PhotoCDNTask(context)
                task.setPath(business.photos!![0].fullImagePath)
                task.setWidth(Math.min(size, 92))
                task.setHeight(Math.min(size, 92))
                task.setCrop(true)

                // The !! calls hold because the outer condition required a non-empty photo list
                // whose first entry has a non-null path.
                thumbnail.setImageGlideDownload(mContext, business.photos!![0].fullImagePath)
                thumb_overlay.visibility = View.GONE
            }
            thumbnail.visibility = View.VISIBLE
        } else {
            // With no usable image, a default thumbnail is built from the business name and any
            // overlay from earlier data is hidden.
            thumbnail.visibility = View.VISIBLE
            thumb_overlay.visibility = View.GONE
            PhotoUtil.setDefaultBizThumbnail(mContext, business.name, thumbnail)
        }

        val name = findViewById<TextView>(R.id.business_name)
        name.text = business.name
        val businessName = business.name
        // Names over 40 characters are capped at 75% of the screen width, for example 1080 px
        // gives 810 px; shorter names leave maxWidth as it was.
        if (businessName != null && businessName.length > 40) {
            name.maxWidth = ViewUtil.getScreenWidth() * 75 / 100
        }

        // The ad label is cleared for non-ads so a label set by an earlier setData call on this
        // view does not remain.
        if (business !is AdMPL) {
            name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        } else {
            name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_label_ad, 0, 0, 0)
        }

        // show permanently closed
        val closed = findViewById<TextView>(R.id.business_closed)
        // Any nonzero value counts as closed; INVISIBLE, unlike GONE, keeps the badge's space in
        // the layout.
        if (business.closed != 0) {
            closed.setTypeface(null, Typeface.BOLD)
            closed.visibility = View.VISIBLE
        } else {
            closed.visibility = View.INVISIBLE
        }

        // address
        val address = UIUtil.formatBusinessAddress(business)
        (findViewById<View>(R.id.business_address) as TextView).text = address

        // category
        val categoryTextView = findViewById<TextView>(R.id.business_category)
        // An empty formatted result hides the category row entirely.
        if (!TextUtils.isEmpty(UIUtil.formatDisplayCategories(business))) {
            categoryTextView.text = UIUtil.formatDisplayCategories(business)
            categoryTextView.visibility = View.VISIBLE
        } else {
            categoryTextView.visibility = View.GONE
        }

        // Make sure at least one rating exists or else don't show the rating container
        var ratingCount = 0

        // Business rating
        if (business.rateable && business.averageRating > 0) {
            // Shown only when the business is rateable and has a positive average; otherwise both
            // the bar and its count are hidden.
            val bar = findViewById<RatingBar>(R.id.business_rating)
            bar.rating = business.averageRating.toFloat()
            // Clears any secondary progress so only the primary rating is drawn.
            bar.setSecondaryProgress(0)
            bar.visibility = View.VISIBLE

            val field = findViewById<TextView>(R.id.business_rating_count)
            field.text = UIUtil.formatItemCount(business.ratingCount)
            field.visibility = View.VISIBLE
            // Each shown source increments ratingCount, which later sources use to decide whether
            // a leading divider is needed.
            ratingCount++
        } else {
            findViewById<View>(R.id.business_rating).visibility = View.GONE
            findViewById<View>(R.id.business_rating_count).visibility = View.GONE
        }

        // TripAdvisor rating
        val trip = business.tripAdvisor
        if (trip != null && trip.rating > 0) {
            // The divider separates this rating from an earlier one. With no YP rating, the count
            // is 0, so the TripAdvisor rating shows without a divider and the count becomes 1.
            findViewById<View>(R.id.ta_rating_divider).visibility = if (ratingCount == 0) View.GONE else View.VISIBLE
            findViewById<View>(R.id.ta_owl).visibility = View.VISIBLE

            val bar = findViewById<RatingBar>(R.id.trip_rating)
            bar.rating = trip.rating.toFloat()
            bar.setSecondaryProgress(0)
            bar.visibility = View.VISIBLE

            val field = findViewById<TextView>(R.id.trip_rating_count)
            field.text = UIUtil.formatItemCount(trip.reviewCount)
            field.visibility = View.VISIBLE
            ratingCount++
        } else {
            findViewById<View>(R.id.ta_rating_divider).visibility = View.GONE
            findViewById<View>(R.id.ta_owl).visibility = View.GONE
            findViewById<View>(R.id.trip_rating).visibility = View.GONE
            findViewById<View>(R.id.trip_rating_count).visibility = View.GONE
        }

        // Foursquare rating
        val features = business.features
        val foursquareField = findViewById<TextView>(R.id.foursquare_rating)
        // Foursquare also requires the business to be rateable, and its average must be above 0.0.
        if (business.rateable && features != null && features.foursquare_average_rating > 0.0) {
            findViewById<View>(R.id.foursquare_rating_divider).visibility = if (ratingCount == 0) View.GONE else View.VISIBLE
            findViewById<View>(R.id.foursquare_logo).visibility = View.VISIBLE
            foursquareField.visibility = View.VISIBLE
            // The raw Double is shown as text, so 8.5 appears as "8.5".
            foursquareField.text = features.foursquare_average_rating.toString()
            ratingCount++
        } else {
            findViewById<View>(R.id.foursquare_rating_divider).visibility = View.GONE
            findViewById<View>(R.id.foursquare_logo).visibility = View.GONE
            foursquareField.visibility = View.GONE
        }

        // BBB
        if ((trip != null && trip.rating > 0) || features == null || features.bbb_grade == null) {
            // BBB is hidden whenever a TripAdvisor rating is shown, and also when there are no
            // features or no BBB grade.
            findViewById<View>(R.id.bbb_rating_divider).visibility = View.GONE
            findViewById<View>(R.id.business_bbb_rating).visibility = View.GONE
        } else {
            findViewById<View>(R.id.bbb_rating_divider).visibility = if (ratingCount == 0) View.GONE else View.VISIBLE

            val bbbRating = findViewById<TextView>(R.id.business_bbb_rating)
            val txt = context.getString(R.string.bbb_rating)
            // The !! holds because reaching this branch means features and bbb_grade are both
            // non-null; only the grade's first value is inserted into the bbb_rating format.
            bbbRating.text = String.format(txt, UIUtil.getFirstValue(features.bbb_grade!!))
            bbbRating.visibility = View.VISIBLE
            // ratingCount now holds the number of sources shown, from 0 to 4; the container is
            // hidden when it is 0.
            ratingCount++
        }

        // hide rating container if possible
        findViewById<View>(R.id.business_rating_container).visibility = if (ratingCount > 0) View.VISIBLE else View.GONE

        // distance
        val distance = findViewById<TextView>(R.id.business_distance)
        // Distance is shown only for mappable businesses.
        if (business.mappable) {
            distance.text = UIUtil.formatDistance(business.distance)
            distance.visibility = View.VISIBLE
        } else {
            distance.visibility = View.GONE
        }

        // features
        val actionsViewField = findViewById<TextView>(R.id.business_feature)
        // Only the first matching branch sets the label, so a closed business shows no label even
        // if it has movie times or a menu. Every branch that shows text resets the size to 8 and
        // the typeface to normal, undoing any earlier styling.
        when {
            business.closed != 0 -> {
                actionsViewField.text = ""
                actionsViewField.visibility = View.GONE
            }
            features != null && features.actions?.hasMovieTimes == true -> {
                actionsViewField.textSize = 8.0f
                actionsViewField.setTypeface(null, Typeface.NORMAL)
                val builder = StringBuilder()
                builder.append("SHOWTIMES")
                // The !! holds because hasMovieTimes == true through a safe call means actions is
                // non-null; ticketing turns the label into "SHOWTIMES & TICKETS".
                if (features.actions!!.isMovieTicketing) builder.append(" & TICKETS")
                actionsViewField.text = builder.toString()
                actionsViewField.visibility = View.VISIBLE
            }
            UIUtil.hasRestaurantMenu(business) -> {
                actionsViewField.textSize = 8.0f
                actionsViewField.setTypeface(null, Typeface.NORMAL)
                actionsViewField.text = "MENU"
                actionsViewField.visibility = View.VISIBLE
            }
            UIUtil.hasServices(business) -> {
                actionsViewField.textSize = 8.0f
                actionsViewField.setTypeface(null, Typeface.NORMAL)
                actionsViewField.text = "SERVICES"
                actionsViewField.visibility = View.VISIBLE
            }
            UIUtil.hasProducts(business) -> {
                actionsViewField.textSize = 8.0f
                actionsViewField.setTypeface(null, Typeface.NORMAL)
                actionsViewField.text = "PRODUCTS"
                actionsViewField.visibility = View.VISIBLE
            }
            else -> {
                actionsViewField.textSize = 8.0f
                actionsViewField.setTypeface(null, Typeface.NORMAL)
                actionsViewField.text = ""
                actionsViewField.visibility = View.GONE
            }
        }

        // price
        val priceView = findViewById<TextView>(R.id.business_price)
        var price = UIUtil.formatRestaurantPrice(business.restaurantPrice)
        // An empty price leaves the view INVISIBLE so it still takes its space, unlike the snippet
        // and tagline, which use GONE.
        if (price.isNotEmpty()) {
            priceView.text = price
            priceView.visibility = View.VISIBLE
        } else {
            price = ""
            priceView.text = price
            priceView.visibility = View.INVISIBLE
        }

        val snippet = business.menuSnippet
        val snippetView = findViewById<TextView>(R.id.business_snippet)
        // A null snippet clears the old text and removes the view from the layout.
        if (snippet != null) {
            val text = UIUtil.formatMenuSnippet(snippet)
            snippetView.text = text
            snippetView.visibility = View.VISIBLE
        } else {
            snippetView.text = ""
            snippetView.visibility = View.GONE
        }

        // advertiser slogan
        val taglineTextView = findViewById<TextView>(R.id.business_tagline)
        val adm = business as? AdMPL
        // Only AdMPL businesses with a non-empty slogan show a tagline.
        if (adm != null && adm.slogan != null && !TextUtils.isEmpty(adm.slogan)) {
            taglineTextView.text = adm.slogan
            taglineTextView.visibility = View.VISIBLE
        } else {
            taglineTextView.visibility = View.GONE
        }

        // Runs last and uses the saved indicator's current visibility, which setData itself does
        // not set.
        calculateNameRightMargin()
        // Amenities are always hidden in this row.
        findViewById<View>(R.id.amenities_container).visibility = View.GONE
    }

    fun setDataForMoreLikeThis(business: Business) {
        // Must run before the hides below, because setData can make the price visible again;
        // setData does not touch the phone view.
        setData(business, false)

        // Don't need to show extra info
        findViewById<View>(R.id.business_price).visibility = View.GONE
        findViewById<View>(R.id.business_phone).visibility = View.GONE
    }


}
