/*
 * Asks the syndication service to create a short link for the long URL given to setLongUrl. It
 * builds the link from the response's Location header, not from the body. The last path segment of
 * that header, cut at its first dot, is appended to one of two fixed hosts chosen by the debug
 * share URL setting. Null is returned when there is no Location header.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context

import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.Data

import org.json.JSONException

class ShortUrlTask(context: Context?) : Task<String>() {

    private var mTask: SyndicationTask? = null

    init {
        mTask = SyndicationTask(context)
        mTask!!.setPath("shorturls")
        mTask!!.setRequestMethod("POST")
    }

    override fun execute(): String? {
        try {
            // Only JSONException is caught, so a body that isn't a JSON object doesn't stop the
            // header read below. Other exceptions still propagate.
            mTask!!.execute()
        } catch (e: JSONException) { }

        val connection = mTask!!.httpTask.httpUrlConnection
        val location = connection!!.getHeaderField("Location")
        if (location != null) {
            // For a header ending in /abc123.json, the last segment is abc123.json and shortId[0]
            // is abc123.
            val locationArray = location.split("/").toTypedArray()
            if (locationArray.size != 0) {
                val shortId = locationArray[locationArray.size - 1].split(".").toTypedArray()
                if (shortId.size != 0) {
                    return if (Data.debugSettings().shareUrl().get().equals("http://stage-short.internal.example", ignoreCase = true)) {
                        "http://stage-short.internal.example/" + shortId[0]
                    } else {
                        "http://short.example/" + shortId[0]
                    }
                }
            }
        }
        return null
    }

    fun setLongUrl(url: String?) {
        mTask!!.setParam("shorturl[url]", url)
    }
}
