/*
 * Sends a plain HttpTask to a URL read from a string resource, with the path set from the
 * constructor argument. It returns the raw response bytes, which may be null. No syndication
 * headers or params are added.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context

import com.pelnonix.android.task.HttpTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.R

class TapadSyncTask(context: Context, path: String?) : Task<ByteArray>() {

    private val mTask: HttpTask

    override fun execute(): ByteArray? {
        return mTask.execute()
    }

    /**
     * @param context the context for this task
     */
    init {
        val url = context.getString(R.string.tapad_sync_url)
        mTask = HttpTask(url)
        mTask.setPath(path)
    }


}
