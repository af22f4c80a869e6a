/*
 * Builds the Intent for ReviewDetailCustomActionsActivity, carrying three independent boolean
 * switches as extras; a switch that is never set is absent from the extras rather than false.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Context
import android.content.Intent
import com.pelnonix.android.ypmobile.ReviewDetailCustomActionsActivity

class ReviewDetailCustomActionsIntent(context: Context?) :
    Intent(context, ReviewDetailCustomActionsActivity::class.java) {

    fun setIsWriteReview(isWriteReview: Boolean) {
        putExtra("isWriteReview", isWriteReview)
    }

    fun setIsPrivateReview(isPrivateReview: Boolean) {
        putExtra("isPrivateReview", isPrivateReview)
    }

    fun setIsAddPhoto(isAddPhoto: Boolean) {
        putExtra("isAddPhoto", isAddPhoto)
    }

    companion object

}
