package com.pelnonix.android.ypmobile.login;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.facebook.AsyncFacebookRunner;
import com.pelnonix.android.ypmobile.facebook.Facebook;
import com.pelnonix.android.ypmobile.facebook.FacebookError;
import com.pelnonix.android.ypmobile.util.NetworkHelper;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.Utilities;
import com.pelnonix.android.ypmobile.util.YPLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements AsyncFacebookRunner.RequestListener
{
	private static final String TAG = "UserInfo";
	
	/**
	 * Only tokens, expiries and user ids survive persist. Email, names and the auth code live in
	 * memory only.
	 */
	public String					m_ypAuthCode			;
	public String					m_ypAccessToken			;
	/**
	 * Both expiry fields hold epoch seconds.
	 */
	public long						m_ypTokenExpires		;
	public String					m_ypUserId				;
	public String					m_ypEmail				;
	public String					m_ypUserName			;
	public String					m_fbAccessToken			;
	public long						m_fbTokenExpires		;
	public String					m_fbUserId				;
	public String					m_fbUserName			;
	public String					m_fbEmail				;
	public String					m_fbName				; // full name
	
	public boolean					m_ypValidated			= false;
	public boolean					m_fbValidated			= false;
	
	public Facebook					m_facebook				; 
	public AsyncFacebookRunner		m_facebookTaskRunner	;
	
	/**
	 * Default ctor that reads from the persistent UserInfo object.
	 */
	public UserInfo()
	{
		m_facebook = new Facebook(YPApplication.getApplication().getString(R.string.fb_app_id));
		m_facebookTaskRunner = new AsyncFacebookRunner(m_facebook);
		Date current = new Date();
		// With no stored record, nothing is cleared and every field stays null.
		JSONObject userInfo = RecordKeeper.getInstance().getUserInfo();
		if (userInfo != null)
		{
			YPLog.i(TAG, "Reading UserInfo");
		    // optString returns "" for a missing key, so the length checks below work on a fresh
		    // or cleared record.
		    m_ypAccessToken = userInfo.optString("yp_access_token");
		    m_ypTokenExpires = userInfo.optLong("yp_token_expires");
		    m_ypUserId = userInfo.optString("yp_user_id");
		    m_fbAccessToken = userInfo.optString("fb_access_token");
		    m_fbTokenExpires = userInfo.optLong("fb_token_expires");
		    m_fbUserId = userInfo.optString("fb_user_id");
		    // The stored token is checked with the server only while it is unexpired. An expired
		    // one is dropped without a network call. Expiry is compared in seconds, hence the
		    // division.
		    if (m_ypAccessToken.length() > 0 && m_ypTokenExpires > current.getTime() / 1000) {
		    	final UserInfo info = this;
		    	final String token = m_ypAccessToken;
                // validate the YP access token, then optionally the Facebook token, on a separate thread
                Thread thread = new Thread(new Runnable() {
                    public void run() 
                    {                       
                        StringBuilder endpoint = new StringBuilder(YPApplication.getApplication().getLoginEndpoint());
                        endpoint.append("/me.json");                        
                        Hashtable<String, String> args = new Hashtable<String, String>();   
                        args.put("access_token", token);
                        endpoint.append("?");
                        endpoint.append(Utilities.uriEncodeParams(args));                       
                        try
                        {                           
                            String response = NetworkHelper.executeHttpGet(endpoint.toString(), null, false);
                            YPLog.i(TAG, "YP User Me Reponse: " + response);                            
                            synchronized (info) {
                            // A sign-in or sign-out made meanwhile replaces the token and takes precedence.
                            if (token != m_ypAccessToken) return;
                            parseYPUserInfo(response);
                            m_ypValidated = true;                           
                            persist();                            
                            // Facebook is checked only after the YP token is confirmed. The result
                            // arrives in onComplete or one of the error callbacks on this object.
                            if (m_fbAccessToken.length() > 0) {
                                m_facebookTaskRunner.request("me", info);                                
                            } else {
                                clearFacebookLogin();
                            }                                                        
                            }
                        }
                        catch(Exception e)
                        {                          
                            // Any failure, network or parse, signs out of both services.
                            synchronized (info) {
                            if (token != m_ypAccessToken) return;
                            clearYPLogin();
                            clearFacebookLogin();  
                            }
                            try
                            {
                                persist();
                            }                                                       
                            catch(JSONException ex) {}                            
                        }
                    }
                });                
                thread.start();
		    } else {
		        clearYPLogin();
	            clearFacebookLogin();
		    	try
		    	{
		    		persist();
		    	}
		    	catch(JSONException e) {}
		    }
		}
	}
	
	/**
	 * Persists our user info to device 
	 * @throws JSONException
	 */
	public synchronized void persist() throws JSONException
	{
		JSONObject userInfo = new JSONObject();
		// put with a null value drops the key, so cleared fields are stored as absent and read
		// back as "" by the constructor.
		userInfo.put("yp_access_token", m_ypAccessToken);
		userInfo.put("yp_token_expires", m_ypTokenExpires);
		userInfo.put("yp_user_id", m_ypUserId);
		userInfo.put("fb_access_token", m_fbAccessToken);
		userInfo.put("fb_token_expires", m_fbTokenExpires);
		userInfo.put("fb_user_id", m_fbUserId);
		YPLog.i(TAG, "Persist UserInfo");
		RecordKeeper.getInstance().storeUserInfo(userInfo);
	}
	
	/**
	 * Soft validates the passed access token
	 * @param access_token
	 * @return true if it looks like it's still valid and we think we have a good access token
	 * @throws JSONException
	 */
	public boolean parseYPAccessToken(String access_token) throws JSONException
	{
		JSONObject accessTokenJSON = new JSONObject(access_token);
		return parseYPAccessToken(accessTokenJSON);
	}
	
	/**
	 * Soft validates the passed access token
	 * @param accessTokenJSON
	 * @return true if it looks like it's still valid and we think we have a good access token
	 * @throws JSONException
	 */
	public synchronized boolean parseYPAccessToken(JSONObject accessTokenJSON) throws JSONException
	{
		m_ypAccessToken = accessTokenJSON.getString("access_token");
		long current_time = new Date().getTime() / 1000;
		// expires_in is relative, so adding it to the current time gives absolute seconds: now
		// 1000 and expires_in 3600 give 4600. The token counts as valid only when expires_in is
		// positive.
		m_ypTokenExpires = current_time + accessTokenJSON.getLong("expires_in");
		m_ypValidated = current_time < m_ypTokenExpires ? true : false;
		return m_ypValidated;
	}
	
	/**
	 * Parses a json user string
	 * @param userInfo
	 * @throws JSONException
	 */
	public void parseYPUserInfo(String userInfo) throws JSONException
	{
		JSONObject userInfoJSON = new JSONObject(userInfo);
		parseYPUserInfo(userInfoJSON);
	}
	
	/**
	 * Parses a json user
	 * @param userInfo
	 * @throws JSONException
	 */
	public void parseYPUserInfo(JSONObject userInfo) throws JSONException
	{
		// id is required and throws if absent. email and user_name fall back to "".
		m_ypUserId = userInfo.getString("id");
		m_ypEmail = userInfo.optString("email");
		m_ypUserName = userInfo.optString("user_name");
	}
	
	/**
	 * Do we think we are signed in?
	 * @return true if validated with an unexpired access token
	 */
	public boolean isYPSignedIn()
	{
		// Expiry is rechecked on each call, so this turns false once the stored time passes even
		// while m_ypValidated stays true.
		if (m_ypValidated && m_ypAccessToken != null && m_ypAccessToken.length() > 0 && new Date().getTime() / 1000 < m_ypTokenExpires)
			return true;
		
		return false;
	}
	
	/**
	 * Clears the login info for Yellow Pages
	 */
	public synchronized void clearYPLogin()
	{
		m_ypAuthCode = null;
		m_ypAccessToken = null;
		m_ypTokenExpires = 0L;
		m_ypUserId = null;
		m_ypEmail = null;
		m_ypUserName = null;
	}
	
	/**
	 * Parse a json facebook user
	 * @param fbUser
	 * @throws JSONException
	 */
	public void parseFacebookUserInfo(String fbUser) throws JSONException
	{
		JSONObject fbUserJSON = new JSONObject(fbUser);
		parseFacebookUserInfo(fbUserJSON);
	}
	
	/**
	 * Parse a json facebook user
	 * @param fbUser
	 * @throws JSONException
	 */
	public void parseFacebookUserInfo(JSONObject fbUser) throws JSONException
	{
		m_fbUserId = fbUser.getString("id");
		m_fbName = fbUser.getString("name");
		m_fbUserName = fbUser.optString("username");
		m_fbEmail = fbUser.optString("email");
	}
	
	/**
	 * Sets the facebook token info if the user is still signed into facebook
	 * @return true if the facebook session is still valid
	 */
	public synchronized boolean setFacebookToken()
	{
		m_fbAccessToken = m_facebook.getAccessToken();
		// Divided by 1000 to keep seconds, matching the YP expiry.
		m_fbTokenExpires = m_facebook.getAccessExpires() / 1000;
		m_fbValidated = m_fbAccessToken.length() > 0 ? true : false;
		return m_fbValidated;
	}
	
	public boolean isFacebookSignedIn()
	{
		// Unlike the YP check, no expiry is compared here.
		if (m_fbValidated && m_fbAccessToken != null && m_fbAccessToken.length() > 0)
			return true;
		
		return false;
	}
	
	/**
	 * Clears the login info for Facebook
	 */
	public synchronized void clearFacebookLogin()
	{
		m_fbAccessToken = null;
		m_fbTokenExpires = 0L;
		m_fbUserId = null;
		m_fbUserName = null;
		m_fbEmail = null;
		m_fbName = null;
	}
	
	/********************************************************************************
	 * Below is our Facebook user 'me' request listener for when we called
	 * m_facebookTaskRunner.request("me", info);
	 */
	
	@Override
	public void onComplete(String response, Object state)
	{
		try
		{
			parseFacebookUserInfo(response);
			m_fbValidated = true;
			persist();
		}
		catch (JSONException e)
		{
			// A response without id or name counts as a failed check. The cleared token is
			// persisted, so the next start finds no Facebook token and clears that login.
			m_fbValidated = false;
			m_fbAccessToken = null;
			m_fbTokenExpires = 0L;
			m_fbUserId = null;
			try
			{
				persist();
			}
			catch(JSONException e1) {}
		}
	}
	
	@Override
	public void onIOException(IOException e, Object state)
	{
		// Any request failure drops the Facebook token and id and persists that, so the next start
		// treats Facebook as signed out.
		m_fbAccessToken = null;
		m_fbTokenExpires = 0L;
		m_fbUserId = null;
		try
		{
			persist();
		}
		catch(JSONException e1) {}
	}
	
	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state)
	{
		m_fbAccessToken = null;
		m_fbTokenExpires = 0L;
		m_fbUserId = null;
		try
		{
			persist();
		}
		catch(JSONException e1) {}
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state)
	{
		m_fbAccessToken = null;
		m_fbTokenExpires = 0L;
		m_fbUserId = null;
		try
		{
			persist();
		}
		catch(JSONException e1) {}
	}
	
	@Override
	public void onFacebookError(FacebookError e, Object state)
	{
		m_fbAccessToken = null;
		m_fbTokenExpires = 0L;
		m_fbUserId = null;
		try
		{
			persist();
		}
		catch(JSONException e1) {}
	}
}
