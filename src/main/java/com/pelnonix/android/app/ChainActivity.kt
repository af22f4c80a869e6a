/*
 * Runs the intents in the "intents" array extra one after another. Each intent but the last is
 * started for a result, and a cancelled result ends the chain. The last intent replaces this
 * activity, which finishes. mCurrentIndex points at the next intent and is saved across
 * recreation.
 */
package com.pelnonix.android.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class ChainActivity : BaseActivity() {
	private var mCurrentIndex = 0
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		
		if (savedInstanceState != null) {
			mCurrentIndex = savedInstanceState.getInt("index")
			// A restored instance only takes back its index. The result of the running child still
			// arrives through onActivityResult.
			return
		}
		
		launchNextActivity()
	}
	
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// Any result other than RESULT_CANCELED, custom codes included, moves the chain on.
		if (resultCode == Activity.RESULT_CANCELED) {
			finish()
		} else {
			launchNextActivity()
		}
	}
	
	private fun launchNextActivity() {
		val parcelables = intent.getParcelableArrayExtra("intents")
		
		if (parcelables != null && parcelables.size > mCurrentIndex) {
			// Trace with 3 intents: index 0 is started for a result and the index becomes 1. After
			// a non-cancelled result index 1 is started and the index becomes 2. Then index 2
			// makes the index 3, which equals the size, so the last intent is started and this
			// activity finishes. A missing or empty array finishes at once.
			val intent = parcelables[mCurrentIndex++] as Intent
			
			// The last intent in the chain replaces this activity
			if (mCurrentIndex == parcelables.size) {
				startActivity(intent)
				finish()
			} else {
				startActivityForResult(intent, 0)
			}
		} else {
			finish()
		}
	}
	
	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		
		outState.putInt("index", mCurrentIndex)
	}
}
