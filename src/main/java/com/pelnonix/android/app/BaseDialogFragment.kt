/*
 * An open DialogFragment that reports each lifecycle stage to its host BaseActivity's hooks. For
 * each stage it sends a synchronous local broadcast whose only extra is "fragmentName". Unlike the
 * other base fragments it adds no "recreate" or "finishing" extras, and every callback
 * dereferences the host with !!. The host reference lives from onAttach to onDetach.
 */
package com.pelnonix.android.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment

open class BaseDialogFragment : DialogFragment() {
	private var mActivity: BaseActivity? = null
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// onAttach runs before onCreate, so the host is already set here.
		mActivity!!.onFragmentCreated(this)
		
		sendBroadcast("com.pelnonix.android.FRAGMENT_CREATE")
	}
	
	override fun onAttach(activity: Activity) {
		super.onAttach(activity)
		// The cast throws ClassCastException when the dialog is shown by an activity that does not
		// extend BaseActivity.
		mActivity = activity as BaseActivity
		mActivity!!.onFragmentAttached(this)
		
		sendBroadcast("com.pelnonix.android.FRAGMENT_ATTACH")
	}
	
	override fun onResume() {
		super.onResume()
		mActivity!!.onFragmentResumed(this)
		
		sendBroadcast("com.pelnonix.android.FRAGMENT_RESUME")
	}
	
	override fun onStart() {
		super.onStart()
		mActivity!!.onFragmentStarted(this)
		
		sendBroadcast("com.pelnonix.android.FRAGMENT_START")
	}
	
	override fun onPause() {
		super.onPause()
		mActivity!!.onFragmentPaused(this)
		
		sendBroadcast("com.pelnonix.android.FRAGMENT_PAUSE")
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
	
	/**
	 * The host activity serves as the broadcast context, so this works only while the fragment is
	 * attached.
	 */
	private fun sendBroadcast(action: String) {
		val intent = Intent(action)
		intent.putExtra("fragmentName", this::class.java.name)
		
		LocalBroadcast.send(mActivity, intent)
	}
	
	override fun onDetach() {
		super.onDetach()
		mActivity!!.onFragmentDetached(this)
		
		sendBroadcast("com.pelnonix.android.FRAGMENT_DETACH")
		
		// Cleared last, because the detach broadcast above still needs the host as its context.
		mActivity = null
	}
}
