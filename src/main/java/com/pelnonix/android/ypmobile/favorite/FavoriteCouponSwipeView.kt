/*
 * Shows a business's first coupon as a swipeable list row with an options panel behind it. `init`
 * inflates the coupon layout as the swiped view and the favorite-business options layout (with its
 * notes button hidden) as the panel behind it, over a red rounded background. `onFling` and
 * `onScroll` are overridden to report gestures as not handled. `setData` then fills the row from
 * one `Business` in a fixed sequence: image, expiry overlay, title, business name and city/state,
 * distance, price and extra-options label. Most of these blocks set both the visible and the
 * hidden state of their views.
 */
package com.pelnonix.android.ypmobile.favorite

import android.content.Context
import android.graphics.Paint
import android.text.Html
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.util.ImageLoadingUtil
import com.pelnonix.android.ypmobile.util.UIUtil
import com.pelnonix.android.ypmobile.view.SwipeOptionsView

class FavoriteCouponSwipeView : SwipeOptionsView {
    private lateinit var mContext: Context
    var mSwipeView: View? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    private fun init(context: Context) {
        mContext = context
        mSwipeView = inflate(context, R.layout.listitem_coupon, null)
        val optionsView = inflate(context, R.layout.listitem_favorite_business_options, null)
        optionsView.findViewById<View>(R.id.favorite_business_button_notes).visibility = View.GONE
        background = ResourcesCompat.getDrawable(context.resources, R.drawable.bg_round_rect_red_6pt, null)
        // Both inflated views are handed to the `SwipeOptionsView` base class, which owns the
        // swipe behavior.
        setSwipeView(mSwipeView!!)
        setOptionsView(optionsView)
    }

