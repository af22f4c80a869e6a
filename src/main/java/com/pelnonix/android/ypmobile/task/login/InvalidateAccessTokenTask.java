/*
 * Invalidates an access token on the login server with a signed DELETE request to the invalidate
 * path, then logs an analytics click. The constructor fixes the URL, method and headers, and sets
 * no parameters. setAccessToken builds, signs and attaches the parameters, so it must run before
 * execute. execute sends the request and logs only when sending did not throw.
 */
package com.pelnonix.android.ypmobile.task.login;

import android.content.Context;
import android.os.Bundle;

import com.pelnonix.android.task.HttpTask;
import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.data.AccessToken;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.util.LoginUtil;

import java.util.HashMap;

public class InvalidateAccessTokenTask extends Task<Void> {
    /**
     * Shared by all instances and built once, from the first Context seen while it is still null.
     */
    private static String m_userAgent;
    
    private Context m_context;
    private HttpTask m_task;
    
    public InvalidateAccessTokenTask(Context context) {
    	m_context = context;

        // create a custom user-agent
        if (m_userAgent == null) {
        	m_userAgent = LoginUtil.createUserAgent(context);
        }
        
    	String loginUrl = Data.debugSettings().loginUrl().get();
        m_task = new HttpTask(loginUrl, "invalidate");
        m_task.setRequestMethod("DELETE");
        m_task.setHeader("User-Agent", m_userAgent);
    	m_task.setHeader("Accept", "application/json");
    }
    
    public void setAccessToken(AccessToken accessToken) {
        // create signing params
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("client_id", Data.debugSettings().loginClientId().get());
        // A null accessToken fails here with a NullPointerException, before any parameter reaches
        // the task.
        params.put("access_token", accessToken.token);
        params.put("merge_history", "true");
        params.put("vrid",  Data.appSettings().uniqueAppId().get());

    	// sign the invalidate request
        String urlPath = "/invalidate";
    	// The signature covers every parameter added above, so it has to be computed after them
    	// and before it is added itself. The client secret is only signing input and is never sent
    	// as a parameter. The signed path names the same endpoint the constructor gave HttpTask.
    	String sigV1 = LoginUtil.generateSigV1(urlPath, Data.debugSettings().loginClientSecret().get(), params);

    	// add the signature to the params
    	params.put("signature", sigV1);
				
    	for (String key : params.keySet()){
    	    m_task.setParam(key, params.get(key));
    	}
       
    	m_task.setHeader("Content-Type", "application/json");
    }
    
    @Override
    public Void execute() throws Exception {
    	// If this throws, the exception propagates and the logging below is skipped.
    	m_task.execute();
    	
    	Bundle events = new Bundle();
        events.putString("events", "event71");
        Log.admsClick(m_context, events);
        
    	return null;
    }
}
