/*
 * Base activity that settles on a usable location before a screen goes on, showing progress and
 * alert dialogs along the way. onCreate must run first, because it sets the application, the
 * handler and the starting location read from the application. __verifyLocationAndStartQueries
 * then does one of these: stores a fresh location in the application, asks to turn on location
 * settings, opens LocationSetter, falls back to the last GPS location, or starts
 * ResolveLocationTask, whose completion calls the verification again. The retry count, the handled
 * flag and the settings-alert flag are kept across these rounds, so later rounds can skip dialogs
 * and screens already shown.
 */
package com.pelnonix.android.ypmobile.geolocation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;

import com.pelnonix.android.ypmobile.LocationSetter;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPActivity;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.util.RecordKeeper;

public class LocationResolverActivity extends YPActivity implements
        DialogInterface.OnClickListener, DialogInterface.OnKeyListener {

    private static final int LOCATION_SETTING_ALERT = 1;

    protected static final int MISC_ALERT = 0;
    protected static final int USE_CACHE_LOCATION_ALERT = 1;
    protected static final int ENABLE_LOCATION_ALERT = 2;
    protected static final int LOCATION_ACCESS_DISABLED_ALERT = 3;
    
    protected Activity m_currentAct;
    protected Handler m_handler;
    protected YPApplication m_app;
    private ProgressDialog m_throbber = null;
    protected YPLocation m_location;
    /**
     * Set once any outcome has been handled; it stops the alert and LocationSetter from being
     * shown again and keeps ResolveLocationTask from showing the throbber.
     */
    protected boolean m_locationCasesHandled = false;
    /**
     * Stays false unless set elsewhere; while false, verification skips the immediate fix and
     * never polls, because the settings-alert or location-setter branch takes every case the first
     * two branches miss.
     */
    protected boolean m_userAllowedLocation = false;
    /**
     * Counts polling attempts across every ResolveLocationTask this activity runs, not per task,
     * and nothing here resets it.
     */
    private int m_numLocationRetries = 0;
	/**
	 * At one attempt per second, 30 caps polling at about half a minute in total before falling
	 * back to the last GPS location or LocationSetter.
	 */
	private final int m_maxLocationRetries = 30;

   // Set once the alert asking the user to turn on location settings has been shown, so it is not shown again
    private boolean m_userWillEnableLocationSettings = false;
	protected AlertDialog m_alert = null;
	/**
	 * Records which alert is up so onClick knows what a button press means; -1 until the first
	 * alert.
	 */
	protected int m_alertType = -1;
	protected ResolveLocationTask m_resolveLocationTask;
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_app = ((YPApplication)getApplication());
        m_currentAct = this;
        m_handler = new Handler();
        // Starting point for verification; if it is unknown, verification may ask LocationUtil for
        // a current fix.
        m_location = m_app.getYPLocation();
    }
  
    protected void __showDetectingLocationThrobber() {
        __dismissAlert();
        __dismissThrobber();
        m_throbber = new ProgressDialog(this);
        m_throbber.setIndeterminate(true);
        m_throbber.setMessage(getString(R.string.resolve_location));
        // Back while detecting goes to onKey, which cancels polling and finishes the activity.
        m_throbber.setOnKeyListener(this);
        m_throbber.show();
    }

	/**
	 * Branch order means the final polling branch runs only when the location is still unknown,
	 * location is allowed and location is on; for example, a known but stale location with
	 * location on goes to LocationSetter.
	 */
	protected void __verifyLocationAndStartQueries() {
		boolean unknownLocation = LocationUIHelper.isUnknownLocation(m_location);
		// With permission, tries one immediate fix before deciding; the result replaces m_location
		// even when it is still unknown.
		if( unknownLocation && m_userAllowedLocation ) {
			m_location = m_app.getLocationUtil().getCurrentLocation();
			unknownLocation = LocationUIHelper.isUnknownLocation(m_location);
		}
		boolean locationOn = LocationUtil.isGeoLocationOn(this);
		boolean isStaleLocation = LocationUIHelper.isStaleLocation(m_location);
		if( !unknownLocation && locationOn && !isStaleLocation ) { // Has valid current location AND location is on : GOOD
			m_locationCasesHandled = true;
			__dismissThrobber();
			m_app.setYPLocation(m_location);
		} else if( !unknownLocation && !locationOn && !isStaleLocation ) { // Valid current location, but location is off : use it, telling the user once
			__dismissThrobber();
			if( !m_locationCasesHandled ) { // If we haven't seen this case before
				m_locationCasesHandled = true;
				__showUseLastKnownLocationAlert();
			}
			m_app.setYPLocation(m_location);
		} else if( !locationOn && !m_userWillEnableLocationSettings ) {
			m_userWillEnableLocationSettings = true;
			__showTurnOnLocationSettingsAlert();
		} 
		else if( ((!unknownLocation && isStaleLocation) || !m_userAllowedLocation || !locationOn) ) {
			// stale location, location not allowed or location off: go to location setter
			if( !m_locationCasesHandled ) {
				m_locationCasesHandled = true;
				__dismissAlert();
				__dismissThrobber();
				// Posted to the front of the handler queue, so the launch runs ahead of messages
				// already queued, after the dialogs were closed synchronously.
				m_handler.postAtFrontOfQueue(new Runnable() {
					public void run() {
						Intent intent = new Intent(m_currentAct, LocationSetter.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						// Read when the Runnable runs, not when it is posted; the extra is added
						// only while this activity has not shown the settings alert.
						if ( !m_userWillEnableLocationSettings ) {
							intent.putExtra("LOCATION_SETTER_ALERT_KEY", true);
						}
						m_currentAct.startActivityForResult(intent, 3);
					}
				});
			}
				// Runs even when the case was already handled, so a throbber left over from
				// polling still closes.
				__dismissThrobber();
		} else { // Stale location and/or current location is not good
			// User tried to get location 30 times, couldn't resolve it: Prompt user to enter location or use last location
			if (m_numLocationRetries >= m_maxLocationRetries) {
				// Falls back to the last GPS fix kept by RecordKeeper.
				m_location = RecordKeeper.getInstance().getLastGPSLocation();
				if( !LocationUIHelper.isUnknownLocation(m_location) ) {
					__showUseLastKnownLocationAlert();
					m_app.setYPLocation(m_location);
					m_locationCasesHandled = true;
				} 
				// If no last fix was found and no earlier case was handled, opens LocationSetter,
				// always with the alert extra.
				if( !m_locationCasesHandled ) {
					m_locationCasesHandled = true;
					__dismissAlert();
					__dismissThrobber();
					m_handler.postAtFrontOfQueue(new Runnable() {
						public void run() {
							Intent intent = new Intent(m_currentAct, LocationSetter.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							intent.putExtra("LOCATION_SETTER_ALERT_KEY", true);
							m_currentAct.startActivityForResult(intent, 3);
						}
					});
				}
			} else {
				// Only one polling task runs at a time: an unfinished one is cancelled before a
				// new one starts.
				if (m_resolveLocationTask != null) {
					if (m_resolveLocationTask.getStatus() != AsyncTask.Status.FINISHED) {
						m_resolveLocationTask.cancel(true);
					}
					m_resolveLocationTask = null;
				}
				// Its onPostExecute calls this method again, so verification and polling alternate
				// until another branch is chosen.
				m_resolveLocationTask = new ResolveLocationTask();
				m_resolveLocationTask.execute((Integer[]) null);
			}
		}
	}
	
    protected void __updateViewsWithNewLocation() {
        // Derived class should implement
    }
    
    /**
     * Callers reach this only with a known m_location, which the title needs for getAddress.
     */
    protected void __showUseLastKnownLocationAlert() {
        __dismissAlert();
        __dismissThrobber();
        m_alertType=USE_CACHE_LOCATION_ALERT ;
        m_alert = new AlertDialog.Builder(this).create();
        m_alert.setTitle("Using " + m_location.getAddress());
        m_alert.setMessage(getResources().getString(R.string.location_using_last_known_body));
        m_alert.setButton(AlertDialog.BUTTON_NEGATIVE, "OK", this);
        m_alert.show();
    }
    
    /**
     * Unlike the detecting throbber, no key listener is set, so back does not go through onKey.
     */
    protected void __showThrobber() {
        __dismissAlert();
        __dismissThrobber();
        m_throbber = new ProgressDialog(m_currentAct);
        m_throbber.setIndeterminate(true);
        m_throbber.setMessage(m_currentAct.getString(R.string.throbber_msg));
        m_throbber.show();
    }
    
    protected void __dismissThrobber() {
        if (m_throbber != null) {
            m_throbber.dismiss();
            m_throbber = null;
        }
    }
    
    /**
     * Fills the location_ambiguous_body format with the input; with MISC_ALERT, onClick only
     * closes it.
     */
    private void __showAmbiguousLocationAlert(String input) {
        __dismissAlert();
        __dismissThrobber();
        m_alertType = MISC_ALERT;
        m_alert = new AlertDialog.Builder(m_currentAct).create();
        m_alert.setTitle(m_currentAct.getResources().getString(R.string.location_ambiguous_title));
        String format = m_currentAct.getResources().getString(R.string.location_ambiguous_body);
        String message = String.format(format,input);
        m_alert.setMessage(message);
        m_alert.setButton(AlertDialog.BUTTON_NEGATIVE, "OK", this);
        m_alert.show();
    }


    protected void __dismissAlert() {
        if (m_alert != null) {
            m_alert.dismiss();
            m_alert = null;
        }
    }
    
    /**
     * The back key goes to onKey here too, which finishes the activity.
     */
    protected void __showTurnOnLocationSettingsAlert() {
        __dismissAlert();
        __dismissThrobber();
        m_alertType=ENABLE_LOCATION_ALERT;
        m_alert = new AlertDialog.Builder(this).create();
        m_alert.setTitle(getString(R.string.location_off_alert_title));
        m_alert.setMessage(getString(R.string.location_off_alert_message));
        m_alert.setButton(AlertDialog.BUTTON_POSITIVE,getString(R.string.location_off_alert_btn_settings), this);
		m_alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.location_off_alert_btn_manual), this);
		m_alert.setOnKeyListener(this);
		m_alert.show();

    }

    
    /*
     * Handle alert dialog button presses: the settings button of the
     * turn-on-location alert takes the user to the location settings.
     */
    public void onClick(DialogInterface dialog, int which) {
        // Every press first closes the alert; only the settings button of the turn-on-location
        // alert does more, so the manual button and OK just close.
        __dismissAlert();
        if(m_alertType == ENABLE_LOCATION_ALERT ) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// take the user to Location Settings dialog
				__dismissAlert();
				__dismissThrobber();
				Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// Opens the system location settings with request code 11.
				startActivityForResult(intent, 11);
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
			__dismissThrobber();
			finish();
		}
		// Returning false leaves the key unconsumed, so the dialog's default handling still runs.
		return false;
	}
    
    /*
     *  Polls for a current location in the background, then runs the
     *  verification again.
     */
    protected class ResolveLocationTask extends
            android.os.AsyncTask<Integer, Integer, Integer> {
		/**
		 * Set on cancellation; the loop and onPostExecute check it to stop polling and to skip
		 * verifying again.
		 */
		private boolean m_cancelledInvoked = false;
        protected Integer doInBackground(Integer... args) {
			// The loop ends on a known location, on reaching the shared retry cap, or on
			// cancellation.
			YPLocation newLocation = null;
			// we try 30 times to get a current or recent location, before throwing
			// up an error (unable to get location, enter manually?)

			while (m_numLocationRetries < m_maxLocationRetries && 
					LocationUIHelper.isUnknownLocation(newLocation)
					&& !m_cancelledInvoked) {
				newLocation = m_app.getLocationUtil()
						.getCurrentLocation();
				// Waits a second after each attempt, even after a known fix; an interrupt just
				// ends the wait early.
				try {Thread.sleep(1000);}
				catch(InterruptedException unused) { /* swallowed */ }
				m_numLocationRetries++;
			}
			// Overwrites m_location even with an unknown result, so the next verification sees
			// what this run found.
			m_location = newLocation;
            return null;
       }
       protected void onCancelled()  {
    	   m_cancelledInvoked = true;
       }
        protected void onPostExecute(Integer result) {
            if(!m_cancelledInvoked)
                __verifyLocationAndStartQueries();
        }
        protected void onPreExecute() {
			// Skips the throbber once an outcome has been handled, so polling after an alert stays
			// silent.
			if(!m_locationCasesHandled) {
				__showDetectingLocationThrobber();
			}
        }
    }
}
