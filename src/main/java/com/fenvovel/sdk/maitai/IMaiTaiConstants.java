/*
 * Status codes the adapter sends back as status=<code> in response strings; 2000 means success.
 */
package com.fenvovel.sdk.maitai;

/**
*<pre>
*  Represents the Status of MaiTai's Response.
*</pre>
*/
public interface IMaiTaiConstants {
	public int STATUS_SUCCESS = 2000;
	public int STATUS_BAD_REQUEST = 4000;
	public int STATUS_INVALID_KEY = 4010;
	public int STATUS_VERSION_UNSUPPORTED = 4020;
	public int STATUS_LACK_OF_ENTITLEMENT = 4030;
	public int STATUS_ACCOUNT_SUSPENDED = 4032;
	public int STATUS_TOO_MANY_REQUESTS = 4031;
	/**
	 * Reported when request() is called while an earlier request is still running.
	 */
	public int STATUS_REQUEST_IN_PROGRESS = 4040;
	public int STATUS_APPLICATION_NOT_FOUND = 4050;
	public int STATUS_ADDRESS_NOT_FOUND = 4060;
	public int STATUS_SERVER_NOT_AVAILABLE = 4070;
}
