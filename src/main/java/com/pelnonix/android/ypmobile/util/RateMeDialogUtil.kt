package com.pelnonix.android.ypmobile.util

import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.YPUserAction.ACTION_ID

/**
 * Decides whether the rate-the-app dialog may be offered now, from the user actions the app
 * records: never after the user rated the app or refused to, not within a week of "maybe later",
 * and only once the user has done something that prompts it (rated or called a business, added a
 * favourite, a note, a photo, a collection, ...).
 */
object RateMeDialogUtil {

    private const val MAY_RATE_LATER_WAIT = 7 * 24 * 60 * 60 * 1000L

    private val PROMPTING_ACTIONS = arrayOf(
            ACTION_ID.YPUserActionRatedBusiness,
            ACTION_ID.YPUserActionAddedNotes,
            ACTION_ID.YPUserActionCompletedITL,
            ACTION_ID.YPUserActionPostPhotos,
            ACTION_ID.YPUserActionAddedBusinessToCustomizeCollection,
            ACTION_ID.YPUserActionAddedBusinessToMyBook,
            ACTION_ID.YPUserActionCalledBusiness,
            ACTION_ID.YPUserActionCheckedBusinessDirection,
            ACTION_ID.YPUserActionBookedTable,
            ACTION_ID.YPUserActionAddedCustomeCollection)

    @JvmStatic
    fun showRateMeDialog(): Boolean {
        val userAction = Data.ypUserAction()
        if (userAction.isUserRatedTheApp() || userAction.isUserRefusedToRate()) {
            return false
        }
        val later = userAction.getLastActionTime(ACTION_ID.YPUserActionMayRateLater, false)
        if (later > 0 && System.currentTimeMillis() - later < MAY_RATE_LATER_WAIT) {
            return false
        }
        return userAction.isUserActionsRegistered(PROMPTING_ACTIONS) != null
    }
}
