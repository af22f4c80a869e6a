/*
 * Flags a review with a PUT to v2/ratings/<review id>/flag. The request carries the reporter's
 * email and notes plus the oauth_token from setAccessToken, and execute returns the raw JSON
 * reply.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context

import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.AccessToken
import com.pelnonix.android.ypmobile.data.Review

import org.json.JSONObject

class FlagReviewTask(context: Context?, review: Review) : Task<JSONObject?>() {
    override fun execute(): JSONObject {
        return mTask.execute()
    }

    fun setPutParams(email: String?, notes: String?) {
        mTask.setParam("email", email)
        mTask.setParam("notes", notes)
    }

    fun setAccessToken(accessToken: AccessToken) {
        mTask.setParam("oauth_token", accessToken.token)
    }

    private val mTask: SyndicationTask

    init {
        mTask = SyndicationTask(context!!)
        // Unlike in the delete task, the review id goes into the path without URI encoding.
        mTask.setPath("v2/ratings/" + review.id + "/flag")
        mTask.setRequestMethod("PUT")
    }
}
