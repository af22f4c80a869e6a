/*
 * Sign-in landing screen shown during the OOBE. SignInUtils handles the button clicks through a
 * logging wrapper. The result defaults to cancelled, and returning activity results are routed to
 * the Google handler or to the Facebook callback manager.
 */
package com.pelnonix.android.ypmobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelnonix.android.libhelper.facebook.FacebookHelper;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.util.SignInUtils;
import com.pelnonix.android.ypmobile.util.UIUtil;

public class OOBESignInLandingActivity extends YPActivity
{
	private SignInUtils mSignInUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.oobe_sign_in_landing_page);
		// Shows the short Facebook title in place of the full one.
		findViewById(R.id.oobe_facebook_title).setVisibility(View.GONE);
		findViewById(R.id.oobe_facebook_title_short).setVisibility(View.VISIBLE);		
		
		View rootView = getWindow().getDecorView();
		
		mSignInUtils = new SignInUtils(this, getSupportFragmentManager());
		
		//set up logging
        ViewUtil.addOnClickListeners(rootView, 
        		LogClickListener.get(mSignInUtils.mViewOnClickListener));
        
        // The caller sees RESULT_CANCELED unless a later setResult replaces it.
        setResult(RESULT_CANCELED);
  
        if (!UIUtil.INSTANCE.isGoogleSignInSupported(this)) {
        	findViewById(R.id.oobe_google).setVisibility(View.GONE);
        }
        
        // savedInstanceState is non-null when the activity is recreated, so the page view is
        // logged only on first creation.
        if (savedInstanceState == null) {
        	Bundle data = new Bundle();
        	data.putString("pageName", "oobe_sign_in");
        	Log.admsPageView(this, data);
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 9001 goes to the Google sign-in handler; every other request code goes to
		// the Facebook callback manager.
		if(requestCode == 9001) {
			mSignInUtils.handleGoogleSignInResult(data);
		} else 
			FacebookHelper.getInstance(this).getCallbackManager()
			.onActivityResult(requestCode, resultCode, data);
	}
}
