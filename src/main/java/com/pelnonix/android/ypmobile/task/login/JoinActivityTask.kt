/*
 * Shows the sign-in/sign-up screen opened on its sign-up tab, waits for it to finish, and then
 * returns the user held by the app session. The screen's result code is ignored, and a missing
 * user or any thrown exception gives null.
 */
package com.pelnonix.android.ypmobile.task.login

import android.content.Context
import com.pelnonix.android.task.ActivityResultTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.User
import com.pelnonix.android.ypmobile.intent.SignInSignUpIntent

class JoinActivityTask(context: Context?) : Task<User>() {
    private val m_art: ActivityResultTask

    init {
        val signInSignUpIntent = SignInSignUpIntent(context!!)
        signInSignUpIntent.setShowSignUpTab()
        m_art = ActivityResultTask(context!!)
        m_art.setIntent(signInSignUpIntent)
    }

    override fun execute(): User? = try {
        m_art.execute()
        Data.appSession().user!!
    } catch (e: Exception) {
        null
    }
}
