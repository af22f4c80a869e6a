/*
 * One featured coupon card: the constructor inflates its layout into this RelativeLayout, and
 * setData fills it from a BusinessCoupon. It sets the image, an expiry badge, the title with any
 * discount, the business name, the city and state, and the price row. Each optional part is shown
 * or hidden explicitly on every call, so binding the same card again reflects the new coupon.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.graphics.Paint
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.BusinessCoupon
import com.pelnonix.android.ypmobile.util.ImageLoadingUtil
import com.pelnonix.android.ypmobile.util.UIUtil

class CouponHorizontalListItem(context: Context): RelativeLayout(context) {

    private var mContext: Context? = null

    init {
        init(context)
    }

    private fun init(context: Context) {
        mContext = context
        inflate(context, R.layout.listitem_coupon_featured, this)
        ViewUtil.adjustTextViewMargins(this)
    }

    fun setData(coupon: BusinessCoupon) {

        if (!TextUtils.isEmpty(coupon.imageUrl)) {
            val couponImage = findViewById<ImageView>(R.id.coupon_image)
            // Padding is cleared for a loaded photo and set to 10dp around the placeholder, so
            // each branch overrides whatever the other left behind.
            couponImage.setPadding(0, 0, 0, 0)
            ImageLoadingUtil.instance.setGlideImageCenterCrop(mContext, coupon.imageUrl, couponImage)
        } else {
            val couponImage = findViewById<ImageView>(R.id.coupon_image)
            var defaultImagePadding = ViewUtil.convertDp(10, context)
            couponImage.setPadding(defaultImagePadding, defaultImagePadding,
                    defaultImagePadding, defaultImagePadding)
            couponImage.setImageDrawable(ResourcesCompat.getDrawable(context.resources,
                    R.drawable.ic_default_coupon_image, null))

        }

        //Coupon expiry label on image overlay
        val couponExpiringLabel = findViewById<TextView>(R.id.coupon_image_overlay)
        val daysToExpire = UIUtil.getNumDaysToExpire(coupon)
        // Days 1 to 10 give a countdown: 1 gives "Expiring in 1 day" and 5 gives "Expiring in 5
        // days". A value of 0 reads "Expiring today" and -1 reads "Expired". Any other value, such
        // as 11 or -2, hides the label.
        if(1<=daysToExpire && daysToExpire<11) {
            val daysLabel = if(daysToExpire == 1) {"day"} else {"days"}
            couponExpiringLabel.text = String.format("Expiring in %s " +daysLabel, daysToExpire)
            couponExpiringLabel.visibility = View.VISIBLE
        } else if (daysToExpire == 0) {
            couponExpiringLabel.text = "Expiring today"
            couponExpiringLabel.visibility = View.VISIBLE
        } else if (daysToExpire == -1) {
            couponExpiringLabel.text = "Expired"
            couponExpiringLabel.visibility = View.VISIBLE
        } else {
            couponExpiringLabel.visibility = View.GONE
        }

        val couponTitle = findViewById<View>(R.id.coupon_title)
        val title: CharSequence = if(coupon.title != null)
            // Any failure while converting the HTML leaves the title blank rather than stopping
            // the bind.
            try {
                val html = UIUtil.handleHtml(coupon.title!!)
                Html.fromHtml(html)
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        else {
            ""
        }

        // The percent sign is passed as an argument because a bare % in the format string would
        // start a format specifier. A discount of 25 and the title "Oil change" give "25% off -
        // Oil change".
        if (coupon.discountPercentage != null) {
            (couponTitle as TextView).text = String.format("%s%s off - %s",
                    coupon.discountPercentage,
                    "%", title)
        } else {
            (couponTitle as TextView).text = title
        }

        val businessName = findViewById<View>(R.id.business_name)
        (businessName as TextView).text = coupon.name

        // Only city and state are passed; the first and last parts are null.
        val address = UIUtil.formatAddress(null,
                coupon.city, coupon.state, null)

        val businessAddress = findViewById<View>(R.id.business_address)
        (businessAddress as TextView).text = address

        // Estimated price present: show it crossed out next to the discounted price
        if (coupon.estimatedDollars != 0.0 && coupon.discountPriceDollars != null) {
            findViewById<View>(R.id.price_layout).visibility = View.VISIBLE

            val crossedPriceView = findViewById<TextView>(R.id.coupon_crossed_price)
            var price = UIUtil.formatCouponPrice(coupon.estimatedDollars!!)
            crossedPriceView.text = String.format("\$%s", price)
            // Adds strike-through to the existing paint flags without clearing the others.
            crossedPriceView.paintFlags = crossedPriceView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            crossedPriceView.visibility = View.VISIBLE

            val couponPriceView = findViewById<TextView>(R.id.coupon_price)
            price = UIUtil.formatCouponPrice(coupon.discountPriceDollars)
            couponPriceView.text = String.format("\$%s", price)
            couponPriceView.visibility = View.VISIBLE

            // No estimated price: show only the discounted price
        } else if (coupon.estimatedDollars == 0.0 && coupon.discountPriceDollars != null) {
            findViewById<View>(R.id.price_layout).visibility = View.VISIBLE

            val crossedPriceView = findViewById<View>(R.id.coupon_crossed_price)
            // Hidden explicitly, since a previous bind may have shown it.
            crossedPriceView.visibility = View.GONE

            val couponPriceView = findViewById<TextView>(R.id.coupon_price)
            var price = UIUtil.formatCouponPrice(coupon.discountPriceDollars)
            couponPriceView.text = String.format("\$%s", price)
            couponPriceView.visibility = View.VISIBLE
        } else {
            // Without a discounted price the whole price row is hidden, whatever estimatedDollars
            // holds.
            findViewById<View>(R.id.price_layout).visibility = View.GONE
        }

        val offerGroupView = findViewById<TextView>(R.id.coupon_offers_options)
    }
}
