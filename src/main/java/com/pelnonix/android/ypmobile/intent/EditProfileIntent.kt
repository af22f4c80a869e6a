/*
 * Builds the Intent for EditProfileWithAttributeActivity, passing the profile under profile and an
 * edit-mode flag under profile_edit.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Context
import android.content.Intent

import com.pelnonix.android.ypmobile.data.UserProfile
import com.pelnonix.android.ypmobile.me.EditProfileWithAttributeActivity

class EditProfileIntent(context: Context?) :
    Intent(context, EditProfileWithAttributeActivity::class.java) {

    companion object

    fun setProfileEdit(editProfile: Boolean) {
        putExtra("profile_edit", editProfile)
    }

    /**
     * EditProfileResultIntent writes its profile under this same profile key.
     */
    fun setUserProfile(profile: UserProfile?) {
        putExtra("profile", profile)
    }
}
