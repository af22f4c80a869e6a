/*
 * Static helpers over LocalBroadcastManager. send delivers to registered receivers before it
 * returns, while sendUI queues the intent for the main thread. A null context or intent throws at
 * the !! dereference.
 */
package com.pelnonix.android.app

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

abstract class LocalBroadcast {
	companion object {
		@JvmStatic
		fun send(context: Context?, intent: Intent?) {
			LocalBroadcastManager.getInstance(context!!).sendBroadcastSync(intent!!)
		}
		
		@JvmStatic
		fun send(context: Context?, action: String?) {
			send(context, Intent(action))
		}
		
		@JvmStatic
		fun sendUI(context: Context?, intent: Intent?) {
			LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent!!)
		}
	}
}
