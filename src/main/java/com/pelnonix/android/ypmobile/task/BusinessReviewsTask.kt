/*
 * Fetches reviews for a business through a SyndicationTask whose path embeds the business id given
 * to the constructor. The request asks for review images (up to 10) and follow status, and only
 * for reviews with a body. Setters add the token and paging values before execute parses the
 * result.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context

import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.AccessToken
import com.pelnonix.android.ypmobile.data.BusinessReviewsResult

class BusinessReviewsTask(private val mContext: Context, businessId: String?) : Task<BusinessReviewsResult>() {
    private val mTask = SyndicationTask(mContext)

    init {
        mTask.setPath("v1/businesses/" + businessId + "/business_reviews")
        mTask.setParam("include_review_images", true)
        mTask.setParam("include_follow_status", true)
        mTask.setParam("body_required", true)
        mTask.setParam("images_limit", 10)
    }

    override fun execute(): BusinessReviewsResult {
        // The !! turns a null parse result into a NullPointerException, so execute never returns
        // null.
        return BusinessReviewsResult.parse(mTask.execute())!!
    }

    fun setAccessToken(accessToken: AccessToken) {
        mTask.setParam("oauth_token", accessToken.token)
    }

    fun setLimit(limit: Int) {
        mTask.setParam("limit", limit.toString())
    }

    fun setOffset(offset: Int) {
        mTask.setParam("offset", offset.toString())
    }
}
