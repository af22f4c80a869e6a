/*
 * Builds a URL-encoded request URI for a directions action and hands it to an adapter from
 * MaiTaiAdapterFactory. getDirections adds fixed version and c parameters, the encoded key, an
 * optional city, a required street address and an encoded callback URI, in that order. It then
 * initialises the adapter with the caller's Context and a callback that ignores every response,
 * and sends the request. The result is true only when the request call returns without throwing; a
 * missing or blank street address or an encoding failure returns false before any adapter is
 * touched.
 */
package com.pelnonix.android.ypmobile.util;

import android.content.Context;

import com.fenvovel.sdk.maitai.IMaiTaiAdapter;
import com.fenvovel.sdk.maitai.IMaiTaiAdapterCallback;
import com.fenvovel.sdk.maitai.MaiTaiAdapterFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FenvoVelProxy {
   
    private static final String CALLBACK = "ypmobile://test";   
    private static final String PROTOCOL = "fenvovel://";
    
    private static final String ACTION_DIRECTIONS = "directions";
    private static final String ACTION_NAVIGATETO = "navTo";
    
    private static final String ADDR1_PARAMETER = "addr1=";
    private static final String ADDR2_PARAMETER = "addr2=";
    private static final String CALLBACK_PARAMETER = "cb=";
    private static final String KEY_PARAMETER = "k=";
    private static final String VERSION_PARAMETER = "v=1.0";
    private static final String C_PARAMETER = "c=cn";
    	
    private static IMaiTaiAdapterCallback callback = new FenvoVelCallback();
    private static final String DEVELOPER_KEY = "YOUR_FENVOVEL_DEVELOPER_KEY";
    
    private FenvoVelProxy() {   	
    }
    
    public static boolean getDirections( String city, String streetAddress, Context ctx )
    {
    	boolean ret = false;
	
   	// Parameters are appended with "&" after this fixed prefix, and every value added later passes
   	// through URLEncoder, so a city "New York" becomes "&addr1=New+York".
   	String uri = PROTOCOL + ACTION_DIRECTIONS + "?" + VERSION_PARAMETER + "&" + C_PARAMETER;
    String encodedUrl = "";
    try 
    {
    	// Append the developer key
    	uri += "&" + KEY_PARAMETER + URLEncoder.encode(DEVELOPER_KEY, "UTF-8");    	
    	
    	// Append destination
    	if (city != null)
    	{
    		// City is optional: a null city simply leaves addr1 out of the URI.
    		try
    		{
    			uri += "&" + ADDR1_PARAMETER + URLEncoder.encode(city, "UTF-8");	// City or state
    		}
    		catch (UnsupportedEncodingException e)
    		{
    		}
    	}
    	
    	// The street address is required, and a null, empty or whitespace-only value ends the
    	// method with false.
    	if (streetAddress != null && streetAddress.trim().length() != 0) 
    	{
    		uri += "&" + ADDR2_PARAMETER + URLEncoder.encode(streetAddress, "UTF-8");
    	}
    	else
    	{
    		return ret;
    	}
    	
    	// Append with a callback url
    	uri += "&" + CALLBACK_PARAMETER + URLEncoder.encode(CALLBACK, "UTF-8");
    	    		
        encodedUrl = uri;        
    }
    catch (UnsupportedEncodingException e) 
    {
    	return ret;
    }

	// The adapter gets the Context and the shared callback before the request is sent.
	IMaiTaiAdapter mia = MaiTaiAdapterFactory.getMaiTaiAdapter();
	mia.init(ctx);
	mia.setCallback(callback);
	
	// Any Throwable from the request is printed and leaves the result false.
	try
	{
		mia.request(encodedUrl);
		ret = true;
	
	}
	catch (Throwable t)
	{
		t.printStackTrace();
	}

    return ret;
    
    }
       
    /**
     * Receives the adapter's response URI and discards it.
     */
    private static class FenvoVelCallback implements IMaiTaiAdapterCallback {

    	public void maitaiResponse(String uri) {
    		
    	}
    }	    
}
