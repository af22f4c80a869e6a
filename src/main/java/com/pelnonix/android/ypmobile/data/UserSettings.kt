package com.pelnonix.android.ypmobile.data

import android.content.Context
import android.content.SharedPreferences
import com.pelnonix.android.data.Setting

/**
 * All settings live in the private "settings_user" preferences file. The key strings are persisted
 * names, so renaming one leaves values saved under the old key unread.
 */
class UserSettings(context: Context) {
    val pref: SharedPreferences

    init {
        pref = context.getSharedPreferences("settings_user", Context.MODE_PRIVATE)
    }

    fun allowPersonalInfoToBeSharedUnderCCPA(): Setting {
        return Setting(pref!!, "allowPersonalInfo", true)
    }

    fun firstTimeRunningApp(): Setting {
        return Setting(pref!!, "firstTime", true)
    }

    fun gasGrade(): Setting {
        return Setting(pref!!, "gasGrade", "regular")
    }

    fun gasSort(): Setting {
        return Setting(pref!!, "gasSort", "distance")
    }

    fun homeBGDownloadedImagesCount(): Setting {
        return Setting(pref!!, "bgCount", 0)
    }

    fun isUserSeenPrivacyPolicyDialog(): Setting {
        return Setting(pref!!, "is_user_seen_privacy_policy_dialog", false)
    }

    fun mybookCollectionsSort(): Setting {
        // Unlike the other settings, this one and widgetLocation have a null default.
        return Setting(pref!!, "mybookCollectionsSort", null)
    }

    fun receivePushNotification(): Setting {
        return Setting(pref!!, "receivePushNotification", true)
    }

    fun saveToMyBook(): Setting {
        return Setting(pref!!, "saveToMyBook", true)
    }

    fun surveyPopup(): Setting {
        return Setting(pref!!, "surveyPopup", true)
    }

    fun widgetLocation(): Setting {
        return Setting(pref!!, "widgetLocation", null)
    }

    fun widgetPopup(): Setting {
        return Setting(pref!!, "widgetPopup", true)
    }
}
