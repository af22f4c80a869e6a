package com.pelnonix.android.ypmobile.task

import android.content.Context
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.MediaData
import org.json.JSONObject

/**
 * Fetches one page of a business's media by ypid from the business media path through a wrapped
 * SyndicationTask. setLimit and setOffset page through the media, and execute returns the "data"
 * array of the reply's "media" object as MediaData, with its total count.
 */
class BusinessMediaTask(context: Context?, ypid: String?) : Task<MediaData>() {

    private val mTask: SyndicationTask

    init {
        this.mTask = SyndicationTask(context)
        this.mTask.setPath("v2/consumer/business/media")
        this.mTask.setParam("additional_media", true)
        this.mTask.setParam("ypid", ypid)
        this.mTask.setParam("fix_gallery", "true")

    }

    override fun execute(): MediaData {
        // Throws through `!!` when the reply has no "media" object or its "data" array is missing
        // or empty.
        return parseMediaData(this.mTask.execute())!!
    }

    fun setLimit(limit: Int) {
        // Limit and offset are sent as text under h and o. For example, limit 20 with offset 40
        // asks for the third page of 20.
        this.mTask.setParam("h", limit.toString())
    }

    fun setOffset(offset: Int) {
        this.mTask.setParam("o", offset.toString())
    }

    companion object {
        /**
         * Returns null both for a missing array and for an empty one, so callers never get an
         * empty MediaData.
         */
        private fun parseMediaByType(businessWithMedia: JSONObject, type: String): MediaData? {
            return businessWithMedia.optJSONArray(type)?.run {
                if (this.length() > 0) MediaData(this) else null
            }
        }

        private fun parseMediaData(response: JSONObject): MediaData? {

            response.optJSONObject("media")?.apply media@{
                return parseMediaByType(this, "data")?.apply {
                    // total_count comes from the enclosing media object, not the array, and
                    // becomes 0 when absent.
                    totalCount = this@media.optInt("total_count")
                }
            }
            return null
        }
    }
}
