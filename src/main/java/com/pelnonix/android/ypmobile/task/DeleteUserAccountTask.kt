/*
 * Deletes the user's account by sending a DELETE through an HttpTask to self_delete_user under the
 * login URL taken from debug settings. setAccessToken adds a Bearer Authorization header, and
 * execute decodes the returned bytes as UTF-8 text, throwing if they are null.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context

import com.pelnonix.android.task.HttpTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.AccessToken
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.User

class DeleteUserAccountTask(private var mContext: Context, private var user: User) : Task<String>() {

    private val mTask: HttpTask = HttpTask(Data.debugSettings().loginUrl().get(), "self_delete_user")

    init {
        mTask.setRequestMethod("DELETE")
    }

    override fun execute(): String {
        return String(mTask.execute()!!)
    }

    fun setAccessToken(accessToken: AccessToken) {
        mTask.setHeader("Authorization", "Bearer %s".format(accessToken.token))
    }
}
