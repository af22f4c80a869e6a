/*
 * Binds one Business to a swipeable search-result row and wires the row's taps to intents, logging
 * and SRPViewImpl tasks. The constructor inflates a front view and one of two options layouts,
 * picked by a styleable flag. setData then fills every part of the row from the business and sets
 * click listeners, which read the business and position back from view tags at tap time. A running
 * detailsCount links the rating sections: it decides which dividers show and whether the rating
 * container shows at all. For closed, moving or coming-soon businesses, the name suffix is
 * measured after layout by calculateSize and cached on business.span, so later binds of the same
 * business skip the measuring.
 */
package com.pelnonix.android.ypmobile.view

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.pelnonix.android.libhelper.firebaseanalytics.FirebaseAnalyticsHelper
import com.pelnonix.android.libhelper.google.AndroidPermissionManager
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.bpp.BPPUtil
import com.pelnonix.android.ypmobile.data.AdMPL
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.YPUserAction
import com.pelnonix.android.ypmobile.intent.BPPIntent
import com.pelnonix.android.ypmobile.intent.DirectionsIntent
import com.pelnonix.android.ypmobile.intent.ShowtimesIntent
import com.pelnonix.android.ypmobile.intent.WebViewIntent
import com.pelnonix.android.ypmobile.log.SRPLogging
import com.pelnonix.android.ypmobile.srp.SRPViewImpl
import com.pelnonix.android.ypmobile.util.PhotoUtil
import com.pelnonix.android.ypmobile.util.RateMeDialogUtil
import com.pelnonix.android.ypmobile.util.UIUtil
import java.util.Calendar

/**
 * The front view is always visible and the options view is revealed by swiping. setData can run
 * again on the same row for another business, so most sections set both their shown and hidden
 * states rather than relying on layout defaults.
 */
class SRPBusinessSwipeListItem(context: Context, attrs: AttributeSet?) : SwipeOptionsView(context, attrs) {
    /**
     * Set once in init. Every intent launch casts it to YPContainerActivity, so the row must be
     * created with that activity as its context or the cast throws ClassCastException.
     */
    private var mContext: Context? = null
    /**
     * Recomputed by each setData call. Only setVisibilityOfActions reads it, to decide whether the
     * website-related action choices apply.
     */
    private var showWebsite: Boolean = false
    private var srpViewImpl: SRPViewImpl? = null
    /**
     * Stored by setData. The add-to-MyBook listener passes it through !! to the contacts
     * permission check, so it must be non-null when the save-to-contacts setting is on and the
     * business has a phone.
     */
    private var activity: Activity? = null
    /**
     * Read only when the row is tapped, together with isMenuSearch, so calling the setters after
     * setData still affects the next tap.
     */
    private var mSearchTerm: String? = null
    private var isMenuSearch: Boolean = false
    private var mSupportFragmentManager: FragmentManager? = null
    private var mChainSearchRadius: String? = null
    /**
     * When true, the thumbnail is left cleared, the rating container loses its bottom margin and
     * keeps its space even with no ratings, and the snippet, coupon and action section of setData
     * is skipped.
     */
    private var isMapCardView: Boolean = false
    /**
     * Fixed at construction. It decides only which options layout is inflated.
     */
    private var isfromMybook: Boolean = false

    init {
        // Index 0 is the first attribute declared in the BusinessSwipeListItem styleable. When the
        // attribute is absent, it defaults to false, which gives the search-result options.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.BusinessSwipeListItem)
        init(context, typedArray.getBoolean(0, false))
        // The TypedArray is recycled only after the value has been read, so it is not used after
        // recycling.
        typedArray.recycle()
    }

    /**
     * Inflates both layouts with no parent and hands them to SwipeOptionsView. All later
     * findViewById calls in this class depend on the ids in these layouts.
     */
    private fun init(context: Context, fromMybook: Boolean) {
        mContext = context
        srpViewImpl = SRPViewImpl(context)
        val swipeView = View.inflate(context, R.layout.listitem_business_swipe, null)
        isfromMybook = fromMybook
        val optionsView: View

        // A MyBook row gets the favorite options layout and a search row gets the swipe options
        // layout. Both must contain the add and delete button ids, because setData looks them up
        // unconditionally.
        if (!isfromMybook) {
            optionsView = View.inflate(context, R.layout.listitem_business_swipe_options, null)
        } else {
            optionsView = View.inflate(context, R.layout.listitem_favorite_business_options, null)
        }
        setBackgroundColor(0xFF373737.toInt())

        setSwipeView(swipeView)
        setOptionsView(optionsView)

        // Runs only after both child views are attached, so the adjustment sees the inflated text
        // views.
        ViewUtil.adjustTextViewMargins(this)

    }

    /**
     * position is stored on the add and delete buttons and handed to the MyBook tasks. actionType
     * picks the bottom action button: null skips that choice, "" lets setVisibilityOfActions
     * choose, and each known name forces that one action. Any other string leaves the button as
     * the previous bind left it.
     */
    fun setData(activity: Activity?, business: Business, actionType: String?, position: Int) {
        setThumbnailPhoto(business)

        showWebsite = isWebsiteAvailable(business)
        val isAdMPL = business is AdMPL
        this.activity = activity
        val nameView = findViewById<View>(R.id.business_name)
        val businessName = business.name
        // Names longer than 40 characters are capped at 65% of the screen width; for example, a
        // 1080 px screen gives a 702 px maximum. Shorter names keep whatever maxWidth the view
        // already has.
        if (businessName != null && businessName.length > 40) {
            (nameView as TextView).maxWidth = ViewUtil.getScreenWidth() * 65 / 100
        }
        if (isAdMPL) {
            findViewById<View>(R.id.business_ad_icon).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.business_ad_icon).visibility = View.GONE
        }
        // Hidden here and again before the name is set, so a recycled row never shows a stale
        // closed label.
        findViewById<TextView>(R.id.business_closed).visibility = View.GONE
        val address = UIUtil.formatBusinessAddress(business)
        val addressView = findViewById<View>(R.id.business_address)
        if (!TextUtils.isEmpty(address)) {
            (addressView as TextView).text = address
            addressView.setVisibility(View.VISIBLE)
        } else addressView.visibility = View.GONE
        // A distance of 0 or less hides the view. For an AdMPL the mappable flag is ignored, and
        // an empty formatted string leaves the view's earlier text and visibility in place.
        val distance = business.distance
        val distanceView = findViewById<View>(R.id.business_distance)
        if (distance > 0) {
            if (isAdMPL) {
                val distanceStr = UIUtil.formatDistance(distance)
                if (!TextUtils.isEmpty(distanceStr)) {
                    (distanceView as TextView).text = distanceStr
                    distanceView.visibility = View.VISIBLE
                }
            } else if (!business.mappable) distanceView.visibility = View.GONE else {
                val formattedDistance = UIUtil.formatDistance(distance)
                (distanceView as TextView).text = formattedDistance
                distanceView.visibility = View.VISIBLE
            }
        } else distanceView.visibility = View.GONE
        val categories = UIUtil.formatDisplayCategories(business)
        val categoryView = findViewById<View>(R.id.business_category)

