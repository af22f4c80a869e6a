/*
 * Lists coupons near a search location, one row per coupon, fetched a page at a time from an HTTP
 * JSON API and filtered by a category chosen in a radio bar. Choosing a category packs the query
 * into a Bundle and queues a SYNDICATION_REQUEST task on a single-thread executor. There
 * runSyndicationRequest builds the URL, downloads the results and flattens the businesses into
 * m_pendingCoupons; an UPDATE_CONTENT_VIEW task then publishes that list to m_coupons on the UI
 * thread and notifies the list's observer. The worker drives dialogs through m_handler: a positive
 * message id shows a dialog and its negation removes it. Navigation to other screens is also
 * queued on the executor for a short pause before it starts on the UI thread, so it waits behind
 * any search in progress.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import com.pelnonix.android.ypmobile.adapters.ActivityListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.syndication.Syndication;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.Task;
import com.pelnonix.android.ypmobile.util.TaskRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object serves as click, long-click, scroll, dialog, animation and task listener, and also as
 * the list's data source, so every callback reads and writes the same fields. Being an
 * ActivityGroup lets it host the location-setting screen as a child window inside its own content
 * view rather than as a separate screen.
 */
public class MultipleBusinessCouponsActivity extends ActivityGroup
    implements View.OnClickListener, ActivityListAdapter.Source, RadioGroup.OnCheckedChangeListener, DialogInterface.OnCancelListener,
               TaskRunner, Handler.Callback, Animation.AnimationListener, AbsListView.OnScrollListener,
               View.OnLongClickListener, DialogInterface.OnClickListener {
    /**
     * Every list row gets this view id and the view-more button gets the next one, so the onClick
     * switch can tell them apart from the resource ids of the header, footer and options-bar
     * buttons. Category radio buttons also use small ids starting at 0, but they report through
     * onCheckedChanged, not onClick.
     */
    private static final int LOCAL_VIEW_ID_COUPONGROUP = 0;
    private static final int LOCAL_VIEW_ID_VIEWMORE = 1;
    
    // Dialog constants
    private static final int SYNDICATION_DIALOG = 1;
    /**
     * Each dialog id must be greater than zero, because handleMessage treats a negated id as
     * "remove this dialog", and a zero id would read the same either way. SYNDICATION_DIALOG is
     * the progress spinner that every search shows and then removes.
     */
    private static final int SYNDICATION_NORESULTS = 2;
    private static final int OUTOFMEMORY_DIALOG = 3;
    
    // Task runner constants
    private static final int SYNDICATION_REQUEST = 0;
    /**
     * Task ids dispatched in runTask. SYNDICATION_REQUEST, SAVE_COUPON and START_ACTIVITY_DELAYED
     * are queued on the executor thread, while UPDATE_CONTENT_VIEW, REVERT_CATEGORY_BAR and
     * START_ACTIVITY are posted with runOnUiThread because they touch views or start activities.
     */
    private static final int UPDATE_CONTENT_VIEW = 1;
    private static final int REVERT_CATEGORY_BAR = 2;
    private static final int SAVE_COUPON = 3;
    private static final int START_ACTIVITY = 4;
    private static final int START_ACTIVITY_DELAYED = 5;
    
    /**
     * Page size sent as the limit parameter. It counts businesses, not rows: each returned
     * business adds one row per coupon, so a page of 10 businesses can yield more or fewer than 10
     * rows.
     */
    private static final int SEARCH_LIMIT = 10;
    
    /**
     * Category searches use the first path. Category index 0, or anything lower, uses the
     * coupon-only path, which takes no category parameter.
     */
    private static final String CATEGORY_SEARCH_URL = "/v2/businesses";
    private static final String COUPON_SEARCH_URL = "/v2/businesses/find_listings_by_coupon";
    
    /**
     * Static, so it outlives this activity instance within the process. It is set after each
     * successful search and used by onCreate when the launching intent carries no "category"
     * extra, which reopens the screen on the last category searched.
     */
    private static String m_sessionCategory;
    
    private String m_userAgent;
    private String m_syndicationHost;
    private String m_apiKey;
    /**
     * Total reported by the server for the current query. UPDATE_CONTENT_VIEW compares it with the
     * number of coupon rows held to decide whether the view-more footer shows.
     */
    private int m_totalAvailable;
    
    /**
     * Last category id the radio bar reported. onCheckedChanged uses it to ignore a repeat report
     * of the same id, for example when REVERT_CATEGORY_BAR re-checks a button in code.
     */
    private int m_pendingCategory = -1;
    /**
     * Category of the rows now shown. It changes only after a search response has parsed, so a
     * failed or cancelled search leaves it on the previous category; it stays -1 until the first
     * search succeeds.
     */
    private int m_currentCategory = -1;
    
    /**
     * Business offset for the next view-more page: the previous request's offset plus the number
     * of businesses it returned. It is reset to 0 whenever a new category or location starts the
     * list over.
     */
    private int m_searchOffset = 0;
    /**
     * Location snapshot taken from the manager. onAnimationEnd compares it by reference with the
     * manager's current location to decide whether to search again.
     */
    private YPLocation m_searchLocation;
    
    private String[] m_couponCategories;
    /**
     * m_coupons is what the adapter methods read on the UI thread, while m_pendingCoupons is built
     * on the executor thread. The two refer to the same list only after UPDATE_CONTENT_VIEW copies
     * the reference across.
     */
    private List<CouponListViewData> m_coupons;
    private List<CouponListViewData> m_pendingCoupons;
    /**
     * A single thread keeps searches, saves and delayed activity starts strictly in submission
     * order. onCancel replaces it after a progress dialog is cancelled.
     */
    private ExecutorService m_executor;
    /**
     * Created in onCreate on the UI thread, so messages the executor thread sends are handled, and
     * their dialogs shown, on the UI thread.
     */
    private Handler m_handler;
    private boolean m_hasPaused;
    
    /**
     * Decor view of the hosted location child while it is on screen, otherwise null. Key events
     * are forwarded to it while it is set, and startLocationActivity uses null to allow only one
     * child at a time.
     */
    private View m_childContentView;
    private Animation m_childEnterAnimation;
    private Animation m_childLeaveAnimation;
    private ViewGroup m_contentView;
    /**
     * The long-press options bar now overlaid on the page. At most one exists at a time; it is
     * removed before a new one is added and whenever the list starts a touch scroll.
     */
    private View m_popupTooltip;
    private TextView m_headerTitleText1;
    private TextView m_headerTitleText2;
    private RadioGroup m_categoryRadioGroup;
    private View m_viewMoreButton;
    /**
     * Only one observer is kept: registering replaces the previous one, and unregistering clears
     * it whatever is passed.
     */
    private DataSetObserver m_dataSetObserver;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The extra wins, then the last session category. If both are null, no radio button name
        // matches in setupCategoryBar and the first category is selected.
        String category = getIntent().getStringExtra("category");
        if(category == null) category = m_sessionCategory;
        
        // Get the extra strings for syndication and applications key
        Resources res = getResources();
        m_syndicationHost = res.getString(R.string.HTTP_HOST);
        m_userAgent = Syndication.createUserAgent(this);
        m_apiKey = res.getString(R.string.API_KEY);
        
        // Get the list of coupon categories
        m_couponCategories = res.getStringArray(R.array.coupon_categories);
        
        // Save the current location
        m_searchLocation = YPM.manager.getYPLocation();
        
        // Create an executor for syndication operations
        m_executor = Executors.newSingleThreadExecutor();
        
        // Create a handler to display dialogs
        m_handler = new Handler(this);
        
        // Create the content view
        View page = createContentView(category);
        
        // Create a wrapper content view
        m_contentView = new FrameLayout(this);
        m_contentView.addView(page);
        setContentView(m_contentView);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Only a resume that follows a pause logs the return event, so the first resume after
        // onCreate does not log.
        if (m_hasPaused == true) {
            log(LOG_COUPONSEARCH_VIEW_RETURN, "");
            m_hasPaused = false;
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        m_hasPaused = true;
    }

    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a search that is running and drops anything still queued.
        if (m_executor != null) {
            m_executor.shutdownNow();
            m_executor = null;
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        
        // The search key always opens the search screen. Other keys go to the location child while
        // it is shown, so for example back is handled by the child instead of this activity.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            startSearchActivity();
            handled = true;
        } else if (m_childContentView != null) {
            handled = m_childContentView.dispatchKeyEvent(event);
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        
        return handled;
    }

    /**
     * Key-up events follow the same routing as key-down, minus the search-key case.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled;
        
        if (m_childContentView != null) {
            handled = m_childContentView.dispatchKeyEvent(event);
        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        
        return handled;
    }
    
    /**
     * The header, footer, category bar and list are wired in that order. Although setupCategoryBar
     * already queues a search, its UPDATE_CONTENT_VIEW task is posted to the UI thread and cannot
     * run until onCreate returns, so the list adapter and view-more button exist before it touches
     * them.
     */
    private View createContentView(String initialCategory) {
        // Inflate the view
        View page = getLayoutInflater().inflate(R.layout.multiplebusiness, null);
        
        View headerBar = page.findViewById(R.id.headerbar);
        View footerBar = page.findViewById(R.id.footerbar);
        View categoryList = page.findViewById(R.id.categoryitem_list);
        View groupList = page.findViewById(R.id.coupongroup_list);
        
        setupHeaderBar(headerBar);
        setupFooterBar(footerBar);
        setupCategoryBar(categoryList, initialCategory);
        setupCouponGroups(groupList);
        
        return page;
    }
    
    private void setupHeaderBar(View headerBar) {
        // Set the EPL promo click listener
        View headerIcon = headerBar.findViewById(R.id.couponheader_icon);
        headerIcon.setOnClickListener(this);
        
        // Set the click listener for the header title
        View titleText1 = headerBar.findViewById(R.id.couponheader_title1);
        View titleText2 = headerBar.findViewById(R.id.couponheader_title2);
        m_headerTitleText1 = (TextView)titleText1;
        m_headerTitleText2 = (TextView)titleText2;
        m_headerTitleText2.setOnClickListener(this);
        
        // Set the default title based on the current location
        String address = m_searchLocation.getAddress();
        // A location with no address shows an empty title instead of failing on a null text.
        if(address == null) address = "";
        m_headerTitleText2.setText(address);
    }

    private void setupFooterBar(View footerBar) {
        // Set the click handler for the MyStuff button
        View myStuffButton = footerBar.findViewById(R.id.couponfooter_mystuff);
        myStuffButton.setOnClickListener(this);
    }

    private void setupCategoryBar(View categoryList, String initialCategory) {
        RadioGroup radioGroup = (RadioGroup)categoryList;
        radioGroup.setOnCheckedChangeListener(this);
        
        LayoutInflater inflater = getLayoutInflater();
        int initialIndex = 0;
        // Each radio button's id equals its index in m_couponCategories, so a checked id maps
        // directly to a category name. Names match case-insensitively; if several match, the last
        // one wins, and no match leaves index 0.
        for(int i = 0; i < m_couponCategories.length; i++) {
            String category = m_couponCategories[i];
            View radioButton = inflater.inflate(R.layout.couponcategoryitem, null);
            radioButton.setId(i);
            ((TextView)radioButton).setText(category);
            radioGroup.addView(radioButton);
            
            if(category.equalsIgnoreCase(initialCategory)) {
                initialIndex = i;
            }
        }
        
        // The checked-change listener is already attached, so this check starts the first search.
        // The group starts with nothing checked, so even index 0 counts as a change and fires.
        radioGroup.check(initialIndex);
        m_categoryRadioGroup = radioGroup;
    }
    
    private void setupCouponGroups(View groupList) {
        // Set the adapter for the list
        ListView listView = (ListView)groupList;
        // The scroll listener closes the options tooltip, and focusable items let each row receive
        // its own click and long-click.
        listView.setOnScrollListener(this);
        listView.setItemsCanFocus(true);
        
        // Create the ViewMore button
        View viewMore = getLayoutInflater().inflate(R.layout.viewmorebutton, null);
        // This id routes footer clicks to the view-more case in onClick. The button stays hidden
        // until a response shows that more results exist.
        viewMore.setId(LOCAL_VIEW_ID_VIEWMORE);
        viewMore.setOnClickListener(this);
        viewMore.setVisibility(View.GONE);
        m_viewMoreButton = viewMore;
        
        // Create a footer that will be added to the list view with the ViewMore button inflated
        FrameLayout viewMoreWrapper = new FrameLayout(this);
        viewMoreWrapper.setBackgroundColor(Color.WHITE);
        viewMoreWrapper.setPadding(5, 5, 5, 5);
        viewMoreWrapper.addView(viewMore);
        // Wrapped in a padded white frame and added as a non-selectable footer before setAdapter,
        // which ListView on older platform versions requires for footers.
        listView.addFooterView(viewMoreWrapper, null, false);
        
        // The adapter gets this activity as its ActivityListAdapter.Source; the count, item and
        // view methods implemented further down answer from m_coupons.
        listView.setAdapter(new ActivityListAdapter(this));
    }
    
    /**
     * Reads in 4096-byte chunks until read returns -1 and returns every byte read; an empty stream
     * gives an empty array. The stream is not closed here, so the caller closes it.
     */
    private static final byte[] readInputStream(InputStream in) throws IOException {
        final int BUFFER_SIZE = 4096;
        int bytesRead;
        byte[] buffer = new byte[BUFFER_SIZE];
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        
        // Read in all bytes from the response stream
        while((bytesRead = in.read(buffer)) != -1) {
            stream.write(buffer, 0, bytesRead);
        }
        
        return stream.toByteArray();
    }
    
    /**
     * Runs on the executor thread from SAVE_COUPON. It adds the business and a "deal" type to the
     * coupon object and stores it under favorites kind 2, the same kind isCouponSaved reads. The
     * coupon passed in was re-parsed from a string, so the on-screen row data is not altered.
     */
    private void saveSavedCouponData(JSONObject business, JSONObject coupon)
                throws JSONException {
    	coupon.put("business", business);
    	coupon.put("ypobjectType", "deal");
    	RecordKeeper.getInstance().storeFavorites(coupon, 2);
    }
    
    /**
     * A coupon counts as saved only when an entry matches both the coupon id and its business id,
     * because coupon ids alone are not compared across businesses. No stored favorites gives
     * false. A missing "id" or "businesses" key throws JSONException, which setupOptionsBar
     * catches.
     */
    private boolean isCouponSaved(JSONObject business, JSONObject coupon) throws JSONException {
        String businessId = business.getString("id");
        String couponId = coupon.getString("id");
        JSONObject dealAll = RecordKeeper.getInstance().getFavorites(2);

        if(dealAll != null){
        	JSONArray couponsAll = dealAll.getJSONArray("businesses");

        	int couponCount = couponsAll.length();
            for(int i = 0; i < couponCount; i++) {
                JSONObject couponData = couponsAll.getJSONObject(i);
                JSONObject businessData = couponData.getJSONObject("business");
                if(couponId.equals(couponData.getString("id")) &&
                   businessId.equals(businessData.getString("id"))) {
                    return true;
                }
            }
        }
       
        return false;
    }
    
    
    /**
     * Must run on the UI thread. recordsReset is true for a first page (offset 0), so the observer
     * is told the old data is invalid; a view-more page only reports a change. m_currentCategory
     * must already be a valid index here, which runSyndicationRequest sets before this task is
     * posted.
     */
    private void updateContentView(boolean recordsReset, boolean showViewMore) {
        // Update the contents of the list
        if(m_dataSetObserver != null) {
            if(recordsReset == true) {
                m_dataSetObserver.onInvalidated();
            } else {
                m_dataSetObserver.onChanged();
            }
        }
        
        // Handle the view more button visibility
        if(showViewMore == true) {
            m_viewMoreButton.setVisibility(View.VISIBLE);
        } else {
            m_viewMoreButton.setVisibility(View.GONE);
        }
        
        // Set the header title to "<category> Deals near"
        String categoryName = m_couponCategories[m_currentCategory];
        StringBuilder titleText = new StringBuilder(categoryName);
        // Avoids doubling the suffix: "Food" becomes "Food Deals near", while a category already
        // named "Hot Deals" becomes "Hot Deals near".
        if(!categoryName.endsWith(" Deals")) {
            titleText.append(" Deals");
        }
        titleText.append(" near");
        
        // Bold everything but the trailing " near"
        Spannable.Factory factory = Spannable.Factory.getInstance();
        Spannable textSpan = factory.newSpannable(titleText.toString());
        // The minus 5 is the length of " near", so only that tail stays regular. For "Food Deals
        // near" (15 characters) the bold span covers characters 0 to 10, "Food Deals".
        textSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, textSpan.length() - 5,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        m_headerTitleText1.setText(textSpan);
        
        // Update the address text view with the current location
        String address = m_searchLocation.getAddress();
        if(address == null) {
            address = "";
        }
        m_headerTitleText2.setText(address);
        
        // Scroll the category bar
        Rect hitRect = new Rect();
        // Buttons were added in category order, so the child at the category index is the selected
        // button; asking for its rectangle scrolls the bar to bring it into view.
        m_categoryRadioGroup.getChildAt(m_currentCategory).getHitRect(hitRect);
        m_categoryRadioGroup.requestRectangleOnScreen(hitRect);
    }
    
    /**
     * Does nothing when no tooltip is open, so every click path can call it unconditionally.
     */
    private void closeOptionsListItem() {
        if(m_popupTooltip != null) {
            m_contentView.removeView(m_popupTooltip);
            m_popupTooltip = null;
        }
    }

    // View.OnClickListener implementation
    public void onClick(View v) {
        // Process the event
        try{
            // What the tag holds depends on the view: row and save views carry a
            // CouponListViewData, the call button carries the phone string, and the map and info
            // buttons carry the business JSONObject. A tag of the wrong type or a missing JSON key
            // throws, and the catch at the end skips the action.
            Object tag = v.getTag();
            switch(v.getId()) {
                case LOCAL_VIEW_ID_COUPONGROUP: {
                    CouponListViewData data = (CouponListViewData)tag;
                    JSONObject business = data.business;
                    
                    // log the clicked business activity
                    String vendorPartnerId = business.getString("id");
                    // The impression id is optional and passes as null when absent.
                    String impressionId = business.optString("impression_id", null);
                    String dealId = data.coupon.getString("id");
                    // loggings
                    log(LOG_COUPONSEARCH_CLICK_ITEM,
                        vendorPartnerId,
                        impressionId);
                    log(LOG_COUPONSEARCH_CLICK_ITEM,
                        dealId,
                        impressionId);
                    // Caught here so that a business without impression data still opens its
                    // coupon screen.
                    try {
                        logImpressionData(business);
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                    
                    closeOptionsListItem();
                    startSingleBusinessCouponsActivity(data);
                    
                    break;
                }
                
                case LOCAL_VIEW_ID_VIEWMORE: {
                    log(LOG_COUPONSEARCH_CLICK_VIEWMORE, null);
                    closeOptionsListItem();
                    viewMoreBusinessResults();
                    break;
                }
                
                case R.id.phonecallbutton: {
                    log(LOG_COUPONSEARCH_LONGCLICK_CLICK_CALL, null);
                    closeOptionsListItem();
                    startPhonecallActivity((String)tag);
                    break;
                }
                
                case R.id.savebutton: {
                    // log the clicked business coupon activity
                    CouponListViewData data = (CouponListViewData)tag;
                    String dealId = data.coupon.getString("id");
                    // getString throws when the business has no impression_id, and the outer catch
                    // then skips the save and its logging.
                    String vendorPartnerId = data.business.getString("impression_id");
                    
                    // logging
                    log(LOG_COUPONSEARCH_LONGCLICK_CLICK_SAVE, dealId, vendorPartnerId);
                    // The tooltip is not closed here, so the save button stays visible and turns
                    // into "Saved" in place.
                    saveBusinessCoupons(v, data);
                    break;
                }
                
                case R.id.mapbutton: {
                    log(LOG_COUPONSEARCH_LONGCLICK_CLICK_MAP, null);
                    closeOptionsListItem();
                    startMapActivity((JSONObject)tag);
                    break;
                }
                
                case R.id.infobutton: {
                    log(LOG_COUPONSEARCH_LONGCLICK_CLICK_INFO, null);
                    closeOptionsListItem();
                    startInfoActivity((JSONObject)tag);
                    break;
                }
                
                case R.id.couponfooter_mystuff: {
                    log(LOG_COUPONSEARCH_CLICK_MYSTUFF, null);
                    closeOptionsListItem();
                    startMyStuffActivity();
                    break;
                }
                
                case R.id.couponheader_icon: {
                    startEPLActivity();
                    break;
                }
                
                case R.id.couponheader_title2: {
                    log(LOG_COUPONSEARCH_CLICK_LOCATION, null);
                    closeOptionsListItem();
                    startLocationActivity();
                    break;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    // RadioGroup.OnCheckedChangeListener implementation
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Example: the user taps category 3 while 1 is shown, so pending becomes 3 and a search
        // starts. If it fails, REVERT_CATEGORY_BAR re-checks 1; pending becomes 1, but 1 is
        // already current, so nothing is searched. Tapping 3 again then differs from pending and
        // searches again.
        if(m_pendingCategory != checkedId) {
            // Track the category currently being tried
            m_pendingCategory = checkedId;
            
            if(m_currentCategory != checkedId) {
                
                // log the category tab click
                String categoryName;
                // The first category, the general coupon search, is not logged as a category
                // click.
                if (checkedId != 0) {
                    categoryName = m_couponCategories[checkedId];
                    log(LOG_COUPONSEARCH_CLICK_CATEGORY,
                        categoryName);
                }
                
                YPLocation location = m_searchLocation;
                
                // Start a syndication request
                m_searchOffset = 0;
                executeSyndicationRequest(location, 0, SEARCH_LIMIT, checkedId);
            }
        }
    }
    
    // View.OnLongClickListener implementation
    public boolean onLongClick(View v) {
        // Remove any previous content
        if(m_popupTooltip != null) {
            m_contentView.removeView(m_popupTooltip);
            m_popupTooltip = null;
        }
        
        // get the set coupon ID and log
        CouponListViewData data = (CouponListViewData)v.getTag();
        try{            
            String dealId = data.coupon.getString("id");
            // log the long-clicked deal
            log(LOG_COUPONSEARCH_LONGCLICK_ITEM, dealId);
        }catch(Exception e){
            e.printStackTrace();
        }
        
        // Setup the content used in the tooltip
        LayoutInflater inflater = getLayoutInflater();
        View optionsBar = inflater.inflate(R.layout.coupontooltipbar, null);
        setupOptionsBar(optionsBar, data);
        
        // Get the location of the element we attach the tooltip to
        Rect screenRect = new Rect();
        v.getGlobalVisibleRect(screenRect);
        int screenTopY = screenRect.top;
        
        // The tooltip is placed with layout margin so get the positioning relative to the visible
        // content view without the top status bar and title bar
        m_contentView.getGlobalVisibleRect(screenRect);
        
        // Set the layout parameters of the options bar to be relative to the long-clicked element
        int marginTop = screenTopY - screenRect.top;
        
        // Set the layout parameters of the options bar
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);
        
        // Set the layout params margin
        params.setMargins(4 * 2, marginTop + (9 * 2), 4 * 2, 0);
        optionsBar.setLayoutParams(params);
        
        // Update the size of the tooltip view so we can properly place it
        optionsBar.measure(0, 0);
        
        // Position the tooltip
        params.topMargin -= optionsBar.getMeasuredHeight();
        
        m_contentView.addView(optionsBar);
        m_popupTooltip = optionsBar;
        
        return true;
    }

    // Callback implementation
    public boolean handleMessage(Message msg) {
        // Non-negative ids show a dialog, negative ids remove it
        if(msg.what >= 0) {
            showDialog(msg.what);
        } else {
            removeDialog(-msg.what);
        }
        
        return true;
    }

    // Activity implementation
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        
        // Create the dialog requested by the id
        switch(id) {
            case SYNDICATION_DIALOG: {
                // Create a progress dialog for the syndication request
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.coupon_syndication));
                progressDialog.setOnCancelListener(this);
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner, for example with back, reaches onCancel, which abandons
                // the running search.
                progressDialog.setCancelable(true);
                
                dialog = progressDialog;
                break;
            }
            
            case SYNDICATION_NORESULTS: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.coupon_syndication_error));
                // A null listener means OK only dismisses this alert.
                builder.setNeutralButton("OK", null);
                dialog = builder.create();
                break;
            }
            
            case OUTOFMEMORY_DIALOG: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.coupon_outofmemory_error));
                // This activity is the button listener, so OK on the out-of-memory alert closes
                // the screen.
                builder.setNeutralButton("OK", this);
                builder.setOnCancelListener(this);
                dialog = builder.create();
                break;
            }
        }
        
        // Unknown ids return null.
        return dialog;
    }
    
    // DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int button) {
        finish();
    }

    // OnCancelListener implementation
    public void onCancel(DialogInterface dialog) {
        // A cancelled progress dialog interrupts the search thread and drops queued tasks; a fresh
        // executor is made so later searches and navigation still run. Any other dialog that
        // reports cancel here, which is the out-of-memory alert, closes the activity.
        if(dialog instanceof ProgressDialog) {
            // Reset the executor service
            m_executor.shutdownNow();
            m_executor = Executors.newSingleThreadExecutor();
        } else {
            // Close the activity
            finish();
        }
    }

    // TaskRunner implementation
    public void runTask(int id, Bundle extras) {
        switch(id) {
            case SYNDICATION_REQUEST: {
                try {
                    // The spinner is requested first and removed in the finally block whatever the
                    // outcome, including a cancellation.
                    m_handler.sendEmptyMessage(SYNDICATION_DIALOG);
                    
                    int category = extras.getInt("category");
                    int offset = extras.getInt("offset");
                    int limit = extras.getInt("limit");
                    String location = extras.getString("location");
                    double lat = extras.getDouble("latitude");
                    double lon = extras.getDouble("longitude");
                    
                    // Execute the request
                    runSyndicationRequest(category, offset, limit, location, lat, lon);
                    
                    // On a view-more page the pending list already holds the earlier rows, so this
                    // alert appears only when the whole list is empty. The content update is still
                    // posted so the list and title refresh.
                    if(m_pendingCoupons == null || m_pendingCoupons.isEmpty()) {
                        m_handler.sendEmptyMessage(SYNDICATION_NORESULTS);
                    }
                    
                    // Signal the UI thread
                    runOnUiThread(new Task(UPDATE_CONTENT_VIEW, extras, this));
                } catch(OutOfMemoryError e) {
                    e.printStackTrace();
                    m_handler.sendEmptyMessage(OUTOFMEMORY_DIALOG);
                } catch(Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Task(REVERT_CATEGORY_BAR, null, this));
                } finally {
                    // Dismiss the progress dialog
                    m_handler.sendEmptyMessage(-SYNDICATION_DIALOG);
                }
                
                break;
            }
            
            case UPDATE_CONTENT_VIEW: {
                // The list built on the executor thread is published here, on the UI thread,
                // right before the adapter observer is notified.
                m_coupons = m_pendingCoupons;
                // Example: offset 0 resets the list; offset 10 appends. With 14 rows held and a
                // total of 30, the view-more button shows; once the row count reaches the total it
                // hides.
                boolean recordsReset = (extras.getInt("offset") == 0 ? true : false);
                boolean showViewMore = (m_coupons != null && m_coupons.size() < m_totalAvailable);
                updateContentView(recordsReset, showViewMore);
                break;
            }
            
            case REVERT_CATEGORY_BAR: {
                // While no search has yet succeeded the current category is -1, and checking -1
                // clears the radio selection.
                m_categoryRadioGroup.check(m_currentCategory);
                break;
            }
            
            // Runs on the executor thread. The business and coupon travel as JSON text and are
            // parsed into new objects here, so the stored copy is separate from the list data.
            // Parse or store failures are only printed.
            case SAVE_COUPON: {
                try {
                    // Get the coupon and business data
                    String jsonBusiness = extras.getString("business");
                    String jsonCoupon = extras.getString("coupon");
                    JSONObject business = new JSONObject(jsonBusiness);
                    JSONObject coupon = new JSONObject(jsonCoupon);
                    saveSavedCouponData(business, coupon);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                
                break;
            }
            
            // Runs on the UI thread. With an id the intent starts as a child screen through the
            // manager, passing the "clear" flag; without one, as for the dialer, it starts as a
            // normal activity.
            case START_ACTIVITY: {
                String activityId = extras.getString("id");
                Intent intent = (Intent)extras.getParcelable("intent");
                boolean append = extras.getBoolean("clear");
                
                if(activityId != null) {
                    YPM.manager.startChildActivity(activityId, intent, append);
                } else {
                    startActivity(intent);
                }
                
                break;
            }
            
            // Runs on the executor thread for a 50 ms pause before posting the start back to the
            // UI thread. Because the executor has one thread, the start also waits for any search
            // already running.
            case START_ACTIVITY_DELAYED: {
                // Wait just a fraction so the item selection is visibly clicked
                try {
                    Thread.sleep(50L);
                } catch(Exception e) {}
                
                runOnUiThread(new Task(START_ACTIVITY, extras, this));
                break;
            }
        }
    }
    
    /**
     * Runs on the executor thread. Example of a category request: host +
     * "/v2/businesses?category[]=<name>&refinements[features]=COUPON&api_key=…&offset=10&limit=10&format=json&prof=…"
     * followed by the location and tracking parameters. Category 0 or less uses the coupon path
     * with no category filter.
     */
    private void runSyndicationRequest(int category, int offset, int limit, String location,
                double lat, double lon) throws IOException, InterruptedException, JSONException {
        StringBuilder request = new StringBuilder();
        if(category <= 0) {
            // This is a call to the /find_listings_by_coupon API
            request.append(m_syndicationHost).append(COUPON_SEARCH_URL);
            request.append("?");
        } else {
            // This is a call to the normal category search APIs
            String couponCategory = m_couponCategories[category];
            request.append(m_syndicationHost).append(CATEGORY_SEARCH_URL);
            request.append("?").append("category[]=").append(URLEncoder.encode(couponCategory));
            request.append("&refinements[features]=").append("COUPON");
            request.append("&");
        }
        
        // Common query parameters
        request.append("api_key=").append(m_apiKey);
        request.append("&offset=").append(offset);
        request.append("&limit=").append(limit);
        request.append("&format=json");
        request.append("&prof=").append(getString(R.string.X_Ypc_Profile_Id));
        
        // An address is sent as a geo_location string; when the caller put coordinates instead,
        // "location" is absent from the extras and lat and lon are sent.
        if (location != null){
            request.append("&geo_location=").append(URLEncoder.encode(location));
        } else {
            request.append("&lat=").append(lat);
            request.append("&lon=").append(lon);
        }
        
        // In-line tracking
        request.append("&ypc[partner_id]=").append(getString(R.string.X_Ypc_Partner_Id));
        request.append("&ypc[visitor]=").append(YPM.manager.getVisitorId());
        // The page id follows the same category-0 rule as the request logging in log.
        request.append("&ypc[page_id]=").append(category == 0 ? 406 : 415);
        
        // Submit the request
        HttpGet get = new HttpGet(request.toString());
        get.addHeader("User-Agent", m_userAgent);
        
        // Send the request to the server
        HttpClient client = new DefaultHttpClient();
        String responseString;
        try {
            HttpResponse response = client.execute(get);
            // Sleeping one millisecond throws InterruptedException if shutdownNow interrupted this
            // thread while execute was blocked. A cancelled search therefore stops before its
            // response is parsed.
            Thread.sleep(1);
            InputStream in = response.getEntity().getContent();
            
            // Read in the bytes from the response
            byte[] data = readInputStream(in);
            // The single-argument String constructor decodes with the platform's default charset.
            responseString = new String(data);
            in.close();
        } finally {
            // Release the connection and any stream still open
            client.getConnectionManager().shutdown();
        }
        
        // Parse the response
        JSONObject json = new JSONObject(responseString);
        JSONArray businesses = json.optJSONArray("businesses");
        if(businesses == null) {
            businesses = new JSONArray();
        }
        m_searchOffset = (businesses.length() + offset);
        
        // Create the coupon data list if we are starting over
        List<CouponListViewData> coupons = new ArrayList<CouponListViewData>();
        // Earlier rows are copied in only for a view-more page. A new list is built rather than
        // added to m_pendingCoupons, so the list that m_coupons may still refer to is not changed
        // while the UI thread reads it.
        if(m_pendingCoupons != null && offset != 0) {
            coupons.addAll(m_pendingCoupons);
        }
        
        // Loop over each business and create a list view data item for each of its coupons
        int businessCount = businesses.length();
        for(int i = 0; i < businessCount; i++) {
            JSONObject business = (JSONObject)businesses.getJSONObject(i);
            JSONArray couponsArray = business.optJSONArray("coupons");
            
            if(couponsArray != null) {
                int couponCount = couponsArray.length();
                for(int j = 0; j < couponCount; j++) {
                    JSONObject coupon = couponsArray.getJSONObject(j);
                    CouponListViewData couponData = new CouponListViewData();
                    couponData.coupon = coupon;
                    // couponIndex is the coupon's position inside its business's coupons array,
                    // which the single-business screen receives to pick the coupon.
                    couponData.couponIndex = j;
                    couponData.business = business;
                    
                    coupons.add(couponData);
                }
            }
        }
        
        // Get the overall total so we can tell if we should display the view more button
        m_pendingCoupons = coupons;
        m_totalAvailable = json.optInt("total_available");
        m_currentCategory = category;
        m_sessionCategory = m_couponCategories[category];
        log(LOG_COUPONSEARCH_VIEW, null);
        
    }

    // ListAdapter implementation
    public boolean areAllItemsEnabled() {
        return true;
    }

    public boolean isEnabled(int position) {
        return true;
    }

    // Adapter methods
    public int getCount() {
        // Reads m_coupons, which only UI-thread code replaces, so the count and items always come
        // from the last published list.
        return (m_coupons != null ? m_coupons.size() : 0);
    }

    public Object getItem(int position) {
        return (m_coupons != null ? m_coupons.get(position) : null);
    }

    public long getItemId(int position) {
        // Every row reports id 0, which goes with hasStableIds returning false.
        return 0L;
    }

    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Recycled views keep the long-click listener attached when they were inflated;
     * setupCouponGroup resets text, id, tag and click listener on every bind, so no value from a
     * previous row remains.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        
        // Create the view to be used if none was passed in
        if(convertView == null) {
            LayoutInflater inflater = getLayoutInflater();
            View groupView = inflater.inflate(R.layout.coupongroup, null);
            groupView.setOnLongClickListener(this);
            convertView = groupView;
        }
        
        // Replace the contents
        CouponListViewData data = (CouponListViewData)getItem(position);
        setupCouponGroup(convertView, data);
        
        return convertView;
    }
    
    /**
     * Missing names, distances and titles set empty text instead of leaving a recycled row's old
     * text showing. A distance of -1.0 stands for "none" because optDouble returns that default
     * when the key is absent.
     */
    private void setupCouponGroup(View groupView, CouponListViewData data) {
        // Get the data we are extracting view information from
        JSONObject coupon = data.coupon;
        JSONObject business = data.business;
        
        // Get the view content from the data available
        String businessName = jsonOptString(business, "name");
        double businessDistance = business.optDouble("distance", -1.0);
        String couponDescription = jsonOptString(coupon, "coupon_title");
        
        // Update the business name text
        View view = groupView.findViewById(R.id.coupongroup_name);
        if(businessName != null) {
            ((TextView)view).setText(businessName);
        } else {
            ((TextView)view).setText("");
        }
        
        // Set the distance to the business
        view = groupView.findViewById(R.id.coupongroup_distance);
        if(businessDistance != -1.0) {
            String distanceText = formatDistance(businessDistance);
            ((TextView)view).setText(distanceText);
        } else {
            ((TextView)view).setText("");
        }
        
        // Set the description of the coupon
        view = groupView.findViewById(R.id.coupongroup_description);
        if(couponDescription != null) {
            ((TextView)view).setText(couponDescription);
        } else {
            ((TextView)view).setText("");
        }
        
        groupView.setId(LOCAL_VIEW_ID_COUPONGROUP);
        
        // Set the click handler
        groupView.setTag(data);
        groupView.setOnClickListener(this);
    }
    
    /**
     * The call button gets a tag and listener only when the business has a phone number. The map
     * button shows only when "assumed_geo" is absent or "N" and an address exists. The save button
     * reflects whether the coupon is already in favorites; if that check throws, the button keeps
     * its layout state.
     */
    private void setupOptionsBar(View optionsBar, CouponListViewData data) {
        // Get the business attached to the coupon
        JSONObject business = data.business;
        String phoneNumber = jsonOptString(business, "phone");
        String assumedGeo = jsonOptString(business, "assumed_geo");
        String address = jsonOptString(business, "address");
        
        // Setup the phone, map, and more info button tags
        View button;
        if(phoneNumber != null) {
            button = optionsBar.findViewById(R.id.phonecallbutton);
            button.setTag(phoneNumber);
            button.setOnClickListener(this);
        }
        
        button = optionsBar.findViewById(R.id.mapbutton);
        button.setTag(business);
        button.setOnClickListener(this);
        
        if((assumedGeo == null || "N".equals(assumedGeo)) && address != null) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
        
        button = optionsBar.findViewById(R.id.infobutton);
        button.setTag(business);
        button.setOnClickListener(this);
        
        // Setup the coupon tag and set it as disabled if it's already saved
        button = optionsBar.findViewById(R.id.savebutton);
        button.setTag(data);
        button.setOnClickListener(this);
        
        try {
            Button saveButton = (Button)button;
            
            if(isCouponSaved(data.business, data.coupon)) {
                saveButton.setEnabled(false);
                saveButton.setText("Saved");
            } else {
                saveButton.setEnabled(true);
                saveButton.setText("Save");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * isNull is true both for a missing key and for JSON null, so both give null; any other value
     * comes back as its string form.
     */
    private String jsonOptString(JSONObject object, String name) {
        return (object.isNull(name) ? null : object.optString(name, null));
    }
    
    private String formatDistance(double distance) {
        // Rounds to two decimals with half-up for positive values. Example: 1.234 gives 123.4 +
        // 0.5 = 123.9, truncated to 123, so "1.23 mi"; 2.5 prints as "2.5 mi" and 3 as "3.0 mi".
        double rounded = (int)((distance * 100) + 0.5) / 100.0;
        return (rounded + " mi");
    }

    public int getViewTypeCount() {
        return 1;
    }

    public boolean hasStableIds() {
        return false;
    }

    public boolean isEmpty() {
        // Empty both before the first search is published and after a search returns no coupons.
        return (m_coupons == null || m_coupons.isEmpty());
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        m_dataSetObserver = observer;
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        m_dataSetObserver = null;
    }
    
    /**
     * Packs the query into a Bundle for the SYNDICATION_REQUEST task, which reads the same keys
     * back on the executor thread.
     */
    private void executeSyndicationRequest(YPLocation location, int offset, int limit,
            int category) {
        // Create the argument bundle for the request task runner
        Bundle extras = new Bundle();
        extras.putInt("offset", offset);
        extras.putInt("limit", limit);
        extras.putInt("category", category);
        
        // Search by coordinates for status 3 or a current-location address, otherwise by address
        String address = location.getAddress();
        // Status 3, or an address reading "Current Location" or "Current Map View" in any case,
        // searches by coordinates; any other address is sent as text. Only one of the two is put,
        // and runSyndicationRequest checks "location" for null to tell which.
        if (location.getStatus() == 3 || "Current Location".equalsIgnoreCase(address) || "Current Map View".equalsIgnoreCase(address)){
            extras.putDouble("latitude", location.getLatitude());
            extras.putDouble("longitude", location.getLongitude());
        }
        else {
            extras.putString("location", location.getAddress());
        }
        
        // Queued behind any task already running, so two quick category taps run their searches
        // one after the other.
        m_executor.execute(new Task(SYNDICATION_REQUEST, extras, this));
    }
    
    /**
     * The business travels as JSON text together with the index of the tapped coupon. Starting it
     * through START_ACTIVITY_DELAYED lets the row's pressed state show briefly first.
     */
    private void startSingleBusinessCouponsActivity(CouponListViewData data) {
        // Get the business and coupon index
        JSONObject business = data.business;
        int couponIndex = data.couponIndex;
        
        // Start the single business coupon activity with the arguments and on a separate thread
        String id = getString(R.string.YPM_COUPONS_SINGLE_BIZ);
        Intent intent = new Intent(this, SingleBusinessCouponsActivity.class);
        intent.putExtra("business", business.toString());
        intent.putExtra("couponIndex", couponIndex);
        
        Bundle extras = new Bundle();
        extras.putString("id", id);
        extras.putParcelable("intent", intent);
        extras.putBoolean("clear", false);
        m_executor.execute(new Task(START_ACTIVITY_DELAYED, extras, this));
    }
    
    /**
     * Requests the next page of the category now shown, starting at the business offset left by
     * the last response.
     */
    private void viewMoreBusinessResults() {
        executeSyndicationRequest(m_searchLocation, m_searchOffset, SEARCH_LIMIT, m_currentCategory);
    }
    
    private void startEPLActivity() {
        String id = getString(R.string.YPM_EPL);
        Intent intent = new Intent(this, EPLActivity.class);
        
        Bundle extras = new Bundle();
        extras.putString("id", id);
        extras.putParcelable("intent", intent);
        // Unlike the other child screens, this one passes true for the "clear" flag.
        extras.putBoolean("clear", true);
        
        // Show the EPL activity after a short delay on the executor thread
        m_executor.execute(new Task(START_ACTIVITY_DELAYED, extras, this));
    }
    
    /**
     * Hosts the location setter inside this ActivityGroup and lays its window's decor view over
     * the page with an enter animation. The null check allows one child at a time, and the
     * animation is loaded once and reused.
     */
    private void startLocationActivity() {
        if(m_childContentView == null) {
            String id = getString(R.string.YPM_COUPONS_LOCATION);
            Intent intent = new Intent(this, LocationSetter.class);
            Window window = getLocalActivityManager().startActivity(id, intent);
            
            if(m_childEnterAnimation == null) {
                m_childEnterAnimation = AnimationUtils.loadAnimation(this,
                        R.anim.couponlocation_in);
                m_childEnterAnimation.setAnimationListener(this);
            }
            
            m_childContentView = window.getDecorView();
            m_childContentView.startAnimation(m_childEnterAnimation);
            m_contentView.addView(m_childContentView);
        }
    }
    
    private void startMyStuffActivity() {
        // Show the MyStuff activity instance
        String id = getString(R.string.YPM_MYSTUFF);
        Intent intent = new Intent(this, MyStuffActivity.class);
        
        Bundle extras = new Bundle();
        extras.putString("id", id);
        extras.putParcelable("intent", intent);
        extras.putBoolean("clear", false);
        
        // Start the activity after a short delay on the executor thread
        m_executor.execute(new Task(START_ACTIVITY_DELAYED, extras, this));
    }
    
    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call. With no
     * "id" in the extras, START_ACTIVITY starts it as a normal activity.
     */
    private void startPhonecallActivity(String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        
        Bundle extras = new Bundle();
        extras.putParcelable("intent", intent);
        
        // Start the phonecall activity after a short delay on the executor thread
        m_executor.execute(new Task(START_ACTIVITY_DELAYED, extras, this));
    }

    /**
     * The single business is wrapped as {"businesses":[business]} so the map screen receives the
     * same shape as a search result. A business without a "name" throws, and onClick's catch skips
     * the map.
     */
    private void startMapActivity(JSONObject business) throws JSONException {
        // Start the map activity with the biz we are trying to find
        String id = getString(R.string.YPM_MAP_LONE_BIZ);
        String bizName = business.getString("name");
        Intent intent = new Intent(this, YPMMapActivity.class);
        intent.putExtra("what", bizName);
        intent.putExtra("type", "coupon");
        
        // Create a JSON object that mimics real business search results
        JSONArray businesses = new JSONArray();
        businesses.put(business);
        JSONObject result = new JSONObject();
        result.put("businesses", businesses);
        
        intent.putExtra("search_result", result.toString());
        
        Bundle extras = new Bundle();
        extras.putString("id", id);
        extras.putParcelable("intent", intent);
        extras.putBoolean("clear", false);
        
        // Start the map activity after a short delay on the executor thread
        m_executor.execute(new Task(START_ACTIVITY_DELAYED, extras, this));
    }
    
    /**
     * Needs both "listing_id" and "id" on the business; either one missing throws before anything
     * is queued.
     */
    private void startInfoActivity(JSONObject business) throws JSONException {
        // Start the business info activity for this biz
        String id = getString(R.string.YPM_MIP_BIZ);
        String listingId = business.getString("listing_id");
        Intent intent = new Intent(this, MIPActivity.class);
        intent.putExtra("json", business.toString());
        intent.putExtra("businessID", listingId);
        intent.putExtra("id", business.getString("id"));
        
        Bundle extras = new Bundle();
        extras.putString("id", id);
        extras.putParcelable("intent", intent);
        extras.putBoolean("clear", false);
        
        // Start the info activity after a short delay on the executor thread
        m_executor.execute(new Task(START_ACTIVITY_DELAYED, extras, this));
    }
    
    /**
     * Request code 0; onActivityResult handles the answer without checking the code.
     */
    private void startSearchActivity() {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivityForResult(intent, 0);
    }
    
    /**
     * The store runs later on the executor, but the button is disabled and relabelled at once so
     * the same coupon cannot be queued twice from this tooltip.
     */
    private void saveBusinessCoupons(View v, CouponListViewData data) throws JSONException {
        // Create the arguments to the save coupon task
        Bundle extras = new Bundle();
        extras.putString("business", data.business.toString());
        extras.putString("coupon", data.coupon.toString());
        m_executor.execute(new Task(SAVE_COUPON, extras, this));
        
        // Disable the button if it was not already disabled
        try {
            Button saveButton = (Button)v;
            saveButton.setEnabled(false);
            saveButton.setText("Saved");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // Activity implementation
    public void finishFromChild(Activity child) {
        getLocalActivityManager().removeAllActivities();
        
        if(m_childLeaveAnimation == null) {
            m_childLeaveAnimation = AnimationUtils.loadAnimation(this, R.anim.couponlocation_out);
            m_childLeaveAnimation.setAnimationListener(this);
        }
        
        m_childContentView.startAnimation(m_childLeaveAnimation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result opens business search results, for page 0 of the keyword
        // returned under "what".
        if(resultCode == RESULT_OK) {
            // Get the search keyword
            String what = data.getStringExtra("what");

            // Start the business SERP activity if we have a valid result
            Intent intent = new Intent(YPM.manager, BusinessSERPActivity.class);
            intent.putExtra("biz_serp_what", what);
            intent.putExtra("biz_serp_page_number", 0);

            YPM.manager.startChildActivity(getString(R.string.YPM_SERP_BIZ), intent, false);
        }
    }

    // AnimationListener implementation
    public void onAnimationStart(Animation animation) {}
    public void onAnimationRepeat(Animation animation) {}
    /**
     * The enter animation's end is ignored. After the leave animation, the child view is dropped
     * and the manager's location compared by reference: a different object, even with equal
     * values, re-runs the current category from offset 0.
     */
    public void onAnimationEnd(Animation animation) {
        if(animation == m_childLeaveAnimation) {
            m_contentView.removeView(m_childContentView);
            m_childContentView = null;
            
            // Pick up the location set by the location child activity
            YPLocation location = YPM.manager.getYPLocation();
            if(m_searchLocation != location) {
                m_searchLocation = location;
                
                // Re-run the search for this category with the updated location
                m_searchOffset = 0;
                executeSyndicationRequest(m_searchLocation, 0, SEARCH_LIMIT, m_currentCategory);
            }
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {}
    
    // Remove any long-pressed options list box if the list is scrolling
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only a finger-driven scroll closes the tooltip; a fling or the return to idle leaves it.
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            closeOptionsListItem();
        }
    }
    
    /**
     * One list row: a coupon, its index in its business's coupons array, and the business, which
     * is shared by every row made from that business's coupons.
     */
    private static class CouponListViewData {
        public JSONObject coupon;
        public int couponIndex;
        public JSONObject business;
    }
    
    // Omniture tracking
    private static final int LOG_COUPONSEARCH_VIEW = 0;
    private static final int LOG_COUPONSEARCH_VIEW_RETURN = 1;
    private static final int LOG_COUPONSEARCH_CLICK_LOCATION = 2;
    private static final int LOG_COUPONSEARCH_CLICK_CATEGORY = 3;
    private static final int LOG_COUPONSEARCH_CLICK_ITEM = 4;
    private static final int LOG_COUPONSEARCH_CLICK_VIEWMORE = 5;
    private static final int LOG_COUPONSEARCH_LONGCLICK_ITEM = 6;
    private static final int LOG_COUPONSEARCH_LONGCLICK_CLICK_CALL = 7;
    private static final int LOG_COUPONSEARCH_LONGCLICK_CLICK_MAP = 8;
    private static final int LOG_COUPONSEARCH_LONGCLICK_CLICK_INFO = 9;
    private static final int LOG_COUPONSEARCH_LONGCLICK_CLICK_SAVE = 10;
    private static final int LOG_COUPONSEARCH_CLICK_MYSTUFF = 11;
    
    /**
     * Passes no label, which the branches that use one receive as null.
     */
    private void log(int logId, String eventId) {
        log(logId, eventId, null);
    }
    
    /**
     * Each branch builds a fresh property map for every track call and sends it to the page
     * tracker, the click logger or the request logger. eventId carries the category name for
     * category clicks and a business or deal id for item clicks. The call and map branches record
     * nothing.
     */
    private void log(int logId, String eventId, String epLabelId) {
    	
    	Map<String, String> props;
        switch (logId) {
            //view on appear
        	case LOG_COUPONSEARCH_VIEW:{
        		props = new HashMap<String, String>();
                props.put("pageName", "coupons");
                props.put("eVar17", "coupons");
                
				YPM.manager
						.getOmniLogger().track(props);

				// Page variable transition
				props = new HashMap<String, String>();
				props.put("pageName", "coupon_wallet_deal_results");
				props.put("eVar17", "coupon_wallet_deal_results");
				
				YPM.manager.getOmniLogger().track(props);
        		break;
        	}
        	
        	//view return on appear
        	case LOG_COUPONSEARCH_VIEW_RETURN:{
        		props = new HashMap<String, String>();
                props.put("pageName", "coupon_wallet_deals");
                props.put("eVar17", "coupon_wallet_deals");
                
                YPM.manager.getOmniLogger().track(props);

				// Page variable transition
				props = new HashMap<String, String>();
				props.put("pageName", "coupon_wallet_deal_results");
				props.put("eVar17", "coupon_wallet_deal_results");

				YPM.manager.getOmniLogger().track(props);
                break;
        	}
        	
        	//click on the search bar location
        	case LOG_COUPONSEARCH_CLICK_LOCATION:{
        		props = new HashMap<String, String>();
                
                // first category (general coupon search)
                if (m_currentCategory == 0){
                    props.put("prop6", "1532");
                    props.put("prop8", "search_results_coupon");
                    props.put("eVar6", "1532");
                    props.put("eVar8", "search_results_coupon");
                }
                else {
                    props.put("prop6", "1532");
                    props.put("prop8", "search_results_coupons_category");
                    props.put("eVar6", "1532");
                    props.put("eVar8", "search_results_coupons_category");
                }
                
				YPM.manager.getOmniLogger().track(props);
        		
				props = new HashMap<String, String>();
                props.put("prop6", "292");
                props.put("prop8", "coupon_wallet_deals");
                props.put("eVar6", "292");
                props.put("eVar8", "coupon_wallet_deals");
                
                YPM.manager.getOmniLogger().track(props);

        		props = new HashMap<String, String>();
                props.put("prop6", "292");
                props.put("prop8", "coupon_wallet_deal_results");
                props.put("eVar6", "292");
                props.put("eVar8", "coupon_wallet_deal_results");

                YPM.manager.getOmniLogger().track(props);

                YPM.manager.getClickLogger().submit("292");
        		YPM.manager.getClickLogger().submit("1532");
        		break;
        	}
        	
        	//click on the catagories
        	case LOG_COUPONSEARCH_CLICK_CATEGORY:{
        		String searchTerm = "";
                String location = m_searchLocation.getAddress();
                String category = eventId;
                String isBusiness = "yes";
                String geoType = "";
                // The geo type depends only on whether the location's provider is the string "YP".
                if ("YP".equals(m_searchLocation.getProvider()))
                    geoType = "direct_input";
                else
                    geoType = "current_location";
                        
                props = new HashMap<String, String>();
                props.put("pageName", "search_results_coupons_category");
                props.put("prop1", searchTerm);     // Search term
                props.put("prop2", location);       // Geo term
                props.put("prop3", geoType);        // Geo type
                props.put("prop6", "???");        // visit source
                props.put("prop7", "search_results_coupons_category");  // Search type
                props.put("prop8", "search_results_coupons_category");  // Page name   
                props.put("prop16", isBusiness);     // Business search
                props.put("prop20", category);       // Category Name
                props.put("eVar1", searchTerm);      // Search term
                props.put("eVar2", location);       // Geo term
                props.put("eVar3", geoType);        // Geo type
                props.put("eVar6", "???");        // visit source
                props.put("eVar7", "search_results_coupons_category");  // Search type
                props.put("eVar8", "search_results_coupons_category");  // Page name
                props.put("eVar16", isBusiness);     // Business search
                props.put("eVar17", "search_results_coupons_category");
                props.put("eVar20", category);       // Category Name
                props.put("events", "event1");
                
                YPM.manager.getOmniLogger().track(props);

				// Page variable transition
				props = new HashMap<String, String>();
				props.put("prop6", "1627");
				props.put("prop8", "coupon_wallet_deals");
				props.put("eVar6", "1627");
				props.put("eVar8", "coupon_wallet_deals");

				YPM.manager.getOmniLogger().track(props);

				// Page variable transition
				props = new HashMap<String, String>();
				props.put("prop6", "1627");
				props.put("prop8", "coupon_wallet_deal_results");
				props.put("eVar6", "1627");
				props.put("eVar8", "coupon_wallet_deal_results");

				YPM.manager.getOmniLogger().track(props);

                YPM.manager.getClickLogger().submit("1627");

        		break;
        	}
        	
        	//click on a deal group
        	case LOG_COUPONSEARCH_CLICK_ITEM:{
        		
        		props = new HashMap<String, String>();
                
                // first category (general coupon search)
                if (m_currentCategory == 0){
                    props.put("prop6", "4");
                    props.put("prop8", "search_results_coupon");
                    props.put("eVar6", "4");
                    props.put("eVar8", "search_results_coupon");
                    props.put("events", "event3,event26");
                }
                else {
                    props.put("prop6", "4");
                    props.put("prop8", "search_results_coupons_category");
                    props.put("eVar6", "4");
                    props.put("eVar8", "search_results_coupons_category");
                    props.put("events", "event3,event26");
                }
                
                YPM.manager.getOmniLogger().track(props);
        		
				props = new HashMap<String, String>();
                props.put("prop6", "1600");
                props.put("prop8", "coupon_wallet_deals");
                props.put("eVar6", "1600");
                props.put("eVar8", "coupon_wallet_deals");
                props.put("events", "event26");
                
				YPM.manager.getOmniLogger().track(props);

        		props = new HashMap<String, String>();
                props.put("prop6", "1600");
                props.put("prop8", "coupon_wallet_deal_results");
                props.put("eVar6", "1600");
                props.put("eVar8", "coupon_wallet_deal_results");

                YPM.manager.getOmniLogger().track(props);

            	YPM.manager.getClickLogger().submit("4", eventId, null, epLabelId, null, null);
            	
                // The request-logger page id follows the same category-0 rule as the page_id sent
                // with the search request.
                if (m_currentCategory == 0) {
                	YPM.manager.getRequestLogger().submit("406", eventId, null, epLabelId, null, null, "TRUE");
                } else {
                	YPM.manager.getRequestLogger().submit("415", eventId, null, epLabelId, null, null, "TRUE");
                }

        		break;
        	}
        		
        	//click on 'view more' button on the footer
        	case LOG_COUPONSEARCH_CLICK_VIEWMORE:{
        		
        		props = new HashMap<String, String>();
                props.put("prop6", "132");
                props.put("prop8", "coupon_wallet_deals");
                props.put("eVar6", "132");
                props.put("eVar8", "coupon_wallet_deals");
                
                YPM.manager.getOmniLogger().track(props);

        		props = new HashMap<String, String>();
                props.put("prop6", "132");
                props.put("prop8", "coupon_wallet_deal_results");
                props.put("eVar6", "132");
                props.put("eVar8", "coupon_wallet_deal_results");

                YPM.manager.getOmniLogger().track(props);

        		YPM.manager.getClickLogger().submit("132");

        		break;
        	}
        	
        	case LOG_COUPONSEARCH_LONGCLICK_ITEM:{
        		props = new HashMap<String, String>();
                props.put("prop6", "???");
                props.put("prop8", "coupon_wallet_deal_results");
                props.put("eVar6", "???");
                props.put("eVar8", "coupon_wallet_deal_results");
                
                YPM.manager.getOmniLogger().track(props);

        		YPM.manager.getClickLogger().submit("???", eventId);
        		
                break;
        	}
        	
        	
        	case LOG_COUPONSEARCH_LONGCLICK_CLICK_CALL:{
        		break;
        	}
        	
        	case LOG_COUPONSEARCH_LONGCLICK_CLICK_MAP:{
        		break;
        	}
        	
        	case LOG_COUPONSEARCH_LONGCLICK_CLICK_SAVE:{
        		
        		props = new HashMap<String, String>();
                if (m_currentCategory == 0){
                    props.put("prop6", "1533");
                    props.put("prop8", "search_results_coupon");
                    props.put("eVar6", "1533");
                    props.put("eVar8", "search_results_coupon");
                    props.put("events", "event3");
                }
                else {
                    props.put("prop6", "1533");
                    props.put("prop8", "search_results_coupons_category");
                    props.put("eVar6", "1533");
                    props.put("eVar8", "search_results_coupons_category");
                    props.put("events", "event3");
                }
                
                YPM.manager.getOmniLogger().track(props);
        		
    			props = new HashMap<String, String>();
                props.put("prop6", "11");
                props.put("prop8", "coupon_wallet_deal_results");
                props.put("eVar6", "11");
                props.put("eVar8", "coupon_wallet_deal_results");

                YPM.manager.getOmniLogger().track(props);

                YPM.manager.getClickLogger().submit("1623", eventId, null, epLabelId, null, null);
                YPM.manager.getClickLogger().submit("1533", eventId, null, epLabelId, null, null);
                YPM.manager.getClickLogger().submit("11", eventId, null, epLabelId, null, null);
        		
        		break;
        	}
        	
        	//click on the info button of the options bar
        	case LOG_COUPONSEARCH_LONGCLICK_CLICK_INFO:{

                props = new HashMap<String, String>();
                props.put("prop6", "7");
                props.put("prop8", "coupon_wallet_deal_results");
                props.put("eVar6", "7");
                props.put("eVar8", "coupon_wallet_deal_results");
                
                YPM.manager.getOmniLogger().track(props);
                
                YPM.manager.getClickLogger().submit("1625", eventId);
                YPM.manager.getClickLogger().submit("7", eventId);
                

        		break;
        	}
        		
        	case LOG_COUPONSEARCH_CLICK_MYSTUFF:{
        		props = new HashMap<String, String>();
                props.put("prop6", "1585");
                props.put("prop8", "coupon_wallet_deals");
                props.put("eVar6", "1585");
                props.put("eVar8", "coupon_wallet_deals");
                
                YPM.manager.getOmniLogger().track(props);

        		props = new HashMap<String, String>();
                props.put("prop6", "1585");
                props.put("prop8", "coupon_wallet_deal_results");
                props.put("eVar6", "1585");
                props.put("eVar8", "coupon_wallet_deal_results");

                YPM.manager.getOmniLogger().track(props);

                YPM.manager.getClickLogger().submit("1585");
        		break;
        	}
        }
    }
    
    /**
     * Throws JSONException when the business has no "impression_data" object; the row-click
     * handler catches it and still opens the coupon screen.
     */
    private void logImpressionData(JSONObject business) throws JSONException{
    	JSONObject impressionData = business.getJSONObject("impression_data");
    	
    	YPM.manager.getImpressionLogger().submitBusiness(impressionData);
    }
}
