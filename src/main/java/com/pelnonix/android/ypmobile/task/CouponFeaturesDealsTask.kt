/*
 * Loads the coupons group from the consumer nearby endpoint through a SyndicationTask. The
 * constructor adds the signed-in user's token itself, and setLocation chooses between coordinates
 * and a place name. execute scans the response array for the first entry whose type is coupons,
 * and returns an empty CouponFeaturesGroup when there is none.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context

import com.pelnonix.android.task.Task
import com.pelnonix.android.util.JSONUtil
import com.pelnonix.android.ypmobile.data.CouponFeaturesGroup
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Location

import org.json.JSONException

class CouponFeaturesDealsTask(context: Context?) : Task<CouponFeaturesGroup>() {
    private val mTask: SyndicationTask = SyndicationTask(context)

    init {

        mTask.setPath("v2/consumer/nearby")

        val user = Data.appSession().user

        if (user != null && user.isSignedInToYP)
            setAccessToken(user.accessToken.token)
    }

    @Throws(JSONException::class)
    override fun execute(): CouponFeaturesGroup {
        val response = mTask.execute()
        val featuresArray = response.optJSONArray("response")

        // A missing or empty response array yields an empty group rather than an error.
        if (featuresArray == null || featuresArray.length() == 0) {
            return CouponFeaturesGroup()
        }

        val length = featuresArray.length()

        for (i in 0..length - 1) {
            val jsonEntry = featuresArray.optJSONObject(i)
            val type = JSONUtil.optString(jsonEntry, "type")

            // Only the first coupons entry counts; the !! throws if its parse returns null.
            if (type != null && type == "coupons") {
                return CouponFeaturesGroup.parse(jsonEntry)!!
            }
        }

        return CouponFeaturesGroup()
    }

    fun setAccessToken(token: String?) {
        mTask.setParam("oauth_token", token)
    }

    fun setLocation(location: Location) {
        // Source 0 sends latitude and longitude; any other source sends fullName as the g
        // parameter.
        if (location.source == 0) {
            mTask.setParam("lat", location.latitude.toString())
            mTask.setParam("lon", location.longitude.toString())
        } else {
            mTask.setParam("g", location.fullName)
        }
    }

    fun setRequestId(requestId: String?) {
        mTask.setParam("ypc[set_request_id]", requestId)
    }
}
