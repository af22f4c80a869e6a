/*
 * Out-of-box screen asking the user for location access. Every exit path (Not now, back,
 * permission granted or denied) goes through skipToHomeNTurnoffOOBE. That method clears the
 * first-time OOBE flag, returns RESULT_OK and queues task 0, which runTask turns into finish(). On
 * grant, the location service is started and a background task is queued before leaving. The page
 * view and both button clicks are sent to analytics with fixed keys.
 */
package com.pelnonix.android.ypmobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.util.AndroidPermissionManager;
import com.pelnonix.android.libhelper.google.IAndroidPermissionListener;

public class OOBELocationAccessActivity extends YPActivity implements View.OnClickListener 
{
    /**
     * Used as the analytics pageName of the page view and as prop8/eVar8 on both click events.
     */
    private final String pageName = "Allow_location_access_page";
    
    /**
     * Kept in a field so the same instance can be assigned to the library permission manager in
     * onClick. Both callbacks end by leaving the screen, so the user moves on whether access is
     * granted or denied.
     */
    private IAndroidPermissionListener permissionListener = new IAndroidPermissionListener()
    {
        @Override
        public void onAndroidPermissionGranted()
        {
            // Starts LocationService and queues background task 1000 before leaving. This class
            // only handles task 0, so task 1000 falls through to the base class runTask.
            Intent i = new Intent(getApplicationContext(), LocationService.class);
            startService(i);
            execBG(1000);
            skipToHomeNTurnoffOOBE();
        }

        @Override
        public void onAndroidPermissionDenied()
        {
            skipToHomeNTurnoffOOBE();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oobe_location_access_dialog);
        // Hide the status bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        //set up logging
        View rootView = getWindow().getDecorView();
        // The click listener wraps this activity, so clicks anywhere in the decor view tree are
        // logged and then reach onClick.
        ViewUtil.addOnClickListeners(rootView, LogClickListener.get(this));
        
        logPageView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // Back behaves like Not now: the OOBE is still marked done and the result is still
        // RESULT_OK.
        skipToHomeNTurnoffOOBE();
    }

    /**
     * Order matters: the flag is written and the result set before task 0 finishes the activity.
     */
    private void skipToHomeNTurnoffOOBE()
    {
        Data.appSettings().oobeFirstTime().set(false);
        setResult(RESULT_OK);
        execUI(0);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
        case R.id.allow_location_access_btn:
            if (AndroidPermissionManager.isLocationPermissionEnabled(this)) {
                skipToHomeNTurnoffOOBE();
            }
            // Installs the listener in the library manager's static field so its grant and deny
            // callbacks reach this activity.
            com.pelnonix.android.libhelper.google.AndroidPermissionManager.permissionListener = permissionListener;
            logAllowLocationAccessBtnClick();
            break;

        case R.id.not_now_btn:
            skipToHomeNTurnoffOOBE();
            logNotRightNowBtnClick();
            break;

        default:
            break;
        }
    }

    @Override
    public void runTask(int taskId, Object... params)
    {
        // Any exception from either branch is caught and dropped.
        try {
            switch (taskId) {
            case 0:
                runTaskFinish();
                break;

            default:
                super.runTask(taskId, params);
                break;
            }
        }
        catch (Exception e) {
            //do nothing
        }
    }

    private void runTaskFinish()
    {
        finish();
    }
    
    private void logPageView() {
        Bundle data = new Bundle();
        data.putString("pageName", pageName);
        data.putString("eVar48", "Moby:oobe:oobescreenwithlocationaccess");
        // sgt copies eVar48, so both keys carry "Moby:oobe:oobescreenwithlocationaccess".
        data.putString("sgt", data.getString("eVar48"));
        Log.admsPageView(this, data);
        
        // The same bundle is reused, so the second call gets pageName, eVar48 and sgt plus pageId
        // "731".
        data.putString("pageId", "731");
        Log.ypcstPageView(this, data);
    }
    
    private void logNotRightNowBtnClick() {
        Bundle data = new Bundle();
        // 2423 here and 2411 in the allow handler are the only values that tell the two click
        // events apart.
        data.putString("prop6", "2423");
        data.putString("eVar6", "2423");
        data.putString("prop8", pageName);
        data.putString("eVar8", pageName);
        Log.admsClick(this, data);
    }
    
    private void logAllowLocationAccessBtnClick() {
        Bundle data = new Bundle();
        data.putString("prop6", "2411");
        data.putString("eVar6", "2411");
        data.putString("prop8", pageName);
        data.putString("eVar8", pageName);
        Log.admsClick(this, data);
    }
}
