/*
 * Fetches menu suggestions for typed text from the hypersuggest menus path through a wrapped
 * SyndicationTask. The setters store the q, g, lat and lon parameters, and execute parses the
 * "suggestions" array of the reply.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.AutoSuggestMenu
import java.io.File

class AutoSuggestMenuTask(context: Context?) : Task<Array<AutoSuggestMenu>>() {

    private val mTask: SyndicationTask

    init {
        this.mTask = SyndicationTask(context)
        this.mTask.setPath("v2/hypersuggest/menus")
    }

    override fun execute(): Array<AutoSuggestMenu> {
        // Throws through `!!` when parseArray returns null, for example if optJSONArray found no
        // "suggestions" key.
        return AutoSuggestMenu.parseArray(this.mTask.execute().optJSONArray("suggestions"))!! as Array<AutoSuggestMenu>
    }

    fun loadFromCachedDataFirst(loadFromCachedDataFirst: Boolean) {
        // Forwarded unchanged to SyndicationTask, used together with setCacheFile.
        this.mTask.loadFromCachedDataFirst(loadFromCachedDataFirst)
    }

    fun setCacheFile(cacheFile: File?) {
        this.mTask.setCacheFile(cacheFile)
    }

    fun setConstraint(constraint: String?) {
        this.mTask.setParam("q", constraint)
    }

    /**
     * The location text goes out as g, as for the business suggestions.
     */
    fun setLocation(location: String?) {
        this.mTask.setParam("g", location)
    }

    fun setLatitude(latitude: Double) {
        // Latitude and longitude go out as Double.toString text, such as "40.7".
        this.mTask.setParam("lat", latitude.toString())
    }

    fun setLongitude(longitude: Double) {
        this.mTask.setParam("lon", longitude.toString())
    }
}
