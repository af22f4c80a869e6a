package com.rallerex.android.xmlapi;

import android.os.Message;
import android.util.Log;

import com.rallerex.android.cache.ESURLCache;
import com.rallerex.android.download.ESHttpClientProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Each request fetches and parses its response on its own thread, started by the constructor.
 * Results reach the data manager as message 1001 (through updateStatus) and failures as message
 * 1002.
 */
public class ESAPIRequest {

	public static final String LOG_TAG = "ESAPIRequest";

	private URL _requestUrl;

	private Dictionary<String, Object> _responseData;

	private Dictionary<String, Object> _requestData;

	private ESAPIService.ESAPIRequestStatus _status;

	private ESDataManager _reportToDelegate;

	private String _parserClass;

	private Dictionary<String, Object> _userInfo;

	private Dictionary<String, String> _xmlApiRequestData;

	private Thread _thread;

	private InputStream xmlData;

	private ESAPIResponseStatus _responseStatus;

	private ESAPIRequestDataListener _listener;

	public ESAPIRequest(URL aRequestUrl, ESDataManager aListener,
			String aResponseParser, ESAPIRequestDataListener theListener,
			Dictionary<String, Object> aRequestData,
			Dictionary<String, Object> aUserInfo) {

		_requestUrl = aRequestUrl;
		_listener = theListener;
		_reportToDelegate = aListener;
		_parserClass = aResponseParser;
		if (aRequestData == null) {
			_requestData = new Hashtable<String, Object>();
		} else {
			_requestData = aRequestData;
		}
		setStatus(ESAPIService.ESAPIRequestStatus.kESAPIRequestNotCalled);
		_userInfo = aUserInfo;
		setResponseStatus(new ESAPIResponseStatus());

		// The thread is named from toString, which at this point shows the request data if it is
		// non-empty and otherwise the URL. Every field the worker reads is assigned above this
		// line.
		_thread = new Thread(this.toString()) {
			@Override
			public void run() {
				_downloadAndParse();
			}
		};

		_thread.start();
	}

	/**
	 * Posts message 1002 with a map holding this request and, if given, the exception.
	 * _reportToDelegate must be non-null here.
	 */
	private void downloadAndParseFailed(String errorMessage, Exception e) {
		if (e != null) {
			Log.e(LOG_TAG, errorMessage, e);
		} else {
			Log.e(LOG_TAG, errorMessage);
		}
		Map<String, Object> objects = createMessageMapObject(e);
		Message msg = this._reportToDelegate.obtainMessage(ESDataManager.DownloadAndParseFailed, objects);
		this._reportToDelegate.sendMessage(msg);
	}

