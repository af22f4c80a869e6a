/*
 * Fetches personalized nearby recommendations through a SyndicationTask and turns the JSON
 * response into business groups. The constructor sets the path, a module limit of 5 and, for a
 * user signed in to YP, the access token. Callers may then add a location and a request id before
 * calling execute, which runs the request and keeps only entries of type listings.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context
import com.pelnonix.android.task.Task
import com.pelnonix.android.util.JSONUtil
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.data.PersonalRecommendationsBusinessGroup
import org.json.JSONObject
import java.util.ArrayList

/**
 * Implementation of [Task] for personalized recommendations uses [SyndicationTask] to obtain Json
 *
 */
class PersonalizedRecommendationsTask(context: Context) : Task<Array<PersonalRecommendationsBusinessGroup>>() {

    private val mTask: SyndicationTask

    init {
        mTask = SyndicationTask(context)
        mTask.setPath("v2/consumer/nearby")

        val user = Data.appSession().user

        // Signed-out or absent users get no oauth_token parameter from the constructor.
        if (user != null && user.isSignedInToYP) {
            setAccessToken(user.accessToken.token)
        }
        mTask.setParam("max_modules", 5)
    }

    /**
     * Set access token for the signed in user
     *
     * @param accessToken User's access token
     */
    fun setAccessToken(accessToken: String?) {
        mTask.setParam("oauth_token", accessToken)
    }

    /**
     * Set request Id for the get call
     *
     * @param requestId Request id
     */
    fun setRequestId(requestId: String?) {
        mTask.setParam("ypc[set_request_id]", requestId)
    }

    override fun execute(): Array<PersonalRecommendationsBusinessGroup>? {
        val jresponse = mTask.execute()
        val array = jresponse.optJSONArray("response")
        val dataList = ArrayList<PersonalRecommendationsBusinessGroup>()
        // A missing or empty response array gives null, while an array with no listings entries
        // gives an empty array.
        if (array == null || array.length() == 0) {
            return null
        }

        var i = 0
        val l = array.length()
        while (i < l) {
            val response: JSONObject = array.optJSONObject(i)
            val recommendationsType = JSONUtil.optString(response, "type")
            // Entries of any other type, or with no type, are skipped; for example types listings,
            // ad, listings yield two groups.
            if (recommendationsType == null || recommendationsType != "listings") {
                i++
                continue
            }
            val recommendationBusinessGroup = PersonalRecommendationsBusinessGroup.parse(response)
            dataList.add(recommendationBusinessGroup)
            i++
        }
        return dataList.toTypedArray()
    }

    /**
     * Set location params from user's location
     *
     * @param location Search Location
     */
    fun setLocation(location: Location?) {
        // Source 0 sends the coordinates as lat and lon strings; any other source sends the full
        // name as g, and a null location sends a null g.
        if (location != null && location.source == 0) {
            mTask.setParam("lat", location.latitude.toString())
            mTask.setParam("lon", location.longitude.toString())
        } else {
            mTask.setParam("g", location?.fullName)
        }
    }
}
