package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.pelnonix.android.libhelper.google.GoogleHelper;
import com.pelnonix.android.libhelper.google.IGoogleLocationListener;
import com.pelnonix.android.ypmobile.data.AutoSuggestLocation;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen;
import com.pelnonix.android.ypmobile.intent.CouponSRPIntent;
import com.pelnonix.android.ypmobile.task.GoogleGeoTask;
import com.pelnonix.android.ypmobile.util.AutoSuggestLocationAdapter;
import com.pelnonix.android.ypmobile.util.CouponListAdapter;
import com.pelnonix.android.ypmobile.util.GoogleUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the text watcher, click, focus, item-click, editor-action and location
 * listener for both fields, so each callback checks which view or adapter fired.
 */
public class CouponSearchActivity extends YPMenuActivity implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener, IGoogleLocationListener
{
	private EditText m_whatField;
	/**
	 * Holds the full names of geocoded candidates in the same order as m_ambiguousLocations, so a
	 * clicked list position indexes both.
	 */
	private ArrayAdapter<String> m_ambiguousAdapter;
	private ArrayList<Location>  m_ambiguousLocations;
	/**
	 * Coupon search history shown while the what field has focus; onEditorAction casts it back to
	 * CouponListAdapter to add entries.
	 */
	private ListAdapter m_whatAdapter;
	private ListView m_autosuggestList;
	private EditText m_whereField;
	/**
	 * Typed as Filterable for filtering, but also cast to ListAdapter for the list and to
	 * AutoSuggestLocationAdapter to record history.
	 */
	private Filterable m_whereAdapter;
	/**
	 * True after the user picks a where suggestion or a candidate place; typing in the where field
	 * sets it back to false.
	 */
	private boolean m_isAutoSuggest;
	/**
	 * The picked suggestion that geoCodeLocation turns into a Location; null when a plain string
	 * item was picked.
	 */
	private AutoSuggestLocation m_locationObject;
	private ImageView mClearLocationText, mClearText;
	private boolean m_locationUserTyped;
	private boolean m_isCurrentLocation;
	/**
	 * Resolved location used for the search, either from the device or from geoCodeLocation; once
	 * set, new device updates are ignored.
	 */
	private Location m_location;
	/**
	 * True while the where text came from the session location, which is then reused without
	 * geocoding.
	 */
	private boolean m_isLocationFromHomePage;
	private Toolbar mToolbar;
	private GoogleHelper mGoogleHelper;
	/**
	 * Results of the last geocoding call, read by runTaskUpdateUI.
	 */
	private Location[] m_locations;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_coupon);
		m_whatAdapter = new CouponListAdapter(this);
		m_whereAdapter = new AutoSuggestLocationAdapter(this);
		m_autosuggestList = (ListView) findViewById(R.id.coup_srch_autocomplete_list);
		m_autosuggestList.setOnItemClickListener(this);
		m_ambiguousAdapter = new ArrayAdapter<String>(this, R.layout.autosuggest_dropdown_item);
		m_ambiguousLocations = new ArrayList<Location>();
		// Device location arrives through onGoogleLocationUpdate, and a needed settings change
		// through onGoogleLocationResolutionRequired.
		mGoogleHelper = getGoogleHelper();
		mGoogleHelper.setGoogleLocationListener(this);
		// Creates the what and where fields, so it must run before onResume calls setUpToolbarUI,
		// which uses them.
		setupToolbar();
	}

	@Override
	protected void onStart() {
		// The fused location client needs no connection; updates started here stop in onStop.
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Stops any updates started after a settings resolution, so no location arrives while the
		// screen is not visible.
		mGoogleHelper.removeLocationUpdates();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setUpToolbarUI();
	}

	private void setupToolbar() {
		if (mToolbar != null && mToolbar.getChildCount() > 0) mToolbar.removeAllViews(); //clear toolbar before adding the views to it
		mToolbar = getActionBarToolbar();
		mToolbar.setTag(R.id.tag_omniture, ToolbarLogScreen.SEARCH_INTERFACE); // setup interface for omniture
		enableToolbarBackButton();
		this.getSupportActionBar().setDisplayShowTitleEnabled(false);
		Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT);
		// Both fields and their clear buttons live in this inflated view, which is added to the
		// toolbar instead of a title.
		View searchBox = getLayoutInflater().inflate(R.layout.merged_search, null);
		m_whatField = (EditText) searchBox.findViewById(R.id.autosuggest_what);
		m_whatField.setVisibility(View.VISIBLE);
		m_whereField = (EditText) searchBox.findViewById(R.id.autosuggest_where);
		m_whereField.setVisibility(View.VISIBLE);
		mClearText = (ImageView) searchBox.findViewById(R.id.autosuggest_clear_button_what);
		mClearText.setOnClickListener(this);
		mClearLocationText = (ImageView) searchBox.findViewById(R.id.autosuggest_clear_button_where);
		mClearLocationText.setOnClickListener(this);
		searchBox.setLayoutParams(layoutParams);
		mToolbar.addView(searchBox);
	}

	/**
	 * Runs on every resume and attaches this activity as listener to both fields, then prefills
	 * them from the session.
	 */
	private void setUpToolbarUI() {
		//set focus on entire text for what field
		m_whatField.setSelectAllOnFocus(true);
		m_whatField.addTextChangedListener(this);
		m_whatField.setOnEditorActionListener(this);
		m_whatField.setOnFocusChangeListener(this);

		//set focus on entire text fof where field
		m_whereField.setSelectAllOnFocus(true);
		m_whereField.addTextChangedListener(this);
		m_whereField.setOnEditorActionListener(this);
		m_whereField.setOnFocusChangeListener(this);

		//set search terms
		if(Data.appSession().getLocation() != null) {
			String location = Data.appSession().getLocation().fullName;
			String searchTerm = Data.srpSession().getCouponLastSearchTerm();
			if(location != null) {
				setSearchTerms(searchTerm, location);
				// Set after the setText calls, which already fire afterTextChanged, so the watcher
				// cannot clear this flag.
				m_isLocationFromHomePage = true; //in this case the Data.appSession().getLocation() object is a valid geocoded location
			}
		}
	}

	/**
	 * A null argument leaves that field and its clear button as they were.
	 */
	private void setSearchTerms(String what, String where) {
		if (what != null) {
			m_whatField.setText(what);
			mClearText.setVisibility(View.VISIBLE);
		}
		if (where != null) {
			m_whereField.setText(where);
			mClearLocationText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
		// Clearing a field also hides its clear button and moves focus there, so the next typing
		// lands in the emptied field.
		switch(view.getId()) {
			//search text field clear
			case R.id.autosuggest_clear_button_what:
				m_whatField.setText("");
				m_whatField.requestFocus();
				mClearText.setVisibility(View.GONE);
				break;
			//location text field clear
			case R.id.autosuggest_clear_button_where:
				m_whereField.setText("");
				m_whereField.requestFocus();
				mClearLocationText.setVisibility(View.GONE);
				break;
		}
	}

	@Override
	public void onFocusChange(View view, boolean b) {
		// Only gaining focus matters; the list switches to the suggestions for the focused field.
		if(b == true) {
			Filter whereFilter = null;
			CharSequence whereFilterValue = null;

			switch (view.getId()) {
				case R.id.autosuggest_what:
					if(m_whatAdapter != null) {
						m_autosuggestList.setAdapter((ListAdapter) m_whatAdapter);
					}
					break;
				case R.id.autosuggest_where:
					// The where suggestions are refiltered with the field's current text, so they
					// match before any new typing.
					m_autosuggestList.setAdapter((ListAdapter) m_whereAdapter);
					if(m_whatAdapter != null) whereFilter = m_whereAdapter.getFilter();
					whereFilterValue = m_whereField.getText();
					break;
			}
			if (whereFilter != null && whereFilterValue != null) {
				whereFilter.filter(whereFilterValue);
			}
		}
	}

	@Override
	public void afterTextChanged(Editable arg0) {
		Filter whereFilter = null;

		// Each clear button is shown only while its field has text; this runs for changes in
		// either field.
		if(!TextUtils.isEmpty(m_whatField.getText())) {
			mClearText.setVisibility(View.VISIBLE);
		} else {
			mClearText.setVisibility(View.GONE);
		}

		if(!TextUtils.isEmpty(m_whereField.getText())) {
			mClearLocationText.setVisibility(View.VISIBLE);
		} else {
			mClearLocationText.setVisibility(View.GONE);
		}

		// Both fields share this watcher. Only typing in the where field marks the location as
		// typed and drops the home-page location and any earlier pick, so the text is geocoded later.
		if (m_whereField.hasFocus()) {
			m_locationUserTyped = true;
			m_isLocationFromHomePage = false;
			m_isAutoSuggest = false;
			whereFilter = m_whereAdapter.getFilter();
			m_autosuggestList.setAdapter((ListAdapter) m_whereAdapter);
		}
		if (whereFilter != null) {
			whereFilter.filter(arg0);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
	{
	}
	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
	{
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	{
		// A search starts only on a key event with ENTER and both fields non-empty; editor actions
		// with a null event do nothing.
		if (v == m_whatField)
		{
			if (m_whereField.getText().length() == 0)
			{
				showErrorAlert("Want to change your location?", "Please enter one and we'll find you.");
				return true;
			}
			// ENTER key was hit
			else if (m_whatField.getText().length()!= 0 && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) 
			{
				// Records the term in coupon history and as the session's last coupon term before
				// searching; the where field records nothing here.
				CouponListAdapter cla = (CouponListAdapter) m_whatAdapter;
				cla.addCouponHistoryItem(m_whatField.getText().toString().trim());
				Data.srpSession().setCouponLastSearchTerm(m_whatField.getText().toString().trim());
				performCouponSearch(m_whatField.getText().toString(), m_whereField.getText().toString());
			}
		}
		else if (v == m_whereField)
		{
			if (m_whatField.getText().length() == 0)
			{
				showErrorAlert("We need a what!", "Give us something to look for.");
				return true;
			}
			// ENTER key was hit
			else if(m_whereField.getText().length() != 0 && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) 
			{
				performCouponSearch(m_whatField.getText().toString(), m_whereField.getText().toString());
			}
		}
		// Returning false leaves the action to default handling; the alert cases return true to
		// consume it.
		return false;
	}
	private void showErrorAlert(String error)
	{
		showMessageDialog(error);
	}
	private void showErrorAlert(String title, String message)
	{
		showMessageDialog(title, message);
	}
	private void showAmbiguousLocationAlert(String searchTerm)
	{
		// Focus goes back to the where field, whose list runTaskUpdateUI then fills with the
		// candidates.
		showErrorAlert(getString(R.string.CartoAmbiguousTitle), String.format(getString(R.string.CartoAmbiguousMsg) , searchTerm));
		m_whereField.requestFocus();
	}

	/**
	 * Maps operation ids to steps: 1 geocodes the typed where text, 2 acts on the result, 3
	 * resolves the device location; the same ids are passed to execBG and execUI in this class.
	 */
	@Override
	public void runTask(int p_operationId, Object... p_params)
	{
		try{
			switch (p_operationId)
			{
				case 1:
					runTaskGeoLocation();
					break;
				case 2:
					runTaskUpdateUI();
					break;
				case 3:
					runTaskCurrentLocation();
					break;
				default:
					break;
			}
		}catch(Exception e) {
			// Any exception from a step is printed and that step simply ends, leaving the screen
			// as it was.
			e.printStackTrace();
		}
	}

	/**
	 * With no cached location and no last known device fix, it asks for a settings check and
	 * returns; the location then comes later through onActivityResult and onGoogleLocationUpdate,
	 * which runs this step again.
	 */
	private void runTaskCurrentLocation() {
		if(m_location == null) {
			android.location.Location lastLocation = mGoogleHelper.getLastLocation();
			if(lastLocation == null) {
				mGoogleHelper.checkLocationSettings(this);
				return;
			}
			m_location = GoogleUtil.parseGoogleLocation(this, lastLocation);
		}
		// Reaching here means m_location is set, so the loading dialog shown for the settings path
		// is hidden and the result step runs.
		hideLoadingDialog();
		execUI(2);
	}

	/**
	 * Reads m_isCurrentLocation, m_location and m_locations set by the earlier steps.
	 */
	private void runTaskUpdateUI()
	{
		String what = m_whatField.getText().toString().trim();

		// The current-location path takes priority over any geocoding results left in m_locations.
		if(m_isCurrentLocation && m_location != null) {
			Data.appSession().setLocation(m_location);
			CouponSRPIntent i = new CouponSRPIntent(this);
			i.setSearchTerm(what);
			this.startActivity(i);
			finish();
		}
		else if ((m_locations != null) && (m_locations.length != 0))
		{
			// One match is taken as the answer and saved to location history; with several, the
			// user picks from the list.
			int size=m_locations.length;
			if (size == 1)
			{
				Data.appSession().setLocation(m_locations[0]);
				JSONObject objSetLocation = constructLocationJSONObject(m_locations[0]);
				AutoSuggestLocationAdapter asla = (AutoSuggestLocationAdapter) m_whereAdapter;
				asla.addLocationHistoryItem(objSetLocation.toString());
				if (m_locations[0] != null)
				{
					Data.appSession().setLocation(m_locations[0]);
					CouponSRPIntent i = new CouponSRPIntent(this);
					i.setSearchTerm(what);
					this.startActivity(i);
				}
				finish();
			}
			else
			{
				// Only sizes above one reach this branch, since an empty array fails the outer
				// check.
				String searchTerm = m_whereField.getText().toString();
				showAmbiguousLocationAlert(searchTerm);
				if (size > 1)
				{
					m_ambiguousLocations.clear();
					m_ambiguousAdapter.clear();
					for(int i=0; i<size; i++)
					{
						m_ambiguousLocations.add(m_locations[i]);
						m_ambiguousAdapter.add(m_locations[i].fullName);
					}
					m_autosuggestList.setAdapter(m_ambiguousAdapter);
				}
			}
		}
		else
		{
			// Reached when geocoding returned null or no places.
			showErrorAlert(getString(R.string.whereLoc));
		}
	}

	/*************************************************************************
	 * Create a JSON history record (suggestion and centroid) for a location
	 * @param location Location to record
	 * @return the JSON record
	 ************************************************************************/
	private JSONObject constructLocationJSONObject(Location location)
	{
		// The centroid is latitude and longitude joined by a comma, e.g. 34.1 and -118.2 give
		// "34.1,-118.2"; geoCodeLocation splits it back on the comma.
		String centroid=""+ location.latitude + "," + location.longitude;
		String suggestion = location.fullName;
		JSONObject objSetLocation= new JSONObject();
		try
		{
			objSetLocation.put("suggestion", suggestion);
			objSetLocation.put("centroid", centroid);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return objSetLocation;
	}
	/**
	 * Runs as background operation 1.
	 */
	private void runTaskGeoLocation()
	{
		String location = m_whereField.getText().toString();
		// The where text is compared case-insensitively with the current-location string; only
		// other text is sent to the geocoder.
		if (!location.equalsIgnoreCase(getString(R.string.currenLoc)))
		{
			GoogleGeoTask oTask = new GoogleGeoTask(this); // Run background task
			oTask.setAddress(location);
			try {
				// If execute throws, m_locations keeps its earlier value and the result step does
				// not run.
				m_locations = oTask.execute();
				execUI(2);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
		{
			m_isCurrentLocation = true;
			execBG(3);
		}
	}
	/**
	 * The adapter attached to the list tells which kind of item was clicked.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		String searchTerm;
		Adapter selectedAdapter = parent.getAdapter();

		if (selectedAdapter == m_whatAdapter)
		{
			// Moves the cursor to the end of the picked coupon term and stores it as the last
			// coupon term.
			String suggestion = (String) parent.getItemAtPosition(position);
			m_whatField.setText(suggestion);
			m_whatField.setSelection(suggestion.length());
			Data.srpSession().setCouponLastSearchTerm(suggestion);
		}
		if (selectedAdapter == m_whereAdapter)
		{
			Object selectedItem = parent.getItemAtPosition(position);
			AutoSuggestLocation loc = null;
			m_locationUserTyped = false;

			if (selectedItem instanceof AutoSuggestLocation)
			{
				loc = (AutoSuggestLocation) selectedItem;
				searchTerm = loc.address;
			}
			else
			{
				searchTerm = (String) selectedItem;
			}

			// A plain string item leaves loc null, so it is treated like the current-location
			// entry.
			if (searchTerm.equals(getString(R.string.currenLoc)) || loc==null)
			{
				m_isCurrentLocation = true;
			}
			else
			{
				try {
					JSONObject objSetLocation = new JSONObject();
					objSetLocation.put("suggestion", loc.address);
					objSetLocation.put("centroid", loc.centroid);
					AutoSuggestLocationAdapter asla = (AutoSuggestLocationAdapter) m_whereAdapter;
					asla.addLocationHistoryItem(objSetLocation.toString()); 
				} catch (Exception e) {
					e.printStackTrace();
				}
				m_isCurrentLocation = false;
			}
			
			// setText fires afterTextChanged, which clears m_isAutoSuggest when the where field
			// has focus, so the flags are set after it.
			m_whereField.setText(searchTerm);
			m_isAutoSuggest = true;
			m_whereField.setSelection(searchTerm.length());
			m_locationObject = loc;
			m_isLocationFromHomePage = false;
		}
		else if (selectedAdapter == m_ambiguousAdapter)
		{
			m_isLocationFromHomePage = false;
			// The position indexes m_ambiguousLocations because both lists were filled in the same
			// loop.
			Location itemLocation = m_ambiguousLocations.get(position);
			m_whereField.setText(itemLocation.fullName);
			m_isAutoSuggest = true;
			m_whereField.setSelection(itemLocation.fullName.length());
			AutoSuggestLocationAdapter asla = (AutoSuggestLocationAdapter)m_whereAdapter;
			JSONObject locRecord = constructLocationJSONObject(itemLocation);
			// The picked candidate is turned into a suggestion record, so geoCodeLocation can use
			// it like an autosuggest pick.
			m_locationObject = AutoSuggestLocation.Companion.parse(locRecord);
			asla.addLocationHistoryItem(locRecord.toString());
		}
	}
	private void performCouponSearch(String what, String where)
	{
		// A picked suggestion or the home-page location is used directly; only typed text goes to
		// background geocoding, and if no flag applies no search starts.
		if ((where != null && m_isAutoSuggest) || m_isLocationFromHomePage)
		{
			geoCodeLocation(m_locationObject); //Builds the location from the selected auto suggest item
		}
		else if (m_locationUserTyped && !m_isAutoSuggest)
		{
			execBG(1);  //run google geocoding api as background task to search for location
		}
	}

	/**************************************************************************
	 * Resolves the where field into a location and starts the coupon search
	 * @param loc selected auto suggest location, may be null
	 *************************************************************************/
	private void geoCodeLocation(AutoSuggestLocation loc)
	{
		// Needs a non-empty where field; the chosen branch fills locFromGeocoding, which becomes
		// m_location.
		String location = m_whereField.getText().toString();
		String what = m_whatField.getText().toString();
		Location locFromGeocoding = new Location();
		if (location.length() == 0)
		{
			showErrorAlert("Want to change your location?", "Please enter one and we'll find you.");
		}
		else
		{
			// The home-page location comes first, so a prefilled where text is not geocoded again.
			if (m_isLocationFromHomePage) {
				locFromGeocoding = Data.appSession().getLocation();
			}
			else if (location.equalsIgnoreCase(getString(R.string.currenLoc)))
			{
				// Starts operation 3 in the background; if m_location is still null here, the
				// search below does not start and the background step finishes it.
				execBG(3);
				locFromGeocoding = m_location;
			}
			else if(loc != null)
			{
				try{
					String locString = loc.centroid;
					String fullName = loc.address;
					// The centroid is "lat,long", as built in constructLocationJSONObject. City
					// and state are the last two comma-separated parts of the address, not
					// trimmed: "Glendale, CA" gives "Glendale" and " CA"; a one-part address
					// leaves them unset. Parse failures are logged and the search still starts
					// with the fields set so far.
					String[] latLongs = locString.split(",");
					String[] cityState = fullName.split(",");
					locFromGeocoding.latitude = Double.parseDouble(latLongs[0]);
					locFromGeocoding.longitude = Double.parseDouble(latLongs[1]);
					if (cityState.length > 1) {
						locFromGeocoding.city = cityState[cityState.length-2];
						locFromGeocoding.state = cityState[cityState.length-1];
					}
					locFromGeocoding.accurate =false;
					locFromGeocoding.fullName = fullName;
					locFromGeocoding.source = 3;
				}catch (Exception e) {
					e.printStackTrace();
				}
			}

			// When neither branch applies the newly constructed Location is stored as it is and
			// the search starts with it.
			m_location = locFromGeocoding;
			if (m_location != null)
			{
				Data.appSession().setLocation(m_location);
				CouponSRPIntent i = new CouponSRPIntent(this);
				i.setSearchTerm(what);
				this.startActivity(i);
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 9003 is the request code passed to startResolutionForResult below; after the user
		// accepts, updates start and the first one arrives in onGoogleLocationUpdate.
		if (requestCode == 9003 && resultCode == Activity.RESULT_OK) {
			// The application settings updated correctly. Update location now.
			showLoadingDialog();
			mGoogleHelper.startLocationUpdates();
		}
	}

	public void onGoogleLocationResolutionRequired(Status status) {
		try {
			// Shows the system prompt to change location settings; its answer comes back in
			// onActivityResult.
			status.startResolutionForResult(this, 9003);
		} catch (IntentSender.SendIntentException ise) {
			// ignore
		}
	}

	public void onGoogleLocationResolutionSuccess(Status status) {
	}

	@Override
	public void onGoogleLocationUpdate(android.location.Location location) {
		// Only the first update is used while no location is known; operation 3 then finds
		// m_location set and goes on to the result step.
		if(m_location == null) {
			m_location = GoogleUtil.parseGoogleLocation(this, location);
			execBG(3);
		}
	}
}
