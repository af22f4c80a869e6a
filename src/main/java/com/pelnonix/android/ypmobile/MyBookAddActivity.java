/*
 * Lets the user pick a business from live suggestions, with an optional place, and return it to
 * the caller. Two fields drive it: text typed in "what" queries business suggestions, and text
 * typed in "where" queries place suggestions. One list view shows whichever field's adapter has
 * focus. Every lookup is a numbered task: request ids are submitted to a single-thread executor,
 * and their results come back through execUI under the matching update id, which fills the shared
 * lists and notifies the adapter's observer. A confirmed business ends the activity with
 * RESULT_OK. The "Try Searching" row instead resolves a place, starts a search screen and ends
 * with result 1.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnonix.android.task.DialogTask;
import com.pelnonix.android.task.LastLocationTask;
import com.pelnonix.android.task.SelfTask;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.data.AutoSuggestBusiness;
import com.pelnonix.android.ypmobile.data.AutoSuggestLocation;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.data.MyBookQuestion;
import com.pelnonix.android.ypmobile.dialog.MyBookAddBusinessDialog;
import com.pelnonix.android.ypmobile.exception.DeviceLocationException;
import com.pelnonix.android.ypmobile.exception.ResolveLocationException;
import com.pelnonix.android.ypmobile.intent.SRPIntent;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.AutoSuggestLocationsTask;
import com.pelnonix.android.ypmobile.task.AutoSuggestMyBookTask;
import com.pelnonix.android.ypmobile.task.BingGeoTask;
import com.pelnonix.android.ypmobile.task.CurrentAppLocationTask;
import com.pelnonix.android.ypmobile.util.UIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MyBookAddActivity extends YPActivity
    implements View.OnClickListener,
               View.OnFocusChangeListener,
               AdapterView.OnItemClickListener,
               TextView.OnEditorActionListener {

    /**
     * Serves two roles: it is the text the where field shows for the device position, and it is
     * the tag of the first row in the where list.
     */
    private static final String CURRENT_LOCATION = "Current Location";
    /**
     * Tag of the row the what list shows when a query returns nothing. onItemClick matches on this
     * tag.
     */
    private static final String TRY_SEARCHING    = "Try Searching";
    
    /**
     * Task ids dispatched by runTask. Each *_REQUEST id does a lookup and posts its result under
     * the paired *_UPDATE id. The TRY_SEARCHING ids chain into TRY_SEARCHING_FINISH.
     */
    private static final int BUSINESS_REQUEST          = 0;
    private static final int BUSINESS_UPDATE           = 1;
    private static final int LOCATION_REQUEST          = 2;
    private static final int LOCATION_UPDATE           = 3;
    private static final int CURRENT_LOCATION_REQUEST  = 4;
    private static final int CURRENT_LOCATION_UPDATE   = 5;
    private static final int CONFIRM_SELECTION         = 6;
    private static final int TRY_SEARCHING_CURRENT     = 7;
    private static final int TRY_SEARCHING_GEOCODE     = 8;
    private static final int TRY_SEARCHING_AMBIGUOUS   = 9;
    private static final int TRY_SEARCHING_FINISH      = 10;

    /**
     * Business suggestions for the current what text. Cleared on every what edit and refilled by
     * runTaskBusinessUpdate.
     */
    private List<AutoSuggestBusiness> m_whatList;
    /**
     * Place suggestions shown after the fixed first row of WhereAdapter. They come from
     * autosuggest results or from several geocode matches.
     */
    private List<AutoSuggestLocation> m_whereList;

    private ListAdapter m_whatAdapter;
    private ListAdapter m_whereAdapter;

    /**
     * Each adapter keeps only the single observer last registered with it. A null observer means
     * no list is attached, so notifications are skipped.
     */
    private DataSetObserver m_whatObserver;
    private DataSetObserver m_whereObserver;

    /**
     * The place chosen for the search. It stays null until the session, a picked suggestion or a
     * current-location lookup sets it. Typing other text in where clears it again.
     */
    private Location m_location;

    /**
     * A single thread runs the lookups one at a time. After onDestroy it is null, and no new
     * lookups are submitted.
     */
    private ExecutorService m_executor;
    /**
     * Futures of the latest what and where lookups. Each is cancelled with interruption when the
     * user types again, so a slow older query does not post results.
     */
    private Future<?> m_whatTask;
    private Future<?> m_whereTask;

    /**
     * Trimmed field text, or null when the field is empty. The update tasks compare against these
     * to drop replies for older text.
     */
    private String m_currentWhatText;
    private String m_currentWhereText;
    /**
     * Set on each where edit and cleared when what regains focus. That focus change then re-runs
     * the business query against the new place.
     */
    private boolean m_whereTextChanged;
    /**
     * True only after a business query returned no results. It makes WhatAdapter add the
     * try-searching row.
     */
    private boolean m_showTrySearching;

    public MyBookAddActivity() {
        m_whatList = new ArrayList<AutoSuggestBusiness>();
        m_whereList = new ArrayList<AutoSuggestLocation>();
        m_whatAdapter = new WhatAdapter();
        m_whereAdapter = new WhereAdapter();
    }

    /**
     * The optional "question" extra supplies the what hint here. The runTaskBusinessRequest lookup
     * also reads it, together with the "category" extra.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        MyBookQuestion question = intent.getParcelableExtra("question");

        setContentView(R.layout.activity_mybook_add);
        View content = getWindow().getDecorView();
        ViewUtil.addOnClickListeners(content, LogClickListener.get(this));
        ViewUtil.adjustTextViewMargins(content);

        // Starts from the session's place, so the where field opens filled in with it.
        m_location = Data.appSession().getLocation();
        m_executor = Executors.newSingleThreadExecutor();

        EditText what = (EditText) findViewById(R.id.mybook_add_field_what);
        what.setOnEditorActionListener(this);
        what.setOnFocusChangeListener(this);
        what.addTextChangedListener(new WhatTextWatcher());
        if (question != null) {
            what.setHint(question.question);
        }
        
        EditText where = (EditText) findViewById(R.id.mybook_add_field_where);
        where.setOnEditorActionListener(this);
        where.setOnFocusChangeListener(this);
        // The where text is set before WhereTextWatcher is attached, so this initial fill does not
        // start a place lookup or mark the where text as changed.
        if (m_location != null) {
            where.setText(m_location.fullName);
            View clear = findViewById(R.id.mybook_add_field_where_clear);
            clear.setVisibility(View.VISIBLE);
        }
        where.addTextChangedListener(new WhereTextWatcher());

        ListView listView = (ListView) findViewById(R.id.mybook_add_list);
        listView.setOnItemClickListener(LogClickListener.get(this));
    }

    /**
     * shutdownNow interrupts a running lookup. The interrupt makes its Thread.interrupted check
     * skip posting the result.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (m_executor != null) {
            m_executor.shutdownNow();
            m_executor = null;
        }
    }

    /**
     * centroid must read "lat,lng", and the last two comma-separated parts of address are city and
     * state. Parts are not trimmed. Example: "100 Main St, Springfield, IL" gives city
     * " Springfield" and state " IL". An address with one part gives an empty city and that part
     * as state, and non-numeric coordinates throw NumberFormatException.
     */
    private com.pelnonix.android.ypmobile.data.Location
    convertAutosuggestToLocation(AutoSuggestLocation loc) {

        String[] pair = loc.centroid.split(",");
        String[] parts = loc.address.split(",");

        double latitude = Double.valueOf(pair[0]);
        double longitude = Double.valueOf(pair[1]);
        String city = parts.length > 1 ? parts[parts.length-2] : "";
        String state = parts[parts.length-1];

        com.pelnonix.android.ypmobile.data.Location location;
        location = new com.pelnonix.android.ypmobile.data.Location();
        location.accurate = false;
        location.city = city;
        location.fullName = loc.address;
        location.latitude = latitude;
        location.longitude = longitude;
        location.source = 3;
        location.state = state;
        return location;
    }

    /**
     * Builds a suggestion row from a geocoded place. The centroid is the two doubles joined by a
     * comma, for example 40.7 and -74.0 give "40.7,-74.0". convertAutosuggestToLocation can split
     * that form back into coordinates.
     */
    private AutoSuggestLocation
    convertLocationToAutosuggest(com.pelnonix.android.ypmobile.data.Location loc) {

        AutoSuggestLocation autosuggest = new AutoSuggestLocation();
        autosuggest.centroid = loc.latitude + "," + loc.longitude;
        autosuggest.address = loc.fullName;
        return autosuggest;
    }

    /**
     * History is one setting string with newline-separated terms, newest first. It is deduplicated
     * on the capitalized term and capped at 10. Example: stored "Tacos\nPizza" plus term "Pizza"
     * becomes "Pizza\nTacos".
     */
    private void addToSearchHistory(String term) {
        term = UIUtil.capitalize(term);
        String history = Data.appSettings().searchHistory().get();
        List<String> array = new ArrayList<String>();
        if (history != null && history.length() > 0) {
            Collections.addAll(array, history.split("\n"));
        }

        // Removing the term before adding it at index 0 moves a repeat search to the top instead
        // of storing it twice.
        array.remove(term);
        array.add(0, term);
        while (array.size() > 10) {
            array.remove(array.size() - 1);
        }

        StringBuilder sb = new StringBuilder();
        int count = array.size();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append("\n");
            }
            sb.append(array.get(i));
        }
        Data.appSettings().searchHistory().set(sb.toString());
    }

    private void showDisabledGPSError() {
        showMessageDialog("Your location is unknown.",
            "Location access is currently disabled for the YP app. Please enter a location manually.");
    }

    private void showGenericGPSError() {
        showMessageDialog("We can't find you!",
            "We're having issues detecting your current location. Please try again or just type in your location.");
    }

    private void showAmbiguousGeocodeError(String what) {
        showMessageDialog("Which location do you want? ",
            "We found multiple locations for \"" + what + "\". Can you please be more specific?");
    }

    private void showGenericGeocodeError() {
        showMessageDialog("Sorry! Location could not be resolved!");
    }

    /**
     * Single entry point for all task ids, whether called from the executor or through execUI. An
     * unknown id does nothing.
     */
    public void runTask(int id, Object... params) {
        switch (id) {
        case BUSINESS_REQUEST:
            runTaskBusinessRequest(params);
            break;
        case BUSINESS_UPDATE:
            runTaskBusinessUpdate(params);
            break;
        case LOCATION_REQUEST:
            runTaskLocationRequest(params);
            break;
        case LOCATION_UPDATE:
            runTaskLocationUpdate(params);
            break;
        case CURRENT_LOCATION_REQUEST:
            runTaskCurrentLocationRequest(params);
            break;
        case CURRENT_LOCATION_UPDATE:
            runTaskCurrentLocationUpdate(params);
            break;
        case CONFIRM_SELECTION:
            runTaskConfirmSelection(params);
            break;
        case TRY_SEARCHING_CURRENT:
            runTaskTrySearchingCurrent(params);
            break;
        case TRY_SEARCHING_GEOCODE:
            runTaskTrySearchingGeocode(params);
            break;
        case TRY_SEARCHING_AMBIGUOUS:
            runTaskTrySearchingAmbiguous(params);
            break;
        case TRY_SEARCHING_FINISH:
            runTaskTrySearchingFinish(params);
            break;
        }
    }

    /**
     * The place used for suggestions is chosen in order: the chosen place, then the typed where
     * text, then the session place, then the device's last known position. If none is available it
     * returns without posting anything, so the what list stays empty.
     */
    private void runTaskBusinessRequest(Object[] params) {
        try {
            String constraint = (String) params[0];

            Location appLocation = Data.appSession().getLocation();
            
            LastLocationTask llt = new LastLocationTask(this);
            android.location.Location loc2;
            // The last known device position is read on every request, even when an earlier source
            // will be used.
            loc2 = llt.execute();
            
            AutoSuggestMyBookTask asmbt;
            asmbt = new AutoSuggestMyBookTask(this);
            asmbt.setConstraint(constraint);

            Intent intent = getIntent();
            FavoriteCategory category = intent.getParcelableExtra("category");
            MyBookQuestion question = intent.getParcelableExtra("question");
            if (category != null) {
                asmbt.setCollection(category.code);
            }
            if (question != null) {
                asmbt.setQuestionId(question.id);
            }

            if (m_location != null) {
                asmbt.setLatitude(m_location.latitude);
                asmbt.setLongitude(m_location.longitude);
            } else if (m_currentWhereText != null) {
                asmbt.setLocation(m_currentWhereText);
            } else if (appLocation != null) {
                asmbt.setLatitude(appLocation.latitude);
                asmbt.setLongitude(appLocation.longitude);
            } else if (loc2 != null) {
                asmbt.setLatitude(loc2.getLatitude());
                asmbt.setLongitude(loc2.getLongitude());
            } else {
                return;
            }

            AutoSuggestBusiness[] result = asmbt.execute();
            // A cancelled request has been interrupted; its stale result is dropped here instead
            // of being posted.
            if (!Thread.interrupted()) {
                execUI(BUSINESS_UPDATE, constraint, result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void runTaskBusinessUpdate(Object[] params) {
        String constraint = (String) params[0];
        // ignore results for a query that is no longer the current text
        if (!constraint.equals(m_currentWhatText)) {
            return;
        }
        AutoSuggestBusiness[] result = (AutoSuggestBusiness[]) params[1];
        m_whatList.clear();
        if (result != null) {
            Collections.addAll(m_whatList, result);
        }
        // An empty or null result switches on the single try-searching row.
        m_showTrySearching = m_whatList.isEmpty();
        if (m_whatObserver != null) {
            m_whatObserver.onChanged();
        }
    }

    /**
     * Place suggestions are ranked near the session's place. Without a session place no lookup
     * runs, and the where list keeps only its Current Location row.
     */
    private void runTaskLocationRequest(Object[] params) {
        try {
            String constraint = (String) params[0];

            Location location = Data.appSession().getLocation();
            if (location == null) {
                return;
            }

            AutoSuggestLocationsTask aslt = new AutoSuggestLocationsTask(this);
            aslt.setConstraint(constraint);
            aslt.setLatitude(location.latitude);
            aslt.setLongitude(location.longitude);

            AutoSuggestLocation[] result = aslt.execute();
            if (!Thread.interrupted()) {
                execUI(LOCATION_UPDATE, constraint, result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void runTaskLocationUpdate(Object[] params) {
        String constraint = (String) params[0];
        // ignore results for a query that is no longer the current text
        if (!constraint.equals(m_currentWhereText)) {
            return;
        }
        AutoSuggestLocation[] result = (AutoSuggestLocation[]) params[1];
        m_whereList.clear();
        if (result != null) {
            Collections.addAll(m_whereList, result);
        }
        if (m_whereObserver != null) {
            m_whereObserver.onChanged();
        }
    }

    /**
     * Refreshes the device place after "Current Location" was tapped. On failure the exception is
     * only logged, and m_location keeps the session value set in onItemClick.
     */
    private void runTaskCurrentLocationRequest(Object[] params) {
        try {
            CurrentAppLocationTask calt = new CurrentAppLocationTask(this);
            Location result = calt.execute();
            execUI(CURRENT_LOCATION_UPDATE, result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The business query is re-run only when what is focused and has text, so its suggestions now
     * use the refreshed position.
     */
    private void runTaskCurrentLocationUpdate(Object[] params) {
        m_location = (Location) params[0];
        View view = findViewById(R.id.mybook_add_field_what);
        if (view.isFocused() && m_currentWhatText != null) {
            afterTextChangedWhat(m_currentWhatText);
        }
    }

    /**
     * Shows a confirm dialog with the business name and its capitalized collection. Only the
     * positive button returns the suggestion under "business" with RESULT_OK and closes the
     * activity. Any other button leaves the screen open.
     */
    private void runTaskConfirmSelection(Object[] params) {
        try {
            AutoSuggestBusiness suggestion;
            suggestion = (AutoSuggestBusiness) params[0];
            String description;
            description = UIUtil.capitalize(suggestion.collection);

            Bundle arguments = new Bundle();
            arguments.putString("business", suggestion.suggestion);
            arguments.putString("category", description);

            DialogTask dt = new DialogTask(this);
            dt.setDialog(MyBookAddBusinessDialog.class);
            dt.setArguments(arguments);

            int id = dt.execute();
            if (id == DialogInterface.BUTTON_POSITIVE) {
                Intent intent = new Intent();
                intent.putExtra("business", suggestion);
                setResult(RESULT_OK, intent);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the device position, then continues to TRY_SEARCHING_FINISH. The loading dialog is
     * hidden in finally, so every path closes it, including errors.
     */
    private void runTaskTrySearchingCurrent(Object[] params) {
        try {
            showLoadingDialog();

            String searchTerm = (String) params[0];
            
            CurrentAppLocationTask calt = new CurrentAppLocationTask(this);
            Location result = calt.execute();

            execUI(TRY_SEARCHING_FINISH, searchTerm, result);
        } catch (DeviceLocationException e) {
            e.printStackTrace();
            if (!AppUtil.isLocationEnabled(this)) {
                showDisabledGPSError();
            } else {
                showGenericGPSError();
            }
        } catch (ResolveLocationException e) {
            e.printStackTrace();
            showGenericGPSError();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            hideLoadingDialog();
        }
    }

    /**
     * Geocodes the typed place and branches on the number of matches: several go to
     * TRY_SEARCHING_AMBIGUOUS, exactly one goes straight to the search, and none shows the generic
     * error. Example: "Springfield" with three matches fills the where list with three rows.
     */
    private void runTaskTrySearchingGeocode(Object[] params) {
        try {
            showLoadingDialog();

            String searchTerm  = (String) params[0];
            String searchPlace = (String) params[1];

            BingGeoTask task = new BingGeoTask(this);
            task.setAddress(searchPlace);
            Location[] result = task.execute();
            if (result.length > 1) {
                execUI(TRY_SEARCHING_AMBIGUOUS, searchPlace, result);
            } else if (result.length == 1) {
                execUI(TRY_SEARCHING_FINISH, searchTerm, result[0]);
            } else {
                showGenericGeocodeError();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showGenericGeocodeError();
        } finally {
            hideLoadingDialog();
        }
    }

    /**
     * Replaces the where suggestions with the geocode matches. Focusing the where field switches
     * the list to WhereAdapter before observers are told the data changed. The user then picks one
     * row, which sets m_location.
     */
    private void runTaskTrySearchingAmbiguous(Object[] params) {
        String searchPlace = (String) params[0];
        Location[] result = (Location[]) params[1];
        m_whereList.clear();

        for (int i = 0; i < result.length; i++) {
            m_whereList.add(convertLocationToAutosuggest(result[i]));
        }
        View where = findViewById(R.id.mybook_add_field_where);
        where.requestFocus();

        if (m_whereObserver != null) {
            m_whereObserver.onChanged();                
        }
        showAmbiguousGeocodeError(searchPlace);
    }

    /**
     * Stores the place in the session, opens the search results for the term, records the term as
     * the last search and in history, and closes with result code 1. That code differs from the
     * RESULT_OK used when a business is confirmed.
     */
    private void runTaskTrySearchingFinish(Object[] params) {
        String searchTerm = (String) params[0];
        Location location = (Location) params[1];

        Data.appSession().setLocation(location);

        SRPIntent bsrpi = new SRPIntent(this);
        bsrpi.setSearchTerm(searchTerm);
        startActivity(bsrpi);

        Data.srpSession().setLastSearchTerm(searchTerm);
        addToSearchHistory(searchTerm);
        setResult(1);
        finish();
    }

    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.mybook_add_back:
            onClickBack(view);
            break;
        case R.id.mybook_add_field_what_clear:
            onClickClearWhat(view);
            break;
        case R.id.mybook_add_field_where_clear:
            onClickClearWhere(view);
            break;
        }
    }

    private void onClickBack(View view) {
        finish();
    }

    /**
     * Clearing the text fires WhatTextWatcher, which hides the clear button and empties the
     * suggestions.
     */
    private void onClickClearWhat(View view) {
        EditText editTextWhat = (EditText) findViewById(R.id.mybook_add_field_what);
        editTextWhat.setText("");
    }

    private void onClickClearWhere(View view) {
        EditText editTextWhere = (EditText) findViewById(R.id.mybook_add_field_where);
        editTextWhere.setText("");
    }

    /**
     * Dispatches on the row's tag, which each adapter sets on its rows. A business row opens the
     * confirm dialog. A place row becomes m_location. The try-searching row starts a search. The
     * Current Location row takes the session place.
     */
    public void onItemClick(AdapterView<?> list, View view, int pos, long id) {
        Object tag = view.getTag();
        if (tag instanceof AutoSuggestBusiness) {
            AutoSuggestBusiness autoSuggest = (AutoSuggestBusiness) tag;
            execBG(CONFIRM_SELECTION, autoSuggest);

        } else if (tag instanceof AutoSuggestLocation) {
            AutoSuggestLocation autoSuggest;
            autoSuggest = (AutoSuggestLocation) tag;
            m_location = convertAutosuggestToLocation(autoSuggest);

            View where = findViewById(R.id.mybook_add_field_where);
            ((TextView) where).setText(m_location.fullName);

            View what = findViewById(R.id.mybook_add_field_what);
            what.requestFocus();
            ((EditText) what).selectAll();

        } else if (TRY_SEARCHING.equals(tag)) {
            View what = findViewById(R.id.mybook_add_field_what);
            View where = findViewById(R.id.mybook_add_field_where);
            String whatText = ((TextView) what).getText().toString();
            String whereText = ((TextView) where).getText().toString();
            // The choice of path goes by what the where field shows: the literal label uses a
            // fresh device position, a chosen place is searched directly, and other typed text is
            // geocoded first.
            if (CURRENT_LOCATION.equals(whereText.trim())) {
                execBG(TRY_SEARCHING_CURRENT, whatText);
            } else if (m_location != null) {
                execUI(TRY_SEARCHING_FINISH, whatText, m_location);
            } else if (whereText != null) {
                execBG(TRY_SEARCHING_GEOCODE, whatText, whereText);
            }

        } else if (CURRENT_LOCATION.equals(tag)) {
            // m_location is set before the label is written. The watcher keeps it because the text
            // equals CURRENT_LOCATION, and the background refresh then replaces it.
            m_location = Data.appSession().getLocation();
            execBG(CURRENT_LOCATION_REQUEST);

            View where = findViewById(R.id.mybook_add_field_where);
            ((TextView) where).setText(CURRENT_LOCATION);

            View what = findViewById(R.id.mybook_add_field_what);
            what.requestFocus();
            ((EditText) what).selectAll();
        }
    }

    /**
     * Focus picks the list content: the focused field's adapter is attached to the shared list
     * view. Losing focus changes nothing.
     */
    public void onFocusChange(View view, boolean focus) {
        if (focus) {
            ListView listView = (ListView) findViewById(R.id.mybook_add_list);
            switch (view.getId()) {
            case R.id.mybook_add_field_what:
                listView.setAdapter(m_whatAdapter);
                // A where edit made while what was unfocused left the business suggestions tied to
                // the old place. They are queried again here, but only if what has text.
                if (m_whereTextChanged) {
                    m_whereTextChanged = false;
                    String text = ((TextView) view).getText().toString();
                    if (text.length() > 0) {
                        afterTextChangedWhat(text);
                    }
                }
                break;
            case R.id.mybook_add_field_where:
                listView.setAdapter(m_whereAdapter);
                break;
            }
        }
    }

    /**
     * The keyboard action on either field moves focus to the other field. Returning true consumes
     * the action.
     */
    public boolean onEditorAction(TextView view, int action, KeyEvent event) {
        switch (view.getId()) {
        case R.id.mybook_add_field_what: {
            View where = findViewById(R.id.mybook_add_field_where);
            where.requestFocus();
            break;
        }
        case R.id.mybook_add_field_where: {
            View what = findViewById(R.id.mybook_add_field_what);
            what.requestFocus();
            break;
        }
        }
        return true;
    }

    /**
     * Called with trimmed text. A non-empty value cancels the previous business lookup and submits
     * a new one. The list is cleared and the try-searching row hidden right away, before results
     * arrive, so old suggestions never show under new text.
     */
    private void afterTextChangedWhat(String text) {
        View clear = findViewById(R.id.mybook_add_field_what_clear);
        clear.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
        m_currentWhatText = text.length() > 0 ? text : null;
        if (m_currentWhatText != null) {
            if (m_whatTask != null) {
                m_whatTask.cancel(true);
                m_whatTask = null;
            }
            if (m_executor != null) {
                m_whatTask = m_executor.submit((Callable<?>) new SelfTask(this,
                    BUSINESS_REQUEST, m_currentWhatText));
            }
        }
        m_whatList.clear();
        m_showTrySearching = false;
        if (m_whatObserver != null) {
            m_whatObserver.onChanged();
        }
    }

    /**
     * Called with trimmed text. Editing where away from the chosen place's name drops m_location.
     * Example: a chosen "Austin, TX" edited to "Austin, T" sets it to null. The literal "Current
     * Location" text keeps the place and starts no place lookup.
     */
    private void afterTextChangedWhere(String text) {
        View clear = findViewById(R.id.mybook_add_field_where_clear);
        clear.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
        m_currentWhereText = text.length() > 0 ? text : null;
        m_whereTextChanged = true;
        if (m_location != null && !text.equals(m_location.fullName) &&
            !text.equals(CURRENT_LOCATION)) {

            m_location = null;
        }
        if (CURRENT_LOCATION.equals(m_currentWhereText)) {
            m_currentWhereText = null;
        }
        if (m_currentWhereText != null) {
            if (m_whereTask != null) {
                m_whereTask.cancel(true);
                m_whereTask = null;
            }
            if (m_executor != null) {
                m_whereTask = m_executor.submit((Callable<?>) new SelfTask(this,
                    LOCATION_REQUEST, m_currentWhereText));
            }
        }
        m_whereList.clear();
        if (m_whereObserver != null) {
            m_whereObserver.onChanged();
        }
    }

    /**
     * Lists business suggestions, or one try-searching row when a query came back empty.
     */
    private class WhatAdapter implements ListAdapter {

        public WhatAdapter() {
        }

        /**
         * Example: no suggestions with m_showTrySearching true gives 1 row. Three suggestions give
         * 3 rows, and the flag is then false.
         */
        public int getCount() {
            int count = m_whatList.size();
            if ((count == 0) && m_showTrySearching) {
                count++;
            }
            return count;
        }

        public Object getItem(int index) {
            return index < m_whatList.size() ? m_whatList.get(index) : null;
        }

        public long getItemId(int arg0) {
            return 0;
        }

        /**
         * Indexes past the suggestions are the try-searching row. getItem returns null for that
         * row.
         */
        public int getItemViewType(int index) {
            return index < m_whatList.size() ? 0 : 1;
        }

        public View getView(int index, View view, ViewGroup parent) {
            View result = null;
            switch (getItemViewType(index)) {
            case 0:
                result = getViewSuggestion(index, view, parent);
                break;
            case 1:
                result = getViewTrySearch(index, view, parent);
                break;
            }
            return result;
        }

        /**
         * A recycled view is reused only for type-0 rows, because getViewTypeCount is 2 and
         * ListView recycles views per type. The tag set at the end is what onItemClick reads.
         */
        public View getViewSuggestion(int position, View view, ViewGroup vg) {
            if (view == null) {
                view = createListItemView();
            }

            AutoSuggestBusiness item;
            item = (AutoSuggestBusiness) getItem(position);
            String empty = null;
            String name = item.suggestion;
            String address = UIUtil.formatAddress(item.addressText,
                item.postalCity, empty, empty);
            String distance = UIUtil.formatDistance(item.distance);

            View nameView = view.findViewById(R.id.mybook_autosuggest_name);
            ((TextView) nameView).setText(name);

            View addressView = view.findViewById(R.id.mybook_autosuggest_address);
            ((TextView) addressView).setText(address);

            View distanceView = view.findViewById(R.id.mybook_autosuggest_distance);
            ((TextView) distanceView).setText(distance);

            // distance is only shown for a GPS-sourced location
            boolean isGPS = false;
            if (m_location != null) {
                isGPS = (m_location.source == 0);
            }
            distanceView.setVisibility(isGPS ? View.VISIBLE : View.GONE);

            view.setTag(item);
            return view;
        }

        /**
         * Wraps the inflated row in a full-width frame 60dp high, with the row centred vertically.
         * The cast works because addView gives the child FrameLayout params when it was inflated
         * without a parent.
         */
        private View createListItemView() {
            LayoutInflater layoutInflater = getLayoutInflater();
            View view = layoutInflater.inflate(R.layout.listitem_mybook_autosuggest, null);
            FrameLayout frame = new FrameLayout(MyBookAddActivity.this);
            frame.addView(view);

            FrameLayout.LayoutParams flp;
            flp = (android.widget.FrameLayout.LayoutParams) view.getLayoutParams();
            flp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            flp.gravity = Gravity.CENTER_VERTICAL;

            int height = ViewUtil.convertDp(60, MyBookAddActivity.this);
            AbsListView.LayoutParams lp;
            lp = new AbsListView.LayoutParams(-1, height);
            frame.setLayoutParams(lp);
            return frame;
        }

        /**
         * The message row has fixed content, so a recycled view is returned as is and only a new
         * one is built and styled.
         */
        public View getViewTrySearch(int position, View view, ViewGroup vg) {
            TextView textView = (TextView) view;
            if (textView == null) {
                textView = new TextView(MyBookAddActivity.this);
                textView.setGravity(Gravity.CENTER);
                textView.setText("We're out of suggestions. Try searching.");
                textView.setTextColor(0xff0064b4);
                textView.setTextSize(14);
                textView.setTypeface(Typeface.DEFAULT_BOLD);

                int height = ViewUtil.convertDp(58, MyBookAddActivity.this);
                AbsListView.LayoutParams lp;
                lp = new AbsListView.LayoutParams(-1, height);
                textView.setLayoutParams(lp);

                textView.setTag(TRY_SEARCHING);
            }
            return textView;
        }

        public int getViewTypeCount() {
            return 2;
        }

        public boolean hasStableIds() {
            return false;
        }

        /**
         * Reports emptiness of the suggestion list only, even when the try-searching row is shown.
         */
        public boolean isEmpty() {
            return m_whatList.isEmpty();
        }

        public void registerDataSetObserver(DataSetObserver observer) {
            m_whatObserver = observer;
        }

        public void unregisterDataSetObserver(DataSetObserver observer) {
            m_whatObserver = null;
        }

        public boolean areAllItemsEnabled() {
            return true;
        }

        public boolean isEnabled(int index) {
            return true;
        }
    }

    /**
     * Row 0 is always the Current Location row. Suggestions follow, shifted by one, so getCount is
     * the list size plus one and isEmpty is always false.
     */
    private class WhereAdapter implements ListAdapter {

        public WhereAdapter() {
        }

        public int getCount() {
            return m_whereList.size() + 1;
        }

        public Object getItem(int index) {
            // Example: index 3 returns m_whereList.get(2).
            return index == 0 ? CURRENT_LOCATION : m_whereList.get(index - 1);
        }

        public long getItemId(int arg0) {
            return 0;
        }

        public int getItemViewType(int index) {
            return index == 0 ? 0 : 1;
        }

        public View getView(int index, View view, ViewGroup parent) {
            View result = null;
            switch (getItemViewType(index)) {
            case 0:
                result = getCurrentLocationView(view, parent);
                break;
            case 1:
                result = getLocationView(index, view, parent);
                break;
            }
            return result;
        }

        private View getCurrentLocationView(View view, ViewGroup parent) {
            TextView textView = (TextView) view;
            if (textView == null) {
                textView = createListItemView();
                textView.setText(CURRENT_LOCATION);
                textView.setTypeface(Typeface.DEFAULT_BOLD);
                textView.setTextColor(0xff067ab4);
                textView.setTag(CURRENT_LOCATION);
            }
            return textView;
        }

        /**
         * Highlights the typed where text inside each address with UIUtil.bold. It uses the plain
         * address when the field is empty or shows the Current Location label.
         */
        private View getLocationView(int position, View view, ViewGroup vg) {
            TextView textView = (TextView) view;
            if (textView == null) {
                textView = createListItemView();
            }

            AutoSuggestLocation item;
            item = (AutoSuggestLocation) getItem(position);
            String text = item.address;

            if (m_currentWhereText != null) {
                CharSequence markup;
                markup = UIUtil.bold(text, m_currentWhereText);
                textView.setText(markup);
            } else {
                textView.setText(text);
            }

            textView.setTag(item);
            return textView;
        }

        /**
         * Builds a plain single-line row 42dp high with 12dp side padding. Long addresses are cut
         * with an ellipsis at the end.
         */
        private TextView createListItemView() {
            Activity activity = MyBookAddActivity.this;
            TextView view = new TextView(activity);
            view.setTextColor(0xff404040);
            view.setTextSize(15);
            view.setSingleLine(true);
            view.setEllipsize(TextUtils.TruncateAt.END);
            view.setGravity(Gravity.CENTER_VERTICAL);

            int mar = ViewUtil.convertDp(12, activity);
            view.setPadding(mar, 0, mar, 0);

            int height = ViewUtil.convertDp(42, MyBookAddActivity.this);
            AbsListView.LayoutParams lp;
            lp = new AbsListView.LayoutParams(-1, height);
            view.setLayoutParams(lp);
            return view;
        }

        public int getViewTypeCount() {
            return 2;
        }

        public boolean hasStableIds() {
            return false;
        }

        public boolean isEmpty() {
            return false;
        }

        public void registerDataSetObserver(DataSetObserver observer) {
            m_whereObserver = observer;
        }

        public void unregisterDataSetObserver(DataSetObserver observer) {
            m_whereObserver = null;
        }

        public boolean areAllItemsEnabled() {
            return true;
        }

        public boolean isEnabled(int index) {
            return true;
        }
    }

    private class WhatTextWatcher implements TextWatcher {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
            int count) {

        }

        /**
         * Trimming means text of only spaces counts as empty, so it hides the clear button and
         * starts no lookup.
         */
        public void afterTextChanged(Editable s) {
            String text = s.toString().trim();
            afterTextChangedWhat(text);
        }
    }

    private class WhereTextWatcher implements TextWatcher {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
            int count) {

        }

        /**
         * Same trimming as the what field. Trimmed text is also compared against the chosen
         * place's fullName and the Current Location label.
         */
        public void afterTextChanged(Editable s) {
            String text = s.toString().trim();
            afterTextChangedWhere(text);
        }
    }
}
