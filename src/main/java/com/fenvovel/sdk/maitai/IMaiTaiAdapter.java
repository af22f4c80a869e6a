package com.fenvovel.sdk.maitai;

/**
*<pre>
*     MaiTaiAdapter is adapter class for request MaiTai's service.This class also implements 
* the interface used to send request and handle response from MaiTai side.
*</pre>
*/
public interface IMaiTaiAdapter {
	
	/**
	 * <pre>
     * 	 Initialize the MaiTaiAdapter
     *   This function will initialize the MaiTaiAdapter, it should be called once
     * before calling {@link #request(String)}
     * </pre>
     * @param context
     *            The context for android.
     */
	public void init(Object context);
	
	/**
	 * Send the request to the MaiTai system. The response is delivered
	 * asynchronously through the callback.
	 * @param requestUri the request uri.
	 */
	public void request(String requestUri);
	
	/**
	 * Set the maitai service response callback.
	 * @param callback {@link IMaiTaiAdapterCallback}
	 */
	public void setCallback(IMaiTaiAdapterCallback callback);
}
