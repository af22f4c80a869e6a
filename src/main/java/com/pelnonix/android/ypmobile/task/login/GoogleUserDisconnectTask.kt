/*
 * Disconnects the Google sign-in by POSTing to auth/gplus/disconnect on the login URL and returns
 * the reply as text. setOAuthToken adds the bearer Authorization header and should be called
 * before execute. The user agent is created once in the companion object from the first non-null
 * context.
 */
package com.pelnonix.android.ypmobile.task.login

import android.content.Context
import com.pelnonix.android.task.HttpTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.util.LoginUtil

class GoogleUserDisconnectTask(context: Context?) : Task<String>() {
    private val mTask: HttpTask

    init {
        // Reuse the user-agent
        if (m_userAgent == null)
            m_userAgent = LoginUtil.createUserAgent(context!!)

        val loginUrl = Data.debugSettings().loginUrl().get()
        mTask = HttpTask(loginUrl, "auth/gplus/disconnect").apply {
            setRequestMethod("POST")
            setHeader("User-Agent", m_userAgent!!)
            setHeader("Accept", "application/json")
            setParam("app_id", "MOB")
        }
    }

    override fun execute():String {
        return String(mTask.execute()!!)
    }

    fun setOAuthToken(token: String?) {
        // A null token is formatted as the text "null", which gives "Bearer null".
        val bearerToken = String.format("Bearer %s", token)
        mTask.setHeader("Authorization", bearerToken)
    }

    companion object {
        private var m_userAgent: String? = null
    }
}
