/*
 * Shows the detail screen for one gas station, read from the launching intent under "biz", along
 * with its price ranking under "ranking". The screen holds the name, address, a call button, a
 * directions button, fuel price rows, a small preview map and a distance/time line. On first
 * creation a task fetches directions and stores the result in the shared MIP session; the session
 * then notifies this activity, which reads the result back and fills the distance text. The
 * session result outlives a recreation because onSaveInstanceState sets a flag that keeps
 * onDestroy from clearing it. Tapping the map or its pin opens the full map screen with the
 * station and the current directions.
 */
package com.pelnonix.android.ypmobile.mip;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelnonix.android.task.DialogTask;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPMenuActivity;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.DirectionsData;
import com.pelnonix.android.ypmobile.data.GasPricesRanking;
import com.pelnonix.android.ypmobile.data.GasStation;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.YPUserAction;
import com.pelnonix.android.ypmobile.data.session.MIPSession;
import com.pelnonix.android.ypmobile.dialog.RateTheAppDialog;
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen;
import com.pelnonix.android.ypmobile.intent.DirectionsIntent;
import com.pelnonix.android.ypmobile.intent.GasMIPMapIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.task.DirectionsTask;
import com.pelnonix.android.ypmobile.util.AndroidPermissionManager;
import com.pelnonix.android.ypmobile.util.BuildUtil;
import com.pelnonix.android.ypmobile.util.RateMeDialogUtil;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.view.GasMIPListItem;

public class GasMIPActivity extends YPMenuActivity implements View.OnClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback, Session.Listener {
    /**
     * Ids passed to execBG and execUI and dispatched in runTask: 800 fetches directions, 801
     * refreshes the distance text from the session, and 810 shows the rate-the-app dialog.
     */
    private final int TASK_DOWNLOAD_DIRECTIONS = 800;
    private final int TASK_DIRECTIONS_DOWNLOADED = 801;
    private final int TASK_RATEME_POPUP = 810;

