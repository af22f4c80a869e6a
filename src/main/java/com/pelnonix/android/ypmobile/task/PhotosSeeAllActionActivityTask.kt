/*
 * Opens the review-detail custom actions screen in add-photo mode and returns the integer "result"
 * extra from the activity's reply. It returns 0 when there is no reply data, no such extra, or any
 * exception.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context

import com.pelnonix.android.task.ActivityResultTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.intent.ReviewDetailCustomActionsIntent

class PhotosSeeAllActionActivityTask(context: Context?) : Task<Int>() {

    private val mArt: ActivityResultTask

    init {
        val intent = ReviewDetailCustomActionsIntent(context)
        intent.setIsAddPhoto(true)
        mArt = ActivityResultTask(context!!)
        mArt.setIntent(intent)
    }

    override fun execute(): Int? {

        val result = 0
        try {
            val data = mArt.execute().data

            // A null data intent throws here, which ends up as 0.
            return data!!.getIntExtra("result", result)
        } catch (e: Exception) {
            // Add photo action failed
        }

        return result
    }
}
