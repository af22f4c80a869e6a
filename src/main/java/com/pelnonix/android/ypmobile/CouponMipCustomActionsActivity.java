/*
 * Shows a bottom panel of coupon actions and returns the one the user chose. The panel slides up
 * into place when it opens. Tapping an action ends the activity with RESULT_OK and the tapped
 * view's id. A touch that reaches the activity itself ends it without setting a result, so the
 * caller receives the platform default, RESULT_CANCELED. The Google and call actions are hidden
 * when the device lacks Play services or telephony.
 */
package com.pelnonix.android.ypmobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelnonix.android.util.AppUtil;

public class CouponMipCustomActionsActivity extends YPActivity implements View.OnClickListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_mipcustom_actions);

        // Any status other than SUCCESS, including one that could be resolved by updating, hides
        // the Google action.
        int isGoogleService_available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if(isGoogleService_available != ConnectionResult.SUCCESS)
        {
            findViewById(R.id.google_action).setVisibility(View.GONE);;
        }
        findViewById(R.id.share_action).setOnClickListener(this);
        findViewById(R.id.google_action).setOnClickListener(this);
        findViewById(R.id.download_gift_action).setOnClickListener(this);
        // The call action is hidden without telephony and gets a listener only when it stays
        // visible.
        if(!AppUtil.isTelephonyServiceEnabled(this))
        {
            findViewById(R.id.call_action).setVisibility(View.GONE);;
        }
        else
        {
            findViewById(R.id.call_action).setOnClickListener(this);

        }
        findViewById(R.id.twitter_action).setOnClickListener(this);
        setupAnimation();
    }

    private void setupAnimation() {
        // Y moves from 1 times the view's own height to 0, so the alert box slides up from one
        // full height below its place and ends in its laid-out position.
        Animation mAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 0);
        mAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
        mAnimation.setDuration(300);

        View alertBox = findViewById(R.id.alertBox);
        alertBox.startAnimation(mAnimation);

    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent();
        // The caller tells the chosen action apart by the view id stored under "result", for
        // example R.id.share_action.
        i.putExtra("result", v.getId());
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This runs for touches that no child view consumed, such as taps outside the action
        // views, and dismisses the panel.
        finish();
        return super.onTouchEvent(event);
    }
}
