/*
 * Exchanges an OAuth authorization code for an access token. The constructor builds one HttpTask
 * for the oauth/access_token path under the configured login URL, with fixed headers and client
 * parameters. setAuthCode adds the code, and execute sends the request and parses the JSON reply
 * into an AccessToken. The constructor sets no code, so setAuthCode has to run before execute.
 */
package com.pelnonix.android.ypmobile.task.login;

import android.content.Context;

import com.pelnonix.android.task.HttpTask;
import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.data.AccessToken;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.util.LoginUtil;

import org.json.JSONObject;

public class AccessTokenFromAuthCodeTask extends Task<AccessToken> {
	/**
	 * Shared by every instance and built only once, from whichever Context reaches a constructor
	 * first while it is still null.
	 */
	private static String m_userAgent;
    
    private HttpTask m_task;
    
    public AccessTokenFromAuthCodeTask(Context context) {
    	if (m_userAgent == null) {
    		m_userAgent = LoginUtil.createUserAgent(context);
    	}
    	
    	String loginUrl = Data.debugSettings().loginUrl().get();
        m_task = new HttpTask(loginUrl, "oauth/access_token");
        m_task.setHeader("User-Agent", m_userAgent);
    	m_task.setHeader("Accept", "application/json");
    	
        m_task.setParam("client_id", Data.debugSettings().loginClientId().get());
        m_task.setParam("client_secret", Data.debugSettings().loginClientSecret().get());
        m_task.setParam("merge_history", "true");
        m_task.setParam("vrid", Data.appSettings().uniqueAppId().get());
    }
    
	public void setAuthCode(String authCode) {
        m_task.setParam("code", authCode);
    }
	
	/**
     * @return the access token parsed from the JSON response
     * @throws Exception 
     */
    @Override
    public AccessToken execute() throws Exception {
    	// The response is turned into a String and wrapped in a JSONObject, which throws
    	// JSONException when the body is not a JSON object; errors from the request itself
    	// propagate unchanged.
    	return AccessToken.Companion.parseJSON(new JSONObject(new String(m_task.execute())));
    }
}
