/*
 * Posts form-encoded profile changes for one user to the syndication service through a wrapped
 * SyndicationTask. It parses the JSON reply into a UserProfile and, when the reply names an
 * avatar, downloads and decodes that image. Callers set the user id, the access token and the post
 * parameters before execute. The user id builds the request path and is copied onto the parsed
 * profile.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context
import android.graphics.BitmapFactory

import com.pelnonix.android.task.HttpTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.AccessToken
import com.pelnonix.android.ypmobile.data.UserProfile
import com.pelnonix.android.ypmobile.util.LoginUtil

import java.util.HashMap

class ProfileUpdateTask(context: Context?) : Task<UserProfile>() {

    private var mTask: SyndicationTask? = null
    private var mUserid: String? = null

    init {
        mTask = SyndicationTask(context)
        mTask!!.setRequestMethod("POST")
    }

    @Throws(Exception::class)
    override fun execute(): UserProfile {
        val json = mTask!!.execute()
        // The !! throws when parse yields null, so a reply that can't be parsed fails execute
        // instead of returning a profile.
        val profile = UserProfile.parse(json)!!
        profile.userId = mUserid

        val avatarUrl = profile.avatarUrl
        // The avatar is fetched only for a non-empty URL. Any failure in fetching or decoding is
        // swallowed, and the profile comes back without an image.
        if (avatarUrl != null && avatarUrl.length != 0) {

            try {
                val task = HttpTask(profile.avatarUrl!!)
                val data = task.execute()
                profile.avatarImage = BitmapFactory.decodeByteArray(data, 0, data!!.size)
            } catch (ex: Exception) {
            }

        }

        return profile
    }

    /**
     * Sets the access token used to authenticate this request.
     *
     * @param accessToken the access token to authorize this request with
     */
    fun setAccessToken(accessToken: AccessToken) {
        mTask!!.setParam("oauth_token", accessToken.token)
    }

    fun setPostParams(params: Map<*, *>) {
        // The fields go in the request body, not in URL params added through setParam, so the
        // content type header is set to match the encoded body.
        val data = LoginUtil.uriEncodeParams(params).toByteArray()
        mTask!!.setData(data)
        mTask!!.setHeader("Content-Type", "application/x-www-form-urlencoded")
    }

    fun setUserId(userid: String?) {
        mUserid = userid
        // Setting a path other than the search path makes SyndicationTask drop the geo_accuracy,
        // user_lat and user_lon params it added in its constructor.
        mTask!!.setPath("v2/users/update_by_id/$userid")
    }

}
