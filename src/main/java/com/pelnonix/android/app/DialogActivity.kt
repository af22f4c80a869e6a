/*
 * Shows a DialogFragment whose class is named by the "name" extra, created by reflection and given
 * the "args" bundle as its arguments. The activity finishes if the class cannot be loaded or
 * created or is not a DialogFragment.
 */
package com.pelnonix.android.app

import android.os.Bundle
import androidx.fragment.app.DialogFragment

class DialogActivity : BaseActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		
		// On recreation the fragment manager restores the dialog, so a new one is not added.
		if (savedInstanceState == null) {
			val intent = intent
			val name = intent.getStringExtra("name")
			val args = intent.getBundleExtra("args")
			
			try {
				// This needs a public no-argument constructor. A null or unknown name throws, and
				// the exception is caught below.
				val fragment = Class.forName(name).newInstance()
				
				if (fragment is DialogFragment) {
					fragment.arguments = args
					
					val fragmentManager = supportFragmentManager
					val fragmentTransaction = fragmentManager.beginTransaction()
					fragmentTransaction.add(fragment, "dialog")
					fragmentTransaction.commit()
					
					return
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
			
			finish()
		}
	}
}
