/*
 * Builds an intent for JoinActivity that reuses a running instance and clears activities stacked
 * above it.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Context
import android.content.Intent
import com.pelnonix.android.ypmobile.JoinActivity

class JoinIntent(context: Context) : Intent(context, JoinActivity::class.java) {

    init {
        flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
}
