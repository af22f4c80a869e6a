/*
 * Lets the user pick a search location and hands it back to the caller as the "location" extra of
 * a RESULT_OK intent, carrying through any "business" extra it was started with. Typed text feeds
 * the suggestion adapter's filter, and a Done action geocodes the text in the background. A single
 * match, or one whose name equals the input, is stored in the adapter's history and returned;
 * otherwise the list is swapped for the candidates. The device-location path uses the last known
 * fix or goes through a settings resolution and live updates. Numbered tasks run through
 * execBG/execUI, which all land in runTask.
 */
package com.pelnonix.android.ypmobile;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.pelnonix.android.libhelper.google.GoogleHelper;
import com.pelnonix.android.libhelper.google.IGoogleLocationListener;
import com.pelnonix.android.ypmobile.data.AutoSuggestLocation;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.exception.NoLocationException;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.GoogleGeoTask;
import com.pelnonix.android.ypmobile.util.AndroidPermissionManager;
import com.pelnonix.android.ypmobile.util.AutoSuggestLocationAdapter;
import com.pelnonix.android.ypmobile.util.GoogleUtil;
import com.pelnonix.android.ypmobile.util.IAndroidPermissionListener;
import com.pelnonix.android.ypmobile.util.LogUtil;
import com.pelnonix.android.ypmobile.util.UIUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationActivity extends YPMenuActivity implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener, IGoogleLocationListener
{
    /**
     * Geocoder results from the last Done search, each marked source 1; saved and restored across
     * recreation so the list of candidates can be rebuilt.
     */
    private Location[] m_locations;
	private ListView m_autosuggestList;
	private Filterable m_whereAdapter;
	private EditText mLocationSearchView;
	private ImageView mClearLocationText;
	private Toolbar mToolbar;
	final int DRAWABLE_RIGHT = 2;
	
	/**
	 * Shows the names of the ambiguous candidates; m_ambiguousLocations holds the matching
	 * Location at the same index, so a row position maps straight to its Location.
	 */
	private ArrayAdapter<String> m_ambiguousAdapter;
	private ArrayList<Location> m_ambiguousLocations;
	/**
	 * Text of the search box just before its latest change, set in beforeTextChanged and sent with
	 * the suggestion logging.
	 */
	private String m_userEnteredString;
	private GoogleHelper mGoogleHelper;
	/**
	 * First device fix that was turned into an app Location; once set, runTaskCurrentLocation
	 * returns it and later updates are ignored.
	 */
	private Location mLocation;
	private Context mContext=this;

    /**
     * Registered in onItemClick when a device location is needed but the permission is missing; a
     * grant resumes the current-location task (3).
     */
    IAndroidPermissionListener permissionListener = new IAndroidPermissionListener() {
        @Override
        public void permissionGrantedCallBack() {
            execBG(3);
        }

        @Override
        public void permissionDeniedCallBack() {
            Toast.makeText(mContext, getString(R.string.label_location_permission_off), Toast.LENGTH_SHORT).show();
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_location);

        // Permission is only requested when the session has no location yet and the user has not
        // already denied it.
        if(Data.appSession().getLocation() == null && !AndroidPermissionManager.isLocationPermissionDenied(this)){
            AndroidPermissionManager.isLocationPermissionEnabled(this);
        }
		m_whereAdapter = new AutoSuggestLocationAdapter(this);
		
		m_autosuggestList = (ListView) findViewById(R.id.activity_location_list);
		m_autosuggestList.setOnItemClickListener(LogClickListener.get(this));
		// Filtering on an empty string fills the list before any typing.
		m_whereAdapter.getFilter().filter("");
		
		m_autosuggestList.setAdapter((ListAdapter) m_whereAdapter);
		
		m_ambiguousAdapter = new ArrayAdapter<String>(this, R.layout.autocomplete_item);
		m_ambiguousLocations = new ArrayList<Location>();
		
		// On recreation the saved geocoder results come back as Parcelable[], so they are copied
		// into a Location[] and the list of candidates is rebuilt (task 4).
		if (savedInstanceState != null) {
			m_userEnteredString = savedInstanceState.getString("userEnteredString");
			Parcelable[] locations = savedInstanceState.getParcelableArray("locationsList");
			
			if (locations != null) {
				m_locations = new Location[locations.length];
				System.arraycopy(locations, 0, m_locations, 0, locations.length);
			}
			
			execUI(4);
		}
		
		mGoogleHelper = getGoogleHelper();
		mGoogleHelper.setGoogleLocationListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString("userEnteredString", m_userEnteredString);
		outState.putParcelableArray("locationsList", m_locations);
	}
	
	@Override
	protected void onStart() {
		// GoogleHelper's fused location client needs no connecting; onStop stops its updates, so
		// they only run while the screen is visible.
		
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		mGoogleHelper.removeLocationUpdates();
		
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The search box is inflated again on each resume, so the earlier one is removed first to
		// keep a single box in the toolbar.
		if ((mToolbar != null) && (mToolbar.getChildCount() > 0)) {
			mToolbar.removeAllViews();
		}
		
		mToolbar = getActionBarToolbar();
		
		enableToolbarBackButton();
		
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		Toolbar.LayoutParams lLayoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT);
		
		lLayoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.standard_margin);
		
		View lSearchBox = getLayoutInflater().inflate(R.layout.ac_search_box_view, null);
		
		mLocationSearchView = (EditText) lSearchBox.findViewById(R.id.searchbox_search_text);
		mLocationSearchView.setVisibility(View.VISIBLE);
		mLocationSearchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mLocationSearchView.setImeActionLabel("Done", EditorInfo.IME_ACTION_DONE);
		// Prefills the box with the current session location's name, so the filter in
		// afterTextChanged runs on that text.
		mLocationSearchView.setText(getLocation());
		mLocationSearchView.setSelectAllOnFocus(true);
		mLocationSearchView.addTextChangedListener(this);
		mLocationSearchView.setOnEditorActionListener(this);

		mClearLocationText = (ImageView) lSearchBox.findViewById(R.id.clearSearch);
		mClearLocationText.setVisibility(View.VISIBLE);
		mClearLocationText.setOnClickListener(this);
		
		lSearchBox.setLayoutParams(lLayoutParams);
		
		mToolbar.addView(lSearchBox);
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (v == mLocationSearchView) {
			String where = mLocationSearchView.getText().toString();

			if (where.length() > 0) {
				mLocationSearchView.setText(where);
				mLocationSearchView.setSelection(where.length());

				if (actionId == EditorInfo.IME_ACTION_DONE) {
					execBG(1);
				}
			} else {
				showErrorAlert("Want to change your location?", "Please enter one and we'll find you.");
			}
		}

		return (false);
	}
	
	/**
	 * Builds a display name for the session location: fullName when present; otherwise empty for
	 * source 0, or city and state formatted together. With no session location the result is
	 * empty; with no name, a nonzero source and no city or state it stays null.
	 */
	private String getLocation() {
		Location location = Data.appSession().getLocation();
		String name;
		
		if (location == null) {
			name = "";
		} else {
			name = location.fullName;
			
			if (name == null) {
				if (location.source == 0) {
					name = "";
				} else if ((location.city != null) || (location.state != null)) {
					String city = location.city;
					String state = location.state;
					
					name = UIUtil.formatAddress(null, city, state, null);
				}
			}
		}
		
		return (name);
	}

	/**
	 * Runs on the background task (1). The current-location label is never geocoded. Results are
	 * marked source 1 and stored before task 2 decides the outcome on the UI side.
	 * NoLocationException shows a network message; other failures are only printed.
	 */
	private void runTaskGeoLocation() {
		String where = mLocationSearchView.getText().toString();
		
		if (!where.equalsIgnoreCase(getString(R.string.label_current_location))){
			GoogleGeoTask task = new GoogleGeoTask(this);
			task.setAddress(where);
			
			try {
				Location[] result = task.execute();
				
				for (Location location : result) {
					location.source = 1;
				}
				
				m_locations = result;
				
				execUI(2);
			} catch (NoLocationException e) {
				showErrorAlert("Uh oh. Minor network issue.", "We couldn't complete your request. Please try again.");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void runTask(int i, Object...params) {
		try {
			switch(i) {
				case 1: runTaskGeoLocation(); break;
				case 2: runTaskUpdateUI(); break;
				case 3: runTaskCurrentLocation(); break;
				case 4: updateAutosuggestList(); break;
				default: super.runTask(i, params);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Without a cached location and with no last known fix, this asks for a location-settings
	 * check and stops; the resolution flow or a later update restarts this task once a fix is in
	 * mLocation.
	 */
	private void runTaskCurrentLocation() {
		if (mLocation == null) {
			android.location.Location location = mGoogleHelper.getLastLocation();
			
			if (location == null) {
				mGoogleHelper.checkLocationSettings(this);
				
				return;
			} else {
				mLocation = GoogleUtil.parseGoogleLocation(this, location);
			}
		}
		
		// Closes the dialog opened in onActivityResult after the settings resolution.
		hideLoadingDialog();
		
		setResultAndFinish(mLocation);
	}
	
	/**
	 * With no results, the message depends on whether the suggestion list holds more than one row.
	 * With several results, the one whose name equals the input after commas and whitespace are
	 * stripped, ignoring case, is chosen. For example, "austin,tx" and "Austin, TX" both reduce to
	 * "austintx". With no such match, the candidates are shown instead (task 4). A single result
	 * is always accepted.
	 */
	private void runTaskUpdateUI() {
        if (m_locations == null || m_locations.length == 0) {
			if (m_autosuggestList.getCount() > 1) {
				String where = mLocationSearchView.getText().toString();
				showErrorAlert(getString(R.string.location_no_results_title), String.format(getString(R.string.location_no_results_msg), where));
			} else {
			    showErrorAlert(getString(R.string.location_check_network));
            }

		} else {
			if (m_locations.length != 1) {
				Location location = null;
				String where = mLocationSearchView.getText().toString();
				String userEntered = where.replaceAll("[,\\s]", "");
				
				for (Location aLocation : m_locations) {
					String locationName = aLocation.fullName.replaceAll("[,\\s]", "");
					
					if (userEntered.equalsIgnoreCase(locationName)) {
						location = aLocation;
						break;
					}
				}
				
				if (location == null) {
					execUI(4);
					return;
				}
				
				JSONObject historyLocation = constructLocationJSONObject(location);
				AutoSuggestLocationAdapter asla = (AutoSuggestLocationAdapter)m_whereAdapter;
				asla.addLocationHistoryItem(historyLocation.toString());
				
				setResultAndFinish(location);
				
				return;
			} else {
				JSONObject historyLocation = constructLocationJSONObject(m_locations[0]);
				AutoSuggestLocationAdapter asla = (AutoSuggestLocationAdapter)m_whereAdapter;
				asla.addLocationHistoryItem(historyLocation.toString());
			}
			
			setResultAndFinish(m_locations[0]);
		}
	}
	
	private void updateAutosuggestList() {
		// The candidates replace the list only when it holds exactly one row.
		if (m_autosuggestList.getCount() == 1) {
			m_ambiguousLocations.clear();
			m_ambiguousAdapter.clear();

			for (int i = 0; i < m_locations.length; i++) {
				m_ambiguousLocations.add(m_locations[i]);
				m_ambiguousAdapter.add(m_locations[i].fullName);
			}
			
			m_autosuggestList.setAdapter(m_ambiguousAdapter);
		}
	}
	
	private void showErrorAlert(String alert) {
		showMessageDialog(alert);
	}

	private void showErrorAlert(String title, String message) {
		showMessageDialog(title, message);
	}
	
	/**
	 * Builds a history entry with the same keys as the suggestion entries in onItemClick. For
	 * latitude 34.05 and longitude -118.25 the centroid is "34.05,-118.25".
	 */
	private JSONObject constructLocationJSONObject(Location location) {
		String centroid = location.latitude + "," + location.longitude;
		String address = location.fullName;
		
		JSONObject historyLocation = new JSONObject();
		
		try {
			historyLocation.put("suggestion", address);
			historyLocation.put("centroid", centroid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return (historyLocation);
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Adapter adapter = adapterView.getAdapter();

		String text = null;
		boolean isHistoryLocation = false;
		AutoSuggestLocationAdapter asla = (AutoSuggestLocationAdapter)m_whereAdapter;
		
		if (adapter == m_ambiguousAdapter) {
			Location searchLocation = m_ambiguousLocations.get(position);
			JSONObject historyLocation = constructLocationJSONObject(searchLocation);
			asla.addLocationHistoryItem(historyLocation.toString());
			setResultAndFinish(searchLocation);
		} else {
			Object obj = adapterView.getItemAtPosition(position);
			AutoSuggestLocation item = null;
			
			if(obj instanceof AutoSuggestLocation) {
				item = (AutoSuggestLocation)obj;
				text = item.address;
			} else { //if location history item
				text = (String)obj;
				isHistoryLocation = true;
			}
	
			mLocationSearchView.setText(text);
			mLocationSearchView.setSelection(text.length());
			
			if(!text.equals(getString(R.string.label_current_location)) && item != null){
	        	try{
	        		JSONObject jsonObject = new JSONObject();       		
	                jsonObject.put("suggestion", item.address);
	                jsonObject.put("centroid", item.centroid);
	                asla.addLocationHistoryItem(jsonObject.toString());
	        	}
	        	catch(Exception ex){
	        		ex.printStackTrace();
	        	}
	        	setAppLocation(item);
			} else if (!AndroidPermissionManager.isLocationPermissionGranted(this)) {
                AndroidPermissionManager.isLocationPermissionEnabled(this);
                AndroidPermissionManager.permissionListener = permissionListener;
            } else {
                execBG(3);
            }
			
			// Collects the text of every row now in the suggestion adapter so the log records the
			// whole list, the chosen position and the chosen text. History picks are not logged.
			LinkedList<String> autoSuggestList = new LinkedList<>();
			AutoSuggestLocationAdapter locationAdapter = (AutoSuggestLocationAdapter)m_whereAdapter;
	        
			for (int i = 0; i < asla.getCount(); i++) {
				if (locationAdapter.getItem(i) instanceof AutoSuggestLocation) {
					AutoSuggestLocation loc = (AutoSuggestLocation)locationAdapter.getItem(i);
	        		autoSuggestList.add(loc.address);
	        	} else {
	        		autoSuggestList.add((String)locationAdapter.getItem(i));
	        	}
			}
	        
	        if (!isHistoryLocation) {
	        	Bundle ypcst = new Bundle();
	        	String value = LogUtil.getAutoSuggestForYpcstLogging(m_userEnteredString, autoSuggestList, position, text);
		
	        	ypcst.putString("type", "geosuggest");
	        	ypcst.putString("value", value);
	        	Log.ypcstAutosuggest(this, ypcst);
	        }
		}
	}
	
	/**
	 * The current-location label maps to the session location, and a null one means no result is
	 * returned. Otherwise the centroid is split into latitude and longitude, and the last two
	 * comma-separated parts of the address become city and state. For example, "Springfield, IL"
	 * gives city "Springfield" and state " IL", with its leading space kept. A parse failure is
	 * printed, and the partly filled location is still returned.
	 */
	private void setAppLocation(AutoSuggestLocation item) {
		Location location = new Location();
        String where = mLocationSearchView.getText().toString();
        
        if (where.equalsIgnoreCase(getString(R.string.label_current_location))) {
        	location = Data.appSession().getLocation();
        } else if (item != null) {
    		try {
    			String centroid = item.centroid;
            	String suggestion = item.address;
            	String latLng[] = centroid.split(",");
            	String cityState[] = suggestion.split(",");             	  
            	          	
            	location.latitude = Double.parseDouble(latLng[0]);          
            	location.longitude = Double.parseDouble(latLng[1]);
            	if (cityState.length > 1) {
            		location.city = cityState[cityState.length - 2];
            		location.state = cityState[cityState.length - 1];
            	}
            	location.accurate = false;
            	location.fullName = suggestion;
            	location.source = 1;
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        }
        
        if (location != null) {
        	setResultAndFinish(location);
        }
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		Filter filter = null;
			
		if(s.toString().equals("")){
			mClearLocationText.setVisibility(View.GONE);
		}
		else{
			mClearLocationText.setVisibility(View.VISIBLE);	
		}
		
		if (mLocationSearchView.getText().toString().trim().equals(s.toString()) && !mLocationSearchView.getText().toString().trim().equalsIgnoreCase(getString(R.string.label_current_location))) {
			filter = m_whereAdapter.getFilter();
		}
		
    	m_autosuggestList.setAdapter((ListAdapter) m_whereAdapter);
		
		if (filter != null) {
			filter.filter(s);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		m_userEnteredString = s.toString();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.clearSearch: mLocationSearchView.setText(""); mClearLocationText.setVisibility(View.GONE); break;
		}
	}
	
	private void setResultAndFinish(Location location) {
        Intent intent = new Intent();
		// The same key is used for both the typed and the device path, and any business that came
		// with the start intent is passed back too.
		intent.putExtra("location", (android.os.Parcelable) location);
		
		Business business = getIntent().getParcelableExtra("business");
		
		if (business != null) {
			intent.putExtra("business", business);
		}
        
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * 9003 is the request code onActivityResult checks to continue once the user accepts the
	 * settings change; if the resolution cannot be started, no location is returned.
	 */
	public void onGoogleLocationResolutionRequired(Status status) {
		try {
			status.startResolutionForResult(this, 9003);
		}
		catch (IntentSender.SendIntentException e) {
			// ignore
		}
	}

	public void onGoogleLocationResolutionSuccess(Status status) {
	}

	@Override
	public void onGoogleLocationUpdate(android.location.Location location) {
		if (mLocation == null) {
			mLocation = GoogleUtil.parseGoogleLocation(this, location);
			
			execBG(3);
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 9003) {
			// Accepting the settings change starts live updates under a loading dialog, which
			// runTaskCurrentLocation closes.
			if (resultCode == RESULT_OK) {
				showLoadingDialog();
				
				mGoogleHelper.startLocationUpdates();
			}
		}
	}
	
}
