/*
 * Keeps the state of one business profile screen, with one instance for each integer id, cached in
 * a companion SparseArray and created lazily by getInstance. Several members (the review list, the
 * reviewed flag, the current review, the rating count, the average rating and the notes) read or
 * write fields of the current business rather than fields of their own. When business is null,
 * those reads return null and those writes are dropped without error, so callers set business
 * first.
 */
package com.pelnonix.android.ypmobile.bpp

import android.util.SparseArray
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessNote
import com.pelnonix.android.ypmobile.data.BusinessSearchResult
import com.pelnonix.android.ypmobile.data.DirectionsData
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.data.Review

class BPPViewModel private constructor() {

    var servingLocation: Location? = null

    var businessSearchResult: BusinessSearchResult? = null

    var directionsData: DirectionsData? = null

    var shortUrl: String? = null

    var business: Business? = null

    /**
     * Has no backing field of its own, so replacing business also replaces the reviews this
     * property reports.
     */
    var businessReviews: Array<Review>?
        get() = business?.reviews
        set(reviews) {
            business?.reviews = reviews
        }

    /**
     * Any non-null message counts as an error, including an empty string.
     */
    val isNetworkError: Boolean
        get() = networkError != null

    var networkError: String? = null

    /**
     * Like the setters after it, this writes through to business and does nothing while business
     * is null.
     */
    fun setBusinessReviewedByCurrentUser(businessReviewedByCurrentUser: Boolean) {
        business?.isReviewedByCurrentUser = businessReviewedByCurrentUser
    }

    fun setCurrentReview(currentReview: Review?) {
        business?.currentReview = currentReview
    }

    fun setRatingCount(ratingCount: Int) {
        business?.ratingCount = ratingCount
    }

    fun setAverageRating(averageRating: Double) {
        business?.averageRating = averageRating
    }

    fun setNotes(notes: Array<BusinessNote?>?) {
        business?.notes = notes
    }

    companion object {

        /**
         * The 5 is only an initial capacity; the SparseArray grows as more ids are added.
         */
        private val bppViewModelSparseArray = SparseArray<BPPViewModel>(5)

        /**
         * Repeated calls with the same id return the same object, so state stored by one caller is
         * seen by every other caller using that id.
         */
        fun getInstance(id: Int): BPPViewModel {
            var bppViewModel: BPPViewModel? = bppViewModelSparseArray.get(id)
            if (bppViewModel == null) {
                bppViewModel = BPPViewModel()
                bppViewModelSparseArray.put(id, bppViewModel)
            }
            return bppViewModel
        }

    }


}