	private GasStation m_station;
	private GasPricesRanking m_ranking;
	private DirectionsData m_directions;
	private GoogleMap m_map;
	/**
	 * Set only in onSaveInstanceState; when true, onDestroy leaves the session's directions in
	 * place so the recreated activity can show them without downloading again.
	 */
	private boolean m_bRetainData;

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.gas_mip);
        
        // Registered before the download starts below so that the session change announcing the
        // new directions reaches onSessionChanged; it is removed again in onDestroy.
        Data.mipSession().addListener(this);
        
        Intent intent = getIntent();
        
        m_station = intent.getParcelableExtra("biz");
        m_ranking = intent.getParcelableExtra("ranking");
        
        setupContent();
        
        // download directions on first creation, otherwise reuse the session result
        if (savedInstanceState == null) {
        	execBG(TASK_DOWNLOAD_DIRECTIONS);
        }
        else {
        	// Relies on the result still being in the session, because m_bRetainData stopped the
        	// previous instance's onDestroy from clearing it.
        	updateDirections();
        }
        
		// Also called from onResume; the null check on m_map inside it stops a map that is already
		// ready from being requested again.
		setUpMapIfNeeded();
    }

	@Override
	public void onResume() {
		super.onResume();

        setUpMapIfNeeded();

        // The dialog runs through execBG and runTaskRatemePopup, which skips it if a dialog is
        // already in the foreground.
        if (RateMeDialogUtil.showRateMeDialog())
			execBG(TASK_RATEME_POPUP);

        // set up toolbar
        Toolbar toolbar = getActionBarToolbar();
        toolbar.setTitle(getString(R.string.detail));
        toolbar.setTag(R.id.tag_enum, ToolbarLogScreen.MIP_GAS_DETAIL);
        enableToolbarBackButton();
	}

    @Override
    public void onDestroy() {
    	Data.mipSession().removeListener(this);
        if (! m_bRetainData) {
        	// When no state was saved, the session directions are dropped; after a save they are
        	// kept for the new instance.
        	Data.mipSession().setDirectionsResult(null);
        }
        super.onDestroy();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// When onSaveInstanceState is called at all, it comes before onDestroy, so this flag
		// decides whether onDestroy clears the session result.
		m_bRetainData = true;
		super.onSaveInstanceState(outState);
	}

	/**
	 * Fills the static views from m_station and m_ranking, so it must run after setContentView and
	 * after both extras are read, since every lookup and formatter uses them.
	 */
	private void setupContent() {
		// adjust top margins
		ViewUtil.adjustTextViewMargins(findViewById(R.id.container));
		
		// set display name
		TextView tv = (TextView)findViewById(R.id.name);
		tv.setText(UIUtil.formatGasStationDisplayName(m_station));
		
		// set address
		String addr = UIUtil.formatGasAddress(m_station);
		tv = (TextView)findViewById(R.id.address);
		tv.setText(addr);
		
		// telephone button
		Button tel = (Button)findViewById(R.id.biz_biz);
        // Without a phone number the call button is hidden and the info row is shrunk to 43dp,
        // converted to pixels for this display.
        if (m_station.phone==null || m_station.phone.isEmpty()) {        
    		tel.setVisibility(View.GONE);

    		// reduce the info row height
    		LinearLayout tv2 = (LinearLayout)findViewById(R.id.info_container);
    		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)tv2.getLayoutParams();
    		layoutParams.height = ViewUtil.convertDp(43, this);
        }
        else {
	        String phone = UIUtil.formatPhoneNumber(m_station.phone);
	        // For example, a formatted "(555)123-4567" is 13 characters with ')' at index 4, so it
	        // becomes "(555) 123-4567"; any other shape is shown exactly as returned.
	        if (phone.length() == 13 && phone.charAt(4) == ')') { // format (XXX)XXX-XXXX as (XXX) XXX-XXXX
	        	StringBuilder sb = new StringBuilder();
	        	sb.append(phone, 0, 5);
	        	sb.append(" ");
	        	sb.append(phone, 5, 13);
	        	phone = sb.toString();
	        }
	        tel.setText("CALL  " + phone);
	        // On devices without telephony the button stays visible but is disabled, greyed and
	        // given the disabled call icon, and it gets no click listener, so onClick never sees
	        // it.
	        if (! AppUtil.isTelephonyServiceEnabled(this)) {
	        	tel.setEnabled(false);
	        	tel.setTextColor(Color.LTGRAY);
	            Drawable top = getResources().getDrawable(R.drawable.call_disabled);
	        	tel.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);
	        }
	        else {
	        	tel.setOnClickListener(this);
	        }
        }
		
		// directions button
		View btn = findViewById(R.id.biz_directions);
		btn.setOnClickListener(this);

		// show prices
		GasMIPListItem v0 = (GasMIPListItem)findViewById(R.id.regular);
		// Row visibility is read below after these setData calls, so all four must run first.
		v0.setData(m_ranking, m_station, "regular");

		GasMIPListItem v1 = (GasMIPListItem)findViewById(R.id.midgrade);
		v1.setData(m_ranking, m_station, "midgrade");

		GasMIPListItem v2 = (GasMIPListItem)findViewById(R.id.premium);
		v2.setData(m_ranking, m_station, "premium");

		GasMIPListItem v3 = (GasMIPListItem)findViewById(R.id.diesel);
		v3.setData(m_ranking, m_station, "diesel");

		// Only the first visible row, in the order regular, midgrade, premium, diesel, gets the
		// reduced top margin; if no row is visible nothing changes.
		if (v0.getVisibility() == View.VISIBLE)
			v0.reduceTopMargin(this);
		else if (v1.getVisibility() == View.VISIBLE)
			v1.reduceTopMargin(this);
		else if (v2.getVisibility() == View.VISIBLE)
			v2.reduceTopMargin(this);
		else if (v3.getVisibility() == View.VISIBLE)
			v3.reduceTopMargin(this);
		
		// Mirrors the check above: only the last visible row loses its bottom divider. For
		// example, with diesel hidden and premium shown, premium's divider is removed.
		if (v3.getVisibility() == View.VISIBLE)
			v3.removeBottomDivider();
		else if (v2.getVisibility() == View.VISIBLE)
			v2.removeBottomDivider();
		else if (v1.getVisibility() == View.VISIBLE)
			v1.removeBottomDivider();
		else if (v0.getVisibility() == View.VISIBLE)
			v0.removeBottomDivider();
	}

	/**
	 * Stores the session result in m_directions even when it belongs to another location, and
	 * onMapClicked forwards that value; the distance line stays hidden unless the result exists
	 * and matches this station's coordinates.
	 */
	private void updateDirections() {
		// get directions from session, and update UI
		m_directions = Data.mipSession().getDirectionsResult();
		if (m_directions != null && m_directions.isSameLocation(m_station.latitude, m_station.longitude)) {
			// For example, distance 2.34 and drivingTime 750 give "2.3 mi - 12 min"; the time uses
			// integer division by 60, so it is truncated, not rounded.
			String distime = String.format("%.1f mi - %d min", m_directions.distance, m_directions.drivingTime / 60);
			TextView tv = (TextView) findViewById(R.id.distime);
			tv.setText(distime);
			tv.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shows the rate-the-app dialog unless one is already in the foreground, then records the
	 * answer. Positive opens the store page for this package and logs a rating, negative logs a
	 * refusal, and any other result logs a maybe-later; exceptions are printed and swallowed.
	 */
	protected void runTaskRatemePopup(Object... args) {
    	DialogTask dt = new DialogTask(this);
		if (!dt.isDialogInForeground()) {
			try {
				dt.setDialog(RateTheAppDialog.class);

			  int clickId = dt.execute();
                if (clickId == DialogInterface.BUTTON_POSITIVE) {
                    startActivity(BuildUtil.getStoreIntent(this, getPackageName()));
                    Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionRatedTheApp, false, false);
                }
                else if (clickId == DialogInterface.BUTTON_NEGATIVE) {
                    Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionRefusedToRate, false, false);
                }
                else {
                    Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionMayRateLater, false, false);
                }
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

/*
 * Tasks and Session.Listener implementation
 */
	public void runTask(int taskId, Object... params) {
		// The download case needs a current location; with none, nothing is fetched and the
		// distance line stays hidden. The result is only written to the session here, and the UI
		// updates when that write comes back through onSessionChanged.
		switch (taskId) {
		case TASK_DOWNLOAD_DIRECTIONS:
			Location location = Data.appSession().getLocation();
			if (location != null) {
				DirectionsTask t = new DirectionsTask(this);
				t.setStartLocation(location.latitude, location.longitude);
				t.setEndLocation(m_station.latitude, m_station.longitude);
				try {
					DirectionsData dd = t.execute();
					Data.mipSession().setDirectionsResult(dd);
				} catch (Exception e) {
					// On failure nothing is written to the session, so no refresh is triggered.
					e.printStackTrace();
				}
			}
			break;
		case TASK_DIRECTIONS_DOWNLOADED:
			updateDirections();
			break;
		case TASK_RATEME_POPUP:
			runTaskRatemePopup(params);
			break;
		}
	}

	public void onSessionChanged(Session session, String key) {
		// Reacts only to the MIP session's directions key and routes the refresh through execUI
		// instead of touching views directly.
		if (session instanceof MIPSession) {
			if (MIPSession.DIRECTIONS.equals(key))
				execUI(TASK_DIRECTIONS_DOWNLOADED);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Sets up the small preview map with gestures and zoom controls turned off, leaving taps
		// as the only interaction. The user's location is shown only when location permission is
		// granted, and a single orange pin marks the station.
		m_map = googleMap;
		if (m_map != null) {
			m_map.setOnMarkerClickListener(this);
			m_map.setOnMapClickListener(this);

			if (AndroidPermissionManager.isLocationPermissionGranted(this)){
				m_map.setMyLocationEnabled(true);
				m_map.getUiSettings().setMyLocationButtonEnabled(false);
			}
			m_map.getUiSettings().setZoomControlsEnabled(false);
			m_map.getUiSettings().setAllGesturesEnabled(false);

			// set marker on map
			LatLng latlng = new LatLng(m_station.latitude, m_station.longitude);
			m_map.addMarker(new MarkerOptions()
								.position(latlng)
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_orange))
								.visible(true));

			// move to zoomed view focusing this business
			if (Data.appSession().getLocation() == null) {
				m_map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15));
			}
			else {
				m_map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 13));
			}
		}
	}
	private void setUpMapIfNeeded() {
		// getMapAsync calls back onMapReady, which sets m_map; until that happens, each call
		// requests the map again.
		if (m_map == null) {
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			mapFragment.getMapAsync(this);
		}
	}

	@Override
	public void onMapClick(LatLng latLng) {
		onMapClicked();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		onMapClicked();
		// Returning true consumes the tap so the map does not apply its default marker behaviour.
		return true;
	}

	/**
	 * Opens the full map screen with the station and whatever m_directions holds, which is null if
	 * updateDirections has not yet run.
	 */
	private void onMapClicked() {
		// switch to full size map view
		GasMIPMapIntent intent = new GasMIPMapIntent(this);
		intent.setStation(m_station);
		intent.setDirections(m_directions);
		startActivity(intent);
		logMapClick(); // Analytics call
	}

