/*
 * Configures a PUT YupTask that sets an uploaded photo as the user's profile image, keyed by its
 * media path and the user's token, and returns the raw response text.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context
import android.net.Uri

import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.AccessToken

// This task is used to link a photo media to a user's profile
class PhotoLinkToProfileTask(context: Context?) : Task<String>() {

    private val mTask: YupTask = YupTask(context)

    init {
        mTask.setRequestMethod("PUT")
        mTask.setParam("metadata[user_type]", "YPmobile")
    }

    fun setAccessToken(accessToken: AccessToken) {
        mTask.setParam("oauth_token", accessToken.token)
    }

    fun setImagePath(path: String?) {
        // For example, path "x1" yields "media/x1/profile".
        mTask.setPath("media/" + Uri.encode(path) + "/profile")
    }

    override fun execute(): String = mTask.execute()

}
