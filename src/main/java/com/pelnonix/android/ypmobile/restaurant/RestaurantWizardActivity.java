/*
 * Shows a restaurant browsing screen: a header with a filter view and a total count, above a list
 * of restaurant headings with per-heading result counts. When onResume asks for a location,
 * onLocationObtained stores it and starts task 0 (radius). onTaskFinished turns that result into
 * RadiusDetails, feeds the filter slider, and starts task 1 (summary). RestaurantSummaryDetails
 * parses the summary JSON, and its counts fill the two lists the list adapter was built over. A
 * filter change reveals an update button that reruns the summary with the filter's bit flags.
 * Tapping a row builds search arguments and opens YPListingActivity, and a persisted counter
 * decides when a one-time hint popup appears.
 */
package com.pelnonix.android.ypmobile.restaurant;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPActivity;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.YPListingActivity;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.restaurant.RestaurantFilterView.RestaurantFilterParcel;
import com.pelnonix.android.ypmobile.restaurant.RestaurantWizardAdapter.RestaurantsCount;
import com.pelnonix.android.ypmobile.syndication.Tasks;
import com.pelnonix.android.ypmobile.ui.PopupScreenBase;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.TaskListener;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantWizardActivity extends YPActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, com.pelnonix.android.ypmobile.geolocation.YPLocationListener
    , RestaurantFilterView.OnFilterViewUIEventListener, View.OnClickListener, DialogInterface.OnCancelListener, TaskListener {
    private static final String TAG = "RestaurantWizard";
    
    public static final String PAGE_NAME = "restaurant_wizard";
    
    /**
     * Lives inside the list header built in setContentView(). It supplies the filter data, radius
     * values and logging string. Its listener registration is switched off in onFilterViewUIEvent
     * and back on in initListData.
     */
    private RestaurantFilterView m_restaurantFilterView;
    private ListView m_restaurantsList;
    /**
     * Set only when a radius response (task 0) is parsed; startSerp passes it along for count rows
     * and stays null until then.
     */
    private RadiusDetails m_radiusDetails;
    /**
     * Built over m_restaurantCountData and m_restaurantData; the activity changes those lists and
     * then calls notifyDataSetChanged instead of handing the adapter new data.
     */
    private RestaurantWizardAdapter m_restaurantsListAdapter;
    private YPApplication m_application;
    private YPCST ypcst;
    /**
     * Header total: "0" after a reset, "--" while a filter change is pending, or the "Restaurants"
     * count from a summary. A final value of "0" triggers the no-results dialog.
     */
    private TextView m_headerRestaurantItemCount;
    
    /**
     * Decides whether executeSummaryRequest sends the filter's bit flags or only the radius. It is
     * taken from the filter view when a location arrives and forced to true by the update button.
     */
    private boolean m_isFiltered;
    /**
     * Maps each heading's search term to its display heading, filled in onCreate. It is used to
     * drop headings that have results and to test whether a "<category> Restaurants" search term
     * exists.
     */
    private HashMap<String, String> m_restaurantsMap;
    /**
     * Display headings; each summary result copies them all into m_restaurantData before removing
     * the ones that have counts.
     */
    private List<String> m_restaurantHeadings;
    
    // Max radius returned by the radius request
    private double m_maxRadius;
    /**
     * Last location used for requests. onLocationObtained compares it by reference, so it only
     * skips a callback that hands back the very same object.
     */
    private YPLocation m_location;    
    private ExecutorService m_executor;
    /**
     * Headings that had no matching facet in the last summary; rebuilt from m_restaurantHeadings
     * each time.
     */
    private ArrayList<String> m_restaurantData;
    /**
     * Count rows for the adapter. Index 0 is always the "Deals" row seeded by initListData, which
     * onTaskFinished relies on when it fills in the coupon count.
     */
    private ArrayList<RestaurantsCount> m_restaurantCountData;

    /**
     * Managed-dialog ids passed to showDialog/dismissDialog and resolved in onCreateDialog.
     */
    private static final int ID_PROGRESS_DIALOG = 0;
    private static final int ID_ERROR_DIALOG = 1;
    private static final int ID_SERVER_DIALOG = 2;
    private static final int ID_NO_RESULTS_DIALOG = 3;

    /**
     * Event ids accepted by log(); each selects one tracking payload.
     */
    private static final int LOG_PAGE_VIEW = 0;
    private static final int LOG_UPDATE_BUTTON = 1;
    private static final int LOG_OTHER_RESTAURANT_CATEGORIES = 2;
    private static final int LOG_FILTERED_CATEGORIES = 3;
    private static final int LOG_FILTERED_ALL_RESTAURANTS = 4;
    private static final int LOG_ALL_RESTAURANTS = 5;

    /**
     * Popup counter value at which the final hint is shown; after that the counter climbs past it
     * and the popup never returns.
     */
    public static final int MENUSEARCH_POPUP_MAX_HIT = 4;
    
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Initialize variables
        ypcst = new YPCST();
        m_application = (YPApplication) getApplication();
        // Single-thread executor owned by this activity; onDestroy shuts it down.
        m_executor = Executors.newSingleThreadExecutor();
        
        // Must run before the adapter is attached below, because it assigns m_restaurantsList and
        // adds the list header; a header added after setAdapter is rejected on older platform
        // versions.
        setContentView();
        
        m_restaurantsMap = new HashMap<String, String>();
        // The two resource arrays are parallel: entry i of the search terms pairs with entry i of
        // the headings. The search-term array must be at least as long as the headings array, or
        // the loop throws.
        String[] headings = getResources().getStringArray(R.array.restaurant_headings);
        String[] headingsSearchTerm = getResources().getStringArray(R.array.restaurant_headings_search_terms);
        // Arrays.asList returns a fixed-size view of the array, so this list is only ever read and
        // copied, never changed.
        m_restaurantHeadings = Arrays.asList(headings);
        
        for(int i = 0; i < headings.length; i++) {
            m_restaurantsMap.put(headingsSearchTerm[i], headings[i]);
        }
        
        m_restaurantCountData = new ArrayList<RestaurantWizardAdapter.RestaurantsCount>();
        m_restaurantData = new ArrayList<String>();
        
        // Setup restaurants list filter data
        m_restaurantsListAdapter = new RestaurantWizardAdapter(this, m_restaurantCountData, m_restaurantData, 0.0);
        m_restaurantsList.setAdapter(m_restaurantsListAdapter);
        m_restaurantsList.setOnItemClickListener(this);
        m_restaurantsList.setOnScrollListener(this);
        
        // Pass the tracker to the header bar
        RestaurantHeaderbar rhb = (RestaurantHeaderbar) findViewById(R.id.id_headerbar_restaurant);
        rhb.setYPCST(ypcst);
    }
    
    /**
     * Called once per id by the managed-dialog mechanism; later showDialog calls reuse the same
     * instance. The progress dialog and both error dialogs route cancellation to onCancel, which
     * finishes the activity. The no-results dialog sets no cancel listener, so cancelling it only
     * closes it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == ID_PROGRESS_DIALOG) {
            ProgressDialog progressDialog =new ProgressDialog(this);
            progressDialog.setMessage(getResources().getText(R.string.throbber_msg));
            progressDialog.setOnCancelListener(this);
            dialog = progressDialog;
        } else if (id == ID_ERROR_DIALOG) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog errorDialog = builder.create();
            
            errorDialog.setTitle(getResources().getString(R.string.filter_network_error_title));
            errorDialog.setMessage(getResources().getString(R.string.filter_network_error_body));
            errorDialog.setOnCancelListener(this);
            
            errorDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.error_dialog_button_text),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The button only dismisses the dialog; only cancelling (e.g. with back)
                        // leaves the screen.
                        dismissDialog(ID_ERROR_DIALOG);
                    }
                }
            );
            
            dialog = errorDialog;
        } else if (id == ID_SERVER_DIALOG) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog errorDialog = builder.create();
            
            errorDialog.setTitle(getResources().getString(R.string.filter_server_error_title));
            errorDialog.setMessage(getResources().getString(R.string.filter_server_error_body));
            errorDialog.setOnCancelListener(this);
            
            errorDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.error_dialog_button_text),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDialog(ID_SERVER_DIALOG);
                    }
                }
            );
            
            dialog = errorDialog;
        } else if (id == ID_NO_RESULTS_DIALOG) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog errorDialog = builder.create();
            
            errorDialog.setTitle("Error");
            errorDialog.setMessage(getResources().getString(R.string.filter_no_results_error_body));

            errorDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.error_dialog_button_text),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDialog(ID_NO_RESULTS_DIALOG);
                    }
                }
            );
            
            dialog = errorDialog;
        } else {
            dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }
    
    /**
     * dismissDialog throws if this id was never shown, so every call here must follow a
     * showProgress() on the same request path.
     */
    private void hideProgress() {
        this.dismissDialog(ID_PROGRESS_DIALOG);
    }

    
    private void showProgress() {
        this.showDialog(ID_PROGRESS_DIALOG);
    }
    
    /**
     * Cancelling the progress dialog or a network or server error dialog closes the whole screen
     * instead of leaving it without data.
     */
    public void onCancel(DialogInterface dialog) {
        finish();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // A page view is logged on every resume, not only the first.
        log(LOG_PAGE_VIEW, null);
        // A location is requested on every resume. The reload chain restarts only if the callback
        // delivers a different location object.
        m_application.requestYPLocation(this, this);
        RestaurantHeaderbar headerBar = (RestaurantHeaderbar) findViewById(R.id.id_headerbar_restaurant);
        headerBar.setTabState(false);
        final int counterPopup =  RecordKeeper.getInstance().getPopupCounter(RecordKeeper.RESTAURANT_MENUSEARCH_POPUP_RESTAURANTS); 
        if (counterPopup == 0 || counterPopup == MENUSEARCH_POPUP_MAX_HIT) {
            // Show the popup if it has never been seen before or
            // the counter has reached "MENUSEARCH_POPUP_MAX_HIT"
            Handler handler = new Handler();
            // Show the popup after a one second delay
            handler.postDelayed(new Runnable() {
                public void run() {
                    setupPopup(counterPopup);
                }
            }, 1000);
        }
        // Zero is left for setupPopup to advance, so the first showing is counted only when the
        // popup actually appears.
        if (counterPopup > 0) {
            RecordKeeper.getInstance().setPopupCounter(RecordKeeper.RESTAURANT_MENUSEARCH_POPUP_RESTAURANTS, counterPopup + 1);
        }
    }
    
    /**
     * Called when the activity receives a new intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Interrupts any work still queued on the executor so it does not outlive the activity.
        m_executor.shutdownNow();
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
        // Back goes to the listing screen's first tab and clears anything stacked above it,
        // instead of returning to whatever screen opened this one.
        Intent intent = new Intent(this, YPListingActivity.class);
        intent.putExtra("nav_tab", 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Builds the header that scrolls with the list: a MORE/LESS toggle, an initially hidden extra
     * filter group, an "All Restaurants" entry, the total count and the filter view. Because the
     * header occupies list position 0, row positions in onItemClick are offset by one from the
     * adapter's own indexes.
     */
    private void setContentView() {
        setContentView(R.layout.restaurant_wizard);
        
        // setup the filter ui control and restaurant list ui control
        m_restaurantsList = (ListView) findViewById(R.id.restaurants_list);

        View headerView = getLayoutInflater().inflate(R.layout.restaurant_wizard_header, null);
        headerView.findViewById(R.id.restaurant_toggle).setOnClickListener(this);
        // The extra filter group starts collapsed; onClick for the toggle flips it.
        headerView.findViewById(R.id.restaurant_filter_more).setVisibility(View.GONE);
        headerView.findViewById(R.id.restaurant_first_item).setOnClickListener(this);
        m_headerRestaurantItemCount = (TextView)headerView.findViewById(R.id.restaurant_results_count);
        
        m_restaurantFilterView = (RestaurantFilterView)headerView.findViewById(R.id.restaurant_filter);
        m_restaurantFilterView.setYPCST(ypcst, PAGE_NAME);
        m_restaurantFilterView.setOrientation(LinearLayout.VERTICAL);
        // Registering makes the first filter change call onFilterViewUIEvent.
        m_restaurantFilterView.registerListener(this);
        
        m_restaurantsList.addHeaderView(headerView);
        findViewById(R.id.restaurant_wizard_update_button).setOnClickListener(this);
    }
    
    /**
     * Sets up the popup for a single nCounter
     * 
     * @param nCounter   How many times the popup has been displayed
     */
    private void setupPopup(int nCounter) {
        // Guards against the one-second delayed call arriving after the activity started
        // finishing, and against counters past the final showing.
        if (!isFinishing() && nCounter <= MENUSEARCH_POPUP_MAX_HIT) {
            String strText;
            TextView popupText = (TextView) findViewById(R.id.restaurant_wizard_popup_text);
            // The ViewStub replaces itself when inflated, so only the first call inflates it;
            // later calls find the text view directly.
            if (popupText == null) {
                // Inflate the popup stub
                ((ViewStub) findViewById(R.id.restaurant_wizard_popup_stub)).inflate();
                popupText = (TextView) findViewById(R.id.restaurant_wizard_popup_text);
            }
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) popupText.getLayoutParams();
            // These margins are fallbacks used only if the menu-search anchor view is missing;
            // otherwise the block below recomputes them.
            if (nCounter < MENUSEARCH_POPUP_MAX_HIT) {
                strText = "<b>Looking for a specific food?</b><br>We can tell you where to find it!";
                params.leftMargin = 100;
                params.rightMargin = 20;
            } else {
                // Last time we'll ever show this popup, so show a more encouraging message
                strText = "<b>You haven't tried our<br>new menu search yet.</b><br><br>We'll stop bugging you<br>now, but we really think you<br>should try it.";
                params.leftMargin = 190;
                params.rightMargin = 10;
            }
            popupText.setText(Html.fromHtml(strText));

            // Try to position the popup based on the location of @id/headerbar_restaurant_menusearch
            View vheaderbarMenuItems = (View) findViewById(R.id.headerbar_restaurant_menusearch);
            // Positions the popup under the menu-search item. Example: screen 480 wide, anchor x
            // 300, desired width 200, so left = 300 - 100 = 200 and right = 480 - 300 - 100 = 80.
            // Because 80 > 20, the popup shifts by 64, giving left 264 and right 16.
            if (vheaderbarMenuItems != null) {
                // Preset the height and width of the popup
                popupText.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.FILL_PARENT, View.MeasureSpec.UNSPECIFIED),
                                  View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.FILL_PARENT, View.MeasureSpec.UNSPECIFIED));
                // Padding is added on top of the measured width to get the full width used for
                // centring.
                final int nDesiredWidth = popupText.getMeasuredWidth() + popupText.getPaddingLeft() + popupText.getPaddingRight();
                final int[] anchor = new int[2];
                vheaderbarMenuItems.getLocationOnScreen(anchor);
                // Position the popup just beneath the menu items
                params.topMargin = anchor[1] + vheaderbarMenuItems.getHeight()/2 - 8;

                // Now center the popup on the menu items.
                // If the popup is at least as wide as the screen, just set the left margin to zero.
                final Display display = getWindowManager().getDefaultDisplay();
                if (nDesiredWidth >= display.getWidth()) {
                    params.leftMargin = 0;
                } else {
                    // Center the left edge around the left edge of the menu items
                    params.leftMargin = anchor[0] - nDesiredWidth/2;
                    if (params.leftMargin < 0) {
                        params.leftMargin = 0;
                    }

                    // Place the right edge to match the centered width
                    params.rightMargin = display.getWidth() - anchor[0] - nDesiredWidth/2;
                    if (params.rightMargin < 0) {
                        params.rightMargin = 0;
                    }
                    // Most of any large right margin goes to the left margin instead, so the popup
                    // leans right while keeping its width.
                    if (params.rightMargin > 20) {
                        // Shift the popup further to the right
                        final int nMoveRight = params.rightMargin * 4 / 5;
                        params.rightMargin -= nMoveRight;
                        params.leftMargin += nMoveRight;
                    }
                }
            }
            popupText.setVisibility(View.VISIBLE);
            
            PopupScreenBase popupRoot = (PopupScreenBase) findViewById(R.id.restaurant_wizard_root_id);
            popupRoot.setPopup(popupText);
            
            // Re-reads the stored counter because onResume may already have advanced it; on the
            // final showing it is then past the limit and is left alone.
            if (RecordKeeper.getInstance().getPopupCounter(RecordKeeper.RESTAURANT_MENUSEARCH_POPUP_RESTAURANTS) <= MENUSEARCH_POPUP_MAX_HIT) {
                RecordKeeper.getInstance().setPopupCounter(RecordKeeper.RESTAURANT_MENUSEARCH_POPUP_RESTAURANTS, nCounter + 1); 
            } 
        }
    }
    
    /**
     * Each case builds a key/value map for the application's tracker and sends the matching id
     * through ypcst. The filtered cases add prop48/eVar48 only when args is non-null, taking the
     * value from the "prop48" key.
     */
    private void log(int logId, Bundle args) {
        switch(logId) {
            case LOG_PAGE_VIEW:
                Map<String, String> data = new HashMap<String, String>();
                data.put("pageName", PAGE_NAME);
                data.put("eVar17", PAGE_NAME);
                m_application.getOmniLogger().track(data);
                ypcst.sendRequest("672");
                break;
            case LOG_UPDATE_BUTTON:
                Map<String, String> updateButtonData = new HashMap<String, String>();
                updateButtonData.put("prop6", "1910");
                updateButtonData.put("eVar6", "1910");
                updateButtonData.put("prop8", PAGE_NAME);
                updateButtonData.put("eVar8", PAGE_NAME);
                m_application.getOmniLogger().track(updateButtonData);
                ypcst.sendLinkClick("1910");
                break;
            case LOG_OTHER_RESTAURANT_CATEGORIES:
                Map<String, String> moreCategoriesData = new HashMap<String, String>();
                moreCategoriesData.put("prop6", "1171");
                moreCategoriesData.put("eVar6", "1171");
                moreCategoriesData.put("prop8", PAGE_NAME);
                moreCategoriesData.put("eVar8", PAGE_NAME);
                moreCategoriesData.put("events", "event1");
                moreCategoriesData.put("prop7", "other restaurant categories");
                moreCategoriesData.put("eVar7", "other restaurant categories");
                m_application.getOmniLogger().track(moreCategoriesData);
                ypcst.sendLinkClick("1171");
                break;
            case LOG_FILTERED_CATEGORIES:
                Map<String, String> filteredCategoriesData = new HashMap<String, String>();
                filteredCategoriesData.put("prop6", "1912");
                filteredCategoriesData.put("eVar6", "1912");
                filteredCategoriesData.put("prop8", PAGE_NAME);
                filteredCategoriesData.put("eVar8", PAGE_NAME);
                filteredCategoriesData.put("prop7", "restaurant filter");
                filteredCategoriesData.put("eVar7", "restaurant filter");
                if(args != null) {
                	filteredCategoriesData.put("prop48", args.getString("prop48"));
                	filteredCategoriesData.put("eVar48", args.getString("prop48"));
                }
                m_application.getOmniLogger().track(filteredCategoriesData);
                ypcst.sendLinkClick("1912");
                break;
            case LOG_FILTERED_ALL_RESTAURANTS:
                Map<String, String> filteredAllRestaurantsData = new HashMap<String, String>();
                filteredAllRestaurantsData.put("prop6", "1919");
                filteredAllRestaurantsData.put("eVar6", "1919");
                filteredAllRestaurantsData.put("prop8", PAGE_NAME);
                filteredAllRestaurantsData.put("eVar8", PAGE_NAME);
                filteredAllRestaurantsData.put("prop7", "restaurant filter");
                filteredAllRestaurantsData.put("eVar7", "restaurant filter");
                if(args != null) {
                	filteredAllRestaurantsData.put("prop48", args.getString("prop48"));
                	filteredAllRestaurantsData.put("eVar48", args.getString("prop48"));
                }                
                m_application.getOmniLogger().track(filteredAllRestaurantsData);
                ypcst.sendLinkClick("1919");
                break;
            case LOG_ALL_RESTAURANTS:
                Map<String, String> allRestaurantsData = new HashMap<String, String>();
                allRestaurantsData.put("prop6", "1918");
                allRestaurantsData.put("eVar6", "1918");
                allRestaurantsData.put("prop8", PAGE_NAME);
                allRestaurantsData.put("eVar8", PAGE_NAME);
                m_application.getOmniLogger().track(allRestaurantsData);
                ypcst.sendLinkClick("1918");
                break;
        }
    }

    /**
     * Resets the list for a new summary. Both lists are emptied, and a "Deals" row with search
     * term "Restaurants" and count 0 is seeded at index 0 for onTaskFinished to fill. The header
     * shows "0", blank rows are turned off and the update button is hidden.
     */
    private void initListData() {
        m_restaurantData.clear();
        m_restaurantCountData.clear();
        RestaurantsCount rc = new RestaurantsCount();
        rc = new RestaurantsCount();
        rc.heading = "Deals";
        rc.searchterm = "Restaurants";
        rc.count = 0;
        m_restaurantCountData.add(rc);
        // Re-arms the filter listener that onFilterViewUIEvent removed, so the next filter change
        // shows the update button again.
        m_restaurantFilterView.registerListener(this);
        m_headerRestaurantItemCount.setText("0");
        m_restaurantsListAdapter.setShowBlanks(false);
        findViewById(R.id.restaurant_wizard_update_button).setVisibility(View.GONE);
    }

    /**
     * Requires m_location to be set, which onLocationObtained does before any request is started.
     * When both the source and the accuracy are 1, the address string is sent; otherwise latitude
     * and longitude are sent.
     */
    private Bundle getLocationBundle() {
        Bundle bundle = new Bundle();
        if(m_location.getSource() == 1 
            && m_location.getYPAccuracy() == 1) {
            bundle.putString("location", m_location.getAddress());
        }
        else {
            bundle.putDouble("latitude", m_location.getLatitude());
            bundle.putDouble("longitude", m_location.getLongitude());
        }
        
        return bundle;
    }

    private void executeRadiusRequest() {
        showProgress();
        Bundle bundle = getLocationBundle();
        
        // Task id 0 comes back to onTaskFinished or onTaskError with the same id; the success path
        // chains into the summary request.
        Tasks.execute(0, bundle, this);
    }

    /**
     * Sends either the filter's full criteria or just the current radius values, then resets the
     * list. The reset runs after the task is started, so this relies on onTaskFinished for id 1
     * arriving only after this method returns; otherwise the appended results would be wiped.
     */
    private void executeSummaryRequest(boolean bFiltered) {
        showProgress();
        Bundle bundle = getLocationBundle();
        bundle.putBoolean("filtered", bFiltered);
        
        if(bFiltered) {
            RestaurantFilterParcel fd = m_restaurantFilterView.getData(false);
            bundle.putDouble("maxradius", fd.m_dMaxRadius);
            bundle.putDouble("radius", fd.m_dRadius);
            
            // Each filter group is a bit mask and each bit becomes one boolean. Example:
            // m_nPriceRange 5 (binary 101) sets price1 and price3 to true and price2 and price4 to
            // false.
            bundle.putBoolean("price1", (fd.m_nPriceRange & 1) != 0);
            bundle.putBoolean("price2", (fd.m_nPriceRange & 2) != 0);
            bundle.putBoolean("price3", (fd.m_nPriceRange & 4) != 0);
            bundle.putBoolean("price4", (fd.m_nPriceRange & 8) != 0);
            
            bundle.putBoolean("toprated", (fd.m_nServices & 1) != 0);
            bundle.putBoolean("hasmenu",  (fd.m_nServices & 2) != 0);
            bundle.putBoolean("deals",    (fd.m_nServices & 4) != 0);
            bundle.putBoolean("delivery", (fd.m_nServices & 8) != 0);
            // Service bit 0x10 is the fifth flag, after 1, 2, 4 and 8.
            bundle.putBoolean("orderonline", (fd.m_nServices & 0x10) != 0);
            
            bundle.putBoolean("casual",   (fd.m_nAmbiance & 1) != 0);
            bundle.putBoolean("family",   (fd.m_nAmbiance & 2) != 0);
            bundle.putBoolean("groups",   (fd.m_nAmbiance & 4) != 0);
            bundle.putBoolean("romantic", (fd.m_nAmbiance & 8) != 0);            
        } else {
            // Without filtering, only the filter view's current and maximum radius go out; the
            // price, service and ambiance flags are omitted.
            bundle.putDouble("radius", m_restaurantFilterView.m_radius);
            bundle.putDouble("maxradius", m_restaurantFilterView.m_maxRadius);
        }
        
        Tasks.execute(1, bundle, this);
        
        initListData();
        m_restaurantsListAdapter.notifyDataSetChanged();
    }
    
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.restaurant_wizard_update_button:
                // The list is reset here and again inside executeSummaryRequest. The filtered flag
                // stays true for later requests until a new location re-reads it from the filter
                // view.
                log(LOG_UPDATE_BUTTON, null);
                initListData();
                m_restaurantsListAdapter.notifyDataSetChanged();
                m_isFiltered = true;
                executeSummaryRequest(m_isFiltered);
                break;
            case R.id.restaurant_toggle:
                // The MORE/LESS label and icon always show the action the next tap performs.
                View vMoreGroup = findViewById(R.id.restaurant_filter_more);
                if(vMoreGroup.getVisibility() == View.VISIBLE) {
                    ((TextView)findViewById(R.id.restaurant_filter_toggle_text)).setText("MORE");
                    findViewById(R.id.restaurant_filter_toggle_image).setBackgroundResource(R.drawable.ic_wzrd_more);
                    vMoreGroup.setVisibility(View.GONE);
                } else {
                    ((TextView)findViewById(R.id.restaurant_filter_toggle_text)).setText("LESS");
                    findViewById(R.id.restaurant_filter_toggle_image).setBackgroundResource(R.drawable.ic_wzrd_less);
                    vMoreGroup.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.restaurant_first_item:
                // The header's first entry builds an "All Restaurants" row on the fly so startSerp
                // can treat it like a tapped list row.
                RestaurantsCount rc = new RestaurantsCount();
                rc.searchterm = "Restaurants";
                rc.heading = "All Restaurants";
                rc.count = 0;
                startSerp(rc);
                break;
            default:
                break;
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Runs on the first filter change after each reset. It slides in the update button, blanks the
     * rows, and shows "--" as the total because the current counts no longer match the filter. It
     * then unregisters so later changes do not replay the animation until initListData
     * re-registers.
     */
    public void onFilterViewUIEvent() {
        Button refreshButton = (Button)findViewById(R.id.restaurant_wizard_update_button);        
        refreshButton.setVisibility(View.VISIBLE);
        Animation slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
        refreshButton.startAnimation(slideInAnimation);
        m_restaurantsListAdapter.setShowBlanks(true);
        m_restaurantsListAdapter.notifyDataSetChanged();
        m_headerRestaurantItemCount.setText("--");
        m_restaurantFilterView.unregisterListener();
    }

    public void onLocationObtained(YPLocation location) {
        // Ignores callbacks while finishing, a null location, or the same object delivered again.
        // Any new object, even one with equal coordinates, restarts the radius-then-summary chain.
        if((!isFinishing() && location != null) && m_location != location) {
            m_location = location;
            if(m_restaurantFilterView.isFilterApplied()) {
                m_isFiltered = true;
            } else {
                m_isFiltered = false;
            }
            executeRadiusRequest();
        }
    }

    /**
     * getItemAtPosition goes through the list's header-aware adapter, so the header offset is
     * already accounted for. Rows can be RestaurantsCount entries or plain heading strings, and
     * startSerp branches on the type.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {        
        Object obj = parent.getItemAtPosition(position);
        startSerp(obj);
    }
    
    /**
     * Builds search arguments from the current filter and the chosen row, logs the matching event,
     * and opens the listing screen. Count rows carry the filter parcel and radius details; plain
     * heading strings carry only a category.
     */
    private void startSerp(Object obj) {

        Bundle args = new Bundle();
        
        RestaurantFilterParcel rfp = m_restaurantFilterView.getData(false);
        // Filter values hidden in the collapsed UI are cleared before the filter is forwarded.
        rfp.clearInvisibleData();
        
        if (obj instanceof RestaurantsCount) {
            RestaurantsCount rc = (RestaurantsCount) obj;
            // "All Restaurants" logs as a filtered or plain all-restaurants event depending on
            // whether any filter is applied. Every other count row, including "Deals", logs as a
            // filtered category.
            if(rc.heading.equals("All Restaurants")) {
                if(m_restaurantFilterView.isFilterApplied()) {
                	 Bundle bundle = new Bundle();
                	 bundle.putCharSequence("prop48", m_restaurantFilterView.getLoggingString() + "," + rc.searchterm);
                     log(LOG_FILTERED_ALL_RESTAURANTS, bundle);
                } else {
                    log(LOG_ALL_RESTAURANTS, null);
                }
            } else {
            	Bundle bundle = new Bundle();
            	bundle.putCharSequence("prop48", m_restaurantFilterView.getLoggingString() + "," + rc.searchterm);
                log(LOG_FILTERED_CATEGORIES, bundle);
            }
            rfp.m_strSearchTerm = "Restaurants";  
            // The Deals row searches all restaurants restricted by the coupon flag. Other rows
            // narrow the search by their heading search term.
            if(rc.heading.equals("Deals")) {
                rfp.m_nCouponFlag = 1;
            } else {
                rfp.m_strHeadingText = rc.searchterm;
            }
            args.putString("search_type_id", "80");
            args.putString("biz_serp_what", rfp.m_strSearchTerm);
            args.putParcelable(RestaurantFilterParcel.class.getName(), rfp);
            args.putParcelable(RadiusDetails.class.getName(), m_radiusDetails);
        } else {
            log(LOG_OTHER_RESTAURANT_CATEGORIES, null);
            String category = (String)obj;
            
            String categoryWithSuffix = category + " Restaurants";
            // A plain heading is sent as "<heading> Restaurants" when that string is a known
            // search term in m_restaurantsMap, and otherwise unchanged.
            if(m_restaurantsMap.containsKey(categoryWithSuffix)) {
                rfp.m_strCategory = categoryWithSuffix;
            } else {
                rfp.m_strCategory = category;
            }
            
            args.putString("search_type_id", "12");
            args.putString("biz_serp_what", rfp.m_strCategory);
        }
        
        args.putString("prop7", "restaurant_wizard_category");
        args.putInt("from_class", 1);

        Intent intent = new Intent(this, YPListingActivity.class);
        intent.putExtra("nav_tab", 1);
        intent.putExtra("args", args);
        // Unlike onBackPressed, this activity is not finished, so back from the listing can return
        // here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    
    /**
     * Handles both request results. The progress dialog is hidden first, then the response is
     * parsed. A JSON error or null pointer during parsing shows the server-error dialog instead of
     * crashing; onTaskError handles network-level failures separately.
     */
    public void onTaskFinished(int id, Bundle bundle) {
        if (!isFinishing()) {
            String response = bundle.getString("response");
            try {
                hideProgress();
                
                switch(id) {
                    case 0:
                        // The radius response sets the filter slider and is stored for later
                        // searches before the summary request starts, so the summary always runs
                        // after the slider has real bounds.
                        m_radiusDetails = new RadiusDetails(response);
                        m_maxRadius = m_radiusDetails.radius;
                        m_restaurantFilterView.setSliderData(m_radiusDetails);
                        executeSummaryRequest(m_isFiltered);
                        break;
                     
                    case 1:
                        RestaurantSummaryDetails restaurantSummary = new RestaurantSummaryDetails(response);
                            
                        restaurantSummary.setRadius(m_maxRadius);
                        // Starts with every heading; the loop below removes those that came back
                        // with counts, leaving only the empty ones in this list.
                        m_restaurantData.addAll(m_restaurantHeadings);
                        
                        Set<String> keys = restaurantSummary.headingTextsCount.keySet();
                        ArrayList<String> keylist = new ArrayList<String>(keys);
                        // Keys are sorted alphabetically so the count rows appear in a stable
                        // order after the Deals row.
                        Collections.sort(keylist);
                                                
                        for (String key : keylist) {
                            int value = restaurantSummary.headingTextsCount.getInt(key);
                            
                            // The plain "Restaurants" facet is the overall total, so it goes to
                            // the header rather than becoming a row.
                            if(key.equals("Restaurants")) {
                                m_headerRestaurantItemCount.setText(String.valueOf(value));
                            } else {
                                RestaurantsCount rc = new RestaurantsCount();
                                // The row label drops the word "Restaurants" but keeps spaces.
                                // Example: key "Italian Restaurants" gives heading "Italian " and
                                // search term "Italian Restaurants".
                                rc.heading = key.replace("Restaurants", "");
                                rc.searchterm = key;
                                rc.count = value;
                                m_restaurantCountData.add(rc);
                            }
                            // Removes the display heading paired with this search term. A key with
                            // no pair maps to null and removes nothing.
                            m_restaurantData.remove(m_restaurantsMap.get(key));
                        }
                        
                        // Bundle.getInt returns 0 when no "Y" coupon facet came back. Index 0 is
                        // the Deals row that initListData seeded.
                        int value = restaurantSummary.couponFlagCount.getInt("Y");
                        m_restaurantCountData.get(0).count = value;
    
                        
                        m_restaurantsListAdapter.notifyDataSetChanged();
                        
                        // Shows the no-results dialog when the total is still "0", either because
                        // no "Restaurants" facet arrived or because its count was zero.
                        if(m_headerRestaurantItemCount.getText().equals("0")) {
                            showDialog(ID_NO_RESULTS_DIALOG);
                        }
                            
                        break;
                    default:
                        break;
                }
            
            } catch (JSONException e) {
                showDialog(ID_SERVER_DIALOG);
                e.printStackTrace();
            } catch (NullPointerException e) {
                showDialog(ID_SERVER_DIALOG);
                e.printStackTrace();
            }
        }
    }

    /**
     * Any task failure, radius or summary, shows the generic network-error dialog; cancelling it
     * finishes the activity through onCancel.
     */
    public void onTaskError(int id, Bundle bundle) {
        if (!isFinishing()) {
            hideProgress();
            showDialog(ID_ERROR_DIALOG);
        }
    }
    
    /**
     * Radius bounds from the radius request. The parcel constructor must read the fields in the
     * same order writeToParcel writes them: radius first, then geoType.
     */
    public static class RadiusDetails implements Parcelable {
        public double radius;
        public String geoType = "";
        
        public RadiusDetails(Parcel source) {
            radius = source.readDouble();
            geoType = source.readString();
        }

        /**
         * Reads "radius" and "geo_type". Any parse failure is caught here, so the object is still
         * built, keeping radius 0.0 and geoType "" for whichever fields were not read.
         */
        public RadiusDetails(String jsonString) throws JSONException {
            try {
                final JSONObject json = new JSONObject(jsonString);
                radius = json.getDouble("radius");
                geoType = json.getString("geo_type");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeDouble(radius);
            dest.writeString(geoType);
        }
        
        public static final Parcelable.Creator<RadiusDetails> CREATOR = new Creator<RadiusDetails>() {
            
            public RadiusDetails createFromParcel(Parcel source) {
                RadiusDetails radiusDetails = new RadiusDetails(source);
                return radiusDetails;
            }
            
            public RadiusDetails[] newArray(int size) {
                return new RadiusDetails[size];
            }
        };
    }

    /**
     * Facet counts from a summary response, stored as name-to-count bundles plus two five-slot
     * arrays for ratings and price ranges. The parcel constructor and writeToParcel must keep the
     * same field order.
     */
    public static class RestaurantSummaryDetails implements Parcelable {
        private static final String TAG = "RestaurantSummaryDetails";
        public Bundle ambianceTypesCount;
        public Bundle serviceTypesCount;
        public Bundle headingTextsCount;
        public Bundle couponFlagCount;
        public int[] averageRatingsCount;
        public int[] priceRangeCount;
        public double m_radius;

        private static final String AMBIANCE = "ambiance_fh";
        private static final String SERVICE_TYPE = "service_type_fh";
        private static final String HEADING_TEXT = "heading_text";
        private static final String COUPON_FLAG = "coupon_flag";
        private static final String PRICE_RANGE = "restaurant_price_range_fh";
        private static final String AVERAGE_RATING = "average_rating";

        /**
         * The arrays are sized 5 before reading because readIntArray fills an existing array and
         * fails if the written length differs.
         */
        public RestaurantSummaryDetails(Parcel source) {
            averageRatingsCount = new int[5];
            priceRangeCount = new int[5];
            ambianceTypesCount = source.readBundle();
            serviceTypesCount = source.readBundle();
            headingTextsCount = source.readBundle();
            couponFlagCount = source.readBundle();
            source.readIntArray(averageRatingsCount);
            source.readIntArray(priceRangeCount);
            m_radius = source.readDouble();
        }
    
        /**
         * A null string leaves every bundle empty and both arrays zeroed. Otherwise "facets" must
         * exist, or the JSONException goes to the caller. Each facet is parsed on its own, so a
         * missing one leaves only its container empty.
         */
        public RestaurantSummaryDetails(String jsonString) throws JSONException {
            ambianceTypesCount = new Bundle();
            serviceTypesCount = new Bundle();
            headingTextsCount = new Bundle();
            couponFlagCount = new Bundle();
            averageRatingsCount = new int[5]; 
            priceRangeCount = new int[5]; 
            
            Log.d(TAG, " json string is " + jsonString);
            
            if (jsonString != null) { 
                JSONObject json = new JSONObject(jsonString);
                JSONObject facets = json.getJSONObject("facets");
                
                try {
                    JSONArray ambiance = facets.getJSONArray(AMBIANCE);
                    for (int i=0; i < ambiance.length(); i++) {
                        JSONObject j = ambiance.getJSONObject(i);
                        ambianceTypesCount.putInt(j.getString("name"), j.getInt("count"));
                    }
                } catch (JSONException e) {
                    Log.i(TAG, "No Ambiance facet available");
                }
        
                try {
                    JSONArray service_type = facets.getJSONArray(SERVICE_TYPE);
                    for (int i=0; i < service_type.length(); i++) {
                        JSONObject j = service_type.getJSONObject(i);
                        serviceTypesCount.putInt(j.getString("name"), j.getInt("count"));
                    }
                } catch (JSONException e) {
                    Log.i(TAG, "No service type facet available");
                }
    
                try {
                    JSONArray heading_text = facets.getJSONArray(HEADING_TEXT);
                    for (int i=0; i < heading_text.length(); i++) {
                        JSONObject j = heading_text.getJSONObject(i);
                        headingTextsCount.putInt(j.getString("name"), j.getInt("count"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
                try {
                    JSONArray coupon_flag = facets.getJSONArray(COUPON_FLAG);
                    for (int i=0; i < coupon_flag.length(); i++) {
                        JSONObject j = coupon_flag.getJSONObject(i);
                        couponFlagCount.putInt(j.getString("name"), j.getInt("count"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
                try {
                    JSONArray average_rating = facets.getJSONArray(AVERAGE_RATING);
                    for (int i=0; i < average_rating.length(); i++) {
                        JSONObject j = average_rating.getJSONObject(i);
                        // Rating names may be decimals and are truncated; example "4.0" becomes 4
                        // and is stored in slot 3. Names must fall between 1 and 5 to fit the
                        // array.
                        int index = (int) Double.parseDouble(j.getString("name"));
                        averageRatingsCount[index - 1] = j.getInt("count");
                    }
                } catch (JSONException e) {
                    Log.i(TAG, "No ratings facet available");
                }
    
                try {
                    JSONArray price_range = facets.getJSONArray(PRICE_RANGE);
                    for (int i=0; i < price_range.length(); i++) {
                        JSONObject j = price_range.getJSONObject(i);
                        // Price names are whole numbers 1 to 5, stored one slot lower: "1" goes to
                        // slot 0.
                        int index = Integer.parseInt(j.getString("name"));
                        priceRangeCount[index - 1] = j.getInt("count");
                    }
                } catch (JSONException e) {
                    Log.i(TAG, "No price range facet available");
                }
            }
        }
        
        /**
         * onTaskFinished overwrites this with the maximum radius taken from the radius response.
         */
        public void setRadius(double radius) {
            m_radius = radius;
        }

        public int describeContents() {
            return 0;
        }
    
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeBundle(ambianceTypesCount);
            dest.writeBundle(serviceTypesCount);
            dest.writeBundle(headingTextsCount);
            dest.writeBundle(couponFlagCount);
            dest.writeIntArray(averageRatingsCount);
            dest.writeIntArray(priceRangeCount);
            dest.writeDouble(m_radius);
        }
        
        public static final Parcelable.Creator<RestaurantSummaryDetails> CREATOR = new Creator<RestaurantSummaryDetails>() {
            
            public RestaurantSummaryDetails createFromParcel(Parcel source) {
                RestaurantSummaryDetails restSummary = new RestaurantSummaryDetails(source);
                return restSummary;
            }
            
            public RestaurantSummaryDetails[] newArray(int size) {
                return new RestaurantSummaryDetails[size];
            }
        };
        
    }
    
    /**
     * Coupon facet names; the "Y" key read in onTaskFinished is COUPON_ON.
     */
    public final class CouponFlag {
        public static final String COUPON_ON = "Y"; 
        public static final String COUPON_OFF = "N";
    }
    
    public final class ServiceTypes {
        public static final String SELF_SERVICE = "self service";
        public static final String WAITER = "waiter";
        public static final String TAKE_OUT = "take out";
        public static final String DELIVERY = "delivery";
    }
    
    public final class AmbianceTypes {
        public static final String FAMILY = "family";
        public static final String ROMANTIC = "romantic";
        public static final String CASUAL = "casual";
        public static final String GROUPS = "groups";
    }

    /**
     * Zero-based slots into averageRatingsCount: FIVE is slot 4, holding the count for rating 5.
     */
    public final class AverateRatings {
        public static final int ONE = 0;
        public static final int TWO = 1;
        public static final int THREE = 2;
        public static final int FOUR = 3;
        public static final int FIVE = 4;
    }
}
