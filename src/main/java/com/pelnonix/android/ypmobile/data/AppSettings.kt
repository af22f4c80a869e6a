/*
 * Gathers app-wide values such as first-run flags, counters, timestamps, history strings and ids
 * behind one SharedPreferences file. Each accessor builds a new Setting from that file, a fixed
 * key and a default, so AppSettings holds no state besides the preferences handle. Repeated calls
 * for one key refer to the same stored entry. The key string, not the method name, identifies
 * stored data, and the default's type matches the Setting's type.
 */
package com.pelnonix.android.ypmobile.data

import android.content.Context
import android.content.SharedPreferences
import com.pelnonix.android.data.Setting

class AppSettings(context: Context) {
    /**
     * Opened as settings_app with mode 0, which is Context.MODE_PRIVATE; every accessor shares
     * this one handle.
     */
    val pref: SharedPreferences =
        context.getSharedPreferences("settings_app", 0)

    fun externalAppEntryTracking(): Setting<String> {
        return Setting(
            pref,
            "externalAppEntryTracking",
            null
        )
    }

    //track mybook interaction
    fun myBookInteracted(): Setting<Boolean> {
        return Setting(
            pref,
            "myBookInteracted", false
        )
    }

    // Saved collection images, marshalled and Base64-encoded by MyBookBitmapCache
    fun myBookBitmapCache(): Setting<String> {
        return Setting(pref, "myBookBitmapCache", null)
    }

    //Save To mybook first time
    fun saveToMyBookFirstTime(): Setting<Boolean> {
        return Setting(
            pref,
            "saveToMyBookFirstTime", true
        )
    }

    //Number of all favorite businesses
    fun allFavoriteBusinessCount(): Setting<Int> {
        // The stored key is mybookCollectionCount, not the method name; changing the key would
        // leave counts already saved behind under the old key.
        return Setting(
            pref,
            "mybookCollectionCount", 0
        )
    }

    // Push Notifications Settings
    fun campaignForPushTracking(): Setting<String> {
        return Setting(pref, "campaignForPushTracking", null)
    }

    // Coupon History
    fun couponHistory(): Setting<String> {
        return Setting(pref, "couponHistory", null)
    }

    // Location History
    fun locationHistory(): Setting<String> {
        return Setting(pref, "locationHistory", null)
    }

    // Restaurant wizard: its help shows the first time only
    fun restaurantWizardFirstTime(): Setting<Boolean> {
        return Setting(pref, "restaurantWizardFirstTime", true)
    }

    // OOBE
    fun myProfileFirstTime(): Setting<Boolean> {
        return Setting(pref, "myProfileFirstTime", true)
    }

    fun oobeFirstTime(): Setting<Boolean> {
        return Setting(pref, "oobeFirstTime", true)
    }

    // Menu History
    fun menuHistory(): Setting<String> {
        return Setting(pref, "menuHistory", null)
    }

    // App Start Date
    fun appStartDate(): Setting<Long> {
        // Date settings are Long with a 0L default. SharedPreferences throws ClassCastException
        // when a key is read as a different type than the one it was stored with, so these keys
        // must stay Long.
        return Setting(pref, "appStartDate", 0L)
    }

    // App Install Date
    fun appInstallDate(): Setting<Long> {
        return Setting(pref, "appInstallDate", 0L)
    }

    // Previous App Start Date
    fun appPreviousStartDate(): Setting<Long> {
        return Setting(pref, "appPreviousStartDate", 0L)
    }

    // App Start Count
    fun appStartCount(): Setting<Int> {
        return Setting(pref, "appStartCount", 0)
    }

    fun appVersion(): Setting<Long> {
        // Long.parseLong("0") gives 0L, the same default as the other Long settings; the key is
        // app_version in snake case.
        return Setting(pref, "app_version", java.lang.Long.parseLong("0"))
    }

    fun lastUpgradeVersionCode(): Setting<Int> {
        return Setting(pref, "lastUpgradeVersionCode", 0)
    }

    fun googleUserName(): Setting<String> {
        return Setting(pref, "googleUserName", null)
    }

    fun userProfileDisplayName(): Setting<String> {
        return Setting(pref, "userProfileDisplayName", null)
    }

    fun limitAdTracking(): Setting<Boolean> {
        return Setting(pref, "limitAdTracking", false)
    }

    // Install Referrer
    fun installReferrer(): Setting<String> {
        return Setting(pref, "installReferrer", null)
    }

    // User Id
    fun userId(): Setting<String> {
        return Setting(pref, "userId", null)
    }

    // Advertising Id
    fun advertisingId(): Setting<String> {
        return Setting(pref, "advertisingId", null)
    }

    // Unique app ID
    fun uniqueAppId(): Setting<String> {
        return Setting(pref, "uniqueAppId", null)
    }

