/*
 * Starts the intent from the "intent" extra for a result. It passes the result code and data back
 * through the Messenger in the "messenger" extra, then finishes.
 */
package com.pelnonix.android.app

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.os.Messenger

class ResultActivity : BaseActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		
		// The intent is launched only on first creation. A restored instance keeps waiting for the
		// result that is already pending.
		if (savedInstanceState == null) {
			val intent = intent.getParcelableExtra<Intent>("intent")
			startActivityForResult(intent!!, 0)
		}
	}
	
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		val message = Message.obtain()
		// The receiver reads the result code from what and the data Intent, which may be null,
		// from obj.
		message.what = resultCode
		message.obj = data
		
		try {
			val messenger = intent.getParcelableExtra<Messenger>("messenger")
			messenger!!.send(message)
		} catch (e: Exception) {
			e.printStackTrace()
		}
		
		// The activity finishes even when sending failed, so it never stays on screen.
		finish()
	}
}
