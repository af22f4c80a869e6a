/*
 * Searches coupons and deals through a SyndicationTask on the consumer search path, adding the
 * signed-in user's token in the constructor. setSearchTerm picks one of three modes: a coupon-only
 * category search, a keyword search, or, for an empty term, the find_listings_by_coupon path.
 * setCouponTypeGroupon adds fixed f[] filters. execute parses the response into a
 * CouponsSearchResult and throws if parsing gives null.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context

import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.CouponsSearchResult
import com.pelnonix.android.ypmobile.data.Data

import java.util.Locale

import org.json.JSONException

class CouponsSearchTask(context: Context?) : Task<CouponsSearchResult>() {
    private val mTask: SyndicationTask = SyndicationTask(context)

    init {

        mTask.setPath("v2/consumer/search")

        val user = Data.appSession().user
        if (user != null && user.isSignedInToYP) {
            mTask.setParam("oauth_token", user.accessToken.token)
        }
    }

    @Throws(JSONException::class)
    override fun execute(): CouponsSearchResult {
        return CouponsSearchResult.parse(mTask.execute())!!
    }

    fun setCouponTypeGroupon() {
        // Both filters are literals, so the null-skipping copy always yields the two-entry array
        // [coupon_flag:Y, coupon_source:GRP].
        val filters = ArrayList<String?>()
        val searchItems: Array<String?>

        filters.add("coupon_flag:Y")
        filters.add("coupon_source:GRP")

        var j = 0

        val count = filters.count { it != null }
        searchItems = arrayOfNulls(count)

        filters.indices.forEach { i ->
            if (filters[i] != null) {
                searchItems[j++] = filters[i]
            }
        }

        mTask.setParam("f[]", searchItems)
    }

    fun setLatitude(latitude: Double) {
        mTask.setParam("lat", latitude.toString())
    }

    fun setLimit(limit: Int) {
        mTask.setParam("h", limit.toString())
    }

    fun setLongitude(longitude: Double) {
        mTask.setParam("lon", longitude.toString())
    }

    fun setOffset(offset: Int) {
        mTask.setParam("o", offset.toString())
    }

    fun setRequestId(requestId: String?) {
        mTask.setParam("ypc[set_request_id]", requestId)
    }

    fun setSearchTerm(searchTerm: String?, couponOnly: Boolean) {
        // In coupon-only mode the term goes to uc[] as a category and must not be null, since !!
        // throws; the coupon_flag:Y filter is sent too.
        if (couponOnly) {
            mTask.setParam("coupon_search", "true")
            mTask.setParam("uc[]", searchTerm!!.lowercase(Locale.getDefault()))
            mTask.setParam("search_event", "true")
            mTask.setParam("f[]", "coupon_flag:Y")

        } else {
            // A null or empty term switches the path instead of adding q, so no keyword is sent.
            if (searchTerm != null && searchTerm.length != 0) {
                mTask.setParam("coupon_search", "true")
                mTask.setParam("q", searchTerm.lowercase(Locale.getDefault()))
                mTask.setParam("search_event", "true")
            } else {
                mTask.setPath("v2/consumer/business/find_listings_by_coupon")
            }
        }
    }
}
