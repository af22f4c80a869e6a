/*
 * Builds a request to the yup URL from debug settings with the api_key parameter already set, and
 * returns the response body as text. Every setter passes straight to the inner HttpTask, so call
 * them before execute.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context
import com.pelnonix.android.task.HttpTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.Data

class YupTask(context: Context?) : Task<String>() {
    private val mTask: HttpTask

    init {
        val yupUrl = Data.debugSettings().yupUrl().get()
        val apiKey = Data.debugSettings().yupKey().get()
        mTask = HttpTask(yupUrl)
        mTask.setParam("api_key", apiKey)
    }

    override fun execute(): String {
        // The !! throws if the inner task returns no bytes, and Kotlin's String(ByteArray) decodes
        // them as UTF-8.
        return String(mTask.execute()!!)
    }

    fun setData(data: ByteArray?) {
        mTask.setData(data)
    }

    fun setHeader(name: String?, value: String?) {
        mTask.setHeader(name!!, value!!)
    }

    fun setParam(name: String?, value: String?) {
        mTask.setParam(name!!, value!!)
    }

    fun setPath(path: String?) {
        mTask.setPath(path)
    }

    fun setRequestMethod(requestMethod: String?) {
        mTask.setRequestMethod(requestMethod)
    }
}
