/*
 * Exchanges a Facebook access token for the app's AccessToken by posting a form-encoded password
 * grant with provider facebook to oauth/access_token on the login URL. The constructor fixes the
 * headers, and setFBAccessToken supplies the body, the content type and app_id, so it must run
 * before execute.
 */
package com.pelnonix.android.ypmobile.task.login

import android.content.Context
import com.pelnonix.android.task.HttpTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.AccessToken
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.util.LoginUtil
import org.json.JSONObject

class AccessTokenFromGraphUserTask(context: Context?) : Task<AccessToken>() {

    private val mTask: HttpTask

    init {
        // Reuse the user-agent
        if (m_userAgent == null)
            // The user agent is cached in this class's companion object, so only the first
            // construction needs a non-null context.
            m_userAgent = LoginUtil.createUserAgent(context!!)

        val loginUrl = Data.debugSettings().loginUrl().get()
        mTask = HttpTask(loginUrl, "oauth/access_token").apply {
            setHeader("User-Agent", m_userAgent!!)
            setHeader("Accept", "application/json")
        }
    }

    override fun execute(): AccessToken? {
        // Any failure here is printed and turned into a null result instead of being thrown,
        // whether a network error, a null body or malformed JSON.
        return try {
            val json = String(mTask.execute()!!)
            val result = JSONObject(json)
            AccessToken.parseJSON(result)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun setFBAccessToken(fbAccessToken: String?) {
        val bodyParams = HashMap<String, Any?>().apply {
            put("client_id", Data.debugSettings().loginClientId().get())
            put("client_secret", Data.debugSettings().loginClientSecret().get())
            put("grant_type", "password")
            put("provider", "facebook")
            put("access_token", fbAccessToken)
            put("username", "")
            put("password", "")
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
