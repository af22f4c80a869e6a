/*
 * Opens the join landing screen and, once it finishes, returns the session's user. It returns null
 * when no user is signed in or when showing the screen throws. The second constructor also records
 * the launchFrom value on the intent.
 */
package com.pelnonix.android.ypmobile.task.login

import android.content.Context
import com.pelnonix.android.task.ActivityResultTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.User
import com.pelnonix.android.ypmobile.intent.JoinLandingIntent

class JoinLandingActivityTask : Task<User> {

    private var m_art: ActivityResultTask? = null

    constructor(context: Context?) {
        setResultTasks(JoinLandingIntent(context), context)
    }

    constructor(context: Context?, launchFrom: Int) {
        val joinLandingIntent = JoinLandingIntent(context)
        joinLandingIntent.addLaunchFrom(launchFrom)
        setResultTasks(joinLandingIntent, context)
    }

    private fun setResultTasks(joinLandingIntent: JoinLandingIntent, context: Context?) {
        // Both constructors call this, so m_art is assigned before execute runs, and a null
        // context throws here.
        m_art = ActivityResultTask(context!!)
        m_art!!.setIntent(joinLandingIntent)
    }

    override fun execute(): User? = try {
        m_art!!.execute()
        Data.appSession().user!!
    } catch (e: Exception) {
        null
    }
}
