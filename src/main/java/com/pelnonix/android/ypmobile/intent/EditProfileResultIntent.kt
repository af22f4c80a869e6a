/*
 * A result Intent with no target class that carries an updated photo path and user profile back,
 * using the same profile key as EditProfileIntent.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Intent

import com.pelnonix.android.ypmobile.data.UserProfile

class EditProfileResultIntent : Intent() {

    companion object

    fun setUpdatedImagePath(photoPath: String?) {
        putExtra("photo_path", photoPath)
    }

    fun setUserProfile(profile: UserProfile?) {
        putExtra("profile", profile)
    }
}
