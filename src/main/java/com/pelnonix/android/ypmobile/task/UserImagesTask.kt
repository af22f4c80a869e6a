/*
 * Fetches a page of a user's public images from the users' images path through a SyndicationTask
 * and parses the reply into a UserImagesResult. The constructor fixes the state and excluded-type
 * params. Callers add the user id, access token and paging params with the setters before execute.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context

import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.AccessToken
import com.pelnonix.android.ypmobile.data.UserImagesResult

class UserImagesTask(context: Context?) : Task<UserImagesResult>() {

    private var mTask: SyndicationTask? = null

    init {
        mTask = SyndicationTask(context)
        mTask!!.setPath("v2/users/images")
        mTask!!.setParam("excluded_ext_types[]", "user_id")
        mTask!!.setParam("state", "public")
    }

    override fun execute(): UserImagesResult {
        val json = mTask!!.execute()
        return UserImagesResult.parse(json)
    }

    /**
     * Sets the access token used to authenticate this request.
     *
     * @param accessToken the access token to authorize this request with
     */
    fun setAccessToken(accessToken: AccessToken) {
        mTask!!.setParam("oauth_token", accessToken.token)
    }

    fun setLimit(limit: Int) {
        // The number goes out as its decimal string, so a limit of 20 is sent as "20".
        mTask!!.setParam("limit", limit.toString() + "")
    }

    fun setOffset(offset: Int) {
        mTask!!.setParam("offset", offset.toString() + "")
    }

    fun setUserId(userid: String?) {
        // SyndicationTask.setParam rejects a null value, so a null user id throws here.
        mTask!!.setParam("user_id", userid)
    }
}
