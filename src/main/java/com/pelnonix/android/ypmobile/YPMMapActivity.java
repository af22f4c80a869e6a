/*
 * Shows search results as pins on a map, either as a list of businesses or as one business or
 * event with action buttons under the map. Pins come from a JSON string passed in the intent, or
 * from a business search that the activity starts itself; each response to that search reaches
 * onHTTPresponse, which hands the parsed JSON to loadPins. Redoing the search at the map center
 * first reverse-geocodes the center, and the geocode callbacks then start the search.
 * m_pendingLocation holds a candidate location until a non-empty result commits it as the app
 * location. The search bar's expand and collapse callbacks hide or restore the bottom controls
 * under a cover view, and a single progress dialog stays up while a search runs.
 */
package com.pelnonix.android.ypmobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.pelnonix.android.ypmobile.common.BusinessDetails;
import com.pelnonix.android.ypmobile.common.CommonMenuManager;
import com.pelnonix.android.ypmobile.common.EventDetails;
import com.pelnonix.android.ypmobile.common.SyncDataDetails;
import com.pelnonix.android.ypmobile.common.UniversalClickListener;
import com.pelnonix.android.ypmobile.geolocation.IReverseGeocodeCallback;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.mapview.YPSearchMapView;
import com.pelnonix.android.ypmobile.searchbar.SearchBar;
import com.pelnonix.android.ypmobile.searchbar.SearchbarCallback;
import com.pelnonix.android.ypmobile.syndication.Syndication;
import com.pelnonix.android.ypmobile.syndication.SyndicationCallback;
import com.pelnonix.android.ypmobile.syndication.SyndicationRequest;
import com.pelnonix.android.ypmobile.syndication.SyndicationResponse;
import com.pelnonix.android.ypmobile.util.ContactAccessorSdk3_4;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.ViewBackgroundTiler;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class YPMMapActivity extends MapActivity implements
		IReverseGeocodeCallback, SyndicationCallback, View.OnClickListener {

	public static final String RETURN_TO_MAP_FLAG = "return to map";
	private SearchBar m_pSearchBar;
	/**
	 * Request id for business searches; onHTTPresponse acts only on this id, while short-URL
	 * requests use id 0 and their own callback.
	 */
	private int SEARCH_MAP = 1001;
	// if true, creates a map with a list button
	public boolean m_bBusinessList = false;
	private ViewGroup m_pLauncherBar;
	private ViewGroup m_pSinglePinControls;
	/**
	 * The first pin in single-pin mode, used by the share button and the context menu; it stays
	 * null in list mode or when there are no results.
	 */
	private SyncDataDetails m_pSingleShownPin = null;
	private YPLocation m_location;
	/**
	 * Location of a map-center search that has not been committed yet; loadPins uses its address
	 * in the no-results message and promotes it to m_location only when results come back.
	 */
	private YPLocation m_pendingLocation;
	private YPSearchMapView m_mapView;
	/**
	 * Read from the intent only in list mode and applied once, on the first resume, to fit the
	 * map.
	 */
	private String m_boundingBox = null;
	private String m_sType;
	private Syndication m_pSyndication;

	private ProgressDialog m_dialog = null;

	private String m_sWhat;
	private TextView m_pCover;

	private boolean m_firstLaunch = true;

	/**
	 * Set by any SEARCH_MAP response; from then on the list button opens a new results screen for
	 * m_sWhat instead of just finishing.
	 */
	private boolean m_originalResultsModified = false;

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.map);

		try {

			m_pSearchBar = new SearchBar(this);

			Intent intent = getIntent();
			// When "search_result" is absent, the activity searches at the app location further
			// below instead of parsing pins.
			String pin_data_str = intent.getStringExtra("search_result");
			m_sType = intent.getStringExtra("type");
			m_sWhat = intent.getStringExtra("what");
			m_bBusinessList = intent.getBooleanExtra("business_list", false);

			if (m_bBusinessList) {
				m_boundingBox = intent.getStringExtra("bounding_box");
			} else {
				// A single-pin map has no list button.
				m_pSearchBar.disableTwoLineBottomButton();

			}

			m_location = YPM.manager.getYPLocation();
			m_pSyndication = new Syndication(this);

			m_pCover = (TextView) findViewById(R.id.map_cover);
			m_pCover.setVisibility(View.INVISIBLE);

			m_pLauncherBar = (ViewGroup) findViewById(R.id.thin_launcherbar_view);
			m_pSinglePinControls = (ViewGroup) findViewById(R.id.single_pin_controls_area);

			findViewById(R.id.map_redo_search).setOnClickListener(this);

			findViewById(R.id.thin_launcherbar_browse)
					.setOnClickListener(this);
			findViewById(R.id.thin_launcherbar_mystuff).setOnClickListener(
					this);

			// m_sType must be non-null before loadPins, which calls m_sType.equals on it.
			m_mapView = new YPSearchMapView(this, m_sType);
			findViewById(R.id.thin_launcherbar_searchterm)
					.setOnClickListener(this);

			m_pSearchBar.setBarForTwoLineHeader();

			m_pSearchBar.setBusinessSearch();

			// The header reads, for example, "pizza near " followed by the current address.
			m_pSearchBar.setTwoLineText(m_sWhat + " near", m_location
					.getAddress());

			// Runs a search typed into the form: it clears the pending location, so the result is
			// never committed as the app location, and sets the page id body parameter before the
			// request.
			SearchbarCallback onSearch = new SearchbarCallback() {
				public void run(String what, String where, YPLocation location) {

					showLoadingDialog();

					m_sWhat = what;
					m_pSearchBar.setSearchTerms(null, where);
					m_pSearchBar.setTwoLineText(m_sWhat + " near", where);
					m_pendingLocation = null;
					m_pSyndication.addBodyParam("ypc[page_id]", "281");

					SyndicationRequest.doBusinessSearch(m_pSyndication,
							YPMMapActivity.this, SEARCH_MAP, what, location, 0,
							"relevance");
				}

			};

			m_pSearchBar.setSearchCallback(onSearch);

			if (m_bBusinessList) {

				m_pSearchBar.setTwoLineButtons(null,
						R.drawable.icon_listview);

				SearchbarCallback onList = new SearchbarCallback() {
					public void run(String what, String where,
							YPLocation location) {
						String[][] logs = {
								{ "prop6", "280" },
								{ "prop8", "map" },
								{ "eVar6", "280" },
								{ "eVar8", "map" } };

						YPM.manager.getOmniLogger().track(logs);
						YPM.manager.getClickLogger().submit("1221");

						// Once any new search has replaced the results, finishing would return to
						// a list that no longer matches, so a fresh results screen is started
						// instead.
						if (m_originalResultsModified) {
							Intent intent = new Intent(YPM.manager,
									BusinessSERPActivity.class);
							intent.putExtra("biz_serp_what", m_sWhat);

							YPM.manager.startChildActivity(getResources()
									.getString(R.string.YPM_SERP_BIZ), intent);
						} else {
							finish();
						}
					}

				};
				m_pSearchBar.setTwoLineCallabcks(null, onList);
			}

			// While the form is open, the cover sits over the map and both bottom areas are
			// hidden.
			SearchbarCallback onExpand = new SearchbarCallback() {
				public void run(String what, String where, YPLocation location) {
					m_pCover.setVisibility(View.VISIBLE);
					m_pCover.bringToFront();
					m_pLauncherBar.setVisibility(View.GONE);
					findViewById(R.id.single_pin_controls_area).setVisibility(
							View.GONE);
				}

			};

			SearchbarCallback onCollapse = new SearchbarCallback() {
				public void run(String what, String where, YPLocation location) {
					m_pCover.setVisibility(View.INVISIBLE);
					if (m_bBusinessList == true) {
						m_pLauncherBar.setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.single_pin_controls_area)
								.setVisibility(View.VISIBLE);
					}

				}

			};

			m_pSearchBar.setFormExpandAndCollapseCallbacks(onExpand, onCollapse);

			// A malformed JSON string throws here and skips the rest of the block, including
			// adjustMapBottomEdge and the analytics call.
			if (pin_data_str == null) {
				showLoadingDialog();
				YPLocation where = YPM.manager.getYPLocation();
				m_pendingLocation = null;
				SyndicationRequest.doBusinessSearch(m_pSyndication,
						YPMMapActivity.this, SEARCH_MAP, m_sWhat, where, 0,
						"relevance");
			} else {
				JSONObject pin_data = new JSONObject(pin_data_str);
				loadPins(pin_data);
			}
			// Runs after loadPins because it reads the visibility that loadPins gives the bottom
			// areas.
			adjustMapBottomEdge();
			// ANALYTICS
			String[][] logs = { { "pageName", "map_results" },
					{ "eVar17", "map_results" } };

			YPM.manager.getOmniLogger().track(logs);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// search again if the app location changed while away
		m_pendingLocation = null;
		// The pending location is dropped on resume, so a map-center search still in flight will
		// not be committed by loadPins.
		YPLocation appLocation = YPM.manager.getYPLocation();
		// Re-searches when m_location is unset or its latitude or longitude differs from
		// the app location.
		if (m_location == null
				|| (m_location.getLatitude() != appLocation.getLatitude()
						|| m_location.getLongitude() != appLocation
								.getLongitude())) {
			// onCreate read the app location into m_location, so the first resume searches again
			// only if the coordinates changed after that.
			m_location = appLocation;
			showLoadingDialog();
			SyndicationRequest.doBusinessSearch(m_pSyndication,
					YPMMapActivity.this, SEARCH_MAP, m_sWhat, m_location, 0,
					"relevance");
		}

		m_pSearchBar.setSearchTerms(null, m_location.getAddress());
		m_pSearchBar.setTwoLineText(m_sWhat + " near", m_location.getAddress());

		if (m_boundingBox != null && m_firstLaunch) {
			m_firstLaunch = false;

			// The fit runs on the UI thread about half a second after the first resume, not
			// directly inside onResume.
			Thread pin_bounder = new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(500);

						YPMMapActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								m_mapView.adjustForBoundingBox(m_boundingBox);

							}
						});

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
			pin_bounder.start();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clears map internals before the search bar and map view release their own resources.
		cleanMap();
		m_pSearchBar.cleanup();
		m_mapView.destroy();

	}

	/**
	 * Uses reflection to null private map fields and the static tile object cache, then requests
	 * garbage collection; each step has its own try with an empty catch, so a missing field or
	 * class skips only that step.
	 */
	private void cleanMap() {

		Field f;
		try {
			f = MapView.class.getDeclaredField("mConverter");
			f.setAccessible(true);
			f.set(this, null);
		} catch (Exception e1) {
		}
		try {
			f = MapView.class.getDeclaredField("mController");
			f.setAccessible(true);
			f.set(this, null);

		} catch (Exception e1) {
		}

		try {
			f = MapView.class.getDeclaredField("mZoomHelper");
			f.setAccessible(true);
			f.set(this, null);
		} catch (Exception e1) {
		}

		try {
			Class tile = Class.forName("com.google.googlenav.map.Tile");
			Field caches = tile.getDeclaredField("tileObjectCache");
			caches.setAccessible(true);
			// The cache is a static field, hence get(null); every slot is emptied while the array
			// itself stays in place.
			Object[] cache = (Object[]) caches.get(null);

			for (int i = 0; i < cache.length; i++)
				cache[i] = null;
		} catch (Exception e1) {
		}

		Field mapfield;
		try {
			mapfield = MapActivity.class.getDeclaredField("mMap");
			mapfield.setAccessible(true);
			mapfield.set(this, null);
		} catch (Exception e1) {

		}

		try {
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onPause() {
		// Collapsing here means the form is not left open when the activity comes back.
		m_pSearchBar.collapseSearchForm();
		super.onPause();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	// back collapses the search form or the loading dialog, search opens the form
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (m_pSearchBar.collapseSearchForm()) {
				return true;
			}
			if (dismissLoadingDialog()) {
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// The where field is filled with the current address first; when expandSearchForm
			// returns false, the key falls through to the default handler.
			m_pSearchBar.setSearchTerms(null, m_location.getAddress());
			if (m_pSearchBar.expandSearchForm()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Clears the map, then builds the pin array: an event wraps the whole object as one pin, and
	 * any other type reads "businesses", which stays empty when the key is missing.
	 */
	private void loadPins(JSONObject pin_data) {
		m_mapView.clearPins();

		try {
			JSONArray pins = new JSONArray();

			if (m_sType.equals("event")) {
				pins.put(pin_data);
			} else {
				if (pin_data.has("businesses"))
					pins = pin_data.getJSONArray("businesses");

			}

			if (m_bBusinessList == true) {
				findViewById(R.id.single_pin_controls_area).setVisibility(
						View.GONE);
			} else {
				// Single-pin mode zooms to level 14, shows the tiled swipe controls and hides the
				// launcher bar.
				m_mapView.setZoom(14);
				m_pSinglePinControls.setVisibility(View.VISIBLE);
				ViewBackgroundTiler.addRepeatedBackground(this,
						R.drawable.swipe_background, m_pSinglePinControls);
				m_pLauncherBar.setVisibility(View.GONE);
				// Guards getJSONObject(0) against an empty result; with no pins the controls stay
				// unconfigured.
				if (pins.length() > 0) {
				if (m_sType.equals("event"))
					m_pSingleShownPin = new EventDetails(pins.getJSONObject(0));
				else
					m_pSingleShownPin = new BusinessDetails(
							pins.getJSONObject(0));

				setUpSinglePinControls();
				}
			}

			int len = pins.length();
			for (int i = 0; i < len; i++) {
				m_mapView.add(pins.getJSONObject(i));
			}
			// With no pins, the message names the pending address when a map-center search is
			// pending, for example "No search results for pizza near Current Map View. Please try
			// another search."
			if (len == 0) {
				String whereString;
				if (m_pendingLocation != null) {
					whereString = m_pendingLocation.getAddress();
				} else {
					whereString = m_location.getAddress();
				}
				__showErrorAlert("No search results for " + m_sWhat
						+ " near " + whereString
						+ ". Please try another search.");
			} else if (m_pendingLocation != null) {
				// Committing to both m_location and the app location keeps onResume from seeing a
				// change and searching again.
				m_location = m_pendingLocation;
				YPM.manager.setYPLocation(m_location);
				m_pendingLocation = null;
			}

			m_mapView.displayOverlays();

			// single-pin map: select the first pin
			if (m_bBusinessList == false)
				m_mapView.selectFirstIfPossible();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void search(double latitude, double longitude) {
		// reverse geocode the given point, the search follows in the callback

		__reverseGeocode(latitude, longitude);

	}

	public void onHTTPresponse(SyndicationResponse response, int code) {
		// The dialog is dismissed for every response id, before the id is checked.
		dismissLoadingDialog();
		try {

			if (code == SEARCH_MAP) {

				m_originalResultsModified = true;
				m_mapView.clearPins();

				// A null response leaves the map cleared and shows no error; a null text, or one
				// starting with "error", shows the error dialog.
				if (response != null) {
					String result_str = response.getResponseText();
					if (result_str != null) {
						if (!result_str.startsWith("error")) {
							JSONObject result = new JSONObject(result_str);
							loadPins(result);
							// Fitting runs after loadPins, so the bounds apply to the newly added
							// pins.
							JSONObject bounding_box = getBoundingBox(result);
							if (bounding_box != null) {
								m_mapView.adjustForBoundingBox(bounding_box
										.toString());
							}
						} else {
							showErrorDialog();
						}

					} else {
						showErrorDialog();
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The OK handler does nothing beyond the default close.
	 */
	public void showErrorDialog() {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setMessage("No results found!");

		alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface d, int button_id) {
			}
		});
		alertbox.show();
	}

	/**
	 * Created lazily and reused until dismissLoadingDialog drops it, so the next search builds a
	 * new dialog.
	 */
	public void showLoadingDialog() {
		if (m_dialog == null) {
			m_dialog = new ProgressDialog(this);
			m_dialog.setIndeterminate(true);
			m_dialog.setMessage(getString(R.string.throbber_msg));

		}

		m_dialog.show();
	}

	/**
	 * Returns true only when a dialog was actually showing, which lets onKeyDown consume the back
	 * key.
	 */
	public boolean dismissLoadingDialog() {
		if (m_dialog != null && m_dialog.isShowing()) {
			m_dialog.dismiss();
			m_dialog = null;
			return true;
		}
		return false;
	}

	private void __reverseGeocode(double latitude, double longitude) {

		Location location = new Location("YP");
		location.setLatitude(latitude);
		location.setLongitude(longitude);

		// Request id 0; the result arrives in one of the two reverse-geocode callbacks below.
		YPM.manager.getLocationUtil().reverseGeocode(location, this, 0);

	}

	/**
	 * With status 200, the search still runs on the raw coordinates, labelled "Current Map View"
	 * with an empty zip and held as pending; any other status ends the search with the default
	 * status alert.
	 */
	public void onReverseGeocodeFailure(int statusCode, int id, Location location) {
		if (statusCode == 200) {

			YPLocation ypLocation = new YPLocation(location);
			ypLocation.setAddress("Current Map View");
			ypLocation.setZip("");
			ypLocation.setStatus(3);

			m_pendingLocation = ypLocation;
			SyndicationRequest.doBusinessSearch(m_pSyndication,
					YPMMapActivity.this, SEARCH_MAP, m_sWhat, ypLocation, 0,
					"relevance");
			m_pSearchBar.setTwoLineText(m_sWhat + " near", m_pendingLocation
					.getAddress());
		}

		else {

			dismissLoadingDialog();

			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setTitle(getResources().getString(
					R.string.status_default_title));
			alert.setMessage(getResources().getString(
					R.string.status_default_body));
			alert.setButton(DialogInterface.BUTTON_NEGATIVE, "OK",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface d, int button_id) {
						}
					});

			alert.show();
		}

	}

	public void onReverseGeocodeSuccess(String result, int reqId,
			Location location, YPLocation ypLocation) {
		// Unlike the failure path, this commits the location to the app and to m_location before
		// searching, and clears the pending location so loadPins does not overwrite it.
		String address = ypLocation.getAddress();

		// A null address, or "current location" in any case, becomes "Current Map View".
		if (address == null || address.equalsIgnoreCase("current location")) {
			ypLocation.setAddress("Current Map View");
		}
		ypLocation.setStatus(3);

		YPM.manager.setYPLocation(ypLocation);
		m_pendingLocation = null;
		m_location = ypLocation;

		SyndicationRequest.doBusinessSearch(m_pSyndication,
				YPMMapActivity.this, SEARCH_MAP, m_sWhat, ypLocation, 0,
				"relevance");
		m_pSearchBar.setTwoLineText(m_sWhat + " near", m_location
				.getAddress());

	}

	/**
	 * Adds the launcher bar body height when the bar is visible, then puts that bottom padding on
	 * the single-pin controls if they are not GONE, otherwise on the map layout; for example, a
	 * visible bar 50 high with hidden controls gives the map 50 of bottom padding.
	 */
	private void adjustMapBottomEdge() {
		int padding = 0;

		{
			ViewGroup launcher_bar_body = (ViewGroup) findViewById(R.id.thin_launcherbar_body);
			if (launcher_bar_body != null && m_pLauncherBar.getVisibility() == View.VISIBLE) {
				padding += launcher_bar_body.getLayoutParams().height;
			}
		}
		
		ViewGroup map = (ViewGroup)findViewById(R.id.maplayout);

		if (m_pSinglePinControls != null) {

			if (m_pSinglePinControls.getVisibility() != View.GONE) {
				m_pSinglePinControls.setPadding(0, 0, 0, padding);
			} else if (map != null)
				map.setPadding(0, 0, 0, padding);
		}

	}

	/**
	 * Requires m_pSingleShownPin to be set; loadPins calls it only after building the pin.
	 */
	private void setUpSinglePinControls() {

		// Without a short website, the site URL (or the YP URL when that is blank) is shortened
		// asynchronously, and the response is parsed into the pin object itself.
		if (m_pSingleShownPin.getShortWebsite().length() == 0) {
			String longUrl = m_pSingleShownPin.getWebsite().trim();

			if (longUrl.length() == 0)
				longUrl = m_pSingleShownPin.getYPWebsite().trim();

			if (longUrl.length() > 0) {
				SyndicationCallback shortUrlCallback = new SyndicationCallback() {
					public void onHTTPresponse(SyndicationResponse response,
							int request_id) {
						m_pSingleShownPin.parseShortUrlSyndResponse(response);
					}
				};
				SyndicationRequest.getShortUrl(m_pSyndication,
						shortUrlCallback, 0, longUrl);
			}
		}

		UniversalClickListener clicker = new UniversalClickListener(this,
				m_pSingleShownPin, 5);
		Button directions = (Button) findViewById(R.id.swipe_item_directions);
		// Directions need city, state, address and zip all non-empty; the button is made visible
		// only for events or for businesses without assumed geo, otherwise it keeps its layout
		// visibility but still gets the listener.
		if (m_pSingleShownPin.getCity().length() > 0
				&& m_pSingleShownPin.getState().length() > 0
				&& m_pSingleShownPin.getAddress().length() > 0
				&& m_pSingleShownPin.getZip().length() > 0) {
			if ((m_pSingleShownPin instanceof BusinessDetails && ((BusinessDetails) m_pSingleShownPin)
					.hasAssumedGeo() == false)
					|| m_pSingleShownPin instanceof EventDetails)
				directions.setVisibility(View.VISIBLE);
			directions.setOnClickListener(clicker);
			directions.setTag(m_pSingleShownPin);
		} else {
			directions.setVisibility(View.INVISIBLE);
		}
		Button save = (Button) findViewById(R.id.swipe_item_save);
		save.setOnClickListener(clicker);
		save.setTag(m_pSingleShownPin);

		// a favorite pin is shown as saved, unless it is a business with a
		// phone number that is not in the contacts yet
		if (RecordKeeper.getInstance().isFavorite(m_pSingleShownPin)) {
			boolean savedFlag = true;
			if (m_pSingleShownPin instanceof BusinessDetails) {
				ContactAccessorSdk3_4 m_contact = new ContactAccessorSdk3_4(
						this);
				if (m_pSingleShownPin.getPhone().length() != 0
						&& !m_contact.doesContactExist(m_pSingleShownPin)) {
					savedFlag = false;
				}
				// Clears the accessor's activity once the contact check is done.
				m_contact.setActivity(null);
			}
			if (savedFlag == true) {
				save.setEnabled(false);
				save.setText("Saved");
			}
		}

		// Share goes to this activity's onClick, which opens the context menu registered here.
		View share = findViewById(R.id.swipe_item_share);
		share.setOnClickListener(this);
		share.setTag(m_pSingleShownPin);
		registerForContextMenu(share);

		View call = findViewById(R.id.swipe_item_call);
		// Without a phone number, the call button is removed from the layout.
		if (m_pSingleShownPin.getPhone().length() == 0)
			call.setVisibility(View.GONE);
		else {
			call.setOnClickListener(clicker);
			call.setTag(m_pSingleShownPin);
		}
	}

	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		case R.id.map_redo_search:
			// action bar button
			findViewById(R.id.map_redo_search).setVisibility(View.GONE);

			showLoadingDialog();

			YPM.manager.getClickLogger().submit("27");

			double[] mapCenter = m_mapView.getCenter();

			search(mapCenter[0], mapCenter[1]);
			break;

		case R.id.swipe_item_share:
			if (m_pSingleShownPin != null) {
				YPM.manager.getClickLogger().submit("15",
						m_pSingleShownPin.getID());
			}

			String[][] logs = { { "prop6", "15" }, { "prop8", "map_results" },
					{ "eVar6", "15" }, { "eVar8", "map_results" } };

			YPM.manager.getOmniLogger().track(logs);

			openContextMenu(v);
			break;

		case R.id.thin_launcherbar_searchterm: {
			m_pSearchBar.setSearchTerms(null, m_location.getAddress());
			m_pSearchBar.expandSearchForm();
			break;
		}

		case R.id.thin_launcherbar_browse: {
			Intent intent = new Intent(YPM.manager, BrowseCategories.class);
			// Tells the browse screen that it was opened from the map.
			intent.putExtra(RETURN_TO_MAP_FLAG, true);
			YPM.manager.startChildActivity(getResources().getString(
					R.string.YPM_BROWSE), intent, false);
			break;
		}

		case R.id.thin_launcherbar_mystuff: {
			Intent intent = new Intent(YPM.manager, MyStuffActivity.class);
			YPM.manager.startChildActivity(getResources().getString(
					R.string.YPM_MYSTUFF), intent, false);
			break;
		}

		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only the share view gets a menu, built by the common share menu helper.
		switch (v.getId()) {
		case R.id.swipe_item_share:
			CommonMenuManager.createCommonShareMenu(menu, v, menuInfo);
			break;
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every selected item is forwarded with the shown pin when there is one; super still runs
		// either way.
		if (m_pSingleShownPin != null) {
			CommonMenuManager.onSharedMenuSelected(item, m_pSingleShownPin,
					this);
		}
		return super.onContextItemSelected(item);
	}

	private void __showErrorAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the dialog closes only through OK.
		builder.setMessage(message).setCancelable(false).setNeutralButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Prefers "bounding_box" and falls back to "bounding_box_gutter"; returns null when neither
	 * holds a JSON object.
	 */
	public static JSONObject getBoundingBox(JSONObject obj) {

		JSONObject box = obj.optJSONObject("bounding_box");

		if (box == null) {
			box = obj.optJSONObject("bounding_box_gutter");
		}

		return box;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request 1234 with an OK result, the first speech match becomes the search term for a
		// new results screen, flagged as voice and starting at page 0; an empty match list does
		// nothing.
		if (requestCode == 1234 && resultCode == RESULT_OK) {
			ArrayList<String> matches = data
					.getStringArrayListExtra("android.speech.extra.RESULTS");
			
			if(matches.size()>0)
			{
				String text=matches.get(0);
				Intent intent = new Intent(YPM.manager, BusinessSERPActivity.class);
				intent.putExtra("biz_serp_what", text);
				intent.putExtra("voice", true);
				intent.putExtra("biz_serp_page_number", 0);
				YPM.manager.startChildActivity(
						getResources().getString(R.string.YPM_SERP_BIZ),
						intent, false);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
