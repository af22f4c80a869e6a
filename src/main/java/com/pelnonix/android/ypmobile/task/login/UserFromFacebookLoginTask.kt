/*
 * Completes a Facebook sign-in. The Facebook token is traded for an app access token, that token
 * loads the user, a sign-in analytics click is logged and, if requested, a welcome toast is shown.
 * The work runs on the caller's thread; only the toast is posted to the UI thread.
 */
package com.pelnonix.android.ypmobile.task.login

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.facebook.AccessToken
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.User
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.util.ToastUtil
import com.pelnonix.android.ypmobile.util.UIUtil

class UserFromFacebookLoginTask(private val m_context: Context,
                                private val m_showToast: Boolean,
                                private var m_newUserSignUp: Boolean) : Task<User>() {

    private var mFBAccessToken: AccessToken? = null
    private var user: User? = null

    /**
     * Turns the Facebook token into an app token, then into a user with a profile, and logs the
     * sign-in. Call setFBAccessToken first. Exceptions are rethrown to the caller; if no user
     * results, user!! throws NullPointerException.
     */
    override fun execute(): User {
        try {
            val accessTokenTask = AccessTokenFromGraphUserTask(m_context)
            accessTokenTask.setFBAccessToken(mFBAccessToken!!.token)

            val accessToken = accessTokenTask.execute()
            // When no app token comes back, nothing is logged, user stays null and the final
            // user!! throws.
            if (accessToken != null) {
                val task = UserFromGraphUserAndAccessTokenTask(m_context)
                task.setAccessToken(accessToken)

                user = task.execute()

                val extras = Bundle()
                extras.putString("events", if (m_newUserSignUp) "event28,event38" else "event70")
                Log.admsClick(m_context, extras)

                if (user?.profile != null) {
                    // The toast needs an Activity to reach the UI thread, so with a plain Context
                    // it is skipped even when m_showToast is true.
                    if (m_showToast && m_context is Activity) {
                        (m_context as Activity).runOnUiThread {
                            val tu = ToastUtil(m_context)
                            tu.showCustomMessage(UIUtil.getSignInWelcomeMsg(m_context, user), 3500L)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            throw e
        }

        return user!!
    }

    fun setFBAccessToken(token: AccessToken?) {
        mFBAccessToken = token
    }
}
