/*
 * Sends a POST to the login service's send_confirmation_email endpoint with user agent, JSON
 * accept header and app_id parameter, and returns the raw response body as a string. Call
 * setOAuthToken before execute so the request carries a bearer authorization header.
 */
package com.pelnonix.android.ypmobile.task.login

import android.content.Context

import com.pelnonix.android.task.HttpTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.util.LoginUtil

class SendConfirmationEmailTask(context: Context?) : Task<String>() {

    companion object {
        /**
         * Built once from the first instance's context, which must then be non-null, and reused by
         * every later instance.
         */
        private var m_userAgent: String? = null
    }

    private val mTask: HttpTask

    init {
        if (m_userAgent == null) {
            m_userAgent = LoginUtil.createUserAgent(context!!)
        }
        mTask = HttpTask(Data.debugSettings().loginUrl().get(),
                "send_confirmation_email")
        mTask.setRequestMethod("POST")
        mTask.setHeader("User-Agent", m_userAgent!!)
        mTask.setHeader("Accept", "application/json")
        mTask.setParam("app_id", "MOB")
    }

    override fun execute(): String {
        val response = mTask.execute()
        return String(response!!)
    }

    fun setOAuthToken(token: String?) {
        val oauthToken = String.format("Bearer %s", token)
        mTask.setHeader("Authorization", oauthToken)
    }

}
