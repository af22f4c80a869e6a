/*
 * Fetches location suggestions for typed text from the hypersuggest locations path through a
 * wrapped SyndicationTask. The setters store the q, g, lat and lon parameters, and execute parses
 * the reply's "suggestions" array.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.AutoSuggestLocation
import java.io.File

class AutoSuggestLocationsTask(context: Context?) : Task<Array<AutoSuggestLocation>>() {

    private val mTask: SyndicationTask

    init {
        this.mTask = SyndicationTask(context)
        this.mTask.setPath("v2/hypersuggest/locations")
    }

    override fun execute(): Array<AutoSuggestLocation> {
        // optJSONArray gives null when "suggestions" is absent. The `!!` throws if parseArray
        // returns null.
        return AutoSuggestLocation.parseArray(this.mTask.execute().optJSONArray("suggestions"))!! as Array<AutoSuggestLocation>
    }

    fun loadFromCachedDataFirst(loadFromCachedDataFirst: Boolean) {
        // Forwarded to SyndicationTask as is, paired with setCacheFile.
        this.mTask.loadFromCachedDataFirst(loadFromCachedDataFirst)
    }

    fun setCacheFile(cacheFile: File?) {
        this.mTask.setCacheFile(cacheFile)
    }

    fun setConstraint(constraint: String?) {
        this.mTask.setParam("q", constraint)
    }

    fun setLatitude(latitude: Double) {
        // Coordinates are sent as decimal text from Double.toString.
        this.mTask.setParam("lat", latitude.toString())
    }

    fun setLocation(location: String?) {
        this.mTask.setParam("g", location)
    }

    fun setLongitude(longitude: Double) {
        this.mTask.setParam("lon", longitude.toString())
    }
}
