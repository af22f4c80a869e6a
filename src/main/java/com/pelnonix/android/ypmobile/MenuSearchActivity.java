/*
 * Runs a menu-item search screen whose toolbar holds one text field that switches, by animation,
 * between a what term (menu item) and a where term (location), with a suggestion list below
 * filtered by the adapter for the active field. Typing keeps mWhatText and mWhereText current in
 * afterTextChanged, picking a suggestion in onItemClick records history and sets the location
 * flags, and Enter, voice or a menu pick calls performMenuSearch. That method either builds a
 * Location from the picked suggestion or session in geoCodeLocation, or queues geocoding of the
 * typed text through execBG, with results handled in runTaskUpdateUI; task codes are dispatched by
 * runTask. Current-location searches go through the Google location helper, which may ask the user
 * to fix settings and later reports a fix through the listener callbacks. Paths that settle on one
 * location store it in the app session, start the results screen with the menu term and finish
 * this activity.
 */
package com.pelnonix.android.ypmobile;

import android.content.ActivityNotFoundException;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.pelnonix.android.libhelper.google.IGoogleLocationListener;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.ypmobile.adapters.AutoSuggestLocationAdapter;
import com.pelnonix.android.ypmobile.adapters.AutoSuggestMenuAdapter;
import com.pelnonix.android.ypmobile.data.AutoSuggestLocation;
import com.pelnonix.android.ypmobile.data.AutoSuggestMenu;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen;
import com.pelnonix.android.ypmobile.intent.SRPIntent;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.GoogleGeoTask;
import com.pelnonix.android.ypmobile.util.GoogleUtil;
import com.pelnonix.android.ypmobile.util.SearchBoxAnimationHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for text edits, toolbar clicks, suggestion-list clicks, keyboard
 * actions, Google location events and the end of the search-box animation.
 */
