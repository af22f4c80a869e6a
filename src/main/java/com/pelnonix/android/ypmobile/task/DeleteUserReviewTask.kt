/*
 * Deletes one of the user's reviews. execute first removes the review's linked photos with a
 * MultiplePhotoDeleteTask, then sends the DELETE request built in init and returns its JSON reply.
 * setAccessToken should be called before execute so that the oauth_token parameter is on the
 * request.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context
import android.net.Uri

import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.AccessToken
import com.pelnonix.android.ypmobile.data.Review

import org.json.JSONObject

import java.util.Arrays

class DeleteUserReviewTask(// This is needed for the MultiplePhotoDeleteTask
    private val mContext: Context, private val review: Review) : Task<JSONObject?>() {
    private val mTask: SyndicationTask

    override fun execute(): JSONObject {
        val imageIds = review.linkedImageArray
        // We should be deleting the photos that belong to this review. This api does that
        if (imageIds != null && imageIds.size > 0) {
            val mpdt = MultiplePhotoDeleteTask(mContext)
            mpdt.setYpid(review.ypid.toString())
            mpdt.setImageList(ArrayList(Arrays.asList(*imageIds)))
            // This runs synchronously, so the photos are deleted before the review request is
            // sent. If it throws, the review request is never made.
            mpdt.execute()
        }
        return mTask.execute()
    }

    fun setAccessToken(accessToken: AccessToken) {
        mTask.setParam("oauth_token", accessToken.token)
    }

    init {
        mTask = SyndicationTask(mContext)
        // The review id is URI-encoded so that characters such as a slash or a space stay inside
        // one path segment.
        mTask.setPath("v2/users/reviews/" + Uri.encode(review.id))
        mTask.setRequestMethod("DELETE")
    }
}
