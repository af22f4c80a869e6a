/*
 * Shows one RecyclerView row per business, built from that business's first coupon, and opens a
 * coupon detail screen when a row is tapped. Callers supply data through addAll, and the adapter
 * announces only new rows so that RecyclerView updates just those rows. Each CouponViewHolder made
 * here sends taps back to couponClick. couponClick turns the whole business list into a flat
 * coupon array and starts CouponMIPIntent for a result. For that reason the constructor's context
 * must be an Activity.
 */
package com.pelnonix.android.ypmobile.me

import android.app.Activity
import android.content.Context
import android.graphics.Paint
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessCoupon
import com.pelnonix.android.ypmobile.intent.CouponMIPIntent
import com.pelnonix.android.ypmobile.util.ImageLoadingUtil
import com.pelnonix.android.ypmobile.util.UIUtil

class CouponAdapter(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), CouponViewHolder.ClickListener {
    /**
     * Stays null until the first addAll, and getItemCount treats null as an empty list.
     */
    private var coupons: ArrayList<Business>? = null
    fun addAll(coupons: ArrayList<Business>) {
        if (this.coupons == null) {
            // The first batch is copied, so later appends do not change the caller's list.
            this.coupons = ArrayList(coupons)
            notifyDataSetChanged()
        } else {
            val count = this.coupons!!.size
            this.coupons!!.addAll(coupons)
            // Only the appended range is announced: with 5 existing rows and 3 new ones, this
            // reports positions 5 to 7.
            notifyItemRangeInserted(count, coupons.size)
        }
    }

    override fun couponClick(position: Int) {
        // Coupons from every business are gathered, not just from the tapped one, so the detail
        // screen receives all of them.
        val flattenedCoupons = ArrayList<BusinessCoupon>()
        var couponIndex = 0
        for (i in coupons!!.indices) {
            val business = coupons!![i]
            // Records where the tapped business's coupons begin in the flat list: with businesses
            // holding 2, 1 and 3 coupons, tapping position 2 gives index 3.
            if (i == position) couponIndex = flattenedCoupons.size
            for (j in business.coupons!!.indices) {
                val coupon = business.coupons!![j]
                // Business details are written onto each coupon object in place, so the coupons
                // shown in the list carry these values afterwards too.
                coupon.name = business.name
                coupon.address = business.address
                coupon.phone = business.phone
                coupon.city = business.city
                coupon.state = business.state
                coupon.zip = business.zip
                coupon.distance = business.distance
                coupon.averageRating = business.averageRating
                coupon.ratingCount = business.ratingCount
                coupon.impression = business.impression
                // Every coupon sent to the detail screen is marked as being in the user's book.
                coupon.inMyBook = true
                flattenedCoupons.add(coupon)
            }
        }
        // The result is requested with code 0, and the cast to Activity throws if the adapter was
        // built with another kind of Context.
        val intent = CouponMIPIntent(context)
        intent.setCoupons(flattenedCoupons.toTypedArray())
        intent.setCouponIndex(couponIndex)
        (context as Activity).startActivityForResult(intent, 0)
    }

    override fun getItemCount(): Int {
        return if (coupons == null) 0 else coupons!!.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // RecyclerView calls this generic overload, which casts and delegates because
        // onCreateViewHolder only creates CouponViewHolder.
        onBindViewHolder(viewHolder as CouponViewHolder, position)
    }

