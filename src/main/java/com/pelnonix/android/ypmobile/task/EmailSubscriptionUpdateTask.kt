/*
 * Updates the user's email subscription preferences with a PUT to the login server's
 * update_email_subscriptions endpoint and reads the resulting settings back. One of the two
 * setPostParams overloads fills in the form parameters, setAccessToken adds the bearer header, and
 * execute parses the reply into three flags.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context

import com.pelnonix.android.task.HttpTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.AccessToken
import com.pelnonix.android.ypmobile.data.Data

import org.json.JSONObject

class EmailSubscriptionUpdateTask(context: Context?) : Task<Array<Boolean>?>() {
    override fun execute(): Array<Boolean> {
        val jsonString = String(mTask.execute()!!)
        val jsonObj = JSONObject(jsonString)
        val emailSubJSONObj = jsonObj.getJSONObject("email_subscription")
        // The flags come in the order newsletters, feedback, activity_updates. A field equal to 1
        // gives true; 0 or a missing field gives false, because optInt defaults to 0.
        return arrayOf(emailSubJSONObj.optInt("newsletters") == 1, emailSubJSONObj.optInt("feedback") == 1, emailSubJSONObj.optInt("activity_updates") == 1)
    }

    fun setAccessToken(accessToken: AccessToken) {
        mTask.setHeader("Authorization", String.format("Bearer %s", accessToken.token))
    }

    fun setPostParams(
        isNewsletterSubscribed: Boolean,
        isFeedbackSubscribed: Boolean,
        isActivitySubscribed: Boolean
    ) {
        mTask.setParam("pref[newsletters]", isNewsletterSubscribed.toString())
        mTask.setParam("pref[feedback]", isFeedbackSubscribed.toString())
        mTask.setParam("pref[activity_updates]", isActivitySubscribed.toString())
        mTask.setHeader("Content-Type", "application/x-www-form-urlencoded")
    }

    /**
     * This overload only turns on write_a_review; the other three preferences are not sent.
     */
    fun setPostParams() {
        mTask.setParam("pref[write_a_review]", "true")
        mTask.setHeader("Content-Type", "application/x-www-form-urlencoded")
    }

    private val mTask: HttpTask

    init {
        mTask = HttpTask(Data.debugSettings().loginUrl().get(), "update_email_subscriptions")
        mTask.setRequestMethod("PUT")
    }
}
