/*
 * Opens the same custom actions intent as the review detail task, but flagged for writing a
 * review. It waits for the screen's result through an ActivityResultTask and returns its integer
 * "result" extra, or 0 when the launch or the read fails.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context

import com.pelnonix.android.task.ActivityResultTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.intent.ReviewDetailCustomActionsIntent

class ReviewSeeAllActionActivityTask(context: Context?) : Task<Int>() {

    private val mArt: ActivityResultTask

    override fun execute(): Int? {
        try {
            val intent = mArt.execute()
            // Any exception is swallowed, including one from a null data value, so a 0 stands for
            // both no choice and failure.
            return intent.data!!.getIntExtra("result", 0)
        } catch (e: Exception) {
            // Will return 0 below if execute was not successful
        }
        return 0
    }

    init {
        val customActionsIntent = ReviewDetailCustomActionsIntent(context)
        customActionsIntent.setIsWriteReview(true)
        mArt = ActivityResultTask(context!!)
        mArt.setIntent(customActionsIntent)
    }
}
