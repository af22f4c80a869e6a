/*
 * Loads the profile with an app access token and wraps token and profile into a User. It returns
 * null when the profile is missing or any exception is printed. setAccessToken must run first; it
 * throws on a null token.
 */
package com.pelnonix.android.ypmobile.task.login

import android.content.Context

import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.AccessToken
import com.pelnonix.android.ypmobile.data.User
import com.pelnonix.android.ypmobile.task.UserProfileTask

class UserFromGraphUserAndAccessTokenTask(context: Context?) : Task<User>() {

    private var mAccessToken: AccessToken? = null
    private val mTask: UserProfileTask = UserProfileTask(context)

    override fun execute(): User? {
        var user: User? = null
        try {
            val profile = mTask.execute() ?: return null
            user = User.create(mAccessToken, profile)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return user
    }

    fun setAccessToken(token: AccessToken?) {
        mAccessToken = token
        mTask.setAccessToken(token!!)
    }
}
