/*
 * Mirrors each activity lifecycle callback: it first calls the matching hook on the
 * BaseApplication, which counts activities, then sends a synchronous local broadcast named after
 * the stage with an "activityName" extra. The application reference is set in onCreate and cleared
 * in onDestroy. The other callbacks dereference it with !!, so they depend on onCreate having run
 * first. onRestart informs the application but sends no broadcast. The fragment hooks are empty
 * and are called by the base fragment classes.
 */
package com.pelnonix.android.app

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

abstract class BaseActivity : AppCompatActivity() {
	private var mApplication: BaseApplication? = null
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		
		// The cast throws ClassCastException unless the manifest's application class extends
		// BaseApplication. It must happen before any other callback uses the reference.
		mApplication = application as BaseApplication
		mApplication!!.onActivityCreated(this)
		
		val intent = createBroadcast("com.pelnonix.android.ACTIVITY_CREATE")
		
		LocalBroadcast.send(this, intent)
	}
	
	override fun onStart() {
		super.onStart()
		mApplication!!.onActivityStarted(this)
		
		val intent = createBroadcast("com.pelnonix.android.ACTIVITY_START")
		
		LocalBroadcast.send(this, intent)
	}
	
	override fun onRestart() {
		super.onRestart()
		mApplication!!.onActivityRestarted(this)
	}
	
	override fun onResume() {
		super.onResume()
		mApplication!!.onActivityResumed(this)
		
		sendBroadcast("com.pelnonix.android.ACTIVITY_RESUME")
	}
	
	/**
	 * Only this fragment hook is open. The other hooks are final and do nothing, so subclasses can
	 * react to fragment attachment alone.
	 */
	open fun onFragmentAttached(fragment: Fragment?) {}
	
	fun onFragmentStarted(fragment: Fragment?) {}
	
	fun onFragmentStopped(fragment: Fragment?) {}
	
	fun onFragmentPaused(fragment: Fragment?) {}
	
	fun onFragmentResumed(fragment: Fragment?) {}
	
	fun onFragmentDestroyed(fragment: Fragment?) {}
	
	override fun onPause() {
		super.onPause()
		mApplication!!.onActivityPaused(this)
		
		val intent = createBroadcast("com.pelnonix.android.ACTIVITY_PAUSE")
		// "finishing" lets receivers tell a pause before the activity closes from one where it
		// goes to the background or is rebuilt.
		intent.putExtra("finishing", isFinishing)
		
		LocalBroadcast.send(this, intent)
	}
	
	fun onFragmentCreated(fragment: Fragment?) {}
	
	override fun onStop() {
		super.onStop()
		mApplication!!.onActivityStopped(this)
		
		val intent = createBroadcast("com.pelnonix.android.ACTIVITY_STOP")
		intent.putExtra("finishing", isFinishing)
		
		LocalBroadcast.send(this, intent)
	}
	
	override fun onDestroy() {
		super.onDestroy()
		mApplication!!.onActivityDestroyed(this)
		// It is cleared only after the application has counted the destruction, because
		// onActivityDestroyed uses the counter it keeps.
		mApplication = null
		
		val intent = createBroadcast("com.pelnonix.android.ACTIVITY_DESTROY")
		intent.putExtra("finishing", isFinishing)
		
		LocalBroadcast.send(this, intent)
	}
	
	private fun createBroadcast(action: String): Intent {
		val intent = Intent(action)
		// This is the runtime class name, so a ChainActivity instance reports its own class, not
		// BaseActivity.
		intent.putExtra("activityName", this::class.java.name)
		
		return intent
	}
	
	fun onFragmentDetached(fragment: Fragment?) {}
	
	private fun sendBroadcast(action: String) {
		LocalBroadcast.send(this, createBroadcast(action))
	}
}
