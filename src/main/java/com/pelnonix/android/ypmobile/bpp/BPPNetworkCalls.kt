/*
 * Fetches the data behind a business profile screen and stores it in the per-tab BPPViewModel,
 * looked up from the BPPActivity's tabId. Each download method builds a task, adds the user's
 * access token when there is one, and calls execute synchronously. It then writes the returned
 * value, or an error code, into the view model. Outside downloadBusinessDetails, failures are
 * printed and ignored, so the view model keeps its earlier value. A single shared instance is
 * reached through getInstance.
 */
package com.pelnonix.android.ypmobile.bpp

import android.content.Context

import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.ypmobile.YPBroadcast
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.User
import com.pelnonix.android.ypmobile.data.UserProfile
import com.pelnonix.android.ypmobile.data.UserReviewsResult
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException
import com.pelnonix.android.ypmobile.task.BusinessAlsoClickedTask
import com.pelnonix.android.ypmobile.task.BusinessDetailsTask
import com.pelnonix.android.ypmobile.task.BusinessMediaTask
import com.pelnonix.android.ypmobile.task.BusinessNearByTask
import com.pelnonix.android.ypmobile.task.BusinessReviewsTask
import com.pelnonix.android.ypmobile.task.UserProfileTask
import com.pelnonix.android.ypmobile.task.UserReviewsTask
import com.pelnonix.android.ypmobile.util.UIUtil

import java.net.UnknownHostException

class BPPNetworkCalls private constructor() {

    fun downloadAlsoClicked(context: Context?, alsoClicked: Array<String>) {
        // Casting the context to BPPActivity throws when the context is null or another type,
        // before any request is made.
        val vm: BPPViewModel = BPPViewModel.getInstance((context as BPPActivity).tabId)
        val task = BusinessAlsoClickedTask(context)
        task.setIds(alsoClicked)

        val user = Data.appSession().user
        if(user != null) {
            // The token is added only for a user signed in to YP; otherwise the request goes
            // without it.
            if(user.isSignedInToYP) {
                task.setAccessToken(user.accessToken)
            }
        }

        try {
            // On failure the old businessSearchResult stays in place.
            vm.businessSearchResult = task.execute()
        } catch (e : Exception) {
            e.printStackTrace()
        }
    }

