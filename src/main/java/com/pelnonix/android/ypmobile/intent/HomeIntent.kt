/*
 * Builds the single-top Intent for HomeActivity with two optional boolean extras.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Context
import android.content.Intent

import com.pelnonix.android.ypmobile.HomeActivity

class HomeIntent(context: Context?) : Intent(context, HomeActivity::class.java) {

    companion object {}

    init {
        addFlags(FLAG_ACTIVITY_SINGLE_TOP)
    }

    fun setDelayForUser(delay: Boolean) {
        putExtra("delayForUser", delay)
    }

    /**
     * Unlike setDelayForUser, this method can only set def to true. If it is never called, the
     * extra stays absent.
     */
    fun setDefaultImage() {
        putExtra("def", true)
    }
}
