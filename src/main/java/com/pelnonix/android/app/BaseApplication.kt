/*
 * Turns per-activity lifecycle calls from BaseActivity into application-level events, each sent as
 * a synchronous local broadcast. At creation it compares the version stored in the "application"
 * preferences with 10080000 to report an install or an update, then lets the subclass register
 * receivers. A created-activities counter marks application start and stop. A started-activities
 * counter marks resume when it reaches 1 and pause when it reaches 0. A configuration change
 * pauses those resume and pause events so rotation passes unseen. MultiDex is installed in
 * attachBaseContext.
 */
package com.pelnonix.android.app

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

abstract class BaseApplication : MultiDexApplication() {
	/**
	 * Set by onActivityRestarted when no activity is started. Its negation becomes the
	 * "isStarting" extra of the next resume.
	 */
	private var mApplicationRestarted = false
	/**
	 * Set by the activity that stops and consumed by the next onActivityStarted, which always
	 * clears it.
	 */
	private var mConfigurationChanging = false
	private var mActivitiesStarted = 0
	protected var mActivitiesCreated = 0
	
	override fun onCreate() {
		super.onCreate()
		
		val preferences = getSharedPreferences("application", Context.MODE_PRIVATE)
		
		// Compare the stored version code to detect a fresh install or an update
		val application = preferences.getInt("version", 0)
		// A stored 0 is the default for a missing key, so it means a first run. For example, a
		// stored 5 gives onApplicationUpdated(5, 10080000). A stored value above 10080000 fires
		// neither event but is still overwritten below.
		if (application == 0) {
			onApplicationInstalled(10080000)
		} else if (application < 10080000) {
			onApplicationUpdated(application, 10080000)
		}
		
		// The write is skipped when the value is already current. apply() saves asynchronously.
		if (10080000 != application) {
			val editor = preferences.edit()
			editor.putInt("version", 10080000)
			editor.apply()
		}
		
		// Receivers registered here get APPLICATION_CREATE. They do not get the install or update
		// broadcast above, because synchronous delivery reaches only receivers that are already
		// registered.
		registerLocalBroadcastReceivers()
		
		onApplicationCreated()
	}
	
	protected open fun onApplicationPause(isStopping: Boolean) {
		val intent = Intent("com.pelnonix.android.APPLICATION_PAUSE")
		intent.putExtra("isStopping", isStopping)
		
		LocalBroadcast.send(this, intent)
	}
	
	fun onActivityStarted(activity: Activity?) {
		// Rotation trace: the old activity stops, the count goes from 1 to 0, and changing is
		// true, so no pause is sent. The new one starts, the count goes from 0 to 1, but changing
		// is still set, so no resume is sent, then the flag is reset. Switching from A to B starts
		// B (count 2) before A stops (count 1), so no event fires.
		val isAppStarted = ++mActivitiesStarted == 1
		
		if (isAppStarted && !mConfigurationChanging) {
			onApplicationResume(!mApplicationRestarted)
		}
		
		mConfigurationChanging = false
	}
	
	protected open fun onApplicationResume(isStarting: Boolean) {
		val intent = Intent("com.pelnonix.android.APPLICATION_RESUME")
		intent.putExtra("isStarting", isStarting)
		
		LocalBroadcast.send(this, intent)
	}
	
	fun onActivityStopped(activity: Activity) {
		// Pause is reported only when the last started activity stops outside a configuration
		// change. Its "isStopping" is whether that activity is finishing.
		val isAppStopping = --mActivitiesStarted == 0
		mConfigurationChanging = activity.isChangingConfigurations
		
		if (isAppStopping && !mConfigurationChanging) {
			onApplicationPause(activity.isFinishing)
		}
	}
	
	protected open fun onApplicationUpdated(oldVersion: Int, currentVersion: Int) {
		val intent = Intent("com.pelnonix.android.APPLICATION_UPDATE")
		intent.putExtra("oldVersion", oldVersion)
		intent.putExtra("currentVersion", currentVersion)
		
		LocalBroadcast.send(this, intent)
	}
	
	open fun onActivityResumed(activity: Activity?) {}
	
	protected open fun onApplicationInstalled(currentVersion: Int) {
		val intent = Intent("com.pelnonix.android.APPLICATION_INSTALL")
		intent.putExtra("currentVersion", currentVersion)
		
		LocalBroadcast.send(this, intent)
	}
	
	open fun onActivityPaused(activity: Activity?) {}
	
	open fun onServiceCreated(service: Service?) {}
	
	open fun onServiceDestroyed(service: Service?) {}
	
	protected open fun onApplicationCreated() {
		LocalBroadcast.send(this, "com.pelnonix.android.APPLICATION_CREATE")
	}
	
	open fun onActivityCreated(activity: Activity?) {
		// The first created activity starts the application and resets the restarted flag, so the
		// first resume reports isStarting true.
		if (++mActivitiesCreated == 1) {
			onApplicationStart()
			mApplicationRestarted = false
		}
	}
	
	fun onActivityRestarted(activity: Activity?) {
		// onRestart runs before onStart, so a count of 0 here means a return from the background.
		// Trace: the user presses Home and pause(false) is sent. On return this sets true, and
		// onActivityStarted then sends resume with isStarting false.
		mApplicationRestarted = mActivitiesStarted == 0
	}
	
	protected open fun onApplicationStop() {
		LocalBroadcast.send(this, "com.pelnonix.android.APPLICATION_STOP")
	}
	
	protected open fun onApplicationStart() {
		LocalBroadcast.send(this, "com.pelnonix.android.APPLICATION_START")
	}
	
	open fun onActivityDestroyed(activity: Activity) {
		// Stop needs both the last created activity gone and that activity finishing. A
		// destruction that is not finishing never reports stop.
		if (--mActivitiesCreated == 0 && activity.isFinishing) {
			onApplicationStop()
		}
	}
	
	protected abstract fun registerLocalBroadcastReceivers()
	
	override fun attachBaseContext(base: Context?) {
		super.attachBaseContext(base)
		// Installing here, before onCreate, lets classes from secondary dex files load during
		// application creation.
		MultiDex.install(this)
	}
}
