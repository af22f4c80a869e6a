/*
 * Opens the sign-in/sign-up screen as an activity-result task, then returns the user that screen
 * left in the app session; if none was stored, user!! throws.
 */
package com.pelnonix.android.ypmobile.task.login

import android.content.Context

import com.pelnonix.android.task.ActivityResultTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.User
import com.pelnonix.android.ypmobile.intent.SignInSignUpIntent

class SignInActivityTask(context: Context?) : Task<User>() {

    private val m_art: ActivityResultTask

    init {
        val intent = SignInSignUpIntent(context!!)
        m_art = ActivityResultTask(context!!)
        m_art.setIntent(intent)
    }

    override fun execute(): User {
        m_art.execute()
        return Data.appSession().user!!
    }
}
