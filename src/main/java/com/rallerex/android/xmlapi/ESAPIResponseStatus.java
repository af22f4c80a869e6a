package com.rallerex.android.xmlapi;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

/**
 * A class for handling general errors and response status of an XML API
 * response. It holds the result code, the list of errors and the _successful
 * field, for checking whether or not the request was successfully handled by
 * the server.
 */
public class ESAPIResponseStatus {

	/**
	 * A new status is successful with code 0, and its error list stays null until the first
	 * addError.
	 */
	private boolean _successful;
	private List<Exception> _errors;
	private int _code;

	public ESAPIResponseStatus() {
		_successful = true;
	}

	/**
	 * Adds an error to the list of _error(s)
	 * 
	 * @param mError
	 *            an exception to be added
	 */
	public void addError(Exception mError) {
		// Creates the list on first use. Adding an error does not change _successful; callers must
		// set that separately.
		List<Exception> error = getErrors();
		if (error == null) {
			error = new ArrayList<Exception>();
			setErrors(error);
		}
		error.add(mError);
	}

	/**
	 * @return the _code
	 */
	public int getCode() {
		return _code;
	}

	/**
	 * @return the _errors
	 */
	public List<Exception> getErrors() {
		return _errors;
	}

	/**
	 * Returns information about the status of the ESAPIResponse that has been
	 * executed. The returned object will be a Hashtable&lt;String, Object&gt;
	 * and will have at least 2 keys with a boolean value indicating successful
	 * and an int value indicating the result code. It may also have a third key
	 * for the list of errors.
	 * 
	 * @return Information about the status of the ESAPIResponse
	 */
	public Dictionary<String, Object> getStatus() {
		// The code and flag are autoboxed. "errors" is put only when the list exists, because a
		// Hashtable cannot hold a null value.
		Dictionary<String, Object> map = new Hashtable<String, Object>();
		map.put("code", getCode());
		map.put("isSuccessful", isSuccessful());
		if (_errors != null) {
			map.put("errors", _errors);
		}
		return map;
	}

	/**
	 * @return the _successful
	 * @deprecated Use {@link ESAPIResponseStatus#isSuccessful()} instead.
	 */
	@Deprecated
	public boolean getSuccessful() {
		return _successful;
	}

	/**
	 * @return true if the parsed response succeeded, false otherwise
	 */
	public boolean isSuccessful() {
		return _successful;
	}

	/**
	 * @param mCode
	 *            the _code to set
	 */
	public void setCode(int mCode) {
		this._code = mCode;
	}

	/**
	 * @param mError
	 *            the _errors to set
	 */
	public void setErrors(List<Exception> mError) {
		this._errors = mError;
	}

	/**
	 * Sets the state of the request to successful
	 * 
	 * @param mSuccessful
	 *            the _successful to set
	 */
	public void setSuccessful(boolean mSuccessful) {
		this._successful = mSuccessful;
	}
}