        // With categories present, adjustCategoryTextLength may shorten them, and then each comma
        // becomes " |"; for example, "Pizza, Italian" turns into "Pizza | Italian". With none, the
        // view is INVISIBLE rather than GONE, so it keeps its line of space.
        if (!TextUtils.isEmpty(categories)) {
            // The !! holds because the input was checked as non-empty, and
            // adjustCategoryTextLength only returns its input or a substring of it.
            val cat = adjustCategoryTextLength(categoryView, categories)
            val category = cat!!.replace(",", " |")
            (categoryView as TextView).text = category
            categoryView.setVisibility(View.VISIBLE)
        } else {
            (categoryView as TextView).text = ""
            categoryView.setVisibility(View.INVISIBLE)
        }

        // Counts the rating items shown. The own rating adds 2, and TripAdvisor, Foursquare and
        // BBB add 1 each. Each later divider is shown only if something precedes it, and the whole
        // container is hidden when the count stays 0.
        var detailsCount = 0
        // A rating is shown only when the business is rateable and has at least one rating. A
        // rateable business with zero ratings hides both views.
        if (business.rateable && business.ratingCount > 0) {
            val ratingView = findViewById<View>(R.id.business_rating)
            val ratingBar = ratingView as RatingBar
            ratingBar.rating = business.averageRating.toFloat()
            // Clearing the secondary progress leaves only the primary rating stars drawn.
            ratingBar.secondaryProgress = 0
            ratingView.setVisibility(View.VISIBLE)
            val reviewCount = UIUtil.formatItemCount(business.ratingCount)
            val reviewCountView = findViewById<View>(R.id.business_rating_count)
            (reviewCountView as TextView).text = reviewCount
            reviewCountView.setVisibility(View.VISIBLE)
            detailsCount += 2
        } else {
            findViewById<View>(R.id.business_rating).visibility = View.GONE
            findViewById<View>(R.id.business_rating_count).visibility = View.GONE
        }

        // The container shows when either value is present, for example an empty yearEstablished
        // with a seniority of 3. The two count pairs inside it are toggled separately below.
        if (TextUtils.isEmpty(business.yearEstablished) && business.seniorityYears == 0) {
            findViewById<View>(R.id.open_years_container).visibility = View.GONE
        } else {
            findViewById<View>(R.id.open_years_container).visibility = View.VISIBLE
        }

        val openNowView = findViewById<View>(R.id.tv_open_now_closed)
        // The container is hidden and the hours cleared before the check. Any openNow value other
        // than "true" or "false", ignoring case, leaves the row without an open or closed label.
        findViewById<View>(R.id.open_now_container).visibility = View.GONE
        findViewById<TextView>(R.id.tv_open_hours).text = ""
        if (business.openNow.equals("true", ignoreCase = true)) {
            val tvOpenNow = openNowView as TextView
            tvOpenNow.text = "OPEN NOW"
            tvOpenNow.setTextColor(resources.getColor(R.color.light_green))
            findViewById<View>(R.id.open_now_container).visibility = View.VISIBLE

            val todayHours = findViewById<TextView>(R.id.tv_open_hours)
            // Uses only the first entry of today's hours and turns each ';' into a space, so "a;b"
            // shows as "a b". A null list gives an empty string.
            todayHours.text = business.hours.today?.get(0)?.replace(";", " ") ?: ""
        } else if (business.openNow.equals("false", ignoreCase = true)) {
            val tvClosedNow = openNowView as TextView
            tvClosedNow.text = "CLOSED NOW"
            tvClosedNow.setTextColor(resources.getColor(R.color.delete_red_Color))
            findViewById<View>(R.id.open_now_container).visibility = View.VISIBLE
        }

        // A non-empty yearEstablished must parse as an integer, or toInt throws
        // NumberFormatException. For example, a business established ten years before the current
        // year shows 10.
        if (!TextUtils.isEmpty(business.yearEstablished)) {
            val cal = Calendar.getInstance()
            val currentYear = cal[Calendar.YEAR]
            // Years in business is the current year minus yearEstablished. A zero or negative
            // result hides the count views.
            val yearsInBusiness = currentYear - business.yearEstablished.toInt()
            if (yearsInBusiness > 0) {
                (findViewById<View>(R.id.years_business) as TextView).text = String.format("%d", yearsInBusiness)
                findViewById<View>(R.id.years_business).visibility = View.VISIBLE
                findViewById<View>(R.id.years_business_tag).visibility = View.VISIBLE
            } else {
                findViewById<View>(R.id.years_business).visibility = View.GONE
                findViewById<View>(R.id.years_business_tag).visibility = View.GONE
            }

        } else {
            findViewById<View>(R.id.years_business).visibility = View.GONE
            findViewById<View>(R.id.years_business_tag).visibility = View.GONE
        }

        // Mirrors the seniority result, so the YP icon appears only when seniorityYears is
        // positive.
        var showYPTag = View.GONE

        if (business.seniorityYears > 0) {
            (findViewById<View>(R.id.years_yp_business) as TextView).text = String.format("%d", business.seniorityYears)
            findViewById<View>(R.id.years_yp_business).visibility = View.VISIBLE
            findViewById<View>(R.id.years_yp_business_tag).visibility = View.VISIBLE
            showYPTag = View.VISIBLE
        } else {
            findViewById<View>(R.id.years_yp_business).visibility = View.GONE
            findViewById<View>(R.id.years_yp_business_tag).visibility = View.GONE
            showYPTag = View.GONE
        }

        findViewById<View>(R.id.yp_icon_tag).visibility = showYPTag

        val amenities = business.amenities

        val amenitiesContainer = findViewById<View>(R.id.amenities_container)
        val amenitiesContainer_ly = findViewById<LinearLayout>(R.id.amenities_images_container)

        // Clears the icons from an earlier bind without requesting a layout pass. The addView
        // calls below request one anyway.
        amenitiesContainer_ly.removeAllViewsInLayout()

        // One LayoutParams object with 5 dp side margins is shared by all icons, so every icon
        // gets the same spacing.
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(ViewUtil.convertDp(5, getContext()), 0, ViewUtil.convertDp(5, getContext()), 0)
        //given the fixed height for amenities Container keeping the following to center
        layoutParams.gravity = Gravity.CENTER_VERTICAL

