package com.pelnonix.android.ypmobile.syndication;

import android.util.Log;

import com.pelnonix.android.ypmobile.YPM;
import com.pelnonix.android.ypmobile.YPMHost;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object encapsulating a response from the syndication layer server.
 *
 */
public class SyndicationResponse
{
	public final static int RESPONSE_CODE_NONE = 0;
	public final static int RESPONSE_CODE_IGNORE_REQUEST_ID = 1;

    /**
     * Online status is sampled when the response is built. It is false whenever YPM.manager is not
     * set.
     */
    protected SyndicationResponse(HttpResponse resp) {
    	__init(resp, __getOnlineStatus());
    }
  
    /**
     * RESPONSE_CODE_IGNORE_REQUEST_ID stops a request_id in this body from replacing the app-wide
     * one. Every other code behaves like the one-argument constructor. The flag must be set before
     * __init, which reads it.
     */
    protected SyndicationResponse(HttpResponse resp, int response_code) 
    {
    	
    	switch(response_code)
    	{
    	case RESPONSE_CODE_IGNORE_REQUEST_ID:
    		ignoreRequestId = true;
    		break;
    	default:
    		break;
    	}
    	
    	__init(resp, __getOnlineStatus());
    }
    
    
    protected SyndicationResponse(HttpResponse resp, boolean wasOnline) {
    	__init(resp, wasOnline);
    }
    
    private boolean __getOnlineStatus() {
    	boolean wasOnline = false;
    	YPMHost mgr = YPM.manager;
    	if (mgr != null) {
    		wasOnline = mgr.isConnectedOnline();
    	}
    	
    	return wasOnline;
    }
    
    /**
     * A null resp leaves status -1, no headers and no text, but stamps the current time. Otherwise
     * the body is read line by line, and each line gets the platform separator appended, so the
     * text ends with one. A body that isn't a JSON object keeps timestamp 0. A read failure is
     * printed and leaves the text null.
     */
    private void __init(HttpResponse resp, boolean wasOnline) {
    	m_wasOnline = wasOnline;
    	
    	if (resp != null) {
    		m_statusCode = resp.getStatusLine().getStatusCode();
    		// Only "Location" headers are kept.
    		m_headers = resp.getHeaders("Location");
    	}

    	if (resp == null) {
    		m_timestamp = System.currentTimeMillis();
    		return;
    	}

    	try {
			final InputStreamReader isr = new InputStreamReader(resp.getEntity().getContent());
			BufferedReader in = new BufferedReader(isr, 1024*8);
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			try {
				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}
			} finally {
				in.close();
				isr.close();
			}
			m_respText = sb.toString();

			try {
				JSONObject m_respJSON = new JSONObject(m_respText);
				YPMHost mgr = YPM.manager;
				
				if (m_respJSON.has("request_id") && mgr != null) {
		    		Log.i("YPM", ">>>> request id in response = " + m_respJSON.getString("request_id"));
					
					// The request id from the body becomes the manager's current id, which later
					// click logs send.
					if (!this.ignoreRequestId)
						YPM.manager.setRequestId(m_respJSON.getString("request_id"));
				}

				// only responses with a JSON body get a timestamp
				m_timestamp = System.currentTimeMillis();
			} catch (JSONException e1) {
				// not an issue
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    //
    // Public methods ////////////////////////////////////////////////////////
    //
    
    /**
     * Returns the String containing the response body.
     */
    public String getResponseText() { return m_respText; }

    /**
     * Returns a JSONObject containing the response body.
     */
    public JSONObject getResponseJSON() 
    { 
    	// Parses the stored text again on every call. It returns null when the text isn't a JSON
    	// object.
    	JSONObject m_respJSON = null;
		try 
		{  
			if (m_respText != null) m_respJSON = new JSONObject(m_respText);
		} 
		catch (JSONException e1) 
		{ 
		}
		return m_respJSON;
    }
    
    /**
     * Returns the time (millisec since Epoch) at which this response was built.
     */
    public long getTimestamp() { return m_timestamp; }
    
    /**
     * Set the stored timestamp for this (cached) request. Should be called when serving
     * the cached instance.
     */
    public void setTimestamp(long timestamp) { m_timestamp = timestamp; }
    
    public String getRequestUrl() {
		return requestUrl;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	/**
     * Returns the HTTP status code for this response.
     */
    public int getStatusCode() { return m_statusCode; }
    
    /**
     * Returns a boolean indicating if the application was online when this 
     * transaction occurred.
     */
    public boolean wasOnline() { return m_wasOnline; }
    
    public Header[] getHeaders() { return m_headers; }
    
    //
    // Class variables ///////////////////////////////////////////////////////
    //
    
	private Header[] m_headers;
	private String requestUrl;
    private String m_respText = null;
    private long m_timestamp = 0;
    /**
     * -1 until an HTTP response has been seen.
     */
    private int m_statusCode = -1;
    /**
     * Always overwritten by __init; this default is never observed.
     */
    private boolean m_wasOnline = true;
    private boolean ignoreRequestId = false;
}
