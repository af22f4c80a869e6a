/*
 * Shows a paged list of events near the current location, searched either by keyword or by a
 * category chosen from a radio-button bar built from a bundled JSON asset. Each search goes
 * through __doEventSearch or __doEventCatSearch, which show a progress dialog and send an
 * asynchronous Syndication request. The reply returns through onHTTPresponse into
 * __processResults, which appends parsed EventDetails to the adapter and to m_events;
 * __updateListView then refreshes the counts and the view-more button and saves the last search.
 * The shared fields m_what, m_category, m_date, m_pageNumber and m_currentCategory describe the
 * current query, and the date picker, search bar, category bar, new intents and resume each reset
 * them before a search. onNewIntent only marks the state dirty, leaving the fetch to the following
 * onResume.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.common.CommonMenuManager;
import com.pelnonix.android.ypmobile.common.EventDetails;
import com.pelnonix.android.ypmobile.common.EventItemViewFiller;
import com.pelnonix.android.ypmobile.common.UniversalClickListener;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.searchbar.SearchBar;
import com.pelnonix.android.ypmobile.searchbar.SearchbarCallback;
import com.pelnonix.android.ypmobile.syndication.Syndication;
import com.pelnonix.android.ypmobile.syndication.SyndicationCallback;
import com.pelnonix.android.ypmobile.syndication.SyndicationRequest;
import com.pelnonix.android.ypmobile.syndication.SyndicationResponse;
import com.pelnonix.android.ypmobile.ui.CustomizedDatePicker;
import com.pelnonix.android.ypmobile.ui.ErrorDialogs;
import com.pelnonix.android.ypmobile.util.ImageLoader;
import com.pelnonix.android.ypmobile.util.RecordKeeper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, long-click, category-change and HTTP callback, so one instance receives
 * every user action and every search reply.
 */
