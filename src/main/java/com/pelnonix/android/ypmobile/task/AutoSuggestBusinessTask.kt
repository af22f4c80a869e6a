/*
 * Fetches business and heading suggestions for typed text from the hypersuggest headings path
 * through a wrapped SyndicationTask. Each setter stores one query parameter (q, g, lat, lon,
 * oauth_token), and execute sends them and parses the "suggestions" array.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.AccessToken
import com.pelnonix.android.ypmobile.data.AutoSuggestBusiness
import java.io.File

class AutoSuggestBusinessTask(context: Context?) : Task<Array<AutoSuggestBusiness>>() {

    private val mTask: SyndicationTask

    init {
        this.mTask = SyndicationTask(context)
        this.mTask.setPath("v2/hypersuggest/headings")
        // Every request from this task asks for my_book entries as well.
        this.mTask.setParam("include_my_book", true)
    }

    override fun execute(): Array<AutoSuggestBusiness> {
        // optJSONArray gives null when "suggestions" is absent. The `!!` then throws if parseArray
        // returns null for it.
        return AutoSuggestBusiness.parseArray(this.mTask.execute().optJSONArray("suggestions"))!! as Array<AutoSuggestBusiness>
    }

    fun loadFromCachedDataFirst(loadFromCachedDataFirst: Boolean) {
        // Passed through unchanged to SyndicationTask, together with the file given to
        // setCacheFile.
        this.mTask.loadFromCachedDataFirst(loadFromCachedDataFirst)
    }

    fun setAccessToken(accessToken: AccessToken) {
        this.mTask.setParam("oauth_token", accessToken.token)
    }

    fun setCacheFile(cacheFile: File?) {
        this.mTask.setCacheFile(cacheFile)
    }

    fun setConstraint(constraint: String?) {
        this.mTask.setParam("q", constraint)
    }

    fun setLatitude(latitude: Double) {
        // Sent as Double.toString text, so 34.05 goes out as "34.05".
        this.mTask.setParam("lat", latitude.toString())
    }

    fun setLocation(location: String?) {
        this.mTask.setParam("g", location)
    }

    fun setLongitude(longitude: Double) {
        this.mTask.setParam("lon", longitude.toString())
    }
}
