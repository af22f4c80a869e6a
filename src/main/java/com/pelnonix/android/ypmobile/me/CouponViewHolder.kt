/*
 * Holds the views of one coupon row, looked up once when the holder is created. Taps on the whole
 * row are forwarded to a ClickListener together with the row's adapter position.
 */
package com.pelnonix.android.ypmobile.me

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnonix.android.ypmobile.R

class CouponViewHolder(itemView: View, private val listener: ClickListener) :
    RecyclerView.ViewHolder(itemView), View.OnClickListener {
    val image: ImageView
    val title: TextView
    val org: TextView
    val cityState: TextView
    val imageCaption: TextView
    val currentPrice: TextView
    val oldPrice: TextView
    val offersOptions: TextView
    val distance: TextView
    override fun onClick(view: View) {
        // The position is read at click time, so it reflects rows inserted or removed after
        // binding.
        listener.couponClick(getAdapterPosition())
    }

    interface ClickListener {
        fun couponClick(position: Int)
    }

    init {
        title = itemView.findViewById(R.id.coupon_title)
        org = itemView.findViewById(R.id.business_name)
        cityState = itemView.findViewById(R.id.business_address)
        imageCaption = itemView.findViewById(R.id.coupon_image_overlay)
        currentPrice = itemView.findViewById(R.id.coupon_price)
        oldPrice = itemView.findViewById(R.id.coupon_crossed_price)
        image = itemView.findViewById(R.id.coupon_image)
        // The holder listens on the row's root view, so a click anywhere in the row reaches
        // onClick.
        itemView.setOnClickListener(this)
        offersOptions = itemView.findViewById(R.id.coupon_offers_options)
        distance = itemView.findViewById(R.id.coupon_distance_miles)
    }
}
