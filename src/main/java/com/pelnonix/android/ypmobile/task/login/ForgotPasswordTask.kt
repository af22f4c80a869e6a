/*
 * Requests a password reset by POSTing the given email as a form-encoded body to the
 * forgot_password endpoint of the login URL. The body also carries the client credentials from
 * debug settings and the app's unique id. setEmail builds that body and must be called before
 * execute, which returns the raw reply as text. A null body from the inner task throws at the !!.
 */
package com.pelnonix.android.ypmobile.task.login

import android.content.Context
import com.pelnonix.android.task.HttpTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.util.LoginUtil

class ForgotPasswordTask(context: Context?) : Task<String>() {

    private val mTask: HttpTask

    init {
        // Reuse the user-agent
        if (m_userAgent == null)
            // The user agent is held in the companion object and created once from the first
            // context; after that a null context no longer throws.
            m_userAgent = LoginUtil.createUserAgent(context!!)
        val loginUrl = Data.debugSettings().loginUrl().get()
        mTask = HttpTask(loginUrl, "forgot_password").apply {
            setRequestMethod("POST")
            setHeader("User-Agent", m_userAgent!!)
            setHeader("Accept", "application/json")
        }
    }

    override fun execute(): String = String(mTask.execute()!!)

    fun setEmail(emailAddress: String?) {
        val bodyParams = HashMap<String, Any?>().apply {
            put("client_id", Data.debugSettings().loginClientId().get())
            put("client_secret", Data.debugSettings().loginClientSecret().get())
            put("email", emailAddress)
            put("merge_history", "true")
            put("vrid", Data.appSettings().uniqueAppId().get())
        }

        mTask.apply {
            setData(LoginUtil.uriEncodeParams(bodyParams).toByteArray())
            setHeader("Content-Type", "application/x-www-form-urlencoded")
            setParam("app_id", "MOB")
        }
    }

    companion object {
        private var m_userAgent: String? = null
    }
}
