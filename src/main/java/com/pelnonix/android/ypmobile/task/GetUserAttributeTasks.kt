/*
 * Reads the user's promo attributes with a GET to promos/user_attributes and returns the raw JSON
 * reply. setAccessToken should be called first.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context

import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.AccessToken

import org.json.JSONObject

class GetUserAttributeTasks(context: Context?) : Task<JSONObject>() {
    @Throws(Exception::class)
    override fun execute(): JSONObject {
        return mTask.execute()
    }

    fun setAccessToken(accessToken: AccessToken) {
        // The same token is sent under both oauth_token and access_token.
        mTask.setParam("oauth_token", accessToken.token)
        mTask.setParam("access_token", accessToken.token)
    }

    private val mTask: SyndicationTask

    init {
        mTask = SyndicationTask(context)
        mTask.setPath("promos/user_attributes")
        mTask.setRequestMethod("GET")
    }
}
