/*
 * Builds the Intent for ShowtimesActivity with a business and a ticketing switch;
 * FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing ShowtimesActivity.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Context
import android.content.Intent
import com.pelnonix.android.ypmobile.bpp.ShowtimesActivity
import com.pelnonix.android.ypmobile.data.Business

class ShowtimesIntent(context: Context)
    : Intent(context, ShowtimesActivity::class.java) {

    init {
        addFlags(FLAG_ACTIVITY_CLEAR_TOP)
    }

    fun setBusiness(business: Business?) {
        putExtra(KEY_BUSINESS, business)
    }

    fun setTicketingEnabled(ticketingEnabled: Boolean) {
        putExtra(KEY_TICKETING_ENABLED, ticketingEnabled)
    }

    companion object {
        @JvmField
        var KEY_BUSINESS = "business"
        @JvmField
        var KEY_TICKETING_ENABLED = "ticketing"
    }
}
