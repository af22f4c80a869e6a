/*
 * Builds the Intent for BusinessLoginActivity with single-top and clear-top flags, and lets the
 * caller prefill the email and password extras.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Context
import android.content.Intent

import com.pelnonix.android.ypmobile.BusinessLoginActivity

class BusinessSignInIntent(context: Context?): Intent(context,
    BusinessLoginActivity::class.java){

    companion object {}

    init {
        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }

    /**
     * Both extras are written on every call, even when a value is null.
     */
    fun setEmailAndPassword(email: String?, password: String?) {
        putExtra("email",email)
        putExtra("password",password)
    }
}