public class EventSERPActivity extends Activity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        View.OnClickListener, RadioGroup.OnCheckedChangeListener,
        SyndicationCallback {

    // syndication ids
    private static final int    SYN_EVENT_SEARCH_ID         = 1;

    //constants
    private static final int    NUM_ITEMS_PER_PAGE          = 10;


    //events category extra data
    public static final String  EVENTCAT_CACHE              = "event_category";

    //events extra intent data
    public static final String  CATEGORY                    = "category";
    /**
     * Parent category code from category browsing; in onNewIntent it picks the highlighted bar
     * item, while CATEGORY supplies the code that is searched.
     */
    public static final String  PARENT                      = "parent_code";
    /**
     * Carries a date string in M/d/yyyy form, as getDateString parses it; an absent or empty value
     * means today.
     */
    public static final String  DATE                        = "offset";
    public static final String  WHAT                        = "event_what";
    /**
     * Tells onCreate and onNewIntent which screen launched this one: 'LaunchBar' replays the last
     * search and 'BrowseCategories' takes the category path.
     */
    public static final String  FROM                        = "from";

    //last search
    public static final String  LAST_SEARCH_TERM            = "event_last_search_term";
    /**
     * Keys under which __updateListView records the last successful search in RecordKeeper and
     * onCreate reads it back for a 'LaunchBar' launch; the category keys are deleted rather than
     * stored when no category or index is set.
     */
    public static final String  LAST_SEARCH_INDEX           = "event_last_search_index";
    public static final String  LAST_SEARCH_DATE            = "event_last_search_date";
    public static final String  LAST_SEARCH_CAT             = "event_last_search_cat";

    // event list adapters
    private EventListAdapter    m_listAdapter;

    // event data and page
    private String              m_date                      = null;
    /**
     * Date from the launching intent, restored by a new typed search so that a date picked earlier
     * does not carry over.
     */
    private String              m_origDate                  = null;
    private String              m_what                      = null;
    /**
     * Sort key sent unchanged with every request; nothing in this class changes it.
     */
    private String              m_sort                      = "date";
    /**
     * Category code of the current query; null means a keyword search through __doEventSearch, and
     * any other value means a category search.
     */
    private String              m_category                  = null;
    private String              m_from                      = null;
    /**
     * Accepted events keyed by their absolute result index (page 1 starts at key 10);
     * __shouldFetchItems checks these keys to decide whether the current page is loaded, and every
     * new query clears the map.
     */
    private HashMap<Integer, EventDetails> m_events;
    /**
     * Event last long-pressed; the popup, the share action and the context menu all act on it.
     */
    private EventDetails        m_currentContextData;
    /**
     * Zero-based page of results; requests ask for items starting at m_pageNumber *
     * NUM_ITEMS_PER_PAGE.
     */
    private int                 m_pageNumber;

    // other
    private YPLocation          m_location;
    /**
     * Set when the query or location changed and results must be fetched again; onResume clears it
     * when it starts the search.
     */
    private boolean             m_isDirty;
    /**
     * Set at the start of onDestroy so a search reply that arrives afterwards is ignored.
     */
    private boolean             m_destroyed                 = false;
    /**
     * Server-reported total from 'total_available', not the number of rows loaded; it drives the
     * headline, the view-more button and __shouldFetchItems.
     */
    private int                 m_totalResults;
    /**
     * Raw events array of the last parsed page, reset to null on each parsed reply and on each
     * inline error.
     */
    private JSONArray           m_pageData;
    ImageLoader                 m_imageLoader               = null;
    private SearchBar           m_searchBar;
    private ProgressDialog      m_progressDialog            = null;
    private Syndication         m_syndication               = null;
    private LayoutInflater      m_inflater;

    //categories bar
    private RadioGroup          m_categoryRadioGroup;
    /**
     * Category item views in index order, refilled by __createCategoriesView.
     */
    private Vector<View>        m_pCategoryItems            = new Vector<View>();
    private Map<String, String> m_eventCatMap               = null;
    /**
     * Parallel arrays from the categories asset: index i holds the label and the code of the same
     * entry, and the radio item for that entry gets view id i.
     */
    private String[]            m_eventCatArr               = null;
    private String[]            m_eventCatCodeArr           = null;
    private boolean             m_isLoadingDatePicker       = false;
    /**
     * Index of the selected category item, or -1 when none is selected; onCheckedChanged compares
     * against it to ignore a check that is already current.
     */
    private int                 m_currentCategory           = -1;

    // ui elements
    private View                m_listFooter;
    private ListView            m_listView;
    private ViewGroup           m_pLauncherBar;
    private View                m_thinLauncherBarSearchTerm;
    private RelativeLayout      m_pCover;
    private AlertDialog         m_alertDialog = null;
    private PopupWindow         m_pPopupWindow;
    private CustomizedDatePicker m_picker;
    private View                m_eventPoweredIcon;

    /**
     * Starts a fresh search from the first page whenever a date is chosen, keeping the current
     * keyword or category.
     */
    private CustomizedDatePicker.OnDateChangedListener m_dateSetListener = new CustomizedDatePicker.OnDateChangedListener() {

        @Override
        public void onDateChanged(CustomizedDatePicker view, int year, int month, int monthDay) {
            // The month arrives zero-based, so it is shifted by one to form the M/d/yyyy text that
            // getDateString parses; month 0 and day 7 give '1/7/' followed by the year.
            String date = (month + 1) + "/" + monthDay + "/" + year;
            
            // Cached events belong to the old date range and must be dropped before page 0 is
            // requested again.
            m_events.clear();
            m_date = date;
            m_pageNumber = 0;
            if (m_category == null) {
                __doEventSearch(m_what, m_date, m_pageNumber, m_sort);
            } else {
                __doEventCatSearch(m_category, m_what, m_date, m_pageNumber, m_sort);
            }            
        }
    };

    /**
     * Builds the views and listeners, reads the launch intent into the query fields and builds the
     * category bar; no search is sent here, because onResume sees m_isDirty set and starts it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_results);

        m_imageLoader = new ImageLoader(getApplicationContext());

        m_syndication = new Syndication(this);

        // Capacity hint only; the map grows as more pages arrive.
        m_events = new HashMap<Integer, EventDetails>(NUM_ITEMS_PER_PAGE);
        m_inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        m_pLauncherBar = (ViewGroup)findViewById(R.id.thin_launcherbar_view);
        m_pLauncherBar.setVisibility(View.VISIBLE);
        m_thinLauncherBarSearchTerm = (View)findViewById(R.id.thin_launcherbar_searchterm);
        m_thinLauncherBarSearchTerm.setOnClickListener(this);
        m_thinLauncherBarSearchTerm.setOnTouchListener(new View.OnTouchListener() {
           @Override
           public boolean onTouch(View v, MotionEvent event) {
              // Only the finger-up event is consumed: it is passed to the view's own handler so
              // the normal click still happens, then the search form opens with an empty term and
              // the current address.
              boolean rc = false;
              if (event.getAction() == MotionEvent.ACTION_UP) {
                 v.onTouchEvent(event);
                 YPM.manager.getClickLogger().submit("101");
                 m_searchBar.setSearchTerms("", m_location.getAddress());
                 m_searchBar.expandSearchForm();
                 rc = true;
              }
              return rc;
           }
        });
        findViewById(R.id.thin_launcherbar_mystuff).setOnClickListener(this);

        m_pCover = (RelativeLayout)findViewById(R.id.search_button_cover);
        m_pCover.setVisibility(View.INVISIBLE);
        // This invisible cover hosts the share context menu, which the popup's share button opens
        // through openContextMenu.
        registerForContextMenu(m_pCover);

        m_listView = (ListView)findViewById(R.id.list_results_listview);
        m_listView.setOnItemClickListener(this);
        m_listView.setOnItemLongClickListener(this);
        m_listView.setItemsCanFocus(false);

        // The footer holds the result text, view-more and try-again controls that __updateListView
        // and __processResults show and hide.
        m_listFooter = (LinearLayout)m_inflater.inflate(R.layout.list_results_footer, null);
        m_listView.addFooterView(m_listFooter);

        m_eventPoweredIcon = findViewById(R.id.event_powered_icon_row);
        m_eventPoweredIcon.setVisibility(View.VISIBLE);

        m_listAdapter = new EventListAdapter(getApplicationContext(), 0);
        m_listView.setAdapter(m_listAdapter);
        // Change notifications are switched off, so the list redraws only when
        // notifyDataSetChanged is called after a whole page has been added.
        m_listAdapter.setNotifyOnChange(false);

        findViewById(R.id.list_results_view_more).setOnClickListener(this);
        findViewById(R.id.list_results_try_again).setOnClickListener(this);

        m_searchBar = new SearchBar(this);
        m_searchBar.setBarForTwoLineHeader();
        m_searchBar.setTwoLineButtons(null, R.drawable.icon_calendar);
        m_searchBar.setEventSearch();

        // The calendar button of the two-line header opens the date picker after logging the tap.
        SearchbarCallback datePickerCallback = new SearchbarCallback() {

            @Override
            public void run(String what, String where, YPLocation location) {

                HashMap<String, String> hashmap = new HashMap<String, String>();
                hashmap.put("prop6", "1603");
                hashmap.put("prop8", "event_search_results");
                hashmap.put("eVar6", "1603");
                hashmap.put("eVar8", "event_search_results");
                YPM.manager.getOmniLogger().track(hashmap);
                __showDatePicker();
            }
        };

        m_searchBar.setTwoLineCallabcks(null, datePickerCallback);

        // A typed search replaces the location and keyword, restores the launch date, drops any
        // category and unchecks the bar before fetching page 0 as a keyword search.
        SearchbarCallback searchCallback = new SearchbarCallback() {

            @Override
            public void run(String what, String where, YPLocation location) {

                YPM.manager.setYPLocation(location);
                m_location = location;

                m_events.clear();
                m_what = what;

                m_date = m_origDate;
                m_pageNumber = 0;
                m_category = null;
                __clearCategorySelection();
                __doEventSearch(m_what, m_date, m_pageNumber, m_sort);
            }
        };

        m_searchBar.setSearchCallback(searchCallback);

        // While the search form is open the cover is shown and the launcher bar hidden; collapsing
        // the form reverses both.
        SearchbarCallback onExpand = new SearchbarCallback() {
           @Override
           public void run(String what, String where, YPLocation location) {
              m_pCover.setVisibility(View.VISIBLE);
              m_pLauncherBar.setVisibility(View.GONE);
           }
        };

        SearchbarCallback onCollapse = new SearchbarCallback() {
           @Override
           public void run(String what, String where, YPLocation location) {
              m_pCover.setVisibility(View.INVISIBLE);
              m_pLauncherBar.setVisibility(View.VISIBLE);
           }
        };

        m_searchBar.setFormExpandAndCollapseCallbacks(onExpand, onCollapse);

        findViewById(R.id.thin_launcherbar_browse).setOnClickListener(this);
        ((EditText)findViewById(R.id.thin_launcherbar_searchterm)).setHint("Search Events");

        Intent intent = getIntent();
        m_what = intent.getStringExtra(WHAT);
        m_date = intent.getStringExtra(DATE);
        m_category = intent.getStringExtra(CATEGORY);
        m_from = intent.getStringExtra(FROM);
        // Kept so that a later typed search can return to this date.
        m_origDate = m_date;

        //data has been updated and list must be refreshed
        m_isDirty = true;

        // A 'LaunchBar' launch replays the last saved search, falling back to category code '0'
        // labelled 'All' at index 0 when neither a category nor a term was saved; any other launch
        // without a category gets the same fallback.
        if ("LaunchBar".equals(m_from)) {

            String tmpCategory = RecordKeeper.getInstance().getString(LAST_SEARCH_CAT, null);
            String tmpWhat = RecordKeeper.getInstance()
                    .getString(LAST_SEARCH_TERM, null);
            m_currentCategory = RecordKeeper.getInstance().getInt(LAST_SEARCH_INDEX, -1);
            // The saved date may be absent; getDateString treats null or empty as today.
            m_date = RecordKeeper.getInstance().getString(LAST_SEARCH_DATE);
            if (tmpCategory == null && tmpWhat == null) {
                m_category = "0";
                m_what = "All";
                m_currentCategory = 0;
            } else {
                m_what = tmpWhat;
                m_category =  tmpCategory;
            }
        } else if (m_category == null) {
            m_category  = "0";
            m_what = "All";
        }

        // Besides building the bar, this sets m_currentCategory and replaces m_what with the label
        // of the entry whose code equals m_category, when one matches.
        __createCategoriesView(m_category);

        // Taken from the app-wide location; onResume compares later values with it to notice a
        // move.
        m_location = YPM.manager.getYPLocation();

        findViewById(R.id.event_categories_bar).setVisibility(View.VISIBLE);

        m_picker = new CustomizedDatePicker(this, m_dateSetListener);

        m_searchBar.setTwoLineText("Events near", m_location.getAddress());
    }

    @Override
    public void onDestroy() {
        // The flag is set first, so any reply that arrives while teardown runs is dropped by
        // onHTTPresponse.
        m_destroyed = true;

        m_searchBar.cleanup();
        m_imageLoader.cleanup();
        m_imageLoader.stopThread();
        __dismissAlertDialog();
        __dismissPopupWindow();
        __dismissProgressDialog();

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    protected void onPause() {
        // Dialogs and the popup are closed on pause; a search already sent loses its spinner, but
        // its reply is still processed unless the activity is destroyed.
        __dismissAlertDialog();
        __dismissPopupWindow();
        __dismissProgressDialog();
        m_searchBar.collapseSearchForm();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // for omniture tracking
        String[][] logs = {
                {"pageName", "event_search_results"},
                {"eVar17", "event_search_results"}
        };
        YPM.manager.getOmniLogger().track(logs);
        
        // A changed location restarts paging at page 0 and forces a reload; an unchanged location
        // still reloads when m_isDirty is set or the current page has gaps.
        YPLocation appLocation = YPM.manager.getYPLocation();
        if (m_location == null ||
           (m_location.getLatitude() != appLocation.getLatitude() || m_location.getLongitude() != appLocation.getLongitude())) {
           m_isDirty = true;
           m_pageNumber = 0;
           m_location = appLocation;
        }

        // Example: after onNewIntent cleared m_events and set m_isDirty, this branch hides the
        // empty list and runs the category or keyword search for page 0.
        if (m_isDirty || __shouldFetchItems()) {
            m_isDirty = false;
            if (m_events.size() == 0) {
                m_listView.setVisibility(View.GONE);
            }
            if (m_category == null) {
                __doEventSearch(m_what, m_date, m_pageNumber, m_sort);
            } else {
                __doEventCatSearch(m_category, m_what, m_date, m_pageNumber, m_sort);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent is not replaced here, so it keeps returning the launching intent and this test
        // skips only that same object.
        if (intent != this.getIntent()) {
            m_pageNumber = 0;
            m_from = intent.getStringExtra(FROM);
            // From category browsing, a parent code picks the highlighted bar item while the child
            // code is searched; without a parent nothing changes unless the code differs from the
            // current one.
            if ("BrowseCategories".equals(m_from)) {

                __clearCategorySelection();
                String what = intent.getStringExtra(WHAT);
                String category = intent.getStringExtra(CATEGORY);
                String tmpParentCode = intent.getStringExtra(PARENT);

                if (tmpParentCode != null) {
                    m_currentCategory = __getCategoryIndex(tmpParentCode);
                    m_category = category;
                    m_what = what;
                    m_isDirty = true;
                } else if (!category.equals(m_category)) {
                    m_category = category;
                    m_currentCategory = __getCategoryIndex(m_category);
                    m_what = what;
                    m_isDirty = true;
                }
            } else {
                String what = intent.getStringExtra(WHAT);
                String date = intent.getStringExtra(DATE);

                // Other sources change the query only for a non-null term that differs from the
                // current one, and take the date along with it.
                if (what != null && !what.equals(m_what)) {
                    m_isDirty = true;
                    m_what = what;
                    m_date = date;
                }
            }
        }

        // A dirty state restarts paging and drops cached events, so __shouldFetchItems and the
        // list both start from empty.
        if (m_isDirty) {
            m_pageNumber = 0;
            m_events.clear();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu closes an open popup and still passes the key on; Back closes the popup, or else
        // collapses the search form, and consumes the key if either applied; Search opens the form
        // with an empty term.
        boolean popup_showing = false;
        if (m_pPopupWindow != null) {
            popup_showing = m_pPopupWindow.isShowing();
        }
        if (keyCode == KeyEvent.KEYCODE_MENU && popup_showing)
        {
           m_pPopupWindow.dismiss();
        }
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (popup_showing)
            {
                m_pPopupWindow.dismiss();
               return true;
            }

            if (m_searchBar.collapseSearchForm()) {
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
           m_searchBar.setSearchTerms("", m_location.getAddress());
           if (m_searchBar.expandSearchForm()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (m_currentContextData != null) {
            if (m_currentContextData.getShortWebsite().length() == 0) {
                String longUrl = m_currentContextData.getWebsite().trim();
                if (longUrl.length() == 0) {
                    longUrl = m_currentContextData.getYPWebsite().trim();
                }

                if (longUrl.length() > 0) {
                    // A separate callback with id 0 keeps this reply out of the activity's
                    // onHTTPresponse switch; it updates m_currentContextData whenever it arrives,
                    // which may be after the menu is already shown.
                    SyndicationCallback shortUrlCallback = new SyndicationCallback() {
                        @Override
                        public void onHTTPresponse(SyndicationResponse response, int request_id) {
                            m_currentContextData.parseShortUrlSyndResponse(response);
                        }
                    };
                    SyndicationRequest.getShortUrl(m_syndication, shortUrlCallback, 0, longUrl);
                }
            }
            CommonMenuManager.createCommonShareMenu(menu, v, menuInfo);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int group_id = item.getGroupId();

        // Items in group 1 are handed to CommonMenuManager's share handling together with the
        // long-pressed event; every item then also reaches the default handler.
        switch (group_id) {
        case 1:
            CommonMenuManager.onSharedMenuSelected(item, m_currentContextData, this);
            break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Runs only after a page was parsed: redraws the list, saves the query as the last search,
     * re-selects the category item and sets the result text and the view-more button.
     */
    protected void __updateListView() {
        __dismissProgressDialog();
        m_listAdapter.notifyDataSetChanged();
        m_listView.setVisibility(View.VISIBLE);

        //keep track of last successful search
        if (m_category != null) {
            RecordKeeper.getInstance().store(LAST_SEARCH_CAT,  m_category);
        } else {
            RecordKeeper.getInstance().delete(LAST_SEARCH_CAT);
        }
        if (m_currentCategory != -1) {
            RecordKeeper.getInstance().store(LAST_SEARCH_INDEX, m_currentCategory);
        } else {
            RecordKeeper.getInstance().delete(LAST_SEARCH_INDEX);
        }
        RecordKeeper.getInstance().store(LAST_SEARCH_TERM, m_what);
        RecordKeeper.getInstance().store(LAST_SEARCH_DATE, m_date);


        // Checking the item fires onCheckedChanged, but because m_currentCategory already equals
        // this id no second search starts.
        if (m_currentCategory != -1) {
            m_categoryRadioGroup.check(m_currentCategory);

            //scroll category list if necessary
            m_categoryRadioGroup.post(new Runnable() {
                public void run() {
                    Rect rect=new Rect();
                    m_categoryRadioGroup.getChildAt(m_currentCategory).getHitRect(rect);
                    m_categoryRadioGroup.requestRectangleOnScreen(rect);
                }
            });

        }

        TextView results = (TextView) findViewById(R.id.list_results_text);
        Button more = (Button) findViewById(R.id.list_results_view_more);
        View btns = findViewById(R.id.list_results_button_container);
        View tryAgain = findViewById(R.id.list_results_try_again);
        tryAgain.setVisibility(View.GONE);

        // An empty first page shows a no-results message built from the term, or from the category
        // label when there is no term, and hides the buttons and the m_eventPoweredIcon row.
        if (m_totalResults == 0 && m_pageNumber == 0) {

            String htmlString = null;

            if (m_what != null) {
                htmlString = String.format(getString(R.string.no_results_event_format),
                                           m_what, m_location.getAddress());
            } else if (m_currentCategory != -1) {
                htmlString = String.format(getString(R.string.no_results_event_format),
                                           m_eventCatArr[m_currentCategory], m_location.getAddress());
            }

            results.setText(Html.fromHtml("<h2>No Search Results</h2><br/>" + htmlString));
            more.setVisibility(View.GONE);
            btns.setVisibility(View.GONE);
            m_eventPoweredIcon.setVisibility(View.GONE);
        } else {
            if (m_pageNumber == 0) {
                m_listView.setSelection(0);
            }

            m_searchBar.collapseSearchForm();
            // Singular or plural headline; a total of 1 gives '1 Event Total'.
            results.setText("" + m_totalResults + (m_totalResults == 1 ? " Event " : " Events ") + "Total");
            results.setVisibility(View.VISIBLE);

            // View more appears only while results remain beyond the current page: with 25 in
            // total, page 0 leaves 25 and page 1 leaves 15, both over 10, but page 2 leaves 5 and
            // hides it.
            if (m_totalResults - m_pageNumber * NUM_ITEMS_PER_PAGE > NUM_ITEMS_PER_PAGE) {
                more.setVisibility(View.VISIBLE);
            } else {
                more.setVisibility(View.GONE);
            }

            m_eventPoweredIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Positions at or past the adapter count, such as the footer row, are ignored.
        if (m_listAdapter == null ||
            m_listAdapter.getCount() == 0 || (m_listAdapter.getCount() <= position)) {

            return;
        }

        EventDetails event = m_listAdapter.getItem(position);

        String[][] logs = {
                {"prop6", "317"},
                {"prop8", "event_search_results"},
                {"prop25", event.getEventID()},
                {"eVar6", "317"},
                {"eVar8", "event_search_results"},
                {"eVar25", event.getEventID()},
                {"events", "event21"}
        };
        YPM.manager.getOmniLogger().track(logs);
        YPM.manager.getClickLogger().submit("317", event.getEventID());

        int numEvent = m_listAdapter.getCount();
        String eventIds[] = new String[numEvent];
        for (int i = 0; i < numEvent; i++) {
            eventIds[i] = m_listAdapter.getItem(i).getEventID();
        }

        // The detail screen receives the event's id and its JSON text as extras.
        Intent intent = new Intent(this, EventMIPActivity.class);
        intent.putExtra("eventID", event.getID());

        intent.putExtra("json", event.getJSONObject().toString());

        YPM.manager.startChildActivity(
                getResources().getString(R.string.YPM_MIP_EVT), intent, false);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        boolean rc = false;

        if (m_listAdapter == null ||
            m_listAdapter.getCount() == 0 || (m_listAdapter.getCount() <= position)) {

            return rc;
        }

        EventDetails event = m_listAdapter.getItem(position);
        YPM.manager.getClickLogger().submit("1632", event.getID());
        m_currentContextData = event;

        __showPopupWindow(event, view);
        rc = true;
        return rc;
    }

    @Override
    public void onHTTPresponse(SyndicationResponse response, int request_id) {
        if (!m_destroyed) {
            switch (request_id) {
            case SYN_EVENT_SEARCH_ID:
                __processResults(response);
                break;
            }
        }
    }

    /**
     * Array adapter over EventDetails that reuses row views and loads each event's image through
     * the shared m_imageLoader.
     */
    private class EventListAdapter extends ArrayAdapter<EventDetails> {
        public EventListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                v = vi.inflate(R.layout.list_result_event, null);
            }

            EventDetails event = (EventDetails) getItem(position);
            EventDetails prevEvent = null;
    
            // The first row of each page gets no previous event, so the filler compares only rows
            // within one page: row 13 is paired with row 12, row 10 with none.
            if (position % NUM_ITEMS_PER_PAGE != 0) {
                prevEvent = (EventDetails) getItem(position - 1);
            }
            
            // The tag is set to this event's image address and the placeholder drawn before
            // loading, so a reused row does not keep showing the previous event's picture.
            ImageView imageView = (ImageView) v.findViewById(R.id.eventIcon);
            imageView.setTag(event.getImage());
            imageView.setImageResource(R.drawable.events_placeholder);
            m_imageLoader.DisplayImage(event.getImage(), getApplicationContext(), imageView);
            
            EventItemViewFiller.fillEventItemView(getContext(), v, event, prevEvent);
            return v;
        }
    }

    // ---------------------------------------------------------------------
    // User interaction

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.swipe_item_share: {
            // The share button carries its event as a tag; the share menu itself opens on the
            // hidden cover, and the popup is closed afterwards.
            EventDetails event = (EventDetails)v.getTag();
            HashMap<String, String> hashmap = new HashMap<String,String>();
            hashmap.put("prop6", "15");
            hashmap.put("prop8", "event_search_results");
            hashmap.put("eVar6", "15");
            hashmap.put("eVar8", "event_search_results");
            hashmap.put("events", "event18");
            YPM.manager.getOmniLogger().track(hashmap);
            YPM.manager.getClickLogger().submit("15", event.getEventID());
            openContextMenu(m_pCover);
            __dismissPopupWindow();
            break;
        }

        case R.id.thin_launcherbar_browse: {
                browseButtonClick();
                HashMap<String, String> hashmap = new HashMap<String, String>();
                hashmap.put("prop6", "1228");
                hashmap.put("prop8", "event_search_results");
                hashmap.put("eVar6", "1228");
                hashmap.put("eVar8", "event_search_results");
                YPM.manager.getOmniLogger().track(hashmap);
                YPM.manager.getClickLogger().submit("1228");
            }
            break;

        case R.id.thin_launcherbar_mystuff: {
                HashMap<String, String> hashmap = new HashMap<String, String>();
                hashmap.put("prop6", "1585");
                hashmap.put("prop8", "event_search_results");
                hashmap.put("eVar6", "1585");
                hashmap.put("eVar8", "event_search_results");
                YPM.manager.getOmniLogger().track(hashmap);
                YPM.manager.getClickLogger().submit("1585");

                Intent intent = new Intent(YPM.manager, MyStuffActivity.class);
                YPM.manager.startChildActivity(getResources().getString(R.string.YPM_MYSTUFF), intent, false);
            }
            break;

            case R.id.list_results_view_more: {
                // The page advances before the request, so the reply is stored from m_pageNumber *
                // 10 onward and appended instead of replacing page 0.
                m_pageNumber++;
                HashMap<String, String> hashmap = new HashMap<String,String>();
                hashmap.put("prop6", "132");
                hashmap.put("prop8", "event_search_results");
                hashmap.put("eVar6", "132");
                hashmap.put("eVar8", "event_search_results");
                YPM.manager.getOmniLogger().track(hashmap);

                if (m_category == null) {
                    __doEventSearch(m_what, m_date, m_pageNumber, m_sort);
                } else {
                    __doEventCatSearch(m_category, m_what, m_date, m_pageNumber, m_sort);
                }
                break;
            }

        case R.id.list_results_try_again: {
                // Try again repeats the same page without changing m_pageNumber.
                if (m_category == null) {
                    __doEventSearch(m_what, m_date, m_pageNumber, m_sort);
                } else {
                    __doEventCatSearch(m_category, m_what, m_date, m_pageNumber, m_sort);
                }
                break;
            }
        }
    }

    /**
     * Opens the category browser with the 'events' extra set to true.
     */
    private void browseButtonClick() {
        Intent intent = new Intent(YPM.manager, BrowseCategories.class);
        intent.putExtra("events", true);
        YPM.manager.startChildActivity(getResources().getString(R.string.YPM_BROWSE), intent, false);
    }

    // ---------------------------------------------------------------------
    // EVENT Only Methods

    private void __showDatePicker() {

        // The flag blocks re-entry only while show() runs and is cleared right after it returns.
        if (!m_isLoadingDatePicker) {
            m_isLoadingDatePicker = true;
            m_picker.show();
            m_isLoadingDatePicker = false;
        }
    }

    /**
     * Reports whether any index of the current page, capped at m_totalResults, is missing from
     * m_events; page 2 with 25 in total checks keys 20 to 24, and a total of 0 gives an empty
     * range and false.
     */
    private boolean __shouldFetchItems() {
        int beginIndex = m_pageNumber * NUM_ITEMS_PER_PAGE;
        int endIndex = (m_pageNumber + 1) * NUM_ITEMS_PER_PAGE;

        if (endIndex > m_totalResults)
            endIndex = m_totalResults;

        boolean shouldFetch = false;
        for (int i = beginIndex; i < endIndex; i++) {
            if (!m_events.containsKey(i)) {
                shouldFetch = true;
                break;
            }
        }

        return shouldFetch;
    }

    /**
     * Closes any alert, popup or older spinner first so that at most one of them is showing, then
     * shows an indeterminate spinner until the reply is handled.
     */
    private void __showProgressDialog() {
        __dismissAlertDialog();
        __dismissPopupWindow();
        __dismissProgressDialog();
        m_progressDialog = new ProgressDialog(this);
        m_progressDialog.setIndeterminate(true);
        m_progressDialog.setMessage(getString(R.string.throbber_msg));
        m_progressDialog.show();
    }

    /**
     * Logs the query, hides an empty list and sends a keyword search for the ten-day window from
     * getDateString; offset is a page number turned into a start index here, so page 3 asks for
     * results from 30.
     */
    private void __doEventSearch(String what, String date, int offset, String sort) {
        String[][] logs = {
                {"prop3", "current_location"},
                {"prop4", what},
                {"prop5", m_location.getAddress()},
                {"prop15", String.valueOf(offset)},
                {"eVar3", "current_location"},
                {"eVar4", what},
                {"eVar5", m_location.getAddress()},
                {"events", "event4"}
        };
        YPM.manager.getOmniLogger().track(logs);

        String dateString = getDateString(date);
        if (m_events.size() == 0) {
            m_listView.setVisibility(View.GONE);
        }

        __showProgressDialog();
        
        SyndicationRequest.doEventSearch(m_syndication,
                                              this,
                                              SYN_EVENT_SEARCH_ID,
                                              what,
                                              m_location,
                                              dateString,
                                              offset * NUM_ITEMS_PER_PAGE,
                                              sort,
                                              NUM_ITEMS_PER_PAGE);

    }

    /**
     * Same flow as __doEventSearch, but sends the category code along with the term and passes no
     * explicit page size.
     */
    private void __doEventCatSearch(String category, String what, String date, int offset, String sort) {
        
        String dateString = getDateString(date);
        String[][] logs = {
                {"prop3", "current_location"},
                {"prop4", what},
                {"prop5", m_location.getAddress()},
                {"prop15", String.valueOf(offset)},
                {"eVar3", "current_location"},
                {"eVar4", what},
                {"eVar5", m_location.getAddress()},
                {"events", "event4"}
        };
        YPM.manager.getOmniLogger().track(logs);
        if (m_events.size() == 0) {
            m_listView.setVisibility(View.GONE);
        }

        __showProgressDialog();
        SyndicationRequest.doEventCatSearch(m_syndication,
                                            this,
                                            SYN_EVENT_SEARCH_ID,
                                            what,
                                            category,
                                            m_location,
                                            dateString,
                                            offset * NUM_ITEMS_PER_PAGE, 
                                            sort);
    }

    /**
     * Sorts the reply into a network error, a server error, another failure or a success, then
     * shows an inline message with Try Again, an alert dialog, or the parsed 'events' rows; the
     * search bar text is updated in every case.
     */
    private void __processResults(SyndicationResponse response) {
        boolean isError = false;
        boolean isNetworkError = false;
        boolean is500Error = false;
        boolean updateListView = false;
        String  result = null;
        int     statusCode = -1;

        // A missing reply, or one made while offline, counts as a network error, and that check
        // wins over the status codes below.
        if (response != null) {
            statusCode = response.getStatusCode();
            result = response.getResponseText();
            if (!response.wasOnline()) {
                isNetworkError  = true;
            }
        } else {
            isNetworkError = true;
        }


        // 200 and 202 are parsed as results, 500 and 419 share the unexpected-error text, and any
        // other code, including -1 for a missing reply, goes to the alert dialog unless a network
        // error was found.
        switch (statusCode) {
        case 200:
        case 202:
            updateListView = true;
            break;
        case 500:
        case 419:
            is500Error = true;
            break;
        default:
           isError = true;
           break;
        }

        // Inline errors empty the adapter and show only the message and Try Again; m_pageNumber is
        // kept, so a retry asks for the same page.
        if (isNetworkError || is500Error) {

            __dismissProgressDialog();
            m_listAdapter.clear();
            m_pageData = null;
            TextView results = (TextView) findViewById(R.id.list_results_text);
            View btns = findViewById(R.id.list_results_button_container);
            View more = findViewById(R.id.list_results_view_more);
            View tryAgain = findViewById(R.id.list_results_try_again);
            btns.setVisibility(View.GONE);
            more.setVisibility(View.GONE);
            tryAgain.setVisibility(View.VISIBLE);

            if (isNetworkError) {
                String htmlString = getString(R.string.serp_no_network);
                results.setText(Html.fromHtml("<h2>Network Error</h2><br/>" + htmlString));
            } else if (is500Error) {
                String whatString = "";
                if (m_what != null) {
                    whatString = m_what;
                }
                String htmlString = String.format(getString(R.string.serp_500_error_format),
                                                        whatString, m_location.getAddress());

                results.setText(Html.fromHtml("<h2>Unexpected Error</h2><br/>" + htmlString));
            }
            m_listView.setVisibility(View.VISIBLE);
            m_listAdapter.notifyDataSetChanged();
        } else if (isError) {
            __showSearchErrorAlert(statusCode, result);
        } else if (updateListView) {
            try {
                JSONObject resultSet = new JSONObject(result);              
                JSONArray allItems = resultSet.optJSONArray("events");
                m_pageData = null;

                // Page 0 replaces the list; later pages are appended after the rows already shown.
                if (m_pageNumber == 0) {
                    m_listAdapter.clear();
                }

                if (allItems != null) {
                    int offset = m_pageNumber * NUM_ITEMS_PER_PAGE;
                    JSONObject jItem;
                    int length = allItems.length();
                    
                    m_pageData = allItems;
                    
                    int validNumber = 0;
                    // Events whose name is shorter than two characters are skipped, and keys count
                    // only accepted events: if item 3 of page 1 is skipped, item 4 is stored at
                    // key 13.
                    for (int i = 0; i < length; i++) {
                        jItem = allItems.getJSONObject(i);
                        EventDetails event = new EventDetails(jItem);
                        if (event.getName().length() > 1) {
                            m_listAdapter.add(event);
                            m_events.put(offset + validNumber, event);
                            validNumber++;
                        }
                    }
                    // The total defaults to 0 when the field is missing; an absent 'events' array
                    // also counts as zero results.
                    m_totalResults = resultSet.optInt("total_available", 0);
                } else {
                    m_totalResults = 0;
                }
            } catch (JSONException e) {
                updateListView = false;
                m_listAdapter.notifyDataSetChanged();
                __showSearchErrorAlert(statusCode, result);
            }
            
            if (updateListView) {
                __updateListView();
            }
        }

        // While updateListView is set the header includes the total, so 3 results for 'Jazz' give
        // '3 Jazz Events near'; otherwise only the term is shown.
        if (updateListView) {
           m_searchBar.setSearchTerms(m_what, m_location.getAddress());
            if (m_totalResults != 0) {
                m_searchBar.setTwoLineText("" + m_totalResults + " " + m_what + (m_totalResults == 1 ? " Event near" : " Events near"), m_location.getAddress());
            } else {
                m_searchBar.setTwoLineText(m_what + " Events near", m_location.getAddress());
            }
        } else {
            m_searchBar.setSearchTerms(m_what, m_location.getAddress());
            m_searchBar.setTwoLineText(m_what + " Events near", m_location.getAddress());
        }
    }

    /**
     * Replaces any open dialog or popup with an error dialog built from the status code and
     * response text, whose one button just closes it.
     */
    private void __showSearchErrorAlert(int statusCode, String responseText) {
        __dismissAlertDialog();
        __dismissPopupWindow();
        __dismissProgressDialog();
        m_alertDialog = ErrorDialogs.createDialog(this, statusCode, responseText);
        m_alertDialog.setButton(
                AlertDialog.BUTTON_NEGATIVE,
                getResources().getString(R.string.error_dialog_button_text),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        __dismissAlertDialog();
                    }
                });
        m_alertDialog.show();
    }

    // --------------------------------------------------------------------------------------
    //  EVENT CATEGORIES TAB BAR
    // --------------------------------------------------------------------------------------

    private static final byte[] __readInputStream(InputStream is) throws IOException {
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int bytesRead = -1;

        while ((bytesRead = is.read(buffer)) > -1) {
            baos.write(buffer, 0, bytesRead);
        }
        byte[] contents = baos.toByteArray();
        return contents;
    }

    /**
     * Loads the bundled category list into the label array, the code array and a label-to-code
     * map, all sized to the entry count; any exception is printed and otherwise ignored, so
     * callers must allow for null arrays.
     */
    private void __parseCategoriesFile() {
        try {
            InputStream is = getAssets().open("ypmobile_event_categories.json");
            String data;
            try {
                // The bytes are decoded with the platform default charset, and the finally block
                // closes the asset even when reading fails.
                data = new String(__readInputStream(is));
            } finally {
                is.close();
            }
            JSONObject obj = new JSONObject(data);
            JSONArray categories = obj.getJSONArray("categories");
            int catLen = categories.length();
            JSONObject category = null;
            String catName = null;
            String catCode = null;
            m_eventCatMap = new HashMap<String, String>(catLen);
            m_eventCatArr = new String[catLen];
            m_eventCatCodeArr = new String[catLen];

            for (int i = 0; i < catLen; i++) {
                category = categories.getJSONObject(i);
                if (category != null) {
                    // A missing label or code becomes an empty string; for a repeated label the
                    // map keeps the last code.
                    catName = category.optString("label", "");
                    catCode = category.optString("cat_code", "");
                    m_eventCatArr[i] = catName;
                    m_eventCatCodeArr[i] = catCode;
                    m_eventCatMap.put(catName, catCode);
                }
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the categories on first use, adds one radio item per non-empty label with view id
     * equal to its array index, and marks the entry whose code equals initialCat by setting
     * m_currentCategory and m_what.
     */
    private View __createCategoriesView(String initialCat) {
        View view = null;
        String catStr = null;
        String catCode = null;

        if (m_eventCatArr == null) {
            __parseCategoriesFile();
        }

        LayoutInflater layoutInflater = getLayoutInflater();
        RadioGroup radioGroup = (RadioGroup)findViewById(R.id.categoryitem_list);

        if (m_eventCatArr != null) {
            m_pCategoryItems.clear();
            int catLen = m_eventCatArr.length;
    
            for (int i = 0; i < catLen; i++) {
                catStr = m_eventCatArr[i];
                catCode = m_eventCatCodeArr[i];
    
                if (catStr.length() > 0) {
    
                    View item_view = layoutInflater.inflate(R.layout.categoryitem, null);
                    item_view.setId(i);
                    ((TextView)item_view).setText(catStr);
                    m_pCategoryItems.add(item_view);
                    radioGroup.addView(item_view);
    
                    if (catCode.equals(initialCat)) {
                        m_currentCategory = i;
                        m_what = catStr;
                    }
                }
            }
        }

        radioGroup.setOnCheckedChangeListener(this);
        m_categoryRadioGroup = radioGroup;
        return view;
    }

    /**
     * Returns the array index of the entry with the given code, or 0 when no entry matches or the
     * categories failed to load.
     */
    private int __getCategoryIndex(String initialCat) {
        String catStr = null;
        String catCode = null;

        int checkedIndex = 0; //assume "All" category

        if (m_eventCatArr != null) {
            int catLen = m_eventCatArr.length;
            for (int i = 0; i < catLen; i++) {
                catStr = m_eventCatArr[i];
                catCode = m_eventCatCodeArr[i];

                if (catCode.equals(initialCat)) {
                    checkedIndex = i;
                    break;
                }
            }
        }

        return checkedIndex;
    }

    /**
     * Unchecks every item and marks no category as selected; clearCheck reports NO_ID, which
     * onCheckedChanged ignores, and any exception is swallowed, leaving m_currentCategory
     * unchanged.
     */
    private void __clearCategorySelection() {
        try {
            m_categoryRadioGroup.clearCheck();
            m_currentCategory = -1;
        } catch (Exception e) {}

    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // The checked id is the category index, because item ids were set to indices; re-checking
        // the current item, as __updateListView does, starts no search.
        if (checkedId != android.view.View.NO_ID && m_currentCategory != checkedId) {
            //clear results
            m_events.clear();
            m_what = m_eventCatArr[checkedId];
            m_pageNumber = 0;
            m_category = m_eventCatCodeArr[checkedId];
            if (m_category != null) {
                __doEventCatSearch(m_category, m_what, m_date, m_pageNumber, m_sort);
            }
            // Recorded after the search call; __updateListView later checks this same id when the
            // reply is shown.
            m_currentCategory = checkedId;
        }
    }

    /**
     * Each dismiss helper nulls its field, so calling it again, or with nothing open, does
     * nothing.
     */
    private void __dismissAlertDialog() {
        if (m_alertDialog != null) {
            m_alertDialog.dismiss();
            m_alertDialog = null;
        }
    }

    private void __dismissPopupWindow() {
        if (m_pPopupWindow != null) {
            m_pPopupWindow.dismiss();
            m_pPopupWindow = null;
        }
    }

    private void __dismissProgressDialog() {
        if (m_progressDialog != null) {
            m_progressDialog.dismiss();
            m_progressDialog = null;
        }
    }

    /**
     * Builds the shared item popup for the event, sends its share button to onClick and shows a
     * disabled 'Saved' button when the event is already a favorite; a row at 100 in a list whose
     * top is 50 puts the popup 170 from the top.
     */
    private void __showPopupWindow(EventDetails event, View v) {

        UniversalClickListener listener = new UniversalClickListener(this 
                , 3, m_pageNumber);
        m_pPopupWindow = CommonMenuManager.createCommonItemPopupMenu(this, event, listener);

        View popupView = m_pPopupWindow.getContentView();
        View share = popupView.findViewById(R.id.swipe_item_share);
        share.setOnClickListener(this);
        Button saveButton = (Button) popupView.findViewById(R.id.swipe_item_save);
        if (RecordKeeper.getInstance().isFavorite(event)) {
            saveButton.setEnabled(false);
            saveButton.setText("Saved");
        }
     // show this popup window
        m_pPopupWindow.showAtLocation(v, Gravity.TOP, 0, v.getTop() + 20 + m_listView.getTop());

    }

    /**
     * Turns an M/d/yyyy date, or today when null or empty, into 'from+to+to' text spanning ten
     * days; an unpadded input such as '3/4/' keeps its form in the first half while the end date
     * is always mm/dd/yyyy. Returns null when the date cannot be parsed.
     */
    private String getDateString(String fromDate) {
        SimpleDateFormat fromFormat = new SimpleDateFormat("M/d/yyyy"); 
        String fromToStr = null;

        try {
            Time fromTime = new Time();

            Date date;
            if (fromDate == null || ("").equals(fromDate)) {
                fromTime.setToNow();
                fromDate = fromTime.format("%m/%d/%Y");
            } else {
                date = fromFormat.parse(fromDate);
                fromTime.set(date.getTime());
            }

            // toMillis(true) ignores daylight saving in the conversion, and ten whole days are
            // added to the start moment to get the end date.
            long toMillis = fromTime.toMillis(true) +  (10 * DateUtils.DAY_IN_MILLIS);
            Time toTime = new Time();
            toTime.set(toMillis);
            String toDate = toTime.format("%m/%d/%Y");

            fromToStr = fromDate + "+to+" + toDate;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return fromToStr;
    }
}
