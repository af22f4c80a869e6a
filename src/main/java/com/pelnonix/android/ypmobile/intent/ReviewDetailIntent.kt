/*
 * Builds the Intent for ReviewDetailActivity, carrying the review list, selected position, total
 * count, a profile, the business, a source number and a privacy switch as extras. Each setter
 * writes its own key, so callers set only what they need, in any order.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import com.pelnonix.android.ypmobile.ReviewDetailActivity
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.UserProfile

class ReviewDetailIntent(context: Context) : Intent(context, ReviewDetailActivity::class.java) {

    fun setReviewPosition(position: Int) {
        putExtra("position", position)
    }

    fun setReviewId(reviewId: String?) {
        putExtra("review_id", reviewId)
    }

    fun setReviews(reviews: ArrayList<out Parcelable>?) {
        // The typed list overload stores the reviews as a Parcelable list, which the receiver
        // reads back with the matching list getter.
        putParcelableArrayListExtra("reviews", reviews)
    }

    fun setReviewsTotal(totalReviewsCount: Int) {
        putExtra("totalReviewsCount", totalReviewsCount)
    }

    fun setUserProfile(profile: UserProfile?) {
        putExtra("profile", profile)
    }

    /**
     * ReviewDetailActivity reads the business from a Bundle under the same key.
     */
    fun setBusiness(business: Business?) {
        // The wrapper Bundle is created even for a null business, so the extra is present but its
        // inner entry holds null.
        putExtra("business", Bundle().apply { putParcelable("business", business) })
    }

    fun setReviewSource(reviewSource: Int) {
        putExtra("reviewSource", reviewSource)
    }

    fun setIsPrivate(isPrivate: Boolean) {
        putExtra("isPrivate", isPrivate)
    }

    companion object
}
