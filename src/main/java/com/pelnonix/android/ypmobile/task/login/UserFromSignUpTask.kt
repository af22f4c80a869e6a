/*
 * Registers a new account by posting a form-encoded body to the login service's users endpoint and
 * parsing the JSON reply into a UserNew. setAllFields must run before execute, because it supplies
 * the body and content type; the constructor sets only the user agent and accept headers. HTTP
 * response errors propagate, while other failures are printed and execute returns null.
 */
package com.pelnonix.android.ypmobile.task.login

import android.content.Context

import com.pelnonix.android.task.HttpTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.UserNew
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException
import com.pelnonix.android.ypmobile.util.LoginUtil

import java.util.HashMap
import java.util.UUID

import org.json.JSONObject

class UserFromSignUpTask(context: Context?) : Task<UserNew>() {

    companion object {
        /**
         * Built once from the first instance's context, which must then be non-null, and shared by
         * later instances.
         */
        private var m_userAgent: String? = null
    }

    private val mTask: HttpTask

    init {
        if (m_userAgent == null) {
            m_userAgent = LoginUtil.createUserAgent(context!!)
        }
        mTask = HttpTask(Data.debugSettings().loginUrl().get(),
                "users")
        mTask.setHeader("User-Agent", m_userAgent!!)
        mTask.setHeader("Accept", "application/json")
    }

    override fun execute(): UserNew? {
        var newUser: UserNew? = null

        try {
            val response = mTask.execute()
            val userDataJSON = JSONObject(String(response!!))
            newUser = UserNew.parse(userDataJSON)
        } catch (e: HttpTaskResponseException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return newUser
    }

    fun setAllFields(context: Context,
                     firstName: String?,
                     lastName: String?,
                     email: String?,
                     password: String?,
                     zipCode: String?,
                     emailOptIn: String?) {
        val params = HashMap<String, String?>()
        params["user[first_name]"] = firstName
        params["user[last_name]"] = lastName
        params["user[email]"] = email
        params["user[new_password]"] = password
        // The confirmation field repeats the password, so the two always match in the request.
        params["user[new_password_confirmation]"] = password
        params["user[terms]"] = "1"
        params["user[site]"] = "YPC_Mobile"
        params["user[zip_code]"] = zipCode
        params["email_opt_in"] = emailOptIn
        params["merge_history"] = "true"
        params["vrid"] = Data.appSettings().uniqueAppId().get()
        // A fresh random UUID is generated on each call, so every setAllFields call sends a
        // different rid.
        params["rid"] = UUID.randomUUID().toString()
        params["ptid"] = context.getString(R.string.syndication_partner_id)
        // Unlike the sign-in tasks, app_id travels in the form body here rather than as a request
        // parameter.
        params["app_id"] = "MOB"

        val body = LoginUtil.uriEncodeParams(params).toByteArray()
        mTask.setData(body)
        mTask.setHeader("Content-Type", "application/x-www-form-urlencoded")
    }
}
