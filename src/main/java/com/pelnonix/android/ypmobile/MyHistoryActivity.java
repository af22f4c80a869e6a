/*
 * Shows the user's history in two tabs, past businesses and past searches, and the activity serves
 * as its own list data source for ActivityListAdapter. Work runs through runTask by action code:
 * codes passed to execBG load, clear or geocode, and each ends by posting a matching code through
 * execUI that updates the views. onCreate starts the first page of both lists, the two received
 * flags gate the empty-history decisions, and m_checkedId, set only when a tab is checked, picks
 * which list every adapter method reads. Scrolling to the end fetches further pages of 10, and
 * tapping a row opens a business page or reruns a search.
 */
package com.pelnonix.android.ypmobile;

import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.task.DialogTask;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.MyHistoryActivitiesResult;
import com.pelnonix.android.ypmobile.data.MyHistoryBusiness;
import com.pelnonix.android.ypmobile.data.MyHistorySearches;
import com.pelnonix.android.ypmobile.data.MyHistorySearchesResult;
import com.pelnonix.android.ypmobile.dialog.ClearMyHistoryDialog;
import com.pelnonix.android.ypmobile.intent.BPPIntent;
import com.pelnonix.android.ypmobile.intent.SRPIntent;
import com.pelnonix.android.ypmobile.intent.HomeIntent;
import com.pelnonix.android.ypmobile.intent.SearchIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.BingGeoTask;
import com.pelnonix.android.ypmobile.task.ClearMyHistoryTask;
import com.pelnonix.android.ypmobile.task.MyHistoryBusinessesTask;
import com.pelnonix.android.ypmobile.task.MyHistorySearchesTask;
import com.pelnonix.android.ypmobile.adapters.ActivityListAdapter;
import com.pelnonix.android.ypmobile.util.BitmapCache;
import com.pelnonix.android.ypmobile.util.LogUtil;
import com.pelnonix.android.ypmobile.view.InfiniteListView;
import com.pelnonix.android.ypmobile.view.MyHistoryBusinessItem;
import com.pelnonix.android.ypmobile.view.MyHistorySearchesItem;

