/*
 * Fetches a user's profile with promos and user attributes through a SyndicationTask and parses it
 * into a UserProfile. Only when an access token was set does it also download the avatar image. An
 * HttpTaskResponseException triggers a retry: execute sleeps three seconds and then calls itself
 * on the same task. The failure count lives in a field that execute never resets. setUserId and
 * setAccessToken each store their value for execute and also send it as a request param.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log

import com.pelnonix.android.task.HttpTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.AccessToken
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.UserProfile
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException

class UserProfileTask(context: Context?) : Task<UserProfile>() {

    private val mTask: SyndicationTask
    private var mAccessToken: AccessToken? = null
    private var mUserId: String? = null
    private var mGetProfileTimes = 0

    /**
     * @param context the context for this task
     */
    init {
        mTask = SyndicationTask(context)
        mTask.setPath("v2/users/profile")
        mTask.setParam("include_promos", true)
        mTask.setParam("include_user_attributes", true)
    }

    override fun execute(): UserProfile? {
        try {
            val json = mTask.execute()
            val profile = UserProfile.parse(json)

            // A reply that can't be parsed returns null at once, with no retry.
            profile ?: return null

            // The reply's own user id wins, and the id given to setUserId only fills in a missing
            // one.
            if (profile.userId == null && mUserId != null) {
                profile.userId = mUserId
            }

            // With no token set, the avatar is not fetched even when the reply names one.
            mAccessToken ?: return profile

            val avatarUrl = profile.avatarUrl ?: return profile

            try {
                val data = HttpTask(avatarUrl).execute()
                // A failed download or decode is swallowed, so avatarImage stays unset and the
                // profile is still returned.
                profile.avatarImage = BitmapFactory.decodeByteArray(data, 0, data!!.size)
            } catch (ex: Exception) {
            }

            return profile
        } catch (e: HttpTaskResponseException) {
            mGetProfileTimes++
            if (Data.debugSettings().httpLog().get()) {
                Log.i("HTTP", "profile fetching tried $mGetProfileTimes times")
            }
            // The count goes 1 to 10 over the first ten failures, each followed by a retry. The
            // eleventh failure makes it 11 and is rethrown, after 11 attempts and about 30 seconds
            // of sleep.
            if (mGetProfileTimes > 10) {
                throw e
            } else {
                // This blocks the calling thread, and each retry adds a nested call to execute.
                Thread.sleep(3000)
                return execute()
            }
        }

    }

    /**
     * Sets the access token used to authenticate this request.
     *
     * @param accessToken the access token to authorize this request with
     */
    fun setAccessToken(accessToken: AccessToken) {
        mAccessToken = accessToken
        mTask.setParam("oauth_token", accessToken.token)
    }

    fun setUserId(userid: String?) {
        mUserId = userid
        mTask.setParam("user_id", userid)
    }
}
