/*
 * Drives a search bar inside a host activity's layout. The bar switches among a one-field preview,
 * an expanded what/where form, a page header and a two-line header, and m_state tracks which one
 * is showing. The constructor binds the views and registers this object as the listener for
 * clicks, text changes, editor actions, focus and list events; cleanup undoes those registrations
 * and closes the adapter cursors. When the search button is pressed, the where text is resolved to
 * a YPLocation through shortcuts (current location, current map view, the last autocomplete pick)
 * or through a background lookup, with geocoding as the fallback; the geocoding results arrive in
 * onGeocodeSuccess or onGeocodeFailure. Each resolved search is recorded through RecordKeeper and
 * handed to the search callback, while alerts and the progress dialog are kept to one of each at a
 * time.
 */
package com.pelnonix.android.ypmobile.searchbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Handler;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.pelnonix.android.ypmobile.BusinessSERPActivity;
import com.pelnonix.android.ypmobile.EPLActivity;
import com.pelnonix.android.ypmobile.EventSERPActivity;
import com.pelnonix.android.ypmobile.LocationSetter;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.WeatherActivity;
import com.pelnonix.android.ypmobile.YPM;
import com.pelnonix.android.ypmobile.YPMMapActivity;
import com.pelnonix.android.ypmobile.autocomplete.BusinessCursorAdapter;
import com.pelnonix.android.ypmobile.autocomplete.EventCursorAdapter;
import com.pelnonix.android.ypmobile.autocomplete.LocationCursorAdapter;
import com.pelnonix.android.ypmobile.geolocation.IGeocodeCallback;
import com.pelnonix.android.ypmobile.geolocation.LocationUIHelper;
import com.pelnonix.android.ypmobile.geolocation.LocationUtil;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.ui.InterceptBackKeyLinearLayout;
import com.pelnonix.android.ypmobile.util.RecordKeeper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One object is the listener for every view it binds, so each callback first tells its sources
 * apart by comparing the view or adapter against the stored fields.
 */
