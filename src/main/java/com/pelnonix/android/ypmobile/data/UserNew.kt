package com.pelnonix.android.ypmobile.data

import com.pelnonix.android.util.JSONUtil
import org.json.JSONException
import org.json.JSONObject

/**
 * The account sign-up (POST users) created, read from the "user" object of the answer.
 */
class UserNew {
    var userId: String? = null
    var email: String? = null
    var firstName: String? = null
    var lastName: String? = null

    companion object {
        /**
         * Throws JSONException when the answer holds no user or the user has no id, so a sign-up
         * that created nothing is not taken for a new account.
         */
        @JvmStatic
        fun parse(json: JSONObject): UserNew {
            val userJson = json.optJSONObject("user") ?: json
            val userId = userJson.optLong("id")
            if (userId <= 0) throw JSONException("No user id in the sign-up answer")
            val user = UserNew()
            user.userId = userId.toString()
            user.email = JSONUtil.optString(userJson, "email")
            user.firstName = JSONUtil.optString(userJson, "first_name")
            user.lastName = JSONUtil.optString(userJson, "last_name")
            return user
        }
    }
}
