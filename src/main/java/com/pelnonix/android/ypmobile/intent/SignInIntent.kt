/*
 * Builds an intent for SignInActivity with the same single-top and clear-top flags; each setter
 * stores one boolean extra under a fixed key, and calling a setter again replaces the earlier
 * value.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Context
import android.content.Intent
import com.pelnonix.android.ypmobile.SignInActivity

class SignInIntent(context: Context) : Intent(context, SignInActivity::class.java) {

    init {
        flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }

    fun setMenuCross() {
        putExtra("menuCross", true)
    }

    fun afterGoogleUserRevoked(calledAfterGoogleUserRevoked: Boolean) {
        putExtra("revokedGoogle", calledAfterGoogleUserRevoked)
    }

    fun showMenu(showMenu: Boolean) {
        putExtra("showMenu", showMenu)
    }
}
