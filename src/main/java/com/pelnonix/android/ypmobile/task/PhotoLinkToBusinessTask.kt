/*
 * Configures a POST YupTask that ties an uploaded photo blob to a business identified by ypid,
 * with caption, token and promo id as parameters, and returns the raw response text.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context
import android.net.Uri

import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.AccessToken

// This task is used to link a photo blob to a business
class PhotoLinkToBusinessTask(context: Context?) : Task<String>() {

    private val mTask: YupTask = YupTask(context)

    init {
        mTask.setRequestMethod("POST")
        mTask.setParam("ext_type", "ypid")
        mTask.setParam("metadata[user_type]", "YPmobile")
    }

    fun setYpid(ypid: String?) {
        mTask.setParam("ext_id", ypid)
    }

    fun setCaption(caption: String?) {
        mTask.setParam("caption", caption)
    }

    fun setAccessToken(accessToken: AccessToken) {
        mTask.setParam("oauth_token", accessToken.token)
    }

    fun setPromoId(promoId: String?) {
        mTask.setParam("promo_id", promoId)
    }

    fun setImagePath(path: String?) {
        // Uri.encode keeps slashes or spaces in the path from changing the route, e.g. "a b"
        // becomes "blob/a%20b".
        mTask.setPath("blob/" + Uri.encode(path))
    }


    override fun execute(): String = mTask.execute()

}
