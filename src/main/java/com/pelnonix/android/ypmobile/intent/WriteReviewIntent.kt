/*
 * Builds the Intent for WriteReviewActivity, covering new and edited reviews, linked images,
 * rating attributes and flow markers. Init pairs FLAG_ACTIVITY_CLEAR_TOP with
 * FLAG_ACTIVITY_SINGLE_TOP so that an existing instance is reused.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Context
import android.content.Intent
import android.os.Parcelable
import com.pelnonix.android.ypmobile.WriteReviewActivity
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.RatingAttribute

class WriteReviewIntent(context: Context) : Intent(context, WriteReviewActivity::class.java) {

    init {
        addFlags(FLAG_ACTIVITY_CLEAR_TOP)
        addFlags(FLAG_ACTIVITY_SINGLE_TOP)
    }

    fun setBusiness(business: Business?) {
        putExtra("business", business)
    }

    fun setRating(reviewCount: Int) {
        // setEditReview writes this same reviewCount key, so whichever of the two runs last sets
        // the count.
        putExtra("reviewCount", reviewCount)
    }

    fun setLinkedImageList(reviewLinkedImaged: ArrayList<*>?) {
        // An ArrayList is stored through the Serializable overload.
        putExtra("reviewLinkedImaged", reviewLinkedImaged)
    }

    fun setEditReview(isEditReview: Boolean, reviewText: String?, reviewId: String?, reviewCount: Int) {
        putExtra("isEditReview", isEditReview)
        putExtra("reviewText", reviewText)
        putExtra("reviewId", reviewId)
        putExtra("reviewCount", reviewCount)
    }

    fun setRatingAttributes(ratingAttributes: Array<out RatingAttribute?>?) {
        // The cast selects the Parcelable array overload, so the receiver reads the extra back as
        // an array of Parcelable.
        putExtra("ratingAttributes", ratingAttributes as Array<Parcelable>?)
    }

    //when user come from a deep link to MIP writeReview
    fun setThroughDeepLinkToMIPReview(isAddReviewDeepLink :Boolean) {
        putExtra("isAddReviewDeepLink", isAddReviewDeepLink)
    }

    fun isUGCFlow(ugcFlow: Boolean) {
        // The key here is isUGCFlow, unlike the ugcFlow key used by UGCSearchIntent.
        putExtra("isUGCFlow", ugcFlow)
    }

    fun isPTAFlow(ptaFlow: Boolean) {
        putExtra("isPTAFlow", ptaFlow)
    }

    fun showNoPointsDialog(showNoPointsDialog: Boolean) {
        putExtra("showNoPointsDialog", showNoPointsDialog)
    }

    companion object

}
