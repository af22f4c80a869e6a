/*
 * Builds a plain Intent for DeleteAccountConfirmationActivity that takes a non-null Context and
 * adds no flags or extras.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Context
import android.content.Intent

import com.pelnonix.android.ypmobile.DeleteAccountConfirmationActivity

class DeleteAccountIntent(context: Context) :
    Intent(context, DeleteAccountConfirmationActivity::class.java)
