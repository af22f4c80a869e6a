/*
 * Wires one favorite-coupon row to a ClickListener. A tap on the swipe view's mSwipeView reports
 * couponClick, and a tap on the delete button reports deleteClick. Both pass the row's adapter
 * position.
 */
package com.pelnonix.android.ypmobile.favorite

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.pelnonix.android.ypmobile.R

class FavoriteAllCouponViewHolder(itemView: View,
                                  private val listener: ClickListener) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
    @JvmField
    var couponSwipeView: FavoriteCouponSwipeView

    init {
        couponSwipeView = itemView.findViewById<View>(R.id.coupon_swipe_view) as FavoriteCouponSwipeView
        // adapterPosition is read when the tap happens, so it reflects inserts and removals made
        // after binding.
        couponSwipeView.mSwipeView!!.setOnClickListener {
            listener.couponClick(adapterPosition)
        }
        itemView.findViewById<View>(R.id.favorites_business_button_delete).setOnClickListener(this)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.favorites_business_button_delete -> listener.deleteClick(adapterPosition)
        }
    }

    interface ClickListener {
        fun couponClick(position: Int)
        fun deleteClick(position: Int)
    }
}