    fun onBindViewHolder(holder: CouponViewHolder, position: Int) {
        val business = coupons!![position]
        // A row shows only the first coupon of its business.
        val coupon = coupons!![position].coupons!![0]
        // Coupons with no image URL, or from the YPC or CS sources, get the bundled placeholder
        // with 10dp padding. Other coupons load the remote image center-cropped with no padding.
        // Both branches set padding and visibility because recycled views keep the previous row's
        // values.
        if (TextUtils.isEmpty(coupon.imageUrl) || coupon.sourceCode == "YPC" || coupon.sourceCode == "CS") {
            val padding = ViewUtil.convertDp(10, context)
            holder.image.setPadding(padding, padding, padding, padding)
            holder.image.visibility = View.VISIBLE
            holder.image.setImageDrawable(
                ResourcesCompat.getDrawable(
                    context.resources,
                    R.drawable.ic_default_coupon_image,
                    null
                )
            )
        } else {
            holder.image.setPadding(0, 0, 0, 0)
            holder.image.visibility = View.VISIBLE
            ImageLoadingUtil.instance.setGlideImageCenterCrop(
                context, coupon.imageUrl, holder.image
            )
        }
        // A value of 1 to 10 shows a countdown, singular for 1. Zero shows today and -1 shows
        // expired. Any other value, such as 11 or -2, hides the caption.
        val daysToExpire = UIUtil.getNumDaysToExpire(coupon)
        if (daysToExpire > 0 && daysToExpire <= 10) {
            holder.imageCaption.text = String.format(
                if (daysToExpire == 1) "Expiring in %s day" else "Expiring in %s days",
                daysToExpire
            )
            holder.imageCaption.visibility = View.VISIBLE
        } else if (daysToExpire == 0) {
            holder.imageCaption.text = "Expiring today"
            holder.imageCaption.visibility = View.VISIBLE
        } else if (daysToExpire == -1) {
            holder.imageCaption.text = "Expired"
            holder.imageCaption.visibility = View.VISIBLE
        } else {
            holder.imageCaption.visibility = View.GONE
        }
        // If the HTML conversion throws, the title stays empty and the error is only printed.
        var title: CharSequence = ""
        if (coupon.title != null) {
            try {
                val titleHandleHtml = UIUtil.handleHtml(coupon.title!!)
                title = Html.fromHtml(titleHandleHtml)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // With no percentage, or with no positive estimate and no discount price, the plain title
        // is shown, falling back to a generic offer string. Otherwise it is prefixed: a percentage
        // of 25 gives "25% off - title".
        if (coupon.discountPercentage == null || (coupon.estimatedDollars!! <= 0 && TextUtils.isEmpty(
                coupon.discountPriceDollars
            ))
        ) {
            if (!TextUtils.isEmpty(title)) {
                holder.title.text = title
            } else {
                holder.title.text = context.getString(R.string.coupon_view_offer)
            }
        } else {
            holder.title.text = String.format(
                "%s%s off - %s", coupon.discountPercentage, "%", title
            )
        }
        holder.org.text = coupon.name
        // Only city and state are passed for the location line.
        val loc = UIUtil.formatAddress(null, business.city, business.state, null)
        holder.cityState.text = loc
        holder.org.text = business.name

        // Distance
        if (coupon.distance > 0) {
            holder.distance.text = UIUtil.formatDistance(coupon.distance)
            holder.distance.visibility = View.VISIBLE
        } else {
            holder.distance.visibility = View.GONE
        }

        // Prices
        if ((coupon.estimatedDollars != 0.0) && !TextUtils.isEmpty(coupon.discountPriceDollars)) {
            holder.currentPrice.visibility = View.VISIBLE
            holder.oldPrice.text =
                String.format("$%s", UIUtil.formatCouponPrice(coupon.estimatedDollars!!))
            // Strike-through is OR-ed into the existing paint flags, keeping the other flags.
            holder.oldPrice.paintFlags = holder.oldPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            holder.oldPrice.visibility = View.VISIBLE
            holder.currentPrice.text =
                String.format("$%s", UIUtil.formatCouponPrice(coupon.discountPriceDollars))
            holder.currentPrice.visibility = View.VISIBLE
        } else if ((coupon.estimatedDollars == 0.0) && !TextUtils.isEmpty(coupon.discountPriceDollars)) {
            holder.currentPrice.visibility = View.VISIBLE
            holder.oldPrice.visibility = View.GONE
            holder.currentPrice.text =
                String.format("$%s", UIUtil.formatCouponPrice(coupon.discountPriceDollars))
            holder.currentPrice.visibility = View.VISIBLE
        } else if ((coupon.estimatedDollars == 0.0) && !TextUtils.isEmpty(coupon.discountPercentage)) {
            holder.oldPrice.visibility = View.GONE
            holder.currentPrice.text = String.format("%s%s Off", coupon.discountPercentage, "%")
            holder.currentPrice.visibility = View.VISIBLE
        } else {
            holder.oldPrice.visibility = View.GONE
            holder.currentPrice.visibility = View.GONE
        }

        // Multiples option
        if ((coupon.couponOptions != null) && (coupon.couponOptions!!.size > 1)) {
            var optionCountString = String.format(
                context.resources.getString(R.string.coupon_more_options), coupon.couponOptions!!.size - 1
            )
            if (coupon.couponOptions!!.size == 2) optionCountString =
                optionCountString.substring(0, optionCountString.length - 1)
            holder.offersOptions.text = optionCountString
            holder.offersOptions.visibility = View.VISIBLE
        } else {
            holder.offersOptions.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CouponViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.coupon_list_view, parent, false)
        // Passing the adapter as the listener routes every row tap to couponClick.
        return CouponViewHolder(v, this)
    }

    companion object
}
