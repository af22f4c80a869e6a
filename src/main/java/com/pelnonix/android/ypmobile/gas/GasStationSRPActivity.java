/*
 * Shows a paged list of nearby gas stations for one fuel grade, ten rows at a time. Results come
 * from an application-wide cache or from a location search. When a location fix arrives,
 * GasStationRequestManager is asked for stations, and its callbacks store the results in that
 * cache and rebuild the page. A page is the half-open window m_firstVisible to m_maxVisible over
 * the filtered station list. Each paging action, the grade dialog and an incoming intent moves
 * that window and then refreshes GasSrpListAdapter. On first launch, two cloudtip popups are
 * scaled into view behind a click-to-dismiss cover.
 */
package com.pelnonix.android.ypmobile.gas;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.BrowseCategories;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.SearchActivity;
import com.pelnonix.android.ypmobile.YPActivity;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.YPListingActivity;
import com.pelnonix.android.ypmobile.YPMMapActivity;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.ui.BottomTabBar;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own listener for search callbacks, location fixes, row clicks, grade-dialog
 * dismissal and every button click, so all that state lives in its fields.
 */
public class GasStationSRPActivity extends YPActivity 
								   implements GasStationRequestManager.ResponseHandler, com.pelnonix.android.ypmobile.geolocation.YPLocationListener,
	    		  							  AdapterView.OnItemClickListener,
	    		  							  DialogInterface.OnDismissListener,
	    		  							  View.OnClickListener {
	
	/**
	 * Page size, used both for the window width and for the "Next n" button label.
	 */
	public static final int NUM_ITEMS_PER_PAGE = 10;
	public static final String SEARCH_TYPE = "search_type";
	
	/**
	 * RecordKeeper key whose stored value, defaulting to true, decides whether the
	 * first-experience popups are shown.
	 */
	private final String GAS_SERP_FIRST_LAUNCH = "gas_serp_first_launch";
	
	private YPCST ypcst;
	private YPLocation m_location;
	private String m_what = null;
	/**
	 * Only forwarded to the map screen as its "sort" extra.
	 */
	private String m_sort = "distance";
	private GasStationResults m_stationResults;
	
	/**
	 * Kept so the anonymous runnables and click handlers can pass the activity as a listener or
	 * context.
	 */
	private GasStationSRPActivity m_activity;
	private GasSrpListAdapter  m_adapter;
	private ListView m_srpListView;
	/**
	 * Start index of the visible page within getFilteredStations(), inclusive.
	 */
	private int m_firstVisible = 0;
	/**
	 * End index of the visible page, exclusive, and never above the list size once clamped; the
	 * adapter shows m_maxVisible - m_firstVisible rows.
	 */
	private int m_maxVisible = 0;

	private Handler m_handler;
	private GasStationDetails.GasTypes m_gasType;
	private GasGradeDialog m_gasDialog = null;
	private ProgressDialog m_progDialog = null;
    private Button m_moreButton;
    private Button m_nextButton;
    private Button m_prevButton;
    private TextView m_moreText;
    private LinearLayout m_footer;
    private BottomTabBar m_pBottomTabBar;
    /**
     * Milliseconds the progress dialog stays up after a grade change.
     */
    public final static int GRADE_CHANGE_DELAY = 1500;
    /**
     * Non-null only while a grade-change delay is pending; cleanupGradeChangeTimer uses that to
     * tell whether it owns the progress dialog.
     */
    private Timer m_timerFakeGradeDelay = null;
    
    /**
     * Resets the window to the first page of the current grade and sets the footer controls to
     * match. It does not refresh the adapter, so callers do that afterwards.
     */
    private void setupGasListView() {

    	List<GasStationDetails> list = null;
    	// An empty filtered list is handled like missing results, so both cases give an empty
    	// window and a hidden list.
    	if (m_stationResults != null) {
	    	list = getFilteredStations();
	    	if (list.size() <= 0)
	    	{
	    		list = null;
	    	}
    	}
    	if (list == null) {
    		m_firstVisible = 0;
    		m_maxVisible = 0;
    		m_srpListView.setVisibility(View.GONE);
    	} else {	
    		
    		m_prevButton.setVisibility(View.GONE);
    		m_nextButton.setVisibility(View.GONE);
    		m_moreText.setVisibility(View.VISIBLE);
    
    		// With 23 stations the window becomes 0..10 and More is shown; with 7 it becomes 0..7
    		// and More is hidden.
    		if (list.size() > NUM_ITEMS_PER_PAGE) {
    			
    			m_firstVisible = 0;
    			m_maxVisible = NUM_ITEMS_PER_PAGE;
    			m_moreButton.setVisibility(View.VISIBLE);
    		} else {
    			
    			m_firstVisible = 0;
    			m_maxVisible = list.size();
    			m_moreButton.setVisibility(View.GONE);
    		}
			
    		// Shown one-based: the 23-station case reads "Results 1 - 10 of 23".
    		m_moreText.setText("Results " + (m_firstVisible + 1) + 
					" - " + m_maxVisible + " of " + list.size());
    		
    		m_srpListView.setVisibility(View.VISIBLE);
    		Spanned legend = Html.fromHtml("<b>Best:</b> top 20%, <b>Good:</b> top 50% of max 40 near-by gas stations");
    		((TextView)m_footer.findViewById(R.id.gas_srp_list_legend)).setText(legend);
    		
    	}
    }

    /**
     * Turns an age in seconds into the largest whole unit with a singular or plural label. Ages
     * over one week (604800 s) give an empty string, which getView uses to hide the time text.
     */
    static public String getElapsedTimeString(long elapseSec) {
		StringBuilder elapseText = new StringBuilder();
		NumberFormat nf = DecimalFormat.getInstance();            	
		
		long count;
		
		// anything older than one week is left without text
		if (elapseSec <= 86400 * 7) {
			// Integer division drops the remainder, so 7200 gives "2 hrs ago" and 5399 gives "1 hr
			// ago".
			if (elapseSec >= 86400) {
				count = elapseSec / 86400;
				elapseText.append(nf.format(count));
				if (count > 1)
					elapseText.append(" days ago");
				else
					elapseText.append(" day ago");
				
			} else if (elapseSec >= 3600) {
				
				count = elapseSec / 3600;
				elapseText.append(nf.format(count));
				if (count > 1)
					elapseText.append(" hrs ago");
				else
					elapseText.append(" hr ago");

			} else if (elapseSec >= 60) {
				
				count = elapseSec / 60;
				elapseText.append(nf.format(count));
				if (count > 1)
					elapseText.append(" mins ago");
				else
					elapseText.append(" min ago");

			} else {
				
				// Values of 0 or 1 take the singular label ("0 sec ago"). A negative age, such as
				// a price dated in the future, also lands here.
				count = elapseSec;
				elapseText.append(nf.format(count));
				if (count > 1)
					elapseText.append(" secs ago");
				else
					elapseText.append(" sec ago");
			}
		}
		
		return elapseText.toString();
		
	}
    
	/**
	 * Picks the station list cached for m_gasType, with Unleaded also used for any unlisted grade.
	 * m_stationResults must be non-null, which every caller checks first.
	 */
	public List<GasStationDetails> getFilteredStations() {
		
		List<GasStationDetails> list;
		switch (m_gasType) {
			case Diesel:
				list = m_stationResults.m_dieselStations;
				break;
			case Premium:
				list = m_stationResults.m_premiumStations;
				break;
			case Midgrade:
				list = m_stationResults.m_midgradeStations;
				break;
			case Unleaded:
			default:
				list = m_stationResults.m_unleadedStations;
				break;
		}
		
		return list;
	}
	
    /**
     * Sets up the grade, header controls, list and footer, then shows any cached results at once.
     * A network search waits for the location fix requested in onResume.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_activity = this;
		m_adapter = new GasSrpListAdapter(this);		
		setContentView(R.layout.gas_srp_list);
		
        m_handler = new Handler();

        boolean bSearchDiesel = false;
        
        Intent intent = getIntent();
        // Without a "what" extra the title falls back to "Gas Prices" and diesel detection is
        // skipped.
        m_what = intent.getStringExtra("what");
        if(m_what!=null && m_what.length()>0){
            bSearchDiesel = BrowseCategories.isDieselSearch(m_what);
        }
        else{
            m_what = "Gas Prices";
        }
        
        // The grade extra is an ordinal into GasTypes, defaulting to the stored grade; a diesel
        // search then overrides whatever grade was chosen.
        int def = RecordKeeper.getInstance().getGasGrade(false);
        int gasGrade = intent.getIntExtra("gasgrade", def);
        m_gasType = GasStationDetails.GasTypes.values()[gasGrade];
        
        if(bSearchDiesel){
        	m_gasType = GasStationDetails.GasTypes.Diesel;
        }
        
        findViewById(R.id.id_headerbar_ypicon).setOnClickListener(this);
        
        // setup filter button
        findViewById(R.id.serp_headerbar_filter).setOnClickListener(this);
        TextView txt_button_title = (TextView)findViewById(R.id.serp_headerbar_title_filter);
		txt_button_title.setVisibility(View.VISIBLE);
		txt_button_title.setText("Grade: " + GasGradeDialog.getGasGradeButtonLabel(m_gasType));
        findViewById(R.id.serp_headerbar_map).setOnClickListener(this);
        
        m_pBottomTabBar = (BottomTabBar) findViewById(R.id.bottom_nav_bar);
		m_pBottomTabBar.createTabs(this);
        
		
        // setup the list and its footer
        m_srpListView = (ListView)findViewById(R.id.gas_list_view);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer carries the More/Prev/Next buttons and the legend, and it is appended after
        // the last station row.
        m_footer = (LinearLayout)inflater.inflate(R.layout.gas_srp_list_footer, null);
        // Added before setAdapter, as older ListView versions require for footers.
        m_srpListView.addFooterView(m_footer);

        // setup the more button
        m_moreButton = (Button)m_footer.findViewById(R.id.gas_srp_list_more_button);
        m_moreButton.setOnClickListener(this);

        // setup the prev button
        m_prevButton = (Button)m_footer.findViewById(R.id.gas_srp_list_prev_button);
        m_prevButton.setOnClickListener(this);

        // setup the next button
        m_nextButton = (Button)m_footer.findViewById(R.id.gas_srp_list_next_button);
        m_nextButton.setOnClickListener(this);

        // setup the more text
        m_moreText = (TextView)findViewById(R.id.gas_srp_list_more_text);
        
        // setup the main list
        m_srpListView.setAdapter(m_adapter);
        m_srpListView.setClickable(true);
        m_srpListView.setOnItemClickListener(this);
        
        YPApplication application = YPApplication.getApplication();
        // Results cached by an earlier search in this process let the page appear before a new
        // location fix arrives.
        m_stationResults = YPApplication.m_gasStations;
        
        // last bit of the call.  If have results, set up the page
        setupGasListView();
        
        m_footer.setVisibility(View.VISIBLE);
		
	}
    
	/**
	 * Handles re-entry with a new grade or a start station. Either one rebuilds the window, and a
	 * station_id reloads the cache and then jumps to the page starting at that index.
	 */
	protected void onNewIntent(Intent intent) {
		
		super.onNewIntent(intent);

		//Obtain gas grade.
		int newGasGrade = intent.getIntExtra("gasgrade", m_gasType.ordinal());
		// Only a real change of grade resets the page, so an intent carrying the current grade
		// keeps the present window.
		if (newGasGrade != m_gasType.ordinal()) {
			
			m_gasType = GasStationDetails.GasTypes.values()[newGasGrade];
			setupGasListView();
			
			// set filter text on the grade button.
			TextView txt_button_title = (TextView)findViewById(R.id.serp_headerbar_title_filter);
			txt_button_title.setText("Grade: " + GasGradeDialog.getGasGradeButtonLabel(m_gasType));
			
		}
		//Obtain station id, if one was passed along.
		int stationId = intent.getIntExtra("station_id", -1);
		// setupGasListView first resets to page one, and the block below then moves the window; an
		// index of 0 or one past the list keeps page one.
		if( stationId != -1){
	        YPApplication application = YPApplication.getApplication();
	        m_stationResults = YPApplication.m_gasStations;
	        setupGasListView();
	        if (m_stationResults != null) {
		    	List<GasStationDetails> list = getFilteredStations();
	
				//Show the page starting at that station.
				if (stationId > 0 && stationId < list.size()) {
					// With 23 stations and station_id 15 the window becomes 15..25, is clamped to
					// 15..23, hides Next and reads "Results 16 - 23 of 23".
					m_firstVisible = stationId;
					m_maxVisible = m_firstVisible + NUM_ITEMS_PER_PAGE;
					if (m_maxVisible > list.size()) {
			    		m_maxVisible = list.size();
			    	}
					// More is only offered from page one, so any other start shows Prev instead.
					m_moreButton.setVisibility(View.GONE);
					m_prevButton.setVisibility(View.VISIBLE);
					int stationsRemaining = list.size() - m_maxVisible;
					m_nextButton.setVisibility(stationsRemaining > 0 ? View.VISIBLE : View.GONE);
					m_nextButton.setText("Next " + Math.min(stationsRemaining, NUM_ITEMS_PER_PAGE));
					m_moreText.setText("Results " + (m_firstVisible + 1) + 
							" - " + m_maxVisible + " of " + list.size());
				}
	        }
		}
		m_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Logs a page view each time the screen comes forward and asks for a location. The search
	 * itself starts in onLocationObtained.
	 */
	protected void onResume() {
		
		super.onResume();
		
		ypcst = new YPCST();
		ypcst.sendRequest("645");
		// Omniture page view tracking
		HashMap<String, String> omniParams = new HashMap<String, String>();
		omniParams.put("pageName", "search_results_gas_prices");
		omniParams.put("eVar17", "search_results_gas_prices");
		YPApplication application = (YPApplication) YPApplication.getApplication();
		application.getOmniLogger().track(omniParams);
				
        // if we get the YPLocation, it will do the query.
        ((YPApplication)getApplication()).requestYPLocation(this, this);
		
	}
	
    /**
     * Stopping the grade-change timer here means its delayed dismissal never runs after the
     * activity leaves the foreground.
     */
    @Override
 	protected void onPause() {
    	cleanupGradeChangeTimer();
 		super.onPause();
 	}    

	/**
	 * The popups are positioned from screen size and orientation, so they are placed again only
	 * while the cover, and so the popups, are showing.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
	
		super.onConfigurationChanged(newConfig);
		if (findViewById(R.id.gas_srp_popup_cover).getVisibility() == View.VISIBLE) {
			positionGradePopup();
			positionRankPopup();
		}
		
	}
	    
    /**
     * Sends a location search when there are no results or the caller forces one. The progress
     * dialog stays up until a ResponseHandler callback closes it. Otherwise it reuses the cache,
     * showing the popups or an error alert.
     */
    private void doSearchIfNeeded(boolean bForcedSearch) {
		
		if (m_stationResults == null || bForcedSearch == true) {

	    	
	        // Uses the current grade and a fixed 50.0 radius. The reply arrives later through
	        // onLatLongRadiusSortedResults or onError, not as a return value.
	        GasStationRequestManager.getInstance().getLatLongRadiusSorted(
	    						this, this, m_location.getLatitude(), 
	    						         m_location.getLongitude(), 
	    						         50.0, // search radius
	    						         m_gasType);
	        
	        __showProgDialog();
	    	
	    } else {

	    	List<GasStationDetails> list = getFilteredStations();
	    	if (list.size() > 0) {

	    		showFirstExperiencePopupIfNeeded();
	    		m_adapter.notifyDataSetChanged();
	    	} else {
	    		// no results
	    		__showErrorAlert("No search results for " + m_what + 
						" near " + m_location.getAddress() + 
						". Please try another search.");
	    	}
	    }
	}

  @Override
  public void onLocationObtained(YPLocation location) {
        
	// Only a first fix or a change in latitude or longitude starts a search; a repeated identical
	// fix does nothing.
	if (location != null && (m_location == null
        	|| (m_location.getLatitude() != location.getLatitude()) 
       	    || (m_location.getLongitude() != location.getLongitude()))) {
        	
        m_location = location;
        doSearchIfNeeded(true);
    }
  }
    
    /**
     * Both popups are posted after the flag is read once. The 500 ms grade tip then clears the
     * flag, but the 1000 ms rank tip still shows on the same first launch.
     */
    private void showFirstExperiencePopupIfNeeded() {
    	
    	if (m_stationResults != null) {
	    	boolean bFirstLaunch = RecordKeeper.getInstance().getBoolean(GAS_SERP_FIRST_LAUNCH, true);
	    	if (bFirstLaunch) {
	    		
	    		// pop the grade button cloudtip
	    		View gradeView = findViewById(R.id.serp_headerbar_title_filter);
	    		delayShowPopup(gradeView, R.id.gas_firstexp_grade, 500);

	    		// pop the rank cloudtip
	    		delayShowPopup(null, R.id.gas_firstexp_rank, 1000);
	    		
	    	}
    	}
    }
    
    /**
     * Places the grade tip 50 px from the left and just above the grade button. With the button
     * top at 100 and a height of 40, the top margin is 52.
     */
    private void positionGradePopup() {
    	
    	int[] topLeftPos = new int[2];
		View gradeButton = findViewById(R.id.serp_headerbar_title_filter);
		gradeButton.getLocationOnScreen(topLeftPos);
		View gradeView = findViewById(R.id.gas_firstexp_grade);
		RelativeLayout.LayoutParams gParams = (RelativeLayout.LayoutParams) gradeView.getLayoutParams();
		gParams.leftMargin = 50;
		// getLocationOnScreen gives screen coordinates, so the margin also takes in the status and
		// header bar offsets.
		gParams.topMargin = topLeftPos[1] - gradeButton.getHeight() - 8;
		gradeView.setLayoutParams(gParams);
    	
    }
    
    /**
     * Places the rank tip 290 px in from the right edge at a fixed height per orientation. On a
     * 480-wide portrait display that is left 190, top 258.
     */
    private void positionRankPopup() {
    	
    	Display display = getWindowManager().getDefaultDisplay();
	    Configuration config = this.getResources().getConfiguration();
	    
	    View rankView = findViewById(R.id.gas_firstexp_rank);
		RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) rankView.getLayoutParams();
		rParams.leftMargin = display.getWidth() - 290;
		rParams.topMargin = (config.orientation == Configuration.ORIENTATION_LANDSCAPE) ? 148 : 258;
		rankView.setLayoutParams(rParams);
    	
    }
    
    /**
     * Posts a runnable that shows the cover and the chosen popup after the delay, then zooms the
     * popup in. A null anchor selects rank-popup positioning and any other anchor selects
     * grade-popup positioning.
     */
    private void delayShowPopup(final View anchorView, final int popupViewId, int nDelayMilliseconds) {
    	
    	Runnable firstexperience_popup = new Runnable() {
        	
            public void run() {

            	// if we're in the process of finishing, better pass on doing the zoom.
            	if (!isFinishing()) {
            		
            		// The cover takes clicks so that a tap anywhere closes the popups in onClick.
            		View v = findViewById(R.id.gas_srp_popup_cover);
            		v.setVisibility(View.VISIBLE);
            		v.setOnClickListener(m_activity);
            		
            		// show the popup itself
            		v = findViewById(popupViewId);
            		v.setVisibility(View.VISIBLE);
            		
            		int nPivotX;
            		int nPivotY;
            		
            		// The pivot is in the popup's own coordinates. In portrait the rank tip pivots
            		// at (leftMargin, 258 / 2 - 20 = 109).
            		if (anchorView == null) {
            			positionRankPopup();
            			RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
            			nPivotX = rParams.leftMargin;
            			nPivotY = rParams.topMargin / 2 - 20;
            		} else {
            			positionGradePopup();
            			nPivotX = anchorView.getWidth();
            			nPivotY = 30;
            		}
            		
    	    		// Scales from nothing to full size around the pivot over 500 ms.
    	    		Animation zoom_in = new ScaleAnimation(0f, 1f, 0f, 1f, nPivotX, nPivotY);
    	    		zoom_in.setDuration(500);
    	    		
    	    		v.startAnimation(zoom_in);
    	    		
    	    		// The flag is cleared only once a popup is really shown, so finishing before
    	    		// the delay leaves the tips for the next launch.
    	    		RecordKeeper.getInstance().store(GAS_SERP_FIRST_LAUNCH, false);
            		
            	}
            }

        };
        
    	m_handler.postDelayed(firstexperience_popup, nDelayMilliseconds);
    }

	/**
	 * Search failure: the adapter is refreshed with the unchanged window, the progress dialog
	 * closes and a blocking alert names the search term and address.
	 */
	public void onError() {
		
		m_adapter.notifyDataSetChanged();

		__dismissProgDialog();
		
		__showErrorAlert("No search results for " + m_what + 
						" near " + m_location.getAddress() + 
						". Please try another search.");

	}

	/**
	 * Same handling as onLatLongRadiusSortedResults for a search by city and state.
	 */
	public void onCityStateSortedResults(GasStationResults results) {

		// cache query result here.
		
		m_stationResults = results;
        YPApplication application = YPApplication.getApplication();
        // Storing results in the application-wide field lets a later onCreate or onNewIntent show
        // them without a new search.
        YPApplication.m_gasStations = m_stationResults;
        
    	// last bit of the call.  If have results, set up the page
        setupGasListView();
		
		// The page is set up before the dialog closes and the adapter refreshes, so the refresh
		// already sees the new window size.
		__dismissProgDialog();

		m_adapter.notifyDataSetChanged();
		
		List<GasStationDetails> list = getFilteredStations();
    	if (list.size() > 0) {
    		showFirstExperiencePopupIfNeeded();
    	} else {
    		// no results
    		__showErrorAlert("No search results for " + m_what + 
					" near " + m_location.getAddress() + 
					". Please try another search.");
    	}
		
	}

	/**
	 * Stores the location-search results in the activity and the application cache, shows page
	 * one, and then shows either the popups or a no-results alert.
	 */
	public void onLatLongRadiusSortedResults(GasStationResults results) {

		// cache query result here.
		m_stationResults = results;
        YPApplication application = YPApplication.getApplication();
        YPApplication.m_gasStations = m_stationResults;
        
    	// last bit of the call.  If have results, set up the page
        setupGasListView();
		
		__dismissProgDialog();

		m_adapter.notifyDataSetChanged();
		
    	List<GasStationDetails> list = getFilteredStations();
    	if (list.size() > 0) {
    		showFirstExperiencePopupIfNeeded();
    	} else {
    		// no results
    		__showErrorAlert("No search results for " + m_what + 
					" near " + m_location.getAddress() + 
					". Please try another search.");
    	}
    	
	}

	/**
	 * Opens the detail screen for the tapped station and logs the tap with a BEST, GOOD or empty
	 * rank.
	 */
	public void onItemClick(AdapterView<?> adapterView, 
				            View v, 
				            int position, 
				            long id) {
		
		// Keeps row positions inside the page; the footer sits at position getCount() and is
		// ignored here.
		if (m_stationResults != null && position < m_adapter.getCount()) {
			
			List<GasStationDetails> list = getFilteredStations();
	    	// Adapter positions are page-relative, so the absolute index is m_firstVisible +
	    	// position; row 3 on the 10..20 page is station 13.
	    	GasStationDetails station = list.get(m_firstVisible + position);
	    	// Omniture click tracking
			HashMap<String, String> omniParams = new HashMap<String, String>();
			omniParams.put("prop6", "1805");
			omniParams.put("prop8", "search_results_gas_prices");
			omniParams.put("eVar6", "1805");
			omniParams.put("eVar8", "search_results_gas_prices");
			
			// Uses the same thresholds as getView: at or below the top price is BEST, at or below
			// the median is GOOD, and anything above gets no rank.
			String strRank = "";
			Double dPriceTop = m_stationResults.getTopPriceForGrade(m_gasType);
			Double dPriceMedian = m_stationResults.getMedianPriceForGrade(m_gasType);
			Double dPrice = station.getPriceForGrade(m_gasType);
			if (dPrice <= dPriceTop) {
				strRank = "BEST";
			} else if (dPrice <= dPriceMedian) {
				strRank = "GOOD";
			}

			// omniture activity : prop40, eVar40
			omniParams.put("prop40", strRank);
			omniParams.put("eVar40", strRank);
			YPApplication application = (YPApplication) YPApplication.getApplication();
			application.getOmniLogger().track(omniParams);
			ypcst.sendLinkClick("1805");
			
			// The detail screen gets the grade ordinal and the absolute index into the same
			// filtered list.
			Intent intent = new Intent(this, GasStationMIPActivity.class);
			intent.putExtra("gasgrade", m_gasType.ordinal());
			intent.putExtra("position", m_firstVisible + position);
			startActivity(intent);
		}
		
	}

	
	/**
	 * Acts only on the grade dialog and only when a new grade was chosen. The list is rebuilt from
	 * the cached results for that grade, with no new search, and the progress dialog is shown for
	 * GRADE_CHANGE_DELAY ms.
	 */
	public void onDismiss(DialogInterface dialog) {
		
		if (dialog == m_gasDialog) {
			
			// The dialog reference is cleared before use, so a later dismissal cannot be taken for
			// this one.
			GasStationDetails.GasTypes newType = m_gasDialog.m_gasType;
			m_gasDialog = null;
			
			// if the setting is different...
			if (newType != m_gasType) {
			
				m_gasType = newType;
				
				// save the changes.
				RecordKeeper.getInstance().saveGasGrade(m_gasType.ordinal(), false);
				
				setupGasListView();
				
				// set filter text on the grade button.
				TextView txt_button_title = (TextView)findViewById(R.id.serp_headerbar_title_filter);
				txt_button_title.setText("Grade: " + GasGradeDialog.getGasGradeButtonLabel(m_gasType));

				//Track Grade change.
				HashMap<String, String> omniParams = new HashMap<String, String>();
				omniParams.put("pageName", "search_results_gas_prices");
				omniParams.put("eVar17", "search_results_gas_prices");
				YPApplication application = (YPApplication) YPApplication.getApplication();
				application.getOmniLogger().track(omniParams);
				
				ypcst = new YPCST();
				ypcst.sendRequest("645");
				
				// fake progress for 1.5 sec
				__showProgDialog();
				// TimerTask runs on the timer's background thread, so the dismissal is posted back
				// to m_handler to touch the dialog on the UI thread.
				m_timerFakeGradeDelay = new Timer();
				m_timerFakeGradeDelay.schedule(new TimerTask() {

						public void run() {

							// the timer has expired
							m_handler.post(new Runnable() {
								public void run() {
									cleanupGradeChangeTimer();
								}
							});
						}

					}, 
					GRADE_CHANGE_DELAY);
								
				// Returning to the top shows the reset page one from its first row.
				m_adapter.notifyDataSetChanged();
				m_srpListView.setSelection(0);
				
			}
			
		}
		
	}
	
	/**
	 * Cancels a pending grade-change delay and closes the progress dialog. With no timer it does
	 * nothing, so a dialog opened by a network search is left alone.
	 */
	private void cleanupGradeChangeTimer() {
		
		if (m_timerFakeGradeDelay != null) {
			
			m_timerFakeGradeDelay.cancel();
			m_timerFakeGradeDelay.purge();
			m_timerFakeGradeDelay = null;
			__dismissProgDialog();
			
		}
		
	}
	
	/**
	 * Reuses one ProgressDialog instance and skips showing while the activity is finishing.
	 */
	private void __showProgDialog() {
		
		if (!isFinishing()) {
			
			if (m_progDialog == null) {
				
				m_progDialog = new ProgressDialog(this);
		    	m_progDialog.setIndeterminate(true);
		    	m_progDialog.setMessage(getString(R.string.throbber_msg));
				
			}
			
	    	m_progDialog.show();
	    	
		}
		
	}
	
	private void __dismissProgDialog() {
		
		// The instance is dropped only after it is dismissed, so a dialog created but not showing
		// is reused by the next __showProgDialog.
		if (m_progDialog != null && m_progDialog.isShowing()) {
			
	    	m_progDialog.dismiss();
	    	m_progDialog = null;
			
		}
		
	}

	/**
	 * Covers popup dismissal, paging, the grade filter, the map and the header icon. A paging
	 * click while there are no results matches no branch, so it falls to the last else and hides
	 * the list.
	 */
	public void onClick(View v) {

		if (v.getId() == R.id.gas_srp_popup_cover) {
			
			// throw away the popups
			findViewById(R.id.gas_firstexp_grade).setVisibility(View.GONE);
			findViewById(R.id.gas_firstexp_rank).setVisibility(View.GONE);
			findViewById(R.id.gas_srp_popup_cover).setVisibility(View.GONE);
			
		} else { // the rest is handling for clicks on the other controls
			
			boolean scrollTop = false;
			// More moves from page one to page two exactly like Next, and also hides itself. With
			// 23 stations it gives 10..20 and "Next 3".
			if (v.getId() == m_moreButton.getId() && m_stationResults != null) {
				
		    	List<GasStationDetails> list = getFilteredStations();
				m_firstVisible += NUM_ITEMS_PER_PAGE;
				m_maxVisible += NUM_ITEMS_PER_PAGE;
	    		m_moreText.setVisibility(View.VISIBLE);
	    		m_moreButton.setVisibility(View.GONE);
	    		
	    		// The last page is clamped to the list size; 20..30 over 23 stations becomes
	    		// 20..23 and Next is hidden.
	    		if (m_maxVisible >= list.size()) {
		    		m_maxVisible = list.size();
		    		m_nextButton.setVisibility(View.GONE);
					m_prevButton.setVisibility(View.VISIBLE);
	    		} else {
					m_prevButton.setVisibility(View.VISIBLE);
	    			m_nextButton.setVisibility(View.VISIBLE);
	    			int stationsRemaining = list.size() - m_maxVisible;
	    			if (stationsRemaining < NUM_ITEMS_PER_PAGE){
			    		m_nextButton.setText("Next " + stationsRemaining);
	    			}
	    			else{
			    		m_nextButton.setText("Next " + NUM_ITEMS_PER_PAGE);
	    			}
	    		}

	    		m_moreText.setText("Results " + (m_firstVisible + 1) + 
	    						   " - " + m_maxVisible + " of " + list.size());
	    		
	    		m_srpListView.setVisibility(View.VISIBLE);
	    		
	    		scrollTop = true;
	    		
			} else if (v.getId() == m_nextButton.getId() && m_stationResults != null) {
				
		    	// Next advances one page; with 23 stations, 10..20 goes to 20..23.
		    	List<GasStationDetails> list = getFilteredStations();
				m_firstVisible += NUM_ITEMS_PER_PAGE;
				m_maxVisible += NUM_ITEMS_PER_PAGE;
	    		m_moreText.setVisibility(View.VISIBLE);
    		
	    		if (m_maxVisible >= list.size()) {
		    		m_maxVisible = list.size();
		    		m_nextButton.setVisibility(View.GONE);
					m_prevButton.setVisibility(View.VISIBLE);
	    		} else {
	    			m_nextButton.setVisibility(View.VISIBLE);
	    			m_prevButton.setVisibility(View.VISIBLE);
	    			int stationsRemaining = list.size() - m_maxVisible;
	    			if (stationsRemaining < NUM_ITEMS_PER_PAGE){
			    		m_nextButton.setText("Next " + stationsRemaining);
	    			}
	    			else{
			    		m_nextButton.setText("Next " + NUM_ITEMS_PER_PAGE);
	    			}
	    		}
    		
	    		m_moreText.setText("Results " + (m_firstVisible + 1) + 
	    						   " - " + m_maxVisible + " of " + list.size());
	    		
	    		m_srpListView.setVisibility(View.VISIBLE);
	    		
	    		scrollTop = true;

			} else if (v.getId() == m_prevButton.getId() && m_stationResults != null) {
				
		    	List<GasStationDetails> list = getFilteredStations();
				// The end is recomputed from the start rather than decremented, because a clamped
				// last page such as 20..23 would otherwise step back to 10..13. A page that a new
				// intent started at a station such as 3 steps back to 0.
				m_firstVisible = Math.max(0, m_firstVisible - NUM_ITEMS_PER_PAGE);
				m_maxVisible = m_firstVisible + NUM_ITEMS_PER_PAGE;
	    		m_moreText.setVisibility(View.VISIBLE);
    		
	    		// Returning to page one restores the initial footer: More shown and Prev and Next
	    		// hidden.
	    		if (m_firstVisible == 0) {
		    		m_nextButton.setVisibility(View.GONE);
					m_prevButton.setVisibility(View.GONE);
	    			m_moreButton.setVisibility(View.VISIBLE);
	    		} else {
	    			m_nextButton.setVisibility(View.VISIBLE);
	    			m_prevButton.setVisibility(View.VISIBLE);
	    			m_moreButton.setVisibility(View.GONE);
	    		}

	    		// Clamped after the buttons are set, so a short list such as 7 stations gives
	    		// 0..7.
	    		if (m_maxVisible > list.size()) {
		    		m_maxVisible = list.size();
		    	}
	    		
	    		m_moreText.setText("Results " + (m_firstVisible + 1) + 
	    						   " - " + m_maxVisible + " of " + list.size());
	    		
	    		m_srpListView.setVisibility(View.VISIBLE);
	    		
	    		scrollTop = true;

			} else if (v.getId() == R.id.serp_headerbar_filter) { // the filter button
				
				// Omniture click tracking for the grade filter
				HashMap<String, String> omniParams = new HashMap<String, String>();
				// Logs the grade-button tap, then opens GasGradeDialog on the current grade; the
				// chosen grade is read back in onDismiss.
				omniParams.put("prop6", "1800");
				omniParams.put("prop8", "search_results_gas_prices");
				omniParams.put("eVar6", "1800");
				omniParams.put("eVar8", "search_results_gas_prices");
				
				YPApplication application = (YPApplication) YPApplication.getApplication();
				application.getOmniLogger().track(omniParams);
				ypcst.sendLinkClick("1800");			
				
				m_gasDialog = new GasGradeDialog(m_activity, m_gasType);
				m_gasDialog.setOnDismissListener(m_activity);
				m_gasDialog.show();
				
			} else if (v.getId() == R.id.serp_headerbar_map) {

				// Omniture click tracking for the map button
				HashMap<String, String> omniParams = new HashMap<String, String>();
				omniParams.put("prop6", "281");
				omniParams.put("prop8", "search_results_gas_prices");
				omniParams.put("eVar6", "281");
				omniParams.put("eVar8", "search_results_gas_prices");
				YPApplication application = (YPApplication) YPApplication.getApplication();
				application.getOmniLogger().track(omniParams);
				ypcst.sendLinkClick("281");
				
				// The map gets the search term, grade and current page start; station_id is the
				// same extra that onNewIntent reads to restore a page.
				Intent intent = new Intent(m_activity, YPMMapActivity.class);
	            intent.putExtra("what", m_what);
				intent.putExtra("sort", m_sort);
				intent.putExtra("business_list", true);
	            intent.putExtra("type", "gas");
	            intent.putExtra("gasgrade", m_gasType.ordinal());
	            intent.putExtra("station_id", m_firstVisible);
	            startActivity(intent);
	            RecordKeeper.getInstance().store("gas_prices_results_view_type", 1);
	            
			} else if (v.getId() == R.id.id_headerbar_ypicon){
				Intent intent = new Intent(this, YPListingActivity.class);
				intent.putExtra("nav_tab", 0);
				// CLEAR_TOP returns to an existing listing activity in the task and closes the
				// activities above it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);  
			}else {
				// Any other click, including a paging click without results, hides the list.
				m_srpListView.setVisibility(View.GONE);
			}
			
			// Each non-cover click refreshes the adapter; only paging also jumps back to the first
			// row.
			m_adapter.notifyDataSetChanged();
			if (scrollTop) {
				m_srpListView.setSelection(0);
			}
		}
	}
	
   
	/**
	 * The hardware search key opens SearchActivity and is consumed; other keys go to the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			startActivity(new Intent(this, SearchActivity.class));
		} else { 
			handled  = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}

	/**
	 * Shows a modal alert with a single OK button, which cannot be cancelled by back or outside
	 * taps, and does nothing while finishing.
	 */
	private void __showErrorAlert(String sMsg) {
		
		if (!isFinishing()) {
			
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setMessage(sMsg).setCancelable(false).
	    		setNeutralButton("OK",  
						 new DialogInterface.OnClickListener() {
							 public void onClick(DialogInterface dialog, int id) {
	                              dialog.cancel();
	                          }
	                      });
	    	    AlertDialog alert = builder.create();
	    	    
	    	    alert.show();
		}
	}
    
    /**
     * Renders the current page window of the activity's filtered list, reading the activity's
     * fields directly. Positions are page-relative and item ids are absolute indexes.
     */
    protected class GasSrpListAdapter extends BaseAdapter
    {

        private Context m_context = null;

        public GasSrpListAdapter(Context context) {
            m_context = context;
        }
    	
        /**
         * Zero when there are no results, because setupGasListView then sets both bounds to 0.
         */
        public int getCount() {
            return m_maxVisible - m_firstVisible;
        }	

        /**
         * Returns null when there are no results, which getView handles by leaving the row's text
         * alone.
         */
        public Object getItem(int position) {
        	
        	// return an item only if we have station results
        	Object item = null;
        	if (m_stationResults != null) {
	        	List<GasStationDetails> list = getFilteredStations();
	            item = list.get(m_firstVisible + position);
        	}
        	
            return item;
        }

        /**
         * Returns the absolute index in the filtered list, not the page position.
         */
        public long getItemId(int position) {
            return m_firstVisible + position;
        }

        /**
         * Fills a reused or newly inflated row with name, address, distance, price, rank and the
         * age of the price for the current grade.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
        	
        	GasStationDetails station = (GasStationDetails)getItem(position); 
                     
            View retView = null;
            if (convertView != null) {
                retView = convertView;
            } else {
	            // Inflate a view from our XML resource layout
	            LayoutInflater inf = (LayoutInflater) m_context.getSystemService
	            									  (Context.LAYOUT_INFLATER_SERVICE);
	            retView = inf.inflate(R.layout.gas_srp_list_item, null);
            }

            // Even and odd shading follows page-relative position, so each page starts with the
            // even background.
            if(position % 2 == 0) {
            	retView.setBackgroundResource(R.drawable.bg_listing_business_item_even);
            } else {
            	retView.setBackgroundResource(R.drawable.bg_listing_business_item_odd);
            }
            
            if (station != null) {
	            TextView tv = (TextView)retView.findViewById(R.id.gas_list_item_station_name);
	            tv.setText(station.m_name);
	            
	            tv = (TextView)retView.findViewById(R.id.gas_list_item_station_address);
	            tv.setText(station.m_full_address);
	            
	            // A view that contains price, index, distance and ball.
	            GasRightAreaView relView = (GasRightAreaView)retView.findViewById(R.id.gas_list_item_price_index);
	            relView.setType(1); // list item layout
	            relView.setDistance(station.m_distance);
	            
	            // The age is the difference between now and the grade's price date in
	            // milliseconds.
	            Date currentDate = new Date();	        
	            TimeZone tz = TimeZone.getTimeZone("GMT");
	            // The GMT calendar receives that difference and returns it unchanged through
	            // getTimeInMillis, so the later division by 1000 gives seconds.
	            Calendar dateTime = Calendar.getInstance(tz);
	            
	            Date dateDelta;
	            double selectedPrice;
		        double priceIndexTop;
		        double priceIndexMedian;

	            // Each grade supplies its own price date, price and the results' top and median
	            // thresholds.
	            switch (m_gasType) {
					case Diesel:					
				        dateDelta = new Date(currentDate.getTime() - 
				        					 station.m_diesel_date.getTime());
				        selectedPrice = station.m_diesel_price;
				        priceIndexTop = m_stationResults.m_dieselTop;
				        priceIndexMedian = m_stationResults.m_dieselMedian;
				        break;
					case Premium:					
				        dateDelta = new Date(currentDate.getTime() - 
				        					 station.m_premium_date.getTime());
				        selectedPrice = station.m_premium_price;
				        priceIndexTop = m_stationResults.m_premiumTop;
				        priceIndexMedian = m_stationResults.m_premiumMedian;
				        break;			
					case Midgrade:					
				        dateDelta = new Date(currentDate.getTime() - 
						   				station.m_midgrade_date.getTime());
				        selectedPrice = station.m_midgrade_price;
				        priceIndexTop = m_stationResults.m_midgradeTop;
				        priceIndexMedian = m_stationResults.m_midgradeMedian;
				        break;
					case Unleaded:
					default:
				        dateDelta = new Date(currentDate.getTime() - 
				   				station.m_unleaded_date.getTime());
				        selectedPrice = station.m_unleaded_price;
				        priceIndexTop = m_stationResults.m_unleadedTop;
				        priceIndexMedian = m_stationResults.m_unleadedMedian;
				        break;
	            }
	            
	            // now that we have the price, let's normalize it with the index
	            // (0 = best, 1 = good, 2 = the rest)
	            int stationRank; 
	            // With top 3.19 and median 3.39, a price of 3.29 ranks 1 (good) and 3.49 ranks 2.
	            if (selectedPrice <= priceIndexTop) {
	            	stationRank = 0;
	            } else if (selectedPrice <= priceIndexMedian) {
	            	stationRank = 1;
	            } else {
	            	stationRank = 2;
	            }
	            
	            // update the area view
	            relView.setPrice(selectedPrice);
	            relView.setStationRank(stationRank);
	            
		        TextView tvTime = (TextView)retView.findViewById(R.id.gas_list_item_time_delta);
		        dateTime.setTime(dateDelta);
		        String elapseString = getElapsedTimeString(dateTime.getTimeInMillis() / 1000);
		        // Prices older than a week give an empty string and the time field is hidden
		        // rather than left blank.
		        if (elapseString.length() > 0) {
		        	tvTime.setText(elapseString);
		        	tvTime.setVisibility(View.VISIBLE);
		        } else {
		        	tvTime.setVisibility(View.GONE);
		        }
            }
          
            return retView;
        }
    }

}
