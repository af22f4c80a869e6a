/*
 * Changes the signed-in user's email address with a PUT to the login server's update_email
 * endpoint and builds a UserProfile from the reply. setPostParams and setAccessToken prepare the
 * request. execute parses the profile, tries to download its avatar bitmap, and takes the email
 * from the reply.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context
import android.graphics.BitmapFactory

import com.pelnonix.android.task.HttpTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.util.JSONUtil
import com.pelnonix.android.ypmobile.data.AccessToken
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.UserProfile

import org.json.JSONObject

class EmailUpdateTask(context: Context?) : Task<UserProfile?>() {
    @Throws(Exception::class)
    override fun execute(): UserProfile {
        val jsonString = String(mTask.execute()!!)
        val jsonObj = JSONObject(jsonString)
        val userProfile = UserProfile.parse(jsonObj)!!
        // The parsed userId is kept unless mUserid holds a value.
        userProfile.userId = mUserid ?: userProfile.userId
        // The avatar is downloaded only for a non-empty URL, and any failure during the download
        // is swallowed, so the profile is still returned without a picture.
        if (userProfile.avatarUrl != null && userProfile.avatarUrl!!.length != 0) {
            try {
                val avatarTask = HttpTask(userProfile.avatarUrl)
                val imageBytes = avatarTask.execute()
                userProfile.avatarImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes!!.size)
            } catch (ex: Exception) {
                // Avatar image could not be loaded; keep the profile without it
            }
        }
        userProfile.email = JSONUtil.optString(jsonObj, "email")
        return userProfile
    }

    fun setPostParams(oldEmail: String?, newEmail: String?) {
        // Both addresses are required; a null one throws a NullPointerException here.
        mTask.setParam("old_email", oldEmail!!)
        mTask.setParam("new_email", newEmail!!)
        mTask.setHeader("Content-Type", "application/x-www-form-urlencoded")
    }

    fun setAccessToken(accessToken: AccessToken) {
        mTask.setHeader("Authorization", String.format("Bearer %s", accessToken.token))
    }

    private val mTask: HttpTask
    private var mUserid: String? = null

    init {
        mTask = HttpTask(Data.debugSettings().loginUrl().get(), "update_email")
        mTask.setRequestMethod("PUT")
    }
}
