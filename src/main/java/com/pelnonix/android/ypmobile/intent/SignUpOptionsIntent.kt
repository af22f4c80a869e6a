/*
 * Builds the Intent for SignUpOptionsActivity with an integer message type, reusing an existing
 * instance through the same SINGLE_TOP and CLEAR_TOP pairing as the sign-in intent.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Context
import android.content.Intent
import com.pelnonix.android.ypmobile.SignUpOptionsActivity

/*Intent for SignUpOptionsActivity*/
class SignUpOptionsIntent(context: Context) : Intent(context, SignUpOptionsActivity::class.java) {

    init {
        addFlags(FLAG_ACTIVITY_SINGLE_TOP)
        addFlags(FLAG_ACTIVITY_CLEAR_TOP)
    }

    companion object

    fun setMessageType(messageType: Int){
        putExtra("messageType", messageType)
    }
}
