/*
 * Runs the app's startup sequence behind a splash screen as a chain of numbered launch steps in
 * runTask. Each step either shows a screen or dialog and stops, or falls through to the next step.
 * The steps check the accepted EULA version, a pending update prompt, the quick-start guide and
 * location permission, and then open the home screen. Dialog buttons and onActivityResult resume
 * the chain by posting the next step as a Task. A background thread checks a remote version file,
 * and state is shared through RecordKeeper and the application's LocationUtil.
 */
package com.pelnonix.android.ypmobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.geolocation.LocationUtil;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.tracking.JumptapTracker;
import com.pelnonix.android.ypmobile.tracking.MillenialTracker;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.Task;
import com.pelnonix.android.ypmobile.util.TaskRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Launch Activity
 * 
 */
public class LaunchActivity extends YPActivity implements TaskRunner {
	/**
	 * Dialog id for the update prompt. It must differ from ANDROID_MARKET_DIALOG and
	 * LOCATION_SERVICES_DIALOG, because onCreateDialog switches on these three values.
	 */
	private static final int UPDATE_APP_DIALOG = 1;

	/**
	 * Frame that holds the splash view as the whole content of this activity.
	 */
	private ViewGroup m_contentView;

	/**
	 * Created in onCreate and used to post launch steps with a delay on the UI thread, so it must
	 * exist before any step is posted.
	 */
	protected Handler m_handler;

	private static final String QUICKSTART_POLICY_KEY = "quickstart_policy";
	/**
	 * Values passed between the quick-start policy methods and showQuickStartGuide; a value other
	 * than FRESH or UPGRADE that reaches showQuickStartGuide throws.
	 */
	private static final int QUICKSTART_NO = 0;
	private static final int QUICKSTART_FRESH = 1;
	private static final int QUICKSTART_UPGRADE = 2;
	@Deprecated
	private static final int QUICKSTART_VERSION = 1;

	/**
	 * Request codes that let onActivityResult tell the EULA screen's result apart from the
	 * quick-start guide's.
	 */
	private static final int EULA_REQUEST_CODE = 0xDEAD;
	private static final int QUICKSTART_REQUEST_CODE = 0xBEEF;
	/**
	 * Task ids for runTask. LAUNCH_STEP_1 to LAUNCH_STEP_5 are case labels in that order, so a
	 * step can fall through to the next. LAUNCH_STEP_4A sits after step 5 and is reached only when
	 * posted directly.
	 */
	private static final int LAUNCH_STEP_1 = 0;
	private static final int LAUNCH_STEP_2 = 1;
	private static final int LAUNCH_STEP_3 = 2;
	private static final int LAUNCH_STEP_4 = 3;
	private static final int LAUNCH_STEP_5 = 4;
	private static final int LAUNCH_STEP_4A = 5;

	/**
	 * Task id for the background version check; it only has to differ from the launch step ids.
	 */
	private static final int VERSION_UPDATE_CHECK = 99;
	/**
	 * RecordKeeper keys: one for the flag set when the remote version is newer, and one for the
	 * time in milliseconds of the last update prompt.
	 */
	private static final String UPDATE_REQUIRED = "update_required";
	private static final String LAST_UPDATED_PROMPT_KEY = "last_prompted";

	private static final int ANDROID_MARKET_DIALOG = 2;

	private static final int LOCATION_SERVICES_DIALOG = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View view = createSplashView();
		m_contentView = new FrameLayout(LaunchActivity.this);
		m_contentView.addView(view);
		setContentView(m_contentView);

		m_handler = new Handler();

		// check for update
		if (!(RecordKeeper.getInstance().getBoolean(UPDATE_REQUIRED, false))) {
			// The network read runs off the UI thread. It is skipped while an earlier run's flag
			// is still set, and showUpdateDialog clears that flag so the next launch checks again.
			new Thread(new Task(VERSION_UPDATE_CHECK, null, LaunchActivity.this)).start();
		}

