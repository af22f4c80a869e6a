/*
 * Opens ForgotPasswordActivity with the given address in the "email_address" extra and returns
 * that activity's result. The work is delegated to the ActivityResultTask built in init.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context
import android.content.Intent

import com.pelnonix.android.task.ActivityResultTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.ForgotPasswordActivity

class ForgotPasswordTask(context: Context?, emailAddress: String?) : Task<ActivityResultTask.ActivityResult?>() {
    override fun execute(): ActivityResultTask.ActivityResult? {
        return mArt.execute()
    }

    private val mArt: ActivityResultTask

    companion object {}

    init {
        val intent = Intent(context, ForgotPasswordActivity::class.java)
        intent.putExtra("email_address", emailAddress)
        // Because of the !!, a null context throws a NullPointerException here.
        mArt = ActivityResultTask(context!!)
        mArt.setIntent(intent)
    }
}