        // Each true flag shows the container and appends one icon, always in this order: outdoor
        // seating, parking, wheelchair, groups, wifi, alcohol, reservations, family. With null
        // amenities nothing is added here.
        if (amenities != null) {
            if (business.amenities.outdoorSeating) {
                amenitiesContainer.visibility = View.VISIBLE

                val iv = ImageView(getContext())
                iv.layoutParams = layoutParams
                iv.setBackgroundResource(R.drawable.ic_amenities_outdoor_seating)
                amenitiesContainer_ly.addView(iv)
            }

            if (business.amenities.parking) {
                amenitiesContainer.visibility = View.VISIBLE

                val iv = ImageView(getContext())
                iv.layoutParams = layoutParams
                iv.setBackgroundResource(R.drawable.ic_amenities_parking)
                amenitiesContainer_ly.addView(iv)
            }

            if (business.amenities.wheelchairAccessible) {
                amenitiesContainer.visibility = View.VISIBLE

                val iv = ImageView(getContext())
                iv.layoutParams = layoutParams
                iv.setBackgroundResource(R.drawable.ic_amenities_wheelchair)
                amenitiesContainer_ly.addView(iv)
            }

            if (business.amenities.goodForGroups) {
                amenitiesContainer.visibility = View.VISIBLE

                val iv = ImageView(getContext())
                iv.layoutParams = layoutParams
                iv.setBackgroundResource(R.drawable.ic_amenities_groups)
                amenitiesContainer_ly.addView(iv)
            }

            if (business.amenities.wifis) {
                amenitiesContainer.visibility = View.VISIBLE

                val iv = ImageView(getContext())
                iv.layoutParams = layoutParams
                iv.setBackgroundResource(R.drawable.ic_amenities_wifi)
                amenitiesContainer_ly.addView(iv)
            }

            if (business.amenities.alcohol) {
                amenitiesContainer.visibility = View.VISIBLE

                val iv = ImageView(getContext())
                iv.layoutParams = layoutParams
                iv.setBackgroundResource(R.drawable.ic_amenities_alcohol)
                amenitiesContainer_ly.addView(iv)
            }

            if (business.amenities.takesReservations) {
                amenitiesContainer.visibility = View.VISIBLE

                val iv = ImageView(getContext())
                iv.layoutParams = layoutParams
                iv.setBackgroundResource(R.drawable.ic_amenities_reservation)
                amenitiesContainer_ly.addView(iv)
            }

            if (business.amenities.goodForFamily) {
                amenitiesContainer.visibility = View.VISIBLE

                val iv = ImageView(getContext())
                iv.layoutParams = layoutParams
                iv.setBackgroundResource(R.drawable.ic_amenities_family)
                amenitiesContainer_ly.addView(iv)
            }

        }
        // Because the layout was just cleared, the child count reflects only this bind. This one
        // check hides the container both for null amenities and for all flags false.
        if (amenitiesContainer_ly.childCount == 0)
            amenitiesContainer.visibility = View.GONE

        // Set only when the TripAdvisor block shows. It suppresses the BBB grade below, so the two
        // never appear together.
        var tripAdvisorRatingShown = false

        if (business.rateable && business.tripAdvisor != null && business.tripAdvisor.rating > 0) {
            val ta = business.tripAdvisor
            // With the own rating shown, detailsCount is 2 and the divider appears. Without it,
            // the TripAdvisor rating leads the row and gets no divider.
            findViewById<View>(R.id.ta_rating_divider).visibility = if (detailsCount == 0) View.GONE else View.VISIBLE
            findViewById<View>(R.id.ta_owl).visibility = View.VISIBLE
            val tripRatingView = findViewById<View>(R.id.trip_rating)
            val ratingBar = tripRatingView as RatingBar
            ratingBar.rating = ta.rating.toFloat()
            tripRatingView.setVisibility(View.VISIBLE)
            val reviewCountView = findViewById<View>(R.id.trip_rating_count)
            (reviewCountView as TextView).text = UIUtil.formatItemCount(ta.reviewCount)
            reviewCountView.setVisibility(View.VISIBLE)
            tripAdvisorRatingShown = true
            detailsCount++
        } else {
            findViewById<View>(R.id.ta_rating_divider).visibility = View.GONE
            findViewById<View>(R.id.ta_owl).visibility = View.GONE
            findViewById<View>(R.id.trip_rating).visibility = View.GONE
            findViewById<View>(R.id.trip_rating_count).visibility = View.GONE
        }

        val foursquare = findViewById<TextView>(R.id.foursquare_rating)

        val features = business.features
        // Needs a rateable business, non-null features and a positive average. The value is shown
        // in its toString form, and its divider follows the same detailsCount rule as TripAdvisor.
        if (business.rateable && features != null && features.foursquare_average_rating > 0) {
            findViewById<View>(R.id.foursquare_rating_divider).visibility = if (detailsCount == 0) View.GONE else View.VISIBLE
            findViewById<View>(R.id.foursquare_logo).visibility = View.VISIBLE
            foursquare.visibility = View.VISIBLE
            foursquare.text = business.features.foursquare_average_rating.toString()
            detailsCount++
        } else {
            findViewById<View>(R.id.foursquare_rating_divider).visibility = View.GONE
            findViewById<View>(R.id.foursquare_logo).visibility = View.GONE
            foursquare.visibility = View.GONE
        }

        // Unlike the other ratings, the BBB grade does not require rateable. For example, with the
        // own rating (2) and Foursquare (1) shown, detailsCount is 3, so the BBB divider is
        // visible and the count becomes 4.
        if (!tripAdvisorRatingShown && features != null && features.bbb_grade != null) {
            findViewById<View>(R.id.bbb_rating_divider).visibility = if (detailsCount == 0) View.GONE else View.VISIBLE
            val bbbRating = findViewById<View>(R.id.business_bbb_rating)
            (bbbRating as TextView).text = String.format(mContext!!.getString(R.string.bbb_rating), UIUtil.getFirstValue(business.features.bbb_grade!!))
            bbbRating.setVisibility(View.VISIBLE)
            detailsCount++
        } else {
            findViewById<View>(R.id.bbb_rating_divider).visibility = View.GONE
            findViewById<View>(R.id.business_bbb_rating).visibility = View.GONE
        }

        // On a map card with no ratings, the own rating bar is made INVISIBLE and counted. This
        // keeps the container visible and holding its height instead of collapsing.
        if (isMapCardView) {
            if (detailsCount == 0) {
                findViewById<View>(R.id.business_rating).visibility = View.INVISIBLE
                detailsCount++
            }
            val param = findViewById<View>(R.id.business_rating_container).layoutParams as ViewGroup.MarginLayoutParams
            param.bottomMargin = 0
        }

        // The rating container is hidden only when detailsCount is still 0 at this point.
        decideContainerVisibility(R.id.business_rating_container, detailsCount)

        var businessFeature: String?
        val businessFeatureView = findViewById<TextView>(R.id.business_feature)
        // Size (8 sp) and style are reset on every bind. Only one label is shown, in the order
        // MENU, then SERVICES, then PRODUCTS.
        businessFeatureView.textSize = 8f
        businessFeatureView.setTypeface(null, Typeface.NORMAL)
        if (UIUtil.hasRestaurantMenu(business)) {
            businessFeature = "MENU"
            businessFeatureView.text = businessFeature
            businessFeatureView.setVisibility(View.VISIBLE)
        } else if (UIUtil.hasServices(business)) {
            businessFeature = "SERVICES"
            businessFeatureView.text = businessFeature
            businessFeatureView.setVisibility(View.VISIBLE)
        } else if (UIUtil.hasProducts(business)) {
            businessFeature = "PRODUCTS"
            businessFeatureView.text = businessFeature
            businessFeatureView.setVisibility(View.VISIBLE)
        } else {
            businessFeatureView.text = ""
            businessFeatureView.setVisibility(View.GONE)
        }