    /**
     * Returning false from both gesture callbacks reports the fling or scroll as not consumed by
     * this override.
     */
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return false
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return false
    }

    fun setData(business: Business) {
        // Only the first coupon is displayed, so the business must carry at least one coupon.
        val coupon = business.coupons[0]
        // Image
        var hasImage = false
        // The remote image is loaded only when the URL is non-empty and the source code is neither
        // "YPC" nor "CS"; every other case falls through to the bundled default image below.
        if (!TextUtils.isEmpty(coupon.imageUrl) && coupon.sourceCode != "YPC" && coupon.sourceCode != "CS") {
            findViewById<View>(R.id.default_coupon_image).visibility = View.GONE
            val couponImg = findViewById<ImageView>(R.id.coupon_image)
            couponImg.visibility = View.VISIBLE
            ImageLoadingUtil.instance.setGlideImageCenterCrop(mContext, coupon.imageUrl, couponImg)
            hasImage = true
        }
        if (!hasImage) {
            val defaultCouponImage = findViewById<ImageView>(R.id.default_coupon_image)
            defaultCouponImage.visibility = View.VISIBLE
            defaultCouponImage.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.drawable.ic_default_coupon_image, null))
            findViewById<View>(R.id.coupon_image).visibility = View.GONE
        }

        // Expiration Date
        val numDaysToExpire: Int = UIUtil.getNumDaysToExpire(coupon)
        val image_overlay = findViewById<TextView>(R.id.coupon_image_overlay)
        // Example: 1 gives "Expiring in 1 day" and 5 gives "Expiring in 5 days", while 0 gives
        // "Expiring today" and -1 gives "Expired". Any other value, such as 11 or -2, hides the
        // overlay.
        if (numDaysToExpire > 0 && numDaysToExpire <= 10) {
            val text: String?
            text = if (numDaysToExpire == 1) {
                String.format("Expiring in %s day", numDaysToExpire)
            } else {
                String.format("Expiring in %s days", numDaysToExpire)
            }
            image_overlay.text = text
            image_overlay.visibility = View.VISIBLE
        } else if (numDaysToExpire == 0) {
            image_overlay.text = "Expiring today"
            image_overlay.visibility = View.VISIBLE
        } else if (numDaysToExpire == -1) {
            image_overlay.text = "Expired"
            image_overlay.visibility = View.VISIBLE
        } else {
            image_overlay.visibility = View.GONE
        }

        // Coupon Title
        var titleText: CharSequence?
        titleText = if (coupon.title != null) {
            try {
                // The title is pre-processed by `UIUtil.handleHtml` and then parsed as HTML. A
                // parse exception leaves an empty title, which the fallback further down replaces.
                Html.fromHtml(UIUtil.handleHtml(coupon.title!!))
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        } else {
            ""
        }
        val couponTitle = findViewById<View>(R.id.coupon_title) as TextView
        // If there is a discount percentage and it is worth some money (like $0.10 or $1) or
        // discount amount is not zero, then show title with discount
        var showedDetailedTitle = false
        // The percent sign is passed as a format argument rather than written into the pattern.
        // Example: discountPercentage "20" with title "Oil change" becomes "20% off - Oil change".
        if (coupon.discountPercentage != null && (coupon.estimatedDollars!! > 0.0 || !TextUtils.isEmpty(coupon.discountPriceDollars))) {
            titleText = String.format("%s%s off - %s", coupon.discountPercentage, "%", titleText)
            showedDetailedTitle = true
        }
        // If we didn't show anything with discounts show our fallback value
        if (!showedDetailedTitle) {
            // An empty title with no discount prefix is replaced by the `coupon_view_offer` string
            // resource.
            titleText = if (TextUtils.isEmpty(titleText)) {
                resources.getString(R.string.coupon_view_offer)
            } else {
                titleText
            }
        }
        couponTitle.text = titleText

        // Business Title
        val businessName: TextView = findViewById(R.id.business_name)
        // Only city and state feed the address line; the first and last arguments are passed as
        // null.
        businessName.text = business.name

        // Business Address
        val businessAddress: String?
        businessAddress = UIUtil.formatAddress(null,business.city,business.state,null)
        val businessCity = findViewById<TextView>(R.id.business_address)
        businessCity.text = businessAddress

        // Distance
        if (coupon.distance > 0) {
            val couponDistance = findViewById<TextView>(R.id.coupon_distance_miles)
            couponDistance.text = UIUtil.formatDistance(coupon.distance)
            couponDistance.visibility = View.VISIBLE
            findViewById<View>(R.id.price_layout).visibility = View.VISIBLE
        }

        // Price
        if (coupon.estimatedDollars != 0.0 && !TextUtils.isEmpty(coupon.discountPriceDollars)) {
            findViewById<View>(R.id.price_layout).visibility = View.VISIBLE
            val crossedPrice = findViewById<TextView>(R.id.coupon_crossed_price)
            crossedPrice.text = String.format("$%s", UIUtil.formatCouponPrice(coupon.estimatedDollars!!))
            // OR-ing in the strike-through flag keeps the paint flags the view already has.
            crossedPrice.paintFlags = crossedPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            crossedPrice.visibility = View.VISIBLE
            val price = findViewById<TextView>(R.id.coupon_price)
            price.text = String.format("$%s", UIUtil.formatCouponPrice(coupon.discountPriceDollars))
            price.visibility = View.VISIBLE
        } else if (coupon.estimatedDollars == 0.0 && !TextUtils.isEmpty(coupon.discountPriceDollars)) {
            findViewById<View>(R.id.price_layout).visibility = View.VISIBLE
            findViewById<View>(R.id.coupon_crossed_price).visibility = View.GONE
            val price = findViewById<TextView>(R.id.coupon_price)
            price.text = String.format("$%s", UIUtil.formatCouponPrice(coupon.discountPriceDollars))
            price.visibility = View.VISIBLE
        } else if (coupon.estimatedDollars == 0.0 && !TextUtils.isEmpty(coupon.discountPercentage)) {
            findViewById<View>(R.id.price_layout).visibility = View.VISIBLE
            findViewById<View>(R.id.coupon_crossed_price).visibility = View.GONE
            val price = findViewById<TextView>(R.id.coupon_price)
            price.text = String.format("%s%s Off", coupon.discountPercentage, "%")
            price.visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.coupon_crossed_price).visibility = View.GONE
            findViewById<View>(R.id.coupon_price).visibility = View.GONE
            // with a distance but no price, the container stays visible for the distance view
            if (coupon.distance == 0.0) {
                findViewById<View>(R.id.price_layout).visibility = View.GONE
            }
        }

        // Coupon Options
        val couponOptions = findViewById<TextView>(R.id.coupon_offers_options)
        // The label counts options beyond the first, so 3 options format the `coupon_more_options`
        // string with 2. With exactly 2 options the count is 1, and the last character of the
        // formatted text is removed.
        if (coupon.couponOptions != null && coupon.couponOptions!!.size > 1) {
            val buttonTitle: String = resources.getString(R.string.coupon_more_options)
            var buttonText: String = String.format(buttonTitle, coupon.couponOptions!!.size - 1)
            if (coupon.couponOptions!!.size == 2) {
                buttonText = buttonText.substring(0, buttonText.length - 1)
            }
            couponOptions.text = buttonText
            couponOptions.visibility = View.VISIBLE
        } else {
            couponOptions.visibility = View.GONE
        }
    }
}
