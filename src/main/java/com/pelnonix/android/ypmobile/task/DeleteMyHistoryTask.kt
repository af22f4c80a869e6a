/*
 * Deletes the user's activity history by sending a DELETE to the my_book activities path through a
 * SyndicationTask. The constructor adds the token when the session user is signed in, and execute
 * returns the raw JSON response.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context

import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.Data

import org.json.JSONObject

class DeleteMyHistoryTask(context: Context) : Task<JSONObject>() {
    private val mTask: SyndicationTask = SyndicationTask(context)

    init {
        mTask.setPath("v2/my_book/activities")
        mTask.setRequestMethod("DELETE")

        val user = Data.appSession().user
        if (user != null && user.isSignedInToYP) {
            this.setAccessToken(user.accessToken.token)
        }
    }

    override fun execute(): JSONObject {
        return mTask.execute()
    }

    fun setAccessToken(token: String?) {
        if (token != null)
            mTask.setParam("oauth_token", token)
    }
}
