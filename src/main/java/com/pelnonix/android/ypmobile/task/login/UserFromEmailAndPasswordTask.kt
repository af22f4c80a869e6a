/*
 * Signs a user in by posting credentials as a form to the login service's oauth/access_token
 * endpoint. It parses the JSON reply into an access token, fetches the profile with that token and
 * combines both into a User. One of the two setters must run before execute, because only they
 * supply the body, content type and query parameters; the constructor sets just the headers. HTTP
 * response errors reach the caller, while other failures are printed and execute returns null.
 */
package com.pelnonix.android.ypmobile.task.login

import android.content.Context

import com.pelnonix.android.task.HttpTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.AccessToken
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.User
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException
import com.pelnonix.android.ypmobile.task.UserProfileTask
import com.pelnonix.android.ypmobile.util.LoginUtil

import java.util.HashMap

import org.json.JSONObject

class UserFromEmailAndPasswordTask(context: Context) : Task<User>() {

    companion object {
        /**
         * Shared across instances and built once from the first context passed in.
         */
        private var m_userAgent: String? = null
    }

    private val m_context: Context
    private val mTask: HttpTask

    init {
        if (m_userAgent == null) {
            m_userAgent = LoginUtil.createUserAgent(context)
        }
        m_context = context
        mTask = HttpTask(Data.debugSettings().loginUrl().get(),
                "oauth/access_token")
        mTask.setHeader("User-Agent", m_userAgent!!)
        mTask.setHeader("Accept", "application/json")
    }

    @Throws(HttpTaskResponseException::class)
    override fun execute(): User? {
        var user: User? = null
        try {
            val response = mTask.execute()
            val accessTokenJSON = JSONObject(String(response!!))
            val accessToken = AccessToken.parseJSON(accessTokenJSON)

            val task = UserProfileTask(m_context)
            // If the reply yields no token, the profile request goes out without one and
            // User.create receives null.
            if (accessToken != null) {
                task.setAccessToken(accessToken)
            }

            val profile = task.execute()
            user = User.create(accessToken, profile)
        } catch (e: HttpTaskResponseException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return user
    }

    /**
     * Business variant of setEmailAndPassword: it adds provider okta and sends the address as
     * okta_email instead of as username.
     */
    fun setBusinessEmailAndPassword(email: String, password: String) {
        val params = HashMap<String, String>()
        params["client_id"] = Data.debugSettings().loginClientId().get()
        params["client_secret"] = Data.debugSettings().loginClientSecret().get()
        params["grant_type"] = "password"
        params["provider"] = "okta"
        params["username"] = ""
        params["okta_email"] = email
        params["password"] = password
        params["merge_history"] = "true"
        params["vrid"] = Data.appSettings().uniqueAppId().get()

        // The form-encoded map becomes the body, while app_id and include_promos are sent as
        // separate request parameters.
        val body = LoginUtil.uriEncodeParams(params).toByteArray()
        mTask.setData(body)
        mTask.setHeader("Content-Type", "application/x-www-form-urlencoded")
        mTask.setParam("app_id", "MOB")
        mTask.setParam("include_promos", true)
    }

    fun setEmailAndPassword(username: String?, password: String?) {
        val params = HashMap<String, String?>()
        params["client_id"] = Data.debugSettings().loginClientId().get()
        params["client_secret"] = Data.debugSettings().loginClientSecret().get()
        params["grant_type"] = "password"
        params["username"] = username
        params["password"] = password
        params["merge_history"] = "true"
        params["vrid"] = Data.appSettings().uniqueAppId().get()

        val body = LoginUtil.uriEncodeParams(params).toByteArray()
        mTask.setData(body)
        mTask.setHeader("Content-Type", "application/x-www-form-urlencoded")
        mTask.setParam("app_id", "MOB")
        mTask.setParam("include_promos", true)
    }
}
