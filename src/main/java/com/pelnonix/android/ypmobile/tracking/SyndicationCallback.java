/*
 * Callback contract that delivers a SyndicationResponse together with an integer id.
 */
package com.pelnonix.android.ypmobile.tracking;

public interface SyndicationCallback {
	
	public void onHTTPresponse(SyndicationResponse response, int id);
	
	
}
