/*
 * Lets the user choose the search location by typing free text, tapping a suggestion or an earlier
 * ambiguous result, or asking for the device's current location. Typed text is resolved in order:
 * earlier ambiguous results, the history database, the autocomplete database, and only then a
 * remote geocode whose answer comes back through onGeocodeSuccess or onGeocodeFailure. Each
 * successful path records the location in history, stores it on YPM.manager and finishes the
 * activity. Only one alert or progress dialog is shown at a time, and m_alertType tells the shared
 * dialog click handler which alert it is answering. The back key exits the whole app while no
 * fresh location is set.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.pelnonix.android.ypmobile.autocomplete.LocationCursorAdapter;
import com.pelnonix.android.ypmobile.geolocation.IGeocodeCallback;
import com.pelnonix.android.ypmobile.geolocation.LocationUIHelper;
import com.pelnonix.android.ypmobile.geolocation.LocationUtil;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.ui.InterceptBackKeyRelativeLayout;
import com.pelnonix.android.ypmobile.util.RecordKeeper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/*
 *	This activity handles geolocation: current location, location resolution,
 *	ambiguous locations, and the like.
 */
public class LocationSetter extends Activity implements DialogInterface.OnClickListener,
                                                        IGeocodeCallback,
                                                        AdapterView.OnItemClickListener,
                                                        TextView.OnEditorActionListener,
                                                        TextWatcher, View.OnClickListener,
                                                        AbsListView.OnScrollListener
{
	/**
	 * Alert type codes kept in m_alertType; onClick only acts on UNKNOWN_LOCATION_ALERT and
	 * LOCATION_SETTINGS_ALERT, and the rest just close.
	 */
	private static final byte AMBIGUOUS_LOCATION_ALERT  = 0;
	private static final byte DEFAULT_ALERT             = 1;
	private static final byte EMPTY_STRING_ALERT        = 2;
	private static final byte GEOCODE_FAIL_ALERT        = 3;
	private static final byte LOCATION_OFF_ALERT        = 4; // Location services are switched off
	private static final byte LOCATION_SETTINGS_ALERT	= 5; // Location off alert that takes you to OS Location settings
	private static final byte UNKNOWN_LOCATION_ALERT    = 6;
	/**
	 * Request code that onActivityResult matches to recognise results from SearchActivity.
	 */
	private static final byte SEARCH_ACTIVITY_REQUEST 	= 99;
	/**
	 * Intent extra keys: SHOW_ALERT_KEY asks for a location alert on first resume, and
	 * EVENT_SEARCH sends searches to event results instead of business results.
	 */
	public static final String SHOW_ALERT_KEY           = "LOCATION_SETTER_ALERT_KEY";
	public static final String EVENT_SEARCH				= "event_search";
	/**
	 * -1 means no alert has been shown yet.
	 */
	private byte m_alertType                                        = -1; 
	private boolean m_showAlert                                     = false;
	/**
	 * Each remote geocode takes the next id and m_currentCallbackId keeps the latest one, so
	 * onGeocodeSuccess drops answers to older requests. For example, two submits get ids 0 and 1,
	 * and a late answer for 0 is ignored.
	 */
	private int m_callbackId                                        = 0;
	private int m_currentCallbackId                                 = 0;
	private AlertDialog m_alert                                     = null;
	private ProgressDialog m_throbber                               = null;
	private InterceptBackKeyRelativeLayout m_locationSetter;

	/**
	 * The list view switches between this suggestions adapter and m_ambiguousAdapter. The
	 * ambiguous adapter and m_ambiguousLocations are filled in the same order, so a list position
	 * indexes both.
	 */
	private LocationCursorAdapter m_cursorAdapter;
	private ArrayAdapter<String> m_ambiguousAdapter;
	private ArrayList<YPLocation> m_ambiguousLocations;
	private EditText m_editText;
	private Button m_button;
	private ListView m_listView;
	private boolean m_eventSearch;
	/**
	 * Set when onKeyDown consumes the back key, so the matching key up is swallowed instead of
	 * running the back action a second time.
	 */
	private boolean m_backHandled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.location_setter);
        
        m_locationSetter = (InterceptBackKeyRelativeLayout)findViewById(R.id.location_setter);
        m_locationSetter.setActivity(this);

        // initiate general variables
        m_showAlert = getIntent().getBooleanExtra(LocationSetter.SHOW_ALERT_KEY, false);
        m_eventSearch = getIntent().getBooleanExtra(LocationSetter.EVENT_SEARCH, false);
        m_listView = (ListView)findViewById(R.id.location_setter_listview);
        m_listView.setOnScrollListener(this);

        // instantiate classes/objects
        m_cursorAdapter = new LocationCursorAdapter(this, null);
        m_listView.setAdapter(m_cursorAdapter);
        m_listView.setOnItemClickListener(this);

        m_ambiguousAdapter = new ArrayAdapter<String>(this, R.layout.history_item);
        m_ambiguousLocations = new ArrayList<YPLocation>();

        // input views
        m_editText = (EditText)findViewById(R.id.location_setter_header_edittext);
        m_editText.addTextChangedListener(this);
        m_editText.setOnEditorActionListener(this); 
        // Posted so that focus and the keyboard are requested after the view is attached; the
        // keyboard is only forced open outside landscape.
        m_editText.post(new Runnable()
        {
  			@Override
  		  	public void run()
  		  	{
		   	  	m_editText.requestFocus();
		     	if(YPM.manager.getDeviceOrientation() != Configuration.ORIENTATION_LANDSCAPE)
		        {
		    		__showKeyboard();
		    	}
  			}
        });

        m_button = (Button)findViewById(R.id.location_setter_header_button);
        m_button.setOnClickListener(this);

        // Filtering with an empty string loads the first suggestion list before the user types.
        m_cursorAdapter.getFilter().filter(""); 

        // Tracking happens only when the caller passed a page name and the manager exists.
        String page_logging_name = getIntent().getStringExtra("page_logging_name");
        if(page_logging_name != null)
		{
        	HashMap<String, String> hashmap = new HashMap<String, String>();
			hashmap.put("prop6", "1532");
			hashmap.put("prop8", page_logging_name);
			hashmap.put("eVar6", "1532");
			hashmap.put("eVar8", page_logging_name);

			YPMHost mgr = YPM.manager;
			if(mgr != null)
			{
				mgr.getOmniLogger().track(hashmap);	
				mgr.getClickLogger().submit("1532");
			}
		}
    }

    @Override
    protected void onDestroy()
    {
        // dismiss alerts, throbbers, etc.
        __dismissAlert();
        __dismissThrobber();
        __hideKeyboard();
        // The cursor belongs to the adapter and is closed here; the adapter reference is then
        // cleared.
        Cursor c = m_cursorAdapter.getCursor();
        if (c != null)
            c.close();
        m_cursorAdapter = null;
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {  
        super.onResume();
        
        // The flag is cleared at once so the alert appears on the first resume only. A known but
        // stale location gets the unknown-location alert, location services switched off get the
        // location-off alert, and every other case also gets the unknown-location alert.
        if(m_showAlert)
        {
            m_showAlert = false;
            YPLocation loc = YPM.manager.getYPLocation();
            boolean isUnknownLocation = LocationUIHelper.isUnknownLocation(loc);
            boolean isStaleLocation   = LocationUIHelper.isStaleLocation(loc);
            boolean isGeoLocationOn   = LocationUtil.isGeoLocationOn(this);
            if(!isUnknownLocation && isStaleLocation)
            {
                __showUnknownLocationAlert();
            }
            else if(!isGeoLocationOn)
            {
                __showLocationOffAlert();
            }
            else
            {
                __showUnknownLocationAlert();                
            } 
        }    
    }

    /*
     * This function handles custom back action that either
     * quits the app if you have not set a location or goes
     * back, and opens search on the search key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean retval = false;
    	// With no location or a stale one, back exits the app. Otherwise portrait uses
    	// onBackPressed and landscape falls through to the default handling, which leaves
    	// m_backHandled false so onKeyUp runs its own check.
    	if(keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		YPLocation loc = YPM.manager.getYPLocation();
    		boolean isUnknownLocation = LocationUIHelper.isUnknownLocation(loc);
            boolean isStaleLocation   = LocationUIHelper.isStaleLocation(loc);
    		if(isUnknownLocation || isStaleLocation)
    		{
    			// if user has not set location or current location is stale
    			// exit the application
    		    YPM.manager.exitApplication();
    		    retval = true;
    		    m_backHandled = true;
    		}
    		else 
    		{
    			if (YPM.manager.getDeviceOrientation() != Configuration.ORIENTATION_LANDSCAPE)
				{
    				onBackPressed();
    				retval = true;
    				m_backHandled = true;
				}
    			else
    			{
    				retval = super.onKeyDown(keyCode, event);
    			}
    		}
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// The search key opens SearchActivity for a result and passes on the event-search
			// flag; the answer arrives in onActivityResult.
			Intent searchIntent = new Intent(this, SearchActivity.class);
			if (m_eventSearch) {
				searchIntent.putExtra(EVENT_SEARCH, true);
			}
			startActivityForResult(searchIntent, SEARCH_ACTIVITY_REQUEST);
			retval = true;
		}
    	
    	return retval;
    }

    /*
     * This function handles custom back action that either
     * quits the app if you have not set a location or goes
     * back, and swallows the menu key while no valid location
     * is set.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	boolean retval = false;
    	// A back press already consumed on key down only resets the flag here.
    	if(keyCode == KeyEvent.KEYCODE_BACK && m_backHandled)
    	{
    		// The press was already handled on key down.
    		m_backHandled = false;
    		retval = true;
    	}
    	else if(keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		YPLocation loc = YPM.manager.getYPLocation();
    		boolean isUnknownLocation = LocationUIHelper.isUnknownLocation(loc);
            boolean isStaleLocation   = LocationUIHelper.isStaleLocation(loc);
    		if(isUnknownLocation || isStaleLocation)
    		{
    			// if user has not set location or current location is stale
    			// exit the application
    			YPM.manager.exitApplication();
    		    retval = true;
    		}
    		else 
    		{
    			if (YPM.manager.getDeviceOrientation() != Configuration.ORIENTATION_LANDSCAPE)
				{
    				onBackPressed();
    				retval = true;
				}
    			else
    			{
    				retval = super.onKeyUp(keyCode, event);
    			}
    		}
    	}
    	else if(keyCode == KeyEvent.KEYCODE_MENU)
    	{
    		// The menu key is swallowed while no fresh location is set; otherwise false lets the
    		// default handling run.
    		YPLocation loc = YPM.manager.getYPLocation();
    		boolean isUnknownLocation = LocationUIHelper.isUnknownLocation(loc);
            boolean isStaleLocation   = LocationUIHelper.isStaleLocation(loc);
    		if(isUnknownLocation || isStaleLocation)
    			retval = true;
    	}
    	return retval;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only successful results from the search activity are used. The returned query opens
    	// business results at page 0, or event results when this screen was opened for event
    	// search, through the manager's child activity launcher.
    	if (requestCode == SEARCH_ACTIVITY_REQUEST && resultCode == RESULT_OK) {
    		String what = data.getStringExtra("what");
    		if (!m_eventSearch) {
    			Intent bizSerpIntent = new Intent(YPM.manager, BusinessSERPActivity.class);
	    		bizSerpIntent.putExtra("biz_serp_what", what);
	    		bizSerpIntent.putExtra("biz_serp_page_number", 0);
	            YPM.manager.startChildActivity(getString(R.string.YPM_SERP_BIZ), bizSerpIntent, true);		
    		} else {
    			Intent eventSerpIntent = new Intent(this, EventSERPActivity.class);
    			eventSerpIntent.putExtra("event_what", what);
    			YPM.manager.startChildActivity(getResources().getString(R.string.YPM_SERP_EVENT), eventSerpIntent, true);
    		}
    	}
    }

    /*
     * Function to dismiss the current alert dialog, if any.
     */
    private void __dismissAlert()
    {
    	// Clearing the field makes repeat calls do nothing.
    	if(m_alert != null)
    	{
    		m_alert.dismiss();
        	m_alert = null;
    	}
    }
    
    private void __dismissThrobber()
    {
    	if(m_throbber != null)
    	{
    		m_throbber.dismiss();
    		m_throbber = null;
    	}
    }
    
    /*
     * This function takes the string in m_editText and performs
     * a logical action based on the string (ie. if the string is
     * "current location" it sets the current location according
     * to the device, etc).
     */
    private void __geocodeInput()
    {
    	// The text is trimmed first, so whitespace-only input counts as empty, and "current
    	// location" is matched regardless of case.
    	final String where = m_editText.getText().toString().trim();
    	if(where.length() == 0)
        	__showEmptyStringAlert();
        else if(where.equalsIgnoreCase("current location"))
    	{
    		// With location services off the user is offered the system settings; if the current
    		// fix is unknown, a retry alert is shown instead.
    		if (LocationUtil.isGeoLocationOn(this))
    		{
        		YPLocation loc = YPM.manager.getLocationUtil().getCurrentLocation();
        		if(LocationUIHelper.isUnknownLocation(loc))
        		{
        			__showUnknownLocationAlert();
                }
        		else
        		{
        			if(loc != null)
					{
                	    loc.setStatus(3);
					}
        			
                    RecordKeeper.getInstance().insertLocationInputToHistory(this, loc);
                    YPM.manager.setYPLocation(loc);
                    finish();
                }
             }
             else
             {
                 __showTurnOnLocationSettingsAlert();
             }
    	}
        else
        {
        	// hide the keyboard, display throbber, geocode location
        	__hideKeyboard();
        	__showThrobber();
        	// Database lookups run on a worker thread. Every path that finds a location hops back
        	// to the UI thread to dismiss the throbber, record history, set the location and
        	// finish. The remote geocode path leaves the throbber showing for the geocode callback
        	// to dismiss.
        	Thread t = new Thread(new Runnable()
        	{
        		public void run()
        		{
        			LocationUtil util = YPM.manager.getLocationUtil();
        			YPLocation loc;
        			
        			// Lookup order: ambiguous results from the last geocode, then the history
        			// database, then the autocomplete database; each step runs only when the one
        			// before it returned null.
        			if((loc = __getYPLocationFromAmbiguousEntries(where)) == null)
        		    {
        				if((loc = util.getYPLocationFromHistoryDB(LocationSetter.this, where)) == null)
        				{
        					if((loc = util.getYPLocationFromAutocompleteDB(LocationSetter.this, where)) == null)
        					{
        						LocationSetter.this.runOnUiThread(new Runnable()
        						{
        							public void run()
        							{
        		    					// The callback id is taken and advanced on the UI thread,
        		    					// the same thread that compares it in onGeocodeSuccess.
        		    					// The current location is passed along with the query.
        		    					m_currentCallbackId = m_callbackId;
        		    		        	m_callbackId++;
        		    		        	YPM.manager.getLocationUtil().geocode(where, YPM.manager.getYPLocation(), LocationSetter.this, m_currentCallbackId);
        							}
        						});
        					}
        					else
        					{
        						final YPLocation newLocation = loc;
        						LocationSetter.this.runOnUiThread(new Runnable()
        						{
        							public void run()
        							{
        								// dismiss throbber
        								__dismissThrobber();
        								
        								// make this the new location
        								RecordKeeper.getInstance().insertLocationInputToHistory(LocationSetter.this, newLocation);
        					            YPM.manager.setYPLocation(newLocation);
        					            finish();
        							}
        						});
        					}
        				}
        				else
        				{
        					final YPLocation newLocation = loc;
        					LocationSetter.this.runOnUiThread(new Runnable()
        					{
        						public void run()
        						{
        							// dismiss throbber
        							__dismissThrobber();
        							
        							// make this the new location
        							RecordKeeper.getInstance().insertLocationInputToHistory(LocationSetter.this, newLocation);
        				            YPM.manager.setYPLocation(newLocation);
        				            finish();
        						}
        					});
        				}
        		    }
        			else
        			{
        				final YPLocation newLocation = loc;
        				LocationSetter.this.runOnUiThread(new Runnable()
        				{
        					public void run()
        					{
        						// dismiss throbber
        						__dismissThrobber();
        						
        						// make this the new location
        						RecordKeeper.getInstance().insertLocationInputToHistory(LocationSetter.this, newLocation);
        			            YPM.manager.setYPLocation(newLocation);
        			            finish();
        					}
        				});
        			}
        		}
        	});
        	t.start();
        }
    }
    
    /*
     * This function gets the Ambiguous YPLocation whose address
     * corresponds directly to the string given.
     */
    private YPLocation __getYPLocationFromAmbiguousEntries(String address)
    {
    	// Returns the first earlier ambiguous result whose address equals the text, ignoring case,
    	// or null when the list is empty or nothing matches. For example, typing "springfield, il"
    	// picks an entry whose address is "Springfield, IL".
    	YPLocation retval = null;
		if (m_ambiguousLocations.size() > 0) {
			Iterator<YPLocation> iter = m_ambiguousLocations.iterator();
			while (iter.hasNext()) {
				YPLocation loc = (YPLocation) iter.next();
				if (address.equalsIgnoreCase(loc.getAddress())) {
					retval = loc;
					break;
				}
			}
		}

		return retval;
    }
    
    /*
     * This function hides the keyboard associated with the m_editText
     * EditText in the current context
     */
    private void __hideKeyboard()
    {
    	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // The window token of the edit text picks the window whose keyboard is hidden; this works
        // even when the keyboard is not showing.
        imm.hideSoftInputFromWindow(m_editText.getWindowToken(), 0);
    }
    
    /*
     * This function presents the keyboard if it is not on the screen 
     * based on the focus of m_editText in the current context
     */
    private void __showKeyboard()
    {
    	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard even when the system would not show it by itself.
        imm.showSoftInput(m_editText, InputMethodManager.SHOW_FORCED);
    }
    
    /*
     * Function to present an alert dialog denoting the calling activity
     * that the search string resulted in the location being ambiguous.
     */
    private void __showAmbiguousLocationAlert(String location)
    {
    	// Like every other alert helper, this closes any open alert and throbber first, so only
    	// one dialog is on screen.
    	__dismissAlert();
    	__dismissThrobber();
    	
    	m_alertType = AMBIGUOUS_LOCATION_ALERT;
        // Dialogs are built on the parent activity, so this activity must be running inside a
        // parent activity.
        m_alert     = new AlertDialog.Builder(this.getParent()).create();
        String title = getResources().getString(R.string.location_ambiguous_title);
        m_alert.setTitle(title);
        String format = getResources().getString(R.string.location_ambiguous_body);
        // The location_ambiguous_body format gets the user's query inserted, for example the text
        // that matched several places.
        String body = String.format(format, location);
        m_alert.setMessage(body);
        m_alert.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", this);
        m_alert.show(); 
    }
    
    /*
     * Function to present an alert dialog when an unexpected error
     * is encountered by the calling activity.
     */
    private void __showDefaultErrorAlert()
    {
    	__dismissAlert();
    	__dismissThrobber();
    	
    	m_alertType = DEFAULT_ALERT;
        m_alert     = new AlertDialog.Builder(this.getParent()).create();
        String title = getResources().getString(R.string.status_default_title);
        m_alert.setTitle(title);
        String body = getResources().getString(R.string.status_default_body);
        m_alert.setMessage(body);
        m_alert.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", this);
        m_alert.show(); 
    }

    private void __showLocationOffAlert()
    {
    	__dismissAlert();
    	__dismissThrobber();
    	
    	m_alertType = LOCATION_OFF_ALERT;
        m_alert     = new AlertDialog.Builder(this.getParent()).create();
        String title = getResources().getString(R.string.location_setting_off_title);
        m_alert.setTitle(title);
        String body = getResources().getString(R.string.location_setting_off_body);
        m_alert.setMessage(body);
        m_alert.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", this);
        m_alert.show(); 
    }
    
    private void __showTurnOnLocationSettingsAlert()
    {
    	__dismissAlert();
    	__dismissThrobber();
    	
    	m_alertType = LOCATION_SETTINGS_ALERT;
    	m_alert = new AlertDialog.Builder(this.getParent()).create();
    	m_alert.setTitle(getString(R.string.location_off_alert_title));
    	m_alert.setMessage(getString(R.string.location_off_alert_message));
    	m_alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.location_off_alert_btn_settings), this);
    	m_alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.location_off_alert_btn_manual), this);
    	m_alert.show();
    }

    private void __showUnknownLocationAlert()
    {
    	__dismissAlert();
    	__dismissThrobber();
    	
    	m_alertType = UNKNOWN_LOCATION_ALERT;
        m_alert     = new AlertDialog.Builder(this.getParent()).create();
        String title = getResources().getString(R.string.unknown_device_location_title);
        m_alert.setTitle(title);
        String body = getResources().getString(R.string.unknown_device_location_body);
        m_alert.setMessage(body);
        // "Try Again" makes onClick read the current location again; "OK" just closes the dialog.
        m_alert.setButton(DialogInterface.BUTTON_POSITIVE, "Try Again", this);
        m_alert.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", this);
        m_alert.show(); 
    }
    /*
     * Function to present an alert dialog denoting the calling activity
     * that the search string resulted in a failed geocode.
     */
    private void __showErrorAlert(String location)
    {
    	__dismissAlert();
    	__dismissThrobber();
    	
    	m_alertType = GEOCODE_FAIL_ALERT;
        m_alert     = new AlertDialog.Builder(this.getParent()).create();
        String title = getResources().getString(R.string.location_geocode_fail_title);
        m_alert.setTitle(title);
        String format = getResources().getString(R.string.location_geocode_fail_body);
        String body = String.format(format, location);
        m_alert.setMessage(body);
        m_alert.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", this);
        m_alert.show(); 
    }

    /*
     * Function to present an alert dialog denoting the calling activity
     * that the input string passed into the geolocation framework is empty.
     */
    private void __showEmptyStringAlert()
    {
    	__dismissAlert();
    	__dismissThrobber();
    	
    	m_alertType = EMPTY_STRING_ALERT;
        m_alert     = new AlertDialog.Builder(this.getParent()).create();
        String title = getResources().getString(R.string.location_setter_empty_string_title);
        m_alert.setTitle(title);
        String body = getResources().getString(R.string.location_setter_empty_string_body);
        m_alert.setMessage(body);
        m_alert.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", this);
        m_alert.show(); 
    }
    
    /*
     * This function dismisses any alert or throbber currently
     * shown and displays a new throbber.
     */
    private void __showThrobber()
    {
    	__dismissAlert();
    	__dismissThrobber();
    	m_throbber = new ProgressDialog(this.getParent());
    	m_throbber.setIndeterminate(true);
    	m_throbber.setMessage(getString(R.string.location_setter_throbber_message));
    	m_throbber.show();
    }
    
    /*
     * This method handles all dialog responses that require action from the activity.
     * It closes the active dialog and runs the appropriate task.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    	// The alert reference is cleared first, so a new alert shown below replaces it cleanly.
    	__dismissAlert();
    	
    	if(m_alertType == UNKNOWN_LOCATION_ALERT)
    	{
    		if(which == DialogInterface.BUTTON_POSITIVE)
    		{
    			YPLocation loc = YPM.manager.getLocationUtil().getCurrentLocation();
    			// On retry, a fix that is still unknown or stale shows the same alert again, and a
    			// good fix is accepted and ends the activity.
    			if (LocationUIHelper.isUnknownLocation(loc) || LocationUIHelper.isStaleLocation(loc)) 
    			{
    				__showUnknownLocationAlert();
    			}
    			else
    			{
    				RecordKeeper.getInstance().insertLocationInputToHistory(this, loc);
    				YPM.manager.setYPLocation(loc);
    				finish();
    			}
    		}  		
    	}
    	else if(m_alertType == LOCATION_SETTINGS_ALERT)
    	{
    		if(which == DialogInterface.BUTTON_POSITIVE)
    		{
    			// Opens the system location source settings through the manager activity for a
    			// result.
    			Intent intentIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    			YPM.manager.startActivityForResult(intentIntent, 11);
    		}
    	}
    }

    /*
     * This function handles the successful geocode of a location
     * and handles all the different cases for ambiguous results
     * and normal one-to-one YPLocation to YPLocations
     */
    @Override
    public void onGeocodeSuccess(YPLocation[] locations, int callbackId, String geocodeParam)
    {
    	// Answers whose id is not the latest request are dropped without touching the dialogs.
    	if(callbackId == m_currentCallbackId)
    	{
    		// dismiss throbber
    		__dismissThrobber();
    		
    		// A null or empty result array counts as a failed geocode and shows the query back in
    		// the error alert.
    		if(locations == null || locations.length == 0)
            {
                // there was an error
                __showErrorAlert(geocodeParam);
            }
            else
            {
            	// Exactly one match is accepted at once. Two or more replace the list with their
            	// addresses, in the same order as m_ambiguousLocations, so the user can tap one or
            	// type its exact address.
            	int adressParamNumFound = locations.length;
            	if (adressParamNumFound == 1) 
            	{
            		YPLocation newLoc = locations[0];
            		RecordKeeper.getInstance().insertLocationInputToHistory(this, newLoc);
            		YPM.manager.setYPLocation(newLoc);
            		finish();
            	}
            	else 
            	{
            		// ambiguous list of locations
            		m_ambiguousLocations.clear();
            		m_ambiguousAdapter.clear();
                
            		for (int i = 0; i < adressParamNumFound; i++) 
                	{
            			// list view is now only showing suggestions selected by user
            			m_ambiguousLocations.add(locations[i]);
            			m_ambiguousAdapter.add(locations[i].getAddress());
                	}
            		m_listView.setAdapter(m_ambiguousAdapter);
            		__showAmbiguousLocationAlert(geocodeParam);
            	}
            }   
    	}
    }

    /*
     * This function handles all different failed geocodes that proceed
     * from resolution request to geolocation framework.
     */
    @Override
    public void onGeocodeFailure(final int statusCode, final int callbackId, final String where)
    {
    	// Every failure shows the same generic alert, whatever the status code or callback id.
    	__showDefaultErrorAlert();
    }
    
    /*
     * Handles taps on autocomplete and ambiguous location entries.
     */
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list may wrap its adapter, for example when header or footer views are added, so it
		// is unwrapped before being compared by identity with the two known adapters.
		Adapter adapter = parent.getAdapter();
		if (adapter instanceof WrapperListAdapter)
			adapter = (Adapter) ((WrapperListAdapter) adapter)
					.getWrappedAdapter();
		YPLocation newLocation = null;
        if (adapter == m_ambiguousAdapter) {
        	// The position indexes m_ambiguousLocations directly because it was filled in the same
        	// order as the adapter.
        	newLocation = (YPLocation)m_ambiguousLocations.get(position);
        	newLocation.setStatus(1);
        } else if (adapter == m_cursorAdapter) {
			Cursor cursor = (Cursor) parent.getItemAtPosition(position);
			int nameIndex = cursor.getColumnIndex("name");
			int latIndex  = cursor.getColumnIndex("lat");
			int lonIndex  = cursor.getColumnIndex("lon");
			int zipIndex  = cursor.getColumnIndex("zip");
			// A "current location" row is handled as in __geocodeInput and finishes the activity
			// itself. newLocation stays null so the shared block below is skipped.
			if (cursor.getString(nameIndex).equalsIgnoreCase("current location")) {
				if (LocationUtil.isGeoLocationOn(this)) {
					YPLocation loc = YPM.manager.getLocationUtil().getCurrentLocation();
					if (LocationUIHelper.isUnknownLocation(loc)) {
						__showUnknownLocationAlert();
					} else {
						loc.setStatus(3);
						RecordKeeper.getInstance().insertLocationInputToHistory(this, loc);
						YPM.manager.setYPLocation(loc);
						finish();
					}
				} else {
					__showTurnOnLocationSettingsAlert();
				}
			} else {
				// build YPLocation object
				YPLocation yploc = new YPLocation(new Location("YP"));
				yploc.setStatus(1);
				// Coordinates are stored as strings in the cursor, and Double.parseDouble throws
				// NumberFormatException when a value is not numeric.
				yploc.setLatitude(Double.parseDouble(cursor.getString(latIndex)));
				yploc.setLongitude(Double.parseDouble(cursor.getString(lonIndex)));
				yploc.setAddress(cursor.getString(nameIndex));
				yploc.setZip(cursor.getString(zipIndex));
				newLocation = yploc;
            }
        }
        
        if(newLocation != null)
        {
        	// make this the new location
    		RecordKeeper.getInstance().insertLocationInputToHistory(this, newLocation);
            YPM.manager.setYPLocation(newLocation);
            finish();
        }
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only events that carry an Enter key code submit. IME actions that arrive with a null
		// event are ignored, and returning false lets the default processing continue.
		if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
			__geocodeInput();
		
		return false;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Any edit switches the list back from ambiguous results to suggestions, then filters them
		// by the new text.
		Adapter adapter = m_listView.getAdapter();
		if (adapter instanceof WrapperListAdapter)
			adapter = (Adapter) ((WrapperListAdapter) adapter)
					.getWrappedAdapter();
		if (adapter != m_cursorAdapter)
			m_listView.setAdapter(m_cursorAdapter);
		
		Filter f = m_cursorAdapter.getFilter();
        f.filter(s);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		switch (id)
		{
		// The header button submits the typed text, just like pressing Enter.
		case R.id.location_setter_header_button:
			__geocodeInput();
			break;
		default:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount)
	{}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// The keyboard is hidden as soon as the user starts dragging the list, so it does not
		// cover the results.
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
			__hideKeyboard();
	}
}
