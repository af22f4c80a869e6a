/*
 * Shows the opt-in screen, waits for it to close, and then returns the app session's user whatever
 * the result code. A null user or any exception while waiting gives null, while a null context
 * fails in the constructor.
 */
package com.pelnonix.android.ypmobile.task.login

import android.content.Context
import com.pelnonix.android.task.ActivityResultTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.User
import com.pelnonix.android.ypmobile.intent.OptInIntent

class OptInActivityTask(context: Context?) : Task<User>() {
    private val m_art: ActivityResultTask

    init {
        val optInIntent = OptInIntent(context)
        m_art = ActivityResultTask(context!!)
        m_art.setIntent(optInIntent)
    }

    override fun execute(): User? = try {
        m_art.execute()
        Data.appSession().user!!
    } catch (e: Exception) {
        null
    }
}
