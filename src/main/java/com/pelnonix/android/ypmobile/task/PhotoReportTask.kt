/*
 * Sends a POST through a YupTask to report a photo blob for a given business. The path carries
 * both ids, and the form-encoded body carries the token, the reason and optional notes.
 * setReasonAndNotes overwrites any data passed earlier to setData.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context
import android.net.Uri
import android.text.TextUtils

import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.AccessToken
import com.pelnonix.android.ypmobile.util.LoginUtil

import java.util.HashMap

import kotlin.text.Charsets

class PhotoReportTask (context: Context?) : Task<String>() {

    private val mTask : YupTask = YupTask(context)

    init {
        mTask.setRequestMethod("POST")
        mTask.setParam("metadata[user_type]", "YPmobile")
    }


    fun setImageIdAndYpid(imageId: String?, ypid: String?) {
        mTask.setPath("blob/" + Uri.encode(imageId)+"/ypid/" + Uri.encode(ypid) + "/report")
    }

    fun setData(`val`: ByteArray?) {
        mTask.setData(`val`)
    }


    fun setReasonAndNotes(reason: String?, notes: String?, accessToken: AccessToken) {
        val params = HashMap<String, String?>()
        params["access_token"] = accessToken.token
        params["reason"] = reason
        // Notes that are null or empty are left out of the body entirely, while reason is put into
        // the map even when null.
        if (!TextUtils.isEmpty(notes))
            params["notes"] = notes

        val content = LoginUtil.uriEncodeParams(params).toByteArray(Charsets.UTF_8)
        setData(content)
    }

    override fun execute(): String = mTask.execute()

}
