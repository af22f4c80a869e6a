/*
 * Shows a list of restaurant categories whose counts follow the filter panel above it, and starts
 * an SRPIntent search for the tapped row. Work is routed through runTask by the RUN_TASK codes:
 * onCreateView queues a summary fetch and a load of the restaurantwizard.txt asset. The asset JSON
 * fills the default and other category lists and the name/value maps. Each summary then rebuilds
 * the shown rows from untouched copies of those lists, keeping defaults that have a count. The two
 * results can arrive in either order, and m_isDone lets the list loader reapply a summary that
 * came first. Filter checkboxes and the distance slider start new fetches, and a missing location
 * postpones the fetch until the app session reports one.
 */
package com.pelnonix.android.ypmobile.filters;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnonix.android.libhelper.localytics.LocalyticsLogging;
import com.pelnonix.android.task.ActivityResultTask;
import com.pelnonix.android.task.DialogTask;
import com.pelnonix.android.task.OpenAssetTask;
import com.pelnonix.android.util.JSONUtil;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.RestaurantFilter;
import com.pelnonix.android.ypmobile.data.RestaurantSummary;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.session.AppSession;
import com.pelnonix.android.ypmobile.dialog.EnterManualLocationDialog;
import com.pelnonix.android.ypmobile.fragments.YPFragment;
import com.pelnonix.android.ypmobile.intent.SRPIntent;
import com.pelnonix.android.ypmobile.intent.SearchIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.task.RestaurantSummaryTask;
import com.pelnonix.android.ypmobile.view.RestaurantFilterView;
import com.pelnonix.android.ypmobile.view.RestaurantView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestaurantFilterFragment extends YPFragment implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener,
		SeekBar.OnSeekBarChangeListener, Session.Listener, RestaurantView.Listener {

	/**
	 * Task codes handed to execBG and execUI and dispatched by runTask; each value must stay
	 * distinct for the switch there.
	 */
	private static final int RUN_TASK_RESTAURANT_LIST_LOAD = 0;
	private static final int RUN_TASK_RESTAURANT_LIST_UPDATE = 2;
	private static final int RUN_TASK_RESTAURANT_SUMMARY = 4;
	private static final int RUN_TASK_RESTAURANT_SUMMARY_UPDATE = 5;
	private static final int RUN_TASK_REQ_LOCATION = 6;
	private static final int RUN_TASK_FILTER_INIT = 7;
	private static final int RUN_TASK_RESTAURANT_SUMMARY_FAILED = 8;

	/**
	 * Holds only the most recently registered list observer, set and cleared by RestaurantAdapter;
	 * it is null-checked before each onChanged call because data can arrive before the list
	 * registers.
	 */
	private DataSetObserver m_restaurantObserver;
	/**
	 * Display name to query value for every default and other category, plus "With Coupons"; item
	 * clicks read the value from here, and the count lookup in restaurantItemView uses it as the
	 * key into the summary.
	 */
	private Map<String, String> m_map = new HashMap<String, String>();
	/**
	 * Reverse of m_map for default categories only (value to name), used to turn summary heading
	 * keys back into display names.
	 */
	private Map<String, String> m_summaryMap = new HashMap<String, String>();
	/**
	 * Rows shown above the header, rebuilt by each summary; its size marks the header position in
	 * the adapter.
	 */
	private List<String> m_restaurantList = new ArrayList<String>();
	private ListAdapter m_restaurantAdapter = new RestaurantAdapter();
	/**
	 * Sorted keys of the last summary's heading map; the adapter only checks it for null.
	 */
	private List<String> m_restaurantCountList = new ArrayList<String>();
	private RestaurantFilterView m_restaurantFilterView;
	private LayoutInflater mInflater;
	private View mView;
	private RestaurantFilter m_restaurantFilter = new RestaurantFilter();
	/**
	 * Rows shown below the header; like m_restaurantList it is cleared and refilled on each
	 * summary.
	 */
	private List<String> m_otherCategoryRestaurants = new ArrayList<String>();
	/**
	 * Untouched copies of the parsed default and other lists, so repeated summaries start from the
	 * same input instead of from the previous result.
	 */
	private List<String> m_restaurants = new ArrayList<String>();
	private List<String> m_otherRestaurants = new ArrayList<String>();
	private RestaurantSummary m_restaurantSummary;
	private FrameLayout m_loaderView;
	/**
	 * False while a summary fetch runs, true once a summary has been applied; the adapter shows
	 * counts only when it is true.
	 */
	private boolean m_isDone;
	/**
	 * True from view creation until the user first changes a checkbox or the slider; while true
	 * the summary fetch is sent with a fixed distance.
	 */
	private boolean m_isInitialFilter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The listener is only needed when no location exists yet; onSessionChanged removes it
		// after the first location event, and onDestroy removes it again in any case.
		if(Data.appSession().getLocation() == null) {
			Data.appSession().addListener(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		mView = inflater.inflate(R.layout.page_restaurant_filter, container,
				false);
		final ListView restaurantListView = (ListView) mView
				.findViewById(R.id.list);
		restaurantListView.setAdapter(m_restaurantAdapter);
		restaurantListView.setOnItemClickListener(this);
		
		// initFilter receives m_restaurantFilter before the listeners below are attached.
		m_restaurantFilterView = (RestaurantFilterView) mView.findViewById(R.id.filter_view);
		m_restaurantFilterView.initFilter(m_restaurantFilter);
		m_isInitialFilter = true;
		
		CheckBox filterPrice1 = (CheckBox) mView.findViewById(R.id.filter_price1);
		filterPrice1.setOnCheckedChangeListener(this);
		CheckBox filterPrice2 = (CheckBox) mView.findViewById(R.id.filter_price2);
		filterPrice2.setOnCheckedChangeListener(this);
		CheckBox filterPrice3 = (CheckBox) mView.findViewById(R.id.filter_price3);
		filterPrice3.setOnCheckedChangeListener(this);
		CheckBox filterPrice4 = (CheckBox) mView.findViewById(R.id.filter_price4);
		filterPrice4.setOnCheckedChangeListener(this);
		
		CheckBox highestRated = (CheckBox) mView.findViewById(R.id.filter_rating);
		highestRated.setOnCheckedChangeListener(this);
		
		CheckBox hasMenu = (CheckBox) mView.findViewById(R.id.filter_menu);
		hasMenu.setOnCheckedChangeListener(this);
		
		CheckBox dealsOnly = (CheckBox) mView.findViewById(R.id.filter_deals);
		dealsOnly.setOnCheckedChangeListener(this);
		
		CheckBox bookTable = (CheckBox) mView.findViewById(R.id.filter_book_table);
		bookTable.setOnCheckedChangeListener(this);
		
		CheckBox orderOnline = (CheckBox) mView.findViewById(R.id.filter_order_online);
		orderOnline.setOnCheckedChangeListener(this);
		
		SeekBar distanceSlider = (SeekBar) mView.findViewById(R.id.filter_distance);
		distanceSlider.setOnSeekBarChangeListener(this);
		
		// calculate heights of expanded and collapsed filters
		ViewUtil.measureAndLayout(m_restaurantFilterView);
		int openHeight = m_restaurantFilterView.getMeasuredHeight();
		
		// collapsed height not actually same as filterview measured height,
		// but the visible top part of it = visible distance display layout
		View distanceDisplay = mView.findViewById(R.id.filter_distance_display);
		int closedHeight = distanceDisplay.getBottom();
		
		View dragBar = mView.findViewById(R.id.drag_bar);
		ViewUtil.measureAndLayout(dragBar);
		int dragBarHeight = dragBar.getHeight();
		// Both heights get one and a half drag bar heights of room; with a 20 px bar the margin is
		// 30, so 400 open and 100 closed become 430 and 130.
		int dragMargin = (dragBarHeight*3)/2;
		openHeight += dragMargin;
		closedHeight += dragMargin;
		
		RestaurantView restaurantView = (RestaurantView)mView.findViewById(R.id.restaurant_view);
		// startup height
		restaurantView.setInitialFilterHeight(closedHeight);
		// manual close height
		restaurantView.setClosedFilterHeight(closedHeight);
		// expanded height
		restaurantView.setOpenFilterHeight(openHeight);
		restaurantView.setListener(this);
		
		m_loaderView = (FrameLayout) mView.findViewById(R.id.restaurant_loader);
		// The loader stays visible until a summary is applied or fails; with no location it stays
		// up until the session supplies one.
		m_loaderView.setVisibility(View.VISIBLE);
				
		// Both tasks are queued at once, and the summary may finish before the list asset is
		// parsed; runTaskUpdateRestaurantList handles that order through m_isDone.
		execBG(RUN_TASK_RESTAURANT_SUMMARY);
		execBG(RUN_TASK_RESTAURANT_LIST_LOAD, "restaurantwizard.txt");
		return mView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState); 
	}

	@Override
	public void onDestroy() {
		Data.appSession().removeListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Adapter adapter = parent.getAdapter();
		String restaurantType;
		SRPIntent intent;
		int pos;
		// Rows below m_restaurantList (the header and the other categories) go to the second
		// branch, which searches by the category's value as a plain search term instead of a
		// filtered restaurant search.
		if (adapter instanceof RestaurantAdapter) {
			if(position < m_restaurantList.size()) {
				intent = new SRPIntent(this.getActivity());
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// m_restaurantFilterView.isFilterChanged is given m_restaurantFilter before the
				// filter is attached to the intent; its return value is not used.
				m_restaurantFilterView.isFilterChanged(m_restaurantFilter);
				// first row is all restaurants (type 1), "with coupons" is type 2, otherwise the cuisine category
				if(position == 0) {
					restaurantType = "1";
					logAllRestaurantsClick();
				} else if(position == 1 && "with coupons".equalsIgnoreCase(m_restaurantList.get(1))) {
					restaurantType = "2";
				} else {
					// Other rows above the header send their m_map value as the restaurant type,
					// for example a name mapped to "x" in the asset sends "x".
					restaurantType = m_map.get(m_restaurantList.get(position));
					logRestaurantCuisineClick();
				}
				intent.setRestaurantSearch(m_restaurantFilter, restaurantType);
				intent.setSearchTerm("Restaurants");
				intent.setBackEnabled(true);
				Data.srpSession().setLastSearchTerm(
						"Restaurants");
				startActivityForResult(intent, 0);
				LocalyticsLogging.getInstance().eventRestaurantWizardShortcut(m_restaurantFilter, m_restaurantList.get(position));
			} else {
				logRestaurantCuisineClick();
				intent = new SRPIntent(this.getActivity());
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// Other categories start one past the header; with 5 rows above it, position 7
				// gives pos 1, while the header at position 5 gives -1 and reaches the error
				// dialog.
				pos = position - (m_restaurantList.size()+1);
				if(pos >= 0){
					intent.setSearchTerm(m_map.get(m_otherCategoryRestaurants.get(pos)));
					intent.setBackEnabled(true);
					Data.srpSession().setLastSearchTerm(
							m_map.get(m_otherCategoryRestaurants.get(pos)));
					startActivityForResult(intent, 0);
					LocalyticsLogging.getInstance().eventRestaurantWizardShortcut(m_restaurantFilter, m_otherCategoryRestaurants.get(pos));
				} else {
					showMessageDialog("Sorry! There was an error processing your request. Please try again.");
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
	}

	@Override
	public void onFilterOpened() {
		// update drag bar icon 
		View dragIcon = mView.findViewById(R.id.drag_bar);
		ImageView dragImage = (ImageView)dragIcon;
		dragImage.setImageResource(R.drawable.ic_drag_close);
	}

	@Override
	public void onFilterClosed() {
		// update drag bar icon
		View dragIcon = mView.findViewById(R.id.drag_bar);
		ImageView dragImage = (ImageView)dragIcon;
		dragImage.setImageResource(R.drawable.ic_drag_open);
	}
	
	@Override
	public void onDragBarClicked() {
		// toggle the filter panel
		RestaurantView v = (RestaurantView)mView.findViewById(R.id.restaurant_view);
		// RestaurantView then calls back onFilterOpened or onFilterClosed, which swap the drag bar
		// icon.
		v.setFilterOpen( ! v.isFilterOpen() );
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void runTask(int type, Object... params) {
		// Task codes not listed here are ignored.
		switch (type) {
		case RUN_TASK_RESTAURANT_LIST_LOAD:
			runTaskLoadRestaurantList(params);
			break;
			
		case RUN_TASK_RESTAURANT_LIST_UPDATE:
			runTaskUpdateRestaurantList(params);
			break;
			
		case RUN_TASK_RESTAURANT_SUMMARY:
			runTaskRestaurantSummary();
			break;
			
		case RUN_TASK_RESTAURANT_SUMMARY_UPDATE:
			runTaskUpdateRestaurantSummary(params);
			break;
			
		case RUN_TASK_REQ_LOCATION:
			enterManualLocation(params);
			break;
			
		case RUN_TASK_FILTER_INIT:
			// Reached after a manually entered location is stored, so the panel is set up again
			// for it.
			m_restaurantFilterView.initFilter(m_restaurantFilter);
			break;
			
		case RUN_TASK_RESTAURANT_SUMMARY_FAILED:
			// Only the loader is hidden on failure; the lists keep their previous content and
			// m_isDone stays false.
			m_loaderView.setVisibility(View.GONE);
			break;
		}
	}
	
	private void runTaskUpdateRestaurantSummary(Object... args) {
		m_restaurantSummary = (RestaurantSummary) args[0];
		Set<String> set = m_restaurantSummary.m_headingTextMap.keySet();
		// Summary heading keys are query values, not display names; m_summaryMap maps them back
		// below.
		m_restaurantCountList = new ArrayList<String>(set);
		List<String> restaurantsWithCount = new ArrayList<String>();
		List<String> countDiff = new ArrayList<String>();
		Collections.sort(m_restaurantCountList);
		m_restaurantList.clear();
		m_otherCategoryRestaurants.clear();
		// Starting again from the copies means a category dropped by one summary can return with
		// the next.
		m_restaurantList.addAll(m_restaurants);
		m_otherCategoryRestaurants.addAll(m_otherRestaurants);
		for(int i = 0; i<m_restaurantCountList.size(); i++) {
			if(m_summaryMap.containsKey(m_restaurantCountList.get(i))){
				countDiff.add(m_summaryMap.get(m_restaurantCountList.get(i)));
			}
		}
		
		// A default row with a count stays above the header; one without a count moves to the
		// other list, except "With Coupons", which is never moved and is re-added below only when
		// coupons exist. For example, defaults A (value "a") and B (value "b") with only "a" in
		// the heading map keep A above and move B below.
		for(int i = 0; i<m_restaurantList.size(); i++) {
			if(countDiff.contains(m_restaurantList.get(i))) {
				restaurantsWithCount.add(m_restaurantList.get(i));
			} else if(!m_restaurantList.get(i).equalsIgnoreCase("With Coupons")){
				m_otherCategoryRestaurants.add(m_restaurantList.get(i));
			}
		}
		
		m_restaurantList.clear();
		m_restaurantList.addAll(restaurantsWithCount);
		Collections.sort(m_otherCategoryRestaurants);
		// Insertion at index 1 needs at least one row, hence the size check; with one row the
		// coupon row becomes the last entry.
		if (m_restaurantSummary.m_couponFlagMap!=null && m_restaurantSummary.m_couponFlagMap.containsKey("Y") && m_restaurantList.size() > 0) {
			m_restaurantList.add(1, "With Coupons");
		}
		m_isDone = true;
		if(m_restaurantObserver != null) {
			m_restaurantObserver.onChanged();
		}
		m_loaderView.setVisibility(View.GONE);
	}
	
	private void runTaskRestaurantSummary() {
		Location loc = Data.appSession().getLocation();
		// Without a location nothing is fetched; the session listener set in onCreate starts the
		// fetch when a location arrives.
		if (loc != null) {
			try {
				m_isDone = false;
				RestaurantSummaryTask rst = new RestaurantSummaryTask(this.getActivity());
				if(m_restaurantFilter != null){
					rst.setFilter(m_restaurantFilter);
					rst.setLocation(loc);
				}
				// the first search uses a fixed default distance
				if(m_isInitialFilter) {
					rst.setDistance(5.3);
				}
				// The task runs synchronously on this worker call and the result is handed to the
				// UI task that applies it.
				RestaurantSummary restaurantCount = rst.execute();
				execUI(RUN_TASK_RESTAURANT_SUMMARY_UPDATE, restaurantCount);
			} catch(Exception e) {
				e.printStackTrace();
				execUI(RUN_TASK_RESTAURANT_SUMMARY_FAILED);
				showMessageDialog("Sorry! There was an error processing your request. Please try again.");
			}
		}
	}

	private void runTaskLoadRestaurantList(Object... args) {
		try {
			final String filename = (String) args[0];
			OpenAssetTask oat = new OpenAssetTask(this.getActivity(), filename);
			// The asset bytes are turned into a String with the platform default charset.
			String data = new String(oat.execute());
			execUI(RUN_TASK_RESTAURANT_LIST_UPDATE, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void runTaskUpdateRestaurantList(Object... args) {
		try {
			String name;
			String value;
			JSONObject json = new JSONObject((String) args[0]);
			JSONObject jsonRestaurants = json.optJSONObject("DefaultRestaurants");
			JSONObject otherRestaurants = json.optJSONObject("OtherRestaurants");
			// Both JSON sections must be present: optJSONObject gives null for a missing one, and
			// the NullPointerException here is caught below, leaving the lists partly filled.
			JSONArray names = jsonRestaurants.names();
			for (int i = 0; i < names.length(); i++) {
				name = names.getString(i);
				value = JSONUtil.optString(jsonRestaurants, name);
				m_restaurantList.add(name);
				m_map.put(name, value);
				// Values shared by two defaults keep only the last name in the reverse map.
				m_summaryMap.put(value, name);
			}
			Collections.sort(m_restaurantList);
			// Inserting at index 1 requires the default section to have at least one entry,
			// otherwise an IndexOutOfBoundsException is caught below.
			m_restaurantList.add(1, "With Coupons");
			// The coupon row maps to the plain value "Restaurants".
			m_map.put("With Coupons", "Restaurants");
			JSONArray otherRestaurantNames = otherRestaurants.names();
			for (int i = 0; i < otherRestaurantNames.length(); i++) {
				name = otherRestaurantNames.getString(i);
				value = JSONUtil.optString(otherRestaurants, name);
				m_otherCategoryRestaurants.add(name);
				m_map.put(name, value);
			}
			m_restaurants.addAll(m_restaurantList);
			m_otherRestaurants.addAll(m_otherCategoryRestaurants);
			// A summary that came first was applied to the empty lists, so it is applied again.
			if(m_isDone) {
				runTaskUpdateRestaurantSummary(m_restaurantSummary);
			} else if(m_restaurantObserver != null) {
				m_restaurantObserver.onChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void enterManualLocation(Object... args) {
		try {
			DialogTask dt = new DialogTask(this.getActivity());
			// Nothing happens while another dialog is in the foreground.
			if (dt.isDialogInForeground() == false) {
				dt.setDialog(EnterManualLocationDialog.class);
				dt.execute();
				// After the dialog task returns, a location search screen is started and this
				// worker waits for its result.
				ActivityResultTask art = new ActivityResultTask(this.getActivity());
				SearchIntent i = new SearchIntent(this.getActivity());
				i.setSearchTypeLocation();
				art.setIntent(i);
				ActivityResultTask.ActivityResult result = art.execute();
				// Only an OK result with data is used; cancelling or any other result finishes the
				// hosting activity.
				if (result.code == Activity.RESULT_OK && result.data != null) {
					Location location = (Location) result.data.getParcelableExtra("location");
					Data.appSession().setLocation(location);
					// The filter panel is reset on the UI side and a new summary fetch is queued
					// with the stored location.
					execUI(RUN_TASK_FILTER_INIT);
					execBG(RUN_TASK_RESTAURANT_SUMMARY);
				} else {
					this.getActivity().finish();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lays out three kinds of rows: m_restaurantList entries at positions 0 to n-1, one header at
	 * n, then m_otherCategoryRestaurants entries. With 5 rows above and 3 below, getCount is 9,
	 * the header sits at 5, and rows 6 to 8 map to other entries 0 to 2.
	 */
	private class RestaurantAdapter implements ListAdapter {

		public int getCount() {
			// The extra one is the header row, counted even when both lists are empty.
			return m_restaurantList.size() + m_otherCategoryRestaurants.size() + 1;
		}

		public Object getItem(int position) {
			return position > m_restaurantList.size() ? m_otherCategoryRestaurants.get(position - (m_restaurantList.size() + 1)) : m_restaurantList.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public int getItemViewType(int position) {
			// 0 for rows above the header, 1 for the header, 2 for rows below; getViewTypeCount
			// returns 3 to match.
			return position == m_restaurantList.size() ? 1 : position > m_restaurantList.size()? 2 : 0;
		}

		public View getView(int position, View view, ViewGroup vg) {
			int type = getItemViewType(position);
			switch (type) {
			case 0:
				view = restaurantItemView(position, view, vg);
				break;
				
			case 1:
				view = otherCategoryView(position, view, vg);
				break;
			
			case 2:
				view = otherRestaurantItemView(position, view, vg);
				break;
			}
			return view;
		}

		private View restaurantItemView(int position, View view, ViewGroup vg) {
			// A new row is inflated on each call and the recycled view is not used, so no text or
			// count from an earlier row carries over.
			view = mInflater.inflate(R.layout.list_item_location, vg, false);
			// 48 dp is converted to pixels for the current display density.
			view.getLayoutParams().height = ViewUtil.convertDp(48, vg.getContext());
			String name = m_restaurantList.get(position);
			TextView tv = (TextView) view.findViewById(R.id.name);
			tv.setText(name);
			// The coupon row's count comes from the "Y" entry of the coupon map, or "0" when no
			// summary has been applied or the entry is missing.
			if (position == 1 && tv.getText().toString().equalsIgnoreCase("with coupons")) {
				TextView countView = (TextView) view.findViewById(R.id.count);
				countView.setVisibility(View.VISIBLE);
				if (m_isDone && m_restaurantSummary.m_couponFlagMap!=null && m_restaurantSummary.m_couponFlagMap.containsKey("Y")) {
					countView.setText(String.format("%d", m_restaurantSummary.m_couponFlagMap.get("Y")));
				} else {
					countView.setText("0");
				}
			} else if (m_restaurantCountList != null && m_isDone && m_restaurantSummary.m_headingTextMap.containsKey(m_map.get(name))){
				int count = m_restaurantSummary.m_headingTextMap.get(m_map.get(name));
				TextView countView = (TextView) view.findViewById(R.id.count);
				countView.setVisibility(View.VISIBLE);
				// Zero shows as "--" instead of a number.
				if(count > 0) {
					countView.setText(String.format("%d", count));
				} else {
					countView.setText("--");
				}
			}
			return view;
		}

		private View otherRestaurantItemView(int position, View view, ViewGroup vg) {
			// Recycled rows here come only from type 2 rows, so reusing them just needs a new
			// name.
			if (view == null) {
				view = mInflater.inflate(R.layout.list_item_location, vg, false);
				view.getLayoutParams().height = ViewUtil.convertDp(48, vg.getContext());
			}
			int pos = position - (m_restaurantList.size()+1);
			String name = m_otherCategoryRestaurants.get(pos);
			TextView tv = (TextView) view.findViewById(R.id.name);
			tv.setText(name);
			return view;
		}
		
		private View otherCategoryView(int position, View view, ViewGroup vg) {
			return mInflater.inflate(R.layout.list_item_header, vg, false);
		}
		
		public int getViewTypeCount() {
			return 3;
		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean isEmpty() {
			// Only rows above the header count, so the list is reported empty while only the
			// header and other categories exist.
			return m_restaurantList.isEmpty();
		}

		public void registerDataSetObserver(DataSetObserver observer) {
			// A second observer replaces the first; unregistering clears it whatever observer is
			// passed.
			m_restaurantObserver = observer;
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
			m_restaurantObserver = null;
		}

		public boolean areAllItemsEnabled() {
			return true;
		}

		public boolean isEnabled(int position) {
			// The header row cannot be clicked.
			return position != m_restaurantList.size();
		}
	}

	@Override
	public void onSessionChanged(Session session, String property) {
		if(session instanceof AppSession) {
		  	if (AppSession.LOCATION.equals(property)) {
		  		// The listener is removed on the first location or invalid-location event, so
		  		// later location changes do not trigger another fetch from here.
		  		session.removeListener(this);
		  		m_restaurantFilterView.initFilter(m_restaurantFilter);
		  		execBG(RUN_TASK_RESTAURANT_SUMMARY);
	    	} else if(AppSession.LOCATION_INVALID.equals(property)) {
	    		session.removeListener(this);
	    		// An invalid location starts the manual entry flow on a worker, which can store a
	    		// new location or finish the activity.
	    		execBG(RUN_TASK_REQ_LOCATION);
	    	}
		}
	}
	
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		String clickId = null;
		// The loader is shown for every toggle, including ones made from code below, and the fetch
		// at the end hides it again.
		m_loaderView.setVisibility(View.VISIBLE);
		switch(buttonView.getId()) {
			case R.id.filter_price1:
				clickId = "525";
				break;
				
			case R.id.filter_price2:
				clickId = "525";
				break;
				
			case R.id.filter_price3:
				clickId = "525";
				break;
				
			case R.id.filter_price4:
				clickId = "525";
				break;
				
			case R.id.filter_rating:
				clickId = "469";
				break;
				
			case R.id.filter_deals:
				clickId = "471";
				break;
				
			case R.id.filter_menu:
				clickId = "470";
				break;
				
			case R.id.filter_order_online:
				// Order online and book table exclude each other. If the other box was checked,
				// setChecked(false) calls this method again with isChecked false, which logs
				// nothing but queues another summary fetch.
				if(isChecked) {
					clickId = "2083";
					CheckBox bookTable = (CheckBox) mView.findViewById(R.id.filter_book_table);
					bookTable.setChecked(false);
				}
				break;
			
			case R.id.filter_book_table:
				if(isChecked) {
					clickId = "2082";
					CheckBox orderOnline = (CheckBox) mView.findViewById(R.id.filter_order_online);
					orderOnline.setChecked(false);
				}
				break;
		}
		// A null clickId, as when order online or book table is unchecked, logs nothing.
		logFilterButtonClick(clickId);
		m_restaurantFilterView.isFilterChanged(m_restaurantFilter);
		// After the first user change the fetch no longer forces the fixed startup distance.
		m_isInitialFilter = false;
		execBG(RUN_TASK_RESTAURANT_SUMMARY);
	}

	private void setDistanceDisplay(double distance) {
		// The distance is shown with one decimal, so 2.5 shows as "within 2.5 miles" in bold.
		Spanned distanceSpan = Html.fromHtml(String.format("within <B>%.1f miles</B>", distance));
		TextView textView = (TextView)mView.findViewById(R.id.filter_distance_active);
		textView.setText(distanceSpan);
	}
	
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags update the label; progress set from code is ignored here.
		if(fromUser) {
			// never display less than 0.1 miles
			if(progress < 10){
				progress = 10;
			}
			// Progress is hundredths of a mile: 250 gives 2.5 miles, and 5 is raised to 10, giving
			// 0.1.
			double distance = progress/100.0;
			setDistanceDisplay(distance);
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * The fetch runs only when the drag ends, not on each progress step.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		String clickId = "1630";
		logFilterButtonClick(clickId);
		m_restaurantFilterView.isFilterChanged(m_restaurantFilter);
		m_isInitialFilter = false;
		m_loaderView.setVisibility(View.VISIBLE);
		execBG(RUN_TASK_RESTAURANT_SUMMARY);
		// The label is set from m_restaurantFilter.distance after isFilterChanged, not from the
		// slider progress, so it can differ from the value shown during the drag.
		setDistanceDisplay(m_restaurantFilter.distance);
	}
	
	/**
	 * Logged when the first row of the list is tapped.
	 */
	private void logAllRestaurantsClick() {
		Bundle adms = new Bundle();
		adms.putString("prop6", "1918");
		adms.putString("eVar6", "1918");
		adms.putString("prop8", "restaurant_wizard");
		adms.putString("eVar8", "restaurant_wizard");
		Log.admsClick(getActivity(), adms);
	}
	
	/**
	 * Logged for any other category tap, above or below the header, including the error case
	 * there; the coupon row logs neither event.
	 */
	private void logRestaurantCuisineClick() {
		Bundle adms = new Bundle();
		adms.putString("prop6", "1912");
		adms.putString("eVar6", "1912");
		adms.putString("prop8", "restaurant_wizard");
		adms.putString("eVar8", "restaurant_wizard");
		Log.admsClick(getActivity(), adms);
	}
	
	/**
	 * Each non-null clickId is sent twice: once with the prop and eVar keys to admsClick and once
	 * as linkType to ypcstClick.
	 */
	private void logFilterButtonClick(String clickId) {
		if(clickId != null) {
			Bundle adms = new Bundle();
			adms.putString("prop6", clickId);
			adms.putString("eVar6", clickId);
			adms.putString("prop8", "restaurant_wizard");
			adms.putString("eVar8", "restaurant_wizard");
			Log.admsClick(getActivity(), adms);
			
			Bundle ypcst = new Bundle();
			ypcst.putString("linkType", clickId);
			Log.ypcstClick(getActivity(), ypcst);
		}
	}
}
