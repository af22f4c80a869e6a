/*
 * Sends a review as a PUT to the users' reviews path through a SyndicationTask. The review fields
 * from setPostParams go into a form body, and the user and promo ids are added as params. Execute
 * returns the raw JSON reply without parsing it further.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context

import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.util.LoginUtil

import org.json.JSONObject

class SubmitReviewTask(context: Context?) : Task<JSONObject>() {

    private var mTask: SyndicationTask? = null

    /**
     * @param context the context for this task
     */
    init {
        mTask = SyndicationTask(context)
        mTask!!.setPath("v2/users/reviews")
        mTask!!.setRequestMethod("PUT")
    }

    override fun execute(): JSONObject {
        return mTask!!.execute()
    }

    fun setPostParams(params: Map<*, *>) {
        // The body is built with uriEncodeObjectJsonParams, a different LoginUtil encoder than the
        // profile update uses, while the header still declares a form-encoded body.
        val data = LoginUtil.uriEncodeObjectJsonParams(params).toByteArray()
        mTask!!.setData(data)
        mTask!!.setHeader("Content-Type", "application/x-www-form-urlencoded")
    }

    fun setUserId(userId: String?) {
        mTask!!.setParam("user_id", userId)
    }

    fun setPromoId(promoId: Int) {
        mTask!!.setParam("promo_id", promoId)
    }
}
