/*
 * Overrides onNewToken with an empty body, so each new messaging token is dropped.
 */
package com.pelnonix.android.libhelper.push

import com.google.firebase.messaging.FirebaseMessagingService

class YPFirebaseInstanceIDService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
    }
}
