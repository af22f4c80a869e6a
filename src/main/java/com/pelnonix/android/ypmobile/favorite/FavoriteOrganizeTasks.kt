/*
 * Runs the steps of organizing a business into favorite categories, either loading categories or
 * sending a business's chosen categories, each step identified by a task code. The public methods
 * queue a code through execBG, and runTask routes each code to its runTask* method. Background
 * steps hand UI work, such as the spinner, the finish or the launch, back through execUI with
 * other codes. Results reach the screen through the two listener interfaces and the session
 * objects in Data.
 */
package com.pelnonix.android.ypmobile.favorite

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import com.pelnonix.android.ypmobile.YPBroadcast
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.FavoriteCategory
import com.pelnonix.android.ypmobile.data.User
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.task.favorite.FavoriteBusinessesAddTask
import com.pelnonix.android.ypmobile.task.favorite.FavoriteBusinessesDeleteTask
import com.pelnonix.android.ypmobile.task.favorite.FavoriteOrganizeGetTask
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask
import com.pelnonix.android.ypmobile.util.LogUtil
import com.pelnonix.android.ypmobile.util.TasksUtils
import com.pelnonix.android.ypmobile.util.UIUtil

class FavoriteOrganizeTasks(
    private val mContext: Context,
    private val mShowProgressListener: OnShowProgressListener,
    private val activityInterface: ActivityInterface?
) : TasksUtils() {

    /**
     * Task codes that runTask switches on; each code maps to exactly one runTask* method.
     */
    companion object {
        private const val TASK_CATEGORIES_REQUEST = 0
        private const val TASK_CATEGORIES_UPDATE = 1
        private const val TASK_SEND_CATEGORIES = 2
        private const val TASK_SHOW_SPINNER = 3
        private const val TASK_SIGN_IN_BEFORE_LAUNCH = 4
        private const val TASK_LAUNCH_ACTIVITY = 5
        private const val TASK_FINISH = 6
    }

    interface OnShowProgressListener {
        fun showProgressBar(show: Boolean)
    }

    interface ActivityInterface {
        fun toastAndFinish(toastText: CharSequence?, intent: Intent?, resultCode: Int)
        fun startMyBookActivity(intent: Intent?, resultCode: Int)
    }

    fun requestCategories() {
        execBG(TASK_CATEGORIES_REQUEST)
    }

    /**
     * Expects an array of FavoriteCategory, then the Business, then an Int source, in that order,
     * as runTaskSendCategories casts them.
     */
    fun sendCategories(vararg parms: Any?) {
        execBG(TASK_SEND_CATEGORIES, *parms)
    }

    /**
     * Expects an Intent, optionally followed by an Int result code, which are passed on unchanged
     * to runTaskLaunchActivity.
     */
    fun signInBeforeLaunch(vararg parms: Any) {
        execBG(TASK_SIGN_IN_BEFORE_LAUNCH, *parms)
    }

    /**
     * Shows the spinner, fetches the collections and drops the coupons entry. Whatever it gets,
     * even null, is stored in the session, and the spinner is then hidden.
     */
    private fun runTaskCategoriesRequest(vararg parms: Any?) {
        var aFavoriteCategories: Array<FavoriteCategory>? = null

        try {
            execUI(TASK_SHOW_SPINNER, true)

            val jsonObj = FavoriteOrganizeGetTask(mContext).execute()
            aFavoriteCategories = FavoriteCategory.parseArray(jsonObj.getJSONArray("collections"))

            // The coupons collection is left out of the organize list
            val categoryList = aFavoriteCategories.toMutableList()
            // Loops over the original array while removing from the copy, so the list being
            // changed is never the one being iterated.
            for (category in aFavoriteCategories) {
                if ("coupons" == category.code) {
                    categoryList.remove(category)
                }
            }
            aFavoriteCategories = categoryList.toTypedArray()

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs even on failure. If the fetch or parse throws, aFavoriteCategories is still
            // null, and null is stored as the organize list.
            Data.myBookSession().setOrganize(aFavoriteCategories)
            execUI(TASK_SHOW_SPINNER, false)
        }
    }

    private fun runTaskCategoriesUpdate(vararg parms: Any?) {}

    private fun runTaskShowSpinner(vararg parms: Any?) {
        // parms[0] must be a Boolean, or the cast throws.
        val show = parms[0] as Boolean
        mShowProgressListener.showProgressBar(show)
    }

    private fun runTaskSignInBeforeLaunch(vararg parms: Any?) {
        try {
            var aUser: User? = Data.appSession().user

            // A user missing from the session, or present but not signed in, goes through
            // JoinLandingActivityTask. The launch happens only if that user is signed in
            // afterwards; otherwise nothing further occurs.
            if (aUser == null || !aUser.isSignedInToYP) {
                aUser = JoinLandingActivityTask(mContext).execute()
            }

            if (aUser != null && aUser.isSignedInToYP) {
                execUI(TASK_LAUNCH_ACTIVITY, *parms)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun runTaskLaunchActivity(vararg parms: Any?) {
        val intent: Intent = parms[0] as Intent
        // The result code is optional. A single Intent argument gives a result code of -1.
        val resultCode: Int = if (parms.size > 1) parms[1] as Int else -1
        // With no activityInterface, the launch is silently skipped.
        activityInterface?.startMyBookActivity(intent, resultCode)
    }

    private fun runTaskSendCategories(vararg parms: Any?) {
        try {
            execUI(TASK_SHOW_SPINNER, true)

            val aCats: Array<FavoriteCategory> = parms[0] as Array<FavoriteCategory>
            val aCodes: Array<String> = aCats.map { it.code }.toTypedArray()
            val theBusiness: Business = parms[1] as Business
            val source: Int = parms[2] as Int

            // A non-empty selection adds the business to those collections; an empty one deletes
            // it from favorites. For example, two categories send their two codes in one add
            // request.
            if (aCats.isNotEmpty()) {
                val task = FavoriteBusinessesAddTask(mContext)
                task.setBusiness(theBusiness)
                task.setCollections(aCodes)
                task.execute()

                // The finish always gets -1 as its result code, and source becomes its toast
                // argument.
                execUI(TASK_FINISH, -1, aCats, theBusiness, source)

                // The session marker, the business's collections and the broadcast are updated
                // only after the add or delete task returns without throwing.
                Data.mipSession().setMyBookBusinessAdded(theBusiness.impression.ypId)
                theBusiness.collections = aCats
                YPBroadcast.myBookBusinessAdded(mContext, theBusiness, source)

            } else {
                val task = FavoriteBusinessesDeleteTask(mContext)
                task.setYpid(theBusiness.impression.ypId)
                task.execute()

                execUI(TASK_FINISH, -1, aCats, theBusiness, source)

                Data.mipSession().setMyBookBusinessDeleted(theBusiness.impression.ypId)
                theBusiness.collections = aCats
                YPBroadcast.myBookBusinessRemoved(mContext, theBusiness, source)
                logMyBookRemove(theBusiness, "")
            }

            // Sent after either branch. An exception earlier skips it, but the finally block still
            // hides the spinner.
            YPBroadcast.myBookChanged(mContext)

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            execUI(TASK_SHOW_SPINNER, false)
        }
    }

    private fun runTaskFinish(vararg parms: Any?) {
        val resultCode: Int = parms[0] as Int
        // Argument order matches the execUI(TASK_FINISH, ...) calls in runTaskSendCategories:
        // result code, categories, business, toast value.
        val theCats: Array<FavoriteCategory> = parms[1] as Array<FavoriteCategory>
        val theBusiness: Business = parms[2] as Business
        val wantedToast: Int = parms[3] as Int

        // Any categories produce the added message; an empty array produces the removed message.
        val toast: CharSequence = if (theCats.isNotEmpty()) {
            UIUtil.formatCategoriesAdded(theCats)
        } else {
            UIUtil.formatMybookRemoved(theBusiness)
        }

        YPBroadcast.myBookBusinessOrganized(mContext, theBusiness, wantedToast, theCats)

        val intent = Intent()
        intent.putExtra("business", theBusiness)
        intent.putExtra("categories", theCats as Array<Parcelable>)
        // Set to the opposite of the business's inMyBook flag.
        intent.putExtra("invokedByAdd2MyBook", !theBusiness.inMyBook)

        activityInterface?.toastAndFinish(toast, intent, resultCode)
    }

    /**
     * Sends two separate click logs for a removal, building a fresh Bundle for each.
     */
    private fun logMyBookRemove(theBusiness: Business, url: String) {
        var bundle = Bundle()
        bundle.putString("prop6", "1774")
        bundle.putString("eVar6", "1774")
        bundle.putString("prop8", url)
        bundle.putString("eVar8", url)
        bundle.putString("prop65", LogUtil.getCategoryCode(theBusiness))
        bundle.putString("events", "event57")
        Log.admsClick(mContext, bundle)

        bundle = Bundle()
        bundle.putString("linkType", "1774")
        bundle.putParcelable("business", theBusiness)
        Log.ypcstClick(mContext, bundle)
    }

    /**
     * Codes outside the when branches fall through without any action.
     */
    override fun runTask(taskCode: Int, vararg parms: Any?) {
        when (taskCode) {
            TASK_CATEGORIES_REQUEST -> runTaskCategoriesRequest(*parms)
            TASK_CATEGORIES_UPDATE -> runTaskCategoriesUpdate(*parms)
            TASK_SEND_CATEGORIES -> runTaskSendCategories(*parms)
            TASK_SHOW_SPINNER -> runTaskShowSpinner(*parms)
            TASK_SIGN_IN_BEFORE_LAUNCH -> runTaskSignInBeforeLaunch(*parms)
            TASK_LAUNCH_ACTIVITY -> runTaskLaunchActivity(*parms)
            TASK_FINISH -> runTaskFinish(*parms)
        }
    }
}
