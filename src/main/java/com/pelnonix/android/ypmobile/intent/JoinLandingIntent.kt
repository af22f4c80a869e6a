/*
 * Builds the Intent for JoinLandingActivity with no flags, carrying a launch source and a menu
 * flag.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Context
import android.content.Intent

import com.pelnonix.android.ypmobile.JoinLandingActivity

class JoinLandingIntent(context: Context?) : Intent (context,JoinLandingActivity::class.java) {

    companion object

    /**
     * The launch source is stored under the key promoId, so readers must look it up by that name.
     */
    fun addLaunchFrom(launchFrom : Int) {
        putExtra("promoId", launchFrom)
    }

    fun showMenu(showMenu: Boolean) {
        putExtra("showMenu", showMenu)
    }
}
