/*
 * Shows the businesses saved in one collection as a paged list, or in all collections when no
 * category argument is given, with an optional strip of suggestion questions above the list and a
 * map that can open to fill the screen. The fragment is its own ListAdapter. Background tasks
 * fetch pages and store them in the shared MyBook session, and onSessionChanged then queues UI
 * tasks that rebuild m_list and notify the one registered DataSetObserver. Each action is a TASK_
 * id handled by runTask; requests are queued with execBG and screen updates with execUI. Map mode
 * replaces the list contents with the session's map businesses, adds pins keyed by list position,
 * and asks for new results when the camera moves far enough. Local broadcasts about notes, adds,
 * removals, collection scope and sign-in either patch the loaded businesses or start a reload.
 */
package com.pelnonix.android.ypmobile.mystuff.mybook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelnonix.android.libhelper.google.AndroidPermissionManager;
import com.pelnonix.android.libhelper.firebaseanalytics.FirebaseAnalyticsHelper;
import com.pelnonix.android.task.ActivityResultTask;
import com.pelnonix.android.task.DialogTask;
import com.pelnonix.android.task.LastLocationTask;
import com.pelnonix.android.task.Tasks;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPBroadcast;
import com.pelnonix.android.ypmobile.util.MapMarkerInfoWindowAdapter;
import com.pelnonix.android.ypmobile.bpp.BPPUtil;
import com.pelnonix.android.ypmobile.data.AutoSuggestBusiness;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessNote;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.data.MyBookQuestion;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.YPUserAction;
import com.pelnonix.android.ypmobile.data.session.MyBookSession;
import com.pelnonix.android.ypmobile.dialog.MyBookDeleteBusinessDialog2;
import com.pelnonix.android.ypmobile.dialog.MyBookDeleteCollectionDialog;
import com.pelnonix.android.ypmobile.dialog.RateTheAppDialog;
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException;
import com.pelnonix.android.ypmobile.fragments.YPFragment;
import com.pelnonix.android.ypmobile.intent.AddMyBookCategoryIntent;
import com.pelnonix.android.ypmobile.intent.BPPIntent;
import com.pelnonix.android.ypmobile.intent.MyBookAddIntent;
import com.pelnonix.android.ypmobile.intent.MyBookCustomizeIntent;
import com.pelnonix.android.ypmobile.intent.MyBookEditDefaultCategoryIntent;
import com.pelnonix.android.ypmobile.intent.MyBookOrganizeIntent;
import com.pelnonix.android.ypmobile.intent.NotesIntent;
import com.pelnonix.android.ypmobile.intent.SRPIntent;
import com.pelnonix.android.ypmobile.intent.SearchIntent;
import com.pelnonix.android.ypmobile.intent.SocialCollectionShareIntent;
import com.pelnonix.android.ypmobile.intent.WebViewIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.PhoneCallTrackingTask;
import com.pelnonix.android.ypmobile.task.TripAdvisorTrackingTask;
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookAnswerQuestionTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookBusinessesAddTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookBusinessesDeleteTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookBusinessesGetTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookBusinessesNearbyTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCollectionGetTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCollectionNearbyTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCollectionsDeleteTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookTabsGetTask;
import com.pelnonix.android.ypmobile.util.BitmapCache;
import com.pelnonix.android.ypmobile.util.BuildUtil;
import com.pelnonix.android.ypmobile.util.LogUtil;
import com.pelnonix.android.ypmobile.util.MyBookBitmapCache;
import com.pelnonix.android.ypmobile.util.RateMeDialogUtil;
import com.pelnonix.android.ypmobile.util.ShrinkTextViewListener;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.view.BusinessSwipeListItem;
import com.pelnonix.android.ypmobile.view.InfiniteListView;
import com.pelnonix.android.ypmobile.view.MapListView;
import com.pelnonix.android.ypmobile.view.MyBookFragmentHeaderBar;
import com.pelnonix.android.ypmobile.view.SwipeOptionsView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class implements ListAdapter itself, so getCount and getView read m_list directly. The
 * scroll, infinite-scroll and map-bar listeners are set in onCreateView, the map listeners in
 * onMapReady and setupMapView, and the swipe listener on each row in getBusinessView.
 */