public class SearchBarInner implements AdapterView.OnItemClickListener,
	DialogInterface.OnClickListener, IGeocodeCallback,
	TextView.OnEditorActionListener, TextWatcher, View.OnFocusChangeListener,
	View.OnClickListener, AbsListView.OnScrollListener {
    /**
     * Request code passed to startActivityForResult in doVoiceSearch; the recognizer's result
     * comes back to m_app's onActivityResult under this code.
     */
    public static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
    public static final String HISTORY_PREF = "hstory";
    public static final String HISTORY_LOCATION = "hstory_location";
    public static final String HISTORY_BUSINESSES = "hstory_businesses";
    public static final String HISTORY_EVENTS = "hstory_events";
    public int m_historyIndex = 1;
    /**
     * The container for the current searchbar.
     *
     */
    private Activity m_app;

    /**
     * True selects business wording and suggestions, false selects events. It also decides which
     * RecordKeeper history a resolved search writes to and whether the inline voice button is
     * shown when the form expands.
     */
    private boolean m_bBusinessSearch = true;
    /**
     * Set once in the constructor from whether any installed activity handles the speech
     * recognition intent.
     */
    private boolean m_bVoiceAvailable = false;

    /**
     * At most one alert is held; every show method dismisses the current one before creating its
     * own.
     */
    private AlertDialog m_alert = null;
    private ProgressDialog m_throbber = null;
    /**
     * Tells onClick(DialogInterface, int) which alert fired, since all alerts share this object as
     * their button listener; only LOCATION_SETTING_ALERT acts on a button.
     */
    private int m_alertType = -1;
    private static final int MISC_ALERT = 0;
    private static final int LOCATION_SETTING_ALERT = 1;
    /**
     * The handler instance for handling geocoding messages
     */
    private Handler m_handler;
    /**
     * Parallel to m_ambiguousAdapter: entry i here is the location whose address is item i there.
     * Both are refilled together in onGeocodeSuccess when geocoding returns more than one match.
     */
    private ArrayList<YPLocation> m_ambiguousItems;
    private ArrayAdapter<String> m_ambiguousAdapter;
    /**
     * Starts with a null cursor; its filter supplies cursors as the where field is typed in.
     */
    private LocationCursorAdapter m_whereAdapter;
    /**
     * Null until setBusinessSearch or setEventSearch runs, which is why each use of it checks for
     * null first.
     */
    private CursorAdapter m_whatAdapter;
    /**
     * Each expanded state remembers the collapsed state it came from, so collapseSearchForm can
     * return to it: NORMAL pairs with FROM_PREVIEW, PAGE_HEADER with FROM_HEADER, and
     * TWO_LINE_HEADER with FROM_TWOLINE_HEADER.
     */
    private short m_state;
    private static final short STATE_NORMAL = 0;
    private static final short STATE_FORM_EXPANDED_FROM_PREVIEW = 1;
    private static final short STATE_FORM_EXPANDED_FROM_HEADER = 2;
    private static final short STATE_PAGE_HEADER = 3;
    private static final short STATE_TWO_LINE_HEADER = 4;
    private static final short STATE_FORM_EXPANDED_FROM_TWOLINE_HEADER = 5;
    private RelativeLayout m_pSearchNameArea;
    private LinearLayout m_pSearchPreviewArea;
    private LinearLayout m_pSearchExpandedArea;
    private LinearLayout m_pPageHeaderArea;
    private LinearLayout m_pTwoLineHeaderArea;

    private AutoCompleteTextView m_pFieldWhat;
    private AutoCompleteTextView m_pFieldWhere;
    private ListView m_pSearchHistoryView;
    private AutoCompleteTextView m_pFieldPreview;

    private ImageView m_pClearWhat;
    private ImageView m_pClearWhere;

    private ImageButton m_pVoiceSearch;
    private ImageButton m_pMap;
    private Button m_pExternalSearchButton;

    private TextView m_pPageHeader;
    private TextView m_pSearchName;
    private Button m_pHeaderBtnRight;
    private ImageView m_pHeaderIcon;

    private TextView m_pTwoLineTop;
    private Button m_pTwoLineBottom;
    private Button m_pTwoLineButton;
    private ImageButton m_pTwoLineImageButton;
    private ImageButton m_pVoiceSearchInline;
    private ImageView m_pTwoLineIcon;

    /**
     * Every callback is optional: each call site checks for null, and the button callbacks receive
     * null arguments.
     */
    private SearchbarCallback m_pSearchCallback;
    private SearchbarCallback m_pRightCallback;
    private SearchbarCallback m_pTwoLineButtonCallback;
    private SearchbarCallback m_pTwoLineImgButtonCallback;
    private SearchbarCallback m_pMapCallback;

    private SearchbarCallback m_pExpandFormCallback;
    private SearchbarCallback m_pCollapseFormCallback;

    /**
     * Columns of the row last picked from the where suggestions. onClick reuses them without
     * geocoding while the where text still matches the name, ignoring case.
     */
    private String m_autoLocationName;
    private String m_autoLocationLat;
    private String m_autoLocationLon;
    private String m_autoLocationZip;

    /**
     * Precondition: the activity's content view must already contain every id looked up here,
     * since most results are used without a null check; only externalSearchBtn may be missing.
     */
    protected SearchBarInner(Activity app) {
	m_app = app;

	m_handler = new Handler();
	m_state = STATE_NORMAL;

	// Rows for ambiguous geocode results use the history_item layout and show plain address
	// strings.
	m_ambiguousAdapter = new ArrayAdapter<String>(m_app,
		R.layout.history_item);
	m_ambiguousItems = new ArrayList<YPLocation>();

	// Empty cursor to start with.
	m_whereAdapter = new LocationCursorAdapter(m_app, null);

	// Set up our GUI elements.
	InterceptBackKeyLinearLayout searchBar = (InterceptBackKeyLinearLayout) m_app
		.findViewById(R.id.searchbar);
	searchBar.setActivity(m_app);

	searchBar.setVisibility(View.VISIBLE);

	m_pSearchNameArea = (RelativeLayout) m_app
		.findViewById(R.id.searchHeaderArea);
	m_pSearchPreviewArea = (LinearLayout) m_app
		.findViewById(R.id.searchPreviewArea);
	m_pSearchExpandedArea = (LinearLayout) m_app
		.findViewById(R.id.searchExpandedArea);
	m_pPageHeaderArea = (LinearLayout) m_app
		.findViewById(R.id.pageHeaderArea);
	m_pTwoLineHeaderArea = (LinearLayout) m_app
		.findViewById(R.id.twoLineHeaderArea);

	m_pFieldWhat = (AutoCompleteTextView) m_app
		.findViewById(R.id.searchbarFieldWhat);
	m_pFieldWhere = (AutoCompleteTextView) m_app
		.findViewById(R.id.searchbarFieldWhere);
	m_pFieldWhat.addTextChangedListener(this);
	m_pFieldWhat.setOnEditorActionListener(this);
	m_pFieldWhat.setOnFocusChangeListener(this);
	m_pFieldWhere.addTextChangedListener(this);
	m_pFieldWhere.setOnEditorActionListener(this);
	m_pFieldWhere.setOnFocusChangeListener(this);
	m_pFieldWhere.setOnItemClickListener(this);
	m_pSearchHistoryView = (ListView) m_app
		.findViewById(R.id.searchbar_history_list);
	m_pSearchHistoryView.setOnScrollListener(this);
	m_pSearchHistoryView.setOnItemClickListener(this);

	m_pFieldPreview = (AutoCompleteTextView) m_app
		.findViewById(R.id.searchbarFieldPreview);
	m_pVoiceSearch = (ImageButton) m_app.findViewById(R.id.voiceSearch);
	m_pMap = (ImageButton) m_app.findViewById(R.id.showMap);
	m_pFieldPreview.setFocusable(false);
	m_pFieldPreview.setOnClickListener(this);
	m_pVoiceSearch.setOnClickListener(this);
	m_pMap.setOnClickListener(this);

	// Voice search counts as available when at least one activity resolves
	// ACTION_RECOGNIZE_SPEECH; with none, both voice buttons are hidden.
	PackageManager pm = m_app.getPackageManager();

	Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);

	m_bVoiceAvailable = (activities.size() > 0);

	if (!m_bVoiceAvailable) {
	    m_pVoiceSearch.setVisibility(View.GONE);
	}

	m_pPageHeader = (TextView) m_app.findViewById(R.id.pageName);
	m_pSearchName = (TextView) m_app.findViewById(R.id.searchName);
	m_pPageHeader.setSingleLine(true);
	m_pSearchName.setText("Search Businesses");
	m_pExternalSearchButton = (Button) m_app
		.findViewById(R.id.externalSearchBtn);
	// The search button is optional in the layout, so every use of it in this class is guarded
	// against null.
	if (m_pExternalSearchButton != null) {
	    m_pExternalSearchButton.setOnClickListener(this);
	}
	m_pHeaderBtnRight = (Button) m_app.findViewById(R.id.headerBtnRight);
	m_pHeaderIcon = (ImageView) m_app.findViewById(R.id.headerIcon);
	m_pHeaderBtnRight.setOnClickListener(this);
	m_pHeaderIcon.setOnClickListener(this);

	m_pTwoLineTop = (TextView) m_app.findViewById(R.id.twoLineHeaderTop);
	m_pTwoLineBottom = (Button) m_app
		.findViewById(R.id.twoLineHeaderBottom);
	m_pTwoLineButton = (Button) m_app
		.findViewById(R.id.twoLineHeaderButton);
	m_pTwoLineImageButton = (ImageButton) m_app
		.findViewById(R.id.twoLineHeaderImageButton);
	m_pVoiceSearchInline = (ImageButton) m_app
		.findViewById(R.id.voiceSearchInline);
	m_pTwoLineIcon = (ImageView) m_app.findViewById(R.id.twoLineHeaderIcon);

	m_pTwoLineTop.setSingleLine();
	m_pTwoLineBottom.setSingleLine();

	m_pTwoLineButton.setOnClickListener(this);
	m_pTwoLineImageButton.setOnClickListener(this);
	m_pTwoLineBottom.setOnClickListener(this);
	m_pVoiceSearchInline.setOnClickListener(this);
	m_pTwoLineIcon.setOnClickListener(this);

	// Same availability test as m_bVoiceAvailable, applied here to the inline voice button.
	if (activities.size() == 0) {
	    m_pVoiceSearchInline.setVisibility(View.GONE);
	}

	// Initial all sub-areas except for the preview area.
	hideAllAreas();
	m_pSearchPreviewArea.setVisibility(View.VISIBLE);

    }

    /**
     * Dispatches clicks by comparing identity against the bound views; a view that matches none of
     * the branches is ignored.
     */
    public void onClick(View v) {
	if (v == m_pClearWhat) {
	    m_pFieldWhat.setText("");
	} else if (v == m_pClearWhere) {
	    m_pFieldWhere.setText("");
	} else if (v == m_pFieldPreview) {
	    YPM.manager.getClickLogger().submit("1299");
	    expandSearchForm();
	} else if (v == m_pExternalSearchButton) {
	    // form expanded, copy what
	    if ((m_state == STATE_FORM_EXPANDED_FROM_HEADER)
		    || (m_state == STATE_FORM_EXPANDED_FROM_PREVIEW)
		    || (m_state == STATE_FORM_EXPANDED_FROM_TWOLINE_HEADER)) {
		// Copies the what text back into the preview so that the collapsed bar shows the submitted
		// query.
		m_pFieldPreview.setText(m_pFieldWhat.getText());
	    }
	    // Both inputs are trimmed, so whitespace-only entries count as empty and raise the
	    // empty-field alert below.
	    final String what = m_pFieldWhat.getText().toString().trim();
	    final String where = m_pFieldWhere.getText().toString().trim();

	    // With no search callback set, the button only collapses the form.
	    if (m_pSearchCallback != null) {
		boolean wasHandled = false;

		LocationUtil util = YPM.manager.getLocationUtil();

		// The branches run in order and the first match wins: an empty query, an empty location,
		// the phrases current location and current map view (ignoring case), then the last
		// autocomplete pick. wasHandled stays false only when none of them took the input.
		if (what != null && what.length() == 0) {
		    wasHandled = true;
		    __showEmptyFieldAlert("query");

		} else if (where != null && where.length() == 0) {
		    wasHandled = true;
		    __showEmptyFieldAlert("location");

		} else if (where != null
			&& where.equalsIgnoreCase("current location")) {
		    // If geolocation is on but the device location is unknown, wasHandled stays false, and
		    // the literal text current location goes through the lookup and geocoding path below.
		    if (LocationUtil.isGeoLocationOn(m_app)) {
			YPLocation deviceLocation = util.getCurrentLocation();

			if (!LocationUIHelper.isUnknownLocation(deviceLocation)) {
			    wasHandled = true;
			    // USED FOR AUTO COMPLETE
			    if (m_bBusinessSearch) {
				// The query is saved to the business or event history chosen by m_bBusinessSearch,
				// and the location is saved as well, before the search runs.
				RecordKeeper.getInstance()
					.insertBusinessInputToHistory(m_app,
						what);
			    } else {
				RecordKeeper.getInstance()
					.insertEventInputToHistory(m_app, what);
			    }
			    // USED FOR AUTO COMPLETE
			    RecordKeeper.getInstance()
				    .insertLocationInputToHistory(m_app,
					    deviceLocation);
			    collapseSearchForm();

			    if (deviceLocation != null) {
				deviceLocation.setStatus(3);
			    }
			    m_pSearchCallback.run(what, where, deviceLocation);
			}
		    } else {
			wasHandled = true;
			__showTurnOnLocationSettingsAlert();
		    }
		} else if (where != null
			&& where.equalsIgnoreCase("current map view")) {
		    // Passes a null location, so resolving the map view is left to the search callback.
		    wasHandled = true;
		    collapseSearchForm();
		    m_pSearchCallback.run(what, where, null);
		} else if (where != null
			&& where.equalsIgnoreCase(m_autoLocationName)) {
		    // equalsIgnoreCase returns false for a null m_autoLocationName, so this branch needs
		    // an earlier pick in onItemClick. The stored latitude and longitude strings are parsed
		    // into a new location, which also gets the cached name as its address and the cached
		    // zip.
		    wasHandled = true;
		    collapseSearchForm();
		    YPLocation newLocation = new YPLocation(
			    new Location("YP"));
		    newLocation.setStatus(1);
		    newLocation
			    .setLatitude(Double.parseDouble(m_autoLocationLat));
		    newLocation.setLongitude(Double
			    .parseDouble(m_autoLocationLon));
		    newLocation.setAddress(m_autoLocationName);
		    newLocation.setZip(m_autoLocationZip);

		    // USED FOR AUTO COMPLETE
		    if (m_bBusinessSearch) {
			RecordKeeper.getInstance().insertBusinessInputToHistory(
				m_app, what);
		    } else {
			RecordKeeper.getInstance().insertEventInputToHistory(
				m_app, what);
		    }
		    // USED FOR AUTO COMPLETE
		    RecordKeeper.getInstance().insertLocationInputToHistory(
			    m_app, newLocation);
		    m_pSearchCallback.run(what, where, newLocation);
		}

		// The throbber stays up until a UI-thread runnable below, or a geocode callback, dismisses
		// it.
		if (!wasHandled) {
		    // We have to geocode.
		    // Attempt to obtain the location via our history
		    // database. If this results in a hit, we don't need
		    // to bother with geocoding.
		    __showThrobber();
		    // Database lookups run off the UI thread, and each outcome is posted back with
		    // runOnUiThread because dialogs, views and the geocoder are used there. The lookup
		    // order is: the ambiguous list from the last geocode, then the history database, then
		    // the autocomplete database, stopping at the first hit.
		    new Thread(new Runnable() {
			public void run() {

			    LocationUtil util = YPM.manager.getLocationUtil();
			    YPLocation location = __getYPLocationFromAmbiguousEntries(where);

			    if (location == null) {
				location = util.getYPLocationFromHistoryDB(
					m_app, where);
			    }

			    if (location == null) {
				location = util
					.getYPLocationFromAutocompleteDB(m_app,
						where);
			    }

			    if (location != null) {
				// Success.
				final YPLocation newLocation = location;
				// On a hit, the history is recorded and the callback invoked before the form
				// collapses. The callback is checked again because it may have been cleared while
				// the thread ran.
				m_app.runOnUiThread(new Runnable() {
				    public void run() {
					__dismissThrobber();

					// USED FOR AUTO COMPLETE
					if (m_bBusinessSearch) {
					    RecordKeeper
						    .getInstance()
						    .insertBusinessInputToHistory(
							    m_app, what);
					} else {
					    RecordKeeper
						    .getInstance()
						    .insertEventInputToHistory(
							    m_app, what);
					}
					// USED FOR AUTO COMPLETE
					RecordKeeper
						.getInstance()
						.insertLocationInputToHistory(
							m_app, newLocation);
					if (m_pSearchCallback != null) {
					    m_pSearchCallback.run(what, where,
						    newLocation);
					}

					collapseSearchForm();
				    }
				});

			    } else {
				// No local match, so the text is geocoded with the current YPM location as
				// reference and this object as IGeocodeCallback. The throbber is left showing, for
				// onGeocodeSuccess or the failure alert to dismiss.
				m_app.runOnUiThread(new Runnable() {
				    public void run() {
					LocationUtil util = YPM.manager
						.getLocationUtil();
					util.geocode(where,
						YPM.manager.getYPLocation(),
						SearchBarInner.this,
						0);
				    }
				});
			    }
			}
		    }).start();
		}
	    } else {
		collapseSearchForm();
	    }
	} else if (v == m_pHeaderBtnRight) {
	    if (m_pRightCallback != null) {
		m_pRightCallback.run(null, null, null);
	    }
	} else if (v == m_pMap) {
	    if (m_pMapCallback != null) {
		m_pMapCallback.run(null, null, null);
	    }
	} else if (v == m_pVoiceSearch || v == m_pVoiceSearchInline) {
	    // Collapses first, so the form and keyboard are gone before the recognizer activity
	    // starts.
	    collapseSearchForm();
	    doVoiceSearch();

	} else if (v == m_pTwoLineButton) {
	    if (m_pTwoLineButtonCallback != null) {
		m_pTwoLineButtonCallback.run(null, null, null);
	    }
	} else if (v == m_pTwoLineImageButton) {
	    if (m_pTwoLineImgButtonCallback != null) {
		m_pTwoLineImgButtonCallback.run(null, null, null);
	    }
	} else if (v == m_pTwoLineBottom) {
	    // open the location setter
	    YPM.manager.getClickLogger().submit("1532");

	    // Opens LocationSetter as a child activity. It passes the page logging name when the host
	    // is one that getPageLoggingName knows, and adds the event_search flag when the bar is in
	    // event mode.
	    String page_logging_name = getPageLoggingName();

	    Intent intent = new Intent(YPM.manager, LocationSetter.class);
	    if (page_logging_name != null) {
		intent.putExtra("page_logging_name", page_logging_name);
	    }
	    if (!m_bBusinessSearch) {
		intent.putExtra("event_search", true);
	    }

	    YPM.manager.startChildActivity(YPM.manager.getResources().getString(
		    R.string.YPM_LOCATION_SETTER), intent, false);
	} else if (v == m_pTwoLineIcon || v == m_pHeaderIcon) {
	    // EPL
	    Intent intent = new Intent(YPM.manager, EPLActivity.class);
	    YPM.manager.startChildActivity(m_app.getResources().getString(
		    R.string.YPM_EPL), intent, true);
	}
    }

    // /////////////////////////////////////////////////////////////////////
    //
    // User Error Alert stuff
    //
    // /////////////////////////////////////////////////////////////////////
    /*
     * Returns a YPLocation object if it already exists in the ambiguous list,
     * else returns null.
     */
    private YPLocation __getYPLocationFromAmbiguousEntries(String where) {
	// Scans the addresses from the last ambiguous geocode one by one, ignoring case. Resetting
	// location to null after each miss makes a full miss return null, and an empty list or a null
	// where also returns null. It is called from the background search thread.
	YPLocation location = null;

	if (m_ambiguousItems.size() > 0) {
	    Iterator<YPLocation> iter = m_ambiguousItems.iterator();
	    while (iter.hasNext()) {
		location = iter.next();
		if (where != null
			&& where.equalsIgnoreCase(location.getAddress())) {
		    return location;
		}
		location = null;
	    }
	}
	return location;
    }

    /**
     * The choices themselves are shown in the suggestion list, which onGeocodeSuccess fills before
     * calling this; the alert only explains, with input formatted into location_ambiguous_body.
     */
    private void __showAmbiguousLocationAlert(String input) {
	__dismissAlert();
	__dismissThrobber();
	m_alertType = MISC_ALERT;
	m_alert = new AlertDialog.Builder(m_app).create();
	m_alert.setTitle(m_app.getResources().getString(
		R.string.location_ambiguous_title));
	String format = m_app.getResources().getString(
		R.string.location_ambiguous_body);
	String message = String.format(format, input);
	m_alert.setMessage(message);
	m_alert.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", this);
	m_alert.show();
    }

    /**
     * Does nothing when no alert is held; clearing the field lets the next show call start from
     * nothing.
     */
    private void __dismissAlert() {
	if (m_alert != null) {
	    m_alert.dismiss();
	    m_alert = null;
	}
    }

    /**
     * Follows the same pattern as the other alerts: dismiss the existing alert and throbber, mark
     * MISC_ALERT, then show a single OK button routed to onClick(DialogInterface, int).
     */
    private void __showGeocodeErrorAlert(String input) {
	__dismissAlert();
	__dismissThrobber();
	m_alertType = MISC_ALERT;
	m_alert = new AlertDialog.Builder(m_app).create();
	m_alert.setTitle(m_app.getResources().getString(
		R.string.location_geocode_fail_title));
	String format = m_app.getResources().getString(
		R.string.location_geocode_fail_body);
	String message = String.format(format, input);
	m_alert.setMessage(message);
	m_alert.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", this);
	m_alert.show();
    }

    /**
     * field is the word inserted into searchbar_input_empty_body_format; onClick passes query or
     * location.
     */
    private void __showEmptyFieldAlert(String field) {
	__dismissAlert();
	__dismissThrobber();
	m_alertType = MISC_ALERT;
	m_alert = new AlertDialog.Builder(m_app).create();
	m_alert.setTitle(m_app.getResources().getString(
		R.string.searchbar_input_empty_title));
	String format = m_app.getResources().getString(
		R.string.searchbar_input_empty_body_format);
	String message = String.format(format, field);
	m_alert.setMessage(message);
	m_alert.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", this);
	m_alert.show();
    }

    /**
     * Used by onGeocodeFailure; it also dismisses the throbber that the search thread left
     * showing.
     */
    private void __showDefaultErrorAlert() {
	__dismissAlert();
	__dismissThrobber();
	m_alertType = MISC_ALERT;
	m_alert = new AlertDialog.Builder(m_app).create();
	m_alert
		.setTitle(m_app.getResources().getString(
			R.string.status_default_title));
	m_alert.setMessage(m_app.getResources().getString(
		R.string.status_default_body));
	m_alert.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", this);
	m_alert.show();
    }

    /**
     * The only alert with two buttons. The positive button opens the system location settings in
     * onClick(DialogInterface, int); the negative one only dismisses, so the user can type a
     * location instead.
     */
    private void __showTurnOnLocationSettingsAlert() {
	__dismissAlert();
	__dismissThrobber();
	m_alertType = LOCATION_SETTING_ALERT;
	m_alert = new AlertDialog.Builder(m_app).create();
	m_alert.setTitle(m_app.getString(R.string.location_off_alert_title));
	m_alert
		.setMessage(m_app.getString(R.string.location_off_alert_message));
	m_alert.setButton(DialogInterface.BUTTON_POSITIVE, m_app
		.getString(R.string.location_off_alert_btn_settings), this);
	m_alert.setButton(DialogInterface.BUTTON_NEGATIVE, m_app
		.getString(R.string.location_off_alert_btn_manual), this);
	m_alert.show();
    }

    /**
     * An indeterminate progress dialog shown while a search location is being resolved. Any alert
     * or earlier throbber is dismissed first, so only one dialog from this class is visible.
     */
    private void __showThrobber() {
	__dismissAlert();
	__dismissThrobber();
	m_throbber = new ProgressDialog(m_app);
	m_throbber.setIndeterminate(true);
	m_throbber.setMessage(m_app.getString(R.string.throbber_msg));
	m_throbber.show();
    }

    private void __dismissThrobber() {
	if (m_throbber != null) {
	    m_throbber.dismiss();
	    m_throbber = null;
	}
    }

    // /////////////////////////////////////////////////////////////////////
    //
    // FORM APIs
    //
    // /////////////////////////////////////////////////////////////////////
    protected boolean expandSearchForm() {
	return expandSearchForm(true);
    }

    /**
     * Expands only from a collapsed state and returns true when it did; from an expanded state it
     * returns false and changes nothing. focusOnWhat picks which field takes focus, and the
     * preview text is always copied into what.
     */
    protected boolean expandSearchForm(boolean focusOnWhat) {
	boolean rv = false;

	if (m_state == STATE_NORMAL || m_state == STATE_PAGE_HEADER
		|| m_state == STATE_TWO_LINE_HEADER) {
	    // Initial all sub-areas except for the preview and expanded
	    // area.
	    hideAllAreas();
	    m_pSearchNameArea.setVisibility(View.VISIBLE);
	    m_pSearchExpandedArea.setVisibility(View.VISIBLE);

	    // Grab the text in search preview field and place in what
	    // field.
	    m_pFieldWhat.setText(m_pFieldPreview.getText());

	    m_pVoiceSearchInline
		    .setVisibility(m_bBusinessSearch ? View.VISIBLE : View.GONE);
	    if (m_pExternalSearchButton != null)
		m_pExternalSearchButton.setVisibility(View.VISIBLE);

	    if (focusOnWhat) {
		m_pFieldWhat.requestFocus();
	    } else {
		m_pFieldWhere.requestFocus();
	    }

	    // The keyboard is forced up only outside landscape, and it is requested for the what field
	    // even when focus goes to where.
	    if (YPM.manager.getDeviceOrientation() != Configuration.ORIENTATION_LANDSCAPE) {
		InputMethodManager mgr = (InputMethodManager) m_app
			.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(m_pFieldWhat, InputMethodManager.SHOW_FORCED);
	    }

	    // Slides the expanded area down from 500 pixels above its place over 300 ms.
	    Animation animation = new TranslateAnimation(0f, 0f, -500f,
		    0f);
	    animation.setDuration(300);
	    m_pSearchExpandedArea.startAnimation(animation);

	    // Each check maps one collapsed state to its expanded partner. Because the new value
	    // matches none of the later checks, only one of the three assignments takes effect; for
	    // example, STATE_PAGE_HEADER becomes STATE_FORM_EXPANDED_FROM_HEADER.
	    if (m_state == STATE_NORMAL) {
		m_state = STATE_FORM_EXPANDED_FROM_PREVIEW;
	    }

	    if (m_state == STATE_PAGE_HEADER) {
		m_state = STATE_FORM_EXPANDED_FROM_HEADER;
	    }

	    if (m_state == STATE_TWO_LINE_HEADER) {
		m_state = STATE_FORM_EXPANDED_FROM_TWOLINE_HEADER;
	    }

	    if (m_pExpandFormCallback != null) {
		m_pExpandFormCallback.run(null, null, null);
	    }

	    rv = true;
	}

	return rv;
    }

    /**
     * The inverse of expandSearchForm: from an expanded state it restores the area and state the
     * form came from and returns true; otherwise it returns false with no change.
     */
    protected boolean collapseSearchForm() {
	boolean rv = false;

	if (m_state == STATE_FORM_EXPANDED_FROM_HEADER
		|| m_state == STATE_FORM_EXPANDED_FROM_PREVIEW
		|| m_state == STATE_FORM_EXPANDED_FROM_TWOLINE_HEADER) {
	    // Hide all sub-areas, then show the one the form was
	    // expanded from.
	    hideAllAreas();

	    if (m_state == STATE_FORM_EXPANDED_FROM_PREVIEW) {
		m_pSearchPreviewArea.setVisibility(View.VISIBLE);
		m_state = STATE_NORMAL;
	    } else if (m_state == STATE_FORM_EXPANDED_FROM_HEADER) {
		m_pPageHeaderArea.setVisibility(View.VISIBLE);
		m_state = STATE_PAGE_HEADER;
	    } else if (m_state == STATE_FORM_EXPANDED_FROM_TWOLINE_HEADER) {
		m_pTwoLineHeaderArea.setVisibility(View.VISIBLE);
		m_state = STATE_TWO_LINE_HEADER;
	    }

	    // Resets the shared suggestion list to the what adapter, replacing the where list or the
	    // ambiguous list that was shown while the form was open.
	    m_pSearchHistoryView.setAdapter(m_whatAdapter);

	    if (m_pCollapseFormCallback != null) {
		m_pCollapseFormCallback.run(null, null, null);
	    }

	    rv = true;
	}

	return rv;
    }

    /**
     * Switching the search type clears the what text, detaches the old adapter's cursor and
     * installs a new BusinessCursorAdapter with no cursor. stopManagingCursor comes first so that
     * the activity stops tracking a cursor that changeCursor(null) then closes. Since onItemClick
     * matches adapters by identity, clicks from the replaced adapter no longer match.
     */
    protected void setBusinessSearch() {
	m_bBusinessSearch = true;
	m_pSearchName.setText("Search Businesses");
	if (m_pFieldWhat != null) {
	    m_pFieldWhat.setText("");
	    m_pFieldWhat.setHint("e.g. Restaurants");
	}

	if (m_whatAdapter != null) {
	    Cursor oldCursor = m_whatAdapter.getCursor();

	    if (oldCursor != null) {
		m_app.stopManagingCursor(oldCursor);
		m_whatAdapter.changeCursor(null);
	    }
	}

	m_whatAdapter = new BusinessCursorAdapter(m_app, null);
    }

    /**
     * The event counterpart of setBusinessSearch, installing an EventCursorAdapter and event
     * wording.
     */
    protected void setEventSearch() {
	m_bBusinessSearch = false;
	m_pSearchName.setText("Search Events");
	if (m_pFieldWhat != null) {
	    m_pFieldWhat.setText("");
	    m_pFieldWhat.setHint("e.g. Concerts");
	}

	if (m_whatAdapter != null) {
	    Cursor oldCursor = m_whatAdapter.getCursor();

	    if (oldCursor != null) {
		m_app.stopManagingCursor(oldCursor);
		m_whatAdapter.changeCursor(null);
	    }
	}

	m_whatAdapter = new EventCursorAdapter(m_app, null);
    }

    /**
     * Hides the keyboard for both fields and hides every sub-area, including the optional search
     * button; each caller then shows the one area for its new state.
     */
    private void hideAllAreas() {
	// Close up the keyboard if its up.
	InputMethodManager imm = (InputMethodManager) m_app
		.getSystemService(Activity.INPUT_METHOD_SERVICE);
	imm.hideSoftInputFromWindow(m_pFieldWhat.getWindowToken(), 0);
	imm.hideSoftInputFromWindow(m_pFieldWhere.getWindowToken(), 0);

	m_pSearchNameArea.setVisibility(View.GONE);
	m_pSearchPreviewArea.setVisibility(View.GONE);
	m_pSearchExpandedArea.setVisibility(View.GONE);
	m_pPageHeaderArea.setVisibility(View.GONE);
	m_pTwoLineHeaderArea.setVisibility(View.GONE);

	if (m_pExternalSearchButton != null)
	    m_pExternalSearchButton.setVisibility(View.GONE);
    }

    /**
     * Forces the preview state with no collapse callback and no animation. The three setBarFor
     * methods overwrite m_state whatever it held before.
     */
    protected void setBarForSearch() {
	m_state = STATE_NORMAL;
	hideAllAreas();
	m_pSearchPreviewArea.setVisibility(View.VISIBLE);
    }

    protected void setBarForHeader() {
	m_state = STATE_PAGE_HEADER;
	hideAllAreas();
	m_pPageHeaderArea.setVisibility(View.VISIBLE);
    }

    protected void setBarForTwoLineHeader() {
	m_state = STATE_TWO_LINE_HEADER;
	hideAllAreas();
	m_pTwoLineHeaderArea.setVisibility(View.VISIBLE);
    }

    /**
     * A null line leaves its text unchanged. A top line longer than six characters gets bold black
     * styling on all but its last five characters; for example, Weather Today has length 13, so
     * characters 0 to 7 (Weather plus the space) are styled and Today stays plain. Shorter lines
     * are set without styling.
     */
    protected void setTwoLineText(String line1, String line2) {
	if (line1 != null) {
	    if (line1.length() > 6) {
		Spannable.Factory factory = Spannable.Factory
			.getInstance();
		Spannable line1S = factory.newSpannable(line1);
		line1S.setSpan(new StyleSpan(Typeface.BOLD), 0, line1S
			.length() - 5,
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		line1S.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
			line1S.length() - 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		m_pTwoLineTop.setText(line1S);
	    } else {
		m_pTwoLineTop.setText(line1);
	    }
	}

	if (line2 != null) {
	    m_pTwoLineBottom.setText(line2);
	}
    }

    /**
     * A null label hides the text button, and a resource id of zero hides the image button.
     */
    protected void setTwoLineButtons(String button_text, int img_button_res) {
	if (button_text != null) {
	    m_pTwoLineButton.setVisibility(View.VISIBLE);
	    m_pTwoLineButton.setText(button_text);
	} else {
	    m_pTwoLineButton.setVisibility(View.GONE);
	}

	if (img_button_res != 0) {
	    m_pTwoLineImageButton.setVisibility(View.VISIBLE);
	    m_pTwoLineImageButton.setImageResource(img_button_res);
	} else {
	    m_pTwoLineImageButton.setVisibility(View.GONE);
	}
    }

    /**
     * A negative size leaves that line's size as it is, while both colors are always applied.
     */
    protected void setTwoLineTextParams(int font_size1, int color1,
	    int font_size2, int color2) {
	if (font_size1 >= 0) {
	    m_pTwoLineTop.setTextSize(font_size1);
	}
	m_pTwoLineTop.setTextColor(color1);

	if (font_size2 >= 0) {
	    m_pTwoLineBottom.setTextSize(font_size2);
	}
	m_pTwoLineBottom.setTextColor(color2);
    }

    /**
     * Replaces both two-line button callbacks; a null callback makes that button do nothing, since
     * onClick checks for null.
     */
    protected void setTwoLineCallabcks(SearchbarCallback button_callback,
	    SearchbarCallback img_button_callback) {
	m_pTwoLineButtonCallback = button_callback;
	m_pTwoLineImgButtonCallback = img_button_callback;
    }

    protected void setTwoLineImgButtonCallabck(SearchbarCallback callback) {
	m_pTwoLineImgButtonCallback = callback;
    }

    /**
     * A null header keeps the current title, and a null button label hides the right button.
     */
    protected void setPageHeader(String header, String button_text) {
	if (header != null) {
	    m_pPageHeader.setText(header);
	}

	if (button_text != null) {
	    m_pHeaderBtnRight.setVisibility(View.VISIBLE);
	    m_pHeaderBtnRight.setText(button_text);
	} else {
	    m_pHeaderBtnRight.setVisibility(View.GONE);
	}
    }

    protected void setSearchCallback(SearchbarCallback callback) {
	m_pSearchCallback = callback;
    }

    protected void setRightCallback(SearchbarCallback callback) {
	m_pRightCallback = callback;
    }

    protected void setMapCallback(SearchbarCallback callback) {
	m_pMapCallback = callback;
    }

    /**
     * A null what clears both the preview and what fields, while a null where leaves the where
     * field unchanged. Each setText also fires afterTextChanged, which filters whichever field has
     * focus.
     */
    protected void setSearchTerms(String what, String where) {

	if (what != null) {
	    m_pFieldPreview.setText(what);
	    m_pFieldWhat.setText(what);
	} else {
	    m_pFieldWhat.setText("");
	    m_pFieldPreview.setText("");
	}

	if (where != null) {
	    m_pFieldWhere.setText(where);
	}
    }

    // /////////////////////////////////////////////////////////////////////
    //
    // INTERNAL UTILITY FUNCTIONS
    //
    // /////////////////////////////////////////////////////////////////////
    public void cleanup() {
	// Releases what the constructor set up: it closes both adapters' cursors and detaches this
	// object from every view it registered on. After this call the bar no longer reacts to input.
	if (m_whatAdapter != null) {
	    Cursor c = m_whatAdapter.getCursor();

	    if (c != null) {
		c.close();
	    }
	}

	if (m_whereAdapter != null) {
	    Cursor c = m_whereAdapter.getCursor();

	    if (c != null) {
		c.close();
	    }
	}
	m_pVoiceSearch.setOnClickListener(null);
	m_pMap.setOnClickListener(null);
	if (m_pExternalSearchButton != null)
	    m_pExternalSearchButton.setOnClickListener(null);
	m_pHeaderBtnRight.setOnClickListener(null);
	m_pHeaderIcon.setOnClickListener(null);

	m_pTwoLineButton.setOnClickListener(null);
	m_pTwoLineImageButton.setOnClickListener(null);
	m_pTwoLineBottom.setOnClickListener(null);
	m_pVoiceSearchInline.setOnClickListener(null);
	m_pTwoLineIcon.setOnClickListener(null);

	m_pFieldWhat.removeTextChangedListener(this);
	m_pFieldWhat.setOnEditorActionListener(null);
	m_pFieldWhat.setOnFocusChangeListener(null);
	m_pFieldWhere.removeTextChangedListener(this);
	m_pFieldWhere.setOnEditorActionListener(null);
	m_pFieldWhere.setOnFocusChangeListener(null);
	m_pFieldWhere.setOnItemClickListener(null);
	m_pSearchHistoryView.setOnScrollListener(null);
	m_pSearchHistoryView.setOnItemClickListener(null);

	m_pFieldPreview.setOnClickListener(null);
    }

    protected void setTwoLineWeather(boolean show) {
	// The weather area is looked up on each call and must exist in the layout.
	LinearLayout weatherArea = (LinearLayout) m_app
		.findViewById(R.id.twoLineHeaderWeatherArea);

	weatherArea.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void doVoiceSearch() {
	// Starts free-form speech recognition; the result returns to m_app's onActivityResult under
	// VOICE_RECOGNITION_REQUEST_CODE. It then records the voice_record page and variable pairs and
	// submits a click id.
	Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
		RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
		"What are you looking for?");
	m_app.startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);

	String[][] logs = { { "pageName", "voice_record" },
		{ "eVar17", "voice_record" } };
	YPM.manager.getOmniLogger().track(logs);

	// track event
	YPM.manager.getClickLogger().submit("1297");
    }

    /**
     * Both callbacks run with null arguments, after each expand or collapse that actually changes
     * state.
     */
    public void setFormExpandAndCollapseCallbacks(SearchbarCallback onExpand,
	    SearchbarCallback onCollapse) {
	m_pExpandFormCallback = onExpand;
	m_pCollapseFormCallback = onCollapse;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position,
	    long id) {

	// Serves both the where field's dropdown and the shared suggestion list. A ListView may wrap
	// its adapter, for example when headers or footers are present, so the adapter is unwrapped
	// before the identity checks.
	Adapter adapter = parent.getAdapter();

	if (adapter instanceof WrapperListAdapter) {
	    adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
	}

	// Picking an ambiguous address puts it in the where field, so the next search finds it through
	// __getYPLocationFromAmbiguousEntries without geocoding again.
	if (adapter == m_ambiguousAdapter) {
	    String coarseLocation = m_ambiguousAdapter.getItem(position);
	    m_pFieldWhere.setText(coarseLocation);
	} else if (adapter == m_whatAdapter) {
	    // Both search types read the same name column from the suggestion row.
	    Cursor cursor = (Cursor) parent.getItemAtPosition(position);
	    int nameIndex = -1;

	    if (m_bBusinessSearch) {
		nameIndex = cursor
			.getColumnIndex("name");
	    } else {
		nameIndex = cursor.getColumnIndex("name");
	    }

	    String what = cursor.getString(nameIndex);
	    m_pFieldWhat.setText(what);
	} else if (adapter == m_whereAdapter) {
	    // Caches the picked row's name, lat, lon and zip as strings for the autocomplete branch of
	    // onClick, then writes the name into the where field.
	    Cursor cursor = (Cursor) parent.getItemAtPosition(position);
	    int nameIndex = cursor
		    .getColumnIndex("name");
	    int latIndex = cursor.getColumnIndex("lat");
	    int lonIndex = cursor.getColumnIndex("lon");
	    int zipIndex = cursor.getColumnIndex("zip");

	    m_autoLocationName = cursor.getString(nameIndex);
	    m_autoLocationLat = cursor.getString(latIndex);
	    m_autoLocationLon = cursor.getString(lonIndex);
	    m_autoLocationZip = cursor.getString(zipIndex);

	    m_pFieldWhere.setText(m_autoLocationName);
	}

    }

    // //////////////////////////////////////////////////////////////
    // GEOCODING CALLBACKS
    // //////////////////////////////////////////////////////////////
    public void onGeocodeSuccess(YPLocation[] locations, int responseCode,
	    final String input) {
	// The throbber and form are closed first. No results raise the geocode error alert, a single
	// result completes the search, and several start the ambiguous-choice flow.
	__dismissThrobber();
	collapseSearchForm();
	if (locations == null || locations.length == 0) { // error condition
	    __showGeocodeErrorAlert(input);
	} else if (locations.length == 1) {
	    // A single match is used only when a search callback is set. The work is posted to
	    // m_handler, which was created in the constructor, so it runs on that thread.
	    if (m_pSearchCallback != null) {
		// Save the location info to our history database.
		final YPLocation location = locations[0];

		// Set this on the main thread.
		m_handler.post(new Runnable() {
		    public void run() {

			// USED FOR AUTO COMPLETE
			String what = m_pFieldWhat.getText().toString();
			// The what text is read when the runnable runs and, unlike in onClick, is not trimmed.
			// History is recorded unless the state at that moment is
			// STATE_FORM_EXPANDED_FROM_TWOLINE_HEADER.
			if (m_state != STATE_FORM_EXPANDED_FROM_TWOLINE_HEADER) {
			    if (m_bBusinessSearch) {
				RecordKeeper.getInstance()
					.insertBusinessInputToHistory(m_app, what);
			    } else {
				RecordKeeper.getInstance()
					.insertEventInputToHistory(m_app, what);
			    }
			    // USED FOR AUTO COMPLETE
			    RecordKeeper.getInstance()
				    .insertLocationInputToHistory(m_app,
					    location);
			}

			if (m_pSearchCallback != null) {
			    m_pSearchCallback.run(what, input, location);
			}
		    }
		});
	    }
	} else {
	    // Multiple items resulted from the geocoding request, so the
	    // input was ambiguous. Choose from a list.
	    int numLocations = locations.length;
	    // clear old items & old adapter
	    m_ambiguousItems.clear();
	    // Entries from an earlier ambiguous result are dropped so that the two lists stay aligned
	    // by index.
	    m_ambiguousAdapter.clear();

	    // start a new one
	    for (int i = 0; i < numLocations; i++) {
		m_ambiguousItems.add(locations[i]);
		m_ambiguousAdapter.add(locations[i].getAddress());
	    }
	    // The alert also dismisses any earlier alert and the throbber. The adapter swap comes
	    // after expandSearchForm(false), whose focus request on the where field reaches
	    // onFocusChange and installs m_whereAdapter; doing the swap last leaves the ambiguous list
	    // showing.
	    __showAmbiguousLocationAlert(input);

	    // re-open the form with focus on where
	    expandSearchForm(false);
	    // show the ambiguous locations instead of the auto-complete
	    // list
	    m_pSearchHistoryView.setAdapter(m_ambiguousAdapter);
	}
    }

    public void onGeocodeFailure(int errorCode, int responseCode, String input) {
	// Every failure shows the generic error alert, which also dismisses the throbber; errorCode,
	// responseCode and input are not used.
	__showDefaultErrorAlert();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content
     * .DialogInterface, int)
     */
    public void onClick(DialogInterface dialog, int which) {
	// The alert is dismissed on every button. Only the positive button of the location-setting
	// alert does more: it opens the system location settings through YPM.manager with request code
	// 11.
	__dismissAlert();

	if (m_alertType == LOCATION_SETTING_ALERT
		&& which == DialogInterface.BUTTON_POSITIVE) {
	    Intent intent = new Intent(
		    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	    YPM.manager.startActivityForResult(intent, 11);
	}

    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	// An action from what moves focus to where. From where, a search fires only when the event is
	// an Enter key and the search button exists, so editor actions that pass a null event do
	// nothing here. Returning false leaves the action to default handling.
	if (v == m_pFieldWhat) {
	    m_pFieldWhere.requestFocus();
	} else if (v == m_pFieldWhere) {
	    if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
		    && m_pExternalSearchButton != null) {

		m_pExternalSearchButton.performClick();

	    }
	}
	return false;
    }

    // //////////////////////////////////////////////////////////
    //
    // TextWatcher interface binding.
    //
    // //////////////////////////////////////////////////////////
    public void afterTextChanged(Editable s) {
	// Shared by both fields: the focused field, not the one whose text changed, decides which
	// adapter filters. Focus on where also points the suggestion list at m_whereAdapter, so
	// setting the where text while it has focus, as onItemClick does, replaces the ambiguous list.
	// With neither field focused, nothing is filtered.
	Filter filter = null;

	if (m_pFieldWhat.hasFocus()) {
	    if (m_whatAdapter != null)
		filter = ((CursorAdapter) m_whatAdapter).getFilter();
	} else if (m_pFieldWhere.hasFocus()) {
	    filter = ((LocationCursorAdapter) m_whereAdapter).getFilter();
	    m_pSearchHistoryView.setAdapter(m_whereAdapter);
	}
	if (filter != null) {
	    filter.filter(s);
	}
    }

    public void beforeTextChanged(CharSequence s, int start, int count,
	    int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    // //////////////////////////////////////////////////////////
    //
    // View.OnFocusChangeListener implementation.
    //
    // //////////////////////////////////////////////////////////
    public void onFocusChange(View v, boolean hasFocus) {
	// On gaining focus, the suggestion list switches to that field's adapter and refilters with
	// the field's current text, so the list matches what is already typed. Losing focus changes
	// nothing, and views with other ids leave filter null and are skipped.
	if (hasFocus) {
	    int id = v.getId();
	    Filter filter = null;
	    CharSequence sequence = null;

	    switch (id) {
	    case R.id.searchbarFieldWhat:
		m_pSearchHistoryView.setAdapter(m_whatAdapter);
		if (m_whatAdapter != null) {
		    filter = ((CursorAdapter) m_whatAdapter).getFilter();
		}

		sequence = m_pFieldWhat.getText();
		break;
	    case R.id.searchbarFieldWhere:
		m_pSearchHistoryView.setAdapter(m_whereAdapter);
		if (m_whereAdapter != null) {
		    filter = ((LocationCursorAdapter) m_whereAdapter)
			    .getFilter();
		}

		sequence = m_pFieldWhere.getText();
		break;
	    }

	    if (filter != null && sequence != null) {
		filter.filter(sequence);
	    }
	}
    }

    private String getPageLoggingName() {
	// Maps the host activity's class to the page_logging_name extra sent to LocationSetter; any
	// other host gets null, and the extra is left out.
	if (m_app instanceof EPLActivity) {
	    return "home";
	} else if (m_app instanceof EventSERPActivity) {
	    return "event_search_results";
	} else if (m_app instanceof BusinessSERPActivity) {
	    return "default_event_search";
	} else if (m_app instanceof WeatherActivity) {
	    return "weather";
	} else if (m_app instanceof YPMMapActivity) {
	    return "map";
	}

	return null;
    }

    public void disableTwoLineBottomButton() {
	m_pTwoLineBottom.setEnabled(false);
    }

    public void onScroll(AbsListView view, int firstVisibleItem,
	    int visibleItemCount, int totalItemCount) {
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
	// Touch-scrolling the suggestion list hides the keyboard, using the what field's window token
	// when that field has focus and the where field's otherwise.
	if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
	    InputMethodManager imm = (InputMethodManager) m_app
		    .getSystemService(Context.INPUT_METHOD_SERVICE);
	    if (m_pFieldWhat.hasFocus()) {
		imm.hideSoftInputFromWindow(m_pFieldWhat.getWindowToken(), 0);
	    } else {
		imm.hideSoftInputFromWindow(m_pFieldWhere.getWindowToken(), 0);
	    }
	}
    }

    protected void setTwoLineButtonsEnabled(boolean enabled) {
	m_pTwoLineButton.setEnabled(enabled);
	m_pTwoLineImageButton.setEnabled(enabled);
    }
}