    // Build Source
    fun buildSource(): Setting<String> {
        return Setting(pref, "buildSource", null)
    }

    // Access Token
    fun accessToken(): Setting<String> {
        return Setting(pref, "accessToken", null)
    }

    // Access Token Expiration Time
    fun accessTokenExpiration(): Setting<Long> {
        return Setting(pref, "accessTokenExpiration", 0L)
    }

    fun emailVerificationPopupCounter(): Setting<Int> {
        return Setting(pref, "emailVerificationPopupCounter", 0)
    }

    fun homePopupCounter(): Setting<Int> {
        return Setting(pref, "homePopupCounter", 0)
    }

    fun reviewKeywordAttributionTest(): Setting<Int> {
        // Stored under display_review_keywords, a key that does not match the method name.
        return Setting(pref, "display_review_keywords", 0);
    }

    fun hadASession(): Setting<Boolean> {
        return Setting(pref, "hadASession", false)
    }

    /**
     * The three privacy_policy keys use snake case. The two date settings below are Strings with
     * an empty-string default, unlike the other String settings here, which pass null.
     */
    fun privacyPolicyIsEnabled(): Setting<Boolean>{
        return  Setting(pref,"privacy_policy_is_enabled",false)
    }
    fun privacyPolicyFromDate(): Setting<String> {
        return Setting(pref, "privacy_policy_from_date", "")
    }
    fun privacyPolicyToDate(): Setting<String> {
        return Setting(pref, "privacy_policy_to_date", "")
    }

    fun prop70LastSent(): Setting<Int> {
        return Setting(pref, "prop70LastSent", 0)
    }

    // Older My Book screens: prompts, coach marks, counters and dismissed items
    fun myBookSharePrompt(): Setting<Boolean> {
        return Setting(pref, "myBookSharePrompt", true)
    }

    fun myBookQuestionDismissTable(): Setting<String> {
        return Setting(pref, "myBookQuestionDismissTable", null)
    }

    fun myBookNoteDismissed(): Setting<Boolean> {
        return Setting(pref, "myBookNoteDismissed", false)
    }

    fun myBookNoteCounter(): Setting<Int> {
        return Setting(pref, "myBookNoteCounter", 0)
    }

    /**
     * myBookSwipeOptions and srpSwipeToCall each have an Int counter and a Long timestamp under
     * separate keys.
     */
    fun myBookSwipeOptionsCounter(): Setting<Int> {
        return Setting(pref, "myBookSwipeOptionsCounter", 0)
    }

    fun myBookSwipeOptionsTimestamp(): Setting<Long> {
        return Setting(pref, "myBookSwipeOptionsTimestamp", 0L)
    }

    fun srpSwipeToCallCounter(): Setting<Int> {
        return Setting(pref, "srpSwipeToCallCounter", 0)
    }

    fun srpSwipeToCallTimestamp(): Setting<Long> {
        return Setting(pref, "srpSwipeToCallTimestamp", 0L)
    }

    fun myBookOnboardingSeen(): Setting<Boolean> {
        return Setting(pref, "myBookOnboardingSeen", false)
    }

    fun myBookLandingSeen(): Setting<Boolean> {
        return Setting(pref, "myBookLandingSeen", false)
    }

    /**
     * These coach screen flags default to true, unlike the seen flags above, which default to
     * false.
     */
    fun coachscreenMyBookMIP(): Setting<Boolean> {
        return Setting(pref, "coachscreenMyBookMIP", true)
    }

    fun coachscreenMyBookSRP(): Setting<Boolean> {
        return Setting(pref, "coachscreenMyBookSRP", true)
    }

    fun coachscreenCallSRP(): Setting<Boolean> {
        return Setting(pref, "coachscreenCallSRP", true)
    }

    fun gasPricesFirstTime(): Setting<Boolean> {
        return Setting(pref, "gasPricesFirstTime", true)
    }

    /**
     * The ticket and its timestamp are separate keys, so writing one does not update the other.
     */
    fun opisUserTicket(): Setting<String> {
        return Setting(pref, "opisUserTicket", null)
    }

    fun opisUserTicketTimestamp(): Setting<Long> {
        return Setting(pref, "opisUserTicketTimestamp", 0L)
    }

    fun ratemePositiveFlag(): Setting<Boolean> {
        return Setting(pref, "ratemePositiveFlag", false)
    }

    /**
     * Like the coupon, location and menu histories, search history is held as one String value
     * under its own key.
     */
    fun searchHistory(): Setting<String> {
        return Setting(pref, "searchHistory", null)
    }

    fun prop70MyBookListings(): Setting<Int> {
        return Setting(pref, "prop70MyBookListings", 0)
    }
}