public class MyBookBusinessesFragment extends YPFragment
		implements
			View.OnClickListener,
			AbsListView.OnScrollListener,
			ListAdapter,
			GoogleMap.OnCameraChangeListener,
			GoogleMap.OnMapClickListener,
			GoogleMap.OnMarkerClickListener,
			OnMapReadyCallback,
			Session.Listener,
			InfiniteListView.OnInfiniteScrollListener,
			MapListView.OnMapStateChangeListener,
			SwipeOptionsView.OnSwipeListener {

	/**
	 * This flag is static, so all instances share it. Once any instance queues the attribution
	 * pixel, the others skip it until a newly constructed instance resets the flag to false.
	 */
	private static boolean m_taTrackingPixelSent = false;

	/**
	 * Container Activity must implement this interface
	 * to allow callback to the activity.
	 */
	OnToolbarTitleChangeListener mCallback;

	/**
	 * task starts at -1, so a tabInfo change reported before any tab request is ignored by
	 * onSessionChanged. The empty argument bundle lets onCreate and getSortOption call
	 * getArguments() even when the creator never supplies arguments.
	 */
	public MyBookBusinessesFragment() {
		task = -1;
		m_list = new ArrayList<Object>();
		setArguments(new Bundle());
		m_taTrackingPixelSent = false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented the callback interface. If not, it throws an exception.
		try {
			// setupTitle and onResume use mCallback without a null check, so the host activity
			// must implement the interface before any header is drawn.
			mCallback = (OnToolbarTitleChangeListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnToolbarTitleChangeListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener is registered before the first request is queued, so the first "businesses"
		// change from the session reaches onSessionChanged. onDestroy removes it again.
		Data.myBookSession().addListener(this);

		// The receiver stays registered from onCreate until onDestroy, not just while the fragment
		// is started. The add and remove handlers check m_isStarted themselves before reloading.
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction("com.pelnonix.android.NOTE_ADDED");
		ifilter.addAction("com.pelnonix.android.NOTE_REMOVED");
		ifilter.addAction("com.pelnonix.android.MYBOOK_BUSINESS_ADDED");
		ifilter.addAction("com.pelnonix.android.MYBOOK_BUSINESS_REMOVED");
		ifilter.addAction("com.pelnonix.android.MYBOOK_SCOPE_CHANGED");
		ifilter.addAction("com.pelnonix.android.MYBOOK_SIGNED_IN");
		m_receiver = new MyBroadcastReceiver();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(m_receiver, ifilter);

		m_category = getArguments().getParcelable("category");
		// The bitmap cache lives in the shared session, so later fragments reuse the same
		// instance. Only the first fragment to find none creates it.
		m_bitmapCache = Data.myBookSession().getBitmapCache();
		if (m_bitmapCache == null) {
			m_bitmapCache = new MyBookBitmapCache();
			Data.myBookSession().setBitmapCache(m_bitmapCache);
		}

		m_markersHash = new HashMap<Marker, Integer>();
		// Only a fresh creation starts loading here. For a restored instance, onViewStateRestored
		// decides whether to redraw from the session or reload.
		if (savedInstanceState == null) {
			boolean getLocationForRequestNew = false;
			String sort = getSortOption();
			// The distance sort needs a center point before the first request can be built. A
			// session location with source 0 is used directly as m_deviceLocation. Otherwise the
			// location task runs, and it takes over the first request when requestNew is true.
			if (sort != null && sort.compareToIgnoreCase("distance") == 0)
				getLocationForRequestNew = true;

			Location loc = Data.appSession().getLocation();
			if (loc != null && loc.source == 0) {
				m_deviceLocation = new LatLng(loc.latitude, loc.longitude);
			} else {
				execBG(TASK_RESOLVE_DEVICE_LOCATION, getLocationForRequestNew, false);
			}
			// Example: sort "distance" with no usable session location queues only the location
			// task, which later calls initRequestNewBusinesses itself. Sort "a-z" queues both, and
			// there the location task only tries to fill m_deviceLocation.
			if (!getLocationForRequestNew || m_deviceLocation != null)
				initRequestNewBusinesses();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mybook_businesses, container, false);
		ViewUtil.addOnClickListeners(view, LogClickListener.get(this));

		setupHeader(view);
		setupQuestions(view);
		setupShared(view);
		// Without a category (the all-businesses view) the map is hidden and its default height is
		// 0. A collection shows only the map bar until the user opens the map.
		m_mapListView = (MapListView) view.findViewById(R.id.map_list_view);
		m_mapListView.allowResizeMap(false);

		if (m_category == null) {
			// all category has no map view
			m_mapListView.showMap(false);
			m_mapListView.setDefaultMapHeight(0);
		} else {
			m_mapListView.setOnMapStateChangeListener(this);
			m_mapListView.setDefaultMapHeight(m_mapListView.getBarHeight());
		}
		m_mapListView.reset();
		// Passing a list item height of 0 sizes the map to the full space under the toolbar. It
		// also places the zoom note, center button and close button relative to the bar before any
		// row is selected.
		mapSetOpenedHeight(view, 0);

		m_listView = m_mapListView.getList();
		// setupFilter takes its spinner from the header bar, so the header bar is built and added
		// first. The adapter and the scroll listeners are attached after both are in place.
		setupListHeader(true, true, true);
		setupFilter(view);
		m_listView.setAdapter(this);
		m_listView.setOnScrollListener(this);
		m_listView.setOnInfiniteScrollListener(this);
		m_listView.setDivider(null);

		if (savedInstanceState != null) {
			// fullMapView is read here and again in onViewStateRestored, because onCreateView runs
			// first and needs the value to reopen the map. mapSetup asks for the map before the
			// deferred setMapOpen(true) runs.
			m_fullMapView = savedInstanceState.getBoolean("fullMapView");

			if (m_fullMapView) {
				// Restore full map view
				m_mapListView.setVisibility(View.VISIBLE);
				mapSetup();
				Tasks.execUIDelayed(new Runnable() {
					@Override
					public void run() {
						m_mapListView.setMapOpen(true);
					}
				}, 1);
			}
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The options menu is requested here; onPrepareOptionsMenu decides whether its edit item
		// is shown.
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// These keys mirror the ones written in onSaveInstanceState. The question index is
		// restored together with the array it indexes into.
		if (savedInstanceState != null) {
			m_questions = restoreQuestions(savedInstanceState);
			m_questionIndex = savedInstanceState.getInt("questionIndex");
			m_questionsHidden = savedInstanceState.getBoolean("questionsHidden");
			m_requestFinished = savedInstanceState.getBoolean("requestFinished");
			m_deviceLocation = savedInstanceState.getParcelable("deviceLocation");
			m_fullMapView = savedInstanceState.getBoolean("fullMapView");
		}

		// After a restore, if an earlier request had finished and its businesses are still in the
		// session, the list and questions are redrawn without a network call. Otherwise loading
		// starts again, because onCreate skips loading for restored instances.
		if (savedInstanceState != null) {
			if (m_requestFinished && Data.myBookSession().getBusinesses() != null) {
				execUI(MyBookBusinessesFragment.TASK_BUSINESSES_UPDATE);
				execUI(MyBookBusinessesFragment.TASK_QUESTIONS_UPDATE);
			} else initRequestNewBusinesses();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// m_isStarted decides whether the business added and removed broadcasts trigger a reload
		// right away.
		m_isStarted = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		m_isStarted = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The host's screen name, the toolbar title and the options menu are refreshed on every
		// resume. This also picks up a category replaced by onActivityResultEdit.
		mCallback.onSetScreenName(getADMSPageName());
		setupHeader(null);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The all-businesses view (null m_category) never shows the edit item. The code assumes
		// item 0 of the menu is the edit item.
		boolean userCreated = m_category != null && "USER_DEFINED".equals(m_category.type);
		boolean saved = m_category != null && m_category.count > 0;
		boolean edit = userCreated || saved; // edit is available for custom collections or collections with businesses

		menu.getItem(0).setVisible(edit); // edit
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.fragment_bpp_details_toolbar_edit_button:
				onClickEdit(null);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Every key written here is read back in onViewStateRestored, and fullMapView is also read
		// in onCreateView. Renaming a key means changing both sides.
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putParcelableArray("questions", m_questions);
		savedInstanceState.putInt("questionIndex", m_questionIndex);
		savedInstanceState.putBoolean("questionsHidden", m_questionsHidden);
		savedInstanceState.putBoolean("requestFinished", m_requestFinished);
		savedInstanceState.putParcelable("deviceLocation", m_deviceLocation);
		savedInstanceState.putBoolean("fullMapView", m_fullMapView);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// m_isVisibleToUser gates whether a tabInfo change in onSessionChanged updates the header
		// count.
		m_isVisibleToUser = isVisibleToUser;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The shared session lists are cleared only when the activity itself is finishing. A
		// configuration change therefore keeps them for the recreated fragment to redraw. The add
		// location is also kept when the argument "hasMyBookParent" is set.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(m_receiver);
		Data.myBookSession().removeListener(this);
		if (getActivity().isFinishing()) {
			Data.myBookSession().setBusinesses(null);
			Data.myBookSession().setMapBusinesses(null);
			Data.myBookSession().setQuestions(null);
			if (!getArguments().getBoolean("hasMyBookParent", false)) Data.myBookSession().setAddLocation(null);
		}
		// Passing true also forgets m_mapBounds, so a later map pass fits the camera again.
		mapClear(true);
	}

	private void initRequestNewBusinesses() {
		// Questions are no longer requested once they were dismissed three times.
		boolean skipQuestions = getMyBookQuestionsDismissedCount() >= 3;
		// The three flags are: fetch questions, log the page view, and reset to page 0. Questions
		// are dropped from the request once this category's dismiss count in the settings table
		// reaches 3.
		execBG(TASK_BUSINESSES_REQUEST_NEW, !skipQuestions, true, true);
	}

	private void setupTitle(View view) {
		// Example: collection "Coffee" with a total of 12 gives "Coffee (12)". A total of 0, or -1
		// when the server sent no count, adds nothing, and nothing is added before the first
		// request finishes.
		String title = m_category != null ? m_category.name : "All Businesses";
		if (m_requestFinished && Data.myBookSession().getTotalBusinessesCount() > 0) {
			// set the total count
			title += String.format(" (%d)", Data.myBookSession().getTotalBusinessesCount());
		}
		mCallback.onToolbarTitleChanged(title);
	}

	private void setupHeader(View view) {
		setupTitle(view);
		getActivity().invalidateOptionsMenu();
	}

	private void setupQuestions(View view) {
		// The question strip starts hidden. runTaskQuestionsUpdate opens it once the session holds
		// questions.
		view.findViewById(R.id.header_questions).setVisibility(View.GONE);
		TextView tv = (TextView) view.findViewById(R.id.question_field);
		tv.getViewTreeObserver().addOnGlobalLayoutListener(new ShrinkTextViewListener(tv));
	}

	private void setupShared(View view) {
		// Social counts appear only for collections whose scope is "PUBLIC", compared ignoring
		// case. Otherwise the section is hidden and both labels read 0.
		boolean shared = m_category != null && "PUBLIC".equalsIgnoreCase(m_category.scope);
		View section = view.findViewById(R.id.fragment_bppdetails_mybook_socialcollection);
		section.setVisibility(shared ? View.VISIBLE : View.GONE);
		int nViews = shared ? m_category.views : 0;
		((TextView) view.findViewById(R.id.fragment_bppdetails_mybook_socialcollection_views)).setText(String.valueOf(nViews));
		int nFollowers = shared ? m_category.followers : 0;
		((TextView) view.findViewById(R.id.fragment_bppdetails_mybook_socialcollection_followers)).setText(String.valueOf(nFollowers));
	}

	private void setupFilter(View view) {
		int index = getSortIndex();
		Spinner spinner = m_listHeaderBar.getFilterSpinner();
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( //
				getActivity(), R.array.mybook_sort_options, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setVisibility(View.VISIBLE);
		// setSelection is called only when the position differs, so an already matching spinner is
		// left alone.
		if (spinner.getSelectedItemPosition() != index) spinner.setSelection(index);
		spinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						// Returning false from onTouch leaves the touch to the spinner, so the
						// dropdown still opens after the click is logged.
						logFilterClick();
						break;
				}
				return false;
			}
		});
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// The spinner also reports its first selection. Comparing with the stored sort
				// index turns that callback into a no-op, so only a real change reloads. On a
				// change, the new sort is saved, a reload is queued, the list is emptied and
				// ended, and the loading spinner stays visible until the session delivers.
				if (i != getSortIndex()) {
					setSortOption(i);
					refreshBusinesses();
					m_listView.end();
					m_list.clear();
					if (m_observer != null) m_observer.onChanged();
					getView().findViewById(R.id.list_loading).setVisibility(View.VISIBLE);
					logEventFilterApplied(getSortIndex());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	}

	private int getSortIndex() {
		// Maps the stored sort string to its spinner position: null or "activity" gives 0, "a-z"
		// 1, "z-a" 2 and "distance" 3. Any other string, including the empty string stored for an
		// unknown index, also gives 0. setSortOption is the reverse mapping.
		String option = getSortOption();
		int index = 0;
		if (option == null || "activity".equals(option)) index = 0;
		else if ("a-z".equals(option)) index = 1;
		else if ("z-a".equals(option)) index = 2;
		else if ("distance".equals(option)) index = 3;
		return index;
	}

	/**
	 * The header bar is reused unless it is still attached to a previous list. The count label is
	 * hidden inside a collection, where the count is shown separately.
	 */
	private void setupListHeader(boolean showLableNCount, boolean showFilter, boolean showAddButton) {
		// A header bar whose getParent() is non-null still belongs to a list from an earlier view.
		// In that case a new bar is created instead of moving the old one.
		if (m_listHeaderBar == null || m_listHeaderBar.getParent() != null) {
			m_listHeaderBar = new MyBookFragmentHeaderBar(getActivity());
		}
		if (m_listHeaderBar != null) m_listView.addHeaderView(m_listHeaderBar);
		m_listHeaderBar.setLable("Businesses ");
		m_listHeaderBar.showFilter(showFilter);
		m_listHeaderBar.showAddButton(showAddButton);
		m_listHeaderBar.getAddButton().setOnClickListener(this);
		m_listHeaderBar.setPadding(ViewUtil.convertDp(12, getActivity()), 0, 0, 0);
		if (m_category != null) m_listHeaderBar.showLableNCount(false);
	}

	private void updateListHeader(String content) {
		// With no text given, as in the all-businesses view, the count comes from the "listings"
		// entry of the session's tab info. It is 0 while no tab info has arrived.
		if (TextUtils.isEmpty(content)) {
			Map<String, Integer> tabInfo = Data.myBookSession().getTabInfo();
			content = UIUtil.formatItemCount(tabInfo != null ? tabInfo.get("listings").intValue() : 0);
		}
		m_listHeaderBar.setCount(content);
	}

	private MyBookQuestion[] restoreQuestions(Bundle savedInstanceState) {
		// A restored array comes back as Parcelable[]. Each element is cast on its own, because
		// the array object cannot be cast to MyBookQuestion[] as a whole.
		Parcelable[] data = savedInstanceState.getParcelableArray("questions");
		MyBookQuestion[] array = null;
		if (data == null) array = null;
		else {
			array = new MyBookQuestion[data.length];
			for (int i = 0; i < array.length; ++i) {
				array[i] = (MyBookQuestion) data[i];
			}
		}
		return array;
	}

	private void setupQuestion(int questionIndex) {
		// Shows question questionIndex with a counter such as "2 of 5" (index 1 of five
		// questions). The caller must keep the index within m_questions.
		View over = getView().findViewById(R.id.question_text);
		((TextView) over).setText(m_questions[questionIndex].question);
		((TextView) over).setTextSize(16);
		over = getView().findViewById(R.id.question_count);
		((TextView) over).setText((questionIndex + 1) + " of " + m_questions.length);
	}

	private void closeQuestions() {
		View over;
		over = getView().findViewById(R.id.header_questions);
		over.setVisibility(View.GONE);
		m_questionsHidden = true;
		// Save the dismiss state of questions.
		incrementMyBookQuestionDismissed();

		Business[] businesses = Data.myBookSession().getBusinesses();
		int nItems = businesses == null ? 0 : businesses.length;
		m_mapListView.setVisibility(nItems > 0 ? View.VISIBLE : View.GONE);
		over = getView().findViewById(R.id.fragment_mybook_businesses_empty);
		over.setVisibility(nItems == 0 ? View.VISIBLE : View.GONE);
	}

	private void openQuestions() {
		View open = getView().findViewById(R.id.header_questions);
		// When the collection has no rows, the strip title is replaced with a prompt to start
		// adding.
		if (getCount() == 0) {
			TextView tv = (TextView) open.findViewById(R.id.question_header_title);
			tv.setText("Start adding to this collection!");
		}
		if (open.getVisibility() != View.VISIBLE) open.setVisibility(View.VISIBLE);
		m_questionsHidden = false;
	}

	private String getSortOption() {
		// A "temporarySort" argument overrides the saved user sort for this fragment only. The
		// result can still be null, which the first-page request treats as "activity" and the page
		// request as "a-z".
		String tmpSort = getArguments().getString("temporarySort");
		if (tmpSort == null) tmpSort = Data.userSettings().mybookBusinessSort().get();
		return tmpSort;
	}

	private void setSortOption(int index) {
		// An index outside 0..3 stores an empty string, which getSortIndex maps back to position
		// 0.
		String sort = "";
		switch (index) {
			case 0: // 'activity' is default
				sort = "activity";
				break;
			case 1:
				sort = "a-z";
				break;
			case 2:
				sort = "z-a";
				break;
			case 3:
				sort = "distance";
				break;
		}
		Data.userSettings().mybookBusinessSort().set(sort);
	}

	private void addToListSorted(Business[] businesses, List<Object> list) {
		if (businesses != null) {
			String sortOption = getSortOption();
			// Never display section headers in map view mode
			if (m_fullMapView || sortOption == null || "activity".equals(sortOption)) {
				// With the activity sort, a null sort, or in full map view, the businesses keep
				// the server's order and no section headers are added.
				Collections.addAll(list, businesses);
			} else {
				// The other sorts reorder the given array in place and then walk it. A section
				// header string is added whenever the upper-cased first letter changes, and all
				// names starting with a digit share one "#" header. Example with a-z, if the
				// comparator yields 4 Seasons, apple, Avenue Deli, Bakery, the list becomes "#", 4
				// Seasons, "A", apple, Avenue Deli, "B", Bakery.
				if ("distance".equals(sortOption)) {
					Arrays.sort(businesses); // Uses the natural order of Business
				} else if ("a-z".equals(sortOption)) {
					Arrays.sort(businesses, Business.BusinessNameComparator);
				} else {
					Arrays.sort(businesses, Collections.reverseOrder(Business.BusinessNameComparator));
				}
				// The first business always differs from the null character, so a header comes
				// before it. Under the distance sort, sectionChar still advances but no header
				// string is added.
				char sectionChar = '\0';
				for (int i = 0; i < businesses.length; i++) {
					Business business = businesses[i];
					char c = Character.toUpperCase(business.name.charAt(0));
					if (Character.isDigit(c)) c = '#';
					if (sectionChar != c) {
						sectionChar = c;
						// Do not add section headers for distance sort
						if (!"distance".equals(sortOption)) list.add(String.valueOf(sectionChar));
					}
					list.add(business);
				}
			}
		}
	}

	private void insertNote(Business business, BusinessNote note, int index) {
		// The note is inserted at index, which must be between 0 and the current note count.
		// Example: notes [A, B] and index 0. The copy gives [A, B, null], the shift gives [A, A,
		// B], and the result is [note, A, B].
		BusinessNote[] notes = business.notes;
		int n = notes == null ? 0 : notes.length;
		BusinessNote[] temp = new BusinessNote[n + 1];
		for (int i = 0; i < n; ++i) {
			temp[i] = notes[i];
		}
		for (int i = temp.length - 1; i > index; --i) {
			temp[i] = temp[i - 1];
		}
		temp[index] = note;
		business.notes = temp;
		business.hasNote = true;
	}

	private void removeNote(Business business, BusinessNote note) {
		BusinessNote[] notes = business.notes;
		// Notes are matched by timestamp alone. Every note with the removed note's timestamp is
		// dropped, and hasNote becomes false when no notes remain.
		if (notes == null || notes.length == 0) return;
		List<BusinessNote> list = new ArrayList<BusinessNote>();
		for (int i = 0; i < notes.length; ++i) {
			if (note.timestamp != notes[i].timestamp) {
				list.add(notes[i]);
			}
		}
		BusinessNote[] temp = new BusinessNote[list.size()];
		list.toArray(temp);
		business.notes = temp;
		business.hasNote = temp.length > 0;
	}

	private int getMyBookQuestionsDismissedCount() {
		// The dismiss table is a comma-separated list of "code:count" entries, with "all" for the
		// all-businesses view. Example: with "all:2,coffee:1", the all view gets 2 and a code not
		// in the list gets 0.
		int count = 0;
		String category = m_category != null ? m_category.code : "all";
		String dismissed = Data.appSettings().myBookQuestionDismissTable().get();
		if (dismissed != null && dismissed.length() != 0) {
			String[] cats = dismissed.split(",");
			for (int i = 0; i < cats.length; ++i) {
				String[] pair = cats[i].split(":");
				if (category.equals(pair[0])) {
					count = Integer.parseInt(pair[1]);
					break;
				}
			}
		}
		return count;
	}

	private void incrementMyBookQuestionDismissed() {
		String category = m_category != null ? m_category.code : "all";
		String dismissed = Data.appSettings().myBookQuestionDismissTable().get();
		StringBuilder sb = new StringBuilder();
		if (dismissed != null) sb.append(dismissed);
		// The code is looked up as a whole entry of the table. Its count starts one past the
		// colon.
		int start = ("," + sb).indexOf("," + category + ":");
		// Example: table "all:2,coffee:1" and code "coffee". Searching ",all:2,coffee:1" finds
		// ",coffee:" at 6, which is exactly where "coffee" starts in the unprefixed builder. So
		// end = 6 + 6 + 1 = 13, stop = 14 because no comma follows, and the count 1 becomes 2. The
		// leading comma means a code matches only at the start of an entry.
		if (start != -1) {
			int end = category.length() + start + 1;
			int stop = sb.indexOf(",", end);
			if (stop == -1) stop = sb.length();
			int count = Integer.parseInt(sb.substring(end, stop)) + 1;
			String temp = String.valueOf(count);
			sb.replace(end, stop, temp);
		} else {
			// A code seen for the first time is appended with a count of 1, after a comma only if
			// the table already has entries.
			if (sb.length() > 0) sb.append(",");
			sb.append(category);
			sb.append(":1");
		}
		Data.appSettings().myBookQuestionDismissTable().set(sb.toString());
	}

	private boolean pageHasSuggestions() {
		// True while m_questionIndex still points at an unanswered question. The result is passed
		// to the add screens.
		return m_questions != null && m_questions.length > 0 && m_questionIndex < m_questions.length;
	}

	private String getCacheFilename(String collection, String sort, int page) {
		// Example: collection "coffee", sort "a-z", page 2 and a signed-in user give
		// "mybook_coffee_a-z_2_user". Signed-in and anonymous responses are therefore cached in
		// separate files.
		StringBuilder sb = new StringBuilder();
		sb.append("mybook_");
		sb.append(collection);
		sb.append("_");
		sb.append(sort);
		sb.append("_");
		sb.append(page);
		User user = Data.appSession().getUser();
		if (user != null && user.isSignedInToYP()) sb.append("_user");
		return sb.toString();
	}

	// Use for anything other than "all" category in MyBook
	private void showMyBookRemovedToast(Business business, FavoriteCategory category) {
		CharSequence text = UIUtil.formatMybookRemoved(business, category);
		execUI(TASK_SHOW_TOAST, text);
	}

	// Use for "all" category ONLY
	private void showMyBookRemovedToast(Business business) {
		CharSequence text = UIUtil.formatMybookRemoved(business);
		execUI(TASK_SHOW_TOAST, text);
	}

	private void closeOtherSwipeViews(View exception) {
		// Walks the list's current child views and closes every open swipe row except the given
		// one, so at most one row stays open. Header and section rows fail the instanceof check
		// and are skipped.
		for (int i = 0, count = m_listView.getChildCount(); i < count; ++i) {
			View view = m_listView.getChildAt(i);
			if (view != exception && (view instanceof SwipeOptionsView)) {
				SwipeOptionsView item = (SwipeOptionsView) view;
				if (item.isOptionsOpen()) item.setOptionsOpen(false, true);
			}
		}
	}

	@Override
	public void runTask(int taskId, Object... params) {
		// Sends each TASK_ id to its handler and passes params on unchanged as the handler's
		// varargs. An id without a case is ignored, so each new TASK_ constant needs a case here.
		switch (taskId) {
			case TASK_BUSINESSES_REQUEST_NEW:
				runTaskBusinessesRequestNew(params);
				break;
			case TASK_BUSINESSES_REQUEST_NEARBY:
				runTaskBusinessesRequestNearby(params);
				break;
			case TASK_BUSINESSES_CLIENT_NEARBY:
				runTaskBusinessesClientNearby(params);
				break;
			case TASK_BUSINESSES_REQUEST_PAGE:
				runTaskBusinessesRequestPage(params);
				break;
			case TASK_BUSINESSES_UPDATE:
				runTaskBusinessesUpdate(params);
				break;
			case TASK_UPDATE_FULL_MAP_VIEW:
				runTaskUpdateFullMapView();
				break;
			case TASK_BUSINESS_ADD_REQUEST:
				runTaskBusinessAddRequest(params);
				break;
			case TASK_BUSINESS_ADD_UPDATE:
				runTaskBusinessAddUpdate(params);
				break;
			case TASK_BUSINESS_SEARCHADD_REQUEST:
				runTaskBusinessSearchAddRequest(params);
				break;
			case TASK_BUSINESSSEARCH_ADD_UPDATE:
				runTaskBusinessSearchAddUpdate(params);
				break;
			case TASK_BUSINESS_DELETE_REQUEST:
				runTaskBusinessDeleteRequest(params);
				break;
			case TASK_QUESTIONS_UPDATE:
				runTaskQuestionsUpdate(params);
				break;
			case TASK_QUESTION_ANSWERED:
				runTaskQuestionAnswered(params);
				break;
			case TASK_QUESTION_SKIPPED:
				runTaskQuestionSkipped(params);
				break;
			case TASK_QUESTION_NEXT:
				runTaskQuestionNext(params);
				break;
			case TASK_UPLOAD_CALL_TRACKING:
				runTaskUploadCallTracking(params);
				break;
			case TASK_DELETE_COLLECTION:
				runTaskDeleteCollection(params);
				break;
			case TASK_SIGN_IN_BEFORE_LAUNCH:
				runTaskSignInBeforeLaunch(params);
				break;
			case TASK_LAUNCH_ACTIVITY:
				runTaskLaunchActivity(params);
				break;
			case TASK_FINISH:
				runTaskFinish(params);
				break;
			case TASK_RESOLVE_DEVICE_LOCATION:
				runTaskResolveDeviceLocation(params);
				break;
			case TASK_OPEN_MAP:
				runTaskOpenMap(params);
				break;
			case TASK_TRY_DEVICE_LOCATION_FOR_BAR:
				runTaskTryDeviceLocationForbar(params);
				break;
			case TASK_UPDATE_MAPBAR_LOCATION:
				runTaskUpdateMapBarLocation(params);
				break;
			case TASK_RATEME_POPUP:
				runTaskRatemePopup(params);
				break;
			case TASK_SHOW_TOAST:
				runTaskShowToast(params);
				break;
			case TASK_TRIPADVISOR_ATTRIBUTION_TRACKING:
				runTaskLoadTrackingPixel();
				break;
			case TASK_TAB_REQUEST:
				runTaskTabRequest(params);
				break;
			case TASK_TAB_COUNT_UPDATE:
				runTaskTabCountUpdate(params);
				break;
			default:
				// Unhandled task ID
				break;
		}
	}

	private void runTaskTabCountUpdate(Object[] params) {
		// Inside a collection the header shows "(n)" from the session total. The all-businesses
		// view uses the "listings" tab count instead.
		if (m_category != null) {
			updateListHeader(String.format("(%d)", Data.myBookSession().getTotalBusinessesCount()));
		} else updateListHeader(null);
	}

	private void runTaskTabRequest(Object... tasks) {
		// Reads each key of the response's "personalization" object into a map of key to count;
		// for example {"listings": 12} gives listings mapped to 12. An empty or missing object
		// leaves tabs null. Any exception, including a null response, keeps the earlier tab info.
		// In every case finally stores the result in the session.
		Map<String, Integer> tabs = null;
		try {
			MyBookTabsGetTask gbj = new MyBookTabsGetTask(getActivity());
			gbj.setCacheFile(new File(getActivity().getExternalCacheDir(), "mybook_tabs"));
			JSONObject response = gbj.execute();
			response = response.optJSONObject("personalization");
			if (response != null && response.length() != 0) {
				tabs = new HashMap<String, Integer>();
				JSONArray keys = response.names();
				for (int i = 0, size = keys.length(); i < size; ++i) {
					String key = keys.getString(i);
					int count = response.optInt(key);
					tabs.put(key, count);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Keep the previous tab info on failure
			tabs = Data.myBookSession().getTabInfo();
		} finally {
			Data.myBookSession().setTabInfo(tabs);
		}
	}

	private void runTaskBusinessesRequestNew(Object... tasks) {
		// Parameters: [0] fetch questions (default true), [1] log the page view (default false),
		// [2] reset to page 0 (default true). Missing entries keep their defaults.
		m_errMsg = null;
		MyBookQuestion[] questions = null;
		Business[] businesses = null;
		int totalCount = 0;
		boolean getQuestions = true;
		if (tasks != null && tasks.length > 0) {
			getQuestions = (Boolean) tasks[0];
		}
		boolean recordADMS = false;
		if (tasks != null && tasks.length > 1) {
			recordADMS = (Boolean) tasks[1];
		}
		boolean resetPageNumber = true;
		if (tasks != null && tasks.length > 2) {
			resetPageNumber = (Boolean) tasks[2];
		}

		if (resetPageNumber) Data.myBookSession().setCurrentPage(0);
		String sort = getSortOption();
		sort = sort != null ? sort : "activity";
		// Example: after two extra pages the current page is 2, so one request asks for offset 0
		// and limit 30. That reloads every row the user has already scrolled through.
		int pageNumber = Data.myBookSession().getCurrentPage();
		int limit = 10 * (pageNumber + 1); // reload every page loaded so far
		try {
			JSONObject response = null;
			if (m_category != null) {
				MyBookCollectionGetTask task = new MyBookCollectionGetTask(getActivity());
				task.setOffset(0);
				task.setLimit(limit);
				task.setCollection(m_category.code);
				// Sort names map to server parameters: "a-z" to name/asc, "z-a" to name/desc,
				// "activity" to created_at/desc, and "distance" to distance/asc around the map
				// center or device location. An unknown sort string sets neither parameter.
				if ("a-z".equals(sort)) {
					task.setSort("name");
					task.setOrder("asc");
				} else if ("z-a".equals(sort)) {
					task.setSort("name");
					task.setOrder("desc");
				} else if ("activity".equals(sort)) {
					task.setSort("created_at");
					task.setOrder("desc");
				} else if ("distance".equals(sort)) {
					task.setSort("distance");
					task.setOrder("asc");
					LatLng latLng = mapGetCenter();
					if (latLng != null) {
						task.setLatitude(latLng.latitude);
						task.setLongitude(latLng.longitude);
					} else {
						// With no center known, the collection request sends 0,0. The
						// all-businesses request below sends no coordinates in that case.
						task.setLatitude(0);
						task.setLongitude(0);
					}
				}
				// Only the first page is cached, and never for the distance sort
				if (limit == 10 && !"distance".equals(sort)) {
					task.setCacheFile(new File(getActivity().getExternalCacheDir(), //
							getCacheFilename(m_category.code, sort, 0)));
				}
				response = task.execute(); // May throw Exception

			} else {
				MyBookBusinessesGetTask task = new MyBookBusinessesGetTask(getActivity());
				task.setOffset(0);
				task.setLimit(limit);
				if ("a-z".equals(sort)) {
					task.setSort("name");
					task.setOrder("asc");
				} else if ("z-a".equals(sort)) {
					task.setSort("name");
					task.setOrder("desc");
				} else if ("activity".equals(sort)) {
					task.setSort("created_at");
					task.setOrder("desc");
				} else if ("distance".equals(sort)) {
					task.setSort("distance");
					task.setOrder("asc");
					LatLng latLng = mapGetCenter();
					if (latLng != null) {
						task.setLatitude(latLng.latitude);
						task.setLongitude(latLng.longitude);
					}
				}
				if (limit == 10 && !"distance".equals(sort)) {
					task.setCacheFile(new File(getActivity().getExternalCacheDir(),
							getCacheFilename("all", sort, 0))); // "all" collection
				}
				response = task.execute(); // May throw Exception
			}
			if (response != null) {
				// total_count defaults to -1 when absent. That makes hasNextPage false and leaves
				// the count out of the title.
				totalCount = response.optInt("total_count", -1);
				JSONArray dataList = response.optJSONArray("businesses");
				JSONArray questionList = response.optJSONArray("questions");
				// Questions are dropped when not asked for. The session's questions are then left
				// untouched in finally.
				if (!getQuestions) questionList = null;
				if (dataList != null && dataList.length() > 0) {
					businesses = Business.parseArray(dataList);
				}
				if (questionList != null && questionList.length() > 0) {
					questions = MyBookQuestion.parseArray(questionList);
				}
				if (businesses != null) {
					for (Business business : businesses) {
						// Every business returned here is marked inMyBook, since the request only
						// returns saved businesses.
						business.inMyBook = true;
					}
				}
				if (recordADMS) logADMSPageView(businesses, questions);
				if (businesses != null) logYPCSTImpressions(businesses);
				//send TripAdvisor tracking pixel if we find a business with a TA rating and we haven't sent it already
				if (businesses != null && !m_taTrackingPixelSent) {
					sendTripAdvisorTrackingPixel(businesses);
				}
			}
		} catch (HttpTaskResponseException ex) {
			// Server and network failures set m_errMsg, which checkMessageDisplay also reads for
			// the map message. Other exceptions are only printed and leave it null.
			m_errMsg = "server";
		} catch (IOException ex) {
			m_errMsg = "network";
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// finally always publishes, including after a failure; then businesses is null and the
			// count 0, which the list shows as its empty state. Example for hasNextPage: limit 30
			// and total 45 give true, while total 25 gives false.
			if ("server".equals(m_errMsg) || "network".equals(m_errMsg)) {
				showMessageDialog("Uh oh. Minor network issue.");
			}
			Data.myBookSession().setTotalBusinessesCount(totalCount);
			Data.myBookSession().setHasNextPage(limit < totalCount);
			Data.myBookSession().setBusinesses(businesses);
			if (getQuestions) Data.myBookSession().setQuestions(questions);
		}
	}

	private void sendTripAdvisorTrackingPixel(Business[] businesses) {
		// Queues the attribution pixel at most once, for the first business that is rateable and
		// has a tripAdvisor rating above 0. The flag is set right away, which also ends the loop.
		if (businesses.length > 0) {
			for (int i = 0; i < businesses.length && !m_taTrackingPixelSent; i++) {
				Business b = businesses[i];
				if (b.rateable && (b.tripAdvisor != null && b.tripAdvisor.rating > 0)) {
					execBG(TASK_TRIPADVISOR_ATTRIBUTION_TRACKING);
					m_taTrackingPixelSent = true;
				}
			}
		}
	}

	private void runTaskLoadTrackingPixel() {
		// The pixel URL comes from a string resource. Failures are only printed, and the flag
		// stays set.
		String url = getResources().getString(R.string.tripadvisor_pixel_url);
		try {
			new TripAdvisorTrackingTask(url).execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void runTaskBusinessesRequestNearby(Object... params) {
		// Fetches up to 40 businesses ordered around the map center, for the map view. [0] says
		// whether to log a page view. A return inside try still runs finally, so a null response
		// publishes a null map list and a count of 0.
		m_errMsg = null;
		int totalCount = 0;
		Business[] businesses = null;
		boolean recordADMS = (Boolean) params[0];
		try {
			JSONObject response = null;
			LatLng loc = mapGetCenter();
			if (m_category != null) {
				MyBookCollectionNearbyTask task = new MyBookCollectionNearbyTask(getActivity());
				task.setOffset(0);
				task.setLimit(40);
				task.setCollection(m_category.code);
				if (loc != null) {
					task.setLatitude(loc.latitude);
					task.setLongitude(loc.longitude);
				}
				response = task.execute(); // May throw Exception
			} else {
				MyBookBusinessesNearbyTask task = new MyBookBusinessesNearbyTask(getActivity());
				task.setOffset(0);
				task.setLimit(40);
				if (loc != null) {
					task.setLatitude(loc.latitude);
					task.setLongitude(loc.longitude);
				}
				response = task.execute(); // May throw Exception
			}
			if (response == null) return;
			totalCount = response.optInt("total_count", -1);
			JSONArray dataList = response.optJSONArray("businesses");
			if (dataList != null && dataList.length() > 0) {
				businesses = Business.parseArray(dataList);
			}
			if (businesses != null) {
				for (Business business : businesses) {
					business.inMyBook = true;
				}
			}
			if (recordADMS) logADMSPageView(businesses, null);
			if (businesses != null) logYPCSTImpressions(businesses);
		} catch (IOException ex) {
			m_errMsg = "network";
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			Data.myBookSession().setTotalBusinessesCount(totalCount);
			Data.myBookSession().setMapBusinesses(businesses);
		}
	}

	private void runTaskBusinessesClientNearby(Object... tasks) {
		Business[] businesses = null;

		businesses = Data.myBookSession().getMapBusinesses();
		// Re-sorting happens only when there are map businesses and m_mapBounds has been set.
		// Otherwise the same array is stored back unchanged.
		if (businesses != null && businesses.length > 0 && m_mapBounds != null) {
			// Each business is wrapped so the comparator can order it by distance from the current
			// map center. The sorted businesses are then copied out of the wrappers in order.
			// Everything happens on the device, with no server call.
			int n = businesses.length;
			@SuppressWarnings("unchecked") BusinessDistanceComparator.BusinessDistanceWrapper[] //
					wrappers = new BusinessDistanceComparator.BusinessDistanceWrapper[n];
			for (int i = 0; i < n; ++i) {
				wrappers[i] = new BusinessDistanceComparator.BusinessDistanceWrapper();
				wrappers[i].business = businesses[i];
			}
			BusinessDistanceComparator<BusinessDistanceComparator.BusinessDistanceWrapper> comparator //
					= new BusinessDistanceComparator<BusinessDistanceComparator.BusinessDistanceWrapper>();
			LatLng loc = mapGetCenter();
			comparator.setLocation(loc);
			Arrays.sort(wrappers, comparator);
			businesses = new Business[n];
			for (int i = 0; i < n; ++i) {
				businesses[i] = wrappers[i].business;
			}
		}
		Data.myBookSession().setMapBusinesses(businesses);
	}

	private void runTaskBusinessesRequestPage(Object... tasks) {
		// Requests the page after the current one as offset pageNumber * 10, limit 10. Example:
		// current page 1 gives page 2, offset 20. Each page is cached under its own file name,
		// except under the distance sort.
		m_errMsg = null;
		Business[] businesses = null;
		String sort = getSortOption();
		sort = sort != null ? sort : "a-z";
		int pageNumber = Data.myBookSession().getCurrentPage() + 1;
		int totalCount = Data.myBookSession().getTotalBusinessesCount();
		JSONObject response = null;
		try {
			if (m_category != null) {
				MyBookCollectionGetTask task = new MyBookCollectionGetTask(getActivity());
				task.setOffset(pageNumber * 10);
				task.setLimit(10);
				task.setCollection(m_category.code);
				if ("a-z".equals(sort)) {
					task.setSort("name");
					task.setOrder("asc");
				} else if ("z-a".equals(sort)) {
					task.setSort("name");
					task.setOrder("desc");
				} else if ("activity".equals(sort)) {
					task.setSort("created_at");
					task.setOrder("desc");
				} else if ("distance".equals(sort)) {
					task.setSort("distance");
					task.setOrder("asc");
					LatLng latLng = mapGetCenter();
					if (latLng != null) {
						task.setLatitude(latLng.latitude);
						task.setLongitude(latLng.longitude);
					}
				}
				if (!"distance".equals(sort)) {
					task.setCacheFile(new File(getActivity().getExternalCacheDir(), //
							getCacheFilename(m_category.code, sort, pageNumber)));
				}
				response = task.execute(); // May throw Exception

			} else {
				MyBookBusinessesGetTask task = new MyBookBusinessesGetTask(getActivity());
				task.setOffset(pageNumber * 10);
				task.setLimit(10);
				if ("a-z".equals(sort)) {
					task.setSort("name");
					task.setOrder("asc");
				} else if ("z-a".equals(sort)) {
					task.setSort("name");
					task.setOrder("desc");
				} else if ("activity".equals(sort)) {
					task.setSort("created_at");
					task.setOrder("desc");
				} else if ("distance".equals(sort)) {
					task.setSort("distance");
					task.setOrder("asc");
					LatLng latLng = mapGetCenter();
					if (latLng != null) {
						task.setLatitude(latLng.latitude);
						task.setLongitude(latLng.longitude);
					}
				}
				if (!"distance".equals(sort)) {
					task.setCacheFile(new File(getActivity().getExternalCacheDir(), //
							getCacheFilename("all", sort, pageNumber))); // "all" collection
				}
				response = task.execute(); // May throw Exception
			}
			if (response == null) return;
			JSONArray dataList = response.optJSONArray("businesses");
			if (dataList != null && dataList.length() > 0) {
				businesses = Business.parseArray(dataList);
			}
			if (businesses != null) {
				for (Business business : businesses) {
					business.inMyBook = true;
				}
			}
		} catch (IOException ex) {
			showMessageDialog("Uh oh. Minor network issue.");
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// finally appends this page to the businesses already in the session. On failure
			// nothing is added, and the page number is wound back so the next scroll asks for the
			// same page. Example: page 2 with a total of 25 checks 30 < 25, so there is no next
			// page.
			Business[] preserved = Data.myBookSession().getBusinesses();
			int n1 = preserved != null ? preserved.length : 0;
			int n2 = businesses != null ? businesses.length : 0;
			Business[] temp = new Business[n1 + n2];
			for (int i = 0; i < n1; ++i)
				temp[i] = preserved[i];
			for (int i = 0; i < n2; ++i)
				temp[n1 + i] = businesses[i];
			// The page counter advances only when the request brought a response.
			if (response != null) Data.myBookSession().setCurrentPage(pageNumber);
			else pageNumber--;
			Data.myBookSession().setHasNextPage((pageNumber + 1) * 10 < totalCount);
			Data.myBookSession().setBusinesses(temp);
		}
	}

	private void runTaskBusinessesUpdate(Object... tasks) {
		// Keeps the collection's stored count equal to the new total. onPrepareOptionsMenu uses
		// that count to decide whether edit is shown.
		if (m_category != null) {
			m_category.count = Data.myBookSession().getTotalBusinessesCount();
		}
		setupHeader(getView());
		// List data is drawn only in list mode; in full map view the map businesses own m_list.
		if (!m_fullMapView) {
			Business[] businesses = Data.myBookSession().getBusinesses();
			MyBookQuestion[] questions = Data.myBookSession().getQuestions();
			boolean nextPage = Data.myBookSession().getHasNextPage();
			int pageNumber = Data.myBookSession().getCurrentPage();
			int nItems = businesses == null ? 0 : businesses.length;
			int nQuestions = questions == null ? 0 : questions.length;
			// The empty view appears when there are no businesses and no questions are shown,
			// either because none came back or because the strip was hidden.
			boolean gone = nItems <= 0 && (nQuestions <= 0 || m_questionsHidden);
			View over = getView().findViewById(R.id.list_loading);
			over.setVisibility(View.GONE);
			if (nItems <= 0) {
				m_mapListView.setVisibility(View.GONE);
			} else {
				m_mapListView.setVisibility(View.VISIBLE);
				// Page number 0 means a freshly loaded data set, so the map is collapsed and
				// requested again. Appended pages leave the map as it is.
				if (pageNumber == 0) {
					m_mapListView.setMapOpen(false);
					mapSetup();
				}
			}
			over = getView().findViewById(R.id.fragment_mybook_businesses_empty);
			over.setVisibility(gone ? View.VISIBLE : View.GONE);
			if (m_category != null) {
				updateListHeader(String.format("(%d)", Data.myBookSession().getTotalBusinessesCount()));
			} else {
				updateListHeader(null);
			}

			// ready() allows another infinite-scroll callback; end() stops them when the server
			// reports no further page.
			if (nextPage) m_listView.ready();
			else m_listView.end();
			// m_list is rebuilt from the whole session array each time, so appending a page
			// redraws every row and its section headers.
			m_list.clear();
			if (nItems > 0) {
				addToListSorted(businesses, m_list);
			}
			if (m_observer != null) m_observer.onChanged();
		}
	}

	private void runTaskUpdateFullMapView() {
		setupHeader(getView());
		// In full map view the list shows the map businesses in server order, paging is switched
		// off, and the markers are rebuilt. Marker positions index into this rebuilt m_list, so
		// the list must be filled before the markers are added.
		if (m_fullMapView) {
			Business[] businesses = Data.myBookSession().getMapBusinesses();
			int nItems = 0;
			nItems = businesses == null ? 0 : businesses.length;
			View view = getView().findViewById(R.id.list_loading);
			view.setVisibility(View.GONE);
			m_listView.end();
			m_list.clear();
			if (nItems > 0) {
				addToListSorted(businesses, m_list);
			}
			if (m_observer != null) m_observer.onChanged();
			mapClear(false);
			mapAddMarkersAndSelectFirstBusiness();
			setupMapView();
		}
	}

	private void refreshBusinesses() {
		// In map mode the list-mode businesses are dropped, so closing the map later reloads them;
		// only the nearby set is fetched now. In list mode every loaded page is fetched again
		// without questions, page-view logging or a page reset.
		if (m_fullMapView) {
			Data.myBookSession().setBusinesses(null);
			execBG(TASK_BUSINESSES_REQUEST_NEARBY, false);
		} else {
			execBG(TASK_BUSINESSES_REQUEST_NEW, false, false, false);
		}
	}

	private Business[] getBusinessesFromSession() {
		Business[] businesses = m_fullMapView ? Data.myBookSession().getMapBusinesses() : Data.myBookSession().getBusinesses();
		return businesses;
	}

	private void runTaskBusinessAddRequest(Object... tasks) {
		// Adds a suggested business to the current collection, or in the all view to the
		// suggestion's own collection, shown with a capitalised name. The first-page reload is
		// called directly instead of queued, so it finishes after the add and before the
		// confirmation toast. Any failure shows an error dialog.
		m_errMsg = null;
		try {
			AutoSuggestBusiness business = (AutoSuggestBusiness) tasks[0];
			String collection = business.collection;
			String name = UIUtil.capitalize(collection);
			if (m_category != null) {
				collection = m_category.code;
				name = m_category.name;

				// Flag that a business was added to a user-defined collection.
				if ("USER_DEFINED".equals(m_category.type)) {
					// Records the add to a user-defined collection as a user action.
					Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionAddedBusinessToCustomizeCollection, true, false);
				}
			}
			logADMSClickAddBusiness("mybook_autosuggest");
			logYPCSTClickAddBusiness();
			MyBookBusinessesAddTask task = new MyBookBusinessesAddTask(getActivity());
			task.setCollection(collection);
			task.setBusiness(business);
			task.execute();
			YPBroadcast.myBookChanged(getActivity());

			runTaskBusinessesRequestNew(false, false, false);
			Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionAddedBusinessToMyBook, true, false);
			// The rate-the-app dialog is queued only when RateMeDialogUtil allows it.
			if (RateMeDialogUtil.showRateMeDialog()) {
				execBG(TASK_RATEME_POPUP);
			}
			execUI(TASK_BUSINESS_ADD_UPDATE, business, name);
		} catch (IOException ex) {
			showMessageDialog("Uh oh. Minor network issue.");
			ex.printStackTrace();
		} catch (Exception ex) {
			showMessageDialog("Error. Please try again.");
			ex.printStackTrace();
		}
	}

	private void runTaskBusinessSearchAddRequest(Object... tasks) {
		m_errMsg = null;
		try {
			Business business = (Business) tasks[0];
			// Same flow as runTaskBusinessAddRequest, for a full Business picked from search
			// results. In the all view it uses the business's primaryCollection.
			String collection = business.primaryCollection;
			String name = UIUtil.capitalize(collection);
			if (m_category != null) {
				collection = m_category.code;
				name = m_category.name;

				// Flag that a business was added to a user-defined collection.
				if ("USER_DEFINED".equals(m_category.type)) {
					Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionAddedBusinessToCustomizeCollection, true, false);
				}
			}
			logADMSClickAddBusiness("mybook_search_results");
			logYPCSTClickAddBusiness();
			MyBookBusinessesAddTask task = new MyBookBusinessesAddTask(getActivity());
			task.setCollection(collection);
			task.setBusiness(business);
			task.execute();
			YPBroadcast.myBookChanged(getActivity());

			runTaskBusinessesRequestNew(false, false, false);
			Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionAddedBusinessToMyBook, true, false);
			if (RateMeDialogUtil.showRateMeDialog()) {
				execBG(TASK_RATEME_POPUP);
			}
			execUI(TASK_BUSINESSSEARCH_ADD_UPDATE, business, name);
		} catch (IOException ex) {
			showMessageDialog("Uh oh. Minor network issue.");
			ex.printStackTrace();
		} catch (Exception ex) {
			showMessageDialog("Error. Please try again.");
			ex.printStackTrace();
		}
	}

	private void runTaskBusinessAddUpdate(Object... tasks) {
		AutoSuggestBusiness business = (AutoSuggestBusiness) tasks[0];
		String name = (String) tasks[1];
		SpannableStringBuilder sb = new SpannableStringBuilder();
		// Builds "X has been added to your Y collection." with X and Y in bold. Example: "Corner
		// Cafe" spans 0 to 11, the fixed text is 24 characters long, so a category named "Coffee"
		// starts at 35.
		int startBusiness = sb.length();
		sb.append(business.suggestion);
		sb.append(" has been added to your ");
		int startCategory = sb.length();
		sb.append(name);
		sb.setSpan(new StyleSpan(Typeface.BOLD), startBusiness, startBusiness + business.suggestion.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new StyleSpan(Typeface.BOLD), startCategory, startCategory + name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.append(" collection.");
		Toast.makeText(getActivity(), sb, Toast.LENGTH_LONG).show();
	}

	private void runTaskBusinessSearchAddUpdate(Object... tasks) {
		Business business = (Business) tasks[0];
		String name = (String) tasks[1];
		SpannableStringBuilder sb = new SpannableStringBuilder();
		int startBusiness = sb.length();
		sb.append(business.name);
		sb.append(" has been added to your ");
		int startCategory = sb.length();
		sb.append(name);
		sb.setSpan(new StyleSpan(Typeface.BOLD), startBusiness, startBusiness + business.name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new StyleSpan(Typeface.BOLD), startCategory, startCategory + name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.append(" collection.");
		Toast.makeText(getActivity(), sb, Toast.LENGTH_LONG).show();
	}

	private void runTaskBusinessDeleteRequest(Object... tasks) {
		// The confirmation dialog names the current collection when there is one. Only RESULT_OK
		// continues.
		m_errMsg = null;
		try {
			Business business = (Business) tasks[0];
			DialogTask dialog = new DialogTask(getActivity());
			dialog.setDialog(MyBookDeleteBusinessDialog2.class);
			if (m_category != null) {
				Bundle args = new Bundle();
				args.putString("category", m_category.name);
				dialog.setArguments(args);
			}
			int result = dialog.execute(); // May throw Exception
			if (result == Activity.RESULT_OK) {
				List<FavoriteCategory> categories = new ArrayList<FavoriteCategory>();
				// Inside a collection, only that collection is taken out of the business's list.
				// In the all view the list is emptied, so the business leaves MyBook entirely.
				if (business.collections != null) Collections.addAll(categories, business.collections);
				if (m_category != null) {
					for (int i = 0, nItems = categories.size(); i < nItems; ++i) {
						FavoriteCategory item = categories.get(i);
						if (item.code.equals(m_category.code)) {
							categories.remove(i);
							break;
						}
					}
				} else categories.clear();
				// With no collections left the business is deleted from MyBook. Otherwise it is
				// saved again with the remaining codes. Example: a business in coffee and lunch,
				// removed while viewing coffee, is saved again with lunch only.
				if (categories.isEmpty()) {
					MyBookBusinessesDeleteTask task = new MyBookBusinessesDeleteTask(getActivity());
					task.setYpid(business.impression.ypId);
					task.execute();
					business.inMyBook = false;
					business.collections = null;
					showMyBookRemovedToast(business);
				} else {
					FavoriteCategory[] cats = new FavoriteCategory[categories.size()];
					categories.toArray(cats);
					String[] colls = new String[cats.length];
					for (int i = 0; i < colls.length; ++i)
						colls[i] = cats[i].code;
					MyBookBusinessesAddTask task = new MyBookBusinessesAddTask(getActivity());
					task.setBusiness(business);
					task.setCollections(colls);
					task.execute();
					business.inMyBook = true;
					business.collections = cats;
					showMyBookRemovedToast(business, m_category);
				}
				logMyBookRemove(business);
				// The removal broadcast also reaches this fragment's own receiver, which reloads
				// the list while the fragment is started.
				YPBroadcast.myBookBusinessRemoved(getActivity(), business, -1);
				YPBroadcast.myBookChanged(getActivity());
			}
		} catch (IOException ex) {
			showMessageDialog("Uh oh. Minor network issue.");
			ex.printStackTrace();
		} catch (Exception ex) {
			showMessageDialog("Error. Please try again.");
			ex.printStackTrace();
		}
	}

	private void runTaskQuestionsUpdate(Object... tasks) {
		// The optional [0] sets the question index, for example 0 when the session holds new
		// questions. Nothing changes while the strip is hidden.
		MyBookQuestion[] questions = Data.myBookSession().getQuestions();
		if (!m_questionsHidden) {
			if (tasks != null && tasks.length > 0) m_questionIndex = (Integer) tasks[0];
			boolean hasQuestions = questions != null && questions.length > 0;
			if (hasQuestions) {
				openQuestions();
			} else {
				getView().findViewById(R.id.header_questions).setVisibility(View.GONE);
			}
			if (hasQuestions) {
				m_questions = questions;
				setupQuestion(m_questionIndex);
			}
		}
	}

	private void runTaskQuestionAnswered(Object... tasks) {
		MyBookQuestion question = (MyBookQuestion) tasks[0];
		// The next question is shown before the answer is reported, so the strip does not wait on
		// the network. Report failures are only printed.
		execUI(TASK_QUESTION_NEXT);
		try {
			MyBookAnswerQuestionTask task = new MyBookAnswerQuestionTask(getActivity());
			task.setQuestionId(question.id);
			task.setAnswered();
			task.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		logADMSEventQuestionAnswered();
	}

	private void runTaskQuestionSkipped(Object... tasks) {
		MyBookQuestion question = (MyBookQuestion) tasks[0];
		execUI(TASK_QUESTION_NEXT);
		try {
			MyBookAnswerQuestionTask task = new MyBookAnswerQuestionTask(getActivity());
			task.setQuestionId(question.id);
			task.setSkipped();
			task.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void runTaskQuestionNext(Object... tasks) {
		// Going past the last question hides the strip and shows the list or the empty view, as
		// closeQuestions does, but it does not count a dismissal.
		++m_questionIndex;
		if (m_questionIndex >= m_questions.length) {
			View over = getView().findViewById(R.id.header_questions);
			over.setVisibility(View.GONE);
			m_questionsHidden = true;
			Business[] businesses = Data.myBookSession().getBusinesses();
			int nItems = businesses == null ? 0 : businesses.length;
			m_mapListView.setVisibility(nItems > 0 ? View.VISIBLE : View.GONE);
			over = getView().findViewById(R.id.fragment_mybook_businesses_empty);
			over.setVisibility(nItems == 0 ? View.VISIBLE : View.GONE);
		} else {
			setupQuestion(m_questionIndex);
		}
	}

	private void runTaskUploadCallTracking(Object... tasks) {
		Business business = (Business) tasks[0];
		// Tracking needs a phone number and an id; without them the call is not reported.
		if (business.phone == null || business.impression == null || business.impression.ypId == null) return;
		PhoneCallTrackingTask task;
		try {
			task = new PhoneCallTrackingTask(getActivity());
			task.setPhoneNumber(business.phone);
			task.setYpId(business.impression.ypId);
			task.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void runTaskDeleteCollection(Object... tasks) {
		// The inner try makes sure the loading dialog is hidden whether the delete succeeds or
		// fails. A successful delete broadcasts the change and finishes the activity, because the
		// collection no longer exists.
		m_errMsg = null;
		try {
			if (m_category != null) {
				DialogTask dialog = new DialogTask(getActivity());
				dialog.setDialog(MyBookDeleteCollectionDialog.class);
				Bundle args = new Bundle();
				args.putString("category", m_category.name);
				args.putString("scope", m_category.scope);
				dialog.setArguments(args);
				int result = dialog.execute(); // May throw Exception
				if (result == Activity.RESULT_OK) {
					try {
						showLoadingDialog();
						MyBookCollectionsDeleteTask task = new MyBookCollectionsDeleteTask(getActivity());
						task.setCollection(m_category.code);
						task.execute();
						YPBroadcast.myBookChanged(getActivity());
						logClickCollectionDelete();
						execUI(TASK_FINISH);
					} catch (Exception ex) {
						showMessageDialog("Error. Please try again.");
						ex.printStackTrace();
					} finally {
						hideLoadingDialog();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void runTaskSignInBeforeLaunch(Object... tasks) {
		// Setup data to be passed further
		try {
			User user = Data.appSession().getUser();
			// An anonymous user is first sent through the join screen. The launch happens only
			// when that leaves a signed-in user.
			if (user == null || !user.isSignedInToYP()) {
				JoinLandingActivityTask task = new JoinLandingActivityTask(getActivity());
				user = task.execute();
			}
			// Launch the intent in the passed argument
			if (user != null && user.isSignedInToYP()) {
				// The Object[] is passed straight through as the varargs array, so
				// TASK_LAUNCH_ACTIVITY receives the same array, with the intent still at [0].
				execUI(TASK_LAUNCH_ACTIVITY, tasks);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void runTaskLaunchActivity(Object... tasks) {
		// Params --> [0] = intent, [1] = request code (optional)
		Intent intent = (Intent) tasks[0];
		int requestCode = -1;
		// A missing or negative request code launches without expecting a result.
		if (tasks.length > 1) requestCode = (Integer) tasks[1];
		if (requestCode >= 0) {
			startActivityForResult(intent, requestCode);
		} else startActivity(intent);
	}

	private void runTaskFinish(Object... tasks) {
		getActivity().finish();
	}

	private void runTaskResolveDeviceLocation(Object... tasks) {
		// Params --> [0] = request new businesses when location arrived, [1] = open map view when location arrived
		boolean requestNew = (Boolean) tasks[0];
		boolean openMap = (Boolean) tasks[1];
		Location loc = null;
		boolean validLoc = false;
		try {
			LastLocationTask task = new LastLocationTask(getActivity());
			// A null last location also fails at getLatitude and takes the fallback path.
			android.location.Location lastLoc = task.execute();
			m_deviceLocation = new LatLng(lastLoc.getLatitude(), lastLoc.getLongitude());
			validLoc = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			// Without either follow-up flag only a device fix is wanted, so the session location
			// and the location search are not tried.
			if (!requestNew && !openMap) return;
			// If not able to resolve device location, look for user location from the session
			loc = Data.appSession().getLocation();
			if (loc != null) {
				m_deviceLocation = new LatLng(loc.latitude, loc.longitude);
				validLoc = true;
			} else {
				// If no user location is available, bring up the location search screen
				try {
					ActivityResultTask task = new ActivityResultTask(getActivity());
					SearchIntent intent = new SearchIntent(getActivity());
					intent.setSearchTypeLocation();
					task.setIntent(intent);
					ActivityResultTask.ActivityResult result = task.execute();
					// The search screen's location is also saved as the app session location.
					if (result.code == Activity.RESULT_OK && result.data != null) {
						loc = result.data.getParcelableExtra("location");
						Data.appSession().setLocation(loc);
						m_deviceLocation = new LatLng(loc.latitude, loc.longitude);
						validLoc = true;
					}
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}
		}

		// Now execute the subsequent tasks based on right flags
		if (openMap) execUI(TASK_OPEN_MAP, validLoc);
		else if (requestNew) {
			if (validLoc) initRequestNewBusinesses();
			else execUI(TASK_FINISH);
		}
	}

	private void runTaskOpenMap(Object... tasks) {
		// OK to hide spinner view for open list view mode also
		View view = getView().findViewById(R.id.list_loading);
		view.setVisibility(View.GONE);
		// Now just open the map, if device location is available
		boolean locationAvailable = (Boolean) tasks[0];
		// Without a location the map stays closed, because onMapBarClicked blocked the original
		// open.
		if (locationAvailable && m_deviceLocation != null) m_mapListView.setMapOpen(true);
	}

	private void runTaskTryDeviceLocationForbar(Object... tasks) {
		// Used by mapShowCurrentLocation when the map was centered without a device location. A
		// fresh fix recenters the bar view; the session location is only stored and does not move
		// the camera.
		try {
			LastLocationTask task = new LastLocationTask(getActivity());
			android.location.Location lastLoc = task.execute();
			if (lastLoc != null) {
				m_deviceLocation = new LatLng(lastLoc.getLatitude(), lastLoc.getLongitude());
				execUI(TASK_UPDATE_MAPBAR_LOCATION);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Location loc = Data.appSession().getLocation();
			if (loc != null) {
				m_deviceLocation = new LatLng(loc.latitude, loc.longitude);
			}
		}
	}

	private void runTaskUpdateMapBarLocation(Object... tasks) {
		// Centers on the resolved location at zoom 11, the same zoom mapShowCurrentLocation uses
		// for a known location.
		centerMapBar(m_deviceLocation, 11.0f);
	}

	private void runTaskRatemePopup(Object... tasks) {
		DialogTask task = new DialogTask(getActivity());
		// Skipped while another dialog is in the foreground. Each possible answer, including a
		// dismissal, is recorded as a distinct user action.
		if (task.isDialogInForeground()) return;
		try {
			task.setDialog(RateTheAppDialog.class);
			int which = task.execute();
			if (which == DialogInterface.BUTTON_POSITIVE) {
				startActivity(BuildUtil.getStoreIntent(getActivity(), getActivity().getPackageName()));
				Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionRatedTheApp, false, false);
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionRefusedToRate, false, false);
			} else {
				Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionMayRateLater, false, false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void runTaskShowToast(Object... tasks) {
		CharSequence content = (CharSequence) tasks[0];
		Toast.makeText(getActivity(), content, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onSessionChanged(Session session, String key) {
		// "businesses" marks the request finished, redraws the list and starts a tab-count
		// request. "mapBusinesses" redraws the map view, and "questions" shows the questions from
		// index 0.
		if (session instanceof MyBookSession) {
			if ("businesses".equals(key)) {
				m_requestFinished = true;
				execUI(TASK_BUSINESSES_UPDATE);
				// task works as a small state marker: tab info is applied only while the fragment
				// is visible and a tab request is the last thing queued. Switching task to the
				// count update means later tabInfo changes are ignored until the next businesses
				// change.
				task = TASK_TAB_REQUEST;
				execBG(task);
			} else if ("mapBusinesses".equals(key)) {
				execUI(TASK_UPDATE_FULL_MAP_VIEW);
			} else if ("questions".equals(key)) {
				execUI(TASK_QUESTIONS_UPDATE, 0);
			} else if ("tabInfo".equals(key) && m_isVisibleToUser && task == TASK_TAB_REQUEST) {
				task = TASK_TAB_COUNT_UPDATE;
				execUI(task);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Once the first row starts scrolling off the top, an open question strip is closed. This
		// counts as a dismissal.
		if (m_questions != null && !m_questionsHidden) {
			if (totalItemCount > 0) {
				View child = view.getChildAt(0);
				// If the first row of the list is about to vanish, close questions forcefully
				if (child != null && child.getTop() < 0) closeQuestions();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onInfiniteScrolled(InfiniteListView listView) {
		// Paging applies to list mode only; the map view shows a single nearby set.
		if (!m_fullMapView) {
			execBG(TASK_BUSINESSES_REQUEST_PAGE);
		}
	}

	private Animation showHideFromRightAnimation(View view, boolean show) {
		// Showing slides the view in from one full width to its right. Hiding slides it out to the
		// right over 300 ms.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, show ? 1.0f : 0.0f,
				Animation.RELATIVE_TO_SELF, show ? 0.0f : 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setStartTime(Animation.START_ON_FIRST_FRAME);
		animation.setDuration(300);
		return animation;
	}

	/**
	 * The host activity implements this so the fragment can set the shared toolbar title and the
	 * analytics screen name. onAttach enforces it.
	 */
	public interface OnToolbarTitleChangeListener {

		public void onToolbarTitleChanged(String title);

		public void onSetScreenName(String name);
	}

	/*
	 * List Adapter
	 */

	@Override
	public int getCount() {
		// Adapter methods read m_list, which holds Business rows and String section headers;
		// addToListSorted builds it.
		return m_list == null ? 0 : m_list.size();
	}

	@Override
	public Object getItem(int position) {
		return m_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, and hasStableIds returns false.
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		Object item = getItem(position);
		// A String entry is a section header (type 1); every other entry is drawn as a business
		// row (type 0).
		if (!(item instanceof Business) && (item instanceof String)) return 1;
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// The view type decides which builder gets the recycled convertView, so a business row is
		// never reused as a header or the other way round.
		switch (getItemViewType(position)) {
			case 0:
				view = getBusinessView(position, convertView, parent);
				break;
			case 1:
				view = getAlphaSortHeader(position, convertView, parent);
				break;
		}
		return view;
	}

	private View getBusinessView(int position, View convertView, ViewGroup parent) {
		// New rows get the swipe listener and a business_container id, so onClick can route taps
		// on the row. Recycled rows are filled again and their swipe state is reset.
		BusinessSwipeListItem view = (BusinessSwipeListItem) convertView;
		if (view == null) {
			view = new BusinessSwipeListItem(getActivity(), true);
			view.setOnSwipeListener(this);
			View swipeView = view.getSwipeView();
			swipeView.setOnClickListener(LogClickListener.get(this));
			swipeView.setId(R.id.business_container);
		}
		Business business = (Business) getItem(position);
		view.setData(business, null, 0);
		view.getSwipeView().setTag(business);
		view.setTag(business);
		view.resetSwipedOpen();

		// The call action is enabled only for businesses with a phone number on devices with
		// telephony.
		boolean callable = business.phone != null && AppUtil.isTelephonyServiceEnabled(getActivity());
		view.setCallEnabled(callable);

		boolean chain = business.chainId != null;
		View collapse = view.findViewById(R.id.fragment_mybook_businesses_button_chain_collapse);
		collapse.setVisibility(chain ? View.VISIBLE : View.GONE);
		collapse.setOnClickListener(LogClickListener.get(this));
		collapse.setTag(business);
		// Logging
		if (chain) {
			Bundle bundle = getLoggingBundle(collapse);
			bundle.putParcelable("business", business);
		}
		View notes = view.findViewById(R.id.fragment_mybook_businesses_button_notes);
		notes.setOnClickListener(LogClickListener.get(this));
		notes.setTag(business);
		((TextView) notes).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_smallheadernotespencil, 0, 0);
		// The label follows hasNote, which insertNote and removeNote keep current when note
		// broadcasts arrive.
		if (business.hasNote) ((TextView) notes).setText("View Note");
		else ((TextView) notes).setText("Add Note");
		// Logging
		Bundle bundle = getLoggingBundle(notes);
		bundle.putParcelable("business", business);

		View organize = view.findViewById(R.id.fragment_mybook_businesses_button_organize);
		organize.setOnClickListener(LogClickListener.get(this));
		organize.setTag(business);
		// Logging
		bundle = getLoggingBundle(organize);
		bundle.putParcelable("business", business);

		View remove = view.findViewById(R.id.fragment_mybook_businesses_button_remove);
		remove.setOnClickListener(LogClickListener.get(this));
		remove.setTag(business);
		bundle = getLoggingBundle(remove);
		bundle.putParcelable("business", business);
		// Logging
		bundle = getLoggingBundle(view.getSwipeView());
		bundle.putParcelable("business", business);

		return view;
	}

	private View getAlphaSortHeader(int position, View convertView, ViewGroup parent) {
		// Section headers are plain 20dp rows built in code. Recycled ones only get new text.
		TextView section = (TextView) convertView;
		if (section == null) {
			section = new TextView(getActivity());
			section.setTextColor(0xff333333);
			section.setTextSize(12);
			section.setTypeface(Typeface.DEFAULT_BOLD);
			section.setGravity(Gravity.CENTER_VERTICAL);
			section.setPadding(ViewUtil.convertDp(18, getActivity()), 0, 0, 0);
			section.setBackgroundColor(0xffffffff);
			int height = ViewUtil.convertDp(20, getActivity());
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
			section.setLayoutParams(lp);
		}
		String alpha = (String) getItem(position);
		section.setText(alpha);
		return section;
	}

	@Override
	public int getViewTypeCount() {
		// Two types, matching the 0 and 1 returned by getItemViewType.
		return 2;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return m_list == null || m_list.isEmpty();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Only one observer is kept; each registration replaces the previous one. Every list
		// rebuild calls this observer's onChanged.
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

	/*
	 * Map
	 */

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// The my-location layer is turned on only when location permission has been granted. The
		// built-in button is replaced by the img_map_center_location view.
		m_map = googleMap;
		if (m_map != null) {
			if (AndroidPermissionManager.isLocationPermissionGranted(getContext()) ) {
				m_map.setMyLocationEnabled(true);
			}
			m_map.getUiSettings().setMyLocationButtonEnabled(false); // Use custom location button
			m_map.setOnMarkerClickListener(this);
			m_map.setOnMapClickListener(this);
			m_map.setInfoWindowAdapter(new MapMarkerInfoWindowAdapter(getActivity()));
			mapShowCurrentLocation();
		}
	}

	private void mapSetup() {
		SupportMapFragment mapSupportFragment = m_mapListView.getMapSupportFragment();
		// getMapAsync calls onMapReady on this fragment once the map is available.
		mapSupportFragment.getMapAsync(this); // call onMapReady when ready
	}

	private void mapClear(boolean unbounded) {
		// Nothing happens before the map exists. Clearing also empties the marker table and the
		// selection. unbounded drops m_mapBounds, so the next marker pass fits the camera again.
		if (m_map != null) {
			m_map.clear();
			m_markersHash.clear();
			m_selectedMarker = null;
			m_selectedPosition = -1;
			if (unbounded) {
				m_mapBounds = null;
			}
		}
	}

	private LatLng mapGetCenter() {
		// The center of the current bounds once they are known, otherwise the device location,
		// which can still be null.
		return m_mapBounds == null ? m_deviceLocation //
				: new LatLng( //
						(m_mapBounds.northeast.latitude + m_mapBounds.southwest.latitude) / 2, //
						(m_mapBounds.northeast.longitude + m_mapBounds.southwest.longitude) / 2);
	}

	private void mapShowCurrentLocation() {
		// The map is centered on the device location first, then on the session location. A
		// session location with source 0 is also taken as the device location. With no location at
		// all, a wide default view at zoom 3 is used, and a device fix is then requested in the
		// background.
		if (m_map != null) {
			mapClear(true);
			Location loc = Data.appSession().getLocation();
			double radius = 11.0f;
			LatLng lastLoc = null;
			if (m_deviceLocation != null) {
				lastLoc = m_deviceLocation;
			} else if (loc != null) {
				lastLoc = new LatLng(loc.latitude, loc.longitude);
				if (loc.source == 0) m_deviceLocation = lastLoc;
			}
			if (lastLoc == null) {
				// center of the 48 states
				lastLoc = new LatLng(40.411274, -101.777344);
				radius = 3.0f;
			}
			centerMapBar(lastLoc, (float) radius);
			if (m_deviceLocation == null) {
				execBG(TASK_TRY_DEVICE_LOCATION_FOR_BAR);
			}
		}
	}

	private void centerMapBar(LatLng lastLoc, float radius) {
		// Two camera moves. The first centers the target at the given zoom. The second shifts the
		// center south by span * (mapHeight - barHeight) / (2 * mapHeight). Example: span 0.2
		// degrees, map 1000px and bar 200px give 0.08 degrees, about 400px, which puts the target
		// roughly 100px from the top, in the middle of a strip as tall as the bar. The longitude
		// shift places the target 0.03 degrees east of the center.
		m_map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastLoc, radius));
		final int mapHeight = calculateFullMapHeight(0);
		final int barHeight = m_mapListView.getBarHeight();
		final LatLng visibleCenter = lastLoc;
		Tasks.execUI(new Runnable() {
			@Override
			public void run() {
				LatLngBounds bigBounds = m_map.getProjection().getVisibleRegion().latLngBounds;
				double bigCenterLat = (bigBounds.northeast.latitude + bigBounds.southwest.latitude) / 2;
				double deltaLat = (bigBounds.northeast.latitude - bigBounds.southwest.latitude) *
						(mapHeight - barHeight) /
						(mapHeight * 2.0);
				LatLng centerTo = new LatLng(bigCenterLat - deltaLat,
						visibleCenter.longitude - 0.03);
				m_map.moveCamera(CameraUpdateFactory.newLatLng(centerTo));
			}
		});
	}

	private int calculateFullMapHeight(int listItemHeight) {
		// Example: screen 1920px, status bar 72px, map top 0, action bar 168px and a 300px list
		// item give 1920 - 72 - 0 - 168 - 300 = 1380px for the map.
		int h1 = getResources().getDisplayMetrics().heightPixels;
		int h2 = ViewUtil.getStatusBarHeight(getActivity()); //reduce height for status bar
		int h3 = ViewUtil.getActionBarHeight(getActivity()); //reduce height for action bar
		int mapTop = m_mapListView.getTop(); //top offset of the map from top of screen
		int mapHeight = h1 - h2 - mapTop - h3 - listItemHeight;
		return mapHeight;
	}

	private LatLngBounds mapCalculateBoundsAndZoom(LatLngBounds bounds, LatLng centerLocation,
	                                               int listItemHeight, int mediumMarkerCount) {
		// Fits the camera to the medium-pin bounds, recenters on the search center, and then zooms
		// out until every medium pin is inside the visible region. Returns the visible region,
		// which becomes m_mapBounds.
		int mapWidth = getResources().getDisplayMetrics().widthPixels;
		int mapHeight = calculateFullMapHeight(listItemHeight);

		// Fit the camera to the bounds of the medium pins. A padding of 74dp is applied when the map
		// is taller than 200dp.
		int mapPadding = 0;
		int listItemPadding = ViewUtil.convertDp(200, getActivity());
		if (mapHeight > listItemPadding) mapPadding = ViewUtil.convertDp(74, getActivity());
		m_map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapWidth, mapHeight, mapPadding));
		m_map.moveCamera(CameraUpdateFactory.newLatLng(centerLocation));
		float zoomLevel = m_map.getCameraPosition().zoom;
		LatLngBounds visibleRegionBounds = m_map.getProjection().getVisibleRegion().latLngBounds;

		// Gradually decrease the zoom level by 0.25 until all medium pins lie inside the visible
		// region, keeping a margin derived from the padding.
		double marginLat = 0.0;
		double marginLong = 0.0;
		if (mapHeight > listItemPadding) {
			// The margin keeps pins away from the visible edge. Example: padding 222px, height
			// 1080px and a latitude span of 0.5 give a margin of about 0.103 degrees.
			marginLat = ((double) mapPadding / mapHeight) * (visibleRegionBounds.northeast.latitude - visibleRegionBounds.southwest.latitude);
			marginLong = ((double) mapPadding / mapWidth) * (visibleRegionBounds.northeast.longitude - visibleRegionBounds.southwest.longitude);
		}

		// Checks list indices 0 to mediumMarkerCount, the index of the last medium pin; with -1
		// the loop does nothing. In full map view m_list has no section strings, so every index
		// here is a Business.
		for (int i = 0; i <= mediumMarkerCount; i++) {
			Business business = (Business) m_list.get(i);
			if (business.mappable &&
					!(business.latitude >= visibleRegionBounds.southwest.latitude + marginLat &&
							business.latitude <= visibleRegionBounds.northeast.latitude - marginLat &&
							business.longitude >= visibleRegionBounds.southwest.longitude + marginLong &&
							business.longitude <= visibleRegionBounds.northeast.longitude - marginLong)) {

				// Below zoom 2.25 no further zooming out is tried, and the remaining pins are not
				// checked.
				if (zoomLevel < 2.25) break;
				zoomLevel = (float) (zoomLevel - 0.25);
				m_map.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
				visibleRegionBounds = m_map.getProjection().getVisibleRegion().latLngBounds;
				if (mapHeight > listItemPadding) {
					// Apply margins for the latitude and longitude.
					marginLat = ((double) mapPadding / mapHeight) * (visibleRegionBounds.northeast.latitude - visibleRegionBounds.southwest.latitude);
					marginLong = ((double) mapPadding / mapWidth) * (visibleRegionBounds.northeast.longitude - visibleRegionBounds.southwest.longitude);
				}
				// Decrement i because currently checked business outside the boundary.
				i--;
			}
		}
		// Few or close pins can leave the camera very close; zoom is capped at 14.
		if (zoomLevel > 14) m_map.moveCamera(CameraUpdateFactory.zoomTo(14.0f));
		return visibleRegionBounds;
	}

	private void checkMessageDisplay(int nPins) {
		// Show out of bounds message on the map
		boolean showMessage = false;
		String message = "";

		TextView tv = (TextView) getView().findViewById(R.id.text_zoom_note);
		if (m_errMsg != null) {
			((RelativeLayout.LayoutParams)tv.getLayoutParams()).bottomMargin = ViewUtil.convertDp(100, getActivity());
			message = "Uh oh. Minor network issue.";
			tv.setText(message);
			tv.setVisibility(View.VISIBLE);
		} else if (m_list.size() == 0) {
			message = "No businesses in your collection";
			tv.setText(message);
			tv.setVisibility(View.VISIBLE);
		} else if (nPins == 0) {
			message = "None of your businesses in this collection have an address.";
			tv.setText(message);
			tv.setVisibility(View.VISIBLE);
		}
		// Any of the first three messages collapses the opened map height to make room for it.
		if (tv.getVisibility() == View.VISIBLE) {
			mapSetOpenedHeight(getView(), 0);
		} else if (m_mapBounds != null) {
			// Shown when none of the businesses is inside the map bounds
			message = String.format("Zoom out to see businesses (%d)", m_list.size());
			showMessage = true;
			for (int i = 0; i < m_list.size(); ++i) {
				Business business = (Business) m_list.get(i);
				if (business.mappable) {
					double d = 0;
					if (business.latitude > m_mapBounds.southwest.latitude + d &&
							business.latitude < m_mapBounds.northeast.latitude - d &&
							business.longitude > m_mapBounds.southwest.longitude + d &&
							business.longitude < m_mapBounds.northeast.longitude - d) {
						showMessage = false;
						break;
					}
				}
			}
			if (showMessage && m_list.size() > 0) {
				tv.setText(message);
				tv.setVisibility(View.VISIBLE);
			}
		} else return;
	}

	private void mapAddMarkersAndSelectFirstBusiness() {

		// Build all the map pins with different size and add them to the map and add to the hash table
		LatLng centerLocation = mapGetCenter();
		LatLngBounds.Builder b = new LatLngBounds.Builder();
		b.include(centerLocation);
		Marker mk;
		int nMapPins = 0;
		int firstListItemHeight = -1;
		int mediumMarkerCount = -1;
		for (int i = 0; i < m_list.size(); ++i) {
			Object item = m_list.get(i);
			if (!(item instanceof Business)) continue;
			Business business = (Business) item;

			if (business.mappable) {
				LatLng pos = new LatLng(business.latitude, business.longitude);
				// The first 10 mappable businesses within distance 20.0 get medium pins and shape
				// the bounds. The first mappable business gets a medium pin in every case; all
				// others get light gray pins.
				if ((nMapPins < 10 && business.distance <= 20.0) || nMapPins < 1) {
					// Medium markers for the first 10 pins within a distance of 20.0, and always for the first pin
					mk = m_map.addMarker(new MarkerOptions().position(pos).icon(ViewUtil.getBitmapDescriptor(getContext(), R.drawable.icon_map_mediumpin)).visible(true));
					b.include(pos);
					mediumMarkerCount = i;
				} else {
					mk = m_map.addMarker(new MarkerOptions().position(pos).icon(ViewUtil.getBitmapDescriptor(getContext(), R.drawable.lightgraypin)).visible(true));
				}
				m_markersHash.put(mk, i + 1); // list position, offset by the list header
				if (firstListItemHeight < 0) {
					// The first row's height is measured once. The list header height is
					// subtracted because that header sits on the map bar.
					firstListItemHeight = getListItemHeightByIndex(0) - m_listHeaderBar.getHeight();
				}
				++nMapPins;
			}
		}
		// The camera is fitted only when no bounds exist yet. After a camera-driven reload, the
		// bounds from checkSearchNearby are kept and the camera stays where the user moved it.
		if (m_mapBounds == null) m_mapBounds = mapCalculateBoundsAndZoom(b.build(), centerLocation, firstListItemHeight, mediumMarkerCount);

		checkMessageDisplay(nMapPins);
		if (!m_list.isEmpty()) {
			// Position 1 is the first business because the list header is position 0. Selection is
			// set now and again in a queued runnable, after the list has redrawn.
			m_listView.setSelection(1); // skip header
			int selectedIdx = 0;
			mk = findMapMarkerFromPosition(selectedIdx + 1); // fitting in header on top
			selectMapMarker(mk, selectedIdx + 1, (Business) m_list.get(selectedIdx));
			// Set list to initial selection in the full map view
			Tasks.execUI(new Runnable() {
				@Override
				public void run() {
					m_listView.setSelection(1); // skip header
				}
			});
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// The large selected marker is never stored in m_markersHash, so a tap on it only
		// refreshes its display.
		if (!m_markersHash.containsKey(marker)) {
			ensureBigMarkerZOrder(); // marker is already big blue marker in this case - so use to fix the currently selected marker
		} else {
			final int mkPos = m_markersHash.get(marker);
			if (mkPos < 0) {
				ensureBigMarkerZOrder();
			} else {
				int idx = mkPos - 1;
				// Marker values are list positions offset by one for the header, so the business
				// index is one less. The list then scrolls to the marker's row.
				Business selectedBiz = (Business) m_list.get(idx);
				if (selectedBiz.mappable) {
					selectMapMarker(marker, mkPos, selectedBiz);
					// Set list to selected position
					Tasks.execUI(new Runnable() {
						@Override
						public void run() {
							m_listView.setSelection(mkPos); // skip header
						}
					});
					logMapPinClick();
				}
			}
		}
		// Returning true consumes the tap, so the map does not apply its default marker behavior.
		return true;
	}

	@Override
	public void onMapClick(LatLng point) {
	}

	@Override
	public void onCameraChange(CameraPosition pos) {
		// Each camera change is checked against the last search area.
		checkSearchNearby(pos.target);
	}

	private void checkSearchNearby(LatLng center) {
		// Nothing happens before the first fit or while a request is loading, so camera moves
		// during a load do not stack requests.
		if (m_mapBounds == null) return;
		if (getView().findViewById(R.id.list_loading).getVisibility() == View.VISIBLE) return;
		double hLat = Math.abs(m_mapBounds.northeast.latitude - m_mapBounds.southwest.latitude);
		double hLng = Math.abs(m_mapBounds.northeast.longitude - m_mapBounds.southwest.longitude);
		LatLng current = mapGetCenter();
		double latPercent = Math.abs(center.latitude - current.latitude);
		double lngPercent = Math.abs(center.longitude - current.longitude);
		// Reloads once the camera center has moved more than 20% of the bounds' span from the
		// bounds center. Example: a lat span of 0.5 triggers past a 0.1-degree move. The visible
		// region then becomes the new bounds, so later moves are measured from there.
		if (100 * latPercent > 20.0 * (hLat) || 100.0 * lngPercent > 20.0 * (hLng)) {
			m_mapBounds = m_map.getProjection().getVisibleRegion().latLngBounds;

			View view;
			view = getView().findViewById(R.id.text_zoom_note);
			view.setVisibility(View.GONE);

			view = getView().findViewById(R.id.list_loading);
			view.setVisibility(View.VISIBLE);

			// If every business is already in the list, the map set is only sorted again on the
			// device. Otherwise the server is asked for businesses near the new center.
			if (m_list.size() >= Data.myBookSession().getTotalBusinessesCount()) {
				execBG(TASK_BUSINESSES_CLIENT_NEARBY);
			} else {
				execBG(TASK_BUSINESSES_REQUEST_NEARBY, false);
			}
		}
	}

	private boolean questionAreaJustDismissed() {
		// Closes the question strip if it is showing and reports whether it did, which counts as a
		// dismissal.
		boolean dismissed = false;
		View over = getView().findViewById(R.id.header_questions);
		if (over.getVisibility() == View.VISIBLE) {
			closeQuestions();
			dismissed = true;
		}
		return dismissed;
	}

	// Return false to keep the map from opening or closing
	@Override
	public boolean onMapBarClicked() {
		// Opening needs a device location. If neither m_deviceLocation nor a session location with
		// source 0 is available, the open is blocked and the location task reopens the map once it
		// finishes. Closing is blocked while the spinner shows. An allowed close forgets the
		// bounds, so the next open fits the camera again.
		boolean allow = true;
		if (!m_mapListView.isMapOpened()) {
			logMapOpenClick();
			if (m_deviceLocation == null) {
				Location loc = Data.appSession().getLocation();
				if (loc != null && loc.source == 0) {
					m_deviceLocation = new LatLng(loc.latitude, loc.longitude);
				} else {
					// View spinner while retrieving location
					View view = getView().findViewById(R.id.list_loading);
					view.setVisibility(View.VISIBLE);
					execBG(TASK_RESOLVE_DEVICE_LOCATION, false, true);
					allow = false;
				}
			}
		} else {
			View view = getView().findViewById(R.id.list_loading);
			if (view.getVisibility() == View.VISIBLE) {
				allow = false; // Prevent user from closing the map if spinner is visible
			} else {
				m_mapBounds = null;
			}
		}
		return allow;
	}

	@Override
	public void onMapOpened() {
		// If already in full map view, the map is simply redrawn. Otherwise the fragment switches
		// to map mode, empties the list and fetches nearby businesses with page-view logging.
		questionAreaJustDismissed();
		if (m_fullMapView) {
			execUI(TASK_UPDATE_FULL_MAP_VIEW);
		} else {
			m_fullMapView = true;
			m_list.clear();
			if (m_observer != null) m_observer.onChanged();
			View spinner = getView().findViewById(R.id.list_loading);
			spinner.setVisibility(View.VISIBLE);
			execBG(TASK_BUSINESSES_REQUEST_NEARBY, true);
		}
	}

	private void setupMapView() {

		// Runs only once the map exists. The center and close buttons slide in once. The camera
		// listener is attached and the camera moved to m_deviceLocation only when the close button
		// was not already visible, so redraws do not move the map again.
		if (m_map == null) {
			return;
		}

		ImageView mapCenter = (ImageView) getView().findViewById(R.id.img_map_center_location);
		if (mapCenter.getVisibility() != View.VISIBLE) {
			mapCenter.setVisibility(View.VISIBLE);
			mapCenter.startAnimation(showHideFromRightAnimation(mapCenter, true));
		}

		ImageView closeMapButton = (ImageView) getView().findViewById(R.id.map_bar_close_map);
		if (closeMapButton.getVisibility() != View.VISIBLE) {
			closeMapButton.setVisibility(View.VISIBLE);
			// slide the button in from the right
			closeMapButton.startAnimation(showHideFromRightAnimation(closeMapButton, true));
			m_map.setOnCameraChangeListener(this);
			//changing the map to the saved m_deviceLocation 
			m_map.moveCamera(CameraUpdateFactory.newLatLng(m_deviceLocation));
		}
	}

	@Override
	public void onMapClosed() {
		// Leaves map mode and shows the list-mode businesses again, or fetches them when
		// refreshBusinesses cleared them in map mode. Camera events are detached, so nearby
		// searches stop.
		m_fullMapView = false;
		Data.myBookSession().setMapBusinesses(null);
		m_list.clear();
		Business[] businesses = Data.myBookSession().getBusinesses();
		if (businesses != null) {
			addToListSorted(businesses, m_list);
		} else {
			execBG(TASK_BUSINESSES_REQUEST_NEW, false);
		}
		if (m_observer != null) m_observer.onChanged();
		if (m_map != null) {
			m_map.setOnCameraChangeListener(null);
		}

		ImageView mapCenter = (ImageView) getView().findViewById(R.id.img_map_center_location);
		mapCenter.setVisibility(View.GONE);
		// slide the button out to the right
		mapCenter.startAnimation(showHideFromRightAnimation(mapCenter, false));

		ImageView mapCloseButton = (ImageView) getView().findViewById(R.id.map_bar_close_map);
		mapCloseButton.setVisibility(View.GONE);
		// slide the button out to the right
		mapCloseButton.startAnimation(showHideFromRightAnimation(mapCloseButton, false));

		getView().findViewById(R.id.text_zoom_note).setVisibility(View.GONE);

		// The map returns to full height with the bar view centered on the current location. The
		// list scrolls back to its top after a delay.
		m_mapListView.setMapHeight(calculateFullMapHeight(0));
		mapShowCurrentLocation();
		Tasks.execUIDelayed(new Runnable() {
			
			@Override
			public void run() {
				m_listView.setSelection(0);
			}
		}, 500);		
	}

	@Override
	public void onMapExpanded() {
	}

	private Marker findMapMarkerFromPosition(int nPos) {
		// Linear search of marker values. Returns null when no marker has that list position, for
		// example when that business is not mappable.
		for (Map.Entry<Marker, Integer> item : m_markersHash.entrySet()) {
			if (item.getValue() == nPos) {
				Marker mk = item.getKey();
				return mk;
			}
		}
		return null;
	}

	private void selectMapMarker(Marker mk, int selectedPos, Business selectedBiz) {
		// The tapped medium marker is replaced by a large marker. The previous large marker
		// becomes medium again and goes back into the table under its old position, so only one
		// pin is large at a time.
		if (mk != null) {
			m_markersHash.remove(mk);
			mk.remove();
		}

		// make sure any current selected is reset
		// first does NOT have an old selector
		if (m_selectedMarker != null && m_selectedPosition >= 0) {
			LatLng posOldBigMarker = m_selectedMarker.getPosition();
			m_selectedMarker.remove();
			Marker mk2 = m_map.addMarker(new MarkerOptions().position(posOldBigMarker).icon(ViewUtil.getBitmapDescriptor(getContext(), R.drawable.icon_map_mediumpin)).visible(true));
			m_markersHash.put(mk2, m_selectedPosition);
		}

		LatLng pos = new LatLng(selectedBiz.latitude, selectedBiz.longitude);
		m_selectedMarker = m_map.addMarker(new MarkerOptions().position(pos).icon(ViewUtil.getBitmapDescriptor(getContext(), R.drawable.icon_map_largepin)).visible(true));
		m_selectedPosition = selectedPos;
		ensureBigMarkerZOrder();

		int listIdx = selectedPos - 1;
		// The map is shortened by the selected row's height, so the row shows under it.
		int height = getListItemHeightByIndex(listIdx);
		// Change the height of map GONE/VISIBLE when needed
		mapSetOpenedHeight(getView(), height);
	}

	private void ensureBigMarkerZOrder() {
		// Runs after every selection and whenever the large marker is tapped. It gives the marker
		// an empty title and shows its info window through the adapter set in onMapReady.
		m_selectedMarker.setTitle("");
		m_selectedMarker.showInfoWindow();
	}

	private int getListItemHeightByIndex(int listIdx) {
		// measure a list item laid out with the business at the given index
		int height = 0;
		BusinessSwipeListItem v = new BusinessSwipeListItem(getActivity(), true);
		if (m_list.get(listIdx) instanceof Business) {
			Business biz = (Business) m_list.get(listIdx);
			v.setData(biz, null, 0);
			ViewUtil.measureAndLayout(v);
			height = v.getHeight();
		} else {
			// not a lot to do here
			assert (false);
		}
		return height;
	}

	private void mapSetOpenedHeight(View v, int listItemHeight) {
		// Example: with a bar of 150px and a row of 300px, the zoom note and center button sit
		// 450px from the bottom and the close button 150px from it.
		int mapHeight = calculateFullMapHeight(listItemHeight);
		m_mapListView.setMapHeight(mapHeight);

		// push the message up
		final RelativeLayout.LayoutParams msgParam = (RelativeLayout.LayoutParams) v.findViewById(R.id.text_zoom_note).getLayoutParams();
		msgParam.bottomMargin = m_mapListView.getBarHeight() + listItemHeight;

		final RelativeLayout.LayoutParams centerParam = (RelativeLayout.LayoutParams) v.findViewById(R.id.img_map_center_location).getLayoutParams();
		centerParam.bottomMargin = m_mapListView.getBarHeight() + listItemHeight;

		// push close up down so it is on top of the list header
		final RelativeLayout.LayoutParams closeParam = (RelativeLayout.LayoutParams) v.findViewById(R.id.map_bar_close_map).getLayoutParams();
		closeParam.bottomMargin = listItemHeight - m_mapListView.getBarHeight();
	}

	/*
	 * Event
	 */

	@Override
	public void onClick(View view) {
		// Clicks are logged after handling. For row buttons the view's tag is the Business, which
		// logADMSClick reads as tasks[0].
		switch (view.getId()) {
			case R.id.button_add_business:
			case R.id.button_add:
			case R.id.mybook_fragment_header_bar_add_button:
				onClickAdd(view);
				break;
			case R.id.business_container:
				onClickBusiness(view);
				break;
			case R.id.fragment_mybook_businesses_button_notes:
				onClickButtonNotes(view);
				break;
			case R.id.fragment_mybook_businesses_button_organize:
				onClickButtonOrganize(view);
				break;
			case R.id.fragment_mybook_businesses_button_remove:
				onClickButtonDelete(view);
				break;
			case R.id.fragment_mybook_businesses_button_chain_collapse:
				onClickChainCollapse(view);
				break;
			case R.id.map_bar_close_map:
				m_mapListView.setMapOpen(false);
				break;
			case R.id.img_map_center_location:
				onClickMapMyLocation(view);
				break;
			case R.id.question_header_close:
				onClickQuestionClose(view);
				break;
			case R.id.question_field:
				onClickQuestionField(view);
				break;
			case R.id.question_skip:
				onClickQuestionSkip(view);
				break;
		}
		logADMSClick(view.getId(), view.getTag());
	}

	private void onClickAdd(View view) {
		// The add screen also gets the page name, the suggestion state and the current category.
		// Its result comes back in onActivityResultAdd.
		MyBookAddIntent intent = new MyBookAddIntent(getActivity());
		intent.setLoggingPageName(getADMSPageName());
		intent.setBackHasSuggestions(pageHasSuggestions());
		intent.setCategory(m_category);
		startActivityForResult(intent, REQUEST_ADD);
	}

	public void onClickEdit(View view) {
		// User-defined collections open the share screen and come back as REQUEST_CUSTOMIZE. All
		// others open the customize screen and come back as REQUEST_CUSTOMIZE2.
		boolean userCreated = m_category != null && "USER_DEFINED".equals(m_category.type);
		if (userCreated) {
			SocialCollectionShareIntent intent = new SocialCollectionShareIntent(getActivity());
			intent.setMyBookCategory(m_category);
			startActivityForResult(intent, REQUEST_CUSTOMIZE);
		} else {
			MyBookCustomizeIntent intent = new MyBookCustomizeIntent(getActivity());
			intent.setCategory(m_category);
			startActivityForResult(intent, REQUEST_CUSTOMIZE2);
		}
		logADMSClickEdit();
	}

	private void onClickQuestionClose(View view) {
		closeQuestions();
	}

	private void onClickQuestionField(View view) {
		// Opens the add screen for the current question. The result arrives as REQUEST_ADD_V2 and
		// marks this question answered. The log falls back to a default question text when the
		// question is null.
		MyBookQuestion question = m_questions[m_questionIndex];
		MyBookAddIntent intent = new MyBookAddIntent(getActivity());
		intent.setLoggingPageName(getADMSPageName());
		intent.setBackHasSuggestions(pageHasSuggestions());
		intent.setCategory(m_category);
		intent.setQuestion(question);
		startActivityForResult(intent, REQUEST_ADD_V2);

		String ptv14 = "What's your favorite local business?";
		String prop72 = null;
		if (question != null) {
			ptv14 = question.question;
			prop72 = question.collection;
		}
		logADMSClickQuestion(ptv14, prop72);
	}

	private void onClickQuestionSkip(View view) {
		// Skipping reports the current question and advances the strip.
		execBG(TASK_QUESTION_SKIPPED, m_questions[m_questionIndex]);
	}

	private void onClickBusiness(View view) {
		// Businesses with an externalUrl open in a web view. All others open the business details
		// screen and report back as REQUEST_MIP.
		Business business = (Business) view.getTag();
		if (business != null) {
			if (business.externalUrl == null) {
				BPPIntent intent = new BPPIntent(getActivity(), BPPUtil.getBPPActivity());
				intent.setBusiness(business);
				startActivityForResult(intent, REQUEST_MIP);
			} else {
				WebViewIntent intent = new WebViewIntent(getActivity());
				intent.setTitle(business.name);
				intent.setUrl(business.externalUrl);
				startActivity(intent);
			}
		}
	}

	private void onClickButtonNotes(View over) {
		Business business = (Business) over.getTag();
		// The button sits two levels inside its SwipeOptionsView row, which is closed before the
		// notes screen opens. The notes screen is launched only after sign-in is ensured.
		View swipe = (View) over.getParent().getParent();
		((SwipeOptionsView) swipe).setOptionsOpen(false, true);

		NotesIntent intent = new NotesIntent(getActivity());
		intent.setBusiness(business);
		intent.setHasExisting(business.hasNote);
		execBG(TASK_SIGN_IN_BEFORE_LAUNCH, intent);
	}

	private void onClickButtonOrganize(View over) {
		Business business = (Business) over.getTag();
		View swipe = (View) over.getParent().getParent();
		((SwipeOptionsView) swipe).setOptionsOpen(false, true);
		MyBookOrganizeIntent intent = new MyBookOrganizeIntent(getActivity());
		intent.setBusiness(business);
		intent.setADMSPageName(getADMSPageName());
		startActivityForResult(intent, REQUEST_ORGANIZE);
	}

	private void onClickButtonDelete(View view) {
		// The confirmation dialog and the delete run as a queued task.
		Business business = (Business) view.getTag();
		execBG(TASK_BUSINESS_DELETE_REQUEST, business);
	}

	private void onClickChainCollapse(View over) {
		final Business business = (Business) over.getTag();
		// A chain search needs a location. Without one, the search screen is opened first and the
		// search continues in onActivityResultLocation.
		if (m_deviceLocation == null) {
			SearchIntent intent = new SearchIntent(getActivity());
			intent.setBusiness(business);
			startActivityForResult(intent, REQUEST_LOCATION);
		} else startChainCollapseSearch(business);
	}

	private void startChainCollapseSearch(final Business business) {
		// Searches the chain near m_deviceLocation, starting from this business's chain id and
		// name.
		SRPIntent intent = new SRPIntent(getActivity());
		intent.setChainSearch(business.chainId, "20.0");
		intent.setSearchTerm(business.name);
		intent.setBackEnabled(true);
		intent.setChainNearbyCategory(business);

		intent.setChainFromMyBook(true);
		intent.setMyBookDeviceLocation(m_deviceLocation);

		startActivity(intent);
	}

	private void onClickMapMyLocation(View view) {
		// Moves only when the my-location layer is on and the map has a fix.
		if (m_map.isMyLocationEnabled()) {
			android.location.Location lastLoc = m_map.getMyLocation();
			if (lastLoc != null) {
				LatLng llCurLoc = new LatLng(lastLoc.getLatitude(), lastLoc.getLongitude());
				m_map.moveCamera(CameraUpdateFactory.newLatLng(llCurLoc));
			}
		}
	}

	// Handle swipe to call
	@Override
	public void onSwipeCall(View view) {
		// Starts the call, records and reports it, and closes any other open row.
		Business business = (Business) view.getTag();
		startActivity(AppUtil.getPhoneCallIntent(business.phone));
		Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionCalledBusiness, true, false);
		execBG(TASK_UPLOAD_CALL_TRACKING, business);
		closeOtherSwipeViews(view);
		logSwipeToCall(business);
		FirebaseAnalyticsHelper.Companion.getInstance(getActivity()).eventCallBusiness(business, business.distance, "Swipe");
	}

	@Override
	public void onSwipeOptions(View view, boolean opened) {
		// Opening one row's options closes every other open row. Logging is skipped when no
		// activity is attached.
		if (opened) {
			closeOtherSwipeViews(view);
			if (getActivity() != null) {
				logSwipeOptions();
			}
		}
	}

	@Override
	public void onSwipeDismiss(View view) {

	}

	/*
	 * Activity Result
	 */

	@Override
	public void onActivityResult(int request, int result, Intent data) {
		// Dispatches by request code; unknown codes are ignored.
		switch (request) {
			case REQUEST_ADD:
				onActivityResultAdd(result, data);
				break;
			case REQUEST_EDIT:
				onActivityResultEdit(result, data);
				break;
			case REQUEST_ADD_V2:
				onActivityResultQuestion(result, data);
				break;
			case REQUEST_ORGANIZE:
				onActivityResultOrganize(result, data);
				break;
			case REQUEST_CUSTOMIZE:
				onActivityResultCustomize(result, data);
				break;
			case REQUEST_CUSTOMIZE2:
				onActivityResultCustomize2(result, data);
				break;
			case REQUEST_MIP:
				onActivityResultMip(result, data);
				break;
			case REQUEST_LOCATION:
				onActivityResultLocation(result, data);
				break;
		}
	}

	private void onActivityResultAdd(int result, Intent data) {
		// The extra can be an AutoSuggestBusiness or a full Business, and each type has its own
		// add task. Result 1 is passed on to the activity, which then finishes. Result 2 reopens
		// the question strip.
		if (result == Activity.RESULT_OK) {
			Parcelable obj = data.getParcelableExtra("business");
			if (obj instanceof AutoSuggestBusiness) {
				AutoSuggestBusiness business = (AutoSuggestBusiness) data.getParcelableExtra("business");
				execBG(TASK_BUSINESS_ADD_REQUEST, business);
			} else if (obj instanceof Business) {
				Business business = (Business) data.getParcelableExtra("business");
				execBG(TASK_BUSINESS_SEARCHADD_REQUEST, business);
			}
		} else if (result == 1) {
			getActivity().setResult(result);
			getActivity().finish();
		} else if (result == 2) {
			openQuestions();
		}
	}

	private void onActivityResultEdit(int result, Intent data) {
		// A returned category replaces the argument and m_category and redraws the title and
		// shared section. An OK result with no data finishes the activity.
		if (result == Activity.RESULT_OK) {
			if (data != null) {
				FavoriteCategory category = data.getParcelableExtra("category");
				if (category != null) {
					getArguments().putParcelable("category", category);
					m_category = category;
					setupHeader(getView());
					setupShared(getView());
				}
			} else {
				getActivity().finish();
			}
		}
	}

	private void onActivityResultQuestion(int result, Intent data) {
		// Marks the question at m_questionIndex answered, then adds the chosen business. Results 1
		// and 2 are handled as in onActivityResultAdd.
		if (result == Activity.RESULT_OK) {
			Parcelable obj = data.getParcelableExtra("business");
			if (obj instanceof AutoSuggestBusiness) {
				AutoSuggestBusiness business = (AutoSuggestBusiness) data.getParcelableExtra("business");
				execBG(TASK_QUESTION_ANSWERED, m_questions[m_questionIndex]); // OK to do in background
				execBG(TASK_BUSINESS_ADD_REQUEST, business);
			} else if (obj instanceof Business) {
				Business business = (Business) data.getParcelableExtra("business");
				execBG(TASK_QUESTION_ANSWERED, m_questions[m_questionIndex]); // OK to do in background
				execBG(TASK_BUSINESS_SEARCHADD_REQUEST, business);
			}
		} else if (result == 1) {
			getActivity().setResult(result);
			getActivity().finish();
		} else if (result == 2) {
			openQuestions();
		}
	}

	private void onActivityResultOrganize(int result, Intent data) {
		// Updates the matching loaded business in place with its new collections. The list reloads
		// only when the business left the current collection, or left MyBook in the all view, or
		// when nothing is loaded.
		if (result == Activity.RESULT_OK) {
			Business business = (Business) data.getParcelableExtra("business");
			FavoriteCategory[] categories = null;
			Parcelable[] parcels = data.getParcelableArrayExtra("categories");
			if (parcels != null) {
				categories = new FavoriteCategory[parcels.length];
				for (int i = 0; i < categories.length; ++i) {
					categories[i] = (FavoriteCategory) parcels[i];
				}
			}
			boolean anyCategory = categories != null && categories.length > 0;
			Business[] businesses = getBusinessesFromSession();
			if (businesses != null) {
				for (Business b : businesses) {
					if (b.impression.ypId.equals(business.impression.ypId)) {
						b.inMyBook = anyCategory;
						b.collections = categories;
						break;
					}
				}
				boolean inCategory = false;
				if (m_category == null) {
					inCategory = anyCategory;
				} else {
					if (anyCategory) {
						for (FavoriteCategory cat : categories) {
							if (cat.code.equals(m_category.code)) {
								inCategory = true;
								break;
							}
						}
					}
				}
				if (!inCategory) {
					refreshBusinesses();
				}
			} else {
				refreshBusinesses();
			}
		}
	}

	private void onActivityResultCustomize(int result, Intent data) {
		// "share" opens the share screen, "edit" the edit screen (which reports back as
		// REQUEST_EDIT), "description" shows the collection description, and "delete" starts the
		// confirmed delete.
		if (result == Activity.RESULT_OK && data != null) {
			String action = data.getStringExtra("action");
			if ("share".equals(action)) {
				SocialCollectionShareIntent intent = new SocialCollectionShareIntent(getActivity());
				intent.setMyBookCategory(m_category);
				startActivity(intent);
				return;
			} else if ("edit".equals(action)) {
				AddMyBookCategoryIntent intent = new AddMyBookCategoryIntent(getActivity());
				intent.setCategory(m_category);
				startActivityForResult(intent, REQUEST_EDIT);
				logClickCollectionEdit();
			} else if ("description".equals(action)) {
				showMessageDialog(m_category.description);
				logClickCollectionDescription();
			} else if ("delete".equals(action)) {
				execBG(TASK_DELETE_COLLECTION);
			}
		}
	}

	private void onActivityResultCustomize2(int result, Intent data) {
		// Default collections only support editing, through their own edit screen.
		if (result == Activity.RESULT_OK && data != null) {
			String action = data.getStringExtra("action");
			if ("edit".equals(action)) {
				MyBookEditDefaultCategoryIntent intent = new MyBookEditDefaultCategoryIntent(getActivity());
				intent.setCategory(m_category);
				startActivityForResult(intent, REQUEST_EDIT);
				logClickCollectionEdit();
			}
		}
	}

	private void onActivityResultMip(int result, Intent data) {
		// After the details screen, the list reloads if any loaded business left MyBook or, inside
		// a collection, no longer lists this collection. Nothing loaded also triggers a reload.
		Business[] businesses = getBusinessesFromSession();
		if (businesses != null) {
			boolean refresh = false;
			for (Business business : businesses) {
				if (!business.inMyBook) {
					refresh = true;
					break;
				} else {
					if (m_category != null) {
						boolean inCategory = false;
						if (business.collections != null) {
							for (FavoriteCategory cat : business.collections) {
								if (cat.code.equals(m_category.code)) {
									inCategory = true;
								}
							}
						}
						if (!inCategory) {
							refresh = true;
							break;
						}
					}
				}
			}
			if (refresh) refreshBusinesses();
		} else {
			refreshBusinesses();
		}
	}

	private void onActivityResultLocation(int result, Intent data) {
		// Stores the chosen location as m_deviceLocation and continues the chain search that
		// started in onClickChainCollapse.
		if (result == Activity.RESULT_OK && data.hasExtra("location")) {
			Location loc = (Location) data.getParcelableExtra("location");
			m_deviceLocation = new LatLng(loc.latitude, loc.longitude);
			Business business = (Business) data.getParcelableExtra("business");
			if (business != null) startChainCollapseSearch(business);
		}
	}

	/*
	 * Event wrappers
	 */

	private void onReceiveNoteAdded(Context context, Intent intent) {
		// Puts the new note first on the matching loaded business and redraws the rows. Notes that
		// do not match, or arrive with nothing loaded, are ignored.
		BusinessNote note = (BusinessNote) intent.getParcelableExtra("note");
		Business[] businesses = getBusinessesFromSession();
		if (note == null || note.ypid == null || businesses == null) return;
		for (Business business : businesses) {
			if (business.impression != null && note.ypid.equals(business.impression.ypId)) {
				insertNote(business, note, 0);
				break;
			}
		}
		if (m_observer != null) m_observer.onChanged();

		if (RateMeDialogUtil.showRateMeDialog()) {
			execBG(TASK_RATEME_POPUP);
		}
	}

	private void onReceiveNoteRemoved(Context context, Intent intent) {
		// Removes the note from the matching loaded business and redraws the rows so the label
		// changes.
		BusinessNote note = (BusinessNote) intent.getParcelableExtra("note");
		Business[] businesses = getBusinessesFromSession();
		if (note == null || note.ypid == null || businesses == null) return;
		for (Business business : businesses) {
			if (business.impression != null && note.ypid.equals(business.impression.ypId)) {
				removeNote(business, note);
				break;
			}
		}
		if (m_observer != null) m_observer.onChanged();
	}

	private void onReceiveBusinessAdded(Context context, Intent intent) {
		// Copies the new MyBook state to every loaded entry with the same id. It then reloads
		// while started, or at once when nothing is loaded.
		Business added = (Business) intent.getParcelableExtra("business");
		String ypid = added.impression.ypId;
		Business[] businesses = getBusinessesFromSession();
		if (businesses == null) {
			refreshBusinesses();
		} else {
			for (Business business : businesses) {
				if (business.impression.ypId.equals(ypid)) {
					business.inMyBook = added.inMyBook;
					business.collections = added.collections;
				}
			}
			if (m_isStarted) {
				refreshBusinesses();
			}
			if (RateMeDialogUtil.showRateMeDialog()) {
				execBG(TASK_RATEME_POPUP);
			}
		}
	}

	private void onReceiveBusinessRemoved(Context context, Intent intent) {
		// Mirrors onReceiveBusinessAdded without the rate-me prompt. This also runs for removals
		// this fragment broadcasts itself.
		Business removed = (Business) intent.getParcelableExtra("business");
		String ypid = removed.impression.ypId;
		Business[] businesses = getBusinessesFromSession();
		if (businesses == null) {
			refreshBusinesses();
		} else {
			for (Business business : businesses) {
				if (business.impression.ypId.equals(ypid)) {
					business.inMyBook = removed.inMyBook;
					business.collections = removed.collections;
				}
			}
			if (m_isStarted) {
				refreshBusinesses();
			}
		}
	}

	private void onReceiveScopeChanged(Context context, Intent intent) {
		// Only the matching collection's scope changes, and the shared section is redrawn to
		// match.
		FavoriteCategory category = intent.getParcelableExtra("category");
		if (m_category != null && m_category.code.equals(category.code)) {
			m_category.scope = category.scope;
			setupShared(getView());
		}
	}

	private void onReceiveSignedIn(Context context, Intent intent) {
		// Results differ once signed in, so the list is fetched again.
		refreshBusinesses();
	}

	private Bundle getLoggingBundle(View view) {
		// Creates the bundle on first use and stores it in the view's tag, so later calls on the
		// same view return the same bundle.
		Bundle bundle = (Bundle) view.getTag(R.id.logging_bundle_tag_id);
		if (bundle == null) {
			bundle = new Bundle();
			view.setTag(R.id.logging_bundle_tag_id, bundle);
		}
		return bundle;
	}

	/*
	 * Logging
	 */

	private String getADMSPageName() {
		// Examples: map view gives "search_results_mybook_map", a user-defined collection
		// "mybook_custom_collection", a collection with code "coffee" "mybook_coffee_collection",
		// and no category "mybook_all_listings_collection".
		String pageName = m_fullMapView ? "search_results_mybook_map" : //
				m_category != null ? //
						"USER_DEFINED".equals(m_category.type) ? //
								"mybook_custom_collection" //
								: "mybook_" + m_category.code + "_collection" //
						: "mybook_all_listings_collection";
		return pageName;
	}

	private void logADMSPageView(Business[] businesses, MyBookQuestion[] questions) {
		// The question marker is set only when questions came back. With no businesses, both the
		// empty marker and a count of "0" are set.
		String pageName = getADMSPageName();
		Bundle adms = new Bundle();
		adms.putString("pageName", pageName);
		if (questions != null && questions.length > 0) {
			adms.putString("prop19", "mybook_questionaire");
		}
		if (businesses != null && businesses.length > 0) {
			String count = String.valueOf(businesses.length);
			adms.putString("prop68", count);
		} else {
			adms.putString("prop64", "no_collection_added");
			adms.putString("prop68", "0");
		}
		Log.admsPageView(getActivity(), adms);
	}

	private void logADMSClick(int id, Object... tasks) {
		// Only the listed view ids are logged; any other click logs nothing here. The row cases
		// cast tasks[0], the clicked view's tag, to Business.
		String pageName = getADMSPageName();
		Bundle adms = null;
		switch (id) {
			case R.id.button_add: {
				Bundle bundle = new Bundle();
				bundle.putString("linkType", "538");
				Log.ypcstClick(getActivity(), bundle);
				// falls through
			}
			case R.id.button_add_business: {
				adms = new Bundle();
				adms.putString("prop6", "538");
				adms.putString("eVar6", "538");
				adms.putString("prop8", pageName);
				adms.putString("eVar8", pageName);
				break;
			}
			case R.id.fragment_mybook_businesses_button_chain_collapse: {
				Business business = (Business) tasks[0];
				String eventCodes = LogUtil.getClickEvents(business);
				String prop65 = LogUtil.getCategoryCode(business);
				adms = new Bundle();
				adms.putString("prop6", "36");
				adms.putString("eVar6", "36");
				adms.putString("prop8", pageName);
				adms.putString("eVar8", pageName);
				adms.putString("prop65", prop65);
				adms.putString("events", eventCodes);
				break;
			}
			case R.id.fragment_mybook_businesses_button_notes: {
				Business business = (Business) tasks[0];
				String prop6 = business.hasNote ? "512" : "511";
				String prop65 = LogUtil.getCategoryCode(business);
				adms = new Bundle();
				adms.putString("prop6", prop6);
				adms.putString("eVar6", prop6);
				adms.putString("prop8", pageName);
				adms.putString("eVar8", pageName);
				adms.putString("prop65", prop65);
				break;
			}
			case R.id.business_container: {
				Business business = (Business) tasks[0];
				String prop6 = business.externalUrl == null ? "1600" : "1601";
				String eventCodes = LogUtil.getClickEvents(business);
				adms = new Bundle();
				adms.putString("prop6", prop6);
				adms.putString("eVar6", prop6);
				adms.putString("prop8", pageName);
				adms.putString("eVar8", pageName);
				adms.putString("events", eventCodes);
				break;
			}
			case R.id.fragment_mybook_businesses_button_organize: {
				adms = new Bundle();
				adms.putString("prop6", "513");
				adms.putString("eVar6", "513");
				adms.putString("prop8", pageName);
				adms.putString("eVar8", pageName);
				break;
			}
			case R.id.question_header_close: {
				adms = new Bundle();
				adms.putString("prop6", "475");
				adms.putString("eVar6", "475");
				adms.putString("prop8", pageName);
				adms.putString("eVar8", pageName);
				break;
			}
			case R.id.question_skip: {
				adms = new Bundle();
				adms.putString("prop6", "464");
				adms.putString("eVar6", "464");
				adms.putString("prop8", pageName);
				adms.putString("eVar8", pageName);
				break;
			}
		}
		if (adms != null) {
			Log.admsClick(getActivity(), adms);
		}
	}

	private void logADMSClickEdit() {
		// Logs the edit click to both the ADMS and YPCST logs under the same link code.
		Bundle adms = new Bundle();
		adms.putString("prop6", "1945");
		adms.putString("eVar6", "1945");
		adms.putString("prop8", getADMSPageName());
		adms.putString("eVar8", getADMSPageName());
		Log.admsClick(getActivity(), adms);
		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", "1945");
		Log.ypcstClick(getActivity(), ypcst);
	}

	private void logADMSClickAddBusiness(String type) {
		// type names the screen the business was added from, "mybook_autosuggest" or
		// "mybook_search_results".
		Bundle adms = new Bundle();
		adms.putString("prop6", "478");
		adms.putString("eVar6", "478");
		adms.putString("prop8", "mybook_collection_search_interface");
		adms.putString("eVar8", "mybook_collection_search_interface");
		adms.putString("prop26", type);
		adms.putString("events", "event3,event52");
		Log.admsClick(getActivity(), adms);
	}

	private void logADMSClickQuestion(String ptv14, String prop26) {
		// Runs of whitespace become underscores and the collection is prefixed. Example:
		// collection "coffee" and question "Best latte nearby?" give "coffee_Best_latte_nearby?".
		String pageName = getADMSPageName();

		ptv14 = ptv14.replaceAll("\\s+", "_");
		StringBuilder sb = new StringBuilder();
		if (prop26 != null) {
			sb.append(prop26);
			sb.append("_");
		}
		sb.append(ptv14);
		String prop72 = sb.toString();

		Bundle adms = new Bundle();
		adms.putString("prop6", "478");
		adms.putString("eVar6", "478");
		adms.putString("prop8", pageName);
		adms.putString("eVar8", pageName);
		adms.putString("prop72", prop72);
		Log.admsClick(getActivity(), adms);
	}

	private void logEventFilterApplied(int index) {
		// Each of the four sort positions has its own code. The same code goes to both the ADMS
		// impression and the YPCST click.
		String pageName = getADMSPageName();
		String ptv6 = null;
		switch (index) {
			case 0:
				ptv6 = "546";
				break;
			case 1:
				ptv6 = "547";
				break;
			case 2:
				ptv6 = "548";
				break;
			case 3:
				ptv6 = "118";
				break;
		}
		Bundle adms = new Bundle();
		adms.putString("prop6", ptv6);
		adms.putString("prop8", "mybook_collection_filter");
		adms.putString("pageName", pageName);
		adms.putString("events", "event53");
		Log.admsImpression(getActivity(), adms);
		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", ptv6);
		Log.ypcstClick(getActivity(), ypcst);
	}

	private void logFilterClick() {
		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", "1839");
		Log.ypcstClick(getActivity(), ypcst);
	}

	private void logADMSEventQuestionAnswered() {
		String pageName = getADMSPageName();
		Bundle adms = new Bundle();
		adms.putString("pageName", pageName);
		adms.putString("events", "event54");
		Log.admsImpression(getActivity(), adms);
	}

	private void logYPCSTImpressions(Business[] businesses) {
		// One "117" per business, joined with underscores. Example: three businesses give
		// "117_117_117"; an empty array still gives "117".
		Bundle ypcst = new Bundle();
		String moi = "117";
		for (int i = 0; i < businesses.length - 1; ++i) {
			moi += "_117";
		}
		ypcst.putString("moi", moi);
		ypcst.putParcelableArray("businesses", businesses);
		Log.ypcstImpression(getActivity(), ypcst);
	}

	private void logYPCSTClickAddBusiness() {
		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", "478");
		Log.ypcstClick(getActivity(), ypcst);
	}

	private void logSwipeToCall(Business business) {
		// The business's click event codes are appended directly after "event20".
		String pageName = getADMSPageName();
		String eventCodes = LogUtil.getClickEvents(business);
		Bundle adms = new Bundle();
		adms.putString("prop6", "394");
		adms.putString("eVar6", "394");
		adms.putString("prop8", pageName);
		adms.putString("eVar8", pageName);
		adms.putString("events", "event20" + eventCodes);
		Log.admsClick(getActivity(), adms);

		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", "394");
		ypcst.putParcelable("business", business);
		Log.ypcstClick(getActivity(), ypcst);
	}

	private void logSwipeOptions() {
		String pageName = getADMSPageName();
		Bundle adms = new Bundle();
		adms.putString("prop6", "476");
		adms.putString("eVar6", "476");
		adms.putString("prop8", pageName);
		adms.putString("eVar8", pageName);
		Log.admsClick(getActivity(), adms);
		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", "476");
		Log.ypcstClick(getActivity(), ypcst);
	}

	private void logMyBookRemove(Business business) {
		String pageName = getADMSPageName();
		Bundle adms = new Bundle();
		adms.putString("prop6", "1774");
		adms.putString("eVar6", "1774");
		adms.putString("prop8", pageName);
		adms.putString("eVar8", pageName);
		adms.putString("events", "event57");
		Log.admsClick(getActivity(), adms);
		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", "1774");
		ypcst.putParcelable("business", business);
		Log.ypcstClick(getActivity(), ypcst);
	}

	private void logClickCollectionEdit() {
		String pageName = getADMSPageName();
		Bundle adms = new Bundle();
		adms.putString("prop6", "411");
		adms.putString("eVar6", "411");
		adms.putString("prop8", pageName);
		adms.putString("eVar8", pageName);
		Log.admsClick(getActivity(), adms);
		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", "411");
		Log.ypcstClick(getActivity(), ypcst);
	}

	private void logClickCollectionDescription() {
		String pageName = getADMSPageName();
		Bundle adms = new Bundle();
		adms.putString("prop6", "544");
		adms.putString("eVar6", "544");
		adms.putString("prop8", pageName);
		adms.putString("eVar8", pageName);
		Log.admsClick(getActivity(), adms);
		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", "544");
		Log.ypcstClick(getActivity(), ypcst);
	}

	private void logClickCollectionDelete() {
		String pageName = getADMSPageName();
		Bundle adms = new Bundle();
		adms.putString("prop6", "542");
		adms.putString("eVar6", "542");
		adms.putString("prop8", pageName);
		adms.putString("eVar8", pageName);
		Log.admsClick(getActivity(), adms);
		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", "542");
		Log.ypcstClick(getActivity(), ypcst);
	}

	private void logMapPinClick() {
		String pageName = getADMSPageName();
		Bundle adms = new Bundle();
		adms.putString("prop6", "81");
		adms.putString("eVar6", "81");
		adms.putString("prop8", pageName);
		adms.putString("eVar8", pageName);
		Log.admsClick(getActivity(), adms);
		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", "81");
		Log.ypcstClick(getActivity(), ypcst);
	}

	private void logMapOpenClick() {
		String pageName = getADMSPageName();
		Bundle adms = new Bundle();
		adms.putString("prop6", "472");
		adms.putString("eVar6", "472");
		adms.putString("prop8", pageName);
		adms.putString("eVar8", pageName);
		Log.admsClick(getActivity(), adms);
		Bundle ypcst = new Bundle();
		ypcst.putString("linkType", "472");
		Log.ypcstClick(getActivity(), ypcst);
	}

	/*
	 * Other
	 */

	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Dispatches the six actions registered in onCreate to their handlers; any other
			// action is ignored.
			String action = intent.getAction();
			if ("com.pelnonix.android.NOTE_ADDED".equals(action)) {
				onReceiveNoteAdded(context, intent);
			} else if ("com.pelnonix.android.NOTE_REMOVED".equals(action)) {
				onReceiveNoteRemoved(context, intent);
			} else if ("com.pelnonix.android.MYBOOK_BUSINESS_ADDED".equals(action)) {
				onReceiveBusinessAdded(context, intent);
			} else if ("com.pelnonix.android.MYBOOK_BUSINESS_REMOVED".equals(action)) {
				onReceiveBusinessRemoved(context, intent);
			} else if ("com.pelnonix.android.MYBOOK_SCOPE_CHANGED".equals(action)) {
				onReceiveScopeChanged(context, intent);
			} else if ("com.pelnonix.android.MYBOOK_SIGNED_IN".equals(action)) {
				onReceiveSignedIn(context, intent);
			}
		}
	}

	/**
	 * Task ids used by runTask. Each id must be unique within the switch.
	 */
	private static final int TASK_BUSINESSES_REQUEST_NEW = 0;
	private static final int TASK_BUSINESSES_REQUEST_NEARBY = 1;
	private static final int TASK_BUSINESSES_CLIENT_NEARBY = 2;
	private static final int TASK_BUSINESSES_REQUEST_PAGE = 3;
	private static final int TASK_BUSINESSES_UPDATE = 4;
	private static final int TASK_UPDATE_FULL_MAP_VIEW = 5;
	private static final int TASK_BUSINESS_ADD_REQUEST = 6;
	private static final int TASK_BUSINESS_ADD_UPDATE = 7;
	private static final int TASK_BUSINESS_DELETE_REQUEST = 8;
	private static final int TASK_QUESTIONS_UPDATE = 9;
	private static final int TASK_QUESTION_ANSWERED = 10;
	private static final int TASK_QUESTION_SKIPPED = 11;
	private static final int TASK_QUESTION_NEXT = 12;
	private static final int TASK_UPLOAD_CALL_TRACKING = 13;
	private static final int TASK_DELETE_COLLECTION = 14;
	private static final int TASK_SIGN_IN_BEFORE_LAUNCH = 15;
	private static final int TASK_LAUNCH_ACTIVITY = 16;
	private static final int TASK_FINISH = 17;
	private static final int TASK_RESOLVE_DEVICE_LOCATION = 18;
	private static final int TASK_OPEN_MAP = 19;
	private static final int TASK_TRY_DEVICE_LOCATION_FOR_BAR = 20;
	private static final int TASK_UPDATE_MAPBAR_LOCATION = 21;
	private static final int TASK_RATEME_POPUP = 22;
	private static final int TASK_BUSINESS_SEARCHADD_REQUEST = 23;
	private static final int TASK_BUSINESSSEARCH_ADD_UPDATE = 24;
	private static final int TASK_SHOW_TOAST = 25;
	private static final int TASK_TRIPADVISOR_ATTRIBUTION_TRACKING = 30;
	private static final int TASK_TAB_REQUEST = 28;
	private static final int TASK_TAB_COUNT_UPDATE = 29;
	/**
	 * Holds the last tab task id set in onSessionChanged, starting at -1 in the constructor.
	 */
	private int task;
	/**
	 * Request codes that onActivityResult dispatches on.
	 */
	private static final int REQUEST_ADD = 0;
	private static final int REQUEST_EDIT = 1;
	private static final int REQUEST_ADD_V2 = 2;
	private static final int REQUEST_ORGANIZE = 4;
	private static final int REQUEST_CUSTOMIZE = 5;
	private static final int REQUEST_CUSTOMIZE2 = 6;
	private static final int REQUEST_MIP = 7;
	private static final int REQUEST_LOCATION = 8;
	/**
	 * List position of the large marker, offset by one for the header. It is -1 when nothing is
	 * selected, and mapClear resets it.
	 */
	private int m_selectedPosition = -1; // The position of the current selected map pin
	private final double MAP_NEARBY_SEARCH_PERCENT = 20.0;

	/**
	 * The single observer kept by registerDataSetObserver.
	 */
	private DataSetObserver m_observer;
	private BroadcastReceiver m_receiver;
	private BitmapCache m_bitmapCache;
	/**
	 * The collection being shown, or null for all businesses. onActivityResultEdit and
	 * onReceiveScopeChanged can replace it or change its scope.
	 */
	private FavoriteCategory m_category;
	/**
	 * Rows shown by the adapter, in order: Business entries and String section headers. The map
	 * pass assumes there are no headers in full map view.
	 */
	private final List<Object> m_list;
	private boolean m_isStarted;
	private boolean m_isVisibleToUser;
	private MapListView m_mapListView;
	private InfiniteListView m_listView;
	private MyBookFragmentHeaderBar m_listHeaderBar;
	private MyBookQuestion[] m_questions;
	/**
	 * Index into m_questions of the question on screen. It can equal the array length after the
	 * last question is answered.
	 */
	private int m_questionIndex;
	/**
	 * True once the strip is closed or every question has been answered. New question updates are
	 * then ignored.
	 */
	private boolean m_questionsHidden;
	/**
	 * "server", "network" or null, set by the requests. A non-null value shows the network message
	 * on the map.
	 */
	private String m_errMsg;
	/**
	 * Set when the session reports businesses. It lets the title show the total.
	 */
	private boolean m_requestFinished;

	/**
	 * True while the map is open full screen. Requests, list building and page names all follow
	 * this mode.
	 */
	private boolean m_fullMapView;
	private GoogleMap m_map;
	/**
	 * Best known user location. The camera, distance requests and chain searches use it.
	 */
	private LatLng m_deviceLocation;
	/**
	 * Maps each pin to its list position plus one for the header. The large selected marker is
	 * never in this map.
	 */
	private HashMap<Marker, Integer> m_markersHash; // For map pin positions within the list
	private Marker m_selectedMarker; // For the tapped map pin
	/**
	 * The last fitted or searched map area. While it is null, centers fall back to the device
	 * location and the next marker pass fits the camera.
	 */
	private LatLngBounds m_mapBounds;

}