	/**
	 * The status becomes Pending once execute returns. It becomes Success only for a 200 or 201
	 * response with a non-null content stream. Any other code returns null, sets the status to
	 * Failed and posts message 1002.
	 */
	private InputStream downloadResponseInputStream() {
		InputStream data = null;
		try {
			HttpGet httpGet = new HttpGet(_requestUrl.toString());
			HttpResponse response = ESHttpClientProvider.getHttpClient().execute(httpGet);
			// download started ok, so we've switched from being
			// not called to pending
			setStatus(ESAPIService.ESAPIRequestStatus.kESAPIRequestPending);
			int responseStatus = response.getStatusLine().getStatusCode();
			if (responseStatus == HttpStatus.SC_OK
					|| responseStatus == HttpStatus.SC_CREATED) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					data = entity.getContent();
					ESURLCache urlCache = getURLCache();
					if (urlCache != null) {
						long responseLength = ESURLCache
								.getContentLength(response);
						// The cache reads the content stream to its end, so the caller gets the
						// cached copy.
						File cached = urlCache.putFile(_requestUrl, data, responseLength);
						if (cached != null) {
							data.close();
							data = new FileInputStream(cached);
						}
					}
					if (data != null) {
						setStatus(ESAPIService.ESAPIRequestStatus.kESAPIRequestSuccess);
					}
				}
			} else {
				httpGet.abort();
				setStatus(ESAPIService.ESAPIRequestStatus.kESAPIRequestFailed);
				String errorMessage = String.format(
						"Unexpected status %d in response to API request %s",
						responseStatus, _requestUrl.toString());
				downloadAndParseFailed(errorMessage, null);
			}
		} catch (IOException e) {
			setStatus(ESAPIService.ESAPIRequestStatus.kESAPIRequestFailed);
			String errorMessage = String.format(
					"Failed to download response to API request %s",
					_requestUrl.toString());
			downloadAndParseFailed(errorMessage, e);
		} catch (IllegalStateException e) {
			setStatus(ESAPIService.ESAPIRequestStatus.kESAPIRequestFailed);
			String errorMessage = String
					.format("Attempted to download response to API request multiple times %s",
							_requestUrl.toString());
			downloadAndParseFailed(errorMessage, e);
		}
		return data;
	}

	/**
	 * A cached file for the URL is preferred. The network is used when there is no cache, no
	 * cached file, or the file cannot be opened. A cache hit leaves the status at NotCalled.
	 */
	private InputStream getResponseInputStream() {
		File responseFile = null;
		ESURLCache urlCache = getURLCache();
		if (urlCache != null) {
			responseFile = urlCache.getFile(_requestUrl);
		}
		InputStream in = null;

		if (responseFile != null) {
			try {
				in = new FileInputStream(responseFile);
			} catch (FileNotFoundException e) {
				// The cached file may have gone missing; fall back to
				// downloading the response.
				in = downloadResponseInputStream();
			}
		} else {
			in = downloadResponseInputStream();
		}
		return in;
	}

	/**
	 * Returns null when no data manager was given, which turns off both cache reads and cache
	 * writes.
	 */
	private ESURLCache getURLCache() {
		if (_reportToDelegate != null) {
			return _reportToDelegate.getURLCache();
		}
		return null;
	}

	/**
	 * Create a message for indicating the download failed
	 * 
	 * @param anException
	 *            contains information about reason for failure
	 * @return a Map containing the request and exception.
	 */
	public Map<String, Object> createMessageMapObject(Exception anException) {
		// The "exception" key is left out, not set to null, when there is no exception.
		HashMap<String, Object> messageObject = new HashMap<String, Object>();
		messageObject.put("apiRequest", this);
		if (anException != null) {
			messageObject.put("exception", anException);
		}
		return messageObject;
	}

	/**
	 * @return the _listener
	 */
	public ESAPIRequestDataListener getListener() {
		return _listener;
	}

	/**
	 * @return the request data dictionary associated with this
	 *         <code>ESAPIRequest</code> object
	 */
	public Dictionary<String, Object> getRequestData() {
		return _requestData;
	}

	/**
	 * @return the <code>URL</code> of this <code>ESAPIRequest</code> object
	 */
	public URL getRequestUrl() {
		return _requestUrl;
	}

	public Dictionary<String, Object> getResponseData() {
		return _responseData;
	}

	/**
	 * @return the response status information
	 */
	public ESAPIResponseStatus getResponseStatus() {
		return _responseStatus;
	}

	/**
	 * @return the status of this request.
	 */
	public ESAPIService.ESAPIRequestStatus getStatus() {
		return _status;
	}

	/**
	 * @return the user info associated with this request, or
	 *         <code>null</code>
	 */
	public Dictionary<String, Object> getUserInfo() {
		return _userInfo;
	}

	/**
	 * Returns the raw XML API request data as a dictionary of key-value pairs
	 */
	public Dictionary<String, String> getXmlApiRequestData() {
		return _xmlApiRequestData;
	}

	public void _downloadAndParse() {
		long aStartTime = System.currentTimeMillis();
		// The start time goes into the request data before fetching; the parser receives this same
		// dictionary below.
		_requestData.put("submittedAt", aStartTime);

		xmlData = getResponseInputStream();
		// A null stream means nothing is parsed. Failure messages for that case are posted only
		// from the download method.
		if (xmlData != null) {
			try {
				// _parserClass must name a subclass of ESAPIResponseParser with a public
				// no-argument constructor. Otherwise the reflection exception is caught below and
				// reported as a parse failure.
				@SuppressWarnings("unchecked")
				Class<ESAPIResponseParser> parserClass = (Class<ESAPIResponseParser>) Class
				.forName(_parserClass)
				.asSubclass(ESAPIResponseParser.class);
				ESAPIResponseParser xmlParser = parserClass.newInstance();
				xmlParser.setData(xmlData);
				xmlParser.setDelegate(this._reportToDelegate);
				xmlParser.setCaller(this);
				xmlParser.setRequestData(getRequestData());
				xmlParser.parse();
				ESAPIResponseStatus responseStatus = xmlParser
						.getResponseStatus();
				// Only an explicitly unsuccessful parser status is reported here; a null or
				// successful status posts nothing from this method.
				if (responseStatus != null && !responseStatus.isSuccessful()) {
					String errorMessage = String.format(
							"Parsed error in response to API request %s",
							_requestUrl.toString());
					downloadAndParseFailed(errorMessage, null);
				}
			} catch (Exception e) {
				String errorMessage = String.format(
						"Failed to parse response to API request %s",
						_requestUrl.toString());
				downloadAndParseFailed(errorMessage, e);
			} finally {
				// The stream is always closed, and errors from close are ignored.
				try {
					if (xmlData != null) {
						xmlData.close();
					}
				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * @param theListener
	 *            the _listener to set
	 */
	public void setListener(ESAPIRequestDataListener theListener) {
		this._listener = theListener;
	}

	/**
	 * Associates a request data dictionary with this <code>ESAPIRequest</code>
	 * object.
	 * 
	 * @param aRequestData
	 *            the data dictionary describing the request key-value pairs
	 *            encoded by the URL
	 */
	public void setRequestData(Dictionary<String, Object> aRequestData) {
		_requestData = aRequestData;
	}

	/**
	 * Sets the URL of this <code>ESAPIRequest</code> object.
	 * 
	 * @param aRequestUrl
	 *            a valid <code>URL</code>
	 */
	public void setRequestUrl(URL aRequestUrl) {
		_requestUrl = aRequestUrl;
	}

	public void setResponseData(Dictionary<String, Object> aResponseData) {
		_responseData = aResponseData;
	}

	/**
	 * Sets the response status of the request.
	 */
	public void setResponseStatus(ESAPIResponseStatus aStatus) {
		_responseStatus = aStatus;
	}

	/**
	 * Sets the status of this request.
	 * 
	 * @param aStatus
	 */
	public void setStatus(ESAPIService.ESAPIRequestStatus aStatus) {
		_status = aStatus;
	}

	/**
	 * Associates a request info dictionary with this <code>ESAPIRequest</code>
	 * object.
	 * 
	 * @param aUserInfo
	 *            the data dictionary describing the request key-value pairs to
	 *            associate with the request that are not included as key-value
	 *            pairs in the URL
	 */
	public void setUserInfo(Dictionary<String, Object> aUserInfo) {
		_userInfo = aUserInfo;
	}

	public void setXmlApiRequestData(Dictionary<String, String> xmlApiRequestData) {
		_xmlApiRequestData = xmlApiRequestData;
	}

	@Override
	public String toString() {
		Dictionary<String, Object> data = getRequestData();
		URL url = getRequestUrl();
		// Request data is preferred over the URL. With neither, this gives "ESAPIRequest: null".
		String info = data != null && !data.isEmpty() ? data.toString()
				: url != null ? url.toString() : null;

		return String.format("ESAPIRequest: %s", info);
	}

	public void updateStatus(int status, Dictionary<String, Object> aResponseData,
			ESAPIResponseStatus responseStatus) {

		Message msg;
		// Code 1001 stores the response data and status, then posts this request. Code 1002 posts
		// the map without an exception. Any other code is ignored.
		switch (status) {
		case ESDataManager.DownloadAndParseSuccess:
			setResponseData(aResponseData);
			setResponseStatus(responseStatus);
			msg = _reportToDelegate.obtainMessage(ESDataManager.DownloadAndParseSuccess, this);
			break;

		case ESDataManager.DownloadAndParseFailed:
			Map<String, Object> objects = createMessageMapObject(null);
			msg = _reportToDelegate.obtainMessage(ESDataManager.DownloadAndParseFailed, objects);
			break;
		default:
			msg = null;
		}

		if (msg != null) {
			_reportToDelegate.sendMessage(msg);
		}
	}
}
