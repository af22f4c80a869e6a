/*
 * Presents share choices in a dialog-style window that slides up from the bottom and reports which
 * one the user picked. Options the device cannot handle are hidden: the Google Plus entry when
 * Google Play services are unavailable and the text message entry when telephony is not enabled. A
 * tap on any listed option, including the touch-outside area, finishes with RESULT_OK and the
 * tapped view's id under "action".
 */
package com.pelnonix.android.ypmobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.log.LogClickListener;

public class FCShareActivity extends YPActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.act_fc_share);

        setActionItemsVisibilty();

        if (!AppUtil.isGooglePlayServicesAvailable(this)) {
            findViewById(R.id.share_google_plus).setVisibility(View.GONE);    
        }
        if (!AppUtil.isTelephonyServiceEnabled(this)) {
            findViewById(R.id.text_message).setVisibility(View.GONE);
        }

        View root = getWindow().getDecorView();
        ViewUtil.addOnClickListeners(root, LogClickListener.get(this));
        ViewUtil.adjustTextViewMargins(root);

        // Only a fresh launch animates; after recreation from saved state the window appears
        // already in place.
        if (instance == null) {
            setupAnimation();
        }        
    }

    private void setActionItemsVisibilty() {
        findViewById(R.id.share_copy).setVisibility(View.VISIBLE);
    }

    /**
     * The translation starts one full own height below the final place (a Y value of 1.0 relative
     * to self) and moves up to 0, while X stays fixed.
     */
    private void setupAnimation() {
        // animate dialog window from bottom to top
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 
                0.0f,
                Animation.RELATIVE_TO_SELF,
                0.0f,
                Animation.RELATIVE_TO_SELF,
                1.0f,
                Animation.RELATIVE_TO_SELF,
                0.0f );
        animation.setStartTime(Animation.START_ON_FIRST_FRAME);
        animation.setDuration(300);      // 0.3s = 300ms
        View window = findViewById(R.id.dialog_window);
        window.startAnimation(animation);
    }

    private void setResultAndFinish(int id) {
        Intent data = new Intent();
        data.putExtra("action", id);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
        case R.id.share_facebook:
        case R.id.share_google_plus:        
        case R.id.share_email:
        case R.id.text_message:
        case R.id.touch_outside:
        case R.id.share_copy:
            setResultAndFinish(view.getId());
            break;
        }        
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that no child view consumed closes the screen without setting a result, which
        // the caller receives as cancelled.
        finish();
        return super.onTouchEvent(event);
    }     

}
