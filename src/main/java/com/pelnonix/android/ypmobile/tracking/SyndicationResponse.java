/*
 * Wraps one HTTP reply from the syndication calls: the status code, any Location headers, the
 * whole body as text, whether the device was online, and a timestamp. All three constructors reset
 * the fields and hand off to __init, which reads the body. When the body parses as JSON with a
 * request_id that is not to be ignored, __init stores the id on the application. A request URL is
 * attached afterwards through setRequestUrl and later serves as the cache key.
 */
package com.pelnonix.android.ypmobile.tracking;

import com.pelnonix.android.ypmobile.YPApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class SyndicationResponse
{	
    private String 		m_respText = null;
    /**
     * Stays 0 when a body is read but is not valid JSON, unless setTimestamp is called.
     */
    private long		m_timestamp;	//system time in millis since epoch 1970
    /**
     * A value of -1 means no HttpResponse was given.
     */
    private int			m_statusCode;
    private boolean		m_wasOnline;
    private Header[] m_headers;
    private boolean ignoreRequestId;
    private String requestUrl;
    
    public static final int RESPONSE_CODE_NONE = 0x00;
    public static final int RESPONSE_CODE_IGNORE_REQUEST_ID = 0x01;
	
    /**
     * Online status is taken from the application at construction time.
     */
    public SyndicationResponse(HttpResponse pResp)
    {
        m_respText 		= null;
        m_timestamp 	= 0;
        m_statusCode 	= -1;
        m_wasOnline 	= true;
        ignoreRequestId = false;
        __init( pResp, __getOnlineStatus() );
    }

    protected SyndicationResponse(HttpResponse pResp, int responseCode)
    {
        m_respText 		= null;
        m_timestamp 	= 0;
        m_statusCode 	= -1;
        m_wasOnline 	= true;
        ignoreRequestId = false;
        // The flag has to be set before __init, since __init is where request_id is read; any
        // other response code leaves it false.
        switch (responseCode)
        {
        case RESPONSE_CODE_IGNORE_REQUEST_ID:	{
        		ignoreRequestId = true;
        		break;
        	}
		default:
        		break;
        }
        __init( pResp, __getOnlineStatus() );
    }
    
    /**
     * Uses the caller's online flag instead of asking the application; ignoreRequestId keeps its
     * default of false here.
     */
    public SyndicationResponse(HttpResponse pResp, boolean isOnline)
    {
    	m_respText 		= null;
    	m_timestamp 	= 0;
    	m_statusCode 	= -1;
    	m_wasOnline 	= true;
    	__init( pResp, isOnline );
    }

	private boolean __getOnlineStatus()
	{
    	YPApplication app = YPApplication.getApplication();
    	return ( app.isConnectedOnline() );
	}
	
    private void __init( HttpResponse pResp, boolean isOnline )
    {
    	m_wasOnline = isOnline;
        
        HttpResponse m_resp = pResp;

        if ( pResp != null )
        {
            m_statusCode = pResp.getStatusLine().getStatusCode();
            // Only Location headers are kept, so getHeaders returns those, and null for a null
            // response.
            m_headers = pResp.getHeaders("Location");
        }

        // With no response there is no body: the text stays null, the status stays -1, and the
        // timestamp is the construction time.
        if ( m_resp == null )
        {
            m_timestamp = System.currentTimeMillis();
            return;
        }
        
        try
        {
			InputStreamReader 	isr 	= new InputStreamReader(m_resp.getEntity().getContent());
			BufferedReader 		in 		= new BufferedReader(isr, 8*1024);

			String 				line 	= "";
			StringBuffer 		sb 		= new StringBuffer("");
			String 				NL 		= System.getProperty("line.separator");

	        try
	        {
		        while ( (line = in.readLine()) != null )
		        {
		            // Each line gets the system separator appended, including the last, so a body
		            // of lines "a" and "b" becomes "a", NL, "b", NL.
		            sb.append(line + NL);
		        }
	        }
	        finally
	        {
		        in.close();
		        isr.close();
	        }
	        
	        m_respText = sb.toString();
	        
	        try
	        {
	        	JSONObject m_respJSON = new JSONObject(m_respText);
				if(m_respJSON.has("request_id") && (!ignoreRequestId))
				{
					YPApplication.getApplication().setRequestId( m_respJSON.getString("request_id"));
				}
				m_timestamp = System.currentTimeMillis();
	        }
	        catch (JSONException e)
	        {
	        	//do nothing
	        }
        }
        catch (Exception e)
        {
        	// A read failure leaves m_respText null and the timestamp 0.
        	e.printStackTrace();
        }
    }
    
    public String getResponseText() 
    {
        return m_respText;
    }

    /**
     * Parses the text anew on every call and returns null when there is no text or it is not valid
     * JSON.
     */
    public JSONObject getResponseJSON()
    {
    	JSONObject m_respJSON = null;
    	try
    	{
    		if ( m_respText != null )
    		{
    			m_respJSON = new JSONObject(m_respText);
    		}
    	}
    	catch (JSONException e)
    	{

    	}
    	return (m_respJSON);
    }
    
    public long getTimestamp()
    {
    	return ( m_timestamp );
    }
    
    public void setTimestamp(long time)
    {
    	m_timestamp = time;
    }

    public String getRequestUrl()
    {
    	return ( requestUrl );
    }
    public void setRequestUrl(String requestUrl)
    {
    	this.requestUrl = requestUrl;
    }

    public int getStatusCode()
    {
        return(m_statusCode);
    }
    
    public boolean wasOnline()
    {
    	return(m_wasOnline);
    }
    
    public Header[] getHeaders()
    {
    	return(m_headers);

    }
    
}
