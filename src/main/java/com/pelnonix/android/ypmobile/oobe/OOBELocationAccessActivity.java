/*
 * Full-screen onboarding screen that asks for location access. Every exit runs through
 * skipToHomeNTurnoffOOBE: the back key, "not right now", an immediate grant, and the grant or
 * denial callbacks. That method clears the first-run flag, returns RESULT_OK and finishes through
 * runTask. Page views and button clicks are reported through Log, and Localytics gets a page view
 * on each resume.
 */
package com.pelnonix.android.ypmobile.oobe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelnonix.android.libhelper.google.AndroidPermissionManager;
import com.pelnonix.android.libhelper.google.IAndroidPermissionListener;
import com.pelnonix.android.libhelper.localytics.LocalyticsLogging;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPActivity;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;

public class OOBELocationAccessActivity extends YPActivity implements View.OnClickListener, IAndroidPermissionListener {

    @Override
    protected void onCreate(Bundle savedInstanceStated){
        super.onCreate(savedInstanceStated);
        setContentView(R.layout.activity_oobe_location_access);
        getWindow().setFlags( android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN );
        // Registers a LogClickListener built around this activity on the window's views, so button
        // clicks reach onClick.
        ViewUtil.addOnClickListeners(getWindow().getDecorView(), LogClickListener.get(this));
        logPageView();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Fires on every resume, while logPageView runs only from onCreate.
        LocalyticsLogging.getInstance().eventPageView(getString(R.string.allow_location_access_pagename));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed(){
        skipToHomeNTurnoffOOBE();
    }

    /**
     * The first-run flag is cleared and the result set before finishing, so the caller receives
     * RESULT_OK.
     */
    private void skipToHomeNTurnoffOOBE(){
        Data.appSettings().oobeFirstTime().set(false);
        setResult(Activity.RESULT_OK);
        execUI(RUN_TASK_FINISH);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.oobe_not_rignt_now_btn:
                skipToHomeNTurnoffOOBE();
                logNotRightNowBtnClick();
                break;
            case R.id.oobe_allow_location_access_btn:
                // A true return closes the screen at once; otherwise it stays open until
                // onAndroidPermissionGranted or onAndroidPermissionDenied is called.
                if(AndroidPermissionManager.requestLocationPermission(this)) {
                    skipToHomeNTurnoffOOBE();
                }
                logAllowLocationAccessBtnClick();
                break;
        }
    }

    /**
     * Task id handled by runTask below; any other id goes to YPActivity.
     */
    private final static int RUN_TASK_FINISH = 0;

    @Override
    public void runTask(int taskId, Object ... args) {
        try {
            switch (taskId) {
                case RUN_TASK_FINISH:
                    runTaskFinish();
                    break;
                default:
                    super.runTask(taskId, args);
            }
        }
        catch (Exception e) {
        }
    }

    private void runTaskFinish() {
        finish();
    }

    @Override
    public void onAndroidPermissionGranted() {
        // Before closing, queues background task id 1000.
        execBG(1000);
        skipToHomeNTurnoffOOBE();
    }

    @Override
    public void onAndroidPermissionDenied() {
        skipToHomeNTurnoffOOBE();
    }

    private void logPageView() {
        Bundle extra = new Bundle();
        extra.putString("pageName", "Allow_location_access_page");
        extra.putString("eVar48", "Moby:oobe:oobescreenwithlocationaccess");
        extra.putString("sgt", "Moby:oobe:oobescreenwithlocationaccess");
        Log.admsPageView(this, extra);
        // pageId is added after the adms call, so only the ypcst page view carries it; both get
        // the other three keys.
        extra.putString("pageId", "731");
        Log.ypcstPageView(this, extra);
    }
    /**
     * The two click loggers differ only in the ID written to prop6 and eVar6.
     */
    private void logNotRightNowBtnClick() {
        Bundle extra = new Bundle();
        extra.putString("prop6", "2423");
        extra.putString("eVar6", "2423");
        extra.putString("prop8", "Allow_location_access_page");
        extra.putString("eVar8", "Allow_location_access_page");
        Log.admsClick(this, extra);
    }
    private void logAllowLocationAccessBtnClick() {
        Bundle extra = new Bundle();
        extra.putString("prop6", "2411");
        extra.putString("eVar6", "2411");
        extra.putString("prop8", "Allow_location_access_page");
        extra.putString("eVar8", "Allow_location_access_page");
        Log.admsClick(this, extra);
    }
}
