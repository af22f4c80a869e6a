/*
 * Sends a PUT to the update_password endpoint of the configured login URL and parses the JSON
 * reply into a UserProfile. The request carries a form-encoded body with the old and new passwords
 * and a bearer token header. setPostParams and setAccessToken fill that body and header on the
 * shared HttpTask, so they must run before execute. If the profile has a non-empty avatar URL, the
 * avatar bytes are fetched and decoded as well, and any failure in that step is ignored.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context
import android.graphics.BitmapFactory

import com.pelnonix.android.task.HttpTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.AccessToken
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.UserProfile
import com.pelnonix.android.ypmobile.util.LoginUtil

import java.util.HashMap

import kotlin.text.Charsets

import org.json.JSONException
import org.json.JSONObject

class PasswordUpdateTask(context: Context?) : Task<UserProfile>() {

    private val mTask: HttpTask
    private var mUserid: String? = null

    init {
        mTask = HttpTask(Data.debugSettings().loginUrl().get(), "update_password")
        mTask.setRequestMethod("PUT")
    }

    @Throws(Exception::class)
    override fun execute(): UserProfile? {
        val res = String(mTask.execute()!!, Charsets.UTF_8)
        val json = JSONObject(res)

        val profile = UserProfile.parse(json)!!
        // A non-null stored id replaces the parsed one; otherwise the parsed id stays.
        profile.userId = mUserid ?: profile.userId

        if (profile.avatarUrl != null && profile.avatarUrl!!.isNotEmpty()) {
            try {
                val bytes = HttpTask(profile.avatarUrl).execute()
                profile.avatarImage = BitmapFactory.decodeByteArray(bytes, 0, bytes!!.size)
            } catch (e: Exception) {
                // swallow exception, do not make it a blocker bug
            }
        }

        return profile
    }

    fun setPostParams(
            oldPassword: String?,
            newPassword: String?
    ) {
        val params = HashMap<String, String?>()
        params["old_password"] = oldPassword
        params["new_password"] = newPassword
        // The confirmation field always repeats the new password, so the two values match on the
        // server side.
        params["new_password_confirmation"] = newPassword
        val content = LoginUtil.uriEncodeParams(params).toByteArray(Charsets.UTF_8)
        mTask.setData(content)
        mTask.setHeader("Content-Type", "application/x-www-form-urlencoded")
    }

    fun setAccessToken(accessToken: AccessToken) {
        val tokenStr = "Bearer %s".format(accessToken.token)
        mTask.setHeader("Authorization", tokenStr)
    }
}
