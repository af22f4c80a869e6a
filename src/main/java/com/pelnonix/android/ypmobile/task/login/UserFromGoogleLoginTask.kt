/*
 * Completes a Google sign-in. The Google token is exchanged for an app access token, the profile
 * is loaded with it, and the resulting user is tagged with the Google account name. Unlike the
 * Facebook flow, the analytics click is logged even when the exchange fails, and the welcome toast
 * is attempted whenever a profile exists and the context is an Activity. Set the token and account
 * name before execute.
 */
package com.pelnonix.android.ypmobile.task.login

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.User
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.task.UserProfileTask
import com.pelnonix.android.ypmobile.util.ToastUtil
import com.pelnonix.android.ypmobile.util.UIUtil

class UserFromGoogleLoginTask(private val m_context: Context,
                              private val m_newUserSignUp: Boolean) : Task<User>() {

    private var mGoogleAccessToken: String? = null
    private var mGoogleAccountName: String? = null
    private var mUser: User? = null

    /**
     * Exchanges the Google token for an app token, loads the profile and attaches the Google
     * account name to the user. Exceptions are printed and rethrown, and if no user was built,
     * mUser!! throws.
     */
    override fun execute(): User {

        try {
            val task = AccessTokenFromGoogleUserTask(m_context)
            task.setAccessToken(mGoogleAccessToken)

            val accessToken = task.execute()
            if (accessToken != null) {
                val profileTask = UserProfileTask(m_context)
                profileTask.setAccessToken(accessToken)

                val profile = profileTask.execute()
                // A null profile leaves mUser unset, so the toast is skipped and the final mUser!!
                // throws.
                if (profile != null) {
                    mUser = User.create(accessToken, profile)
                    mUser!!.googleUserName = mGoogleAccountName
                }
            }

            // Logged whether or not a user was built; new sign-ups and returning sign-ins send
            // different events strings.
            val extras = Bundle()
            extras.putString("events", if (m_newUserSignUp) "event28,event75" else "event70")
            Log.admsClick(m_context, extras)

            if (mUser?.profile != null) {
                if (m_context is Activity) {
                    (m_context as Activity).runOnUiThread {
                        val tu = ToastUtil(m_context)
                        tu.showCustomMessage(UIUtil.getSignInWelcomeMsg(m_context, mUser), 3500L)
                    }
                }
            }

        } catch(e: Exception) {
            e.printStackTrace()
            throw e
        }

        return mUser!!
    }

    fun setGoogleAccessToken(token: String?) {
        mGoogleAccessToken = token
    }

    fun setGoogleAccountName(name: String?) {
        mGoogleAccountName = name
    }
}
