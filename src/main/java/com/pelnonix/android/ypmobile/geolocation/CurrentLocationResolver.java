package com.pelnonix.android.ypmobile.geolocation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.KeyEvent;

import com.pelnonix.android.ypmobile.LocationSetter;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.util.RecordKeeper;

/**
 * Decides between a current fix, the last stored GPS location, the turn-on-location alert and the
 * manual LocationSetter screen. It also handles the button and key events of its own dialogs.
 */
public class CurrentLocationResolver implements DialogInterface.OnClickListener,
		DialogInterface.OnKeyListener {

	/**
	 * Request code used whenever this class opens LocationSetter, so the host activity can
	 * recognise the result.
	 */
	public static final int START_LOCATION_SETTER = 3;
	/**
	 * These values are stored in m_alertType. onClick only acts when it holds
	 * ENABLE_LOCATION_ALERT.
	 */
	protected static final int MISC_ALERT = 0;
	protected static final int USE_CACHE_LOCATION_ALERT = 1;
	protected static final int ENABLE_LOCATION_ALERT = 2;

	protected YPLocationListener m_listener;
	protected Activity m_activity;

	private ProgressDialog m_throbber = null;
	protected YPLocation m_location;
	protected boolean m_locationCasesHandled = false;
	/**
	 * Counted up by the background task and never reset here. Once it reaches
	 * MAX_LOCATION_RETRIES, every later call goes straight to the last stored GPS location.
	 */
	private int m_numLocationRetries = 0;

	// Whether the alert asking the user to turn on location settings has
	// already been shown; it is only shown once
	private boolean m_userWillEnableLocationSettings = false;
	protected AlertDialog m_alert = null;
	protected int m_alertType = -1;
	protected ResolveLocationTask m_resolveLocationTask;
	protected YPApplication m_app = YPApplication.getApplication();

	/**
	 * Each retry sleeps one second, so a full run of retries waits about 5 seconds.
	 */
	private static final int MAX_LOCATION_RETRIES = 5;

	protected boolean m_userAllowedLocation;
	private boolean isDialogShown = false;

	/**
	 * Whether the user allowed location is read once here, so later changes are not seen by this
	 * instance.
	 */
	public CurrentLocationResolver(YPLocationListener locationListener,
			Activity activity) {
		m_listener = locationListener;
		m_activity = activity;
		m_userAllowedLocation = m_app.getLocationUtil()
				.didUserAllowLocation();
	}

	public boolean isDialogShown() {
		return isDialogShown;
	}

	public void setDialogShown(boolean isDialogShown) {
		this.isDialogShown = isDialogShown;
	}

	/**
	 * Ends in one of four ways: the listener gets a location, an alert is shown, LocationSetter is
	 * started, or a background task is started. The task calls back here when done, so the loop
	 * repeats until a location is found or the retries run out.
	 */
	public void verifyLocationAndStartQueries() {
		boolean needsLocationResolution = false;
		boolean enterManualLocation = false;
		
		m_location = m_app.getYPLocation();
		
		// User tried to get location MAX_LOCATION_RETRIES times & couldn't
		if (m_numLocationRetries >= MAX_LOCATION_RETRIES) {
			// Once retries are used up, the stored GPS location replaces the application's
			// location.
			m_location=RecordKeeper.getInstance().getLastGPSLocation();

			if (LocationUIHelper.isUnknownLocation(m_location)) {
				enterManualLocation = true;
			} else {
				showUseLastKnownLocationAlert(); //tells the user the last known location is being used
				// The alert only informs the user; the listener is still called in the same pass.
				m_app.setYPLocation(m_location);
				m_listener.onLocationObtained(m_location);
				return;
			}

		}

		// first check if we have a not stale and a valid location or not

		if (LocationUIHelper.isUnknownLocation(m_location)
				|| LocationUIHelper.isStaleLocation(m_location)) {
			needsLocationResolution = true;
			if (!LocationUtil.isGeoLocationOn(m_activity)) {
				
				//check whether the user was shown a location settings alert previously;
				//the flag is persisted so the user only sees it once
				m_userWillEnableLocationSettings = RecordKeeper.
				getInstance().getBoolean(
						YPApplication.getApplication().getPackageName() + "enable_location_settings", false);
				if(!m_userWillEnableLocationSettings) {
					//this is the first & last time the  user will be shown the 
					//location settings alert
					m_userWillEnableLocationSettings = true;
					// Stored before the alert appears, so the next call goes to manual entry even
					// if the user never answers this alert.
					RecordKeeper.
						getInstance().
						store(YPApplication.getApplication().getPackageName() + "enable_location_settings",m_userWillEnableLocationSettings);
					
					// user hasn't seen the alert to turn on settings. show that to him
					showTurnOnLocationSettingsAlert();
					// No polling while this alert is up; what happens next depends on the button
					// handled in onClick.
					needsLocationResolution = false;
				} else {
					enterManualLocation = true;
				}
			} else {
				// Location is on but the user did not allow it, so no polling is done.
				if (!m_userAllowedLocation) {
					enterManualLocation = true;
				}
			}
		} else {
			// Has a valid, current location: use it
			dismissThrobber();
			m_app.setYPLocation(m_location);
			m_listener.onLocationObtained(m_location);
		}

		if (enterManualLocation) {
			// A known location, even a stale one, is used with the alert instead of opening the
			// manual screen.
			if (!LocationUIHelper.isUnknownLocation(m_location)) {
				showUseLastKnownLocationAlert(); //tells the user the last known location is being used
				m_listener.onLocationObtained(m_location);
			} else {
				Intent intent = new Intent(m_activity, LocationSetter.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("LOCATION_SETTER_ALERT_KEY", true);
				m_activity.startActivityForResult(intent,
						START_LOCATION_SETTER);
			}
			// Manual entry always takes priority over polling.
			needsLocationResolution = false;
		}

		if (needsLocationResolution) {
			// Only one task runs at a time. An unfinished one is cancelled first, and its cancel
			// flag stops it from rerunning the verification.
			if (m_resolveLocationTask != null) {
				if (m_resolveLocationTask.getStatus() != AsyncTask.Status.FINISHED) {
					m_resolveLocationTask.cancel(true);
				}
				m_resolveLocationTask = null;
			}

			m_resolveLocationTask = new ResolveLocationTask();
			m_resolveLocationTask.execute((Integer[]) null);
		}
	}

	/**
	 * Closes any open alert or throbber first so only one dialog is on screen. Nothing is shown
	 * while the activity is finishing.
	 */
	public void showDetectingLocationThrobber() {
		dismissAlert();
		dismissThrobber();

		if (!m_activity.isFinishing()) {
			m_throbber = new ProgressDialog(m_activity);
			m_throbber.setIndeterminate(true);
			m_throbber.setMessage(m_activity
					.getString(R.string.resolve_location));
			// Pressing Back on the throbber finishes the activity through onKey.
			m_throbber.setOnKeyListener(this);
			m_throbber.show();
		}
	}

	public void dismissThrobber() {
		if (m_throbber != null) {
			m_throbber.dismiss();
			m_throbber = null;
		}
	}

	protected void dismissAlert() {
		if (m_alert != null) {
			m_alert.dismiss();
			m_alert = null;
		}
		// Cleared even when no alert was open.
		isDialogShown = false;
	}

	public void showUseLastKnownLocationAlert() {
		dismissAlert();
		dismissThrobber();

		if (!m_activity.isFinishing()) {
			m_alertType = USE_CACHE_LOCATION_ALERT;
			m_alert = new AlertDialog.Builder(m_activity).create();
			// Callers only reach this after isUnknownLocation returned false for m_location.
			m_alert.setTitle("Using " + m_location.getAddress());
			m_alert.setMessage(m_activity.getResources().getString(
					R.string.location_using_cached_body));
			// The single button only closes the alert; onClick does nothing further for this alert
			// type.
			m_alert.setButton(AlertDialog.BUTTON_NEGATIVE, "OK", this);
			m_alert.show();
			isDialogShown = true;
		}
	}

	public void showTurnOnLocationSettingsAlert() {
		dismissAlert();
		dismissThrobber();
		
		if (!m_activity.isFinishing()) {
			m_alertType = ENABLE_LOCATION_ALERT;
			m_alert = new AlertDialog.Builder(m_activity).create();
			m_alert.setTitle(m_activity.getString(R.string.location_off_alert_title));
			m_alert.setMessage(m_activity.getString(R.string.location_off_alert_message));
			m_alert.setButton(AlertDialog.BUTTON_POSITIVE, m_activity.getString(R.string.location_off_alert_btn_settings),
					this);
			m_alert.setButton(AlertDialog.BUTTON_NEGATIVE, m_activity.getString(R.string.location_off_alert_btn_manual), this);
			m_alert.setOnKeyListener(this);
			m_alert.show();
			isDialogShown = true;
		}
	}

	/**
	 * Any button closes the alert first. Only the turn-on-location alert leads anywhere after
	 * that.
	 */
	public void onClick(DialogInterface dialog, int which) {
		dismissAlert();

		if (m_alertType == ENABLE_LOCATION_ALERT) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// take the user to Location Settings dialog
				Intent intent = new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				m_activity.startActivityForResult(intent, 11);
			} else {
				// user clicked on Manual button

				// if user doesn't want to turn-on location fire the Location
				// Setter activity which forces the user to enter some location
				// manually
				dismissAlert();
				dismissThrobber();

				// Unlike the path in verifyLocationAndStartQueries, this intent has no alert extra
				// and no no-animation flag.
				Intent intent = new Intent(m_activity, LocationSetter.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				m_activity.startActivityForResult(intent,
						START_LOCATION_SETTER);
			}
		}
	}

	/*
	 * Back button stops the location search, closes the throbber and closes the activity so the
	 * user does not get lost
	 */
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (m_resolveLocationTask != null) {
				m_resolveLocationTask.cancel(true);
			}
			dismissThrobber();
			m_activity.finish();
		}
		// Returning false lets the dialog handle the key as well.
		return false;
	}

	/*
	 * Polls for a current location in the background, then runs the
	 * verification again.
	 */
	protected class ResolveLocationTask extends
			android.os.AsyncTask<Integer, Integer, Integer> {
		/**
		 * Set on cancel. It stops the polling loop and blocks the rerun in onPostExecute.
		 */
		private boolean m_cancelledInvoked = false;

		/**
		 * The count carries over between tasks. For example, after 3 failed tries a new task gets
		 * only 2 more.
		 */
		protected Integer doInBackground(Integer... args) {
			YPLocation newLocation = null;
			// we try 5 times to get a current or recent location, before throwing
			// up an error (unable to get location, enter manually?)

			while (m_numLocationRetries < MAX_LOCATION_RETRIES && 
					LocationUIHelper.isUnknownLocation(newLocation)
					&& !m_cancelledInvoked) {
				newLocation = m_app.getLocationUtil()
						.getCurrentLocation();
				try {
					// An interrupt from cancel(true) is ignored; the loop still checks the cancel
					// flag.
					Thread.sleep(1000);
				} catch (InterruptedException unused) {
					// swallowed
				}
				m_numLocationRetries++;
			}
			m_location = newLocation;
			return null;
		}

		protected void onCancelled() {
			m_cancelledInvoked = true;
		}

		protected void onPostExecute(Integer result) {
			dismissThrobber();

			// Skipping the rerun after cancel keeps a replaced task from starting a second chain.
			if (!m_cancelledInvoked)
				verifyLocationAndStartQueries();
		}

		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground starts.
			showDetectingLocationThrobber();
		}
	}

}
