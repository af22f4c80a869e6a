package com.rallerex.android.xmlapi;

import java.util.Map;

/**
 * A delegate listener that will be called when XML API requests finish.
 * 
 * @see ESDataManager
 */
public interface ESAPIRequestDataListener {

	/**
	 * Called when a request completed message is sent.
	 */
	void requestCompleted(Map<String, Object> data);

	/**
	 * Called when a request failed message is sent.
	 */
	void requestFailed(Map<String, Object> data);

}
