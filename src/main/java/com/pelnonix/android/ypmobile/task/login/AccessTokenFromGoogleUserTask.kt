/*
 * Exchanges a Google access token for the app's own AccessToken. It sends a form-encoded
 * password-grant request with provider gplus to the oauth/access_token endpoint of the login URL.
 * The constructor sets the headers, and setAccessToken fills in the body with the client
 * credentials from debug settings and the app's unique id. setAccessToken must therefore run
 * before execute, which parses the JSON reply.
 */
package com.pelnonix.android.ypmobile.task.login

import android.content.Context
import com.pelnonix.android.task.HttpTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.AccessToken
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.util.LoginUtil
import org.json.JSONException
import org.json.JSONObject

class AccessTokenFromGoogleUserTask(context: Context?) : Task<AccessToken>() {
    private val mTask: HttpTask

    init {
        // Reuse the user-agent
        if (m_userAgent == null)
            m_userAgent = LoginUtil.createUserAgent(context!!)

        val loginUrl = Data.debugSettings().loginUrl().get()
        mTask = HttpTask(loginUrl, "oauth/access_token").apply {
            setHeader("User-Agent", m_userAgent!!)
            setHeader("Accept", "application/json")
            setParam("app_id", "MOB")
        }
    }

    @Throws(JSONException::class)
    override fun execute(): AccessToken? {
        val json = String(mTask.execute()!!)
        // A malformed reply reaches the caller as a JSONException, and a null body throws at the
        // !! above.
        val result = JSONObject(json)
        return AccessToken.parseJSON(result)
    }

    fun setAccessToken(accessToken: String?) {
        val bodyParams = HashMap<String, Any?>().apply {
            put("client_id", Data.debugSettings().loginClientId().get())
            put("client_secret", Data.debugSettings().loginClientSecret().get())
            put("grant_type", "password")
            put("provider", "gplus")
            put("access_token", accessToken)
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