        val businessSaved = findViewById<View>(R.id.business_saved)
        // The name is hidden while its text and tag change and is shown again after the closed
        // handling. The business_tag lets the layout listener detect that the row now shows
        // another business.
        nameView.setVisibility(View.GONE)
        (nameView as TextView).text = business.name
        nameView.setTag(R.id.business_tag, business)
        findViewById<View>(R.id.business_closed).visibility = View.GONE
        // closed 0 leaves the plain name. Otherwise, a cached business.span is reused. On first
        // display, the suffix waits for a layout pass, because calculateSize needs the measured
        // width.
        if (business.closed != 0) {
            if (business.span == null) {
                val vto = nameView.getViewTreeObserver()
                // The listener removes itself on its first call, so the name is measured and the
                // span cached once per bind.
                vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        nameView.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                        // The row may have been bound to another business since.
                        if (nameView.getTag(R.id.business_tag) !== business) return
                        val width = nameView.getMeasuredWidth()
                        val height = nameView.getMeasuredHeight()
                        // calculateSize sets the name text itself. The returned span is cached on
                        // the business, so later binds take the else branch.
                        business.span = calculateSize(nameView as TextView,
                                business.name, business.closed, findViewById(R.id.business_saved))
                    }
                })
            } else
                (nameView as TextView).text = business.span
        }
        nameView.setVisibility(View.VISIBLE)

        if (!isMapCardView) {
            val menuSnippet = findViewById<View>(R.id.business_snippet)
            var visibility: Int
            // Any non-null menuSnippet is shown after UIUtil.formatMenuSnippet formats it. A null
            // snippet clears the text and hides the view.
            if (business.menuSnippet != null) {
                val spanned = UIUtil.formatMenuSnippet(business.menuSnippet)
                (menuSnippet as TextView).text = spanned
                visibility = View.VISIBLE
            } else {
                (menuSnippet as TextView).text = ""
                visibility = View.GONE
            }
            menuSnippet.visibility = visibility
            val tagline = findViewById<View>(R.id.business_tagline)
            // Only an AdMPL with a non-empty slogan shows a tagline. The smart cast after the
            // is-check lets business.slogan be read directly.
            if (isAdMPL && !TextUtils.isEmpty((business as AdMPL).slogan)) {
                (tagline as TextView).text = business.slogan
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
            tagline.visibility = visibility
            // With n coupons, the count reads "+(n-1)", followed by " deal" when n is 2 and "
            // deals" otherwise; for example, 3 coupons show "+2 deals". The "+2" is bold and 1.2
            // times larger. A single coupon hides the count and shows only the label.
            if (business.coupons != null && business.coupons.size > 0) {
                val couponActionCount = findViewById<TextView>(R.id.business_coupon_action_count)
                if (business.coupons.size > 1) {
                    val countDesc = "+" + (business.coupons.size - 1)
                    val tmpCoupon = countDesc + (if (business.coupons.size == 2) " deal" else " deals")
                    val mCouponSpan = SpannableString(tmpCoupon)
                    mCouponSpan.setSpan(RelativeSizeSpan(1.2f), 0, countDesc.length, 0)
                    mCouponSpan.setSpan(StyleSpan(Typeface.BOLD), 0, countDesc.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    couponActionCount.setText(mCouponSpan)
                    couponActionCount.setVisibility(View.VISIBLE)
                } else couponActionCount.setVisibility(View.GONE)
                val couponLabel = findViewById<TextView>(R.id.business_coupon_action_label)
                // Only the first coupon's title is shown. An empty title falls back to the default
                // view-offer text.
                couponLabel.text = if (TextUtils.isEmpty(business.coupons.get(0).title)) resources.getString(R.string.coupon_desc_view_offer_msg) else business.coupons.get(0).title
                couponLabel.visibility = View.VISIBLE
                findViewById<View>(R.id.business_coupons).visibility = View.VISIBLE
                // Opens the business page scrolled to its coupons, then logs the click.
                findViewById<View>(R.id.business_coupons).setOnClickListener {
                    val intent = BPPIntent(getContext(), BPPUtil.getBPPActivity())
                    intent.setBusiness(business)
                    intent.setAnchorToCoupon(true)
                    (mContext as YPContainerActivity).startActivity(intent)
                    SRPLogging.logCouponsClick(mContext)
                }
            } else {
                findViewById<View>(R.id.business_coupons).visibility = View.GONE
            }

            val btnDirection = findViewById<TextView>(R.id.action_btn_direction)
            // Directions are offered only for mappable businesses. The same flag also hides the
            // distance for non-ad rows.
            if (business.mappable) {
                btnDirection.visibility = View.VISIBLE
                btnDirection.setOnClickListener {
                    SRPLogging.clickToDirectionTracking(mContext, business)
                    (mContext as YPContainerActivity).startActivity(DirectionsIntent(mContext, business))
                }
            } else btnDirection.visibility = View.GONE
            val btnCall = findViewById<TextView>(R.id.business_phone)
            // The button appears for any non-empty phone. clickToCall checks again for telephony
            // support before dialing, but the tracking and analytics calls run either way.
            if (!TextUtils.isEmpty(business.phone)) {
                btnCall.visibility = View.VISIBLE
                btnCall.setOnClickListener {
                    SRPLogging.clickToCallTracking(mContext, business)
                    clickToCall(business)
                    FirebaseAnalyticsHelper.getInstance(mContext!!)!!.eventCallBusiness(business, business.distance, "Click")
                }
            } else btnCall.visibility = View.GONE
            // Each named case shows its action only when features is non-null and the matching
            // flag is set, and otherwise hides the button. The !! on actions means a non-null
            // features must also carry non-null actions. Both movie cases also hide the feature
            // label.
            if (actionType != null) {
                when (actionType) {
                    "" -> {
                        if (business.features != null) {
                            setVisibilityOfActions(business)
                        } else {
                            findViewById<View>(R.id.action_btn_srp).visibility = View.GONE //if no options found, hide the buttons at the bottom
                        }
                    }
                    "movie_times" -> {
                        if (business.features != null) {
                            if (business.features.actions!!.hasMovieTimes) {
                                val showtimesLabel = mContext!!.getString(R.string.see_showtimes)
                                setupActionBaseBtn(R.id.action_btn_srp, "movie_times", showtimesLabel, R.drawable.ic_bpp_showtimes_tickets, business)
                            } else
                                findViewById<View>(R.id.action_btn_srp).visibility = View.GONE
                        } else {
                            findViewById<View>(R.id.action_btn_srp).visibility = View.GONE //if no options found, hide the buttons at the bottom
                        }
                        findViewById<TextView>(R.id.business_feature).visibility = View.GONE
                    }
                    "movie_ticketing" -> {
                        if (business.features == null) { //if no options found, hide the buttons at the bottom
                            findViewById<View>(R.id.action_btn_srp).visibility = View.GONE
                        } else {
                            if (!business.features.actions!!.isMovieTicketing) { //if no options found, hide the buttons at the bottom
                                findViewById<View>(R.id.action_btn_srp).visibility = View.GONE
                            } else {
                                val showTicketsLabel = mContext!!.getString(R.string.buy_movie_ticket_one_line)
                                setupActionBaseBtn(R.id.action_btn_srp, "movie_ticketing", showTicketsLabel, R.drawable.ic_bpp_showtimes_tickets, business)
                            }
                        }
                        findViewById<TextView>(R.id.business_feature).visibility = View.GONE
                    }
                    "scheduling" -> {
                        if (business.features != null) {
                            if (business.features.actions!!.hasScheduling) {
                                val bookLabel = mContext!!.getString(R.string.book_apt_one_line)
                                setupActionBaseBtn(R.id.action_btn_srp, "scheduling", bookLabel, R.drawable.ic_bpp_make_appointment, business)
                            } else
                                findViewById<View>(R.id.action_btn_srp).visibility = View.GONE
                        } else {
                            findViewById<View>(R.id.action_btn_srp).visibility = View.GONE //if no options found, hide the buttons at the bottom
                        }
                    }
                    "reservations" -> {
                        if (business.features != null) {
                            if (business.features.actions!!.reservations) {
                                val tableLabel = mContext!!.getString(R.string.book_table_one_line)
                                setupActionBaseBtn(R.id.action_btn_srp, "reservations", tableLabel, R.drawable.ic_bpp_book_a_table, business)
                            } else
                                findViewById<View>(R.id.action_btn_srp).visibility = View.GONE
                        } else {
                            findViewById<View>(R.id.action_btn_srp).visibility = View.GONE //if no options found, hide the buttons at the bottom
                        }
                    }
                    "order_online" -> {
                        if (business.features != null) {
                            if (business.features.actions!!.orderOnline) {
                                val orderLabel = mContext!!.getString(R.string.order_online_one_line)
                                setupActionBaseBtn(R.id.action_btn_srp, "order_online", orderLabel, R.drawable.ic_bpp_order_online, business)
                            } else
                                findViewById<View>(R.id.action_btn_srp).visibility = View.GONE
                        } else {
                            findViewById<View>(R.id.action_btn_srp).visibility = View.GONE //if no options found, hide the buttons at the bottom
                        }
                    }
                }

            }
        }

        // The add and delete buttons are set as opposites on inMyBook, so exactly one of them is
        // visible. Both carry the business and position in tags, which their listeners read back
        // at tap time.
        val addButton = findViewById<View>(R.id.business_button_add2mybook)
        addButton.setTag(R.id.business_tag, business)
        addButton.setTag(R.id.business_position_tag, position)
        addButton.setVisibility(if (business.inMyBook) View.GONE else View.VISIBLE)
        // The order matters: log, start the add task, close the options, then copy the business to
        // contacts only when the setting is on, a phone exists and contact permission is granted.
        // After that, the action is recorded, analytics is sent and the rate-me prompt may be
        // shown.
        addButton.setOnClickListener { v ->
            val businessObj = v.getTag(R.id.business_tag) as Business
            // Shadows the setData parameter, so the value comes from the tag, which the most
            // recent setData wrote.
            val position = v.getTag(R.id.business_position_tag) as Int
            SRPLogging.loggingAddToMybookClick(mContext, businessObj)
            srpViewImpl!!.runTaskAddToMyBook(businessObj, position)
            setOptionsOpen(false, true)
            if (Data.userSettings().saveToMyBook().get() && !TextUtils.isEmpty(businessObj.phone)) {
                if (AndroidPermissionManager.isContactPermissionEnabled(activity!!)) {
                    BPPUtil.addToContacts(activity, businessObj)
                }
            }
            Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionAddedBusinessToMyBook, true, false)

            FirebaseAnalyticsHelper.getInstance(mContext!!)!!.eventFavoriteBusiness(businessObj)

            /** Show Rate me dialog after adding a business to address book */
            if (RateMeDialogUtil.showRateMeDialog()) {
                srpViewImpl!!.runTaskShowRateMePopup()
            }
        }

        val deleteButton = findViewById<View>(R.id.business_button_delete)
        deleteButton.setTag(R.id.business_tag, business)
        deleteButton.setTag(R.id.business_position_tag, position)
        deleteButton.setVisibility(if (business.inMyBook) View.VISIBLE else View.GONE)
        // The options close before the removal task starts, and logging happens last.
        deleteButton.setOnClickListener { v ->
            setOptionsOpen(false, true)
            val businessObj = v.getTag(R.id.business_tag) as Business
            val position = v.getTag(R.id.business_position_tag) as Int
            srpViewImpl!!.runTaskRemoveFromMyBook(businessObj, position)
            SRPLogging.loggingRemoveMybookClick(mContext, businessObj)
        }

        val swipeListView = findViewById<View>(R.id.business_swipe_list_item)
        // Tapping the front view opens the business page, carrying the search term and menu-search
        // flag from when the tap happens.
        swipeListView.setOnClickListener {
            startBusinessMIP(business)
            SRPLogging.loggingBusinessNameClick(mContext, business, position, false)
        }

        // Overrides any margin the layout gave the name, on every bind.
        calculateNameRightMargin()
    }

    /**
     * Padding, background and overlay are reset first, so the early return for map cards leaves a
     * cleared thumbnail. A business with photos disallowed and no video or 360 id gets the default
     * image. Otherwise, an AdMPL uses its own thumbnail URL, and any other business goes through
     * PhotoUtil.
     */
    private fun setThumbnailPhoto(business: Business) {
        val ypNetworkImageView = findViewById<View>(R.id.business_photo) as YPNetworkImageView
        val thumbOverlay = findViewById<View>(R.id.business_photothumb_overlay) as ImageView
        ypNetworkImageView.setPadding(0, 0, 0, 0)
        ypNetworkImageView.setBackground(null)
        thumbOverlay.visibility = View.GONE
        if (isMapCardView) return
        if (!business.photosDisplayAllowed && business.videoImageUrl == null && business.yp360Id == null) {
            PhotoUtil.setDefaultImage(mContext, business, ypNetworkImageView, thumbOverlay)
        } else if (business is AdMPL) {
            setAdMPLThumbnail(business, ypNetworkImageView, thumbOverlay)
        } else {
            PhotoUtil.setBusinessThumbnail(mContext!!, business, ypNetworkImageView, thumbOverlay)
        }
    }

    /**
     * A thumbnail URL containing "50x50" is requested as "128x128". URLs without that text are
     * used unchanged, and a null or empty URL falls back to the default image.
     */
    private fun setAdMPLThumbnail(business: Business, ypNetworkImageView: YPNetworkImageView, thumbOverlay: ImageView) {
        val imageType = (business as AdMPL).imageType
        val imageUrl = business.thumbnailImage
        val largeImageUrl = imageUrl?.replace("50x50", "128x128")
        if (!TextUtils.isEmpty(largeImageUrl)) {
            ypNetworkImageView.setImageGlideDownload(mContext!!, largeImageUrl)

            val resId: Int
            // Compared ignoring case, "video" gets the video badge and "virtualTour" gets the 360
            // badge. Any other type hides the overlay. An empty type leaves it as
            // setThumbnailPhoto left it, which is hidden.
            if (!TextUtils.isEmpty(imageType)) {
                if (("video".compareTo(imageType!!, ignoreCase = true) == 0)) {
                    resId = R.drawable.ic_thumb_video
                } else if ("virtualTour".compareTo(imageType, ignoreCase = true) == 0) {
                    resId = R.drawable.ic_thumb_yp360
                } else {
                    thumbOverlay.visibility = View.GONE
                    return
                }
                thumbOverlay.setImageResource(resId)
                thumbOverlay.visibility = View.VISIBLE
            }
        } else {
            PhotoUtil.setDefaultImage(mContext, business, ypNetworkImageView, thumbOverlay)
        }
    }

    /**
     * Assumes non-null features and actions. With a website, the order is: scheduling, then the
     * single selected filter when both table and online ordering exist, then reservations, online
     * ordering, and finally the website. For example, with both filters selected, neither filter
     * branch matches and reservations wins. Without a website, the order is: reservations, online
     * ordering, tickets, showtimes, scheduling; otherwise the button is hidden.
     */
    private fun setVisibilityOfActions(business: Business) {
        if (showWebsite) {
            if (business.features.actions!!.hasScheduling) {
                setupActionBaseBtn(R.id.action_btn_srp,
                        "scheduling",
                        mContext!!.getString(R.string.book_apt_one_line),
                        R.drawable.ic_bpp_make_appointment,
                        business)
            } else if (business.features.actions!!.reservations &&
                    business.features.actions!!.orderOnline &&
                    SRPViewImpl.srpSearchParameters!!.mSelectedFilters.containsKey("Order Online") &&
                    !SRPViewImpl.srpSearchParameters!!.mSelectedFilters.containsKey("Book a Table")) {
                //With both actions available, the single selected filter decides which one is shown
                setupActionBaseBtn(R.id.action_btn_srp,
                        "order_online",
                        mContext!!.getString(R.string.order_online_one_line),
                        R.drawable.ic_bpp_order_online,
                        business)
            } else if (business.features.actions!!.reservations &&
                    business.features.actions!!.orderOnline &&
                    SRPViewImpl.srpSearchParameters!!.mSelectedFilters.containsKey("Book a Table") &&
                    !SRPViewImpl.srpSearchParameters!!.mSelectedFilters.containsKey("Order Online")) {
                // The filter checks read SRPViewImpl.srpSearchParameters through !!, so it must be
                // non-null whenever a website, reservations and online ordering all exist
                // together.
                setupActionBaseBtn(R.id.action_btn_srp,
                        "reservations",
                        mContext!!.getString(R.string.book_table_one_line),
                        R.drawable.ic_bpp_book_a_table,
                        business)
            } else if (business.features.actions!!.reservations) {
                setupActionBaseBtn(R.id.action_btn_srp,
                        "reservations",
                        mContext!!.getString(R.string.book_table_one_line),
                        R.drawable.ic_bpp_book_a_table,
                        business)
            } else if (business.features.actions!!.orderOnline) {
                setupActionBaseBtn(R.id.action_btn_srp,
                        "order_online",
                        mContext!!.getString(R.string.order_online_one_line),
                        R.drawable.ic_bpp_order_online,
                        business)
            } else {
                setupActionBaseBtn(R.id.action_btn_srp,
                        "visit_website",
                        mContext!!.getString(R.string.visit_website),
                        R.drawable.ic_external_link,
                        business)
            }
        } else if (business.features.actions!!.reservations &&
                business.features.actions!!.orderOnline) {

            //Book a Table takes precedence over Order Online when both are available

            setupActionBaseBtn(R.id.action_btn_srp,
                    "reservations",
                    mContext!!.getString(R.string.book_table_one_line),
                    R.drawable.ic_bpp_book_a_table,
                    business)

        } else if (business.features.actions!!.reservations) {
            setupActionBaseBtn(R.id.action_btn_srp,
                    "reservations",
                    mContext!!.getString(R.string.book_table_one_line),
                    R.drawable.ic_bpp_book_a_table,
                    business)
        } else if (business.features.actions!!.orderOnline) {
            setupActionBaseBtn(R.id.action_btn_srp,
                    "order_online",
                    mContext!!.getString(R.string.order_online_one_line),
                    R.drawable.ic_bpp_order_online,
                    business)
        } else {
            // The two movie cases only fill these variables and are applied together below.
            // Scheduling is set directly, and an empty orderLabel skips the second call.
            var orderLabel = ""
            var orderAction = ""
            var drawableId = -1

            if (business.features.actions!!.isMovieTicketing) {
                orderLabel = mContext!!.getString(R.string.buy_movie_ticket_one_line)
                orderAction = "movie_ticketing"
                drawableId = R.drawable.ic_bpp_showtimes_tickets
            } else if (business.features.actions!!.hasMovieTimes) {
                orderLabel = mContext!!.getString(R.string.see_showtimes)
                orderAction = "movie_times"
                drawableId = R.drawable.ic_bpp_showtimes_tickets
            } else if (business.features.actions!!.hasScheduling) {
                setupActionBaseBtn(R.id.action_btn_srp,
                        "scheduling",
                        mContext!!.getString(R.string.book_apt_one_line),
                        R.drawable.ic_bpp_make_appointment,
                        business)
            } else {
                findViewById<View>(R.id.action_btn_srp).visibility = View.GONE //if no options found, hide the buttons at the bottom
            }
            if (!TextUtils.isEmpty(orderLabel)) {
                setupActionBaseBtn(R.id.action_btn_srp, orderAction, orderLabel, drawableId, business)
            }
        }
    }

    /**
     * The label passed here later selects the click behaviour in getViewClickListener, so it must
     * be one of the string resources that listener compares against. The action string is only
     * used for logging.
     */
    private fun setupActionBaseBtn(id: Int, action: String, label: String, drawableId: Int, business: Business) {
        val actionBtn: ButtonDrawableAligned = findViewById<View>(id) as ButtonDrawableAligned
        actionBtn.setText(label)
        actionBtn.setSingleLine()
        actionBtn.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0)
        // Puts 6 dp between the left icon and the single-line label.
        actionBtn.setCompoundDrawablePadding(ViewUtil.convertDp(6, mContext!!))
        actionBtn.setVisibility(View.VISIBLE)
        actionBtn.setOnClickListener(getViewClickListener(label, action, business))
    }

    private fun clickToCall(business: Business) {
        if (!TextUtils.isEmpty(business.phone) && AppUtil.isTelephonyServiceEnabled(mContext!!)) {
            (mContext as YPContainerActivity).startActivity(AppUtil.getPhoneCallIntent(business.phone))

            Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionCalledBusiness, true, false)
        }
    }

    /**
     * Dispatches on the label text, not on the action. Website opening relies on
     * description.website being non-null, which showWebsite guaranteed. Order-online and
     * appointment URLs are read through !!. The click is logged after any branch, even when no
     * label matched.
     */
    private fun getViewClickListener(actionLabel: String, action: String, business: Business): View.OnClickListener {
        return View.OnClickListener {
            if (actionLabel == mContext!!.getString(R.string.visit_website)) {

                startWebActivity(mContext!!, business.name, business.description.website!!)
            } else if (actionLabel == mContext!!.getString(R.string.book_table_one_line)) {
                // Only the book-table branch checks features and the reservations flag again. It
                // records a booked-table user action only when the web view is actually started.
                if (business.features != null) {
                    if (business.features.actions!!.reservations) {
                        //handle the reservations stuff
                        startWebActivity(mContext!!, mContext!!.getString(R.string.book_table_one_line), business.features.actions!!.reservationURL!!)
                        Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionBookedTable, true, false)
                    }
                }
            } else if (actionLabel == mContext!!.getString(R.string.order_online_one_line)) {
                startWebActivity(mContext!!, mContext!!.getString(R.string.order_online_one_line), business.features.actions!!.orderOnlineURL!!)
            } else if (actionLabel == mContext!!.getString(R.string.book_appointment_one_line) ||
                    actionLabel == mContext!!.getString(R.string.book_apt_one_line)) {
                startWebActivity(mContext!!, mContext!!.getString(R.string.book_appointment_one_line), business.features.actions!!.schedulingURL!!)
            } else if (actionLabel == mContext!!.getString(R.string.buy_movie_ticket_one_line)
                    || actionLabel == mContext!!.getString(R.string.see_showtimes)) {
                // Both the tickets and the showtimes labels open the showtimes screen. Ticketing
                // is enabled only when features says so, and a null features turns it off.
                val showtimesIntent = ShowtimesIntent(mContext!!)
                showtimesIntent.setBusiness(business)

                if (business.features != null) {
                    showtimesIntent.setTicketingEnabled(business.features.actions!!.isMovieTicketing)
                } else {
                    showtimesIntent.setTicketingEnabled(false)
                }

                (mContext as YPContainerActivity).startActivity(showtimesIntent)
            }

            SRPLogging.loggingActionBaseButtonClick(mContext, action, business)
        }
    }

    /**
     * Sets a fixed 16 dp right margin on the name. The layout params must be MarginLayoutParams
     * for the cast to succeed.
     */
    private fun calculateNameRightMargin() {
        //calculate it exactly based on the views
        val size = ViewUtil.convertDp(16, mContext!!)
        val businessName = findViewById<View>(R.id.business_name)
        (businessName.layoutParams as ViewGroup.MarginLayoutParams).rightMargin = size
    }

    /**
     * The suffix comes from closed, and the whole name-plus-suffix is measured with the view's own
     * paint. The layout params must be RelativeLayout.LayoutParams, and the view must already be
     * measured, which is why setData calls this from a global-layout listener.
     */
    fun calculateSize(tv: TextView, value: String, closed: Int, viewSaved: View): SpannableString {

        // 12: coming soon, 13: moved, any other state: closed
        val msg = when (closed) {
            12 -> "... - COMING SOON"

            13 -> "... - MOVED"

            else -> {
                "... - CLOSED"
            }
        }

        val llp = tv.layoutParams as RelativeLayout.LayoutParams
        val ml = llp.leftMargin
        val mr = llp.rightMargin
        val pl = tv.paddingStart
        val pr = tv.paddingEnd
        // The space left for text is the measured width minus padding and margins. For example, a
        // measured width of 600 with padding 10 and 10 and margins 20 and 0 leaves 560.
        val width = tv.measuredWidth - (pl + pr + ml + mr)

        val length = msg.length + value.length
        val bounds = Rect()
        tv.paint.getTextBounds(value + msg, 0, value.length + msg.length, bounds)
        val tvWidth = bounds.width()
        val numberOfCharFit: Int
        var numberOfCharToBeUsed: Int
        // Truncation uses the average glyph width. For a 30-character name with "... - CLOSED" (12
        // characters), a bounds width of 840 gives 20 px per character. Then 560 / 20 fits 28
        // characters, so 16 of the name remain. All of these are integer divisions.
        if (tvWidth > width) {
            val eachCharWidth = tvWidth / (value.length + msg.length)

            numberOfCharFit = width / eachCharWidth
            numberOfCharToBeUsed = numberOfCharFit - msg.length

            // When the suffix alone is wider than the space, the name is cut to at most 5
            // characters instead of a negative count.
            if (numberOfCharToBeUsed < 0) numberOfCharToBeUsed = minOf(5, value.length)

        } else {
            // When the text fits, numberOfCharFit equals the total length, so the untruncated
            // branch below is taken.
            numberOfCharFit = length
            numberOfCharToBeUsed = value.length
        }

        val tmp: SpannableString
        // The name part uses the list's name colour. The suffix is bold and green for coming soon,
        // and red for moved or closed. Only the coming-soon case also stores the span as the
        // view's untyped tag.
        when (closed) {
            12 -> {
                if (numberOfCharFit < length) {
                    val valueUsed = value.substring(0, numberOfCharToBeUsed)
                    val finalV = "$valueUsed... - COMING SOON"
                    tmp = SpannableString(finalV)

                    // In the truncated form, the first valueUsed.length + 3 characters are the
                    // kept name plus its three dots. For example, 16 kept characters give name
                    // colour over 0 to 19 and the suffix styling from 19 to the end.
                    tmp.setSpan(ForegroundColorSpan(ContextCompat.getColor(mContext!!, R.color.srp_list_view_biz_name_text)),
                            0, valueUsed.length + 3, 0)
                    tmp.setSpan(ForegroundColorSpan(ContextCompat.getColor(mContext!!, R.color.helpful_btn_green)),
                            valueUsed.length + 3, finalV.length, 0)
                    tmp.setSpan(StyleSpan(Typeface.BOLD), valueUsed.length + 3, finalV.length, 0)
                } else {
                    val sb = "$value - COMING SOON"
                    tmp = SpannableString(sb)

                    // In the untruncated form, no dots are added. The suffix colour and bold start
                    // at value.length, so they also cover the " - " separator.
                    tmp.setSpan(ForegroundColorSpan(ContextCompat.getColor(mContext!!, R.color.srp_list_view_biz_name_text)),
                            0, value.length + 3, 0)
                    tmp.setSpan(ForegroundColorSpan(ContextCompat.getColor(mContext!!, R.color.helpful_btn_green)),
                            value.length, sb.length, 0)
                    tmp.setSpan(StyleSpan(Typeface.BOLD), value.length, sb.length, 0)
                }
                tv.text = tmp
                tv.tag = tmp
            }

            13 -> {
                if (numberOfCharFit < length) {

                    val valueUsed = value.substring(0, numberOfCharToBeUsed)
                    val finalV = "$valueUsed... - MOVED"
                    tmp = SpannableString(finalV)

                    tmp.setSpan(ForegroundColorSpan(ContextCompat.getColor(mContext!!, R.color.srp_list_view_biz_name_text)),
                            0, valueUsed.length + 3, 0)
                    tmp.setSpan(ForegroundColorSpan(ContextCompat.getColor(mContext!!, R.color.close_red_color)),
                            valueUsed.length + 3, finalV.length, 0)
                    tmp.setSpan(StyleSpan(Typeface.BOLD), valueUsed.length + 3, finalV.length, 0)
                } else {
                    val closedMsg = "$value - MOVED"

                    tmp = SpannableString(closedMsg)
                    tmp.setSpan(ForegroundColorSpan(ContextCompat.getColor(mContext!!, R.color.srp_list_view_biz_name_text)),
                            0, value.length + 3, 0)
                    tmp.setSpan(ForegroundColorSpan(ContextCompat.getColor(mContext!!, R.color.close_red_color)),
                            value.length, closedMsg.length, 0)
                    tmp.setSpan(StyleSpan(Typeface.BOLD), value.length, closedMsg.length, 0)
                }
                tv.text = tmp
            }
            else -> {

                if (numberOfCharFit < length) {
                    val valueUsed = value.substring(0, numberOfCharToBeUsed)
                    val finalV = "$valueUsed... - CLOSED"
                    tmp = SpannableString(finalV)

                    tmp.setSpan(ForegroundColorSpan(ContextCompat.getColor(mContext!!, R.color.srp_list_view_biz_name_text)),
                            0, valueUsed.length + 3, 0)
                    tmp.setSpan(ForegroundColorSpan(ContextCompat.getColor(mContext!!, R.color.close_red_color)),
                            valueUsed.length + 3, finalV.length, 0)
                    tmp.setSpan(StyleSpan(Typeface.BOLD), valueUsed.length + 3, finalV.length, 0)

                } else {
                    val closedMsg = "$value - CLOSED"

                    tmp = SpannableString(closedMsg)
                    tmp.setSpan(ForegroundColorSpan(ContextCompat.getColor(mContext!!, R.color.srp_list_view_biz_name_text)),
                            0, value.length + 3, 0)
                    tmp.setSpan(ForegroundColorSpan(ContextCompat.getColor(mContext!!, R.color.close_red_color)),
                            value.length, closedMsg.length, 0)
                    tmp.setSpan(StyleSpan(Typeface.BOLD), value.length, closedMsg.length, 0)
                }
                tv.text = tmp
            }
        }
        return tmp
    }

    /**
     * Hides the container only when no rating items were counted.
     */
    private fun decideContainerVisibility(id: Int, detailsCount: Int) {
        val container = findViewById<View>(id)
        container.visibility = if (detailsCount == 0) View.GONE else View.VISIBLE
    }

    /**
     * Read at tap time by startBusinessMIP, which passes it to the business page together with the
     * search term.
     */
    fun setMenuSearch(menuSearch: Boolean) {
        isMenuSearch = menuSearch
    }

    fun setSearchTerm(mSearchTerm: String?) {
        this.mSearchTerm = mSearchTerm
    }

    fun setSupportFragmentManager(mSupportFragmentManager: FragmentManager?) {
        this.mSupportFragmentManager = mSupportFragmentManager
    }

    fun setChainSearchRadius(chainSearchRadius: String?) {
        this.mChainSearchRadius = chainSearchRadius
    }

    /**
     * The intent is built with the given context, but it is always started through mContext cast
     * to YPContainerActivity.
     */
    private fun startWebActivity(context: Context, title: String, url: String) {
        val orderIntent = WebViewIntent(context)
        orderIntent.setTitle(title)
        orderIntent.setUrl(url)
        (mContext as YPContainerActivity).startActivity(orderIntent)
    }

    /**
     * Gives true only when both the description and its website are non-null. An empty website
     * string still counts as available.
     */
    private fun isWebsiteAvailable(business: Business): Boolean {
        val description = business.description
        return description != null && description.website != null
    }

    /**
     * Always opens the activity chosen by BPPUtil.getBPPActivity, passing the business, the search
     * term and the menu-search flag.
     */
    private fun startBusinessMIP(business: Business) {
        val businessIntent = BPPIntent(mContext, BPPUtil.getBPPActivity())
        businessIntent.setBusiness(business)
        businessIntent.setSearchTerm(mSearchTerm, isMenuSearch)
        (mContext as YPContainerActivity).startActivity(businessIntent)

    }

    /**
     * Each row creates its own SRPViewImpl in init, and both MyBook buttons run their tasks on it.
     */
    fun getSrpViewImpl(): SRPViewImpl? {
        return srpViewImpl
    }

    /**
     * The unconstrained measure (measure(0, 0)) gives the text's natural width. Text narrower than
     * half the screen is returned unchanged. Otherwise: cut at the second comma if it lies within
     * 35 characters; else at the first comma if it lies between 26 and 35; else, if longer than
     * 35, at the first space from index 25; else at 35.
     */
    private fun adjustCategoryTextLength(v: View?, categories: String?): String? {
        var categories = categories!!
        val tv = v as TextView

        // Briefly sets the full text so it can be measured. setData overwrites it with the final,
        // comma-replaced text.
        tv.text = categories
        tv.measure(0, 0)
        val textWidth = tv.measuredWidth

        val available_width = ViewUtil.getScreenWidth().toLong()


        if (v.measuredWidth > 0 && v.measuredWidth.toLong() < available_width / 2) {
            return categories
        }


        var count = 0
        var sub = 35
        var commaIndex = categories.indexOf(",", count)
        val commaIndex1 = if (commaIndex > 0) categories.indexOf(",", commaIndex + 1) else -1
        if (commaIndex >= 1 || categories.length > sub) {

            // Example: "Restaurants,Pizza,Italian,Delivery" has its second comma at 17, so it
            // becomes "Restaurants,Pizza", which setData shows as "Restaurants |Pizza". A string
            // of 35 or fewer characters whose only comma lies at 25 or earlier matches no branch
            // and is returned whole.
            if (commaIndex1 > 0 && commaIndex1 <= sub) {
                categories = categories.substring(count, commaIndex1)
            } else if (commaIndex > 25 && commaIndex <= sub) {
                categories = categories.substring(count, commaIndex)
            } else if (categories.length > sub && categories.indexOf(" ", 25) > 0) {
                commaIndex = categories.indexOf(" ", 25)
                categories = categories.substring(count, commaIndex)
            } else if (categories.length > sub) {
                categories = categories.substring(count, sub)
            }
        }
        return categories
    }

}
