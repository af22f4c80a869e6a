/*
 * Requests the URL given at construction through a plain HttpTask and returns the response bytes,
 * throwing when the response data is null.
 */
package com.pelnonix.android.ypmobile.task

import com.pelnonix.android.task.HttpTask
import com.pelnonix.android.task.Task

class TripAdvisorTrackingTask(url: String?) : Task<ByteArray>() {

    private val mTask: HttpTask = HttpTask(url)

    override fun execute(): ByteArray {
        return mTask.execute()!!
    }
}
