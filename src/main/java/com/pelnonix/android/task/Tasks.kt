package com.pelnonix.android.task

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

object Tasks {
    /**
     * Bound to the main looper, so posted runnables run on the UI thread.
     */
    private val m_handler: Handler = Handler(Looper.getMainLooper())
    private val m_executor: ExecutorService = Executors.newCachedThreadPool()

    /**
     * Runs the task on a shared cached thread pool, which may reuse idle threads
     * or create new ones as needed.
     */
    @JvmStatic
    fun <T> execBG(task: Task<T>?): Future<T> {
        // A null task gets past this cast, and submit then rejects it with NullPointerException.
        @Suppress("UNCHECKED_CAST")
        return m_executor.submit(task as Callable<T>?)
    }

    @JvmStatic
    fun execBG(runnable: Runnable?): Future<*> {
        return m_executor.submit(runnable)
    }

    @JvmStatic
    fun execUI(runnable: Runnable?) {
        m_handler.post(runnable!!)
    }

    @JvmStatic
    fun execUIDelayed(runnable: Runnable?, delayMillis: Long) {
        // The delay is measured in uptime, so time spent in deep sleep does not count towards it.
        m_handler.postDelayed(runnable!!, delayMillis)
    }
}
