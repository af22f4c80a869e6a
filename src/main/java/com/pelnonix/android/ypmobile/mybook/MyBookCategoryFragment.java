/*
 * Shows one tab of the user's MyBook collections as a tile grid inside a ListView, where the
 * fragment is itself the adapter and each list row holds m_gridColumns tiles, with an optional add
 * tile first. Category lists are fetched by MyBookCollectionsGetTask through the numbered tasks in
 * runTask and stored with the subclass's setCategories. A change to the MyBook session's
 * collections or following property copies them into m_list and rebuilds the rows. Featured
 * collections are fetched into the MyBook session and shown in a carousel footer. Session
 * listeners and the local broadcast receiver registered in onCreate are removed in onDestroy.
 */
package com.pelnonix.android.ypmobile.mybook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.pelnonix.android.task.DialogTask;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.HomeActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.FeaturedCollection;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.YPUserAction;
import com.pelnonix.android.ypmobile.data.session.AppSession;
import com.pelnonix.android.ypmobile.data.session.MyBookSession;
import com.pelnonix.android.ypmobile.dialog.RateTheAppDialog;
import com.pelnonix.android.ypmobile.fragments.YPFragment;
import com.pelnonix.android.ypmobile.intent.AddMyBookCategoryIntent;
import com.pelnonix.android.ypmobile.intent.FCBusinessesIntent;
import com.pelnonix.android.ypmobile.intent.MyBookBusinessesIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.log.MyBookLogging;
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCollectionsGetTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookTabsGetTask;
import com.pelnonix.android.ypmobile.task.mybookfc.FeaturedCollectionsCarouselTask;
import com.pelnonix.android.ypmobile.util.BitmapCache;
import com.pelnonix.android.ypmobile.util.BuildUtil;
import com.pelnonix.android.ypmobile.util.MyBookBitmapCache;
import com.pelnonix.android.ypmobile.util.RateMeDialogUtil;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.view.FCCarousel;
import com.pelnonix.android.ypmobile.view.MyBookCategoryGridItem;
import com.pelnonix.android.ypmobile.view.MyBookFragmentHeaderBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class for one MyBook tab; subclasses supply storage, sort setting, request role and labels
 * through the abstract methods below. Role "O" is treated as the user's own collections and "F" as
 * followed ones. Implementing ListAdapter directly means this object is passed to setAdapter and
 * answers row counts and row views itself.
 */
