/*
 * Builds an Intent with clear-top and single-top flags whose target class is chosen later through
 * setClass, using the Context kept from construction.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Context
import android.content.Intent

class OOBEIntroIntent(private val mContext: Context): Intent() {

    fun setClass(cls: Class<*>?) {
        // The !! throws NullPointerException when the class is null.
        setClass(mContext, cls!!)
    }

    init {
        addFlags(FLAG_ACTIVITY_CLEAR_TOP)
        addFlags(FLAG_ACTIVITY_SINGLE_TOP)
    }
}
