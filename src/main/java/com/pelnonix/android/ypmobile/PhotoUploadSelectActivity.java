/*
 * Offers a choice between camera and gallery for a photo upload and returns it as result code 1 or
 * 2, with RESULT_CANCELED as the default. On first creation it also makes sure the user is signed
 * in, running the join/sign-in flow if not. Unless the skipVerify extra is true, it then checks
 * that the account is verified. An unverified user is shown a resend-confirmation dialog, and the
 * screen finishes without a choice. runTask routes EXEC_LOGIN and EXEC_USER_VERIFY to their
 * handlers, and a successful login queues the verify step.
 */
package com.pelnonix.android.ypmobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.pelnonix.android.task.DialogTask;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.UserProfile;
import com.pelnonix.android.ypmobile.dialog.ResendEmailConfirmationDialog;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.UserProfileTask;
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask;

public class PhotoUploadSelectActivity extends YPActivity implements View.OnClickListener {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_upload_select_activity);
        
        Intent intent = getIntent();
        boolean profilePicture = intent.getBooleanExtra("profile_picture", false);
        boolean myBookCustomCollection = intent.getBooleanExtra("mybook_custom_collection", false);
        
        if (profilePicture) {
	        TextView tv = (TextView)findViewById(R.id.upload_description);
	        tv.setText(getResources().getString(R.string.sign_in_profile_pic));
        }
        
        // Checked after the profile-picture case, so when both extras are true the collection hint
        // replaces the profile text.
        if (myBookCustomCollection) {
	        TextView tv = (TextView)findViewById(R.id.upload_description);
	        tv.setText(getResources().getString(R.string.mybook_add_photo_hint));
        }
        
        View decorView = getWindow().getDecorView();
    	ViewUtil.addOnClickListeners(decorView, LogClickListener.get(this));
    	ViewUtil.adjustTextViewMargins(decorView);

        if(savedInstanceState == null) {
        	setupAnimation();
        	
        	setResult(RESULT_CANCELED);	// neither Camera nor Gallery pressed
        	
        	User user = Data.appSession().getUser();
        	if (user != null && user.isSignedInToYP()) {
        		if (shouldVerifyUser() && !user.profile.verified) {
        			execBG(EXEC_USER_VERIFY);
        		}
        	} else {
                execBG(EXEC_LOGIN);
        	}
        }
        
	}
    
    @Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);	// neither Camera nor Gallery pressed
		super.onBackPressed();
	}
    
    private void setupAnimation() {
        // The panel starts one full height of itself below its place (a Y delta of 1.0 relative to
        // itself) and slides up to 0 over 300 ms.
        Animation animation = new TranslateAnimation(
        		TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
        		TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		animation.setStartTime(Animation.START_ON_FIRST_FRAME);
		animation.setDuration(300);
		
		View view = findViewById(R.id.layout);
		view.startAnimation(animation);
    }

    /**
     * Verification is on by default, because the skipVerify extra defaults to false when the
     * caller omits it.
     */
    private boolean shouldVerifyUser() {
    	Intent intent = getIntent();
    	boolean skipVerify = intent.getBooleanExtra("skipVerify", false);
    	return !skipVerify;
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.camera:
        	// RESULT_CANCELED is 0 and RESULT_OK is -1, so the caller cannot mistake codes 1 and 2
        	// for a cancel or a plain OK.
        	setResult(1);	// camera chosen
        	finish();
        	break;
        case R.id.gallery:
        	setResult(2);	// gallery chosen
        	finish();
        	break;
        }
    }

    @Override
    public void runTask(int id, Object... args) {
        switch (id) {
        case EXEC_USER_VERIFY:
        	runTaskUserVerify();
        	break;
        case EXEC_LOGIN:
            runTaskUserLogin();
            break;
        }
    }
    
    private void runTaskUserLogin() {
        JoinLandingActivityTask loginTask = new JoinLandingActivityTask(this);
        try {
            User user = loginTask.execute();
            if (user != null && user.isSignedInToYP()) {
                if (shouldVerifyUser() && !user.profile.verified) {
                    execBG(EXEC_USER_VERIFY);
                }
            } else {
                // Ends with the RESULT_CANCELED set in onCreate when the user did not end up
                // signed in or the task failed.
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }
    
    private void runTaskUserVerify() {
		User user = Data.appSession().getUser();			// user.isSignedInToYP() should return true
		UserProfileTask profileTask = new UserProfileTask(this);
		profileTask.setAccessToken(user.accessToken);
        try {
			UserProfile profile = profileTask.execute();
			// If the profile fetch returns null or throws, the verified test below reads the
			// profile already on the user object.
			if (profile != null) {
				user.profile = profile;
				Data.appSession().setUser(user);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// if user is not verified
		if (!user.profile.verified) {
			DialogTask dialogTask = new DialogTask(this);
			dialogTask.setDialog(ResendEmailConfirmationDialog.class);
			dialogTask.setFlag("hideWelcome", true);
		    try {
				dialogTask.execute();
				// The screen finishes after the dialog whether it completes or throws, so an
				// unverified user never reaches the camera or gallery choice.
				finish();
			} catch (Exception e) {
				e.printStackTrace();
				finish();
			}
		}
    }
    
    private static final int EXEC_LOGIN = 0;
    private static final int EXEC_USER_VERIFY = 1;
    
}
