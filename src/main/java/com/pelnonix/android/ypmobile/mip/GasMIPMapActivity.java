/*
 * Shows a full-screen, pannable map for one gas station taken from the intent extras "station" and
 * "directions", together with a phone line, a directions button, the address and the driving
 * distance/time. It does not fetch directions itself: it reads the shared MIP session result in
 * onCreate and refreshes the distance text when the session reports new directions.
 */
package com.pelnonix.android.ypmobile.mip;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelnonix.android.task.DialogTask;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPMenuActivity;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.DirectionsData;
import com.pelnonix.android.ypmobile.data.GasStation;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.YPUserAction;
import com.pelnonix.android.ypmobile.data.session.MIPSession;
import com.pelnonix.android.ypmobile.dialog.RateTheAppDialog;
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen;
import com.pelnonix.android.ypmobile.intent.DirectionsIntent;
import com.pelnonix.android.ypmobile.util.AndroidPermissionManager;
import com.pelnonix.android.ypmobile.util.BuildUtil;
import com.pelnonix.android.ypmobile.util.RateMeDialogUtil;
import com.pelnonix.android.ypmobile.util.UIUtil;

public class GasMIPMapActivity extends YPMenuActivity implements View.OnClickListener, OnMapReadyCallback, Session.Listener {
    /**
     * Same values as the detail screen's ids for the matching tasks; both are dispatched in
     * runTask.
     */
    private final int TASK_DIRECTIONS_DOWNLOADED = 801;
    private final int TASK_RATEME_POPUP = 810;

	private GasStation m_station;
	/**
	 * Set first from the intent, then replaced in onCreate by the session result through
	 * setupDirectionsContent.
	 */
	private DirectionsData m_directions;
	private GoogleMap m_map;
	private Toolbar mToolbar;

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.gas_mip_map);
        
        // Registered before setupDirectionsContent so that a result written to the session after
        // this point still updates the distance line.
        Data.mipSession().addListener(this);
        
        Intent intent = getIntent();
        
        m_station = intent.getParcelableExtra("station");
        m_directions = intent.getParcelableExtra("directions");

        // The phone line is shown only for a non-null number. Without telephony it is greyed,
        // disabled, given the disabled phone icon above the text and no click listener.
        if (m_station.phone != null) {
        	TextView tv = (TextView)findViewById(R.id.phone);
            tv.setText(UIUtil.formatPhoneNumber(m_station.phone));
        	tv.setVisibility(View.VISIBLE);
			if (!AppUtil.isTelephonyServiceEnabled(this)) {
				tv.setEnabled(false);
				tv.setTextColor(Color.LTGRAY);
				Drawable top = getResources().getDrawable(R.drawable.phone_disabled);
				tv.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
			} else {
				tv.setOnClickListener(this);
			}
        }

		View dir = findViewById(R.id.directions);
        dir.setOnClickListener(this);
        
        TextView tv = (TextView)findViewById(R.id.location);
        tv.setText(UIUtil.formatGasAddress(m_station));

        // m_station must be non-null here, as this step and the map setup both read its fields.
        setupDirectionsContent();
        setUpMapIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        setUpMapIfNeeded();

		if (RateMeDialogUtil.showRateMeDialog())
			execBG(TASK_RATEME_POPUP);

		mToolbar = getActionBarToolbar();
		// Set on every resume, using the station's display name as the title.
		mToolbar.setTitle(UIUtil.formatGasStationDisplayName(m_station));
		mToolbar.setTag(R.id.tag_enum, ToolbarLogScreen.MIP_GAS_MAP);
		enableToolbarBackButton();
    }
    
    @Override
    public void onDestroy() {
    	// Only the listener is removed; the session's directions are left in place, since clearing
    	// them is done by the detail screen.
    	Data.mipSession().removeListener(this);
    	super.onDestroy();
    }

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.directions:
			if (m_station != null) {
				startActivity(new DirectionsIntent(this, m_station));
			}
			break;
		case R.id.phone:
			// Reached only when telephony is enabled, since the listener is attached only in that
			// case.
			if (m_station.phone != null) {
				startActivity(AppUtil.getPhoneCallIntent(m_station.phone));
				Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionCalledBusiness, true, false);
			}
			break;
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Unlike the detail preview, gestures stay on so the user can pan and zoom, and the pin
		// uses the plain map_pin drawable; the camera always starts at zoom 13 on the station.
		m_map = googleMap;
		if (m_map != null) {
			if (AndroidPermissionManager.isLocationPermissionGranted(this)) {
				m_map.setMyLocationEnabled(true);
				m_map.getUiSettings().setMyLocationButtonEnabled(false);
			}
			m_map.getUiSettings().setZoomControlsEnabled(false);
			m_map.getUiSettings().setAllGesturesEnabled(true);

			// set marker on map
			LatLng latlng = new LatLng(m_station.latitude, m_station.longitude);
			m_map.addMarker(new MarkerOptions()
								.position(latlng)
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin))
								.visible(true));
			
			// move to zoomed view focusing this business
			m_map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 13));
		}
	}
	private void setUpMapIfNeeded() {
		if (m_map == null) {
			// getMapAsync leads to onMapReady, which sets m_map and stops further requests.
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_full);
			mapFragment.getMapAsync(this);
		}
	}

	/**
	 * Overwrites m_directions with the session result, even a null one, then shows the
	 * distance/time only when that result matches the station. For example, distance 0.96 and
	 * drivingTime 119 give "1.0 mi - 1 min".
	 */
	private void setupDirectionsContent() {
		// get directions from session, and update UI
		m_directions = Data.mipSession().getDirectionsResult();
		if (m_directions != null && m_directions.isSameLocation(m_station.latitude, m_station.longitude)) {
			String distime = String.format("%.1f mi - %d min", m_directions.distance, m_directions.drivingTime / 60);
			TextView tv = (TextView) findViewById(R.id.distime);
			tv.setText(distime);
			tv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Follows the same flow as the detail screen: skipped while a dialog is in the foreground, the
	 * clicked button picks which user action is recorded, and a positive answer also opens the
	 * store page.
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
		// Handles only the refresh and rate-me ids; this screen never starts a download.
		switch (taskId) {
		case TASK_DIRECTIONS_DOWNLOADED:
			setupDirectionsContent();
			break;
			case TASK_RATEME_POPUP:
				runTaskRatemePopup(params);
				break;
		}
	}

	public void onSessionChanged(Session session, String key) {
		// Reacts only to the MIP session's directions key and routes the refresh through execUI.
		if (session instanceof MIPSession) {
			if (MIPSession.DIRECTIONS.equals(key))
				execUI(TASK_DIRECTIONS_DOWNLOADED);
		}
	}
}
