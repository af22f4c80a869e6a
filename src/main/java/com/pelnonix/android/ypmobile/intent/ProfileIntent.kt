/*
 * Builds the Intent that opens UserProfileActivity, storing the selected tab, a profile type, a
 * user id and optionally a whole UserProfile as extras. Each setter writes one key, so a repeated
 * key keeps the last value written.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Context
import android.content.Intent
import com.pelnonix.android.ypmobile.data.UserProfile
import com.pelnonix.android.ypmobile.me.UserProfileActivity

class ProfileIntent(context: Context) : Intent(context, UserProfileActivity::class.java) {

    fun setSelectedTab(selectedTab: Int) {
        putExtra("selectedTab", selectedTab)
    }

    fun setProfilePrivate() {
        setProfileType("private")
        // Only the private variant adds FLAG_ACTIVITY_SINGLE_TOP, and nothing here removes it, so
        // a later public setter keeps the flag.
        addFlags(FLAG_ACTIVITY_SINGLE_TOP)
    }

    fun setProfilePublic() {
        setProfileType("public")
    }

    fun setProfilePublic(profile: UserProfile) {
        setProfileType("public")
        setUserProfile(profile)
    }

    private fun setProfileType(profileType: String?) {
        putExtra("profileType", profileType)
    }

    fun setUserId(userId: String?) {
        putExtra("userId", userId)
    }

    private fun setUserProfile(profile: UserProfile?) {
        putExtra("profile", profile)
    }
}