public abstract class MyBookCategoryFragment extends YPFragment
	implements View.OnClickListener, ListAdapter, Session.Listener
{
	/**
	 * Gap in dp around each tile; converted to pixels in calculateGridColumnsAndVerticalPadding.
	 */
	private final int MIN_PADDING = 4;

	// Default item size
	private final int MIN_ITEM_SIZE = 154;

	/**
	 * Pixel padding on every side of each grid row, and the basis for the list's top and bottom
	 * spacer heights.
	 */
	private int m_padding;

	/**
	 * Pixel width given to each tile image, widened by an equal share of the leftover screen
	 * width.
	 */
	private int m_itemWidth;

	/**
	 * Tiles per list row; set once in onCreate and used by getCount, row creation and
	 * getViewGridRow to map positions to categories.
	 */
	private int m_gridColumns;

	/**
	 * Adapter-side copy of getCategories(), refilled only in runTaskCategoriesUpdate so the grid
	 * never reads the subclass array directly.
	 */
	private final List<FavoriteCategory> m_list = new ArrayList<FavoriteCategory>();

	/**
	 * The single observer the ListView registers; notified after m_list is refilled so the list
	 * re-queries rows.
	 */
	private DataSetObserver m_observer;

	private BroadcastReceiver m_receiver;

	/**
	 * Category last tapped; kept so that the result for request code 0 can move it to the front of
	 * the list.
	 */
	private FavoriteCategory m_category;

	private FCCarousel m_fcCarousel;

	/**
	 * Footer holding the divider and carousel; kept so a rebuild can remove the old footer first
	 * and avoid stacking duplicates.
	 */
	private RelativeLayout mFooter;

	private MyBookFragmentHeaderBar m_listHeaderBar;

	/**
	 * Shared through the MyBook session so every tab reuses the same icon cache; created and
	 * stored there when none exists yet.
	 */
	private BitmapCache m_bitmapCache;

	/**
	 * Name of the file in the external cache directory that MyBookCollectionsGetTask uses for this
	 * tab.
	 */
	protected abstract String getCacheFilename();

	/**
	 * Role sent with the collections request; compared against "O" and "F" elsewhere to decide
	 * tab-specific behaviour.
	 */
	protected abstract String getRequestRole();

	protected abstract String getSortSetting();

	protected abstract String getADMSPageName();

	protected abstract FavoriteCategory[] getCategories();

	protected abstract void setCategories(FavoriteCategory[] categories);

	protected abstract void setSortSetting(String sort);

	protected abstract boolean showAddCategoryButton();

	protected abstract String getLable();

	protected abstract String getCountLable();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Runs before any view is built because onCreateView and the adapter methods depend on the
		// computed column count and padding.
		calculateGridColumnsAndVerticalPadding();

		Data.appSession().addListener(this);
		Data.myBookSession().addListener(this);

		m_bitmapCache = Data.myBookSession().getBitmapCache();
		if(m_bitmapCache == null)
		{
			m_bitmapCache = new MyBookBitmapCache();
			Data.myBookSession().setBitmapCache(m_bitmapCache);
		}

		registerBroadcastReceiver();

		// Fresh data is requested only on first creation; after recreation the view is rebuilt
		// from what the sessions already hold.
		if(savedInstanceState == null)
		{
			execBG(1);

			final int carouselLimit = ViewUtil.getMaximumGridColumns( getActivity(), 112, 12 );
			// The column limit travels as the task argument and becomes the carousel request limit
			// when it exceeds 5.
			execBG(4, new Object[]{carouselLimit});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view;

		view = inflater.inflate(R.layout.mybookcategories_fragment, container, false);
		ViewUtil.addOnClickListeners(view, LogClickListener.get(this));
		ViewUtil.adjustTextViewMargins(view);

		// When categories were already loaded, the spinner is hidden and the grid is filled
		// straight away instead of waiting for a new request.
		if(getCategories() != null)
		{
			view.findViewById(R.id.spinner).setVisibility(View.GONE);
			execUI(2);
		}

		ListView list = (ListView) view.findViewById(R.id.listview);
		// Must come before setupFilter, which takes its spinner from the header bar created here.
		setupListHeader( list, true, false );
		setupFilter( view );

		// Zero-width spacer views above and below the grid: the top one is m_padding high and the
		// bottom one twice that.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(0, 0);
		params.height = m_padding;
		View d = new View(getActivity());
		d.setLayoutParams(params);

		AbsListView.LayoutParams params2 = new AbsListView.LayoutParams(0, 0);
		params2.height = m_padding * 2;
		View d2 = new View(getActivity());
		d2.setLayoutParams(params2);
		list.addHeaderView(d);
		list.addFooterView(d2);

		// Headers and footers are added before setAdapter, which ListView needs on older platform
		// levels.
		list.setAdapter(this);

		View mybookNote = view.findViewById(R.id.mybookNote);
		boolean noteDismissed = Data.appSettings().myBookNoteDismissed().get();
		if(noteDismissed)
		{
			mybookNote.setVisibility(View.GONE);
		}

		if ( savedInstanceState != null )
		{
			// After recreation the carousel footer is rebuilt from featured collections already
			// held by the MyBook session.
			execUI( 5 );
		}

		// The tutorial note counts how many fresh creations showed it; the counter values 1 to 3
		// leave it visible, and the step to 4 hides it and stores it as dismissed.
		if(savedInstanceState == null && mybookNote.getVisibility() == View.VISIBLE)
		{
			int noteDisplayCounter = Data.appSettings().myBookNoteCounter().get();
			Data.appSettings().myBookNoteCounter().set( ++noteDisplayCounter ); //increment counter
			if( noteDisplayCounter > 3 )
			{
				mybookNote.setVisibility(View.GONE);
				Data.appSettings().myBookNoteDismissed().set(true);
			}
		}

		return(view);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Skips logging the page view again when the fragment is only being recreated.
		if(!isRecreating())
		{
			logADMSPageView();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pairs with the listener and receiver registration in onCreate so a destroyed fragment
		// gets no more session or broadcast callbacks.
		Data.appSession().removeListener(this);
		Data.myBookSession().removeListener(this);
		unregisterBroadcastReceiver();
	}

	private void registerBroadcastReceiver()
	{
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelnonix.android.MYBOOK_CHANGED");
		filter.addAction("com.pelnonix.android.FEATURED_COLLECTION_CHANGED");

		final LocalBroadcastManager lbm;
		lbm = LocalBroadcastManager.getInstance(getActivity());
		// The receiver is stored so that unregisterBroadcastReceiver can remove the same instance.
		lbm.registerReceiver(m_receiver = new MyBroadcastReceiver(), filter);
	}

	private void unregisterBroadcastReceiver()
	{
		final LocalBroadcastManager lbm;
		lbm = LocalBroadcastManager.getInstance(getActivity());
		lbm.unregisterReceiver(m_receiver);
	}

	private class MyBroadcastReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The request role decides which broadcasts reload this tab: the own-collections tab
			// reacts to MyBook changes, the following tab to featured collection changes.
			final boolean isCollectionsTab = "O".equals(getRequestRole());
			final boolean isFollowingTab = "F".equals(getRequestRole());
			final String action = intent.getAction();
			if("com.pelnonix.android.MYBOOK_CHANGED".equals(action))
			{
				// The own-collections tab reloads only while HomeActivity.isCreated is false; the
				// list scrolls to the top in either case.
				if( isCollectionsTab && !HomeActivity.isCreated )
				{
					execBG( 1 );
				}

				scrollListToTop();
			}
			else if("com.pelnonix.android.FEATURED_COLLECTION_CHANGED".equals(action))
			{
				if( isFollowingTab )
				{
					execBG( 1 );
				}

				// The changed collection is merged into the session copy whether or not this tab
				// reloaded.
				FeaturedCollection fc;
				fc = intent.getParcelableExtra("collection");
				onFeaturedCollectionChangeReceived(fc);
			}
		}
	}

	private void calculateGridColumnsAndVerticalPadding()
	{
		// Get the available space on screen
		final int remainingWidth;
		// Uses the full display width as the grid's available width.
		remainingWidth = getResources().getDisplayMetrics().widthPixels;
		// Calculate the number of columns to display and their widths
		// There are n+1 * margins + n * width
		int itemPadding = ViewUtil.convertDp(MIN_PADDING, getActivity());
		final int itemWidth = ViewUtil.convertDp(MIN_ITEM_SIZE, getActivity());
		// Solve for columns (c):
		//   p = itemPadding, w = itemWidth, r = remainingWidth
		//   r = (c+1) * p + c * w
		//   r = c*p + p + c*w
		//   r = (p + w) * c + p
		//   r - p = (p + w) * c
		//   c = (r - p) / (p + w)
		m_gridColumns = (remainingWidth - itemPadding) / (itemPadding + itemWidth);
		//   Solve for remainder
		int rem;
		// Leftover pixels after fitting whole columns. For example, width 1080 px with p = 12 and
		// w = 462: c = 1068 / 474 = 2, remainder 120, 60 per column, so m_itemWidth = 462 + 60 -
		// 12 = 510.
		rem = (remainingWidth - itemPadding) % (itemPadding + itemWidth);
		//   Spread the remainder over the item widths
		rem /= m_gridColumns;
		m_padding = itemPadding;
		m_itemWidth = itemWidth + rem - itemPadding;
	}

	/**
	 * Binds the sort spinner in the header bar to the three sort choices and selects the one
	 * matching the stored setting.
	 */
	private void setupFilter( final View view )
	{
		final int sortIndex;
		sortIndex = getSortIndex();

		Spinner spinner = m_listHeaderBar.getFilterSpinner();
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
			R.array.mybook_sort_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setVisibility( View.VISIBLE );
		// The current index is selected before the listener is attached; the listener also ignores
		// a position equal to the stored sort, so setup never reloads.
		if ( spinner.getSelectedItemPosition() != sortIndex ) {
			spinner.setSelection( sortIndex );
		}
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, final View view,
									   int pos, long rowId) {
				if (pos != getSortIndex()) {
					String sort = "";
					// Spinner positions 0, 1 and 2 map to "activity", "a-z" and "z-a"; any other
					// position stores "", which getSortIndex reads back as 0.
					switch(pos) {
						case 0:
							sort = "activity";
							break;
						case 1:
							sort = "a-z";
							break;
						case 2:
							sort = "z-a";
							break;
					}
					setSortSetting( sort );
					execBG( 1 );
					logADMSClickFilter();
					logYPCSTClickFilter();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Inverse of the spinner mapping; null and unrecognised values both fall back to index 0, the
	 * activity sort.
	 */
	private int getSortIndex()
	{
		final int sortIndex;
		final String sort;
		sort = getSortSetting();
		if (sort == null || "activity".equals(sort)) {
			sortIndex = 0;
		}
		else if("a-z".equals(sort)) {
			sortIndex = 1;
		}
		else if("z-a".equals(sort)) {
			sortIndex = 2;
		}
		else {
			// Unknown sort, default to activity
			sortIndex = 0;
		}
		return sortIndex;
	}

	/**
	 * The header bar is created once and reused, so repeated calls keep the same view with its
	 * spinner.
	 */
	private void setupListHeader(ListView list, final boolean showFilter, final boolean showAddButton) {
		if ( m_listHeaderBar == null ) {
			m_listHeaderBar = new MyBookFragmentHeaderBar(getActivity());
		}
		list.addHeaderView( m_listHeaderBar );
		final String l = getLable();
		m_listHeaderBar.setLable( l );
		m_listHeaderBar.setCount( getCountLable() );
		m_listHeaderBar.showFilter(showFilter);
		m_listHeaderBar.showAddButton(showAddButton);
		m_listHeaderBar.setPadding(ViewUtil.convertDp(12, getActivity()), 0, 0, 0);
	}

	/**
	 * Refreshes the count label and hides the whole header when there is nothing to show.
	 */
	private void updateListHeader(boolean visible) {
		m_listHeaderBar.setCount( getCountLable() );
		m_listHeaderBar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Only applies under the activity sort, where the most recently used category belongs first.
	 * Later entries shift right by one: with [A, B, C] and C opened, the array becomes [C, A, B].
	 */
	private void moveCategoryToStartOfList( final FavoriteCategory category )
	{
		final String sort = getSortSetting();
		if ( sort == null || "activity".equals(sort) ) {
			final FavoriteCategory[] categories;
			categories = getCategories();
			// The array is stored again and the list scrolls to row 0 even when the category is
			// not found and the order is unchanged.
			if ( categories != null && categories.length != 0 ) {
				for ( int i = 0; i < categories.length; i++ ) {
					final FavoriteCategory nextCategory;
					nextCategory = categories[i];
					if ( category != null && category.code.equals( nextCategory.code ) ) {
						for ( int c = i; c > 0; c-- ) {
							categories[ c ] = categories[ c - 1 ];
						}
						categories[ 0 ] = nextCategory;
						break;
					}
				}
				setCategories( categories );
				execUI( 3, 0 );
			}
		}
	}

	/**
	 * Returns the same array when nothing was removed, and a new shorter array otherwise; the
	 * order of the remaining categories is kept.
	 */
	private FavoriteCategory[] removeCouponsCategory(final FavoriteCategory[] categories)
	{
		final List<FavoriteCategory> shortenCats;
		shortenCats = new ArrayList<>();
		// add all the categories that do not match "coupons" to a list
		for(int i = 0, size = categories.length; i < size; i++)
		{
			if(!"coupons".equals(categories[i].code))
			{
				shortenCats.add(categories[i]);
			}
		}

		// if the number in the list is not the same as the original then convert the list back to array
		FavoriteCategory[] finalCatsArray = categories;
		if(categories.length != shortenCats.size())
		{
			finalCatsArray = new FavoriteCategory[shortenCats.size()];
			shortenCats.toArray(finalCatsArray);
		}
		return finalCatsArray;
	}

	private void scrollListToTop()
	{
		final View view = getView();
		if (view != null) {
			View list = view.findViewById(R.id.listview);
			if(list != null) {
				( (ListView) list ).smoothScrollToPosition(0);
			}
		}
	}

	/**
	 * Task ids passed to execBG and execUI are handled here; those started with execBG make
	 * network requests and those started with execUI change views.
	 */
	@Override
	public void runTask(final int id, final Object... args)
	{
		switch(id)
		{
			case 0:
				runTaskCategoriesSpinner(args);
				break;

			case 1:
				runTaskCategoriesRequest(args);
				break;

			case 2:
				runTaskCategoriesUpdate(args);
				break;

			case 3:
				runTaskCategoriesScroll(args);
				break;

			case 4:
				runTaskFeaturedCollectionsRequest(args);
				break;

			case 5:
				runTaskFeaturedCollectionsUpdate(args);
				break;

			case 28:
				runTaskTabRequest(args);
				break;

			case 6:
				runTaskSignInBeforeLaunch(args);
				break;

			case 7:
				runTaskLaunchActivity(args);
				break;

			case 9:
				runTaskRatemePopup(args);
				break;
		}
	}

	/**
	 * Reads the "personalization" object into a map of tab name to integer and stores it in the
	 * MyBook session.
	 */
	private void runTaskTabRequest(final Object... args)
	{
		Map<String, Integer> tabInfo = null;
		Exception ex = null;
		try
		{
			MyBookTabsGetTask task = new MyBookTabsGetTask( getActivity() );
			task.setCacheFile( new File( getActivity().getExternalCacheDir(), "mybook_tabs" ) );
			final JSONObject personalization = task.execute().optJSONObject("personalization");
			// A missing or empty personalization object leaves tabInfo null, and that null is
			// stored as the session's tab info.
			if ( personalization != null && personalization.length() != 0)
			{
				tabInfo = new HashMap<>();
				final JSONArray keys = personalization.names();
				for ( int i = 0, size = keys.length(); i < size; ++i)
				{
					final String key = keys.getString(i);
					final int value = personalization.optInt( key );
					tabInfo.put( key, value );
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ex = e;
		}
		finally
		{
			// On failure keep the tab info the session already has
			Map<String, Integer> tabs = ex == null ? tabInfo : Data.myBookSession().getTabInfo();
			Data.myBookSession().setTabInfo(tabs);
		}
	}

	private void runTaskCategoriesSpinner(final Object... args)
	{
		final boolean showSpinner;
		final int spinnerVisibility;

		// args[0] must be a Boolean; true shows the loading spinner and false hides it.
		showSpinner = (Boolean)args[0];
		spinnerVisibility = showSpinner ? View.VISIBLE : View.GONE;
		final View spinner;
		spinner = getView().findViewById(R.id.spinner);
		spinner.setVisibility( spinnerVisibility );
	}

	/**
	 * Fetches this tab's collections with the stored sort and stores the result with
	 * setCategories. null means the load failed and an empty array means there are none.
	 */
	private void runTaskCategoriesRequest(final Object... args)
	{
		FavoriteCategory[] categories = null;
		int count = 0;
		final String sort = getSortSetting() != null ? getSortSetting() : "activity";
		try
		{
			// Shows the loading spinner on the UI side before the blocking request starts.
			execUI(0, true);
			MyBookCollectionsGetTask task;
			task = new MyBookCollectionsGetTask( getActivity() );
			task.setRoles( getRequestRole() );
			// The three app sort values become request sort/order pairs: activity desc, name asc
			// and name desc. Any other value sends no sort.
			if ( "activity".equals( sort ) ) {
				task.setSort( "activity" );
				task.setOrder( "desc" );
			}
			else if( "a-z".equals( sort ) ) {
				task.setSort( "name" );
				task.setOrder( "asc" );
			}
			else if( "z-a".equals( sort ) ) {
				task.setSort( "name" );
				task.setOrder( "desc" );
			}
			final File cacheFile;
			cacheFile = new File( getActivity().getExternalCacheDir(), getCacheFilename() );
			task.setCacheFile( cacheFile );
			JSONObject json;
			json = task.execute();
			count = json.optInt("total_count");
			final JSONArray collections = json.optJSONArray("collections");
			if(collections != null)
			{
				categories = FavoriteCategory.parseArray(collections);
			}
			else if (count == 0)
			{
				// If the JSONArray is null AND there are 0 collections, set the categories to be empty
				categories = new FavoriteCategory[0];
			}

			// Check if the coupons Mix exits in the array
			// filter the array and do not display this category as it is already has double entry in coupons
			categories = removeCouponsCategory(categories);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Only the own-collections tab records its total in the setting, and it stores 0 when
			// the request failed before total_count was read.
			if ("O".equalsIgnoreCase(getRequestRole()))
			{
				Data.appSettings().prop70MyBookListings().set(count);
			}

			// Runs in finally so failures store null as well, which the update step distinguishes
			// from an empty result.
			setCategories(categories);
		}
	}

	/**
	 * Copies the subclass categories into m_list, then sets the state views. The add tile shows
	 * only for a non-empty list, loadFailed only for null, and noCategories only for an empty
	 * array.
	 */
	private void runTaskCategoriesUpdate(final Object... args)
	{
		getView().findViewById(R.id.spinner).setVisibility(View.GONE);
		m_list.clear();

		final FavoriteCategory[] categories = getCategories();
		if(categories != null)
		{
			Collections.addAll(m_list, categories);
		}

		final View addCategory;
		addCategory = getView().findViewById(R.id.addCategory);
		addCategory.setVisibility(m_list.isEmpty() ? View.GONE : View.VISIBLE);

		final View loadFailed;
		loadFailed = getView().findViewById(R.id.loadFailed);
		loadFailed.setVisibility(categories == null ? View.VISIBLE : View.GONE);

		final View noCategories;
		noCategories = getView().findViewById(R.id.noCategories);
		noCategories.setVisibility(categories != null && categories.length == 0 ? View.VISIBLE : View.GONE);

		if(m_observer != null)
		{
			// Tells the ListView the row count may have changed so it calls getCount and getView
			// again.
			m_observer.onChanged();
		}

		updateListHeader( categories != null && categories.length > 0 );
	}

	private void runTaskCategoriesScroll(final Object... args)
	{
		final int position;
		// args[0] is the list position to scroll to, as an Integer.
		position = (Integer)args[0];
		final ListView list;
		list = (ListView)getView().findViewById(R.id.listview);
		list.smoothScrollToPosition(position);
	}

	private void runTaskFeaturedCollectionsRequest(final Object... args)
	{
		try
		{
			FeaturedCollectionsCarouselTask task;
			task = new FeaturedCollectionsCarouselTask( getActivity() );
			task.setLocation( Data.appSession().getLocation() );
			task.setPageId( MyBookLogging.getYPCSTPageId( getClass().getName() ) );

			int carouselLimit = (Integer)args[0];
			// Limits of 5 or less are not sent, so the request keeps the task's own default.
			if( carouselLimit > 5 ) {
				task.setLimit( carouselLimit );
			}

			JSONObject json;
			json = task.execute();
			final JSONArray collections = json.optJSONArray( "collections" );

			if ( collections != null )
			{
				FeaturedCollection[] categories;
				categories = FeaturedCollection.parseArray( collections );
				// Collections are stored in the session only when the response held an array;
				// errors and missing arrays leave the session unchanged.
				Data.myBookSession().setFeaturedCollections( categories );
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}

	private void runTaskFeaturedCollectionsUpdate( final Object... args )
	{
		// Removes the footer built by an earlier call so that repeated updates replace the
		// carousel instead of adding another.
		if ( mFooter != null ){
			final ListView list = (ListView)getView().findViewById(R.id.listview);
			list.removeFooterView( mFooter );
		}

		mFooter = new RelativeLayout(getActivity());

		View d = new View( getActivity() );
		d.setBackgroundColor( 0xFFCCCCCC );
		// A 1 px, full-width divider line above the carousel.
		ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 1 );
		d.setLayoutParams(params);
		mFooter.addView( d );

		m_fcCarousel = new FCCarousel( getActivity() );
		ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		m_fcCarousel.setLayoutParams( lp );
		m_fcCarousel.setPadding( 0, ViewUtil.convertDp( 17, getActivity() ), 0, ViewUtil.convertDp( 16, getActivity() ) );
		ViewUtil.adjustTextViewMargins( m_fcCarousel );
		mFooter.addView( m_fcCarousel );
		mFooter.setBackgroundColor( 0xFFF7F6F2 );
		final ListView list = (ListView)getView().findViewById(R.id.listview);
		list.addFooterView( mFooter );

		//set page name
		m_fcCarousel.setPageName( getADMSPageName() );

		// The carousel shows whatever the session holds now, which may still be null before the
		// first featured request finishes.
		FeaturedCollection[] collections;
		collections = Data.myBookSession().getFeaturedCollections();
		m_fcCarousel.setCollections( collections );
	}

	/**
	 * Runs the join and sign-in flow when no signed-in user exists, then passes the same args to
	 * task 7 only if a signed-in user results. Cancelled or failed sign-in launches nothing.
	 */
	private void runTaskSignInBeforeLaunch( final Object... args )
	{
		try {
			User user = Data.appSession().getUser();
			if ( user == null || !user.isSignedInToYP() ) {
				JoinLandingActivityTask joinFlowTask = new JoinLandingActivityTask( getActivity() );
				user = joinFlowTask.execute();
			}
			if ( user != null && user.isSignedInToYP() ) {
				execUI( 7, args );
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	private void runTaskLaunchActivity( final Object... args )
	{
		// args[0] is the Intent and args[1] an optional Integer request code; a missing or
		// negative code starts the activity without expecting a result.
		Intent intent = (Intent)args[0];
		int requestCode = -1;
		if ( args.length > 1 ) {
			requestCode = (Integer)args[1];
		}
		if ( requestCode >= 0 ) {
			startActivityForResult( intent, requestCode );
		}
		else {
			startActivity( intent );
		}
	}

	private void runTaskRatemePopup( final Object... args )
	{
		final DialogTask dt = new DialogTask( getActivity() );
		// Does nothing if a dialog is already in the foreground, so the rating prompt never stacks
		// on another dialog.
		if ( !dt.isDialogInForeground() ) {
			try {
				dt.setDialog( RateTheAppDialog.class );
				final int clickId = dt.execute();
				// The positive button opens the store page and records a rating; the negative
				// button records a refusal; any other outcome records "may rate later".
				if ( clickId == DialogInterface.BUTTON_POSITIVE ) {
					startActivity( BuildUtil.getStoreIntent( getActivity(), getActivity().getPackageName() ) );
					Data.ypUserAction().addUserAction( YPUserAction.ACTION_ID.YPUserActionRatedTheApp, false, false );
				} else if ( clickId == DialogInterface.BUTTON_NEGATIVE ) {
					Data.ypUserAction().addUserAction( YPUserAction.ACTION_ID.YPUserActionRefusedToRate, false, false );
				} else {
					Data.ypUserAction().addUserAction( YPUserAction.ACTION_ID.YPUserActionMayRateLater, false, false );
				}
			} catch ( Exception ex ) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onSessionChanged(final Session session, final String property)
	{
		if (session instanceof AppSession)
		{
			// If the user changed, load the categories for the logged in user
			if (AppSession.USER.equals(property))
			{
				execBG(1);

				final int carouselLimit = ViewUtil.getMaximumGridColumns( getActivity(), 112, 12 );
				execBG(4, new Object[]{carouselLimit});
			}
		}
		else if (session instanceof MyBookSession)
		{
			// Changes to collections or following refresh the tab info in the background and
			// rebuild the grid from the stored categories.
			if ("collections".equals(property) || "following".equals(property))
			{
				execBG(28);
				execUI(2);
			}
			else if ("featuredCollections".equals(property))
			{
				execUI(5);
			}
		}
	}

	@Override
	public void onClick(final View view)
	{
		switch(view.getId())
		{
			case R.id.addCategory:
				onclickAddCategory(view);
				break;

			case R.id.category:
				onClickCategory(view);
				break;

			case R.id.mybookNoteClose:
				onClickNoteClose(view);
				break;
		}
	}

	private void onClickNoteClose(final View view)
	{
		final View mybookNote = getView().findViewById(R.id.mybookNote);
		mybookNote.setVisibility(View.GONE);
		Data.appSettings().myBookNoteDismissed().set(true);
	}

	/**
	 * Request code 2 travels through the sign-in task to the launch task, so the result arrives in
	 * onActivityResultAddMyBook.
	 */
	private void onclickAddCategory(final View view)
	{
		AddMyBookCategoryIntent intent = new AddMyBookCategoryIntent(getActivity());
		execBG(6, intent, 2);
	}

	private void onClickCategory(final View view)
	{
		// Each category tile's tag is set to its FavoriteCategory in getViewGridRow.
		m_category = (FavoriteCategory)view.getTag();
		// Followed collections open in a featured-collection screen without a result; other
		// categories open with request code 0, whose result moves the category to the front.
		if ( "F".equalsIgnoreCase( m_category.role ) ) {
			FCBusinessesIntent fcintent = new FCBusinessesIntent( getActivity() );
			fcintent.setUniqueCollectionId( m_category.uniqueId );
			fcintent.setTitle( m_category.name );
			startActivity( fcintent );
		}
		else {
			MyBookBusinessesIntent myBookIntent = new MyBookBusinessesIntent( getActivity() );
			myBookIntent.setHasMyBookParent( true );
			myBookIntent.setCategory( m_category );
			startActivityForResult( myBookIntent, 0 );
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode)
		{
			case 0:
				// The reorder runs for any result code, so opening a category marks it as recently
				// used even when the user just backs out.
				moveCategoryToStartOfList( m_category );
				onActivityResultBusiness( resultCode, data );
				break;

			case 2:
				onActivityResultAddMyBook(resultCode, data);
				break;
			case 1:
				onActivityResultFilter( resultCode, data );
				break;
		}
	}

	private void onActivityResultBusiness( final int resultCode, final Intent data )
	{
		// RESULT_FIRST_USER from the business screen finishes the host activity as well.
		if ( resultCode == Activity.RESULT_FIRST_USER ) {
			getActivity().finish();
		}
	}

	private void onActivityResultFilter( final int resultCode, final Intent data )
	{
		// Reached with request code 1; a successful result carrying a "sort" extra re-selects the
		// spinner from the stored setting and reloads.
		if ( resultCode == Activity.RESULT_OK && data.hasExtra("sort") ) {
			setupFilter( getView() );
			execBG(1);
		}
	}

	private void onActivityResultAddMyBook(final int resultCode, final Intent data)
	{
		// After a category is added, the rating prompt is offered only when RateMeDialogUtil
		// allows it.
		if((resultCode == Activity.RESULT_OK) && RateMeDialogUtil.showRateMeDialog())
		{
			execBG(9);
		}
	}

	/* Adapter Implementation */

	@Override
	public int getCount()
	{
		int count;
		count = m_list.size();
		if(showAddCategoryButton() && count > 0)
		{
			count++;
		}
		int rows = count / m_gridColumns;
		rows += (count % m_gridColumns > 0) ? 1 : 0;
		return(rows);
	}

	@Override
	public Object getItem(final int position)
	{
		return(null);
	}

	@Override
	public long getItemId(final int position)
	{
		return(0);
	}

	/**
	 * The first row gets its own view type when the add tile is shown, so ListView recycles it
	 * only as a first row and the add tile never appears in another row.
	 */
	@Override
	public int getItemViewType(final int position)
	{
		return((showAddCategoryButton() && (position == 0)) ? 0 : 1);
	}

	/**
	 * Both view types are filled by getViewGridRow; the type only keeps recycled rows the right
	 * shape.
	 */
	public View getView(final int position, final View convertView, final ViewGroup parent)
	{
		final View view;
		switch(getItemViewType(position))
		{
			case 0:
			case 1:
				view = getViewGridRow(position, convertView, parent);
				break;

			default:
				view = null;
				break;
		}
		return(view);
	}

	/**
	 * Zero-width spacers with weight 1 share the row's leftover width equally, spacing the
	 * fixed-width tiles evenly.
	 */
	private View createSpacerView()
	{
		LinearLayout.LayoutParams lp;
		View view;
		lp = new LinearLayout.LayoutParams(0, 0);
		lp.weight = 1.0f;
		view = new View(getActivity());
		view.setLayoutParams(lp);
		return(view);
	}

	private View createAddCategoryItem()
	{
		MyBookCategoryGridItem item;
		item = new MyBookCategoryGridItem(getActivity());
		item.setOnClickListener(LogClickListener.get(this));
		item.setId(R.id.addCategory);
		item.setType("add");
		item.setImageWidth(m_itemWidth);
		return(item);
	}

	/**
	 * Builds the first row with the add tile in the first slot, followed by m_gridColumns - 1
	 * category tiles, each followed by a spacer.
	 */
	private ViewGroup createFirstGridRow()
	{
		LinearLayout row;
		View view;

		// Create horizontal linear layout and add padding
		row = new LinearLayout(getActivity());
		row.setBaselineAligned(false);
		row.setPadding(m_padding, m_padding, m_padding, m_padding);
		row.addView(createSpacerView());
		view = createAddCategoryItem();
		row.addView(view);
		row.addView(createSpacerView());

		for(int i = 1; i < m_gridColumns; i++)
		{
			MyBookCategoryGridItem item;
			item = new MyBookCategoryGridItem(getActivity());
			item.setOnClickListener(LogClickListener.get(this));
			item.setId(R.id.category);
			item.setType("standard");
			item.setImageWidth(m_itemWidth);
			row.addView(item);
			row.addView(createSpacerView());
		}
		return(row);
	}

	/**
	 * Builds a row of spacer, tile, spacer, tile and so on, which puts tile k at child index 2k +
	 * 1.
	 */
	private ViewGroup createGridRow()
	{
		LinearLayout row;

		// Create horizontal linear layout and add padding
		row = new LinearLayout(getActivity());
		row.setBaselineAligned(false);
		row.setPadding(m_padding, m_padding, m_padding, m_padding);
		row.addView(createSpacerView());

		for(int i = 0; i < m_gridColumns; i++)
		{
			MyBookCategoryGridItem item;
			item = new MyBookCategoryGridItem(getActivity());
			item.setOnClickListener(LogClickListener.get(this));
			item.setId(R.id.category);
			item.setType("standard");
			item.setImageWidth(m_itemWidth);
			row.addView(item);
			row.addView(createSpacerView());
		}

		return(row);
	}

	/**
	 * Fills one row for list position `position`, covering slots position * m_gridColumns up to
	 * the total, which counts the add tile as slot 0. For example, with 2 columns, the add tile
	 * and 3 categories, row 1 covers slots 2 and 3, which show categories 1 and 2.
	 */
	private View getViewGridRow(final int position, final View convertView, final ViewGroup parent)
	{
		int total = m_list.size();
		if(showAddCategoryButton())
		{
			total++;
		}
		int index = position * m_gridColumns;
		int iMax = Math.min(index + m_gridColumns, total);
		ViewGroup row = (ViewGroup)convertView;

		if(row == null)
		{
			if(showAddCategoryButton() && position == 0)
			{
				row = createFirstGridRow();
			}
			else
			{
				row = createGridRow();
			}
		}
		// Grid items sit at the odd child positions, between the spacers
		for(int i = index; i < iMax; i++)
		{
			// Slot 0 of the first row is the add tile, which needs no data binding.
			if(showAddCategoryButton() && position == 0 && i == 0)
			{
				// Do nothing
			}
			else
			{
				FavoriteCategory temp;
				ViewGroup itemRow;
				int category_index;

				// If Show Add button is required then the index of the item would be i-1
				// Because in the first row we add 1 item less
				category_index = i;
				if(showAddCategoryButton())
				{
					category_index -= 1;
				}
				temp = m_list.get(category_index);

				// Maps the slot within this row to the child index of its tile, skipping the
				// spacers between tiles.
				int item_index = (i - index) * 2 + 1;
				itemRow = row;
				MyBookCategoryGridItem item = (MyBookCategoryGridItem)itemRow.getChildAt(item_index);

				item.setVisibility(View.VISIBLE);
				item.setText(temp.name, temp.count);
				item.setTag(temp);
				int id;
				id = UIUtil.getMyBookCategoryImage(getActivity(), temp.code);
				// A bundled image for the category code takes priority, then the icon URL through
				// the shared cache; otherwise the image is cleared so a recycled tile does not
				// keep an old picture.
				if(id > 0)
				{
					item.setImageResource(id);
				}
				else if(temp.icon != null)
				{
					item.setImageUrl(temp.icon, m_bitmapCache);
				}
				else
				{
					item.setImageResource(0);
				}

				final boolean following;
				following = "F".equalsIgnoreCase(temp.role);
				item.setFacebookProfile(following, temp.ownerFacebookId);

				final boolean isMyCollection = "O".equalsIgnoreCase(temp.role);
				final boolean isPublic = "PUBLIC".equalsIgnoreCase(temp.scope);
				// The shared marker appears only on the user's own collections whose scope is
				// PUBLIC.
				item.setShared(isMyCollection && isPublic);

				final Bundle bundle = new Bundle();
				bundle.putParcelable("category", temp);
				item.setTag(2131689526, bundle);
			}
		}

		// Set all empty views in the grid row to invisible
		for(int i = iMax - index; i < m_gridColumns; i++)
		{
			ViewGroup itemRow;
			int ii;
			ii = i * 2 + 1;
			itemRow = row;
			MyBookCategoryGridItem item = (MyBookCategoryGridItem)itemRow.getChildAt(ii);
			item.setVisibility(View.INVISIBLE);
		}

		return(row);
	}

	@Override
	public int getViewTypeCount()
	{
		return(2);
	}

	@Override
	public boolean hasStableIds()
	{
		return(false);
	}

	@Override
	public boolean isEmpty()
	{
		return(getCount() == 0);
	}

	/**
	 * Keeps only the most recently registered observer; runTaskCategoriesUpdate notifies it after
	 * refilling m_list.
	 */
	@Override
	public void registerDataSetObserver(final DataSetObserver observer)
	{
		m_observer = observer;
	}

	@Override
	public void unregisterDataSetObserver(final DataSetObserver observer)
	{
		m_observer = null;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return(true);
	}

	@Override
	public boolean isEnabled(final int position)
	{
		return(true);
	}

	/* Logging */

	private void logADMSPageView()
	{
		final Bundle adms;
		adms = new Bundle();
		adms.putString("pageName", getADMSPageName());
		final View mybookNote = getView().findViewById(R.id.mybookNote);
		if(mybookNote.getVisibility() == View.VISIBLE)
		{
			adms.putString("prop19", "mybook_tutorial");
		}
		Log.admsPageView(getActivity(), adms);
	}

	/**
	 * Records the sort filter change as a page view carrying fixed link and section values.
	 */
	private void logADMSClickFilter()
	{
		final Bundle adms;
		adms = new Bundle();
		adms.putString("prop6", "1839");
		adms.putString("eVar6", "1839");
		adms.putString("prop8", "mybook_collection");
		adms.putString("eVar8", "mybook_collection");
		Log.admsPageView(getActivity(), adms);
	}

	private void logYPCSTClickFilter()
	{
		final Bundle ystc = new Bundle();
		ystc.putString( "linkType", "1839" );
		Log.ypcstImpression( getActivity(), ystc );
	}

	/**
	 * Replaces the first session entry with the same uniqueId as the broadcast collection, in
	 * place. The array is stored back only when a match was found, and a null session array is
	 * ignored.
	 */
	private void onFeaturedCollectionChangeReceived( FeaturedCollection collection )
	{
		FeaturedCollection[] collections;
		collections = Data.myBookSession().getFeaturedCollections();

		if ( collections != null ) {
			boolean itemsChanged = false;
			for ( int i = 0; i < collections.length; i++ ) {
				FeaturedCollection checked = collections[ i ];
				if ( collection.uniqueId.equals( checked.uniqueId ) ) {
					collections[ i ] = collection;
					itemsChanged = true;
					break;
				}
			}

			if ( itemsChanged ) {
				Data.myBookSession().setFeaturedCollections( collections );
			}
		}
	}
}
