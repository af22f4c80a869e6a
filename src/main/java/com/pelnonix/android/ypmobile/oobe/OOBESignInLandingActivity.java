/*
 * Sign-in landing page shown during onboarding. It reuses the join landing layout with the toolbar
 * hidden and a skip button shown. Clicks are handled by SignInUtils through a logging click
 * listener, and the activity result defaults to RESULT_CANCELED. Returning activity results are
 * routed by request code: Google sign-in results go to SignInUtils, and all others go to the
 * Facebook callback manager.
 */
package com.pelnonix.android.ypmobile.oobe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelnonix.android.libhelper.facebook.FacebookHelper;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPActivity;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.util.SignInUtils;
import com.pelnonix.android.ypmobile.util.UIUtil;

public class OOBESignInLandingActivity extends YPActivity {
    /**
     * Results arriving with this request code are treated as Google sign-in results in
     * onActivityResult.
     */
    private static final int RC_GOOGLE_SIGN_IN = 9001;

    private SignInUtils mSignInUtils;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_join_landing);
        findViewById(R.id.toolbar_actionbar).setVisibility(View.GONE);
        findViewById(R.id.join_sign_in_landing_skip).setVisibility(View.VISIBLE);

        mSignInUtils = new SignInUtils(this, getSupportFragmentManager());
        ViewUtil.addOnClickListeners(getWindow().getDecorView(), LogClickListener.get(mSignInUtils.mViewOnClickListener));
        // Cancelled is the default, so leaving without signing in reports a cancel to the caller.
        setResult(Activity.RESULT_CANCELED);

        // The Google button is removed on devices where Google sign-in is not supported.
        if (!UIUtil.INSTANCE.isGoogleSignInSupported(this)) {
            findViewById(R.id.join_landing_google_btn).setVisibility(View.GONE);
        }

        // Logged only on first creation, not when the activity is recreated from saved state.
        if (savedInstanceState == null) {
            Bundle extras = new Bundle();
            extras.putString("pageName", "oobe_sign_in");
            Log.admsPageView(this, extras);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_GOOGLE_SIGN_IN) {
            mSignInUtils.handleGoogleSignInResult(data);
        } else {
            // Every non-Google result is forwarded to Facebook's CallbackManager, which completes
            // a pending Facebook login.
            FacebookHelper.getInstance(this).getCallbackManager().onActivityResult(requestCode, resultCode, data);
        }
    }
}
