/*
 * Sends a form-encoded POST to the listing_improvement path through a wrapped SyndicationTask and
 * returns the parsed JSON reply. Set the token and the post parameters before calling execute.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.AccessToken
import com.pelnonix.android.ypmobile.util.LoginUtil
import org.json.JSONException
import org.json.JSONObject

class AddBusinessTask(context: Context?) : Task<JSONObject?>() {

    private val mTask: SyndicationTask

    init {
        this.mTask = SyndicationTask(context)
        this.mTask.setPath("v2/listing_improvement")
    }

    override fun execute(): JSONObject? {
        return try {
            this.mTask.execute()
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    fun setAccessToken(accessToken: AccessToken) {
        this.mTask.setParam("oauth_token", accessToken.token)
    }

    fun setPostParams(params: HashMap<String, String>?) {
        // The `!!` throws on a null map. The encoded map becomes the request body, and the header
        // set next declares its form encoding.
        this.mTask.setData(LoginUtil.uriEncodeParams(params!!).toByteArray())
        this.mTask.setHeader("Content-Type", "application/x-www-form-urlencoded")
    }
}
