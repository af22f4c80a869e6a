/*
 * Builds the Intent for EditBusinessActivity, carrying the business to edit under the business
 * extra. It takes a non-null Context and adds no flags.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Context
import android.content.Intent

import com.pelnonix.android.ypmobile.bpp.EditBusinessActivity
import com.pelnonix.android.ypmobile.data.Business

class EditBusinessIntent(context: Context) :
    Intent(context, EditBusinessActivity::class.java) {

    fun setBusiness(business: Business?) {
        putExtra("business", business)
    }
}
