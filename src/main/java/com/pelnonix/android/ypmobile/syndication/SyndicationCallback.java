package com.pelnonix.android.ypmobile.syndication;

/**
 * Interface that should be implemented by object receiving {@link com.pelnonix.android.ypmobile.syndication.SyndicationResponse}s
 */
public interface SyndicationCallback
{
	/**
	 * Receives a built response together with its HTTP status code.
	 */
	void onHTTPresponse(SyndicationResponse resp, int httpStatus);
}