/*
 * OnClickListener implementation
 */
	public void onClick(View view) {
		// Each case logs its analytics before starting the next screen.
		switch (view.getId()) {
		case R.id.biz_directions:
			if (m_station != null) {
				logDirectionsButtonClick(); // Analytics call
				startActivity(new DirectionsIntent(this, m_station));
			}
			break;
		case R.id.biz_biz:
			// Only null is checked here because setupContent hides the button for an empty number,
			// so an empty string cannot reach this case.
			if (m_station.phone != null) {
				logCallButtonClick();  // Analytics call
				startActivity(AppUtil.getPhoneCallIntent(m_station.phone));
				Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionCalledBusiness, true, false);
			}
			break;
		}
	}

/*
 * Analytics
 */
	private void logCallButtonClick() {
		// Sends the call click to both analytics logs with the same link code; the directions and
		// map log methods differ only in that code and the event name.
		Bundle params = new Bundle();
		params.putString("prop6", "528");
		params.putString("eVar6", "528");
		params.putString("prop8", "MIP_gas_detail");
		params.putString("eVar8", "MIP_gas_detail");
		params.putString("events", "event20");
		Log.admsClick(this, params);

		Bundle ycst = new Bundle();
		ycst.putString("linkType", "528");
		Log.ypcstClick(this, ycst);
	}

	private void logDirectionsButtonClick() {
		Bundle params = new Bundle();
		params.putString("prop6", "529");
		params.putString("eVar6", "529");
		params.putString("prop8", "MIP_gas_detail");
		params.putString("eVar8", "MIP_gas_detail");
		params.putString("events", "event13");
		Log.admsClick(this, params);

		Bundle ycst = new Bundle();
		ycst.putString("linkType", "529");
		Log.ypcstClick(this, ycst);
	}

	private void logMapClick() {
		Bundle params = new Bundle();
		params.putString("prop6", "530");
		params.putString("eVar6", "530");
		params.putString("prop8", "MIP_gas_detail");
		params.putString("eVar8", "MIP_gas_detail");
		params.putString("events", "event13");
		Log.admsClick(this, params);

		Bundle ycst = new Bundle();
		ycst.putString("linkType", "530");
		Log.ypcstClick(this, ycst);
	}
}
