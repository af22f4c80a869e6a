/*
 * A base fragment that reports each lifecycle stage to its host BaseActivity's hooks and sends a
 * synchronous local broadcast with "fragmentName". The host is captured in onAttach and cleared in
 * onDetach, and the other callbacks rely on it. Create and start broadcasts carry "recreate" from
 * isRecreating. Pause carries "finishing" and is the only stage that accepts a missing host.
 */
package com.pelnonix.android.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {
	/** True from the onCreate of a re-created fragment (saved state given) until its onResume. */
	var isRecreating = false
		private set
	/**
	 * The host is needed both for its fragment hooks and as the context for every broadcast.
	 */
	private var mActivity: BaseActivity? = null
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		
		mActivity!!.onFragmentCreated(this)
		// Saved state means the framework rebuilt this fragment, for example after rotation or
		// process death.
		isRecreating = savedInstanceState != null
		
		val intent = createBroadcast("com.pelnonix.android.FRAGMENT_CREATE")
		intent.putExtra("recreate", isRecreating)
		
		LocalBroadcast.send(mActivity, intent)
	}
	
	override fun onResume() {
		super.onResume()
		// Reset on the first resume, so later start broadcasts report false.
		isRecreating = false
		mActivity!!.onFragmentResumed(this)
		
		sendBroadcast("com.pelnonix.android.FRAGMENT_RESUME")
	}
	
	override fun onStart() {
		super.onStart()
		mActivity!!.onFragmentStarted(this)
		
		val intent = createBroadcast("com.pelnonix.android.FRAGMENT_START")
		// Trace: a restored fragment sends create(true), start(true), then resume clears the flag.
		// After the app returns from the background, start sends false.
		intent.putExtra("recreate", isRecreating)
		
		LocalBroadcast.send(mActivity, intent)
	}
	
	override fun onAttach(activity: Activity) {
		super.onAttach(activity)
		// A host that is not a BaseActivity throws ClassCastException here.
		mActivity = activity as BaseActivity
		mActivity!!.onFragmentAttached(this)
		
		sendBroadcast("com.pelnonix.android.FRAGMENT_ATTACH")
	}
	
	private fun createBroadcast(action: String): Intent {
		val intent = Intent(action)
		intent.putExtra("fragmentName", this::class.java.name)
		
		return intent
	}
	
	override fun onPause() {
		super.onPause()
		// With no host, both the hook and the broadcast are skipped, since a broadcast needs the
		// host as context.
		mActivity?.onFragmentPaused(this)
		
		if (mActivity != null) {
			val intent = createBroadcast("com.pelnonix.android.FRAGMENT_PAUSE")
			intent.putExtra("finishing", mActivity!!.isFinishing)
			
			LocalBroadcast.send(mActivity, intent)
		}
	}
	
	override fun onStop() {
		super.onStop()
		mActivity!!.onFragmentStopped(this)
		
		sendBroadcast("com.pelnonix.android.FRAGMENT_STOP")
	}
	
	override fun onDestroy() {
		super.onDestroy()
		mActivity!!.onFragmentDestroyed(this)
		
		sendBroadcast("com.pelnonix.android.FRAGMENT_DESTROY")
	}
	
	private fun sendBroadcast(action: String) {
		LocalBroadcast.send(mActivity, createBroadcast(action))
	}
	
	override fun onDetach() {
		super.onDetach()
		mActivity!!.onFragmentDetached(this)
		
		sendBroadcast("com.pelnonix.android.FRAGMENT_DETACH")
		// Cleared after the detach broadcast, which still uses it as context.
		mActivity = null
	}
}
