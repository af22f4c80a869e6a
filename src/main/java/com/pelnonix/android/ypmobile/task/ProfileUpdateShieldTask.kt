/*
 * Sends a PUT to the users endpoint of the configured login URL with a form-encoded body, a bearer
 * token header, and optional promo and referral parameters. execute discards the reply and returns
 * null, so callers learn only whether the call threw.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context

import com.pelnonix.android.task.HttpTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.AccessToken
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.UserProfile
import com.pelnonix.android.ypmobile.util.LoginUtil

import kotlin.text.Charsets

class ProfileUpdateShieldTask(context: Context?) : Task<UserProfile>() {

    private val mTask: HttpTask = HttpTask(Data.debugSettings().loginUrl().get(), "users")

    init {
        mTask.setRequestMethod("PUT")
    }

    override fun execute(): UserProfile? {

        mTask.execute()

        return null

    }

    fun setPostParams(params: Map<String, *>) {

        val content = LoginUtil.uriEncodeObjectParams(params).toByteArray(Charsets.UTF_8)
        mTask.setData(content)
        mTask.setHeader("Content-Type", "application/x-www-form-urlencoded")
    }

    fun setAccessToken(accessToken: AccessToken) {
        // For example, token "abc" gives the header value "Bearer abc".
        val tokenStr = "Bearer %s".format(accessToken.token)
        mTask.setHeader("Authorization", tokenStr)
    }

    fun setPromoId(promoId: Int) {
        mTask.setParam("promo_id", promoId)
    }

    fun setReferralCode(referralCode: String?) {
        // A null referral code adds no parameter at all.
        referralCode?.let { mTask.setParam("referral_code", it) }
    }
}
