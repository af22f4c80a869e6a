/*
 * Shows a restaurant finder with two tabs: restaurant categories with match counts for the user's
 * location, and a menu-item list. Both lists come from a bundled JSON asset, and a row tap opens
 * business search results. Work goes through execBG and execUI with a task id; runTask dispatches
 * each id to its handler, and background steps post their results back as UI tasks. The asset list
 * and the summary counts are requested together and may arrive in either order, so both handlers
 * rebuild the displayed lists from shared snapshots. Filter changes and a new session location
 * each start another summary request.
 */
package com.pelnonix.android.ypmobile;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.DataSetObserver;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnonix.android.task.ActivityResultTask;
import com.pelnonix.android.task.DialogTask;
import com.pelnonix.android.task.OpenAssetTask;
import com.pelnonix.android.util.JSONUtil;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.RestaurantFilter;
import com.pelnonix.android.ypmobile.data.RestaurantSummary;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.session.AppSession;
import com.pelnonix.android.ypmobile.dialog.EnterManualLocationDialog;
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen;
import com.pelnonix.android.ypmobile.intent.BusinessSRPIntent;
import com.pelnonix.android.ypmobile.intent.LocationIntent;
import com.pelnonix.android.ypmobile.intent.MenuSearchIntent;
import com.pelnonix.android.ypmobile.intent.SearchIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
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