		// Step 1 starts after the splash has shown for a second, and the handler runs it on the UI
		// thread.
		m_handler.postDelayed(new Task(LAUNCH_STEP_1, null, LaunchActivity.this), 1000); // 1 second

	}

	private View createSplashView() {
		View spashView = getLayoutInflater().inflate(R.layout.splashscreen, null);

		// The caption reads like "3.2 (145)". If any lookup fails, the trace is printed and the
		// splash is returned without a caption.
		try {
			String versionName = YPApplication.getApplication().getVersionName();
			String buildNumber = getString(R.string.build_number);

			TextView captionText = (TextView) spashView.findViewById(R.id.caption);
			captionText.setText(versionName + " (" + buildNumber + ")");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return spashView;
	}

	// do not display menu on launch activity.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items, so the menu holds nothing.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int dialog_id) {
		Dialog d;
		switch (dialog_id) {
		// Yes opens this app's store page and closes the launch. No or cancelling resumes at step
		// 3, which skips the EULA and update checks already passed.
		case UPDATE_APP_DIALOG:
			AlertDialog.Builder update_builder = new AlertDialog.Builder(this);
			AlertDialog update_dialog = update_builder.create();
			update_dialog.setMessage("A new version of the YPmobile app for Android is available. Would you like to update now?");
			update_dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
								+ getPackageName()));

						// Marks the store activity so it is cleared from this task when the task
						// is reset from the launcher.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

						startActivity(intent);
						finish();
					}
					catch (ActivityNotFoundException anfe) {
						// Reached when no activity handles the market: URI.
						showDialog(ANDROID_MARKET_DIALOG);
					}
				}
			});
			update_dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					runOnUiThread(new Task(LAUNCH_STEP_3, null, LaunchActivity.this));
				}
			});
			update_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					runOnUiThread(new Task(LAUNCH_STEP_3, null, LaunchActivity.this));
				}
			});
			d = update_dialog;
			break;
		case ANDROID_MARKET_DIALOG:
			AlertDialog.Builder market_builder = new AlertDialog.Builder(this);
			market_builder.setMessage("Error accessing Android Market. Cannot update the app.").setPositiveButton(
					"Close", null);
			d = market_builder.create();
			break;
		// OK records consent and goes straight to the home screen at step 5. Don't Allow records
		// refusal and opens the manual location setter at step 4A. Cancelling ends the launch.
		case LOCATION_SERVICES_DIALOG:
			AlertDialog.Builder alert_builder = new AlertDialog.Builder(this);
			AlertDialog alert_dialog = alert_builder.create();
			alert_dialog.setMessage("The YPmobile app would like to Use Your Current Location.");
			alert_dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					setLocationServicesAllowed(true);
					runOnUiThread(new Task(LAUNCH_STEP_5, null, LaunchActivity.this));
				}
			});
			alert_dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Don't Allow",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setLocationServicesAllowed(false);
							runOnUiThread(new Task(LAUNCH_STEP_4A, null, LaunchActivity.this));
						}
					});
			alert_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			d = alert_dialog;
			break;
		default:
			d = super.onCreateDialog(dialog_id);
			break;
		}
		return d;
	}

	private int getQuickStartPolicy() {
		return QUICKSTART_NO;

	}

	private void setQuickStartPolicy(int version) {

	}

	private int getAcceptedEULAVersion() {

		// Compared with the app's version code in step 1, where 0 is treated as never accepted.
		int acceptedEULAVersion = RecordKeeper.getInstance().getAcceptedEULAVersion();
		return acceptedEULAVersion;
	}

	/**
	 * Whether to ask the user allow location services in YPMobile.
	 */
	private boolean shouldPromptForLocationServices() {
		YPApplication app = (YPApplication) getApplication();
		LocationUtil mLocationUtil = app.getLocationUtil();
		// Returns false only when preferences are set and the user allowed location, so a user who
		// refused is asked again.
		if (mLocationUtil.isLocationPreferencesSet()) {
			if (mLocationUtil.didUserAllowLocation() == false) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return true;
		}
	}

	/**
	 * User determines if location services is allowed or not.
	 */
	private void setLocationServicesAllowed(boolean allow) {
		YPApplication app = (YPApplication) getApplication();
		LocationUtil mLocationUtil = app.getLocationUtil();
		mLocationUtil.setUserAllowLocation(allow);
	}

	@Override
	public void runTask(int id, Bundle data) {

		// launch steps fall through to the next one unless a step shows a screen
		switch (id) {

		case VERSION_UPDATE_CHECK:
			checkForUpdate();
			break;

		case LAUNCH_STEP_1:
			try {
				// need to show eula
				int current_version = YPApplication.getApplication().getVersionCode();
				int accept_version = getAcceptedEULAVersion();
				// Example: version code 12 with accepted version 0 marks a fresh install, and with
				// accepted version 11 an upgrade. Either way the EULA screen opens and the chain
				// stops until onActivityResult. Equal codes, or an exception, fall through to step
				// 2.
				if (current_version != accept_version) {

					if (accept_version == 0) {
						setQuickStartPolicy(QUICKSTART_FRESH);
					}
					else {
						setQuickStartPolicy(QUICKSTART_UPGRADE);
					}

					showEULAScreen(current_version);
					break;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}

		case LAUNCH_STEP_2:

			// Prompts only when the background check flagged a newer version and the update
			// interval has passed; otherwise falls through.
			if (RecordKeeper.getInstance().getBoolean(UPDATE_REQUIRED, false)) {
				if (intervalExpiredSinceLastUpdatePrompt()) { // prompt user for update
					showUpdateDialog();
					break;
				}
			}

		case LAUNCH_STEP_3:
			int quickstartPref = getQuickStartPolicy();
			// A policy other than QUICKSTART_NO opens the guide and waits for its result.
			if (quickstartPref != QUICKSTART_NO) {
				showQuickStartGuide(quickstartPref);
				break;
			}

		case LAUNCH_STEP_4:
			if (shouldPromptForLocationServices()) {
				showLocationServicesRequest();
				break;
			}
		case LAUNCH_STEP_5:
			// Opens whatever activity the application names as home, then finishes so Back does
			// not return to the splash.
			Intent startHomeIntent = new Intent(YPApplication.getApplication().getHomeIntentAction());
			startActivity(startHomeIntent);
			finish();
			break;

		case LAUNCH_STEP_4A:
			// location not allowed: let the user set a location manually
			Intent locationSetterIntent = new Intent(this, LocationSetter.class);
			// The result comes back with LAUNCH_STEP_4 as the request code, and onActivityResult
			// then checks for a valid location.
			locationSetterIntent.putExtra("LOCATION_SETTER_ALERT_KEY", true);
			startActivityForResult(locationSetterIntent, LAUNCH_STEP_4);
			break;
		}

	} /* runTask */

	private void showEULAScreen(int eulaVersion) {

		// Run JumpTap live ratings and reviews tracking
		JumptapTracker jumptapTracker = new JumptapTracker(this);
		// Both trackers run whenever the EULA screen is about to open, which is whenever the
		// accepted version differs from the current one.
		jumptapTracker.run();

		// Run Millenial Media tracking
		MillenialTracker millenialTracker = new MillenialTracker(this);
		millenialTracker.run();

		Intent eulaScreenIntent = new Intent(this, EULAActivity.class);
		// The EULA screen receives the current app version code under "version".
		eulaScreenIntent.putExtra("version", eulaVersion);
		startActivityForResult(eulaScreenIntent, EULA_REQUEST_CODE);
		overridePendingTransition(R.anim.eula_in, R.anim.eula_bg);
	}

	private void showLocationServicesRequest() {
		showDialog(LOCATION_SERVICES_DIALOG);
	}

	private void showQuickStartGuide(int version) {

		Intent quickStartIntent;
		if (version == QUICKSTART_FRESH)
			quickStartIntent = new Intent(this, QuickStartActivity.class);

		else if (version == QUICKSTART_UPGRADE)
			quickStartIntent = new Intent(this, QuickStartActivityUpgrade.class);

		else
			throw new IllegalArgumentException();

		// After the guide returns, onActivityResult continues at step 4.
		startActivityForResult(quickStartIntent, QUICKSTART_REQUEST_CODE);
		overridePendingTransition(R.anim.quickstart_in, R.anim.quickstart_bg);

		setQuickStartPolicy(QUICKSTART_NO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case EULA_REQUEST_CODE:
			// When accepted, the chain continues at step 2 after 300 ms, skipping step 1 so the
			// EULA is not checked again. Any other result ends the launch.
			if (resultCode == RESULT_OK) {
				Task taskObj = new Task(LAUNCH_STEP_2, null, LaunchActivity.this);
				m_handler.postDelayed(taskObj, 300);
			}
			else {
				finish();
			}
			break;

		case QUICKSTART_REQUEST_CODE:
			runOnUiThread(new Task(LAUNCH_STEP_4, null, LaunchActivity.this));
			break;

		case LAUNCH_STEP_4:
			// A location set in the setter lets the launch reach the home screen; without a valid
			// one the app closes.
			YPLocation location = YPApplication.getApplication().getYPLocation();

			if (location != null && location.isValid()) { // have a location
				runOnUiThread(new Task(LAUNCH_STEP_5, null, LaunchActivity.this));
			}
			else {
				finish();
			}
			break;

		}

	}

	private void checkForUpdate() {
		BufferedReader in = null;
		try {
			// The first line of the file at the UpdateVersionFile URL must be an integer version
			// code.
			URL url = new URL(this.getResources().getString(R.string.UpdateVersionFile));
			InputStreamReader isr = new InputStreamReader(url.openStream());
			in = new BufferedReader(isr, 100);
			String inputLine = in.readLine();
			if (inputLine != null) { // did file open and read ok?
				// Example: a file line of "15" with installed code 14 stores the flag, while equal
				// or lower codes store nothing. A non-numeric line throws and is only printed.
				int latest_code = Integer.parseInt(inputLine);
				in.close();
				isr.close();
				int current_code = YPApplication.getApplication().getVersionCode();
				if (latest_code > current_code) {
					RecordKeeper.getInstance().store(UPDATE_REQUIRED, true);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Closes the reader again whenever it was opened, including when reading throws before
			// the explicit close.
			if (in != null) {
				try {
					in.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void showUpdateDialog() {
		// Stamps the prompt time and clears the flag at once, so the next prompt waits for the
		// interval and the next launch repeats the network check.
		showDialog(UPDATE_APP_DIALOG);
		// postpone further prompting until next interval
		long now_ms = System.currentTimeMillis();
		RecordKeeper.getInstance().store(LAST_UPDATED_PROMPT_KEY, now_ms);
		RecordKeeper.getInstance().store(UPDATE_REQUIRED, false);
	}

	private boolean intervalExpiredSinceLastUpdatePrompt() { // time to prompt the user again?

		long now_ms = System.currentTimeMillis();

		long last_ms = RecordKeeper.getInstance().getLong(LAST_UPDATED_PROMPT_KEY);
		String max_interval_sec_str = this.getString(R.string.UpdateIntervalSec);
		// The interval resource is in seconds. Example: "86400" gives 86,400,000 ms, so a prompt
		// 90,000,000 ms ago returns true and one 1,000 ms ago returns false.
		long max_interval_ms = Long.parseLong(max_interval_sec_str) * 1000;
		long interval_ms = now_ms - last_ms;

		if (interval_ms > max_interval_ms) {
			return true;
		}
		else {
			return false;
		}
	}

}
