package com.fenvovel.sdk.maitai;

/**
 * This interface indicates a call back method that is provided by caller to
 * take action when notified by responses.
 *
 */
public interface IMaiTaiAdapterCallback {
	
	/**
	 * This callback can be used to get the MaiTai response.
	 * @param response the response string which construct from http query string.
	 * 				eg: status=2000&formatted_address=SanJose&s=t
	 */
	public void maitaiResponse(String response);
}