public class RestaurantWizardActivity extends YPMenuActivity implements View.OnClickListener, ListView.OnScrollListener,
		ListView.OnItemClickListener, CheckBox.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener,
		SeekBar.OnSeekBarChangeListener, Session.Listener, RestaurantView.Listener {
	/**
	 * Full-screen progress overlay; it is shown when a summary request starts and hidden when one
	 * is applied or fails.
	 */
	private FrameLayout m_loaderView;
	/**
	 * m_isDone is true once a summary has been applied and false while a request is running;
	 * m_isIinitialFilter stays true until the user touches a filter and forces the default
	 * distance; m_defaultRestaurantTab suppresses the restaurant-tab log until the menu tab has
	 * been shown once.
	 */
	private boolean m_isDone, m_isIinitialFilter, m_defaultRestaurantTab;
	/**
	 * Id of the tab being shown; it starts at 0, so the first tab selection always passes the
	 * change check in the radio listener.
	 */
	private int m_checkedId;

	/**
	 * m_map maps a display name to its id for default, other and menu names, and the extra "With
	 * Coupons" row maps to "Restaurants"; m_summaryMap is the reverse (id to name) for default
	 * restaurants only.
	 */
	private Map<String, String> m_map = new HashMap<>(), m_summaryMap = new HashMap<>();
	/**
	 * m_restaurantList is the displayed main list and is rebuilt on every summary; m_menuList
	 * holds the sorted menu names.
	 */
	private List<String> m_restaurantList = new ArrayList<>(), m_menuList = new ArrayList<>();

	private ListAdapter m_restaurantAdapter = new RestaurantAdapter(), m_menuAdapter = new MenuAdapter();
	/**
	 * Sorted category ids taken from the last summary's heading map.
	 */
	private List<String> m_restaurantCountList = new ArrayList<>();

	private RestaurantFilterView m_restaurantFilterView;
	private RestaurantFilter m_restaurantFilter = new RestaurantFilter();
	private RestaurantSummary m_restaurantSummary;

	/**
	 * Each adapter keeps a single observer here, and the handlers call onChanged on it after
	 * changing that adapter's lists.
	 */
	private DataSetObserver m_restaurantObserver, m_menuObserver;

	// task ids for execBG / execUI
	private static final int BG_LOAD_RESTAURANT_LIST = 0;
	private static final int UI_INIT_ADAPTER_FROM_JSON = 2;
	private static final int UI_INIT_MENU_ADAPTER_FROM_JSON = 3;
	private static final int BG_RESTAURANT_SUMMARY = 4;
	private static final int UI_RESTAURANT_SUMMARY = 5;
	private static final int BG_ENTER_MANUAL_LOCATION = 6;
	private static final int UI_INIT_FILTER = 7;
	private static final int UI_RESTAURANT_SUMMARY_FAILED = 8;

	/**
	 * m_otherCategoryRestaurnts is the displayed "other categories" list; m_restaurants and
	 * m_otherRestaurants are snapshots of the asset-derived lists, so each summary can start again
	 * from the full lists.
	 */
	private List<String> m_otherCategoryRestaurnts = new ArrayList<>(), m_restaurants = new ArrayList<>(),
			m_otherRestaurants = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A resource flag can lock this screen to portrait on some configurations.
		if (getResources().getBoolean(R.bool.force_portrait)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// With no location yet, the session listener waits for one, and the summary request below
		// does nothing until then.
		if (Data.appSession().getLocation() == null) {
			Data.appSession().addListener(this);
		}

		setContentView(R.layout.restaurant_wizard);

		// Runs before the tab and filter setup so the overlay is in place from the first frame.
		showCoachScreen();

		// The restaurants tab is the default unless saved state holds another id.
		int checkedId = R.id.radio_button_restaurants;
		m_defaultRestaurantTab = true;

		if (savedInstanceState != null) {
			checkedId = savedInstanceState.getInt("checkedId", checkedId);
		}
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group_switch_view);
		radioGroup.setOnCheckedChangeListener(LogClickListener.get(this));
		radioGroup.check(checkedId);

		ListView restaurantListView = (ListView) findViewById(R.id.list_restaurants);
		ListView menuListView = (ListView) findViewById(R.id.list_menu);

		restaurantListView.setAdapter(m_restaurantAdapter);
		menuListView.setAdapter(m_menuAdapter);

		restaurantListView.setOnItemClickListener(this);
		menuListView.setOnItemClickListener(this);

		Button menuText = (Button) findViewById(R.id.edit_menu_search);
		menuText.setOnClickListener(this);

		m_restaurantFilterView = (RestaurantFilterView) findViewById(R.id.restaurant_filter_view);
		// m_isIinitialFilter makes the first summary request use the fixed starting distance.
		m_restaurantFilterView.initFilter(m_restaurantFilter);
		m_isIinitialFilter = true;

		CheckBox filterCheckBox = (CheckBox) findViewById(R.id.check_price_1);
		filterCheckBox.setOnCheckedChangeListener(this);

		filterCheckBox = (CheckBox) findViewById(R.id.check_price_2);
		filterCheckBox.setOnCheckedChangeListener(this);

		filterCheckBox = (CheckBox) findViewById(R.id.check_price_3);
		filterCheckBox.setOnCheckedChangeListener(this);

		filterCheckBox = (CheckBox) findViewById(R.id.check_price_4);
		filterCheckBox.setOnCheckedChangeListener(this);

		filterCheckBox = (CheckBox) findViewById(R.id.check_highest_rated);
		filterCheckBox.setOnCheckedChangeListener(this);

		filterCheckBox = (CheckBox) findViewById(R.id.check_has_menu);
		filterCheckBox.setOnCheckedChangeListener(this);

		filterCheckBox = (CheckBox) findViewById(R.id.check_deals_only);
		filterCheckBox.setOnCheckedChangeListener(this);

		filterCheckBox = (CheckBox) findViewById(R.id.check_book_a_table);
		filterCheckBox.setOnCheckedChangeListener(this);

		filterCheckBox = (CheckBox) findViewById(R.id.check_order_online);
		filterCheckBox.setOnCheckedChangeListener(this);

		SeekBar distanceSeekBar = (SeekBar) findViewById(R.id.seek_bar_distance);
		distanceSeekBar.setOnSeekBarChangeListener(this);

		// The filter panel is measured so its full height is known before the first layout pass.
		ViewUtil.measureAndLayout(m_restaurantFilterView);
		int openHeight = m_restaurantFilterView.getMeasuredHeight();

		// The closed height reaches to the bottom of the distance control, so only that part of
		// the filter shows when the panel is closed.
		int closedHeight = findViewById(R.id.distance_filter_view).getBottom();

		View dragBar = findViewById(R.id.passive_drag_bar);
		ViewUtil.measureAndLayout(dragBar);

		// Adds one and a half drag-bar heights to both sizes so the bar stays visible; for
		// example, a 40 px bar gives a slop of 60 px.
		int slop = dragBar.getHeight() * 3 / 2;
		openHeight += slop;
		closedHeight += slop;

		RestaurantView restaurantView = (RestaurantView) findViewById(R.id.restaurant_view);
		restaurantView.setInitialFilterHeight(closedHeight);
		restaurantView.setClosedFilterHeight(closedHeight);
		restaurantView.setOpenFilterHeight(openHeight);
		restaurantView.setListener(this);

		// get the default restaurant list from assets
		m_loaderView = (FrameLayout) findViewById(R.id.restaurant_wizard_progress_bar);
		m_loaderView.setVisibility(View.VISIBLE);

		// The two jobs run independently; whichever finishes second still sees the other's data,
		// because runTaskUpdateRestaurantList reapplies a summary that arrived first.
		execBG(BG_RESTAURANT_SUMMARY);
		execBG(BG_LOAD_RESTAURANT_LIST, "restaurantwizard.txt");
	}

	@Override
	public void onDestroy() {
		// The listener may already be gone after a location event; it is removed again here so the
		// session drops its reference to this activity.
		Data.appSession().removeListener(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Title, back button and log tag are set on every resume because the toolbar belongs to
		// the shared menu activity.
		Toolbar toolbar = getActionBarToolbar();

		toolbar.setTitle(getString(R.string.restaurant_wizard_title));
		enableToolbarBackButton();

		ToolbarLogScreen toolbarLogScreen = getToolbarLogScreen();

		// The tag is set only once a tab has been chosen; getToolbarLogScreen returns null before
		// that.
		if (toolbarLogScreen != null) {
			toolbar.setTag(R.id.log_screen_tag, toolbarLogScreen);
		}
	}

	private void showCoachScreen() {
		// The first-run flag is cleared as soon as the overlay is shown; onSaveInstanceState sets
		// it again if the overlay is still up.
		if (Data.appSettings().restaurantWizardFirstTime().get()) {
			findViewById(R.id.restaurant_wizard_coach_screen).setVisibility(View.VISIBLE);
			findViewById(R.id.text_view_restaurant_wizard_coach_screen).setVisibility(View.VISIBLE);
			findViewById(R.id.tap_here_to_begin_textview).setVisibility(View.VISIBLE);
			View coachScreenCover = findViewById(R.id.restaurant_wizard_coach_screen);
			coachScreenCover.setOnClickListener(this);
			Data.appSettings().restaurantWizardFirstTime().set(false);
		}
	}

	private void onClickCoachScreenCover() {
		findViewById(R.id.text_view_restaurant_wizard_coach_screen).setVisibility(View.GONE);
		findViewById(R.id.tap_here_to_begin_textview).setVisibility(View.GONE);
		findViewById(R.id.pointer).setVisibility(View.GONE);
		findViewById(R.id.arrow).setVisibility(View.GONE);
		View coachScreenCover = findViewById(R.id.restaurant_wizard_coach_screen);
		coachScreenCover.setOnClickListener(null);
		coachScreenCover.setVisibility(View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Adapter adapter = parent.getAdapter();

		if (adapter instanceof MenuAdapter) {
			BusinessSRPIntent intent = new BusinessSRPIntent(this);
			intent.setMenuSearch(m_menuList.get(position));
			intent.setBackEnabled(true);
			startActivityForResult(intent, 0);
		} else if (adapter instanceof RestaurantAdapter) {
			// Rows below the main-list size are main categories; the header row sits at the size
			// index, and other categories follow it.
			if (position < m_restaurantList.size()) {
				String categoryId;
				BusinessSRPIntent intent = new BusinessSRPIntent(this);
				// Called so the filter view can act on m_restaurantFilter before the filter is put
				// into the intent; its result is not used.
				m_restaurantFilterView.isFilterChanged(m_restaurantFilter);

				// Row 0 always searches with category id "1", whatever name it shows.
				if (position == 0) {
					categoryId = "1";
					logAllRestaurantsClick();
				} else if (position == 1 && m_restaurantList.get(1).equalsIgnoreCase("with coupons")) {
					categoryId = "2";
				} else {
					// Any other main row sends the id that the asset gave for its name.
					categoryId = m_map.get(m_restaurantList.get(position));
					logRestaurantCuisineClick();
				}

				intent.setRestaurantSearch(m_restaurantFilter, categoryId);
				intent.setSearchTerm("Restaurants");
				intent.setBackEnabled(true);
				startActivityForResult(intent, 0);
			} else {
				logRestaurantCuisineClick();
				BusinessSRPIntent intent = new BusinessSRPIntent(this);
				// Converts the list position to an index into the other list; with 4 main rows,
				// position 6 becomes 6 - 5 = 1.
				position = position - (m_restaurantList.size() + 1);

				// A negative index can only come from the header row, which isEnabled already
				// reports as disabled.
				if (position >= 0) {
					// Other categories search by their mapped value as a search term, not by
					// category id with the filter.
					intent.setSearchTerm(m_map.get(m_otherCategoryRestaurnts.get(position)));
					intent.setBackEnabled(true);
					startActivityForResult(intent, 0);
				} else {
					showMessageDialog("Sorry! There was an error processing your request. Please try again.");
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		View coachScreen = findViewById(R.id.restaurant_wizard_coach_screen);

		// A recreation while the overlay is still shown (for example, on rotation) resets the
		// first-run flag, so showCoachScreen shows the overlay again.
		if (coachScreen.isShown()) {
			Data.appSettings().restaurantWizardFirstTime().set(true);
		}
	}

	@Override
	public void onClick(View view) {
		// Handles the coach overlay cover and the menu search button; both register this activity
		// as their listener.
		switch (view.getId()) {
			case R.id.restaurant_wizard_coach_screen:
				onClickCoachScreenCover();
				break;
			case R.id.edit_menu_search:
				startActivity(new MenuSearchIntent(this));
				break;
		}
	}

	@Override
	public void onFilterOpened() {
		View filterButton = findViewById(R.id.passive_drag_bar);
		((ImageView) filterButton).setImageResource(R.drawable.arrow_down);
	}

	@Override
	public void onFilterClosed() {
		View filterButton = findViewById(R.id.passive_drag_bar);
		((ImageView) filterButton).setImageResource(R.drawable.arrow_up);
	}

	@Override
	public void onDragBarClicked() {
		RestaurantView restaurantView = (RestaurantView) findViewById(R.id.restaurant_view);
		restaurantView.setFilterOpen(!restaurantView.isFilterOpen());
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		Checkable radioButton = (Checkable) radioGroup.findViewById(checkedId);

		// Also skips repeated calls for the tab that is already shown.
		if (radioButton.isChecked() && checkedId != m_checkedId) {
			m_checkedId = checkedId;

			switch (checkedId) {
				case R.id.radio_button_restaurants:
					findViewById(R.id.restaurant_view).setVisibility(View.VISIBLE);
					findViewById(R.id.menu_view).setVisibility(View.GONE);

					// The restaurant tab is logged only after the user has opened the menu tab at
					// least once, so the default selection at start-up is not counted.
					if (!m_defaultRestaurantTab) {
						logRestaurantTabClick();
					}
					break;

				case R.id.radio_button_menu:
					m_defaultRestaurantTab = false;
					findViewById(R.id.menu_view).setVisibility(View.VISIBLE);
					findViewById(R.id.restaurant_view).setVisibility(View.GONE);
					logMenuTabClick();
					break;
			}
		}
	}

	@Override
	public void runTask(int taskId, Object... params) {
		switch (taskId) {
			case BG_LOAD_RESTAURANT_LIST:
				runTaskLoadRestaurantList(params);
				break;

			case UI_INIT_ADAPTER_FROM_JSON:
				runTaskUpdateRestaurantList(params);
				break;

			case UI_INIT_MENU_ADAPTER_FROM_JSON:
				runTaskUpdateMenuList(params);
				break;

			case BG_RESTAURANT_SUMMARY:
				runTaskRestaurantSummary();
				break;

			case UI_RESTAURANT_SUMMARY:
				runTaskUpdateRestaurantSummary(params);
				break;

			case BG_ENTER_MANUAL_LOCATION:
				enterManualLocation(params);
				break;

			case UI_INIT_FILTER:
				m_restaurantFilterView.initFilter(m_restaurantFilter);
				break;

			case UI_RESTAURANT_SUMMARY_FAILED:
				m_loaderView.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Applies a summary to the lists: restores the full asset lists, keeps in the main list only
	 * categories whose id has a count, and moves the rest to the other list.
	 */
	private void runTaskUpdateRestaurantSummary(Object... params) {
		m_restaurantSummary = (RestaurantSummary) params[0];
		Set<String> set;
		List<String> restaurantCountList;
		List<String> restaurantsWithCount = new ArrayList<>();
		// Heading keys are category ids; they are sorted and turned back into names through
		// m_summaryMap, and ids with no default name are dropped.
		set = m_restaurantSummary.m_headingTextMap.keySet();
		m_restaurantCountList = new ArrayList<String>(set);
		restaurantCountList = new ArrayList<String>();
		Collections.sort(m_restaurantCountList);

		// Starts again from the snapshots so repeated summaries do not keep shrinking the lists.
		m_restaurantList.clear();
		m_otherCategoryRestaurnts.clear();
		m_restaurantList.addAll(m_restaurants);
		m_otherCategoryRestaurnts.addAll(m_otherRestaurants);

		for (int i = 0; i < m_restaurantCountList.size(); i++) {
			if (m_summaryMap.containsKey(m_restaurantCountList.get(i))) {
				restaurantCountList.add(m_summaryMap.get(m_restaurantCountList.get(i)));
			}
		}

		// For example, main [A, With Coupons, B, C] with counts only for A and C gives main [A,
		// C], and B moves to the other list.
		for (int i = 0; i < m_restaurantList.size(); i++) {
			if (restaurantCountList.contains(m_restaurantList.get(i))) {
				restaurantsWithCount.add(m_restaurantList.get(i));
			} else {
				// The coupon row is never moved to the other list; it is added back below only
				// when coupons exist.
				if (!m_restaurantList.get(i).equalsIgnoreCase("With Coupons")) {
					m_otherCategoryRestaurnts.add(m_restaurantList.get(i));
				}
			}
		}

		m_restaurantList.clear();
		m_restaurantList.addAll(restaurantsWithCount);
		Collections.sort(m_otherCategoryRestaurnts);

		// Needs at least one kept category, because the coupon row always goes at index 1, under
		// the first category.
		if (m_restaurantSummary.m_couponFlagMap != null && m_restaurantSummary.m_couponFlagMap.containsKey("Y")) {
			if (m_restaurantList.size() > 0)
				m_restaurantList.add(1, "With Coupons");
		}
		m_isDone = true;
		if (m_restaurantObserver != null) m_restaurantObserver.onChanged();
		// The loader is hidden here, or by a failed request, so it stays up while there is no
		// location.
		m_loaderView.setVisibility(View.GONE);
	}

	/**
	 * Runs off the UI thread. Exceptions are printed, hide the loader and show an error message.
	 */
	private void runTaskRestaurantSummary() {
		// Without a location the method returns at once; onSessionChanged or enterManualLocation
		// requests again once a location is set.
		Location loc = Data.appSession().getLocation();

		if (loc != null) {
			try {
				// Cleared before the request so the adapter stops showing counts from an older
				// summary.
				m_isDone = false;
				RestaurantSummaryTask rst = new RestaurantSummaryTask(this);

				if (m_restaurantFilter != null) {
					rst.setFilter(m_restaurantFilter);
					rst.setLocation(loc);
				}

				// Until the user changes a filter, the fixed 5.3 distance is sent in place of the
				// filter view's value.
				if (m_isIinitialFilter) {
					rst.setDistance(5.3);
				}

				if (loc != null) {
					// Blocks this background thread until the summary arrives, then hands it to
					// the UI thread.
					RestaurantSummary restaurantCount = rst.execute();
					execUI(UI_RESTAURANT_SUMMARY, restaurantCount);
				}
			} catch (Exception e) {
				e.printStackTrace();
				execUI(UI_RESTAURANT_SUMMARY_FAILED);
				showMessageDialog("Sorry! There was an error processing your request. Please try again.");
			}
		}
	}

	/**
	 * Fills the menu tab from the "MenuItems" object of the asset JSON; it runs once per asset
	 * load and only appends.
	 */
	private void runTaskUpdateMenuList(Object... params) {
		try {
			JSONObject json = new JSONObject((String) params[0]);
			JSONObject menuItems = json.optJSONObject("MenuItems");
			JSONArray names = menuItems.names();

			for (int i = 0; i < names.length(); i++) {
				String name = names.getString(i);
				String id = JSONUtil.optString(menuItems, name);
				m_menuList.add(name);
				// Shares m_map with the restaurant names, so a menu name equal to a restaurant
				// name replaces that entry.
				m_map.put(name, id);
			}

			// JSON object keys have no fixed order, so the names are sorted for display.
			Collections.sort(m_menuList);
			if (m_menuObserver != null) m_menuObserver.onChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the asset off the UI thread; new String decodes the bytes with the platform default
	 * charset.
	 */
	private void runTaskLoadRestaurantList(Object... params) {
		try {
			String jsonFileName = (String) params[0];

			OpenAssetTask oat = new OpenAssetTask(this, jsonFileName);
			String jsonData = new String(oat.execute());
			// The same JSON text is posted to both UI parsers; a failure here leaves both lists
			// empty and the loader unchanged.
			execUI(UI_INIT_ADAPTER_FROM_JSON, jsonData);
			execUI(UI_INIT_MENU_ADAPTER_FROM_JSON, jsonData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses "DefaultRestaurants" into the main list and both name maps, and "OtherRestaurants"
	 * into the other list.
	 */
	private void runTaskUpdateRestaurantList(Object... params) {
		try {
			JSONObject json = new JSONObject((String) params[0]);
			JSONObject jsonRestaurants = json.optJSONObject("DefaultRestaurants");
			JSONObject otherRestaurants = json.optJSONObject("OtherRestaurants");

			// A missing section makes optJSONObject return null, and the exception that follows is
			// caught below with the lists only partly filled.
			JSONArray names = jsonRestaurants.names();

			for (int i = 0; i < names.length(); i++) {
				String name = names.getString(i);
				String id = JSONUtil.optString(jsonRestaurants, name);
				m_restaurantList.add(name);
				m_map.put(name, id);
				// The reverse map lets runTaskUpdateRestaurantSummary turn summary ids back into
				// names.
				m_summaryMap.put(id, name);
			}

			Collections.sort(m_restaurantList);
			// The coupon row goes right after the first sorted name; this needs at least one
			// default name, since add at index 1 on an empty list throws into the catch.
			m_restaurantList.add(1, "With Coupons");
			m_map.put("With Coupons", "Restaurants");

			JSONArray otherRestaurantsNameArray = otherRestaurants.names();

			for (int i = 0; i < otherRestaurantsNameArray.length(); i++) {
				String otherName = otherRestaurantsNameArray.getString(i);
				String otherRestaurantId = JSONUtil.optString(otherRestaurants, otherName);
				m_otherCategoryRestaurnts.add(otherName);
				m_map.put(otherName, otherRestaurantId);
			}

			// Snapshots taken after the coupon row is added, so the summary step can restore it
			// and then decide whether to keep it.
			m_restaurants.addAll(m_restaurantList);
			m_otherRestaurants.addAll(m_otherCategoryRestaurnts);
			// A summary that came first was applied to the empty lists, so it is applied again.
			if (m_isDone) {
				runTaskUpdateRestaurantSummary(m_restaurantSummary);
			} else if (m_restaurantObserver != null) {
				m_restaurantObserver.onChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs off the UI thread: it shows the manual-location dialog, then waits for the location
	 * activity's result.
	 */
	private void enterManualLocation(Object... params) {
		try {
			DialogTask dt = new DialogTask(this);

			// Skips everything if a dialog is already showing, so repeated invalid-location events
			// do not stack prompts.
			if (!dt.isDialogInForeground()) {
				dt.setDialog(EnterManualLocationDialog.class);
				dt.execute();
				ActivityResultTask art = new ActivityResultTask(this);
				art.setIntent(new LocationIntent(this));
				ActivityResultTask.ActivityResult result = art.execute();

				// A chosen location is stored in the session; this activity's session listener was
				// removed earlier, so no second request comes from there.
				if (result.code == RESULT_OK && result.data != null) {
					Location location = (Location) result.data.getParcelableExtra("location");
					Data.appSession().setLocation(location);
					execUI(UI_INIT_FILTER);
					execBG(BG_RESTAURANT_SUMMARY);
				} else {
					// Cancelling the location prompt closes the wizard, because no list can be
					// built without a location.
					finish();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSessionChanged(Session session, String key) {
		if (session instanceof AppSession) {
			if (AppSession.LOCATION.equals(key)) {
				session.removeListener(this);
				m_restaurantFilterView.initFilter(m_restaurantFilter);
				execBG(BG_RESTAURANT_SUMMARY);
			} else if (AppSession.LOCATION_INVALID.equals(key)) {
				session.removeListener(this);
				execBG(BG_ENTER_MANUAL_LOCATION);
			}
		}
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		switch (request) {
			case 0:
				onActivityResultBusinessSRP(result, data);
				break;
		}
	}

	private void onActivityResultBusinessSRP(int result, Intent data) {
		// A successful result from the results screen passes RESULT_OK on to whoever started the
		// wizard; other results are ignored.
		if (result == RESULT_OK) {
			setResult(RESULT_OK);
		}
	}

	/**
	 * Row layout: main rows 0 to n-1 (type 0), one "other categories" header at n (type 1), then
	 * other rows (type 2). With 3 main and 2 other rows, getCount is 6, the header is at 3, and
	 * position 5 shows other index 1.
	 */
	private class RestaurantAdapter implements ListAdapter {
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			int type = getItemViewType(position);

			switch (type) {
				case 0:
					view = restaurantItemView(position, view, parent);
					break;
				case 1:
					view = otherCategoryView(position, view, parent);
					break;
				case 2:
					view = otherRestaurantItemView(position, view, parent);
					break;
			}
			return view;
		}

		private View restaurantItemView(int position, View view, ViewGroup parent) {
			// Main rows are inflated fresh on each call, so the count view never keeps the text or
			// visibility of an earlier row.
			View restaurantListItemView = getLayoutInflater().inflate(R.layout.restaurant_wizard_list_item, parent, false);
			restaurantListItemView.getLayoutParams().height = ViewUtil.convertDp(48, parent.getContext());
			String restaurantItemText = m_restaurantList.get(position);
			TextView restaurantItemTextView = (TextView) restaurantListItemView.findViewById(R.id.text_view_restaurant_name);
			restaurantItemTextView.setText(restaurantItemText);

			// Displaying count over all restaurants
			if (position == 1 && restaurantItemTextView.getText().toString().equalsIgnoreCase("with coupons")) {
				TextView resturaurantCountTextView = (TextView) restaurantListItemView.findViewById(R.id
						.text_view_restaurant_count);
				resturaurantCountTextView.setVisibility(View.VISIBLE);
				// The coupon count is the summary's "Y" coupon value, or "0" before any summary is
				// applied.
				if (m_isDone && m_restaurantSummary.m_couponFlagMap != null &&
						m_restaurantSummary.m_couponFlagMap.containsKey("Y")) {
					resturaurantCountTextView.setText(Integer.toString(m_restaurantSummary.m_couponFlagMap.get("Y")));
				} else {
					resturaurantCountTextView.setText("0");
				}
			} else if (m_restaurantCountList != null && m_isDone && m_restaurantSummary.m_headingTextMap
					.containsKey(m_map.get(restaurantItemText))) {
				// Only categories whose id is in the applied summary get a count; before that, the
				// count view keeps its layout default.
				int restaurantCount = m_restaurantSummary.m_headingTextMap.get(m_map.get(restaurantItemText));
				TextView resturaurantCountTextView = (TextView) restaurantListItemView.findViewById(R.id
						.text_view_restaurant_count);
				resturaurantCountTextView.setVisibility(View.VISIBLE);
				// A zero or negative count is shown as "--" rather than a number.
				if (restaurantCount > 0) {
					resturaurantCountTextView.setText(Integer.toString(restaurantCount));
				} else {
					resturaurantCountTextView.setText("--");
				}
			}
			return restaurantListItemView;
		}

		/**
		 * Reuses the recycled view; with three view types, the list only passes back views of this
		 * same type.
		 */
		private View otherRestaurantItemView(int position, View listItemView, ViewGroup parent) {
			if (listItemView == null) {
				listItemView = getLayoutInflater().inflate(R.layout.restaurant_wizard_list_item, parent, false);
				listItemView.getLayoutParams().height = ViewUtil.convertDp(48, parent.getContext());
			}
			// Same offset as onItemClick: one past the main list, to skip the header.
			position = position - (m_restaurantList.size() + 1);
			String restaurantItemText = m_otherCategoryRestaurnts.get(position);
			TextView restaurantItemTextView = (TextView) listItemView.findViewById(R.id.text_view_restaurant_name);
			restaurantItemTextView.setText(restaurantItemText);

			return listItemView;
		}

		/**
		 * The header row is a fixed layout with no data bound to it.
		 */
		private View otherCategoryView(int position, View view, ViewGroup parent) {
			return getLayoutInflater().inflate(R.layout.other_categories, parent, false);
		}

		@Override
		public int getCount() {
			// The extra 1 is the header row, which is counted even when both lists are empty.
			return m_restaurantList.size() + m_otherCategoryRestaurnts.size() + 1;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public boolean isEmpty() {
			// Checks only the main list, so the adapter reports empty while the asset has not
			// loaded or the summary kept no categories.
			return m_restaurantList.isEmpty();
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Keeps only the latest observer; unregistering clears it whatever observer is passed
			// in.
			m_restaurantObserver = observer;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			m_restaurantObserver = null;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			// Disables the header row so it cannot be tapped.
			return position == m_restaurantList.size() ? false : true;
		}

		@Override
		public Object getItem(int position) {
			// Positions past the header map into the other list with the same offset; lower
			// positions index the main list.
			return position > m_restaurantList.size() ?
					m_otherCategoryRestaurnts.get(position - (m_restaurantList.size() + 1)) :
					m_restaurantList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public int getItemViewType(int position) {
			// 1 for the header at the main-list size, 2 after it, 0 before it.
			return position == m_restaurantList.size() ? 1 : position > m_restaurantList.size() ? 2 : 0;
		}
	}

	/**
	 * Single-type adapter over m_menuList, backed by the same observer scheme as the restaurant
	 * adapter.
	 */
	private class MenuAdapter implements ListAdapter {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.menu_search_list_item, parent, false);
			}
			// The row height is set to 48 dp on every bind, including reused views.
			convertView.getLayoutParams().height = ViewUtil.convertDp(48, parent.getContext());
			String menuItem = m_menuList.get(position);
			TextView menuItemTextView = (TextView) convertView.findViewById(R.id.text_view_menu_item);
			menuItemTextView.setText(menuItem);
			return convertView;
		}

		@Override
		public int getCount() {
			return m_menuList.size();
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			return m_menuList.isEmpty();
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			m_menuObserver = observer;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			m_menuObserver = null;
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
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public Object getItem(int position) {
			return m_menuList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		String selectorId = null;
		// The loader stays up until the summary is applied or fails.
		m_loaderView.setVisibility(View.VISIBLE);
		switch (buttonView.getId()) {
			// All four price boxes log the same selector id.
			case R.id.check_price_1:
				selectorId = "525";
				break;
			case R.id.check_price_2:
				selectorId = "525";
				break;
			case R.id.check_price_3:
				selectorId = "525";
				break;
			case R.id.check_price_4:
				selectorId = "525";
				break;
			case R.id.check_highest_rated:
				selectorId = "469";
				break;
			case R.id.check_deals_only:
				selectorId = "471";
				break;
			case R.id.check_has_menu:
				selectorId = "470";
				break;
			case R.id.check_book_a_table:
				// Booking and online ordering exclude each other; unchecking the other box runs
				// this method again with isChecked false, which logs nothing but starts another
				// request.
				if (isChecked) {
					selectorId = "2082";
					CheckBox orderCheckbox = (CheckBox) findViewById(R.id.check_order_online);
					orderCheckbox.setChecked(false);
				}
				break;
			case R.id.check_order_online:
				if (isChecked) {
					selectorId = "2083";
					CheckBox bookCheckbox = (CheckBox) findViewById(R.id.check_book_a_table);
					bookCheckbox.setChecked(false);
				}
				break;
		}
		// A null selector id (an unchecked booking or ordering box) skips logging.
		logFilterButtonClick(selectorId);
		m_restaurantFilterView.isFilterChanged(m_restaurantFilter);
		// After the first user change, requests use the filter view's distance instead of the
		// fixed start value.
		m_isIinitialFilter = false;
		execBG(BG_RESTAURANT_SUMMARY);
	}

	private void setDistanceDisplay(double value) {
		// Bolds the distance to one decimal place; 2.5 gives "within <B>2.5 miles</B>".
		Spanned span = Html.fromHtml(String.format("within <B>%.1f miles</B>", value));
		TextView textView = (TextView) findViewById(R.id.distance_text);
		textView.setText(span);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only drags by the user update the label; progress set in code is left alone.
		if (fromUser == true) {
			// Progress below 10 is raised to 10 and then divided by 100, so 5 shows 0.1 miles and
			// 250 shows 2.5.
			if (progress < 10) {
				progress = 10;
			}
			double dist = (progress / 100.0);
			setDistanceDisplay(dist);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The request and the label wait until the drag ends, so one drag starts one summary
		// request.
		String selectorId = "1630";
		logFilterButtonClick(selectorId);
		m_restaurantFilterView.isFilterChanged(m_restaurantFilter);
		m_isIinitialFilter = false;
		m_loaderView.setVisibility(View.VISIBLE);
		execBG(BG_RESTAURANT_SUMMARY);
		// The final label shows m_restaurantFilter.distance, read after isFilterChanged, not the
		// clamped value shown while dragging.
		Spanned span = Html.fromHtml(String.format("within <B>%.1f miles</B>", m_restaurantFilter.distance));
		TextView textView = (TextView) findViewById(R.id.distance_text);
		textView.setText(span);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;

		switch (keyCode) {
			case KeyEvent.KEYCODE_SEARCH:
				startActivity(new SearchIntent(this));
				break;
			default:
				handled = super.onKeyDown(keyCode, event);
				break;
		}
		return handled;
	}

	/**
	 * Each log helper sends the same value under both the prop and eVar keys, with a screen name
	 * under 8.
	 */
	private void logRestaurantTabClick() {
		Bundle adms = new Bundle();
		adms.putString("prop6", "1991");
		adms.putString("eVar6", "1991");
		adms.putString("prop8", "restaurant_wizard");
		adms.putString("eVar8", "restaurant_wizard");
		Log.admsClick(this, adms);
	}

	private void logMenuTabClick() {
		Bundle adms = new Bundle();
		adms.putString("prop6", "1990");
		adms.putString("eVar6", "1990");
		adms.putString("prop8", "menu_wizard");
		adms.putString("eVar8", "menu_wizard");
		Log.admsClick(this, adms);
	}

	private void logAllRestaurantsClick() {
		Bundle adms = new Bundle();
		adms.putString("prop6", "1918");
		adms.putString("eVar6", "1918");
		adms.putString("prop8", "restaurant_wizard");
		adms.putString("eVar8", "restaurant_wizard");
		Log.admsClick(this, adms);
	}

	private void logRestaurantCuisineClick() {
		Bundle adms = new Bundle();
		adms.putString("prop6", "1912");
		adms.putString("eVar6", "1912");
		adms.putString("prop8", "restaurant_wizard");
		adms.putString("eVar8", "restaurant_wizard");
		Log.admsClick(this, adms);
	}

	/**
	 * Maps the shown tab to its log screen; it is null before either tab has been selected.
	 */
	private ToolbarLogScreen getToolbarLogScreen() {
		return m_checkedId == R.id.radio_button_restaurants ? ToolbarLogScreen.RESTAURANT_WIZARD :
				m_checkedId == R.id.radio_button_menu ? ToolbarLogScreen.MENU_WIZARD : null;
	}

	private void logFilterButtonClick(String selectorId) {
		// Sends both an analytics click and a ypcst click under the same selector id.
		if (selectorId != null) {
			Bundle adms = new Bundle();
			adms.putString("prop6", selectorId);
			adms.putString("eVar6", selectorId);
			adms.putString("prop8", "restaurant_wizard");
			adms.putString("eVar8", "restaurant_wizard");
			Log.admsClick(this, adms);

			Bundle ypcst = new Bundle();
			ypcst.putString("linkType", selectorId);
			Log.ypcstClick(this, ypcst);
		}
	}
}
