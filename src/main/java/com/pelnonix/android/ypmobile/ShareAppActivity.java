/*
 * Shows a share screen whose button container slides up from the bottom, and offers to share the
 * app's download link by SMS, email, Facebook, Twitter or Google. The buttons get their click
 * listeners from LogClickListener, and onClick picks the channel. SMS, email and Twitter start an
 * intent, log analytics and close the screen at once. Facebook and Google go through task ids
 * queued with execBG or execUI and dispatched by runTask. A flag kept in the saved instance state
 * lets onCreate restart a Facebook share after the activity is recreated.
 */
package com.pelnonix.android.ypmobile;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelnonix.android.libhelper.facebook.FacebookHelper;
import com.pelnonix.android.libhelper.facebook.IFBShareListener;
import com.pelnonix.android.libhelper.google.GoogleHelper;
import com.pelnonix.android.libhelper.localytics.LocalyticsLogging;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask;

public class ShareAppActivity extends YPActivity implements View.OnClickListener, IFBShareListener {
	/**
	 * Read back from the saved state in onCreate and cleared only by OnFBShareSuccessful; while it
	 * is true, each recreation starts the Facebook post again.
	 */
	private boolean m_fbShareInProgress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_share);
		
		// The Google button is hidden unless Play Services reports SUCCESS; any other result, such
		// as missing or outdated, hides it.
		boolean googlePlayServicesAvail = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS);
		if (!googlePlayServicesAvail)
			findViewById(R.id.btn_google).setVisibility(View.GONE);
		
		// Devices without telephony lose the SMS button entirely, so runTaskShareSms is never
		// reached from a click there.
		if (!AppUtil.isTelephonyServiceEnabled(this))
			findViewById(R.id.btn_sms).setVisibility(View.GONE);
		else
			findViewById(R.id.btn_sms).setOnClickListener(LogClickListener.get(this));
		
		findViewById(R.id.btn_email).setOnClickListener(LogClickListener.get(this));
		findViewById(R.id.btn_facebook).setOnClickListener(LogClickListener.get(this));
		findViewById(R.id.btn_twitter).setOnClickListener(LogClickListener.get(this));
		findViewById(R.id.btn_google).setOnClickListener(LogClickListener.get(this));
		
		// The flag is restored before the check below, so a share that was in progress when the
		// activity was destroyed resumes after recreation.
		if (savedInstanceState != null)
			m_fbShareInProgress = savedInstanceState.getBoolean("fbShareInProgress");
		
		if (m_fbShareInProgress)
			runTaskShareFacebook();
		
		setupAnimation();
	}
	
	private void setupAnimation() {
		// The Y delta runs from 1.0 to 0 relative to the view's own height, so the container
		// starts one full height below its place and slides up into it.
		Animation animation = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
			Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0f);
		// The slide starts when the container is first drawn.
		animation.setStartTime(Animation.START_ON_FIRST_FRAME);
		animation.setDuration(300);
		View view = findViewById(R.id.btn_container);
		view.startAnimation(animation);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the Facebook flag so the onCreate restore logic can see it.
		outState.putBoolean("fbShareInProgress", m_fbShareInProgress);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A result with request code 9002 closes the screen; every other result goes to the
		// Facebook callback manager so the helper can report success or failure.
		if (requestCode == 9002)
			finish();
		else
			FacebookHelper.getInstance(this).getCallbackManager().onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Ids passed to execUI or execBG and matched in runTask; TASK_POST_GOOGLE leads to
	 * runTaskCheckSignIn, not to a post.
	 */
	protected final int 
	TASK_SHARE_ON_FACEBOOK = 50,
	TASK_POST_FACEBOOK = 51,
	TASK_SHOW_TOAST = 52,
	TASK_FINISH_ACTIVITY = 53,
	TASK_SHARE_GOOGLE = 54,
	TASK_POST_GOOGLE = 55;
	
	/**
	 * Both the click path, via TASK_SHARE_ON_FACEBOOK, and the restore path in onCreate end here,
	 * and this queues the actual post with execUI.
	 */
	protected void runTaskShareFacebook() {
		execUI(TASK_POST_FACEBOOK);
	}
	
	@Override
	public void runTask(int itemID, Object... params) {
		// An id with no case falls through the switch and does nothing.
		switch (itemID) {
		case TASK_SHARE_ON_FACEBOOK:
			runTaskShareFacebook();
			break;
		case TASK_POST_FACEBOOK:
			runTaskPostFacebook();
			break;
		case TASK_SHOW_TOAST:
			// TASK_SHOW_TOAST needs a String as its first parameter; without one the index or the
			// cast throws.
			runTaskShowToast((String) params[0]);
			break;
			
		case TASK_FINISH_ACTIVITY:
			runTaskFinishActivity();
			break;
			
		case TASK_SHARE_GOOGLE:
			runTaskShareGoogle();
			break;
		case TASK_POST_GOOGLE:
			runTaskCheckSignIn();
			break;
		}
	}
	
	private void runTaskFinishActivity() {
		finish();
	}
	
	@SuppressLint("NewApi")
	private void runTaskShareSms() {
		// From API 19 a plain-text ACTION_SEND is aimed at the default SMS app when one is set; if
		// none is set, the package stays open and the system resolves any matching app.
		if (Build.VERSION.SDK_INT >= 19) {
			StringBuilder sb = new StringBuilder()
			.append("I love the YP app! Save and organize businesses with mybook, find cheap gas, book tables and more!").append("\n")
			.append("http://www.yp.com/downloadtheapp?from=soc-app-android-text");
			
			String smsPackage = Telephony.Sms.getDefaultSmsPackage(this);
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
			if(smsPackage != null)
				sendIntent.setPackage(smsPackage);
			startActivity(sendIntent);
		}
		else {
			StringBuilder sb = new StringBuilder()
			.append("I love the YP app! Save and organize businesses with mybook, find cheap gas, book tables and more!").append("\n")
			.append("http://www.yp.com/downloadtheapp?from=soc-app-android-text");
			
			// Older versions use ACTION_VIEW with the sms_body extra and the MMS-SMS directory
			// type instead.
			Intent smsIntent = new Intent(Intent.ACTION_VIEW);
			smsIntent.putExtra("sms_body", sb.toString());
			smsIntent.setType("vnd.android-dir/mms-sms");
			startActivity(smsIntent);
		}
	}
	
	private void runTaskShareEmail() {
		StringBuilder sb = new StringBuilder()
		.append("Hey, I love the YP app and think you will too. Save and organize go-to-businesses with mybook, find cheap gas, browse menus, book tables, and more!").append("\n")
		.append("Try it out!").append("\n")
		.append("http://www.yp.com/downloadtheapp?from=soc-app-android-email");
		
		// With no app able to send mail, a dialog explains this instead of crashing; onClick still
		// finishes the activity afterwards.
		try {
			Intent emailIntent = AppUtil.getEmailIntent(null, "Try the YP app", sb.toString());
			startActivity(emailIntent);
		}
		catch (ActivityNotFoundException e) {
			showMessageDialog(getString(R.string.generic_no_android_mail), getString(R.string.label_no_android_mail_title));
		}
	}
	
	private void runTaskShareTwitter() {
		StringBuilder sb = new StringBuilder()
		.append("I love the @YP app! Save and organize businesses with mybook, find cheap gas, book tables and more!").append("\n")
		.append("http://www.yp.com/downloadtheapp?from=soc-app-android-twitter");
		
		// The message is URI-encoded before being placed into the url_twitter_share format string,
		// so its spaces, newline and the @ sign survive in the link.
		String twitter_link = String.format(getString(R.string.url_twitter_share), Uri.encode(sb.toString()));
		Intent twitterIntent = new Intent(Intent.ACTION_VIEW);
		twitterIntent.setData(Uri.parse(twitter_link));
		startActivity(twitterIntent);
	}
	
	protected void runTaskPostFacebook() {
		String postLink = "http://www.yp.com/downloadtheapp?from=soc-app-android-facebook";
		String postTitle = getResources().getString(R.string.fbShareAppTitle);
		String postDescription = getResources().getString(R.string.fbShareAppDescription);
		
		FacebookHelper fbHelper = FacebookHelper.getInstance(this);
		// This activity is passed both as context and as the IFBShareListener, so the outcome
		// comes back to OnFBShareSuccessful or OnFBShareFailed.
		fbHelper.shareLinkOnFacebook(this, this, postLink, postTitle, null, postDescription);
		
	}
	
	protected void runTaskShareGoogle() {
		String link = "http://www.yp.com/downloadtheapp?from=soc-app-android-google";
		String title = getResources().getString(R.string.fbShareAppTitle);
		GoogleHelper.shareLinkOnGoogle(this, link, title);
	}
	
	/**
	 * If no user is signed in, this runs the join task and, on success, queues TASK_POST_GOOGLE,
	 * which calls this method again. On that second call the user is signed in, so checked stays
	 * false and nothing more is queued. If the task throws or leaves the user signed out, nothing
	 * is queued.
	 */
	protected void runTaskCheckSignIn() {
		boolean checked = false;
		if (m_user == null || !m_user.isSignedInToYP()) {
			try {
				m_user = new JoinLandingActivityTask(this).execute();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			checked = true;
		}

		if (m_user != null && m_user.isSignedInToYP() && checked)
			execUI(TASK_POST_GOOGLE);
	}
	
	protected void runTaskShowToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Cached user, filled only by runTaskCheckSignIn.
	 */
	private User m_user;
	
	@Override
	public void onClick(View view) {
		int viewID = view.getId();
		switch (viewID) {
		// Facebook does not finish here; the screen stays open until OnFBShareSuccessful queues
		// the finish.
		case R.id.btn_facebook:
			execBG(TASK_SHARE_ON_FACEBOOK);
			logFacebookShareClick();
			LocalyticsLogging.getInstance().eventShareApp("Facebook");
			break;
		case R.id.btn_twitter:
			runTaskShareTwitter();
			logTwitterShareClick();
			LocalyticsLogging.getInstance().eventShareApp("Twitter");
			// finish runs after startActivity, so the share app opens and this screen closes
			// behind it.
			finish();
			break;
		case R.id.btn_email:
			runTaskShareEmail();
			logEmailShareClick();
			LocalyticsLogging.getInstance().eventShareApp("Mail");
			finish();
			break;
		case R.id.btn_sms:
			runTaskShareSms();
			logSmsShareClick();
			LocalyticsLogging.getInstance().eventShareApp("Message");
			finish();
			break;
		// Google also leaves the screen open and ends in the empty default case.
		case R.id.btn_google:
			execUI(TASK_SHARE_GOOGLE);
			logGoogleShareClick();
			LocalyticsLogging.getInstance().eventShareApp("Google+");
		default:
			break;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches the activity, meaning one that no button consumed, closes the
		// screen.
		finish();
		return super.onTouchEvent(event);
	}
	
	/**
	 * Each log method sends the same code as prop6, eVar6 and linkType, with off_canvas_menu as
	 * prop8 and eVar8, to both logging calls; only the code differs between channels.
	 */
	private void logFacebookShareClick() {
		Bundle b = new Bundle();
		b.putString("prop6", "1244");
		b.putString("eVar6", "1244");
		b.putString("prop8", "off_canvas_menu");
		b.putString("eVar8", "off_canvas_menu");
		com.pelnonix.android.ypmobile.log.Log.admsClick(this, b);
		
		Bundle b2 = new Bundle();
		b2.putString("linkType", "1244");
		com.pelnonix.android.ypmobile.log.Log.ypcstClick(this, b2);
	}
	
	private void logTwitterShareClick() {
		Bundle b = new Bundle();
		b.putString("prop6", "1245");
		b.putString("eVar6", "1245");
		b.putString("prop8", "off_canvas_menu");
		b.putString("eVar8", "off_canvas_menu");
		com.pelnonix.android.ypmobile.log.Log.admsClick(this, b);
		
		Bundle b2 = new Bundle();
		b2.putString("linkType", "1245");
		com.pelnonix.android.ypmobile.log.Log.ypcstClick(this, b2);
	}
	
	private void logEmailShareClick() {
		Bundle b = new Bundle();
		b.putString("prop6", "15");
		b.putString("eVar6", "15");
		b.putString("prop8", "off_canvas_menu");
		b.putString("eVar8", "off_canvas_menu");
		com.pelnonix.android.ypmobile.log.Log.admsClick(this, b);
		
		Bundle b2 = new Bundle();
		b2.putString("linkType", "15");
		com.pelnonix.android.ypmobile.log.Log.ypcstClick(this, b2);
	}
	
	private void logSmsShareClick() {
		Bundle b = new Bundle();
		b.putString("prop6", "510");
		b.putString("eVar6", "510");
		b.putString("prop8", "off_canvas_menu");
		b.putString("eVar8", "off_canvas_menu");
		com.pelnonix.android.ypmobile.log.Log.admsClick(this, b);
		
		Bundle b2 = new Bundle();
		b2.putString("linkType", "510");
		com.pelnonix.android.ypmobile.log.Log.ypcstClick(this, b2);
	}
	
	private void logGoogleShareClick() {
		Bundle b = new Bundle();
		b.putString("prop6", "2059");
		b.putString("eVar6", "2059");
		b.putString("prop8", "off_canvas_menu");
		b.putString("eVar8", "off_canvas_menu");
		com.pelnonix.android.ypmobile.log.Log.admsClick(this, b);
		
		Bundle b2 = new Bundle();
		b2.putString("linkType", "2059");
		com.pelnonix.android.ypmobile.log.Log.ypcstClick(this, b2);
	}

	@Override
	public void OnFBShareSuccessful() {
		// The flag is cleared first, so a recreation after success does not post again; then the
		// finish and the thank-you toast are queued on the UI.
		m_fbShareInProgress = false;
		execUI(TASK_FINISH_ACTIVITY);
		execUI(TASK_SHOW_TOAST, "Thanks for sharing this app.");
	}

	/**
	 * A failure changes nothing: the flag keeps its value and the screen stays open.
	 */
	@Override
	public void OnFBShareFailed(String errorMessage) {
		
	}
}