public class MyHistoryActivity extends YPMenuActivity
	implements View.OnClickListener, AdapterView.OnItemClickListener,
	ActivityListAdapter.Source, RadioGroup.OnCheckedChangeListener, InfiniteListView.OnInfiniteScrollListener {

	/**
	 * Action codes for runTask: the BACKGROUND_ and BACK_ codes are passed to execBG, the UI_
	 * codes to execUI, and each background step posts its UI counterpart when it finishes;
	 * UI_MY_HISTORY_LISTVIEW_READY is posted only after a failed page download.
	 */
	private static final int BACKGROUND_MY_HISTORY_BUSINESSES = 1;
	private static final int BACKGROUND_MY_HISTORY_SEARCHES = 2;
	private static final int UI_MY_HISTORY_BUSINESSES = 3;
	private static final int UI_MY_HISTORY_SEARCHES = 4;
	private static final int BACKGROUND_MY_HISTORY_LOAD_BUSINESSES = 5;
	private static final int BACKGROUND_MY_HISTORY_LOAD_SEARCHES = 6;
	private static final int UI_MY_HISTORY_LOAD_BUSINESSES = 7;
	private static final int UI_MY_HISTORY_LOAD_SEARCHES = 8;
	private static final int BACK_MY_HISTORY_BING_GEO = 9;
	private static final int UI_MY_HISTORY_BING_GEO = 10;
	private static final int BACKGROUND_MY_HISTORY_CLEARHISTORY = 11;
	private static final int UI_MY_HISTORY_CLEARHISTORY = 12;
	private static final int UI_MY_HISTORY_CLEARHISTORY_CANCELLED = 13;
	private static final int UI_MY_HISTORY_LISTVIEW_READY = 14;

	private RadioGroup m_tabs;
	private InfiniteListView m_listView;
	
	/**
	 * Only one observer is held; calling onChanged makes the list query getCount and getView
	 * again, which is how every data or tab change reaches the screen.
	 */
	private DataSetObserver m_observer;
	/**
	 * Businesses loaded so far, grown page by page through concatenateListings; a null task result
	 * never replaces an earlier value.
	 */
	private MyHistoryActivitiesResult m_businesses;
	private MyHistorySearches m_searches;
	/**
	 * Geocoding matches for the search being rerun, written by runTaskBingLocation and read by
	 * updateLocationUI.
	 */
	private Location[] m_locations;
	
	/**
	 * Last tab id this class checked itself on the tab group.
	 */
	private int m_tab;
	/**
	 * Tab whose list the adapter shows; it starts at 0, so getCount returns 0 until
	 * onCheckedChanged sets it.
	 */
	private int m_checkedId;
	
	/**
	 * Shared by both tabs so only one more-page download runs at a time; a scroll that arrives
	 * during a download is dropped.
	 */
	private boolean m_isDownloading;
	
	private BitmapCache m_cache;
	
	private RelativeLayout m_noSearchHistory;	
	private TextView m_noHistoryText;
	
	/**
	 * Offset for the next businesses page, moved on by the itemCount of each page counted;
	 * searches use their array length instead.
	 */
	private int m_businessesCount = 0;
	/**
	 * Analytics page name; while it is empty every log method below sends nothing.
	 */
	private String m_pageName = "";
	/**
	 * Search term held while its address is geocoded, then used to open the results.
	 */
	private String m_searchTerm;
	
	// switches the default tab to searches in the case
	// where businesses is empty
	private boolean m_isDefaultSearchTab = false;

	/**
	 * False while the first page is loading or if that load threw; true once the task returned,
	 * even with a null result.
	 */
	private boolean m_receivedBusinessResults;
	private boolean m_receivedSearchResults;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.activity_myhistory_businesses);
		
		// first check to see if we have either businesses or searches to display
		m_isDefaultSearchTab = true;
		execBG(BACKGROUND_MY_HISTORY_BUSINESSES);
		execBG(BACKGROUND_MY_HISTORY_SEARCHES);

		m_noSearchHistory = (RelativeLayout) findViewById(R.id.myhistory_search_noresults);
		m_noHistoryText = (TextView) findViewById(R.id.myhistory_nohistory_text);
		
		m_listView = (InfiniteListView) findViewById(R.id.myhistory_list);
		m_listView.setOnInfiniteScrollListener(this);
		m_listView.setOnItemClickListener(this);
		// The activity passes itself as the adapter's source, so the adapter methods below serve
		// the list.
		m_listView.setAdapter(new ActivityListAdapter(this));
		// The list starts ended so scrolling fetches nothing before data arrives; ready() is
		// called only once a full page of 10 is known.
		m_listView.end();
		
		m_tabs = (RadioGroup) findViewById(R.id.myhistory_tabs);
		// Each listener is wrapped by LogClickListener.get before the click or change reaches this
		// activity.
		m_tabs.setOnCheckedChangeListener(LogClickListener.get(this));
		
		Button historySearch = (Button) findViewById(R.id.myhistory_search_field);
		historySearch.setOnClickListener(LogClickListener.get(this));
		
		findViewById(R.id.myhistory_loading_throbber).setVisibility(View.VISIBLE);		
		
		Button clearButton = (Button) findViewById(R.id.myhistory_clearall);
		clearButton.setOnClickListener(LogClickListener.get(this));
		
		ImageButton menuButton = (ImageButton) findViewById(R.id.myhistory_menu);
		menuButton.setOnClickListener(LogClickListener.get(this));
		
		ImageButton ypButton = (ImageButton) findViewById(R.id.myhistory_yp);
		ypButton.setOnClickListener(LogClickListener.get(this));
		
		// Reuses the cache handed back by onRetainCustomNonConfigurationInstance after a
		// configuration change; otherwise a new one of 512 * 1024 = 524288 is made.
		m_cache = (BitmapCache) getLastCustomNonConfigurationInstance();

		if (m_cache == null)
			m_cache = new BitmapCache(512 * 1024);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	
		m_cache.clear();
		m_cache = null;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		return m_cache;
	}

	@Override
	public int getCount() {
		// Counts come from the checked tab's array; no tab checked, or a missing result or array,
		// gives 0.
		switch (m_checkedId) {
		case R.id.myhistory_tab_businesses:
			if (m_businesses != null && m_businesses.businesses != null) 
				return m_businesses.businesses.length;

			break;
		case R.id.myhistory_tab_search:
			if (m_searches != null && m_searches.searches != null) 
				return m_searches.searches.length;

			break;
		}
		
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Businesses rows are type 1 and searches rows type 0, within the two types
		// getViewTypeCount declares, so recycled views are never handed to the wrong row class.
		int viewType = 0;
		
		switch (m_checkedId) {
		case R.id.myhistory_tab_businesses:
			viewType = 1;
			break;
		case R.id.myhistory_tab_search:
			break;
		}
		
		return viewType;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View v = null;
		
		switch (m_checkedId) {
		case R.id.myhistory_tab_businesses:
			v = getViewBusinesses(position, view, parent);
			break;
		case R.id.myhistory_tab_search:
			v = getViewSearches(position, view, parent);
			break;
		}
		
		return v;
	}
	
	private View getViewBusinesses(int position, View view, ViewGroup parent) {
		// A recycled view keeps the position it was created with; only its data is replaced here.
		if (view == null)
			view = new MyHistoryBusinessItem(this, this, position);
		
		if (m_businesses.businesses != null)
			((MyHistoryBusinessItem) view).setData(m_businesses.businesses[position]);
		
		return view;
	}
	
	private View getViewSearches(int position, View view, ViewGroup parent) {
		if (view == null)
			view = new MyHistorySearchesItem(this);
		
		if (m_searches.searches != null)
			((MyHistorySearchesItem) view).setData(m_searches.searches[position]);
		
		return view;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Keeps just the latest observer, and unregistering clears it whatever observer is passed.
		m_observer = observer;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		m_observer = null;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public void runTask(int action, Object...params) {
		// An exception from any step is printed and swallowed, so a failing step leaves the screen
		// as it was.
		try {
			switch (action) {
			case BACKGROUND_MY_HISTORY_BUSINESSES:
				runTaskBusinesses();
				break;
			case BACKGROUND_MY_HISTORY_SEARCHES:
				runTaskSearches();
				break;
			case UI_MY_HISTORY_BUSINESSES:
				runTaskUpdateBusinessUI();
				break;
			case UI_MY_HISTORY_SEARCHES:
				runTaskUpdateSearchesUI();
				break;
			case BACKGROUND_MY_HISTORY_LOAD_BUSINESSES:
				downloadBusinessData();
				break;
			case BACKGROUND_MY_HISTORY_LOAD_SEARCHES:
				downloadSearchData();
				break;
			case UI_MY_HISTORY_LOAD_BUSINESSES:
				onFinishedDownloadingBusinesses(params);
				break;
			case UI_MY_HISTORY_LOAD_SEARCHES:
				onFinishedDownloadingSearches(params);
				break;
			case BACK_MY_HISTORY_BING_GEO:
				runTaskBingLocation(params);
				break;
			case UI_MY_HISTORY_BING_GEO:
				updateLocationUI();
				break;
			case BACKGROUND_MY_HISTORY_CLEARHISTORY:
				runTaskClearHistory();
				break;
			case UI_MY_HISTORY_CLEARHISTORY:
				updateClearHistoryUI();
				break;
			case UI_MY_HISTORY_CLEARHISTORY_CANCELLED:
				updateClearHistoryCancelled();
				break;
			case UI_MY_HISTORY_LISTVIEW_READY:
				runTaskListViewReady();
				break;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * params[0] is the page posted by downloadBusinessData and may be null, in which case the
	 * loaded list is left as it is.
	 */
	private void onFinishedDownloadingBusinesses(Object... params) {
		int limit = 10;
		
		MyHistoryActivitiesResult moreListings = (MyHistoryActivitiesResult) params[0];

		if (moreListings != null) {
			m_businesses = MyHistoryActivitiesResult.concatenateListings(moreListings, m_businesses);
		}

		if (m_businesses.businesses != null) {
			// The merged result's itemCount moves the offset and chooses end or ready: 10 keeps
			// scrolling live and moves an offset of 10 to 20, while 4 ends the list.
			m_businessesCount += m_businesses.itemCount;
			
			if (m_businesses.itemCount < limit) {
				m_listView.end();
			}
			else {
				m_listView.ready();
			}
			
			if (m_observer != null)
				m_observer.onChanged();
		}
	}
	
	/**
	 * Same as the businesses case, but no offset is kept because downloadSearchData reads the
	 * array length; the throbber is hidden whatever arrives.
	 */
	private void onFinishedDownloadingSearches(Object... params) {
		int limit = 10;
		
		MyHistorySearches moreListings = (MyHistorySearches)params[0];
		
		if (moreListings != null) {
			m_searches = MyHistorySearches.concatenateListings(moreListings, m_searches);
		}
		
		if (m_searches.searches != null) {
			if (m_searches.itemCount < limit) {
				m_listView.end();
			}
			else {
				m_listView.ready();
			}
		
			if (m_observer != null)
				m_observer.onChanged();
		}
		
		findViewById(R.id.myhistory_loading_throbber).setVisibility(View.GONE);
	}
	
	private void downloadSearchData() {
		// Guard against a second download while one runs; the flag is cleared after the UI step is
		// posted or the failure is handled.
		if (m_isDownloading)
			return;
		
		m_isDownloading = true;
		
		MyHistorySearchesTask task = new MyHistorySearchesTask(this);
		// With 20 searches loaded the next page asks from offset 20, 10 items at most.
		task.setOffset(m_searches == null ? 0 : m_searches.searches.length);
		task.setLimit(10);
		
		try {
			MyHistorySearches search = task.execute();
			execUI(UI_MY_HISTORY_LOAD_SEARCHES, search);

		} catch (Exception e) {			
			e.printStackTrace();
			// Re-arms the list after a failure so a later scroll can try again.
			execUI(UI_MY_HISTORY_LISTVIEW_READY);
		}
		
		m_isDownloading = false;
	}

	private void downloadBusinessData() {
		if (m_isDownloading)
			return;
		
		m_isDownloading = true;
		
		MyHistoryBusinessesTask businessTask = new MyHistoryBusinessesTask(this);
		// Uses the counted offset, not the array length, unlike downloadSearchData.
		businessTask.setOffset(m_businesses == null ? 0 : m_businessesCount);
		businessTask.setLimit(10);
		
		try {
			MyHistoryActivitiesResult business = businessTask.execute();
			execUI(UI_MY_HISTORY_LOAD_BUSINESSES, business);

		} catch (Exception e) {			
			e.printStackTrace();
			execUI(UI_MY_HISTORY_LISTVIEW_READY);
		}
		
		m_isDownloading = false;
	}
	
	private void updateHistoryUI() {
		// Sets the page name for the checked tab and shows the empty message when that tab has no
		// result or no array.
		switch (m_checkedId) {
		case R.id.myhistory_tab_businesses:	
			m_pageName = "history_businesses";
			if (m_businesses == null) {
				showSearchMessage();			
			} else if (m_businesses.businesses == null) {
				showSearchMessage();
			}
			break;
		case R.id.myhistory_tab_search:	
			m_pageName = "history_searches";
			if (m_searches == null) {
				showSearchMessage();			
			} else if (m_searches.searches == null) {
				showSearchMessage();			
			}	
			break;
		}
		
	}
	
	/**
	 * First-page handler for businesses: hides the throbber, selects the businesses tab when none
	 * is checked, or falls back to the no-results rules.
	 */
	private void runTaskUpdateBusinessUI() {
		int limit = 10;

		findViewById(R.id.myhistory_loading_throbber).setVisibility(View.GONE);		

		if (m_businesses != null && m_businesses.businesses != null
				 && m_observer != null) {
			// select the businesses tab if no tab is selected yet
			if (m_tabs.getCheckedRadioButtonId() == -1) {
				m_tab = R.id.myhistory_tab_businesses;
				m_tabs.check(m_tab);
			}
			m_observer.onChanged();
		} else {
			// Businesses are missing, so searches become the preferred default tab once both loads
			// are in.
			if (m_businesses == null || m_businesses.businesses == null) {
				m_isDefaultSearchTab = true;				
			}
			showNoResultsMessage();
		}

		// The offset moves on only for a full page of 10, whichever tab is checked, as the
		// businesses tab may be opened later.
		if (m_businesses != null && m_businesses.itemCount >= limit)
			m_businessesCount += m_businesses.itemCount;

		// m_checkedId changes only in onCheckedChanged, so this acts only when the businesses tab
		// is already the one shown.
		switch (m_checkedId) {
		case R.id.myhistory_tab_businesses:
			if (m_businesses != null) {
				// A short page ends scrolling.
				if (m_businesses.itemCount < limit) {
					m_listView.end();
				}
				else {
					m_listView.ready();
				}
			}
			break;
		}
	}
	
	// when we need to show only the no results page
	private void showNoResultsMessage() {
		// Acts only after both first loads have returned. Either result null, or both arrays null,
		// leads to an empty message, the second case with tabs hidden. With a businesses result
		// that has no array, searches loaded and searches preferred, no checked tab switches to
		// searches, while a checked businesses tab shows the message.
		if (m_receivedBusinessResults && m_receivedSearchResults) {
			if (m_businesses == null && m_searches == null) {
				showBusinessSearchEmptyResults();
			} else if (m_businesses == null) {
				showSearchMessage();
			} else if (m_searches == null) {
				showSearchMessage();
			} else if (m_businesses.businesses == null
					&& m_searches.searches == null) {
				showBusinessSearchEmptyResults();
			} else if (m_businesses.businesses == null
					&& m_isDefaultSearchTab) {
				switch (m_tabs.getCheckedRadioButtonId()) {
				case -1:
					m_tab = R.id.myhistory_tab_search;
					m_tabs.check(m_tab);
					break;
				case R.id.myhistory_tab_businesses:
					showSearchMessage();
					break;
				}
			} else if (m_businesses.businesses == null
					&& !m_isDefaultSearchTab) {
				showSearchMessage();
			}
		}
	}

	/**
	 * First-page handler for searches, mirroring runTaskUpdateBusinessUI but switching to the
	 * searches tab when businesses came back empty.
	 */
	private void runTaskUpdateSearchesUI() {
		int limit = 10;
		
		findViewById(R.id.myhistory_loading_throbber).setVisibility(View.GONE);
		
		if(m_searches != null && m_searches.searches != null
				 && m_observer != null) {
			// to default to the searches tab if the businesses have no results
			if (m_receivedBusinessResults && (m_businesses == null || m_businesses.businesses == null) && m_isDefaultSearchTab) {
				if (m_tabs.getCheckedRadioButtonId() == -1) {
					m_tab = R.id.myhistory_tab_search;
					m_tabs.check(m_tab);
				} else if (m_tabs.getCheckedRadioButtonId() == R.id.myhistory_tab_businesses) {
					showNoResultsMessage();
				}
			}
			m_observer.onChanged();
		}
		else {
			showNoResultsMessage();
		}
		
		// Only a searches tab already shown sets the scroll state here.
		switch (m_checkedId) {
		case R.id.myhistory_tab_search:
			if (m_searches != null) {
				if (m_searches.itemCount < limit) {
					m_listView.end();
				}
				else {
					m_listView.ready();
				}
			}
			break;
		}
	}

	/**
	 * Loads the first businesses page, offset 0 and limit 10. The flag is cleared first so the
	 * no-results logic waits for this load; on an exception no UI step is posted and the flag
	 * stays false.
	 */
	private void runTaskBusinesses() {	
		MyHistoryBusinessesTask task = new MyHistoryBusinessesTask(this);
		task.setOffset(0);
		task.setLimit(10);
		
		m_receivedBusinessResults = false;

		try {
			MyHistoryActivitiesResult result = task.execute();
			
			if (result != null) {
				m_businesses = result;
			}
			
			m_receivedBusinessResults = true;
			execUI(MyHistoryActivity.UI_MY_HISTORY_BUSINESSES);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Search counterpart of runTaskBusinesses with its own received flag.
	 */
	private void runTaskSearches() {	
		MyHistorySearchesTask task = new MyHistorySearchesTask(this);
		task.setOffset(0);
		task.setLimit(10);
		
		m_receivedSearchResults = false;

		try {
			MyHistorySearches result = task.execute();
			
			if (result != null) {
				m_searches = result;
			}
			
			m_receivedSearchResults = true;
			execUI(MyHistoryActivity.UI_MY_HISTORY_SEARCHES);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void runTaskClearHistory() {
		ClearMyHistoryTask clear = new ClearMyHistoryTask(this);
		
		try {
			// DialogTask shows ClearMyHistoryDialog and returns the pressed button; only the
			// positive button clears history, and any other choice just hides the throbber shown
			// by onClick.
			DialogTask dt = new DialogTask(this);
			dt.setDialog(ClearMyHistoryDialog.class);
			Integer resultCode = dt.execute();
						
			if (resultCode.intValue() == DialogInterface.BUTTON_POSITIVE) {
				clear.execute();
				execUI(UI_MY_HISTORY_CLEARHISTORY);
			} else {
				execUI(UI_MY_HISTORY_CLEARHISTORY_CANCELLED);				
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * After clearing, the list is refreshed and the full empty page is shown, which also clears
	 * the page name so later clicks are not logged.
	 */
	private void updateClearHistoryUI() {		
		findViewById(R.id.myhistory_loading_throbber).setVisibility(View.GONE);		
		
		if (m_observer != null) {
			m_observer.onChanged();
			m_listView.invalidate();
		}

		showBusinessSearchEmptyResults();
	}
	
	private void updateClearHistoryCancelled() {
		findViewById(R.id.myhistory_loading_throbber).setVisibility(View.GONE);
	}

	/**
	 * Posted after a failed page download so the list asks for more again on the next scroll.
	 */
	private void runTaskListViewReady() {
		m_listView.ready();
		
		if (m_observer != null)
			m_observer.onChanged();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The change listener reports ids for the tab group; only a view that is now checked and
		// differs from the current tab is handled, so selecting the same tab again does nothing.
		View view = group.findViewById(checkedId);
		
		if (((Checkable) view).isChecked() && checkedId != m_checkedId) {
			m_checkedId = checkedId;

			switch (checkedId) {
			case R.id.myhistory_tab_businesses:
				// need to check for empty businesses here to show the no results page					
				if (m_receivedBusinessResults && m_businesses == null) {
					updateHistoryUI();
				} else if (m_receivedBusinessResults && m_businesses.businesses == null) {		
					updateHistoryUI();
				} else {
					m_pageName = "history_businesses";
					logBusinessTabClick();
					displayListItems();						
				}
				
				if (m_receivedBusinessResults && m_businesses != null) {
					m_pageName = "history_businesses";
					// A page under 10 ends scrolling, for example 7 businesses; anything else,
					// including a missing array, leaves the list ready.
					if (m_businesses.businesses != null && m_businesses.itemCount < 10) {
						m_listView.end();
					} else {
						m_listView.ready();
					}
				} 
				break;
			case R.id.myhistory_tab_search:					
				// need to check for empty searches here to show the no results page
				if (m_receivedSearchResults && m_searches == null) {
					updateHistoryUI();
				} else if (m_receivedSearchResults && m_searches.searches == null) {
					updateHistoryUI();
				} else {
					m_pageName = "history_searches";
					logSearchesTabClick();
					displayListItems();						
				}
				
				if (m_receivedSearchResults && m_searches != null) {
					m_pageName = "history_searches";
					if (m_searches.searches != null && m_searches.itemCount < 10) {
						m_listView.end();
					} else {
						m_listView.ready();
					}
				}
				break;
			}
			
			// getCount and getView depend on m_checkedId, so the list is told to reload for the
			// new tab.
			if (m_observer != null)
				m_observer.onChanged();
		}
	}

	/**
	 * Undoes what both empty messages hide, bringing back the list, tabs and clear button.
	 */
	private void displayListItems() {
		m_listView.setVisibility(View.VISIBLE);
		m_noSearchHistory.setVisibility(View.GONE);
		m_noHistoryText.setVisibility(View.GONE);		
		findViewById(R.id.myhistory_tabs).setVisibility(View.VISIBLE);
		findViewById(R.id.myhistory_clearall).setVisibility(View.VISIBLE);
	}

	/**
	 * Full empty state for when there is no history in either tab: hides the tabs and clear button
	 * as well, pushes the message 48dp down (converted to pixels) and clears the page name so
	 * logging stops.
	 */
	private void showBusinessSearchEmptyResults() {
		m_listView.setVisibility(View.GONE);				
		findViewById(R.id.myhistory_tabs).setVisibility(View.GONE);
		findViewById(R.id.myhistory_clearall).setVisibility(View.GONE);
		m_noSearchHistory.setVisibility(View.VISIBLE);
		m_noHistoryText.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams) m_noSearchHistory.getLayoutParams();		
		layoutparams.topMargin = ViewUtil.convertDp(48, this.getApplicationContext());
		m_noHistoryText.setText("You don't have any history yet! Let your searching begin.");
		m_pageName = "";
	}

	/**
	 * Empty message for one tab only; the tabs stay visible so the other tab can still be chosen.
	 */
	private void showSearchMessage() {
		m_listView.setVisibility(View.GONE);
		m_noSearchHistory.setVisibility(View.VISIBLE);		
		m_noHistoryText.setVisibility(View.VISIBLE);
		m_noHistoryText.setText("You don't have any history yet! Let your searching begin.");
	}

	@Override
	public void onClick(View v) {
		// Each click is logged before the page name can change; leaving for home or search also
		// finishes this activity.
		switch (v.getId()) {
		case R.id.myhistory_yp:
			logYpLogoClick();
			startActivity(new HomeIntent(this));
			finish();
			break;
		case R.id.myhistory_menu:
			logMenuButtonClick();
			setMenuButton(R.id.myhistory_menu);
			break;
		case R.id.myhistory_clearall:
			logClearButtonClick();
			// The throbber stays until the clear finishes or is cancelled, and each of those UI
			// steps hides it.
			findViewById(R.id.myhistory_loading_throbber).setVisibility(View.VISIBLE);
			clearHistory();
			break;
		case R.id.myhistory_search_field:
			logSearchFieldClick();
			SearchIntent intent = new SearchIntent(this);
			startActivity(intent);
			finish();
			break;	
		}
	}
	
	private void clearHistory() {
		execBG(BACKGROUND_MY_HISTORY_CLEARHISTORY);
	}

	@Override
	public void onInfiniteScrolled(InfiniteListView list) {
		// More is requested only when the last page held exactly 10 items, so a short page stops
		// further loads.
		switch (m_checkedId) {
		case R.id.myhistory_tab_businesses:
			if (m_businesses.itemCount == 10) {
				execBG(BACKGROUND_MY_HISTORY_LOAD_BUSINESSES);
			}
			break;
		case R.id.myhistory_tab_search:
			if (m_searches.itemCount == 10) {
				execBG(BACKGROUND_MY_HISTORY_LOAD_SEARCHES);
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The last row the list view reports is never handled; other rows index straight into the
		// checked tab's array.
		if (position < m_listView.getCount() - 1) {
			switch (m_checkedId) {
			case R.id.myhistory_tab_businesses:
				if (m_businesses != null) {
					if (m_businesses.businesses[position] != null) {
						logBusinessItemClick(m_businesses.businesses[position]);
						BPPIntent intent = new BPPIntent(this);
						intent.setBusiness(m_businesses.businesses[position].business);
						startActivity(intent);
					}
				}
				break;
			case R.id.myhistory_tab_search:
				performSearch(m_searches.searches[position]);
				break;
			}
		}
	}
	
	/**
	 * Reruns a past search. When both stored coordinates are non-zero they become the session
	 * location, marked accurate with source 3, and the results screen opens with search type "87".
	 * If either is 0, for example latitude 0 and longitude -74, the address is geocoded in the
	 * background first.
	 */
	private void performSearch(MyHistorySearchesResult searchItem) {
		Location location = new Location();

		if (searchItem.latitude != 0 && searchItem.longitude != 0) {
			location.city = searchItem.city;
			location.state = searchItem.state;
			location.latitude = searchItem.latitude;
			location.longitude = searchItem.longitude;
			location.fullName = searchItem.address;
			location.accurate = true;
			location.source = 3;
			
			if (location != null) {
				Data.appSession().setLocation(location);
			}

			SRPIntent intent = new SRPIntent(this);
			intent.setSearchTerm(searchItem.businessName);
			intent.setLoggingProp7("history_search_term");
			intent.setLoggingSearchTypeId("87");
			startActivity(intent);
			finish();
		}  else {
			m_searchTerm = searchItem.businessName;
			execBG(BACK_MY_HISTORY_BING_GEO, searchItem);
		}
	}
	
	/**
	 * A null address posts nothing, so the tap has no visible effect.
	 */
	private void runTaskBingLocation(Object... params) {
		MyHistorySearchesResult searchItem = (MyHistorySearchesResult)params[0];
		String where = searchItem.address;
		
		if (where != null) {
			BingGeoTask task = new BingGeoTask(this);
			task.setAddress(where);

			try {
				Location[] result = task.execute();
				m_locations = result;
				execUI(UI_MY_HISTORY_BING_GEO);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * No matches shows an error dialog; otherwise the first match becomes the session location and
	 * the results screen opens. The activity finishes even when that first match is null.
	 */
	private void updateLocationUI() {
		if (m_locations == null || m_locations.length == 0) {
			showErrorAlert("Sorry! Could not perform search. Please try again later.");
		} else {
			int numLocations = m_locations.length;
			if (numLocations > 0) {
				Data.appSession().setLocation(m_locations[0]);
			
				if (m_locations[0] != null) {
					Data.appSession().setLocation(m_locations[0]);

					SRPIntent intent = new SRPIntent(this);
					intent.setSearchTerm(m_searchTerm);
					intent.setLoggingProp7("history_search_term");
					intent.setLoggingSearchTypeId("87");
					startActivity(intent);
				}
				
				finish();
			}
		}
	}

	private void showErrorAlert(String alert) {
		showMessageDialog(alert);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		
		// The hardware search key opens the search screen without finishing this activity, unlike
		// the search field.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			startActivity(new SearchIntent(this));
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}
	
	/***
	 * Analytics logging methods 
	 * ******************************************************************
	 */
	private void logYpLogoClick() {
		// Click logs send a link code in prop6 and eVar6 and the page name in prop8 and eVar8, and
		// are skipped while the page name is empty.
		if (!m_pageName.equals("")) {
			Bundle adms = new Bundle();
			adms.putString("prop6", "1083");
			adms.putString("eVar6", "1083");
			adms.putString("prop8", m_pageName);
			adms.putString("eVar8", m_pageName);
			Log.admsClick(this, adms);
		}
	}
	
	private void logClearButtonClick() {
		if (!m_pageName.equals("")) {
			Bundle adms = new Bundle();
			adms.putString("prop6", "373");
			adms.putString("eVar6", "373");
			adms.putString("prop8", m_pageName);
			adms.putString("eVar8", m_pageName);
			Log.admsClick(this, adms);
		}
	}
	
	private void logMenuButtonClick() {
		if (!m_pageName.equals("")) {
			Bundle adms = new Bundle();
			adms.putString("prop6", "395");
			adms.putString("eVar6", "395");
			adms.putString("prop8", m_pageName);
			adms.putString("eVar8", m_pageName);
			Log.admsClick(this, adms);
		}
	}
	
	private void logSearchFieldClick() {
		if (!m_pageName.equals("")) {
			Bundle adms = new Bundle();
			adms.putString("prop7", m_pageName + "_searchbox");
			Log.admsClick(this, adms);
		}
	}
	
	private void logBusinessTabClick() {
		if (!m_pageName.equals("")) {
			Bundle adms = new Bundle();
				
			// Logs only when the businesses array exists; prop68 carries its length only when
			// above 0, and a page view is logged along with the click.
			if (m_businesses != null) {
				if (m_businesses.businesses != null) {
					int numOfListings = m_businesses.businesses.length;
					adms.putString("prop6", "469");
					adms.putString("eVar6", "469");
					adms.putString("prop8", m_pageName);
					adms.putString("eVar8", m_pageName);
					
					if (numOfListings > 0) {
						adms.putString("prop68", String.valueOf(numOfListings));
					}
					
					Log.admsClick(this, adms);
					
					Bundle pageTracking = new Bundle();
					pageTracking.putString("pageName", m_pageName);
					Log.admsPageView(this, pageTracking);
				}
			}
		}
	}
	
	private void logSearchesTabClick() {
		if (!m_pageName.equals("")) {
			Bundle adms = new Bundle();
			
			// Searches counterpart of logBusinessTabClick, with link code 470.
			if (m_searches != null) {
				if (m_searches.searches != null) {					
					int numOfListings = m_searches.searches.length;
					adms.putString("prop6", "470");
					adms.putString("eVar6", "470");
					adms.putString("prop8", m_pageName);
					adms.putString("eVar8", m_pageName);
					
					if (numOfListings > 0) {
						adms.putString("prop68", String.valueOf(numOfListings));
					}
					
					Log.admsClick(this, adms);
					
					Bundle pageTracking = new Bundle();
					pageTracking.putString("pageName", m_pageName);
					Log.admsPageView(this, pageTracking);
				}
			}
		}
	}
	
	private void logBusinessItemClick(MyHistoryBusiness myHistoryBusiness) {
		// The link code is 1601 when the business has an external URL and 1600 otherwise; the same
		// code goes into both the analytics click and the ypcst click, which also carries the
		// business and moi 117.
		if (!m_pageName.equals("") && myHistoryBusiness != null) {
			Bundle adms = new Bundle();
			String useExternalUrl = myHistoryBusiness.business.externalUrl;
			
			if (useExternalUrl != null) {
				adms.putString("prop6", "1601");
				adms.putString("eVar6", "1601");
				adms.putString("prop8", m_pageName);
				adms.putString("eVar8", m_pageName);
				adms.putString("events", LogUtil.getClickEvents(myHistoryBusiness.business));
			} else {
				adms.putString("prop6", "1600");
				adms.putString("eVar6", "1600");
				adms.putString("prop8", m_pageName);			
				adms.putString("eVar8", m_pageName);
				adms.putString("events", LogUtil.getClickEvents(myHistoryBusiness.business));
			}
			
			Log.admsClick(this, adms);
			
			Bundle ypcst = new Bundle();
			ypcst.putParcelable("business", myHistoryBusiness.business);
			ypcst.putString("moi", "117");
			
			if (useExternalUrl != null) {
				ypcst.putString("linkType", "1601");
			} else {
				ypcst.putString("linkType", "1600");
			}
			
			Log.ypcstClick(this, ypcst);
		}
	}
}
