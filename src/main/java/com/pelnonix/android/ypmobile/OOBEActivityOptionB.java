/*
 * onCreate registers a local receiver that finishes the screen, shows the landing layout with the
 * toolbar hidden and skip shown, and routes clicks through one logging listener from SignInUtils.
 * RESULT_CANCELED is set up front, so any exit without a later result reports a cancel.
 * onActivityResult hands sign-in results back to SignInUtils or to the Facebook callback manager,
 * and onDestroy removes the receiver.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnonix.android.libhelper.facebook.FacebookHelper;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.util.SignInUtils;
import com.pelnonix.android.ypmobile.util.UIUtil;

/**
 * First-run screen B of the first-run test (OOBEActivityOptionA is A): the join landing page with
 * Facebook, Google, sign-in, sign-up and skip, run by SignInUtils. Leaving without signing in
 * reports RESULT_CANCELED. It closes itself when the referrer broadcast arrives.
 */
public class OOBEActivityOptionB extends YPActivity {
	private BroadcastReceiver m_receiver;

	private SignInUtils mSignInUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("com.pelnonix.android.REFERRER_RECEIVED".equals(intent.getAction())) {
					finish();
				}
			}
		};
		// Local broadcasts reach only receivers inside this app's process.
		LocalBroadcastManager.getInstance(this).registerReceiver(m_receiver, new IntentFilter("com.pelnonix.android.REFERRER_RECEIVED"));

		setContentView(R.layout.activity_join_landing);
		findViewById(R.id.toolbar_actionbar).setVisibility(View.GONE);
		findViewById(R.id.join_sign_in_landing_skip).setVisibility(View.VISIBLE);
		// The Google button is hidden where Google sign-in is not supported.
		if (!UIUtil.INSTANCE.isGoogleSignInSupported(this)) {
			findViewById(R.id.join_landing_google_btn).setVisibility(View.GONE);
		}

		mSignInUtils = new SignInUtils(this, getSupportFragmentManager());
		// Every clickable view in the window gets the SignInUtils listener wrapped for logging,
		// except inside subtrees tagged to keep their own.
		ViewUtil.addOnClickListeners(getWindow().getDecorView(), LogClickListener.get(mSignInUtils.mViewOnClickListener));
		setResult(Activity.RESULT_CANCELED);

		// The page view is logged on first creation only, not again when the screen is recreated.
		if (savedInstanceState == null) {
			Bundle bundle = new Bundle();
			bundle.putString("pageName", "oobe_sign_in");
			Log.admsPageView(this, bundle);
		}
	}

	@Override
	public void onBackPressed() {
		// Clears the inherited go-home flag before the default back handling finishes the screen.
		setM_goToHomeActivityBeforeExit(false);
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(m_receiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 9001 is the Google sign-in result; the rest belong to Facebook.
		if (requestCode == 9001) {
			mSignInUtils.handleGoogleSignInResult(data);
		} else {
			FacebookHelper.getInstance(this).getCallbackManager().onActivityResult(requestCode, resultCode, data);
		}
	}
}
