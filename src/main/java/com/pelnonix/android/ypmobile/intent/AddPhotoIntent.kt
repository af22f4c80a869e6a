/*
 * Builds the Intent that opens AddPhotoActivity, with clear-top and single-top flags set on
 * creation. Its setters store the photos, the business and the review context as extras under
 * fixed keys.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Context
import android.content.Intent
import android.os.Parcelable

import com.pelnonix.android.ypmobile.AddPhotoActivity
import com.pelnonix.android.ypmobile.data.Business

class AddPhotoIntent (context: Context?) : Intent(context, AddPhotoActivity::class.java) {

    companion object {}

    init {
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }

    fun launchBPPOnSuccess(bpp: Boolean) {
        putExtra("bpp", bpp)
    }

    fun setBusiness(business: Business?) {
        putExtra("business", business)
    }

    /**
     * This method and fromReview both write LocalPhotos, so whichever is called last decides the
     * photo list.
     */
    fun setPhotos(photos: ArrayList<out Parcelable?>?) {
        putParcelableArrayListExtra("LocalPhotos", photos)
    }

    /**
     * Marks the launch as coming from a review and passes the review id, action type and total
     * photo count, with the failed photos under LocalPhotos.
     */
    fun fromReview(reviewId: String?, failedPhotos : ArrayList<out Parcelable?>, totalPhotos : Int, reviewActionType: Int) {
        putExtra("from_review", true)
        putExtra("total_photos", totalPhotos)
        putExtra("review_id", reviewId)
        putParcelableArrayListExtra("LocalPhotos", failedPhotos)
        putExtra("review_action_type", reviewActionType)
    }

}
