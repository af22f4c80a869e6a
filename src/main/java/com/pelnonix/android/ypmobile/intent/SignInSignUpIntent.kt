/*
 * Builds the Intent for SignInSignUpTabActivity, whose setters add boolean extras;
 * setShowSignUpTab and setMenuCross can only set their key to true.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Context
import android.content.Intent
import com.pelnonix.android.ypmobile.SignInSignUpTabActivity

class SignInSignUpIntent(context: Context) : Intent(context, SignInSignUpTabActivity::class.java){
    companion object {}

    init {
        // Together these flags reuse an existing instance, which receives this intent in
        // onNewIntent, and finish the activities stacked above it.
        addFlags(FLAG_ACTIVITY_SINGLE_TOP)
        addFlags(FLAG_ACTIVITY_CLEAR_TOP)
    }

    fun setShowSignUpTab(){
        putExtra("signUpTab", true)
    }

    fun setMenuCross(){
        putExtra("menuCross", true)
    }

    fun afterGoogleUserRevoked(revokedGoogle: Boolean){
        putExtra("revokedGoogle", revokedGoogle)
    }

}
