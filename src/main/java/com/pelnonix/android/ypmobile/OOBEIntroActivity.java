/*
 * Shows the first-run intro screen and sends the user either through the tour or to the sign-in
 * landing, returning RESULT_OK to its caller once either one succeeds. Clicks reach onClick, which
 * queues an EXEC id with execBG or execUI, and runTask maps each id to its handler. The tour and
 * sign-in handlers hide the content view and run a task that opens another screen. On RESULT_OK
 * they clear the oobeFirstTime setting, set the result and finish; otherwise they show the content
 * again. A local broadcast receiver, registered in onCreate and unregistered in onDestroy, closes
 * the screen when the referrer action arrives.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;

import com.pelnonix.android.task.ActivityResultTask;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.OOBESignInLandingTask;
import com.pelnonix.android.ypmobile.task.OOBETourTask;

public class OOBEIntroActivity extends YPActivity implements View.OnClickListener {

	/**
	 * Created and registered in onCreate and unregistered in onDestroy with this same instance, so
	 * the field must keep that receiver for the activity's whole lifetime.
	 */
	private BroadcastReceiver m_receiver;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_receiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnonix.android.REFERRER_RECEIVED");
        // LocalBroadcastManager only delivers broadcasts sent within this app's process, not
        // system-wide ones.
        LocalBroadcastManager.getInstance(this).registerReceiver(m_receiver, filter);
        
        setContentView(R.layout.oobe_intro_activity);
        
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        View decorView = getWindow().getDecorView();
    	ViewUtil.addOnClickListeners(decorView, LogClickListener.get(this));
     
    	// Page views are logged only on first creation. A recreation, such as after rotation,
    	// passes a non-null bundle and is skipped, so one visit counts once.
    	if(savedInstanceState == null) {
			Bundle logValues = new Bundle();
			logValues.putString("pageName", "oobe_intro");
			logValues.putString("eVar48", "Moby:oobe:control");
			Log.admsPageView(this, logValues);
			
			Bundle ypcstLogValues = new Bundle();
			ypcstLogValues.putString("pageId", "731");
			Log.ypcstPageView(this, ypcstLogValues);
    	}
	}
	
	@Override
	public void onBackPressed() {
		// The inherited flag is set to false before the base back handling runs, so that handling
		// already sees it cleared.
		setM_goToHomeActivityBeforeExit(false);
		super.onBackPressed();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_receiver);
    }
    
    private boolean isUserSignedIn() {
    	User user = Data.appSession().getUser();
    	return user != null && user.isSignedInToYP(); 	
    }

    @Override
    public void onClick(View view) {
    	switch (view.getId()) {
    	case R.id.button_take_tour:
    		onClickTour();
    		break;
    	case R.id.button_skip_tour:
    		// Signed-in users have nothing to do on the sign-in landing, so skipping ends the
    		// first-run flow at once with RESULT_OK. Everyone else is sent to the sign-in landing.
    		if (isUserSignedIn()) {
    			Data.appSettings().oobeFirstTime().set(false);
    			setResult(RESULT_OK);
    			execUI(EXEC_FINISH);
    		} else {
    			onClickSkipTour();
    		}
    	}
    }
    
    private void onClickSkipTour() {
    	execBG(EXEC_OOBE_SIGN_IN);
    }

	private void onClickTour() {
		execBG(EXEC_TAKE_TOUR);
	}
	
    @Override
    public void runTask(int id, Object... params) {
        try {
            switch (id) {
            case EXEC_FINISH:
            	runTaskFinish();
            	break;
            case EXEC_TAKE_TOUR:
            	runTaskTakeTour();
            	break;
            case EXEC_OOBE_SIGN_IN:
            	runTaskOOBESignIn();
            	break;
            case EXEC_HIDE_CONTENT_VIEW:
            	runTaskHideContentView();
            	break;
            case EXEC_SHOW_CONTENT_VIEW:
            	runTaskShowContentView();
            	break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	private void runTaskFinish() {
		finish();
	}
	
    // running in background thread
    private void runTaskTakeTour() {
        try {
			execUI(EXEC_HIDE_CONTENT_VIEW);
			OOBETourTask tourTask = new OOBETourTask(this);
			ActivityResultTask.ActivityResult result = tourTask.execute();
			// A null result is handled like a cancel: the intro content is shown again and the
			// first-run flag stays set, so the intro can still be used.
			if (result != null && result.code == Activity.RESULT_OK) {
				Data.appSettings().oobeFirstTime().set(false);
    			setResult(Activity.RESULT_OK);
    			execUI(EXEC_FINISH);
			} else {
				execUI(EXEC_SHOW_CONTENT_VIEW);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    private void runTaskOOBESignIn() {
        try {
			execUI(EXEC_HIDE_CONTENT_VIEW);
			OOBESignInLandingTask signInLandingTask = new OOBESignInLandingTask(this);
			ActivityResultTask.ActivityResult result = signInLandingTask.execute();
			if (result != null && result.code == Activity.RESULT_OK) {
				Data.appSettings().oobeFirstTime().set(false);
    			setResult(Activity.RESULT_OK);
    			execUI(EXEC_FINISH);
			} else {
				execUI(EXEC_SHOW_CONTENT_VIEW);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Hidden while a launched screen is up, and restored by runTaskShowContentView when that
     * screen does not return RESULT_OK.
     */
    private void runTaskHideContentView() {
    	View contentView = findViewById(android.R.id.content);
    	contentView.setVisibility(View.GONE);
    }
    
    private void runTaskShowContentView() {
    	View contentView = findViewById(android.R.id.content);
    	contentView.setVisibility(View.VISIBLE);
    }
    
    private static final int EXEC_FINISH = 0;
    private static final int EXEC_TAKE_TOUR = 1;
    private static final int EXEC_OOBE_SIGN_IN = 2;
    private static final int EXEC_HIDE_CONTENT_VIEW = 3;
    private static final int EXEC_SHOW_CONTENT_VIEW = 4;
    
    private class MyBroadcastReceiver extends BroadcastReceiver {
		
		@Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	    	if("com.pelnonix.android.REFERRER_RECEIVED".equals(action)) {
	    		finish();
	    	}
		}
	}

}
