/*
 * Updates a business listing's profile with a PUT of a JSON body to
 * v2/listings/<listingId>/profile and parses the reply's "mdm" object into a Business. Callers set
 * the body with setPutJSONObject and the credentials with setAccessToken before calling execute.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context

import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.AccessToken
import com.pelnonix.android.ypmobile.data.Business

import org.json.JSONObject

/**
 * Task for editing the business using the api
 *
 */
class EditBusinessTask(context: Context?, business: Business) : Task<Business?>() {
    override fun execute(): Business? {
        val putJsonObject = mTask.execute()
        // getJSONObject throws a JSONException if the reply has no "mdm" object, so such a reply
        // fails instead of returning null.
        return Business.parse(putJsonObject.getJSONObject("mdm"))
    }

    fun setAccessToken(accessToken: AccessToken) {
        val token = accessToken.token
        if (token != null) {
            mTask.setParam("access_token", token)
        }
        mTask.setHeader("Authorization", String.format("Bearer %s", accessToken.token))
    }

    fun setPutJSONObject(mdmJSONObject: JSONObject) {
        mTask.setJSONObject(mdmJSONObject)
    }

    private val mTask: SyndicationTask

    init {
        mTask = SyndicationTask(context)
        mTask.setPath(String.format("v2/listings/%s/profile", business.impression.listingId))
        mTask.setRequestMethod("PUT")
        mTask.setHeader("Content-Type", "application/json")
    }
}
