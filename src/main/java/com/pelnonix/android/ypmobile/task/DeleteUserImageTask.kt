/*
 * Reports a user image by POSTing through a YupTask. setImageIdAndYpid builds the path from the
 * URI-encoded image id and ypid, ending in report. setReason builds a form-encoded body holding
 * the access token and reason, while setAccessToken also adds the token as a query parameter.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context
import android.net.Uri

import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.AccessToken
import com.pelnonix.android.ypmobile.util.LoginUtil

import java.util.HashMap

class DeleteUserImageTask(context: Context) : Task<String>() {
    private val mTask: YupTask = YupTask(context)

    init {
        mTask.setRequestMethod("POST")
    }

    override fun execute(): String {
        // The !! throws if the response is null instead of returning null.
        return mTask.execute()!!
    }

    fun setAccessToken(accessToken: AccessToken) {
        mTask.setParam("oauth_token", accessToken.token)
    }

    fun setData(data: ByteArray?) {
        mTask.setData(data)
    }

    fun setImageIdAndYpid(imageId: String?, ypid: String?) {
        mTask.setPath("blob/" + Uri.encode(imageId)
                + "/ypid/" + Uri.encode(ypid)
                + "/report")
    }

    fun setReason(reason: String?, accessToken: AccessToken) {
        val params = HashMap<String, String?>()
        params.put("access_token", accessToken.token)
        params.put("reason", reason)
        setData(LoginUtil.uriEncodeParams(params).toByteArray())
    }
}
