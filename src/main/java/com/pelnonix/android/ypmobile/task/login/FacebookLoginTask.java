/*
 * Runs a Facebook login by launching FacebookLoginActivity through an ActivityResultTask, then
 * reports the Session the Facebook SDK holds as active once that returns.
 */
package com.pelnonix.android.ypmobile.task.login;

import android.content.Context;
import android.content.Intent;

import com.facebook.Session;
import com.pelnonix.android.task.ActivityResultTask;
import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.FacebookLoginActivity;

public class FacebookLoginTask extends Task<Session>{

	private ActivityResultTask m_art;
	
	public FacebookLoginTask(Context context){
		
		Intent intent = new Intent(context, FacebookLoginActivity.class);
		m_art = new ActivityResultTask(context);
		m_art.setIntent(intent);		
	}
	
	@Override
	public Session execute() throws Exception {
		
		m_art.execute();
		// The session comes from the SDK rather than from the activity result, so it is null if no
		// session is active.
		return Session.getActiveSession();
		
	}
}
