/*
 * Searches for nearby businesses by wrapping a SyndicationTask that the constructor fixes to the
 * consumer search path, with search_event on and a limit of 3. Callers supply the token,
 * coordinates, search term and an excluded id through setters, each of which only records a query
 * parameter. execute then passes the response straight to BusinessSearchResult.parse.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context

import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.AccessToken
import com.pelnonix.android.ypmobile.data.BusinessSearchResult

import org.json.JSONException

class BusinessNearByTask(context: Context) : Task<BusinessSearchResult>() {
    private val mTask: SyndicationTask = SyndicationTask(context)

    init {
        mTask.setPath("v2/consumer/search")
        mTask.setParam("search_event", "true")
        mTask.setParam("limit", 3)
    }

    @Throws(JSONException::class)
    override fun execute(): BusinessSearchResult {
        return BusinessSearchResult.parse(mTask.execute())
    }

    fun setAccessToken(accessToken: AccessToken) {
        mTask.setParam("oauth_token", accessToken.token)
    }

    fun setExcludeId(id: String?) {
        mTask.setParam("exclude[ypid]", id)
    }

    fun setLocation(latitude: Double, longitude: Double) {
        mTask.setParam("lat", latitude.toString())
        mTask.setParam("lon", longitude.toString())
    }

    fun setSearchTerm(term: String?) {
        mTask.setParam("q", term)
    }
}
