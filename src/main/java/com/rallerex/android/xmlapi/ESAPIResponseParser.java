package com.rallerex.android.xmlapi;

import java.io.InputStream;
import java.util.Dictionary;
import java.util.Hashtable;

import org.xml.sax.helpers.DefaultHandler;

/**
 * A default class for parsing the response for any XML API request.
 * This is for internal use only; handling of API responses is done at the
 * ESAPIRequestDataListener level.
 * 
 * @see ESAPIRequest
 * @see ESAPIRequestDataListener
 */
public class ESAPIResponseParser extends DefaultHandler {
	
	/**
	 * This indicates which parser should be used when a data request is made to
	 * the XML API.
	 */
	public static enum ESAPIParserType {

		kESAPINetworkForPOI,

		kESAPIByIDReponse,

		kESSearchResponse,
	}

	/**
	 * Starts as an empty Hashtable, so getResponseData is non-null until setResponseData replaces
	 * it. A Hashtable rejects null keys and values.
	 */
	protected Dictionary<String, Object> _response = new Hashtable<String, Object>();
	protected ESDataManager _listener;
	protected InputStream _data;
	protected ESAPIRequest _caller;
	private ESAPIResponseStatus _responseStatus;
	protected Dictionary<String, Object> _requestData;

	/**
	 * The no-argument constructor is the one ESAPIRequest uses through reflection. The status
	 * starts out successful.
	 */
	public ESAPIResponseParser() {
		setResponseStatus(new ESAPIResponseStatus());
	}

	public ESAPIResponseParser(InputStream aData, ESDataManager aListener) {
		this();
		this._listener = aListener;
		this._data = aData;
	}

	/**
	 * Used to get the caller of the parser
	 * 
	 * @return the _caller
	 */
	public ESAPIRequest getCaller() {
		return _caller;
	}

	/**
	 * The data to parse
	 * 
	 * @return the _data
	 */
	public InputStream getData() {
		return _data;
	}

	/**
	 * The listener to be notified of errors or success
	 * 
	 * @return the _listener
	 */
	public ESDataManager getDelegate() {
		return _listener;
	}

	public Dictionary<String, Object> getRequestData() {
		return _requestData;
	}

	/**
	 * The results of the request
	 * 
	 * @return the _response
	 */
	public Dictionary<String, Object> getResponseData() {
		return _response;
	}

	public ESAPIResponseStatus getResponseStatus() {
		return _responseStatus;
	}

	/**
	 * Parses the _data according to the specific parser Must be implemented in
	 * subclasses
	 */
	public void parse() {

	}

	/**
	 * The caller of the parser
	 * 
	 * @param mCaller
	 *            the _caller to set
	 */
	public void setCaller(ESAPIRequest mCaller) {
		this._caller = mCaller;
	}

	/**
	 * Sets the data to parse
	 * 
	 * @param mData
	 *            the _data to set
	 */
	public void setData(InputStream mData) {
		this._data = mData;
	}

	/**
	 * Sets the listener to be notified of errors or success
	 * 
	 * @param mListener
	 *            the _listener to set
	 */
	public void setDelegate(ESDataManager mListener) {
		this._listener = mListener;
	}

	public void setRequestData(Dictionary<String, Object> mRequestData) {
		this._requestData = mRequestData;
	}

	
	/** 
	 * Sets the results of the request 
	 * @param mResponse the _response to set */
	public void setResponseData(Dictionary<String, Object> mResponse) {
		this._response = mResponse;
	}

	/**
	 * @param mResponseStatus
	 *            the _responseStatus to set
	 */
	public void setResponseStatus(ESAPIResponseStatus mResponseStatus) {
		this._responseStatus = mResponseStatus;
	}
	
	/**
	 * Parses the numeric id following the last colon, or returns 0.
	 */
	public static long parseIdString(String s) {
		// "pano:123" gives 123. A string with no colon, or a non-numeric tail such as "pano:",
		// gives 0. A null string throws NullPointerException.
		int colonIndex = s.lastIndexOf(':');
		return (colonIndex >= 0 && (colonIndex + 1) <= s.length() ? parseLong(s
				.substring(colonIndex + 1)) : 0);
	}
	
	/**
	 * Malformed, null or out-of-range input such as "2147483648" gives 0, which cannot be told
	 * apart from a parsed "0".
	 */
	public static int parseInt(String s) {
		int result = 0;
		try {
			result = Integer.parseInt(s);
		} catch (NumberFormatException e) {
		}
		return result;
	}
	
	public static long parseLong(String s) {
		long result = 0;
		try {
			result = Long.parseLong(s);
		} catch (NumberFormatException e) {
		}
		return result;
	}

	/**
	 * Unparsable text gives 0, but Double.parseDouble throws NullPointerException for null, and
	 * that exception is not caught here.
	 */
	public static double parseDouble(String s) {
		double result = 0;
		try {
			result = Double.parseDouble(s);
		} catch (NumberFormatException e) {
		}
		return result;
	}

	/**
	 * Unparsable text gives 0, but Float.parseFloat throws NullPointerException for null, and that
	 * exception is not caught here.
	 */
	public static float parseFloat(String s) {
		float result = 0;
		try {
			result = Float.parseFloat(s);
		} catch (NumberFormatException e) {
		}
		return result;
	}

}
