/*
 * Backs a RecyclerView that mixes Business rows, shown as swipe rows, with ListProgressBar rows,
 * shown as indeterminate spinners. Pages arrive through addAll, and removeProgressView drops a
 * trailing spinner row once loading ends. Row holders report taps back through couponClick and
 * deleteClick. Both flatten the coupons of every business and then either open them in a
 * CouponMIPIntent or delete one. The context must be a FavoriteAllCouponsActivity, because both
 * callbacks cast it to that type. When one row's swipe options open, the other rows on screen are
 * closed.
 */
package com.pelnonix.android.ypmobile.favorite

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPBroadcast
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessCoupon
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.ListProgressBar
import com.pelnonix.android.ypmobile.intent.CouponMIPIntent
import com.pelnonix.android.ypmobile.view.SwipeOptionsView

class FavoriteAllCouponAdapter(private val context: Context, private val mRecyclerView: RecyclerView) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
	FavoriteAllCouponViewHolder.ClickListener,
	SwipeOptionsView.OnSwipeListener {

	/**
	 * Holds Business and ListProgressBar items in display order. It stays null until the first
	 * addAll, and getItemViewType, onBindViewHolder and both click callbacks assume it has been
	 * set.
	 */
	private var coupons: ArrayList<Any>? = null

	companion object {}

	override fun getItemCount(): Int = coupons?.size ?: 0

	/**
	 * A Business maps to 0 and a ListProgressBar to 1. Any other item gets -1, which
	 * onCreateViewHolder handles like 1 by inflating a progress row.
	 */
	override fun getItemViewType(position: Int): Int {
		val any = coupons!![position]
		if (any is Business) {
			return 0  //  REGULAR VIEW
		} else if (any is ListProgressBar) {
			return 1 //PROGRESS BAR VIEW
		}

		return -1
	}

	/**
	 * The swipe listener is set on every bind, so a row bound to any Business reports its swipes
	 * to this adapter.
	 */
	override fun onBindViewHolder(view_holder: RecyclerView.ViewHolder, position: Int) {
		val any: Any = coupons!![position]

		if (any is Business) {
			val holder = view_holder as FavoriteAllCouponViewHolder
			holder.couponSwipeView.setData(any)
			holder.couponSwipeView.setOnSwipeListener(this)
		} else if (any is ListProgressBar) {
			// Set Progress View
			val viewHolder = view_holder as ProgressViewHolder
			viewHolder.progressBar.visibility = View.VISIBLE
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		val viewHolder: RecyclerView.ViewHolder
		if (viewType == 0) {
			val view = LayoutInflater.from(parent.context).inflate(R.layout.listitem_favorite_copon_swipe, parent, false)
			viewHolder = FavoriteAllCouponViewHolder(view, this) //REGULAR
		} else {
			val view = LayoutInflater.from(parent.context).inflate(R.layout.view_progress_loader, parent, false)
			viewHolder = ProgressViewHolder(view)  //PROGRESS BAR
			//set true for endless loader, false for single progress loader
			viewHolder.progressBar.isIndeterminate = true
		}

		return viewHolder
	}

	/**
	 * The first call copies the list and refreshes everything. Later calls append instead: with 10
	 * rows and 5 new items, this notifies an insert of 5 starting at position 10.
	 */
	fun addAll(coupons: ArrayList<Any>) {
		if (this.coupons == null) {
			this.coupons = ArrayList(coupons)  // for first time
			notifyDataSetChanged()
		} else {
			val curSize = this.coupons!!.size    //for OnScroll (while loading next page)
			this.coupons!!.addAll(coupons)
			notifyItemRangeInserted(curSize, coupons.size)
		}
	}

	fun clear() {
		if (coupons != null) {
			coupons!!.clear()
			notifyDataSetChanged()
		}
	}

	//remove progressbar
	fun removeProgressView() {

		// Only a ListProgressBar in the last slot is removed. A null or empty list, or a Business
		// at the end, is left as it is.
		if (coupons != null && coupons!!.size > 0) {
			if (coupons!![coupons!!.size - 1] is ListProgressBar) {
				val position = coupons!!.size - 1
				coupons!!.removeAt(position)
				notifyItemRemoved(position)
			}
		}
	}

	override fun couponClick(position: Int) {
		var coupons = ArrayList<BusinessCoupon>()
		var couponIndex = 0

		// Flattens the coupons of every Business in list order, stamping each with its business
		// details and inMyBook. The tapped row's first coupon is then found in this flattened array.
		for (i in 0 until this.coupons!!.size) {
			if (this.coupons!![i] is Business) {
				val business = this.coupons!![i] as Business
				// couponIndex is the number of flattened coupons before the tapped business. For
				// example, if business A has 2 coupons and B is tapped, couponIndex is 2, which
				// points at B's first coupon. If no Business sits at position, it stays 0.
				if (i == position) couponIndex = coupons.size
				for (j in 0 until business.coupons.size) {
					val coupon = business.coupons[j]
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
					coupon.inMyBook = true
					coupons.add(coupon)
				}
			}
		}
		// The activity starts this with request code 0 and receives the result.
		val i = CouponMIPIntent(context)
		i.setCoupons(coupons.toTypedArray<BusinessCoupon>())
		i.setCouponIndex(couponIndex)
		(context as FavoriteAllCouponsActivity).startActivityForResult(i, 0)
	}

	override fun deleteClick(position: Int) {
		var coupons = ArrayList<BusinessCoupon>()

		// The flattened list is built before the row is removed, so it still holds the coupons of
		// the business being deleted.
		if (this.coupons!![position] is Business) {
			for (i in 0 until this.coupons!!.size) {
				if (this.coupons!![i] is Business) {
					val business = this.coupons!![i] as Business
					for (j in 0 until business.coupons.size) {
						val coupon = business.coupons[j]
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
						coupon.inMyBook = true
						coupons.add(coupon)
					}
				}
			}
			val business = this.coupons!![position] as Business
			this.coupons!!.removeAt(position)
			notifyItemRemoved(position)
			(context as FavoriteAllCouponsActivity).couponsDeleted(business)

			// Once the last row is gone, the activity switches to its empty content.
			if (this.coupons!!.size == 0) {
				(context as FavoriteAllCouponsActivity).setToEmptyContent()
			}

			// These three calls use the coupon at index position of the flattened list, which is
			// counted in coupons rather than in rows.
			Data.mipSession().setMyBookCouponDeleted(coupons[position].id)
			Data.myBookSession().deleteCoupon(coupons[position].id)
			YPBroadcast.myBookCouponRemoved(context, coupons[position])
		}
	}


	override fun onSwipeCall(view: View) {

	}

	/**
	 * Only an opening triggers the sweep. A closing leaves the other rows as they are.
	 */
	override fun onSwipeOptions(view: View, isOpen: Boolean) {
		if (isOpen) {
			closeOtherSwipeViews(view)
		}
	}

	override fun onSwipeDismiss(view: View) {

	}

	/**
	 * Walks only the children currently attached to the RecyclerView, so rows off screen are not
	 * touched. Progress rows fail the type check and are skipped.
	 */
	private fun closeOtherSwipeViews(view: View) {
		val childCount = mRecyclerView.childCount
		for (i in 0 until childCount) {

			if (mRecyclerView.findContainingViewHolder(mRecyclerView.getChildAt(i)) != null
				&& mRecyclerView.findContainingViewHolder(mRecyclerView.getChildAt(i)) is FavoriteAllCouponViewHolder) {

				val holder = mRecyclerView.findContainingViewHolder(mRecyclerView.getChildAt(i)) as FavoriteAllCouponViewHolder?
				val swipeView = holder!!.couponSwipeView
				// The row that just opened is skipped. Every other attached row has its options
				// and its call demo closed.
				if (swipeView != view) {
					if (swipeView.isOptionsOpen) {
						swipeView.setOptionsOpen(false, true)
					}
					if (swipeView.isCallOpenForDemo) {
						swipeView.setCallDemoOpen(false)
					}
				}
			}
		}
	}

	//for Progress View
	class ProgressViewHolder// View Holder for progress bar
	/**
	 * Looks up R.id.progress_bar_loader once, at creation. onCreateViewHolder then makes it
	 * indeterminate, and onBindViewHolder makes it visible.
	 */
	internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
		var progressBar: ProgressBar
			private set

		init {
			progressBar = itemView.findViewById<View>(R.id.progress_bar_loader) as ProgressBar
		}
	}

}
