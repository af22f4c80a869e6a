/*
 * Builds the Intent for BPPMenuActivity with only the clear-top flag, carrying the business under
 * the business extra.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Context
import android.content.Intent

import com.pelnonix.android.ypmobile.bpp.BPPMenuActivity
import com.pelnonix.android.ypmobile.data.Business

class MenuIntent(context: Context?) :
    Intent(context, BPPMenuActivity::class.java) {

    companion object {}

    init {
        addFlags(FLAG_ACTIVITY_CLEAR_TOP)
    }

    fun setBusiness(business: Business?) {
        putExtra("business", business)
    }
}
