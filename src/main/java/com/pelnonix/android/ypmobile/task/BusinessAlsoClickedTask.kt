/*
 * Requests listings for a set of business ids from the listing_ids path and parses the reply into
 * a BusinessSearchResult. A parse failure surfaces as a JSONException from execute.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.AccessToken
import com.pelnonix.android.ypmobile.data.BusinessSearchResult
import org.json.JSONException
import java.util.Arrays

class BusinessAlsoClickedTask(context: Context?) : Task<BusinessSearchResult>() {

    private val mTask: SyndicationTask

    init {
        this.mTask = SyndicationTask(context)
        this.mTask.setPath("v1/business_listings/listing_ids")
    }

    @Throws(JSONException::class)
    override fun execute(): BusinessSearchResult {
        return BusinessSearchResult.parse(this.mTask.execute())
    }

    fun setAccessToken(accessToken: AccessToken) {
        this.mTask.setParam("oauth_token", accessToken.token)
    }

    fun setIds(ids: Array<String>) {
        // Only the first three ids are sent as ids[]. For example, five ids are cut to the first
        // three, and two ids are sent unchanged.
        val idsMax = if (ids.size > 3) Arrays.copyOf(ids, 3) else ids
        this.mTask.setParam("ids[]", idsMax)
    }
}
