/*
 * Hands out typed Setting handles that are all backed by one private SharedPreferences file named
 * "settings_user". Each accessor builds a new Setting from its own key and default value on every
 * call, so state lives only in the preferences file. Two handles with the same key therefore see
 * the same stored value.
 */
package com.pelnonix.android.ypmobile.data

import android.content.Context
import android.content.SharedPreferences
import com.pelnonix.android.data.Setting

class UserSettings(context: Context) {
    /**
     * Every Setting shares this one preferences object, which is set once in init.
     */
    val pref: SharedPreferences

    init {
        // MODE_PRIVATE keeps the preferences file readable only by this app.
        pref = context.getSharedPreferences("settings_user", Context.MODE_PRIVATE)
    }

    fun allowPersonalInfoToBeSharedUnderCCPA(): Setting<Boolean> {
        // Sharing is allowed until a false value is stored under this key.
        return Setting(pref!!, "allowPersonalInfo", true)
    }

    fun firstTimeRunningApp(): Setting<Boolean> {
        return Setting(pref!!, "firstTime", true)
    }

    fun gasGrade(): Setting<String> {
        return Setting(pref!!, "gasGrade", "regular")
    }

    fun gasSort(): Setting<String> {
        return Setting(pref!!, "gasSort", "distance")
    }

    fun homeBGDownloadedImagesCount(): Setting<Int> {
        // The count starts at 0 when nothing has been stored yet.
        return Setting(pref!!, "bgCount", 0)
    }

    fun isUserSeenPrivacyPolicyDialog(): Setting<Boolean> {
        // This is the only boolean setting here that defaults to false, so the dialog counts as
        // unseen until it is marked.
        return Setting(pref!!, "is_user_seen_privacy_policy_dialog", false)
    }

    fun mybookCollectionsSort(): Setting<String> {
        // A null default means no sort has been chosen, which is also the case for the other two
        // mybook sorts and widgetLocation.
        return Setting(pref!!, "mybookCollectionsSort", null)
    }

    fun mybookBusinessSort(): Setting<String> {
        return Setting(pref!!, "mybookBusinessSort", null)
    }

    fun mybookFollowingSort(): Setting<String> {
        return Setting(pref!!, "mybookFollowingSort", null)
    }

    fun receivePushNotification(): Setting<Boolean> {
        return Setting(pref!!, "receivePushNotification", true)
    }

    fun saveToMyBook(): Setting<Boolean> {
        return Setting(pref!!, "saveToMyBook", true)
    }

    fun surveyPopup(): Setting<Boolean> {
        return Setting(pref!!, "surveyPopup", true)
    }

    fun widgetLocation(): Setting<String> {
        return Setting(pref!!, "widgetLocation", null)
    }

    fun widgetPopup(): Setting<Boolean> {
        return Setting(pref!!, "widgetPopup", true)
    }
}