    fun downloadNearBy(context: Context?, business: Business?) {
        val vm: BPPViewModel = BPPViewModel.getInstance((context as BPPActivity).tabId)

        val task = BusinessNearByTask(context)
        // A null business throws here, outside the try block below.
        task.setLocation(business!!.latitude, business.longitude)
        // Keeps the current business out of its own nearby results.
        task.setExcludeId(business.impression.ypId)

        // When the business has no heading, the nearby search falls back to the term "Restaurant".
        var s = UIUtil.getBusinessHeading(business)
        if (s == null) {
            s = "Restaurant"
        }
        task.setSearchTerm(s)

        val user = Data.appSession().user
        if (user != null && user.isSignedInToYP) {
            task.setAccessToken(user.accessToken)
        }

        try {
            vm.businessSearchResult = task.execute()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun downloadBusinessDetails(context: Context, ypId: String?, queryId : String?, couponTypeQueryText : String?) {
        var error: String? = null

        val vm: BPPViewModel = BPPViewModel.getInstance((context as BPPActivity).tabId)

        var business: Business? = null
        // A non-null queryId selects the constructor that also passes the query id.
        val task = if (queryId != null) {
            BusinessDetailsTask(context, ypId, queryId)
        } else {
            BusinessDetailsTask(context, ypId)
        }

        // Related coupons are requested when the coupon text is null, empty or exactly "free"; a
        // value such as "deals" skips them.
        if(couponTypeQueryText.isNullOrEmpty() || "free" == couponTypeQueryText) {
            task.setRelatedCoupons()
        }

        val user = Data.appSession().user
        if(user != null && user.isSignedInToYP) {

           // An unverified profile is refreshed before the details call; if the refresh fails, the
           // details request still goes ahead.
           if(!user.profile.verified) {
                val profileTask = UserProfileTask(context)
                profileTask.setAccessToken(user.accessToken)
                try {
                    val up = profileTask.execute()
                    if (up != null) {
                        user.profile = up
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            task.setAccessToken(user.accessToken)
        }

        // Clears any earlier error so that a past failure is not reported for this load.
        vm.networkError = null

        // Maps each failure to a code: UnknownHostException gives "network",
        // HttpTaskResponseException gives "no_results", and anything else gives "misc".
        try {
            business = task.execute()
        } catch (e: UnknownHostException) {
            error = "network"
        } catch (e: HttpTaskResponseException) {
            error = "no_results"
        } catch (e: Exception) {
            e.printStackTrace()
            error = "misc"
        }

        // When the server returns no impression id, a locally generated id is used, with the same
        // error mapping.
        try {
            if (business != null && business.impression.impressionId == null) {
                business.impression.impressionId = AppUtil.generateUniqueAppId(context)
            }
        } catch (e: UnknownHostException) {
            error = "network"
        } catch (e: HttpTaskResponseException) {
            error = "no_results"
        } catch (e: Exception) {
            e.printStackTrace()
            error = "misc"
        }

        // An error wins: vm.business is set only when no code was recorded, and then it may be
        // null if execute returned null.
        if (error != null) {
            vm.networkError = error
        } else {
            vm.business = business
        }
    }

    fun downloadReviews(context: Context?, ypId: String?, action: String?) {
        val vm: BPPViewModel = BPPViewModel.getInstance((context as BPPActivity).tabId)
        var user: User?

        if (action != null && (action == YPBroadcast.REVIEW_WRITTEN || action == YPBroadcast.REVIEW_EDITED)) {
            val urt_task = UserReviewsTask(context)

            user = Data.appSession().user
            if (user != null) {
                urt_task.setUserId(user.profile.userId)
            }
            urt_task.setYpId(ypId)

            try {
                var urr: UserReviewsResult? = null
                urr = urt_task.execute()

                // A null result, or an empty list where index 0 throws, ends in the catch block,
                // which clears the current review.
                val br_list = urr!!.reviews
                if (br_list != null) {
                    if (br_list[0] != null) {
                        vm.setCurrentReview(br_list.get(0))
                    }
                }
            } catch (e: Exception) {
                vm.setCurrentReview(null)
                e.printStackTrace()
            }

            // This needs vm.business to be non-null, and the check sits outside any try block.
            if (user != null && vm.business!!.currentReview != null) {
                val upt = UserProfileTask(context)
                upt.setAccessToken(user.accessToken)

                try {
                    var up: UserProfile? = null
                    up = upt.execute()
                    if (up != null) {
                        // Copies the fresh profile's name, id and profile object onto the current
                        // review.
                        vm.business!!.currentReview.authorName = up.displayName
                        vm.business!!.currentReview.authorUserId = up.userId
                        vm.business!!.currentReview.userProfile = up
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        } else {
            val task = BusinessReviewsTask(context, ypId)
            // Only the first 5 reviews are requested.
            task.setLimit(5)

            user = Data.appSession().user
            if (user != null) {
                // Here the token is added for any session user, without the signed-in check used
                // by the other methods.
                task.setAccessToken(user.accessToken)
            }

            try {
                vm.businessReviews = task.execute().reviews
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    fun downloadMediaData(context: Context?, ypId: String?) {
        // A view model is used only when the host is a BPPActivity; any other host is treated as
        // an EditBusinessActivity.
        var vm: BPPViewModel? = null
        if (context is BPPActivity) {
            vm = BPPViewModel.getInstance((context as BPPActivity).tabId)
        }
        val task = BusinessMediaTask(context, ypId)
        // Asks for the first page of 8 media items.
        task.setOffset(0)
        task.setLimit(8)

        try {
            var business: Business? = null
            if (vm != null) {
                business = vm!!.business
            }
            else {
                business = (context as EditBusinessActivity).mBusiness
            }
            // A missing business throws IllegalStateException, which the catch below handles, so
            // no request is made.
            checkNotNull(business)
            val md = task.execute()

            business.mediaData  = md
            // A null media result leaves the total count at 0.
            if (md != null) {
                business.media_total_count = md.totalCount
            } else {
                business.media_total_count = 0
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    companion object {
        /**
         * Created on the first call to getInstance and reused after that.
         */
        private var instance: BPPNetworkCalls? = null

        fun getInstance(): BPPNetworkCalls {
            if (instance == null) {
                instance = BPPNetworkCalls()
            }
            return instance as BPPNetworkCalls
        }
    }
}
