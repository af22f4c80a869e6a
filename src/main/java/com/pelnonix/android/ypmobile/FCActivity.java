/*
 * Shows a scrolling grid of featured collections, fetched from the server in pages of 20 and
 * filtered by a chosen location, the current location or a national default. The activity is its
 * own list adapter: each ListView row is a horizontal strip of m_gridColumns item views, plus one
 * trailing spinner cell while more collections remain on the server. Work runs as numbered tasks
 * in runTask. Task 1 loads the first page and task 2 appends the next page, and both store their
 * result in the shared featured-collections session. Task 3 copies the session's array into
 * m_collections and notifies the list. Location changes, the filter screen's result and local
 * broadcasts of edited collections all lead back into these tasks or the session, and lifecycle
 * and click events send analytics.
 */
package com.pelnonix.android.ypmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import com.pelnonix.android.ypmobile.adapters.ActivityListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.login.widget.ProfilePictureView;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.data.CollectionsFilter;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.FeaturedCollection;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.session.AppSession;
import com.pelnonix.android.ypmobile.data.session.FeaturedCollectionsSession;
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen;
import com.pelnonix.android.ypmobile.intent.FCBusinessesIntent;
import com.pelnonix.android.ypmobile.intent.FCFilterIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.log.YPCST;
import com.pelnonix.android.ypmobile.task.mybookfc.FeaturedCollectionsFeaturedpageTask;
import com.pelnonix.android.ypmobile.util.AndroidPermissionManager;
import com.pelnonix.android.ypmobile.util.BitmapCache;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.view.FCGridItemBig;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for featured collections list
 */
public class FCActivity extends YPMenuActivity implements View.OnClickListener, AbsListView.OnScrollListener, ActivityListAdapter.Source, Session.Listener {
    /**
     * Both sizes are in dp and are turned into pixels only in
     * calculateGridColumnsAndVerticalPadding, so they scale with screen density.
     */
    private final int MIN_PADDING = 4;
    private final int MIN_ITEM_SIZE = 156;

    /**
     * Grid geometry in pixels, computed once per onCreate: items per row, the gap used for row
     * padding and for the list's top and bottom spacers, and the image width given to each grid
     * item.
     */
    private int m_gridColumns;
    private int m_padding;
    private int m_itemWidth;

    /**
     * Local copy of the session's collections, indexed by grid cell position;
     * onCollectionChangeReceived also replaces entries in it in place.
     */
    private FeaturedCollection m_collections[];
    /**
     * The spinner flag adds one extra grid cell after the last collection, and the ready flag lets
     * onScroll start at most one next-page request until task 3 sets it again.
     */
    private boolean m_showNextPageSpinner;
    private boolean m_readyDownloadNextPage;
    /**
     * -1 means nothing is chosen, so requests use the current location or national; 0 means
     * national; a positive value indexes the session's category filters.
     */
    private int m_geoFilterIdx;
    private BitmapCache m_bitmapCache;

    /**
     * Holds only the single observer the ListView registers, which task 3 notifies after the data
     * changes.
     */
    private DataSetObserver m_observer;
    private String m_pageName = "mybook_featured_collections_dashboard";
    private YPCST m_ypcst = new YPCST(this);
    /**
     * This page id goes with every page request and every YPCST page request.
     */
    private String m_ypcstPageId = "759";
    private String m_ypcstRequestId;
    private BroadcastReceiver m_receiver;
    private ListView listView;


