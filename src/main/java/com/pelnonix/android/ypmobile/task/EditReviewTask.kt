/*
 * Edits an existing review by POSTing form-encoded parameters to v2/users/reviews/<reviewId> and
 * returns the raw JSON reply. setPostParams must be called first to supply the body.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context

import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.util.LoginUtil

import org.json.JSONObject

class EditReviewTask(context: Context?, reviewId: String) : Task<JSONObject?>() {
    override fun execute(): JSONObject {
        return mTask.execute()
    }

    fun setPostParams(params: Map<*, *>) {
        mTask.setData(LoginUtil.uriEncodeObjectJsonParams(params).toByteArray())
        mTask.setHeader("Content-Type", "application/x-www-form-urlencoded")
    }

    private val mTask: SyndicationTask

    init {
        // Because of the !!, a null context throws a NullPointerException here, at construction
        // time.
        mTask = SyndicationTask(context!!)
        mTask.setPath("v2/users/reviews/$reviewId")
        mTask.setRequestMethod("POST")
    }
}
