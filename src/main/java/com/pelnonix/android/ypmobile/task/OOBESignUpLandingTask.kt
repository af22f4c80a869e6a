/*
 * Launches the sign-up options screen through an ActivityResultTask built at construction, and
 * returns that activity's result, or null when launching or waiting throws any exception.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context

import com.pelnonix.android.task.ActivityResultTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.intent.SignUpOptionsIntent

class OOBESignUpLandingTask(context: Context?) : Task<ActivityResultTask.ActivityResult>() {

    /**
     * A null context throws here, at construction.
     */
    private val mArt: ActivityResultTask = ActivityResultTask(context!!)

    init {
        mArt.setIntent(SignUpOptionsIntent(context!!))
    }

    override fun execute(): ActivityResultTask.ActivityResult? {
        try {
            return mArt.execute()
        } catch (e: Exception) {
            return null
        }
    }
}