    /**
     * reset runs here so the filter and paging flags already hold their defaults before onCreate
     * reads them.
     */
    public FCActivity(){
        reset();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        boolean forceCurentLocation = getIntent().getBooleanExtra("forceCurentLocation", false);
        // With no location yet, this listens to AppSession so that onSessionChanged can start the
        // request once a location arrives; that handler removes the listener after its first
        // match.
        if(Data.appSession().getLocation() == null){
            Data.appSession().addListener(this);
            AndroidPermissionManager.isLocationPermissionEnabled(this);
        }



        // This must come before the padding views and grid rows below, because they read
        // m_padding, m_gridColumns and m_itemWidth.
        calculateGridColumnsAndVerticalPadding();

        Data.featuredCollectionsSession().addListener(this);

        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnonix.android.FEATURED_COLLECTION_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(m_receiver = new CollectionBroadcastReceiver(), filter);

        // A cache kept across a configuration change comes back here, so thumbnails that are
        // already loaded survive rotation.
        m_bitmapCache = (BitmapCache)getLastCustomNonConfigurationInstance();
        if(m_bitmapCache == null)
            m_bitmapCache = new BitmapCache(512 * 1024);

        setContentView(R.layout.fc_layout);

        View root = getWindow().getDecorView();
        ViewUtil.addOnClickListeners(root, LogClickListener.get( this ));

        // The filter bar becomes the first list header, above the top padding view, and both
        // headers are added before setAdapter, as older Android versions require.
        moveFilterToListHeader();

        // setup list view
        listView =(ListView)findViewById(R.id.lv_collections);


        //Add the padding view in the list view
        AbsListView.LayoutParams tParams=new AbsListView.LayoutParams(0,0);
        // Top and bottom spacers are twice the row padding tall, which keeps the edge gap in line
        // with the gaps between rows.
        tParams.height = m_padding * 2;
        AbsListView.LayoutParams bParams=new AbsListView.LayoutParams(0,0);
        bParams.height = m_padding * 2;
        View topPaddingView=new View(this);
        topPaddingView.setLayoutParams(tParams);
        View bottomPaddingView=new View(this);
        bottomPaddingView.setLayoutParams(bParams);

        listView.addHeaderView(topPaddingView);
        listView.addFooterView(bottomPaddingView);

        // ActivityListAdapter is given this activity as its Source, so counts and row views come
        // from the adapter methods further down.
        listView.setAdapter(new ActivityListAdapter(this));
        listView.setOnScrollListener(this);

        // only do network call if we're not recreating
        if(savedInstanceState != null){
            // On recreation the collections are already in the session, so task 3 rebuilds the
            // grid from it with no network call.
            m_geoFilterIdx = savedInstanceState.getInt("geoFilterIdx");
            m_ypcstRequestId = savedInstanceState.getString("ypcstRequestId");
            execUI(3); // categories update
        }
        else {
            // When the caller forces the current location and none is known yet, no request is
            // made here; the AppSession listener added above starts it once the location comes.
            if(forceCurentLocation){
                if(Data.appSession().getLocation() != null){
                    // The true argument makes the request log an impression for the collections it
                    // loads.
                    execBG(1, true); // categories request
                }
            }
            else{
                execBG(1, true); // categories request
            }

            // A fresh YPCST request id is made only on a first launch; after recreation the saved
            // id is restored instead.
            logYPCSTPageView();
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        // The page view is skipped whenever isRecreating reports true, so it is not logged a
        // second time for the same screen.
        if(!isRecreating()){
            logADMSPageView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Toolbar toolbar = getActionBarToolbar();
        toolbar.setTitle(getString(R.string.menu_collections));
        // The tag marks which screen the toolbar reports on.
        toolbar.setTag(R.id.tag_reporting_screen, ToolbarLogScreen.FEATURE_COLLECTION_ACTIVITY);

        setupHeaderIcons();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // These two values are read back in onCreate when savedInstanceState is not null.
        outState.putInt("geoFilterIdx", m_geoFilterIdx);
        outState.putString("ypcstRequestId", m_ypcstRequestId);
    }

    @Override
    protected void onNewIntent( Intent intent ){
        super.onNewIntent(intent);
        // setupHeaderIcons and later code read extras from getIntent(), so the new intent has to
        // be stored first.
        setIntent(intent); // need to save the new intent (which is how we are called)

        setupHeaderIcons();

        // The session is cleared and the flags are reset before the reload, so old collections and
        // paging state are not shown while the new request runs.
        Data.featuredCollectionsSession().clearForCollections();
        reset();
        execBG(1, true); // categories request
        logYPCSTPageView(); // new ypcst request on newintent
    }

    private void reset(){
        // The other collection state is reset separately: clearForCollections in the session, and
        // task 3 for m_collections.
        m_geoFilterIdx = -1; // the location is not selected, will use current or national by default
        m_showNextPageSpinner = false;
        m_readyDownloadNextPage = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance(){
        // Hands the bitmap cache to the next instance, which picks it up in onCreate.
        return m_bitmapCache;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        Data.featuredCollectionsSession().removeListener(this);
        Data.appSession().removeListener(this);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_receiver);

        // Session data and cached bitmaps are dropped only when the activity is really closing; a
        // configuration change keeps them for the next instance.
        if(isFinishing()){
            Data.featuredCollectionsSession().clearForCollections();
            if(m_bitmapCache != null){
                m_bitmapCache.clear();
                m_bitmapCache = null;
            }
        }
    }

    /**
     * Example: a width of 1080 px with padding 12 px and a minimum item of 468 px gives
     * (1080-12)/(468+12) = 2 columns and 1068 % 480 = 108 px left over. Each column grows by 54 px
     * to 522, and the item width becomes 522-12 = 510 px.
     */
    private void calculateGridColumnsAndVerticalPadding(){
        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        int padding = ViewUtil.convertDp(MIN_PADDING, this);
        int minItemSize = ViewUtil.convertDp(MIN_ITEM_SIZE, this);

        m_gridColumns = (screenWidth - padding) / (minItemSize + padding);
        int extraSpace = (screenWidth - padding) % (minItemSize + padding);
        // The leftover width is spread evenly over the columns, so the items fill the row instead
        // of leaving a gap at its right edge.
        minItemSize += extraSpace / m_gridColumns;

        m_padding = padding;
        m_itemWidth = minItemSize - padding;
    }

    /**
     * Show the back arrow in the toolbar if requested by the intent
     */
    private void setupHeaderIcons(){
        boolean backEnabled = getIntent().getBooleanExtra("isBackEnabled", false);
        if(backEnabled){
            enableToolbarBackButton();
        }
    }

    /**
     * Sync current geo selection TextView. *MUST* be run only on UI.
     */
    private void setupFilter(){
        // The text comes from getGeoDisplay, which is null while no filter is chosen (index -1);
        // the filter bar is made visible every time this runs.
        CharSequence filterText = UIUtil.formatFeaturedCollectionsFilteredBy( getGeoDisplay() );
        TextView geoToShow = (TextView)findViewById(R.id.tv_filtered_location);
        geoToShow.setText(filterText);
        findViewById(R.id.fr_header).setVisibility(View.VISIBLE);
    }

    private String getGeoDisplay(){
        CollectionsFilter categoryFilters[] = Data.featuredCollectionsSession().getCategoryFilters();
        String displayStr = null;
        // Example: index 0 gives "National", and index 3 with four or more filters gives that
        // filter's "city, state". Index -1 or an index out of range returns null.
        if(m_geoFilterIdx == 0)
            displayStr = "National";
        else if (categoryFilters != null && m_geoFilterIdx > 0 && m_geoFilterIdx < categoryFilters.length)
            displayStr = String.format("%s, %s", categoryFilters[m_geoFilterIdx].city, categoryFilters[m_geoFilterIdx].state) ;
        return displayStr;
    }

    private void moveFilterToListHeader(){
        View filterView = findViewById(R.id.fr_header);
        // The bar is taken out of its layout parent because a view can have only one parent before
        // it is added as a list header.
        ViewUtil.removeFromParent(filterView);

        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(0, 0);
        lp.width = AbsListView.LayoutParams.MATCH_PARENT;
        // List headers need AbsListView.LayoutParams; the bar spans the full width and is 40 dp
        // tall.
        lp.height = ViewUtil.convertDp( 40, this );

        filterView.setLayoutParams(lp);

        ListView lvCategories = (ListView)findViewById(R.id.lv_collections);
        lvCategories.addHeaderView(filterView);
    }

    /**
     * Handle background task requests.
     * @param taskType type identifier
     * @param args arguments passed to task
     */
    @Override
    public void runTask(int taskType, Object... args){
        // Ids 0 to 3 are handled here, and any other id goes to the superclass.
        switch(taskType){
            case 0: // categories spinner
                runTaskCategoriesSpinner(args);
                break;
            case 1: // categories request
                runTaskCategoriesRequest(args);
                break;
            case 2: // categories page
                runTaskCategoriesPage(args);
                break;
            case 3: // categories update
                runTaskCategoriesUpdate(args);
                break;
            default:
                super.runTask(taskType, args);
                break;
        }
    }


    /**
     * Show or hide the loading spinner
     */
    private void runTaskCategoriesSpinner(Object... args){
        // args[0] must be a Boolean: true shows the top spinner and false removes it from the
        // layout.
        int raw = (Boolean)args[0]? View.VISIBLE: View.GONE;
        View topSpinner = findViewById(R.id.fr_spinner);
        topSpinner.setVisibility(raw);
    }

    /**
     * Request for categories and set to session
     *
     * @param args args parameter is boolean flag - if we need to log impression for the request
     */
    private void runTaskCategoriesRequest(Object... args){
        FeaturedCollection categories[] = null;
        int totalCategories = 0;

        boolean needToLogImpression = false;
        // With no arguments, as when called from onSessionChanged or the filter result, no
        // impression is logged.
        if(args.length > 0)
            needToLogImpression = (Boolean)args[0];

        try {
            // Task 0 shows the spinner, and task 3 hides it after the session update.
            execUI(0, true); // categories spinner

            FeaturedCollectionsFeaturedpageTask task = new FeaturedCollectionsFeaturedpageTask(this);
            task.setPageId(m_ypcstPageId);
            // The first page is always offset 0 with a limit of 20.
            task.setLimit(20);
            task.setOffset(0);

            setFCDownloadLoctaion( task );

            JSONObject jRoot = task.execute();
            // A missing total_count gives 0 through optInt, while a missing collections array
            // makes getJSONArray throw into the catch below.
            totalCategories = jRoot.optInt("total_count");

            JSONArray jCategories = jRoot.getJSONArray("collections");

            categories = FeaturedCollection.parseArray( jCategories );

            if(needToLogImpression){
                logYPCSTImpression(categories);
            }
        }
        catch( Exception ex ){
            ex.printStackTrace();
        }
        finally {
            // The finally block stores a value even on failure. A failed request leaves total 0
            // and null categories, so the update shows an empty grid with paging off, because 0 <
            // 0 is false.
            Data.featuredCollectionsSession().getTotalCollections(totalCategories);
            Data.featuredCollectionsSession().setCategories(categories);
        }
    }

    /**
     * Request for categories page and set to session
     *
     * @param args unused
     */
    private void runTaskCategoriesPage(Object... args){
        FeaturedCollection categories[] = null;

        try {
            FeaturedCollectionsFeaturedpageTask task = new FeaturedCollectionsFeaturedpageTask( this );
            task.setPageId(m_ypcstPageId);
            task.setLimit(20);
            // The offset is the number already loaded; for example, after 20 items the next
            // request asks for items 20 to 39.
            task.setOffset(m_collections == null? 0: m_collections.length);

            setFCDownloadLoctaion(task);

            JSONObject jRoot = task.execute();

            JSONArray jCategories = jRoot.getJSONArray( "collections" );

            categories = FeaturedCollection.parseArray(jCategories);
        }
        catch( Exception ex ){
            ex.printStackTrace();
        }
        finally {
            // Existing items come first, then the new page; for example, 20 + 20 gives 40. If the
            // request failed, categories is null and the merged array holds just the existing
            // items.
            FeaturedCollection merged[] =
                    new FeaturedCollection[(m_collections == null? 0 : m_collections.length) + (categories != null? categories.length : 0)];

            int nMerged = 0;

            if(m_collections != null){
                for(int i = 0; i < m_collections.length; i++)
                    merged[nMerged++] = m_collections[i];
            }

            if(categories != null){
                for(int i = 0; i < categories.length; i++)
                    merged[nMerged++] = categories[i];
            }

            Data.featuredCollectionsSession().setCategories(merged);
        }
    }

    /**
     * Filter precedence is: the chosen filter index when it is in range, then the device's current
     * location, then national.
     */
    private void setFCDownloadLoctaion(FeaturedCollectionsFeaturedpageTask task){
        CollectionsFilter filters[] = Data.featuredCollectionsSession().getCategoryFilters();
        // select current location by default
        if(filters != null && m_geoFilterIdx >= 0 && m_geoFilterIdx < filters.length)
            task.setLocation(m_geoFilterIdx, filters);
        else {
            Location currentLocation = Data.appSession().getLocation();
            if(currentLocation != null)
                task.setLocation( currentLocation );
            else {
                task.setNationalLocation();
            }
        }
    }

    /**
     * Runs task 3 from the session's data; setupFilter is called here, and its comment says it
     * must run on the UI.
     */
    private void runTaskCategoriesUpdate(Object... args){
        // hide spinner
        findViewById(R.id.fr_spinner).setVisibility(View.GONE);

        m_collections = Data.featuredCollectionsSession().getCategories();
        setupFilter();
        int totalCount = Data.featuredCollectionsSession().getTotalCollections();

        // Example: 40 loaded of a total of 45 turns the spinner cell and paging on; 45 of 45 turns
        // both off. A null array counts as 0.
        m_showNextPageSpinner = ( m_collections == null? 0 : m_collections.length) < totalCount;
        m_readyDownloadNextPage = m_showNextPageSpinner;

        // m_observer is null until the ListView registers itself, so early updates only invalidate
        // the list.
        if(m_observer != null)
            m_observer.onChanged();

        listView.invalidate();
    }


    @Override
    public void onSessionChanged( Session session, String key ){
        // getting initial location or changing location by other views
        if(session instanceof AppSession &&
                (AppSession.LOCATION.equals(key) || AppSession.LOCATION_INVALID.equals(key))){
            // The listener is removed after the first location event, so later location changes do
            // not reload this screen.
            session.removeListener(this);
            m_showNextPageSpinner = false;
            m_readyDownloadNextPage = false;
            // Any next-page fetch is stopped first, because a page for the old location must not
            // be appended to the new results.
            execBG(1); // categories request
        }

        // Only the session's "categories" key triggers the grid rebuild.
        if(session instanceof FeaturedCollectionsSession && "categories".equals(key)){
            execUI(3); // categories update
        }
    }

    @Override
    public void onClick( View v ){
        // Spinner cells get id 0 in getViewGridRow, so clicks on them match neither case and are
        // ignored.
        switch(v.getId()){
            case R.id.iv_collection:    onClickCategory(v); break;
            case R.id.fr_header:          onClickFilter(v);       break;
        }
    }

    @Override
    public void onBackPressed(){
        // Back presses are logged to both analytics channels under the same link code.
        Bundle adms = new Bundle();
        adms.putString("prop6", "338");
        adms.putString("eVar6", "338");
        adms.putString("prop8", m_pageName);
        adms.putString("eVar8", m_pageName);
        Log.admsClick(this, adms);
        m_ypcst.linkClick("338");

        super.onBackPressed();
    }

    @Override
    public void onMenuOpened(boolean opened){
        super.onMenuOpened(opened);

        if(opened)
            logOffCanvasMenuClick();
    }

    private void onClickFilter(View v){
        FCFilterIntent intent = new FCFilterIntent(this);
        // The current index is passed so the filter screen can show it; request code 1 is matched
        // in onActivityResult.
        intent.setSelected(m_geoFilterIdx);
        startActivityForResult(intent, 1);

        Bundle adms = new Bundle();
        adms.putString("prop6", "1839");
        adms.putString("eVar6", "1839");
        adms.putString("prop8", m_pageName);
        adms.putString("eVar8", m_pageName);
        Log.admsClick(this, adms);
        m_ypcst.linkClick("1839");
    }

    private void onClickCategory(View v){
        // The tag is the FeaturedCollection that getViewGridRow set on this cell.
        FeaturedCollection fc = (FeaturedCollection)v.getTag();

        FCBusinessesIntent intent = new FCBusinessesIntent(this);
        intent.setUniqueCollectionId(fc.uniqueId);
        intent.setTitle(fc.name);
        startActivity(intent);

        // prop18 is sent in the analytics only on click on a category
        String categoryName = fc.name.replaceAll("\\s+", "_").toLowerCase();

        // Log user click
        Bundle adms = new Bundle();
        adms.putString("prop6", "582");
        adms.putString("eVar6", "582");
        adms.putString("prop8", m_pageName);
        adms.putString("eVar8", m_pageName);
        adms.putString("prop18", categoryName);
        Log.admsClick(this, adms);
        m_ypcst.linkClick("582");
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode){
            case 1: // location filter
                // Request code 1 is the location filter started from onClickFilter; other request
                // codes are left to the superclass.
                onActivityResultFilter(resultCode, data);
                break;
        }
    }

    private void onActivityResultFilter(int resultCode, Intent data){
        if(resultCode == RESULT_OK){
            // A result without "selectedGeo" leaves the filter and the grid unchanged.
            if(data.hasExtra("selectedGeo")){
                m_geoFilterIdx = data.getIntExtra("selectedGeo", m_geoFilterIdx);
                setupFilter();
                m_showNextPageSpinner = false;
                m_readyDownloadNextPage = false;
                // The paging flags are cleared before the reload, and this reload runs without
                // impression logging.
                execBG(1); // categories request
            }
        }
    }

    /**
     * The grid list view adapter
     */
    @Override
    public int getCount(){
        // Rows, not collections: for example, 20 collections plus a spinner cell in 2 columns
        // gives (21 + 2 - 1) / 2 = 11 rows.
        int count = 0;
        if(m_collections == null || m_collections.length == 0)
            count = 0;
        else {
            int nCollectionsWithSpinner = m_collections.length + (m_showNextPageSpinner? 1: 0);
            count = (nCollectionsWithSpinner + m_gridColumns - 1) / m_gridColumns;
        }

        return count;
    }

    @Override
    public Object getItem(int position){
        // Clicks are handled by the cell views themselves, so the list never needs item objects or
        // ids.
        return null;
    }

    @Override
    public long getItemId(int position){
        return 0;
    }

    @Override
    public int getItemViewType(int position){
        return 0;
    }

    @Override
    public View getView(int position, View cachedView, ViewGroup parent){
        // getItemViewType always returns 0, so every row goes to getViewGridRow.
        View result = null;
        switch(getItemViewType(position)){
            case 0:
                result = getViewGridRow(position, cachedView, parent);
                break;
        }
        return result;
    }

    private View createSpacerView(){
        // Each spacer has weight 1 and zero width, so the free width in a row is split equally
        // among the spacers around the items.
        LinearLayout.LayoutParams spacierRowLp = new LinearLayout.LayoutParams(0, 0);
        spacierRowLp.weight = 1;
        View spacerView = new View(this);
        spacerView.setLayoutParams(spacierRowLp);
        return spacerView;
    }

    private ViewGroup createGridRow(){
        LinearLayout docksRow = new LinearLayout(this);
        // Turning off baseline alignment keeps the items top-aligned even when their text lines
        // differ.
        docksRow.setBaselineAligned(false);
        docksRow.setPadding(m_padding, m_padding, m_padding, m_padding);

        // spacers for flex size
        docksRow.addView(createSpacerView());

        for(int i = 0; i < m_gridColumns; ++i){
            FCGridItemBig item = new FCGridItemBig(this);
            item.setOnClickListener(LogClickListener.get(this));
            item.setImageWidth(m_itemWidth);
            docksRow.addView(item);

            // spacer
            docksRow.addView(createSpacerView());
        }

        return docksRow;
    }

    private View getViewGridRow(int position, View cachedView, ViewGroup parent){
        View result;
        // The spinner cell counts as one extra grid position after the last collection.
        int totalGridItems = m_collections.length + (m_showNextPageSpinner? 1: 0);
        int start = position * m_gridColumns;
        // Example: row 10 in 2 columns with 20 collections plus the spinner gives start 20 and end
        // min(22, 21) = 21.
        int end = Math.min(start + m_gridColumns, totalGridItems);

        // Only one view type exists, so any recycled view is a row from createGridRow with the
        // same child layout and can be filled again.
        ViewGroup row = (ViewGroup)cachedView;

        // create and config row
        if(row == null){
            row = createGridRow();
        }

        FeaturedCollection collection;
        FCGridItemBig item;
        int idx;
        int childIdx;

        // config dock items
        for(idx = start; idx < end; ++idx){
            // This maps a column to its child index, skipping spacers: column 0 is child 1 and
            // column 1 is child 3.
            childIdx = (idx - start) * 2 + 1;
            item = (FCGridItemBig)row.getChildAt(childIdx);
            item.setVisibility(View.VISIBLE);

            // The cell after the last collection shows the spinner. Its id is cleared, so onClick
            // ignores it even if a recycled cell still has a tag.
            if(m_showNextPageSpinner && idx >= m_collections.length){
                item.showSpinner(true);
                item.setId(0);
            }
            else {
                item.showSpinner(false);
                item.setId(R.id.iv_collection);

                collection = m_collections[idx];
                item.setText(collection.name, collection.count);
                item.setTag(collection);
                // Without an icon the image is set to resource 0; otherwise a recycled cell would
                // keep the previous collection's picture.
                if(collection.icon != null){
                    item.setImageUrl(collection.icon, m_bitmapCache);
                }
                else {
                    item.setImageResource(0);
                }

                ProfilePictureView fbPicView = (ProfilePictureView )item.findViewById(R.id.fb_icon);
                // The owner's profile picture is shown only for collections the user follows, and
                // it is hidden otherwise so recycled cells do not keep it.
                if(collection.amIFollowingCollection()){
                    fbPicView.setVisibility(View.VISIBLE);
                    fbPicView.setProfileId(collection.ownerFacebookUid);
                }
                else {
                    fbPicView.setVisibility(View.GONE);
                }
            }
        }

        // remove left items
        for(idx = end - start; idx < m_gridColumns; ++idx){
            childIdx = idx * 2 + 1;
            item = (FCGridItemBig)row.getChildAt(childIdx);
            // INVISIBLE keeps the cell's space, so the cells that remain stay aligned with the
            // columns of the full rows above.
            item.setVisibility(View.INVISIBLE); // it helps to do not reorder elements.
        }

        result = row;
        return result;
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public boolean isEmpty()
    {
        return getCount() == 0;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        // Only the latest observer is kept, and that is the one task 3 notifies.
        m_observer = observer;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        // The stored observer is cleared whichever observer is passed in.
        m_observer = null;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return true;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // totalItemCount includes the header and footer views. The request fires when the last
        // visible item reaches the end, and the flag is cleared so later scroll events do not
        // queue more pages until task 3 sets it again.
        if(m_readyDownloadNextPage && totalItemCount > 0 && (firstVisibleItem + visibleItemCount) >= totalItemCount){
            execBG(2); // categories page
            m_readyDownloadNextPage = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }

    /**
     * Registered in onCreate and unregistered in onDestroy through LocalBroadcastManager, so it
     * only sees broadcasts sent inside this app.
     */
    private class CollectionBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if("com.pelnonix.android.FEATURED_COLLECTION_CHANGED".equals(action)){
                onCollectionChangeReceived(context, intent);
            }
        }
    }

    private void onCollectionChangeReceived(Context context, Intent intent)
    {
        // Nothing happens before the first load or when the broadcast carries no collection.
        FeaturedCollection collection = intent.getParcelableExtra("collection");
        if(m_collections == null || collection == null){
            return;
        }

        boolean found = false;
        for(int i = 0; i < m_collections.length; ++i){
            // Matching is by uniqueId, and only the first match is replaced.
            if(collection.uniqueId.equals(m_collections[i].uniqueId)){
                m_collections[i] = collection;
                found = true;
                break;
            }
        }

        if(found){
            // The array with the updated entry is stored back in the session; a collection that is
            // not shown is ignored.
            Data.featuredCollectionsSession().setCategories(m_collections);
        }
    }

    private void logADMSPageView(){
        Bundle adms = new Bundle();
        adms.putString("pageName", m_pageName);
        String geo = getGeoDisplay();
        // prop62 is sent only when a filter is chosen, because getGeoDisplay returns null for
        // index -1.
        if(geo != null)
            adms.putString("prop62", geo);
        Log.admsPageView(this, adms);
    }

    private void logYPCSTPageView(){
        // Each new page view gets a new random id, and the id is saved in the instance state so it
        // survives recreation.
        m_ypcstRequestId = java.util.UUID.randomUUID().toString();
        m_ypcst.setRequestId( m_ypcstRequestId );
        m_ypcst.request(m_ypcstPageId);
    }

    private void logYPCSTImpression(FeaturedCollection collections[]){
        Bundle extras = new Bundle();
        // Called only from task 1 when its impression flag is true, with an empty extras bundle.
        m_ypcst.impression(collections, extras);
    }

    private void logOffCanvasMenuClick(){
        // ADMS
        Bundle admsExtras = new Bundle();
        // The side menu click goes to both channels under link code 395 when the menu opens.
        admsExtras.putString("prop6", "395");
        admsExtras.putString("eVar6", "395");
        admsExtras.putString("prop8", m_pageName);
        admsExtras.putString("eVar8", m_pageName);
        Log.admsClick(this, admsExtras);

        // YPCST
        Bundle extras = new Bundle();
        extras.putString("linkType", "395");
        Log.ypcstClick( this, extras );
    }


}
