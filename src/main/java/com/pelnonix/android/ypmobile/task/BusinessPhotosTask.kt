/*
 * Loads photos for one business through a YupTask. setYpid builds the URI-encoded blob path, and
 * setLimit and setOffset add paging parameters as strings. execute parses the relations array of
 * the returned JSON into BusinessPhoto objects.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context
import android.net.Uri

import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.BusinessPhoto

import org.json.JSONException
import org.json.JSONObject

class BusinessPhotosTask(context: Context) : Task<Array<BusinessPhoto>?>() {
    private val mTask: YupTask = YupTask(context)

    override fun execute(): Array<BusinessPhoto>? {
        val json: String? = mTask.execute()
        try {
            return BusinessPhoto.parseJSONArray(JSONObject(json).getJSONArray("relations"))
        } catch (e: JSONException) {
            e.printStackTrace()
            return null
        }

    }

    fun setLimit(limit: Int) {
        mTask.setParam("limit", limit.toString())
    }

    fun setOffset(offset: Int) {
        mTask.setParam("offset", offset.toString())
    }

    fun setYpid(ypid: String?) {
        mTask.setPath("blob/ypid/" + Uri.encode(ypid))
    }
}
