/*
 * Fetches one review by id with a GET to v2/ratings/get_rating_by_id, asking for follow status and
 * up to 100 review images, and parses the reply with Review.parse.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context

import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Review

class GetReviewByReviewId(context: Context?, reviewId: String?) : Task<Review?>() {

    override fun execute(): Review {
        val reviewObject = mTask.execute()
        return Review.parse(reviewObject, 1)
    }

    private val mTask: SyndicationTask

    init {
        mTask = SyndicationTask(context)
        mTask.setPath("v2/ratings/get_rating_by_id")
        mTask.setParam("id", reviewId)
        mTask.setParam("include_follow_status", true)
        mTask.setParam("include_review_images", true)
        mTask.setParam("images_limit", 100)
        // When a user is in the session, their oauth token and user id are added to the request;
        // otherwise it is sent without them.
        if (Data.appSession().user != null) {
            mTask.setParam("oauth_token", Data.appSession(false).user!!.accessToken.token)
            mTask.setParam("user_id", Data.appSession().user!!.profile.userId)
        }
        mTask.setRequestMethod("GET")
    }
}
