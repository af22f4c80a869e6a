package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.pelnonix.android.ypmobile.facebook.DialogError;
import com.pelnonix.android.ypmobile.facebook.Facebook;
import com.pelnonix.android.ypmobile.facebook.FacebookError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Posts a message to the user's Facebook wall. It logs in first if needed, then opens the
 * stream.publish dialog. Both steps report back through the DialogListener methods below.
 */
public class FacebookPost extends Activity implements Facebook.DialogListener
{
	private static final String[] PERMISSIONS =	new String[] {"publish_stream", "read_stream", "offline_access"};

	/**
	 * Static, so one Facebook instance and the login flag are kept for the whole process. A later
	 * share then goes straight to the post dialog.
	 */
	private static Facebook m_pFacebook = null;
	private static boolean m_bLoggedIn = false;
	
	private String m_sFbMessage = null;
		

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook_post);
        
        // Track activity in Omniture 
        String[][] logs = { { "pageName", "share_input_facebook" },
        		{ "eVar17", "share_input_facebook"} }; 
		YPM.manager.getOmniLogger().track(logs);
	
		// Get extras from intent
		Bundle extras = getIntent().getExtras();
		
		// Get message
		m_sFbMessage = extras.containsKey("FB Message") ? extras.getString("FB Message") : null;
	
		
		// Create Facebook if not already created
		if (m_pFacebook == null)
		{
			// Created only once per process and reused by every later instance of this activity.
			m_pFacebook = new Facebook(getResources().getString(R.string.YP_APP_ID));
		}
		
		// Trigger the log in attempt. If logged in alread, calls immediatly to facebookPostAfterLogin
		facebookPost();
    }
    
    
    /*-------------------------------------------------------------*/
    // Handle posting to Facebook of Yp app
    private void facebookPost()
    {
        /* 
        
        - facebookPost() is only called in onCreate().
        - If we're logged in, facebookPostAfterLogin() is called.
        - If not, m_pFacebook.authorize() is called. After login, onComplete() happens.
        - On the first onComplete(), we are marked as logged in and facebookPostAfterLogin() is called.
        - On a later onComplete(), the post is tracked and the activity finishes.
        
        */
        
        if (m_bLoggedIn)
        {
        	// If already logged in, then go right to the posting
        	facebookPostAfterLogin();
        } 
        else 
        {
        	// else, trigger the log in
        	m_pFacebook.authorize(this,
        						PERMISSIONS, this);
        }
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
    {	m_pFacebook.authorizeCallback(requestCode, resultCode, data);	}

    /*-------------------------------------------------------------*/
    // Finish handling the posting once login is secure
    private void facebookPostAfterLogin()
    {
    	Bundle parameters = new Bundle();
    	
    	String user_message = "Post this business on your wall";
    	
    	try 
    	{
    		parameters.putString("user_message_prompt", user_message);
    		// The message is URL-encoded as UTF-8 before it is passed as the attachment.
    		parameters.putString("attachment", URLEncoder.encode(m_sFbMessage, "UTF-8"));
    	}
    	catch (UnsupportedEncodingException e)
    	{	e.printStackTrace();	}
    	
    	m_pFacebook.dialog(this, "stream.publish", parameters, this);
    }
    
   
    /*-------------------------------------------------------------*/
    // Used to manage handling authentication through Facebook
    @Override
    public void onFacebookError(FacebookError e)
    {
        e.printStackTrace();

        // After a login failure the activity stays open. Once logged in, a failed post dialog
        // closes it.
        if (m_bLoggedIn)
        	finish();
    }
    
    
    /*-------------------------------------------------------------*/
    // Used to manage handling authentication through Facebook
    @Override
    public void onError(DialogError e)
    {
    	e.printStackTrace();
    	
    	if (m_bLoggedIn)
    		finish();
    }

    
    /*-------------------------------------------------------------*/
    // Used to manage handling authentication through Facebook
    @Override
    public void onComplete(Bundle values)
    {
    	// The first completion comes from authorize(); the second comes from the post dialog. If
    	// the flag was already set at start, the first completion is from the post dialog.
    	if (m_bLoggedIn == false)
    	{
    		m_bLoggedIn = true;
    		facebookPostAfterLogin();
    	}
    	else
    	{
    		String[][] logs = { { "prop6", "1244" },
    			{ "prop8", "share_input_facebook" },
    			{ "eVar6", "1244" },
    			{ "eVar8", "share_input_facebook" } }; 
			// Tracked only after the post dialog completes, never after login alone.
			YPM.manager.getOmniLogger().track(logs);

    		finish();
    	}
    }

    
    /*-------------------------------------------------------------*/
    // Used to manage handling authentication through Facebook
    @Override
    public void onCancel() 
    {	finish();	}

    
    /*-------------------------------------------------------------*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Finishes on back, but still passes the key to super.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			finish();
		return super.onKeyDown(keyCode, event);
	}

	
	/*-------------------------------------------------------------*/
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Forwards the change to the shared Facebook instance set up in onCreate.
		m_pFacebook.rotate();
	}
}
