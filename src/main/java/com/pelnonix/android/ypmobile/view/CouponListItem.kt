/*
 * Binds one BusinessCoupon into an inflated coupon row. setData picks a stock or remote image, an
 * expiry badge, a title, a city/state line with an optional distance, and a price block, then sets
 * the options marker. Both constructors run init first, because setData finds every view by id
 * inside the layout that init inflates.
 */
package com.pelnonix.android.ypmobile.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Paint
import android.text.Html
import android.text.TextUtils
import android.util.AttributeSet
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

class CouponListItem : RelativeLayout {
    /**
     * Kept only for the image loader. The rest of the class calls getContext(), which returns the
     * same context that was passed to the super constructor.
     */
    private lateinit var mContext: Context

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        init(context)
    }

    /**
     * The layout is inflated with this view as its parent, so its children become children of this
     * row and setData can reach them by id.
     */
    private fun init(context: Context) {
        mContext = context
        View.inflate(context, R.layout.listitem_coupon, this)
        ViewUtil.adjustTextViewMargins(this)
    }

    @SuppressLint("SetTextI18n")
    fun setData(coupon: BusinessCoupon) {
        // The stock drawable with 10dp padding is used when there is no image URL or when the
        // source code is "YPC" or "CS". Otherwise the remote image is center-cropped with no
        // padding. Each branch hides the other image view, so only one of them shows.
        if (TextUtils.isEmpty(coupon.imageUrl) || coupon.sourceCode.equals("YPC") || coupon.sourceCode.equals("CS")) {
            val defaultCouponImage: ImageView = findViewById<ImageView>(R.id.default_coupon_image)
            val padding: Int = ViewUtil.convertDp(10, getContext())
            defaultCouponImage.setPadding(padding, padding, padding, padding)
            defaultCouponImage.setVisibility(VISIBLE)
            defaultCouponImage.setImageDrawable(
                ResourcesCompat.getDrawable(
                    getContext().getResources(),
                    R.drawable.ic_default_coupon_image,
                    null
                )
            )
            findViewById<View>(R.id.coupon_image).setVisibility(View.GONE)
        } else {
            findViewById<View>(R.id.default_coupon_image).setVisibility(View.GONE)

            val imageView: ImageView = findViewById<ImageView>(R.id.coupon_image)
            imageView.setPadding(0, 0, 0, 0)
            imageView.setVisibility(VISIBLE)
            ImageLoadingUtil.instance.setGlideImageCenterCrop(mContext, coupon.imageUrl, imageView)
        }

        val couponImageOverlay: TextView = findViewById<TextView>(R.id.coupon_image_overlay)
        // Traced badge cases: 0 gives "Expiring today" and -1 gives "Expired". 1 gives "Expiring
        // in 1 day", and 2 to 10 give "Expiring in N days". Any value below -1 or above 10 hides
        // the badge.
        val numDaysToExpire: Int = UIUtil.getNumDaysToExpire(coupon)
        if (numDaysToExpire <= 0 || numDaysToExpire > 10) {
            if (numDaysToExpire == 0) {
                couponImageOverlay.setText("Expiring today")
                couponImageOverlay.setVisibility(VISIBLE)
            } else {
                if (numDaysToExpire != -1) {
                    couponImageOverlay.setVisibility(GONE)
                } else {
                    couponImageOverlay.setText("Expired")
                    couponImageOverlay.setVisibility(VISIBLE)
                }
            }
        } else if (numDaysToExpire == 1) {
            couponImageOverlay.setText(String.format("Expiring in %s day", numDaysToExpire))
            couponImageOverlay.setVisibility(VISIBLE)
        } else {
            couponImageOverlay.setText(String.format("Expiring in %s days", numDaysToExpire))
            couponImageOverlay.setVisibility(VISIBLE)
        }

        val name: TextView = findViewById<TextView>(R.id.coupon_title)
        // The title stays empty when coupon.title is null or when parsing throws. In that case the
        // name falls back to the coupon_view_offer string unless the discount branch applies.
        var title: CharSequence = ""
        if (coupon.title != null) {
            try {
                title = Html.fromHtml(UIUtil.handleHtml(coupon.title!!))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // A percentage together with a positive estimate or a discount price gives, for
        // discountPercentage "25", a name such as "25% off - Oil change". The percent sign is
        // passed as an argument, so the format string needs no escaped percent.
        if (coupon.discountPercentage != null && (coupon.estimatedDollars!! > 0.0 || !TextUtils.isEmpty(
                coupon.discountPriceDollars
            ))
        ) {
            name.setText(String.format("%s%s off - %s", coupon.discountPercentage, "%", title))
        } else if (TextUtils.isEmpty(title)) {
            name.setText(getResources().getString(R.string.coupon_view_offer))
        } else {
            name.setText(title)
        }

        (findViewById<TextView>(R.id.business_name)).setText(coupon.name)
        // Only city and state are formatted. When the result is empty, the address text and the
        // distance are left as they were.
        val address: String = UIUtil.formatAddress(null, coupon.city, coupon.state, null)
        if (!TextUtils.isEmpty(address)) {
            (findViewById<TextView>(R.id.business_address)).setText(address)
            // price_layout is made visible together with the distance. That is why the no-price
            // branch below hides it only when distance is 0.0.
            if (coupon.distance > 0.0) {
                val distance: TextView = findViewById<TextView>(R.id.coupon_distance_miles)
                distance.setText("|  " + UIUtil.formatDistance(coupon.distance))
                distance.setVisibility(VISIBLE)
                findViewById<View>(R.id.price_layout).setVisibility(VISIBLE)
            }
        }
        // Traced price cases: an estimate of 0.0 with discount "29.99" shows only "$" plus the
        // formatted discount. An estimate of 0.0 with no discount price but percentage "25" shows
        // "25% Off". A nonzero estimate with a discount price goes to the else branch. Any other
        // case hides both price views.
        if (coupon.estimatedDollars == 0.0 || TextUtils.isEmpty(coupon.discountPriceDollars)) {
            if (coupon.estimatedDollars == 0.0 && !TextUtils.isEmpty(coupon.discountPriceDollars)) {
                findViewById<View>(R.id.price_layout).setVisibility(VISIBLE)
                findViewById<View>(R.id.coupon_crossed_price).setVisibility(View.GONE)
                val withDiscount: TextView = findViewById<TextView>(R.id.coupon_price)
                withDiscount.setText(
                    String.format(
                        "$%s",
                        UIUtil.formatCouponPrice(coupon.discountPriceDollars)
                    )
                )
                withDiscount.setVisibility(VISIBLE)
            } else if (coupon.estimatedDollars == 0.0 && !TextUtils.isEmpty(
                    coupon.discountPercentage
                )
            ) {
                findViewById<View>(R.id.price_layout).setVisibility(VISIBLE)
                findViewById<View>(R.id.coupon_crossed_price).setVisibility(View.GONE)
                val percentOff: TextView = findViewById<TextView>(R.id.coupon_price)
                percentOff.setText(String.format("%s%s Off", coupon.discountPercentage, "%"))
                percentOff.setVisibility(VISIBLE)
            } else {
                findViewById<View>(R.id.coupon_crossed_price).setVisibility(View.GONE)
                findViewById<View>(R.id.coupon_price).setVisibility(View.GONE)
                if (coupon.distance == 0.0) {
                    findViewById<View>(R.id.price_layout).setVisibility(View.GONE)
                }
            }
        } else {
            // For example, an estimate of 40.0 with discount "29.99" shows both formatted values
            // with a "$" prefix, and the 40.0 is struck through. In "$%s" the dollar sign is
            // literal, not a Kotlin template.
            findViewById<View>(R.id.price_layout).setVisibility(VISIBLE)
            val sales: TextView = findViewById<TextView>(R.id.coupon_crossed_price)
            sales.setText(
                String.format(
                    "$%s",
                    UIUtil.formatCouponPrice(coupon.estimatedDollars!!)
                )
            )
            // Strike through the original price
            sales.setPaintFlags(sales.getPaintFlags() or Paint.STRIKE_THRU_TEXT_FLAG)
            sales.setVisibility(VISIBLE)
            val withDiscount: TextView = findViewById<TextView>(R.id.coupon_price)
            withDiscount.setText(
                String.format(
                    "$%s",
                    UIUtil.formatCouponPrice(coupon.discountPriceDollars)
                )
            )
            withDiscount.setVisibility(VISIBLE)
        }
        val offerOptions: TextView = findViewById<TextView>(R.id.coupon_offers_options)
        // The marker shows only when the coupon has more than one option. A null list or a single
        // option hides it.
        if (coupon.couponOptions != null && coupon.couponOptions!!.size > 1) {
            offerOptions.setVisibility(VISIBLE)
        } else {
            offerOptions.setVisibility(GONE)
        }
    }
}
