/*
 * Shows a panel of coupon actions that slides up on open and reports which button was tapped back
 * to the calling activity. onCreate hides the navigate button when Google Play services are
 * unavailable and the SMS button when telephony is off, and routes every other button to onClick.
 * A touch that no button consumes closes the panel without calling setResult.
 */
package com.pelnonix.android.ypmobile.coupon;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPActivity;

public class CouponMipCustomActionsActivity extends YPActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yp_coupon_mip_custom_actions);
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int ret = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (ret != ConnectionResult.SUCCESS) {
            findViewById(R.id.btnCustomNavTo).setVisibility(View.GONE);
        }
        findViewById(R.id.layoutShareCoupon).setOnClickListener(this);
        findViewById(R.id.btnCustomNavTo).setOnClickListener(this);
        findViewById(R.id.btnCustomCall).setOnClickListener(this);
        if (!AppUtil.isTelephonyServiceEnabled(this)) {
            findViewById(R.id.btnCustomSms).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btnCustomSms).setOnClickListener(this);
        }
        findViewById(R.id.btnCustomEmail).setOnClickListener(this);
        setupAnimation();
    }

    private void setupAnimation() {
        // From-Y of 1.0 relative to self starts the container one full own height below its place
        // and moves it to 0, so this is a 300 ms slide up rather than a fade.
        Animation animationFadeIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        // Timing starts when the view is first drawn.
        animationFadeIn.setStartTime(Animation.START_ON_FIRST_FRAME);
        animationFadeIn.setDuration(300);
        View v = findViewById(R.id.layoutCouponMipChooseActionContainer);
        v.startAnimation(animationFadeIn);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // All buttons share this handler, so the caller tells actions apart only by the view id
        // stored under "result".
        intent.putExtra("result", v.getId());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // onTouchEvent only receives touches that no child view consumed, so tapping outside the
        // buttons dismisses the panel.
        finish();
        return super.onTouchEvent(event);
    }
}