public class MenuSearchActivity extends YPContainerActivity implements TextWatcher, View.OnClickListener,
        AdapterView.OnItemClickListener, TextView.OnEditorActionListener, IGoogleLocationListener, SearchBoxAnimationHelper.SearchBoxAnimationListener {

    private Toolbar mToolbar;
    private View toolbarSearchBox;
    //AutoSuggest Start
    private boolean m_isWhereFieldActive;
    /**
     * True once the where value came from a suggestion or ambiguity pick; cleared when the typed
     * where text differs from mWhereText. performMenuSearch uses it to choose between the picked
     * suggestion and geocoding the typed text.
     */
    private boolean m_isAutoSuggest;
    /**
     * Read from the boolean extra "loc" in onResume; when set, every window focus change animates
     * to the where field.
     */
    private boolean m_isLocationSearch;
    /**
     * Set when the session already had a location name at setup, so geoCodeLocation reuses the
     * session location; typing or picking a where value clears it.
     */
    private boolean m_isLocationFromHomePage;
    /**
     * Set whenever the user types in the where field; with m_isAutoSuggest false it makes
     * performMenuSearch geocode the typed text.
     */
    private boolean m_locationUserTyped;
    /**
     * True when the where pick is the my-location entry or a plain string item; runTaskUpdateUI
     * then searches with m_location instead of geocoding results.
     */
    private boolean m_isCurrentLocation;
    /**
     * One field that shows either the what or the where term depending on m_isWhereFieldActive; it
     * is re-inflated on each onResume.
     */
    private EditText m_searchTextField;
    private ImageView mClearText;
    /**
     * While true, clicks and text changes are ignored, so mWhatText and mWhereText keep their
     * values while the field switches.
     */
    private boolean m_isAnimatingTextBox;
    /**
     * Menu suggestions for the what field; cast to AutoSuggestMenuAdapter to record history and
     * pass it the chosen location.
     */
    private Filterable m_whatAdapter;
    /**
     * Location suggestions for the where field; also stores picked locations as history JSON.
     */
    private Filterable m_whereAdapter;
    /**
     * Full names of geocoding results when several matched; index-aligned with
     * m_ambiguousLocations so a list position maps to its Location.
     */
    private ArrayAdapter<String> m_ambiguousAdapter;
    private ArrayList<Location> m_ambiguousLocations;
    private ListView m_autosuggestList;
    /**
     * Last picked where suggestion, read by geoCodeLocation for coordinates and address; null when
     * the pick was not an AutoSuggestLocation.
     */
    private AutoSuggestLocation m_locationObject;
    /**
     * Results of geocoding the typed where text; one entry searches directly, more than one asks
     * the user to choose.
     */
    private Location[] m_locations;
    /**
     * Location the search will use; once set, the current-location paths skip looking it up again.
     */
    private Location m_location;

    /**
     * Stored separately because the field shows only one term at a time; starting empty lets the
     * length checks run without null tests.
     */
    private String mWhereText = "";
    private String mWhatText = "";

    public MenuSearchActivity() {
    }

    /**
     * Builds the adapters and suggestion list once, while the toolbar box is built in onResume;
     * registering as the Google location listener routes fixes to onGoogleLocationUpdate.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        m_whatAdapter = new AutoSuggestMenuAdapter(this);
        m_whereAdapter = new AutoSuggestLocationAdapter(this);
        m_autosuggestList = (ListView) findViewById(R.id.list);
        m_autosuggestList.setOnItemClickListener(this);
        m_ambiguousAdapter = new ArrayAdapter<String>(this, R.layout.popup_row);
        m_ambiguousLocations = new ArrayList<Location>();
        getGoogleHelper().setGoogleLocationListener(this);
    }

    /**
     * Rebuilds the toolbar search box on every resume, removing the previous one first so the
     * toolbar never holds two boxes.
     */
    protected void onResume() {
        super.onResume();
        if (mToolbar != null && mToolbar.getChildCount() > 0)
            mToolbar.removeAllViews();
        mToolbar = getActionBarToolbar();
        mToolbar.setTag(R.id.logTagId, ToolbarLogScreen.SEARCH_INTERFACE);
        enableToolbarBackButton();
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the box fills the toolbar width.
        androidx.appcompat.widget.Toolbar.LayoutParams lLayoutParams = new androidx.appcompat.widget.Toolbar.LayoutParams(-1, -2);

        toolbarSearchBox = getLayoutInflater().inflate(R.layout.toolbar_menu_search_box, null);
        m_searchTextField = (EditText) toolbarSearchBox.findViewById(R.id.searchTextField);
        m_searchTextField.setHint(getString(R.string.search_what_hint_menu));
        View searchButton = toolbarSearchBox.findViewById(R.id.toolbar_icon_search);
        View locationButton = toolbarSearchBox.findViewById(R.id.toolbar_icon_location);
        mClearText = (ImageView) toolbarSearchBox.findViewById(R.id.search_clear_text);
        searchButton.setOnClickListener(this);
        locationButton.setOnClickListener(this);
        mClearText.setOnClickListener(this);
        // The "loc" extra asks for the where field to open first; onWindowFocusChanged acts on it.
        m_isLocationSearch = getIntent().getBooleanExtra("loc", false);

        // With voice recognition off the voice button is hidden; otherwise it gets the listener
        // that LogClickListener.get builds for this activity.
        if (!AppUtil.isVoiceRecognitionEnabled(this.getApplicationContext())) {
            toolbarSearchBox.findViewById(R.id.toolbar_icon_voice).setVisibility(View.GONE);
        } else {
            ImageButton voiceButton = (ImageButton) toolbarSearchBox.findViewById(R.id.toolbar_icon_voice);
            voiceButton.setOnClickListener(LogClickListener.get(this));
            voiceButton.setVisibility(View.VISIBLE);
        }

        toolbarSearchBox.setLayoutParams(lLayoutParams);
        mToolbar.addView(toolbarSearchBox);
        setUpToolbarUI();
    }

    /**
     * Wires the field to this activity and, when the session location has a full name, preloads it
     * as the where term and hands it to the menu adapter so suggestions use it.
     */
    private void setUpToolbarUI() {
        m_searchTextField.setSelectAllOnFocus(true);
        m_searchTextField.addTextChangedListener(this);
        m_searchTextField.setOnEditorActionListener(this);
        if (Data.appSession().getLocation() != null) {
            String as;
            // Reads fullName once; a session location without one leaves the flags unchanged.
            if ((as = Data.appSession().getLocation().fullName) != null) {
                setSearchTerms(null, as);
                m_isLocationFromHomePage = true;
                ((AutoSuggestMenuAdapter) m_whatAdapter).setGeoLocation(as);
            }
        }
    }

    /**
     * Stores whichever terms are non-null and shows only the one for the active field. For
     * example, setSearchTerms(null, "Pasadena") with the what field active saves mWhereText,
     * leaves text null, so the field is untouched and the clear button ends hidden.
     */
    private void setSearchTerms(String what, String where) {
        String text = null;
        if (what != null) {
            mClearText.setVisibility(View.VISIBLE);
            mWhatText = what;
            if (!m_isWhereFieldActive)
                text = what;
        }

        if (where != null) {
            mClearText.setVisibility(View.VISIBLE);
            mWhereText = where;
            if (m_isWhereFieldActive)
                text = where;
        }

        if (text != null)
            m_searchTextField.setText(text);
        // Visibility depends only on the shown text, overriding the VISIBLE settings above.
        mClearText.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Animates the search box to the where field (true) or the what field (false).
     */
    private void callAnimatorHelper(boolean animationRevealed) {
        // Blocks clicks and text handling until onAnimationFinished clears it.
        m_isAnimatingTextBox = true;
        // The mode flips before animating so handlers running during and after the animation see
        // the new field.
        m_isWhereFieldActive = animationRevealed;
        SearchBoxAnimationHelper animator = new SearchBoxAnimationHelper();
        animator.animateSearchBox(this, this, toolbarSearchBox, m_isWhereFieldActive, mWhereText, mWhatText, 1);
    }

    /**
     * After the switch, points the list at the adapter for the active field and refilters it with
     * the field text, then selects that text so typing replaces it.
     */
    @Override
    public void onAnimationFinished() {
        updateAutoSuggestAdapter();
        m_isAnimatingTextBox = false;
        m_searchTextField.selectAll();
    }

    /**
     * All clicks are dropped while the box animates, so a second tap cannot start an overlapping
     * animation.
     */
    public void onClick(View v) {
        if (m_isAnimatingTextBox)
            return;

        switch (v.getId()) {
            case R.id.toolbar_icon_voice:
                try {
                    Intent openVoiceSearch = AppUtil.getVoiceRecognizerIntent();
                    // Request code 10 routes the result to onActivityResultVoice.
                    startActivityForResult(openVoiceSearch, 10);
                } catch (ActivityNotFoundException notFoundException) {
                    // No activity on the device handles the recognizer intent.
                    Toast.makeText(this, "Oops! That function isn't available. Try typing instead.", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.toolbar_icon_search:
                // The search icon switches to the what field and the location icon to the where
                // field.
                callAnimatorHelper(false);
                break;

            case R.id.toolbar_icon_location:
                callAnimatorHelper(true);
                break;

            case R.id.search_clear_text:
                // Clearing also fires afterTextChanged, which empties the stored term of the
                // active field.
                m_searchTextField.setText("");
                m_searchTextField.requestFocus();
                mClearText.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Dispatches by the request codes this activity used: 10 for voice and 9003 for the settings
     * resolution started in onGoogleLocationResolutionRequired.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 10:
                onActivityResultVoice(resultCode, intent);
                break;

            case 9003:
                // Once the user accepts the settings change, waits for a fresh fix, which arrives
                // at onGoogleLocationUpdate; runTaskCurrentLocation hides the dialog.
                if (resultCode == RESULT_OK) {
                    showLoadingDialog();
                    getGoogleHelper().startLocationUpdates();
                }
                break;
        }
    }

    private void onActivityResultVoice(int resultCode, Intent intent) {
        // Only the first recognition result is used, and an empty or missing list is ignored.
        if (resultCode == RESULT_OK && intent != null) {
            // The key is the value of RecognizerIntent.EXTRA_RESULTS.
            List<String> list = intent.getStringArrayListExtra("android.speech.extra.RESULTS");
            if (list != null && !list.isEmpty()) {
                String voiceTerm = list.get(0);
                // Set directly because, if the where field is active, the animation starts next
                // and afterTextChanged ignores the setText below.
                mWhatText = voiceTerm;
                if (m_isWhereFieldActive)
                    callAnimatorHelper(false);

                ((AutoSuggestMenuAdapter) m_whatAdapter).addMenuHistoryItem(voiceTerm);
                m_searchTextField.setText(voiceTerm);

                // Searches at once with the stored where term; nothing happens unless
                // performMenuSearch finds one of its location flags set.
                performMenuSearch(voiceTerm, mWhereText);
            }
        }
    }


    /**
     * Points the list at the adapter for the active field and filters it with the current text;
     * the clear button tracks whether the field has text.
     */
    public void updateAutoSuggestAdapter() {
        Filter localFilter = null;
        if (!m_isWhereFieldActive) {
            if (m_whatAdapter instanceof ListAdapter) {
                m_autosuggestList.setAdapter((ListAdapter) m_whatAdapter);
                if (m_whatAdapter != null) {
                    localFilter = ((Filterable) m_whatAdapter).getFilter();
                }
            }
        } else {
            m_autosuggestList.setAdapter((ListAdapter) m_whereAdapter);
            if (m_whatAdapter != null) {
                localFilter = ((Filterable) m_whereAdapter).getFilter();
            }
        }
        // getText() is turned into a String, so search_box_txt is not null here.
        CharSequence search_box_txt = m_searchTextField.getText().toString();
        mClearText.setVisibility(search_box_txt.length() > 0 ? View.VISIBLE : View.GONE);
        if ((localFilter != null) && (search_box_txt != null))
            localFilter.filter((CharSequence) search_box_txt);
    }


    /**
     * Only afterTextChanged is used from TextWatcher.
     */
    public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
    }

    public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
    }

    /**
     * Runs on each focus change, gained or lost, so a location search re-animates to the where
     * field every time.
     */
    public void onWindowFocusChanged(boolean paramBoolean) {
        super.onWindowFocusChanged(paramBoolean);
        if (m_isLocationSearch)
            callAnimatorHelper(true);
    }

    /**
     * Needs the other field's term first, then searches only on an Enter key event (key code 66)
     * when the active term is also set. Returning true after an alert consumes the action; other
     * cases return false so default handling runs.
     */
    public boolean onEditorAction(TextView paramTextView, int paramInt, KeyEvent paramKeyEvent) {
        boolean bool = true;
        if (!m_isWhereFieldActive) {
            if (mWhereText.length() == 0) {
                showErrorAlert("Want to change your location?", "Please enter one and we'll find you.");
                return bool;
            }
            // Actions reported without a KeyEvent do not search.
            if ((mWhatText.length() != 0) && (paramKeyEvent != null) && (paramKeyEvent.getKeyCode() == 66)) {
                ((AutoSuggestMenuAdapter) m_whatAdapter).addMenuHistoryItem(mWhatText.trim());
                performMenuSearch(mWhatText, mWhereText);
            }
        }
        else {

            if (mWhatText.length() == 0) {
                showErrorAlert("We need food!", "Please give us a menu item.");
                return bool;
            }
            if ((mWhereText.length() != 0) && (paramKeyEvent != null) && (paramKeyEvent.getKeyCode() == 66))
                performMenuSearch(mWhatText, mWhereText);
        }

        return false;
    }

    private void showErrorAlert(String paramString) {
        showMessageDialog(paramString);
    }

    private void showErrorAlert(String title, String paramString) {
        showMessageDialog(title, paramString);
    }

    /**
     * Formats the where text into the ambiguity message, then animates to the where field so the
     * user can pick or retype.
     */
    private void showAmbiguousLocationAlert(String paramString) {
        showErrorAlert(getString(R.string.location_request_ambiguous_title), String.format(getString(R.string.location_request_ambiguous_info), paramString));
        callAnimatorHelper(true);
    }


    /*Runtasks of MenuSearchActivity*/

    private static final int RUNTASK_CODE_GEO_LOCATION = 1;
    /**
     * These task codes are passed to execBG and execUI and dispatched by runTask.
     */
    private static final int RUNTASK_CODE_UPDATE_UI = 2;
    private static final int RUNTASK_CODE_CURRENT_LOCATION = 3;


    /**
     * The data arguments are not read. Any exception from a handler is printed and swallowed, so a
     * failed task leaves the screen as it was.
     */
    public void runTask(int taskCode, Object... data) {
        try {
            switch (taskCode) {
                case RUNTASK_CODE_GEO_LOCATION:
                    runTaskGeoLocation();
                    break;

                case RUNTASK_CODE_UPDATE_UI:
                    runTaskUpdateUI();
                    break;

                case RUNTASK_CODE_CURRENT_LOCATION:
                    runTaskCurrentLocation();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no stored location, uses the last known device location; without one, asks the helper
     * to check location settings, whose outcome comes back through onActivityResult or the
     * listener callbacks and reruns this task from parseGoogleLocation.
     */
    private void runTaskCurrentLocation() {
        if (m_location == null) {
            android.location.Location location = getGoogleHelper().getLastLocation();
            if (location == null) {
                getGoogleHelper().checkLocationSettings(this);
                return;
            }
            m_location = GoogleUtil.parseGoogleLocation(this, location);
        }
        // Hides the dialog shown in onActivityResult and hands off to the UI step.
        hideLoadingDialog();
        execUI(RUNTASK_CODE_UPDATE_UI);
    }

    /**
     * Picks one outcome: a current-location search with a known m_location, a single geocoding
     * result that is saved and searched, several results listed for the user, or the failure alert
     * when there are none.
     */
    private void runTaskUpdateUI() {
        // A current-location search takes priority over any geocoding results.
        if (m_isCurrentLocation && m_location != null) {
            Data.appSession().setLocation(m_location);
            SRPIntent menuSearchIntent = new SRPIntent(this);
            menuSearchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            menuSearchIntent.setMenuSearch(mWhatText);
            startActivity(menuSearchIntent);
            finish();
            return;
        }
        if (m_locations != null && m_locations.length != 0) {
            int locationCount = m_locations.length;
            if (locationCount == 1) {
                Data.appSession().setLocation(m_locations[0]);
                // Saved to history in the same suggestion/centroid JSON form the where suggestions
                // use.
                JSONObject locationObject = constructLocationJSONObject(m_locations[0]);
                ((AutoSuggestLocationAdapter) m_whereAdapter).addLocationHistoryItem(locationObject.toString());
                
                if(m_locations[0] != null) {
                    Data.appSession().setLocation(m_locations[0]);

                    SRPIntent menuSearchIntent = new SRPIntent(this);
                    menuSearchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    menuSearchIntent.setMenuSearch(mWhatText);
                    startActivity(menuSearchIntent);
                }
                finish();
            } else {
                // The alert opens the where field, and the matches replace the suggestions only
                // when the list currently holds exactly one row.
                showAmbiguousLocationAlert(mWhereText);
                if (m_autosuggestList.getCount() == 1) {
                    // Both lists are cleared and refilled together so positions stay aligned for
                    // onItemClick.
                    m_ambiguousLocations.clear();
                    m_ambiguousAdapter.clear();
                    for (int j = 0; j < locationCount; j++) {
                        m_ambiguousLocations.add(m_locations[j]);
                        m_ambiguousAdapter.add(m_locations[j].fullName);
                    }

                    m_autosuggestList.setAdapter(m_ambiguousAdapter);
                }
            }
        } else {
            showErrorAlert(getString(R.string.location_request_failed));
        }
    }

    /**
     * "suggestion" holds the full name and "centroid" holds "lat,lng"; latitude 34.1 and longitude
     * -118.1 give "34.1,-118.1". onItemClick and geoCodeLocation split that form on the comma.
     */
    private JSONObject constructLocationJSONObject(Location location) {
        String centroid = location.latitude + "," + location.longitude;
        String locationName = location.fullName;

        JSONObject locationJSON = new JSONObject();
        try {
            locationJSON.put("suggestion", locationName);
            locationJSON.put("centroid", centroid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return locationJSON;
    }

    /**
     * Geocodes the typed where text unless it is the my-location entry, compared ignoring case; if
     * execute throws, the UI step is not scheduled.
     */
    private void runTaskGeoLocation() {
        if (!mWhereText.equalsIgnoreCase(getString(R.string.loc_mylocation))) {
            GoogleGeoTask geoTask = new GoogleGeoTask(this);
            geoTask.setAddress(mWhereText);
            try {
                m_locations = geoTask.execute();
                execUI(RUNTASK_CODE_UPDATE_UI);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Keeps the stored term of the active field in step with the text and refilters suggestions;
     * during an animation nothing here runs.
     */
    public void afterTextChanged(Editable paramEditable) {
        if (!m_isAnimatingTextBox) {
            Filter localFilter = null;
            if (!m_isWhereFieldActive) {
                if (paramEditable.toString().equals("")) {
                    mClearText.setVisibility(View.GONE);
                } else {
                    mClearText.setVisibility(View.VISIBLE);
                }

                if (m_whatAdapter instanceof AutoSuggestMenuAdapter)
                    localFilter = m_whatAdapter.getFilter();
                mWhatText = paramEditable.toString();
            } else {
                // Typing marks the location as user-entered and drops the home-page location, so
                // performMenuSearch geocodes it unless a suggestion is picked later.
                m_locationUserTyped = true;
                m_isLocationFromHomePage = false;
                localFilter = m_whereAdapter.getFilter();

                if (m_whatAdapter instanceof AutoSuggestMenuAdapter)
                    ((AutoSuggestMenuAdapter) m_whatAdapter).setGeoLocation(paramEditable.toString());

                // Resets the list to location suggestions, replacing an ambiguity list if one is
                // shown.
                m_autosuggestList.setAdapter((android.widget.ListAdapter) m_whereAdapter);
                // Text equal to the stored term, as when onItemClick sets mWhereText before
                // setText, keeps m_isAutoSuggest true.
                if (!paramEditable.toString().equals(mWhereText))
                    m_isAutoSuggest = false;
                mWhereText = paramEditable.toString();
            }

            if (localFilter != null)
                localFilter.filter(paramEditable.toString());
        }
    }


    /**
     * Tells the adapters apart by identity with the list's current adapter: a what pick searches
     * at once, a where pick only records the location and informs the menu adapter, and an
     * ambiguity pick does the same for a geocoding result.
     */
    public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long arg4) {
        AutoSuggestLocation customSuggestion;
        Adapter adapterView = paramAdapterView.getAdapter();
        if (adapterView == m_whatAdapter) {//User selected from What adapter

            // Items may be AutoSuggestMenu objects or plain strings; both become the menu term.
            Object item = paramAdapterView.getItemAtPosition(paramInt);
            String menuTerm;
            if (item instanceof AutoSuggestMenu) {
                menuTerm = ((AutoSuggestMenu) item).getMenuItem();
            } else {
                menuTerm = (String) item;
            }
            mWhatText = menuTerm;
            m_searchTextField.setText(menuTerm);
            m_searchTextField.setSelection(menuTerm.length());

            AutoSuggestMenuAdapter menuAdapter = (AutoSuggestMenuAdapter) m_whatAdapter;
            menuAdapter.addMenuHistoryItem(menuTerm);
            String geoLocation = mWhereText;
            geoLocation = geoLocation.trim();
            // performMenuSearch checks the location string only for null.
            performMenuSearch(menuTerm, geoLocation);

        }
        if (adapterView == m_whereAdapter) {
            Object item = paramAdapterView.getItemAtPosition(paramInt);
            String cLocation;
            // Zero coordinates mean none were parsed; see the check below.
            double lat = 0, lng = 0;
            customSuggestion = null;
            m_locationUserTyped = false;
            m_isAutoSuggest = true;
            if (item instanceof AutoSuggestLocation) {
                customSuggestion = (AutoSuggestLocation) item;
                String centroid = customSuggestion.centroid;

                // The centroid is expected as "lat,lng".
                String[] centroidArray = centroid.split(",");
                lat = Double.parseDouble(centroidArray[0]);
                lng = Double.parseDouble(centroidArray[1]);
                cLocation = customSuggestion.address;

            } else {
                cLocation = (String) item;
            }

            // A structured suggestion other than the my-location entry goes to history; the
            // my-location entry or a plain string item is treated as current location.
            if (!cLocation.equals(getString(R.string.loc_mylocation)) && customSuggestion != null) {//For non-CL
                try {
                    JSONObject cSuggestionObj = new JSONObject();
                    cSuggestionObj.put("suggestion", customSuggestion.address);
                    cSuggestionObj.put("centroid", customSuggestion.centroid);
                    AutoSuggestLocationAdapter autoSuggestLocationAdapter = (AutoSuggestLocationAdapter) m_whereAdapter;
                    autoSuggestLocationAdapter.addLocationHistoryItem(cSuggestionObj.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                m_isCurrentLocation = false;
            } else {//For CL
                m_isCurrentLocation = true;
            }

            mWhereText = cLocation;
            // mWhereText already equals the new text, so afterTextChanged keeps m_isAutoSuggest
            // true.
            m_searchTextField.setText(mWhereText);
            m_searchTextField.setSelection(mWhereText.length());
            m_locationObject = customSuggestion;
            m_isLocationFromHomePage = false;

            // A suggestion at exactly 0 latitude or longitude falls back to passing the name.
            if (lat != 0 && lng != 0) {
                ((AutoSuggestMenuAdapter) m_whatAdapter).setLatLon(lat, lng);
            } else
                ((AutoSuggestMenuAdapter) m_whatAdapter).setGeoLocation(cLocation);

        }else if (adapterView == m_ambiguousAdapter) {
            m_isAutoSuggest = true;
            m_isLocationFromHomePage = false;
            // The position indexes m_ambiguousLocations, filled in the same order as the adapter
            // by runTaskUpdateUI.
            Location location = m_ambiguousLocations.get(paramInt);
            mWhereText = location.fullName;
            m_searchTextField.setText(location.fullName);
            m_searchTextField.setSelection(location.fullName.length());
            AutoSuggestLocationAdapter autoSuggestLocationAdapter = (AutoSuggestLocationAdapter) m_whereAdapter;
            JSONObject locationJSON = constructLocationJSONObject(location);
            // Parses the same JSON into an AutoSuggestLocation so geoCodeLocation reads it like
            // any picked suggestion.
            m_locationObject = AutoSuggestLocation.Companion.parse(locationJSON);
            autoSuggestLocationAdapter.addLocationHistoryItem(locationJSON.toString());
            ((AutoSuggestMenuAdapter) m_whatAdapter).setGeoLocation(location.fullName);
        }
    }

    /**
     * Only chooses how to find the location; searchString is not read, since the search term comes
     * from mWhatText later. A picked suggestion or home-page location goes to geoCodeLocation,
     * typed text to geocoding, and any other state does nothing.
     */
    private void performMenuSearch(String searchString, String locationString) {
        if ((locationString != null && m_isAutoSuggest) || m_isLocationFromHomePage) {
            geoCodeLocation(m_locationObject);
        } else if (m_locationUserTyped && !m_isAutoSuggest) {
            execBG(RUNTASK_CODE_GEO_LOCATION);
        }
    }

    /**
     * Resolves the Location from, in order, the session location, the device location, or the
     * picked suggestion's centroid and address, then starts the results screen when one is found.
     */
    private void geoCodeLocation(AutoSuggestLocation object) {
        Location localLocation = new Location();

        if (mWhereText.length() == 0) {
            showErrorAlert("Want to change your location?", "Please enter one and we'll find you.");
            return;
        }

        if (m_isLocationFromHomePage) {
            localLocation = Data.appSession().getLocation();
        } else if (mWhereText.equalsIgnoreCase(getString(R.string.loc_mylocation))) {
            // The device lookup is queued and m_location is used as it stands; the search may
            // instead start later from runTaskUpdateUI when m_isCurrentLocation is set.
            execBG(RUNTASK_CODE_CURRENT_LOCATION);
            localLocation = m_location;
        } else if(object!=null) {
            try {
                String cLocationCentroid = object.centroid;
                String cLocationAddress = object.address;
                String[] centroidArray = cLocationCentroid.split(",");
                // The address is split on commas, and the last two parts become city and state.
                // For example, "Pasadena, CA" gives city "Pasadena" and state " CA" with the space
                // kept. A one-part address leaves city and state unset.
                String[] addressArray = cLocationAddress.split(",");
                localLocation.latitude = Double.parseDouble(centroidArray[0]);
                localLocation.longitude = Double.parseDouble(centroidArray[1]);
                if (addressArray.length >= 2) {
                    localLocation.city = addressArray[addressArray.length - 2];
                    localLocation.state = addressArray[addressArray.length - 1];
                }
                localLocation.accurate = false;
                localLocation.fullName = cLocationAddress;
                localLocation.source = 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // m_location can be null on the my-location path when nothing is stored yet, and then no
        // search starts here.
        m_location = localLocation;
        if(m_location!=null) {
            Data.appSession().setLocation(m_location);
            SRPIntent menuSearchIntent = new SRPIntent(this);
            menuSearchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            menuSearchIntent.setMenuSearch(mWhatText);
            startActivity(menuSearchIntent);
            finish();
        }
    }

    /**
     * Starts the system dialog to fix location settings; its result returns to onActivityResult
     * under 9003, and a failure to send is ignored.
     */
    public void onGoogleLocationResolutionRequired(Status status) {
        try {
            status.startResolutionForResult(this, 9003);
        } catch (IntentSender.SendIntentException e) {
        }
    }

    /**
     * Settings already allow location, so the last known location is used.
     */
    public void onGoogleLocationResolutionSuccess(Status status) {
        parseGoogleLocation(getGoogleHelper().getLastLocation());
    }

    @Override
    public void onGoogleLocationUpdate(android.location.Location location) {
        parseGoogleLocation(location);
    }

    /**
     * Handles only the first fix, since later ones find m_location set, and fills the session
     * location if it had none.
     */
    private void parseGoogleLocation(android.location.Location location) {
        if (m_location == null) {
            m_location = GoogleUtil.parseGoogleLocation(this, location);
            execBG(RUNTASK_CODE_CURRENT_LOCATION);
            if (Data.appSession().getLocation() == null) {
                Data.appSession().setLocation(m_location);
            }
        }
    }
}
