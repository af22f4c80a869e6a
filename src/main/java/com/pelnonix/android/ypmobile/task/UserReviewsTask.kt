/*
 * Fetches a user's reviews, with an images limit of 100, through a SyndicationTask and parses the
 * reply into a UserReviewsResult. The constructor starts on the general reviews path. setUserId
 * switches to a per-user path and also sends the id as a param. The other setters add token,
 * paging, review id and ypid params before execute.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context

import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.AccessToken
import com.pelnonix.android.ypmobile.data.UserReviewsResult

class UserReviewsTask(private val mContext: Context?) : Task<UserReviewsResult>() {


    private var mTask: SyndicationTask? = null


    init {
        mTask = SyndicationTask(mContext)
        mTask!!.setPath("v2/users/reviews")
        mTask!!.setParam("include_images", true)
        mTask!!.setParam("only_review_images", true)
        mTask!!.setParam("images_limit", 100)
    }

    override fun execute(): UserReviewsResult {
        val json = mTask!!.execute()
        return UserReviewsResult.parse(json)
    }

    /**
     * Sets the access token used to authenticate this request.
     *
     * @param accessToken the access token to authorize this request with
     */
    fun setAccessToken(accessToken: AccessToken) {
        mTask!!.setParam("oauth_token", accessToken.token)
    }

    fun setLimit(limit: Int) {
        // Sent as a decimal string, so a limit of 10 becomes "10".
        mTask!!.setParam("limit", limit.toString() + "")
    }

    fun setOffset(offset: Int) {
        mTask!!.setParam("offset", offset.toString() + "")
    }

    fun setReviewId(reviewId: String?) {
        mTask!!.setParam("ids[]", reviewId)
    }

    fun setUserId(userid: String?) {
        // Changing the path keeps params added earlier, because setPath only strips the location
        // params.
        mTask!!.setPath(String.format("v2/users/%s/reviews", userid))
        mTask!!.setParam("user_id", userid)
    }

    fun setYpId(ypId:String?){
        mTask!!.setParam("ypid", ypId )
    }

}
