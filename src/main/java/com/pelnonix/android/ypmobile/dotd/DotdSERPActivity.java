/*
 * Shows a list of deals for the user's current location, fetched through a background task and
 * drawn in a ListView whose adapter reads its rows from this activity. onCreate shows a progress
 * dialog, builds the header bar and list, and asks the application for a location. When
 * onLocationObtained arrives, executeSyndicationRequest clears m_coupons and starts the task.
 * onTaskFinished parses the "deals" array into DotdCoupon objects and calls updateContentView,
 * which copies them into m_couponsUI and notifies the list's observer. Taps are dispatched in
 * onClick by view id, and most screen launches are queued on a single-thread executor that waits
 * briefly and then starts the activity on the UI thread. A long press lays a tooltip bar over the
 * list inside the FrameLayout wrapper.
 */
package com.pelnonix.android.ypmobile.dotd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.SearchActivity;
import com.pelnonix.android.ypmobile.YPActivity;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.mip.MIPActivity;
import com.pelnonix.android.ypmobile.syndication.Tasks;
import com.pelnonix.android.ypmobile.tracking.SyndicationResponse;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.Task;
import com.pelnonix.android.ypmobile.util.TaskListener;
import com.pelnonix.android.ypmobile.util.TaskRunner;
import com.pelnonix.android.ypmobile.util.Utilities;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DotdSERPActivity extends YPActivity implements View.OnClickListener, com.pelnonix.android.ypmobile.adapters.ActivityListAdapter.Source, RadioGroup.OnCheckedChangeListener, com.pelnonix.android.ypmobile.geolocation.YPLocationListener,
	DialogInterface.OnCancelListener, TaskRunner, Handler.Callback, AbsListView.OnScrollListener, View.OnLongClickListener, DialogInterface.OnClickListener,
	TaskListener{

	/**
	 * Timestamp text written by onTaskFinished and shown in the list footer as "Last Updated:
	 * ...".
	 */
	private String lastUpdated;
	private TextView m_lastUpdated;
	/**
	 * Coupons built by onTaskFinished. executeSyndicationRequest sets this to null before each
	 * fetch so the next result starts a fresh list; onDestroy also clears it.
	 */
	private List<DotdCoupon> m_coupons;
	/**
	 * Snapshot copy of m_coupons that the adapter methods read. It changes only in
	 * updateContentView, so the list never sees a half-built m_coupons.
	 */
	private List<DotdCoupon> m_couponsUI;
	/**
	 * The single observer registered by the list. A new registration replaces it. It is also
	 * handed to the image fetcher so loaded images can refresh rows.
	 */
	private DataSetObserver m_dataSetObserver;
	private YPLocation m_searchLocation;
	/**
	 * Used only in onCheckedChanged, which compares it with m_currentCategory to decide whether a
	 * new fetch is needed.
	 */
	private int m_pendingCategory = -1;
	private int m_currentCategory = -1;
	/**
	 * Reset to 0 before every request, so each fetch asks for the first page.
	 */
	private int m_searchOffset = 0;
	/**
	 * Passed as the count argument of executeSyndicationRequest.
	 */
	private static final int SEARCH_LIMIT = 10;
	/**
	 * Row view types returned by getItemViewType. Position 0 is the purchased-deals row, and every
	 * other position is a coupon row.
	 */
	private static final int ITEM_TYPE_DOTD = 0;
	private static final int ITEM_TYPE_MYPURCHASEDDEALS = 1;
	/**
	 * Action codes for runTask. They are a separate namespace from the dialog ids below, so
	 * SAVE_COUPON and OUTOFMEMORY_DIALOG can both be 4 without clashing.
	 */
	private static final int IMAGE_REQUEST = 0;
	private static final int UPDATE_CONTENT_VIEW = 1;
	private static final int SHOW_TRYAGAIN = 3;
	private static final int SAVE_COUPON = 4;
	private static final int START_ACTIVITY = 5;
	private static final int START_ACTIVITY_DELAYED = 6;
	/**
	 * Dialog ids for showDialog/onCreateDialog. handleMessage also treats a negated id as a
	 * request to remove that dialog.
	 */
	private static final int REVERT_CATEGORY_BAR = 2;
	private static final int OUTOFMEMORY_DIALOG = 4;
	private static final int NETWORKERROR_DIALOG = 3;
	private static final int SYNDICATION_DIALOG = 1;
	private static final int SYNDICATION_NORESULTS = 2;
	
	/**
	 * Ids set on row views with setId so onClick can tell rows apart. They sit in the same switch
	 * as generated R.id values, which Android makes large, so these small values do not collide
	 * with them.
	 */
	private static final int LOCAL_VIEW_ID_COUPONGROUP = 0;
	private static final int LOCAL_VIEW_ID_VIEWMORE = 1;
	private static final int LOCAL_VIEW_ID_MYPURCHASEDDEALS = 2;
	private static final String PAGEID="649";
	private static final String PAGENAME="dotd_listing";
	
	/**
	 * Set in onPause and cleared in onResume. A return is logged only after a real pause, not on
	 * the first resume after onCreate.
	 */
	private boolean m_hasPaused;
	private boolean m_finishedOnCreate;
	/**
	 * The one tooltip bar currently overlaid on the list, or null when none is shown. Back,
	 * scrolling and several clicks remove it.
	 */
	private View m_popupTooltip;
	/**
	 * Set to 0 in onTaskFinished. The hasMore value computed from it is therefore always false.
	 */
	private int m_totalAvailable;
	/**
	 * Single-thread executor, so saves and delayed launches run one at a time in the order they
	 * were queued. onDestroy shuts it down.
	 */
	private ExecutorService m_executor;
	/**
	 * FrameLayout wrapping the inflated layout. The tooltip is added as a second child so it draws
	 * on top of the list.
	 */
	private ViewGroup m_contentView;
	private YPApplication m_app;
	/**
	 * Shown in onCreate and again for each request. It is dismissed in onTaskFinished and in
	 * onDestroy.
	 */
	private ProgressDialog progressBar;
	private static final String URL_FIELD = "coupon_url";
	private static final int LOG_VIEW_ENTER_SERP = 2;
	private static final int LOG_COUPONSEARCH_VIEW_ENTER_CATEGORY = 1;
	private static final int LOG_VIEW_RETURN = 3;
	private static final int LOG_COUPONSEARCH_CLICK_CATEGORY = 5;
	private static final int LOG_COUPONSEARCH_CLICK_LOCATION = 4;
	private static final int LOG_COUPONSEARCH_CLICK_ITEM_COUPON = 6;
	private static final int LOG_COUPONSEARCH_CLICK_ITEM_BUSINESS = 7;
	private static final int LOG_COUPONSEARCH_CLICK_VIEWMORE = 8;
	private static final int LOG_COUPONSEARCH_LONGCLICK_ITEM = 9;
	private static final int LOG_COUPONSEARCH_LONGCLICK_CLICK_CALL = 10;
	private static final int LOG_COUPONSEARCH_LONGCLICK_CLICK_MAP = 11;
	private static final int LOG_COUPONSEARCH_LONGCLICK_CLICK_INFO = 12;
	private static final int LOG_COUPONSEARCH_LONGCLICK_CLICK_SAVE = 13;
	private static final int LOG_COUPONSEARCH_CLICK_MYSTUFF = 14;
	private static final int LOG_COUPONSEARCH_CLICK_SEARCHBAR = 15;
	 
	/**
	 * Tracking client used by log and by the DotdLoggingWrapper calls.
	 */
	private YPCST ypcst = new YPCST();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_app = (YPApplication)getApplication();
		// The dialog goes up before any location is known; it stays until the first task result or
		// destruction.
		DotdSERPActivity.this.progressBar = ProgressDialog.show(this, "", "Loading...");
		// Created before the views get click listeners, because any click that launches a screen
		// queues work on this executor.
		m_executor = Executors.newSingleThreadExecutor();
		View contentView;
		contentView = createContentView();
		m_contentView = new FrameLayout(this);
		m_contentView.addView(contentView);
		setContentView(m_contentView);
		// This activity is the listener, so the first fetch is started from onLocationObtained
		// rather than from here.
		m_app.requestYPLocation(this,this);
		log(LOG_VIEW_ENTER_SERP, null);
		m_finishedOnCreate = true;
	}

	@Override
	protected void onNewIntent(Intent newIntent){
		setIntent(newIntent);
		m_searchLocation = m_app.getYPLocation();
		// The assignment inside the call resets m_searchOffset to 0 and passes that 0 as the
		// offset.
		executeSyndicationRequest(m_searchLocation, m_searchOffset=0, SEARCH_LIMIT);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (m_hasPaused) {
			log(LOG_VIEW_RETURN, "");
			m_hasPaused = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		m_hasPaused = true;
	}
	
	@Override
    public void onDestroy() {
		// The dialog is dismissed before super.onDestroy so its window is not left attached to a
		// destroyed activity.
		if (progressBar != null && progressBar.isShowing()) {
			progressBar.dismiss();
		}
		super.onDestroy();
		if (m_executor != null) {
			// shutdownNow drops queued tasks that have not started yet and interrupts a running
			// one.
			m_executor.shutdownNow();
			m_executor = null;
		}
		if (m_coupons != null) {
			// Each coupon gets its cleanUp call before the lists are dropped.
			for (DotdCoupon coupon: m_coupons) {
				coupon.cleanUp();
			}
		}
		m_coupons = null;
		m_couponsUI = null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			Intent callSearchIntent = new Intent(this, SearchActivity.class);
			startActivity(callSearchIntent);
            return true;
        }else if (keyCode == KeyEvent.KEYCODE_BACK && m_popupTooltip != null) {
        	closeOptionsListItem();
        	return true;
        }
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		YPLocation searchLocation = m_app.getYPLocation();
		// This is a reference comparison, so a new YPLocation object triggers a refetch even when
		// it holds the same place.
		if (m_searchLocation != searchLocation) {
			m_searchLocation = searchLocation;
			YPLocation m_YPLocation = YPApplication.getApplication().getYPLocation();
			m_searchOffset = 0;
			executeSyndicationRequest(m_YPLocation, 0, SEARCH_LIMIT);
		}
	}	
	
    private View createContentView() {
    	View view = getLayoutInflater().inflate(R.layout.dotd_srp,null);
    	View headerBar = view.findViewById(R.id.headerbar);
    	View groupList = view.findViewById(R.id.dotd_listview);
    	setupHeaderBar(headerBar);
		setupCouponGroups(groupList);
		return view;
    }
	
    private void setupHeaderBar(View headerBar){
    	//sort out all data for header bar here
    	View homeIcon = headerBar.findViewById(R.id.header_icon);
    	homeIcon.setOnClickListener(this);
    	Button signUpButton = (Button)headerBar.findViewById(R.id.header_signup);
    	signUpButton.setOnClickListener(this);
    }
    
    private void setupCouponGroups(View groupList){
    	//sort out all data for coupongroup_list here
    	ListView listView = (ListView)groupList;
    	listView.setOnScrollListener(this);
    	// Lets buttons inside rows take focus and receive their own clicks instead of the whole
    	// row taking them.
    	listView.setItemsCanFocus(true);
    	LayoutInflater layoutInflater = getLayoutInflater();
    	View lastUpdated = layoutInflater.inflate(R.layout.lastupdated, null);
    	m_lastUpdated = (TextView)lastUpdated;
    	FrameLayout frameLayout = new FrameLayout(this);
    	frameLayout.setBackgroundColor(0xffdddddd);
    	frameLayout.setPadding(8, 8, 8, 8);
    	frameLayout.addView(lastUpdated);
    	// The footer is added before setAdapter because older ListView versions reject footers
    	// added after an adapter is set. The false flag makes the footer unselectable.
    	listView.addFooterView(frameLayout, null, false);
    	// The adapter takes this activity as its Source, so the count, item and view methods below
    	// supply its rows.
    	listView.setAdapter(new com.pelnonix.android.ypmobile.adapters.ActivityListAdapter(this));
    }

    private void saveSavedCouponData(JSONObject json) throws JSONException {
		JSONObject toSave = json;
		// The tag is written into the caller's JSONObject itself, because toSave is the same
		// object, not a copy.
		toSave.put("ypobjectType", "dealoftheday");
		RecordKeeper.getInstance().storeFavorites(toSave, 2);
	}
	
	private boolean isCouponSaved(JSONObject json) throws JSONException {
		// The argument is turned into a DotdCoupon only to get its id. The loop then scans the
		// stored "businesses" array for a record with a matching "id". It returns false when
		// nothing is stored.
		DotdCoupon toCompare = DotdCoupon.createFromHomerun(json);
		JSONObject localCoupons = RecordKeeper.getInstance().getFavorites(2);
		if (localCoupons != null) {
			JSONArray coupons = localCoupons.getJSONArray("businesses");
			for (int x = 0, length = coupons.length(); x < length; ++x) {
				JSONObject coupon = coupons.getJSONObject(x);
				// The result is discarded, but getJSONObject throws a JSONException out of this
				// method when a stored record has no "business" object.
				coupon.getJSONObject("business");
				if (toCompare.id.equals(coupon.getString("id"))) {
					return true;
				}
			}
		}
		return false;
	}

	private void updateContentView(boolean invalidate, boolean hasMore) {
		if (m_coupons == null) {
			m_couponsUI = null;
		}else{
			// The list is copied so that later changes to m_coupons do not reach the adapter until
			// the next call.
			m_couponsUI = new ArrayList<DotdCoupon>(m_coupons);
		}
		if (m_dataSetObserver != null) {
			// onInvalidated is used for a first page (offset 0) and onChanged otherwise, as chosen
			// in runTask.
			if (invalidate) {
				m_dataSetObserver.onInvalidated();
			}else
				m_dataSetObserver.onChanged();
		}
		m_lastUpdated.setText("Last Updated: "+lastUpdated);
		StringBuilder sb = new StringBuilder();
		sb.append("Deals near");
		Spannable.Factory sFactory = Spannable.Factory.getInstance();
		Spannable sp = sFactory.newSpannable(sb.toString());
		// The text "Deals near" has length 10, so the bold span covers 0 to 10-5=5, which is the
		// word "Deals".
		sp.setSpan(new StyleSpan(Typeface.BOLD), 0, sp.length()-5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	
	private void showTryAgainButton() {}
	
	/**
	 * Does nothing when no tooltip is shown, so it can be called from every click path.
	 */
	private void closeOptionsListItem() {
		if (m_popupTooltip != null) {
			m_contentView.removeView(m_popupTooltip);
			m_popupTooltip = null;
		}
	}

	public void onClick(View v) {
		// The try also catches ClassCastException, because the tag's type depends on the case: a
		// DotdCoupon for rows and the save button, a String for the phone button and a JSONObject
		// for the info button.
		try{
		Object tag = v.getTag();
		switch (v.getId()) {
		case LOCAL_VIEW_ID_COUPONGROUP:
			DotdCoupon data = (DotdCoupon)tag;
			startDotdDetailsPage(data);
			break;
		case LOCAL_VIEW_ID_VIEWMORE:
			log(LOG_COUPONSEARCH_CLICK_VIEWMORE, null);
			closeOptionsListItem();
			break;
		case LOCAL_VIEW_ID_MYPURCHASEDDEALS:
			startHomerunMyDeals();
			break;
		case R.id.phonecallbutton:
			log(LOG_COUPONSEARCH_LONGCLICK_CLICK_CALL, null);
			closeOptionsListItem();
			startPhonecallActivity((String)tag);
			break;
		case R.id.savebutton:
			data = (DotdCoupon)tag;
			String couponId = data.id;
			saveBusinessCoupons(v, data);
			break;
		case R.id.infobutton:
			log(LOG_COUPONSEARCH_LONGCLICK_CLICK_INFO, null);
			closeOptionsListItem();
			startInfoActivity((JSONObject)tag);
			break;
		case R.id.header_icon:
			startEPLActivity();
			break;
		case R.id.header_signup:
			startDOTDSignUp();
			break;
		}
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// A change is ignored when the selection is cleared (-1), when no location has arrived
		// yet, or when it repeats the pending category. The refetch uses the application's current
		// location, not m_searchLocation.
		if (checkedId != -1 && m_searchLocation != null && m_pendingCategory != checkedId) {
			m_pendingCategory = checkedId;
			closeOptionsListItem();
			if (m_currentCategory != checkedId) {
				YPLocation m_YPLocation = YPApplication.getApplication().getYPLocation();
				m_searchOffset = 0;
				executeSyndicationRequest(m_YPLocation, 0, SEARCH_LIMIT);
			}
		}
	}
	
	public void onClick(DialogInterface dialog, int which) {
		// Used as the OK listener of the out-of-memory dialog, so that button closes the screen.
		finish();
	}
	
	public void onCancel(DialogInterface dialog) {
		// Registered on the progress and out-of-memory dialogs, so cancelling either one closes
		// the whole screen.
		finish();
	}

	public boolean onLongClick(View v) {
		// Any earlier tooltip is removed first, so at most one tooltip is ever overlaid.
		if (m_popupTooltip != null) {
			m_contentView.removeView(m_popupTooltip);
			m_popupTooltip = null;
		}
		DotdCoupon data = (DotdCoupon)v.getTag();
		// Logging is wrapped because a view without a DotdCoupon tag would make data.id throw.
		try {
			log(LOG_COUPONSEARCH_LONGCLICK_ITEM, data.id);
		}catch (Exception e) {
			e.printStackTrace();
		}
		LayoutInflater layoutInflater = getLayoutInflater();
		View tooltipbar = layoutInflater.inflate(R.layout.coupontooltipbar, null);
		
		// place the tooltip just above the long-clicked item
		Rect rt = new Rect();
		v.getGlobalVisibleRect(rt);
		// Example: if the item's visible top is at 300 px on screen and the content view's top is
		// at 100 px, topMargin becomes 200. The margin set below is 218, and a measured bar height
		// of 60 moves it to 158.
		int topMargin = rt.top;
		m_contentView.getGlobalVisibleRect(rt);
		topMargin -= rt.top;
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);
		flp.setMargins(8, topMargin+18, 8, 0);
		tooltipbar.setLayoutParams(flp);
		// The bar is measured without limits before being attached, so its height is known in time
		// to shift the margin.
		tooltipbar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		flp.topMargin -= tooltipbar.getMeasuredHeight();
		m_contentView.addView(tooltipbar);
		m_popupTooltip = tooltipbar;
		return true;
	}

	public boolean handleMessage(Message msg) {
		// Once the activity is finishing, no dialog is shown or removed and false is returned.
		if (isFinishing()) return false;
		// non-negative shows the dialog, negative removes it
		if (msg.what >= 0){
			// For example, a what of 2 shows SYNDICATION_NORESULTS, and a what of -2 removes that
			// same dialog.
			showDialog(msg.what);
		}else{
			removeDialog(-msg.what);
		}
		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int arg) {
		// Any id not listed here returns null.
		switch (arg) {
		case SYNDICATION_DIALOG:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.coupon_syndication));
			dialog.setOnCancelListener(this);
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			return dialog;
		case SYNDICATION_NORESULTS:
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setMessage(getString(R.string.coupon_syndication_error));
			// A null listener means OK only dismisses this dialog, while the out-of-memory OK
			// below also finishes the activity.
			ad.setNeutralButton("OK", (DialogInterface.OnClickListener)null);
			return ad.create();
		case NETWORKERROR_DIALOG:
			String sthtm = getString(R.string.serp_no_network);
			AlertDialog.Builder networkAD = new AlertDialog.Builder(this);
			networkAD.setMessage("Network Error: " + sthtm);
			networkAD.setNeutralButton("OK", (DialogInterface.OnClickListener)null);
			return networkAD.create();
		case OUTOFMEMORY_DIALOG:
			AlertDialog.Builder ad2 = new AlertDialog.Builder(this);
			ad2.setMessage(getString(R.string.coupon_outofmemory_error));
			ad2.setNeutralButton("OK", this);
			ad2.setOnCancelListener(this);
			return ad2.create();
		}
		return null;
	}

	/**
	 * This runs on whichever thread the Task is run on. SAVE_COUPON and START_ACTIVITY_DELAYED are
	 * queued on the executor, and START_ACTIVITY is posted to the UI thread.
	 */
	public void runTask(int action, Bundle data) {
		switch (action) {
		case UPDATE_CONTENT_VIEW:
			// An offset of 0 marks a first page, so the list is invalidated instead of merely told
			// that it changed.
			boolean invalidate = data.getInt("offset") == 0;
			updateContentView(invalidate, (m_coupons != null && m_coupons.size() < m_totalAvailable));
			break;
		case SHOW_TRYAGAIN: 
			showTryAgainButton();
			break;
		case SAVE_COUPON:
			try {
				String couponStr = data.getString("coupon");
				JSONObject json = new JSONObject(couponStr);
				saveSavedCouponData(json);
			} catch (Exception e) {
				e.printStackTrace();
			} 
			
			// The flag is stored even when parsing or saving above threw, because the catch only
			// prints the error.
			RecordKeeper.getInstance().store("rate_me_positive_flag", true);
			break;
		case START_ACTIVITY:
			Intent intent = (Intent)data.getParcelable("intent");
			// getBoolean returns false when "clear" is absent, as it is for the dial intent.
			boolean clearTop = data.getBoolean("clear");
			if (clearTop) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case START_ACTIVITY_DELAYED:
			try{
				// The sleep happens on the executor thread. Because that thread is single,
				// launches queued back to back still start in order, each about 50 ms after the
				// one before.
				Thread.sleep(50);
				}
			catch(Exception ex){}
			runOnUiThread(new Task(START_ACTIVITY, data, this));
			break;
		}
	}
	
	public boolean areAllItemsEnabled() {
		return true;
	}

	public boolean isEnabled(int position) {
		return true;
	}

	public int getCount() {
		// One extra row comes first for purchased deals. Example: 3 coupons give a count of 4, and
		// an empty or null list gives 1.
		return m_couponsUI != null ? m_couponsUI.size()+1 : 1;
	}

	public Object getItem(int position) {
		if (position == 0) return null;
		// Positions are shifted by one for that first row: position 1 maps to coupon index 0.
		return m_couponsUI != null ? m_couponsUI.get(position-1) : null;
	}

	public long getItemId(int position) {
		// Every row reports id 0, which matches hasStableIds returning false.
		return 0;
	}

	public int getViewTypeCount() {
		return 2;
	}

	public int getItemViewType(int position) {
		return position == 0 ? ITEM_TYPE_MYPURCHASEDDEALS : ITEM_TYPE_DOTD;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			// The purchased-deals row is inflated fresh on every call; only coupon rows reuse
			// convertView, and getItemViewType keeps the two kinds apart.
			convertView = getLayoutInflater().inflate(R.layout.dotd_mypurchaseddeals, null);
			convertView.setId(LOCAL_VIEW_ID_MYPURCHASEDDEALS);
			convertView.setOnClickListener(this);
		}else {
			if (convertView == null) convertView = getLayoutInflater().inflate(R.layout.coupongroupdotd, null);
			DotdCoupon data = (DotdCoupon)getItem(position);
			if (data != null) {
				// Only the first coupon row (position 1) gets the large image and the wider image
				// view.
				setCouponView(convertView, data, (position == 1 ? true : false));
			}
		}
		return convertView;
	}
	
	private void setCouponView(View v, DotdCoupon data, boolean isLarge) {
		String name = data.title;
		TextView tv = (TextView)v.findViewById(R.id.coupon_dotd_name);
		// A null title leaves the text empty; otherwise the title is shown.
		if (data.title != null) {
			tv.setText((name != null) ? name : data.title);
		}else{
			tv.setText("");
		}
		Bitmap bmp;
		if (isLarge){
			bmp = data.getImageLarge();
		}else{
			bmp = data.getImage();
		}
		ImageView iv = (ImageView)v.findViewById(R.id.coupon_dotd_image);
		ViewGroup.LayoutParams layoutParameter = iv.getLayoutParams();
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		float density = outMetrics.density;
		// The width is in pixels from density-independent sizes. At density 1.5, a large image is
		// 120*1.5=180 px wide and a small one 60*1.5=90 px.
		int finalWidth = (int)(isLarge == true? (120 * density): (60 * density));
		layoutParameter.width = finalWidth;
		layoutParameter.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		iv.setLayoutParams(layoutParameter);
		if (bmp != null) {
			iv.setImageBitmap(bmp);
		}else{
			Resources res = getResources();
			// When the coupon has no bitmap yet, a default drawable is decoded on every bind.
			Bitmap bmDefault = BitmapFactory.decodeResource(res, R.drawable.icn_list_dotd);
			iv.setImageBitmap(bmDefault);
		}
		
		long elapsedTimeInMillis;
		int iDaysLeft;
		Date expirationDate = data.getExpirationDate();
		if (expirationDate != null){
			// The value holds seconds, not days: the milliseconds until expiry divided by 1000.
			// Expiry two hours ahead gives 7,200,000 ms, so 7200 is passed to formatDuration. A
			// past expiry gives a negative number.
			iDaysLeft = (int)((elapsedTimeInMillis = expirationDate.getTime() - System.currentTimeMillis()) / 1000L);
			String formattedExpirationTimeString = Utilities.formatDuration(iDaysLeft);
			tv = (TextView)v.findViewById(R.id.coupon_dotd_time);
			tv.setText("Time Left: "+formattedExpirationTimeString);
		}else{
			tv = (TextView)v.findViewById(R.id.coupon_dotd_time);
			tv.setText("");
		}
		v.requestLayout();
		// The id, tag and listener are set on every bind because recycled row views may have
		// carried another coupon.
		v.setId(LOCAL_VIEW_ID_COUPONGROUP);
		v.setTag(data);
		v.setOnClickListener(this);
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isEmpty() {
		return m_couponsUI == null || m_couponsUI.isEmpty();
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		m_dataSetObserver = observer;
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Clears the observer whatever observer is passed, since only one is kept.
		m_dataSetObserver = null;
	}
	
	private void executeSyndicationRequest(YPLocation location, int offset, int count) {
		// Dropping the list makes onTaskFinished start a new one instead of appending to the old
		// results.
		m_coupons = null;
		String locationText = location.getAddress();
		// "City, State" is used when both parts exist, e.g. "Springfield, IL"; otherwise the raw
		// address is used.
		if (location.getCity() != null && location.getState() != null){
			locationText = location.getCity() + ", " + location.getState();
		}
		Bundle bundle = new Bundle();
		bundle.putString("location",locationText);
		// The task reports back through onTaskFinished or onTaskError on this activity. Only the
		// location text is sent in the bundle.
		Tasks.execute(19, bundle, this);
		DotdSERPActivity.this.progressBar.show();
	}
	
	private void startEPLActivity() {
		Intent intent = new Intent(m_app.getHomeIntentAction());
		Bundle b = new Bundle();
		b.putParcelable("intent", intent);
		// FLAG_ACTIVITY_CLEAR_TOP is added in runTask, so if the home activity is already in the
		// task, the activities above it are closed.
		b.putBoolean("clear", true);
		m_executor.execute(new Task(START_ACTIVITY_DELAYED, b, this));
	}
	
	private void startHomerunMyDeals() {
		DotdLoggingWrapper.logMyPurchasedDealsClick(PAGENAME, ypcst);
		String myDealsURL = getString(R.string.my_purchased_deals_url);
		myDealsURL = DotdLaunchActivity.appendLocation(myDealsURL, YPApplication.getApplication().getYPLocation());
		// On SDK 7 and below the URL opens directly through an ACTION_VIEW intent. Newer versions
		// load it in DotdLaunchActivity through a delayed launch.
		if (Build.VERSION.SDK_INT <= 7) {
			Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse(myDealsURL));
			startActivity(localIntent);
		}else{
			Intent intent = new Intent(this, DotdLaunchActivity.class);
			intent.putExtra("url", myDealsURL);
			Bundle b = new Bundle();
			b.putParcelable("intent", intent);
			b.putBoolean("clear", false);
			m_executor.execute(new Task(START_ACTIVITY_DELAYED, b, this));
		}
	}
	
	private void startDOTDSignUp() {
		String url = getString(R.string.dotd_signup_url);
		if (Build.VERSION.SDK_INT <= 7) {
			Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
			startActivity(localIntent);
		}else{
			Intent intent = new Intent(this, DotdLaunchActivity.class);
			intent.putExtra("url", url);
			Bundle b = new Bundle();
			b.putParcelable("intent", intent);
			b.putBoolean("clear", false);
			m_executor.execute(new Task(START_ACTIVITY_DELAYED, b, this));
		}
	}
	
	
	private void startDotdDetailsPage(DotdCoupon data) {
		DotdLoggingWrapper.logDotdClick(PAGENAME, data, ypcst);	
		
		// The coupon's showUrl gets the application's current location appended before it is
		// opened.
		String myDealsURL = DotdLaunchActivity.appendLocation(data.showUrl, YPApplication.getApplication().getYPLocation());
		
		if (Build.VERSION.SDK_INT <= 7) {
			Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse(myDealsURL));
			startActivity(localIntent);
		}else{
			Intent intent = new Intent(this, DotdLaunchActivity.class);
			intent.putExtra("url", myDealsURL);
			Bundle b = new Bundle();
			b.putParcelable("intent", intent);
			b.putBoolean("clear", false);
			m_executor.execute(new Task(START_ACTIVITY_DELAYED, b, this));
		}
	}

	private void startPhonecallActivity(String phone) {
		// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:"+phone));
		Bundle b = new Bundle();
		b.putParcelable("intent", intent);
		m_executor.execute(new Task(START_ACTIVITY_DELAYED, b, this));
	}

	private void startInfoActivity(JSONObject data) throws JSONException {
		// getString throws a JSONException when "listing_id" is missing, which stops the launch
		// before anything is queued. onClick catches it.
		String listingId = data.getString("listing_id");
		Intent intent = new Intent(this, MIPActivity.class);
		intent.putExtra("type", 0);
		intent.putExtra("data", data.toString());
		Bundle b = new Bundle();
		b.putParcelable("intent", intent);
		b.putBoolean("clear", false);
		m_executor.execute(new Task(START_ACTIVITY_DELAYED, b, this));
		
	}
	
	private void saveBusinessCoupons(View v, DotdCoupon data) throws JSONException {
		Bundle b = new Bundle();
		// The coupon JSON goes into the Bundle as a string; runTask parses it back on the executor
		// thread.
		b.putString("coupon", data.json.toString());
		m_executor.execute(new Task(SAVE_COUPON, b, this));
			
		try {
			Button button = (Button)v;
			// The button is disabled at once, before the queued save has run. The cast is guarded
			// in case the clicked view is not a Button.
			button.setEnabled(false);
			button.setText("Saved");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Dragging the list closes the tooltip, because the tooltip is placed at a fixed offset
		// and would no longer line up with its item.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
			closeOptionsListItem();
	}

	private void log(int type, String extra) {
		log(type, extra, null);
	}

	/**
	 * Each case builds its own tracking values and sends them through the application's logger.
	 * Several cases also report a link click or page request through ypcst. Types with no case are
	 * ignored.
	 */
	private void log(int type, String extra, String impressionData) {		
		switch (type) {
			case LOG_VIEW_ENTER_SERP: { // view load
				Map<String,String> trackData = new HashMap<String,String>();
				trackData.put("pageName", PAGENAME);
		        trackData.put("eVar17", PAGENAME);
		        m_app.getOmniLogger().track(trackData);
		        // The request id is cleared before the page request so the entry view is reported
		        // as a new request.
		        ypcst.setRequestId(null);
				ypcst.sendRequest(PAGEID);
				
				break;
			}
			case LOG_VIEW_RETURN : {
				Map<String,String> trackData = new HashMap<String,String>();
				trackData.put("pageName", PAGENAME);
		        trackData.put("eVar17", PAGENAME);
		        m_app.getOmniLogger().track(trackData);
				
				break;
			}
			case LOG_COUPONSEARCH_CLICK_LOCATION: { // location
				Map<String,String> trackData = new HashMap<String,String>();
				trackData.put("prop6", "1532");
				trackData.put("prop8", PAGENAME);
				trackData.put("eVar6", "1532");
				trackData.put("eVar8", PAGENAME);
				m_app.getOmniLogger().track(trackData);
				ypcst.sendLinkClick("1532");
				break;
			}
			case LOG_COUPONSEARCH_CLICK_CATEGORY: { // click category
				Map<String,String> trackData = new HashMap<String,String>();
				trackData.put("prop6", "1627");
				trackData.put("prop8", "search_results_coupons_category_category");
				trackData.put("eVar6", "1627");
				trackData.put("eVar8", "search_results_coupons_category_category");
				m_app.getOmniLogger().track(trackData);
				// The same map is cleared and reused for a second tracking call that records the
				// category page view.
				trackData.clear();
				trackData.put("pageName", "search_results_coupons_category_category");
				trackData.put("prop8",  "search_results_coupon");
				trackData.put("eVar8",  "search_results_coupon");
				m_app.getOmniLogger().track(trackData);
				ypcst.sendLinkClick("1627");
				break;
			}
			case LOG_COUPONSEARCH_CLICK_ITEM_COUPON:
			case LOG_COUPONSEARCH_CLICK_VIEWMORE: { // click item, view more
				Map<String,String> trackData = new HashMap<String,String>();
				trackData.put("prop6", "132");
				trackData.put("prop8", "search_results_coupons_category");
				trackData.put("eVar6", "132");
				trackData.put("eVar8", "search_results_coupons_category");
				m_app.getOmniLogger().track(trackData);
				ypcst.sendLinkClick("132");
				break;
			}
			case LOG_COUPONSEARCH_LONGCLICK_ITEM: { // view popup menu
				Map<String,String> trackData = new HashMap<String,String>();
				trackData.put("prop6", "1632");
				trackData.put("prop8", "search_results_coupons_category");
				trackData.put("eVar6", "1632");
				trackData.put("eVar8", "search_results_coupons_category");
				m_app.getOmniLogger().track(trackData);
				ypcst.sendLinkClick("1632");
				break;
			}
			case LOG_COUPONSEARCH_LONGCLICK_CLICK_CALL: { // call
				Map<String,String> trackData = new HashMap<String,String>();
				trackData.put("prop6", "82");
				trackData.put("prop8", "search_results_coupons_category");
				trackData.put("eVar6", "82");
				trackData.put("eVar8", "search_results_coupons_category");
				m_app.getOmniLogger().track(trackData);
				break;
			} 
			case LOG_COUPONSEARCH_LONGCLICK_CLICK_MAP: { // map
				// This case uses the logger's key/value pair array form instead of a Map.
				String[][] trackData = {
				{ "prop6",  "13" },
				{ "prop8",  "search_results_coupons_category" },
				{ "eVar6",  "13" },
				{ "eVar8",  "search_results_coupons_category" }
				};
				m_app.getOmniLogger().track(trackData);
				break;
			}
			case LOG_COUPONSEARCH_LONGCLICK_CLICK_INFO: { // info
				Map<String,String> trackData = new HashMap<String,String>();
				trackData.put("prop6", "7");
				trackData.put("prop8", "search_results_coupons_category");
				trackData.put("eVar6", "7");
				trackData.put("eVar8", "search_results_coupons_category");
				m_app.getOmniLogger().track(trackData);
				break;
			}
			case LOG_COUPONSEARCH_LONGCLICK_CLICK_SAVE: { // save
				Map<String,String> trackData = new HashMap<String,String>();
				trackData.put("prop6", "1623");
				trackData.put("prop8", "search_results_coupons_category");
				trackData.put("eVar6", "1623");
				trackData.put("eVar8", "search_results_coupons_category");
				m_app.getOmniLogger().track(trackData);
				break;
			}
			case LOG_COUPONSEARCH_CLICK_MYSTUFF: { // mystuff
				Map<String,String> trackData = new HashMap<String,String>();
				trackData.put("prop6", "1585");
				trackData.put("prop8", "search_results_coupons_category");
				trackData.put("eVar6", "1585");
				trackData.put("eVar8", "search_results_coupons_category");
				m_app.getOmniLogger().track(trackData);
				ypcst.sendLinkClick("1585");
				break;
			}
			case LOG_COUPONSEARCH_CLICK_SEARCHBAR: { // search bar
				Map<String,String> trackData = new HashMap<String,String>();
				trackData.put("prop6", "1796");
				trackData.put("prop8", "search_results_coupons_category");
				trackData.put("eVar6", "1796");
				trackData.put("eVar8", "search_results_coupons_category");
				m_app.getOmniLogger().track(trackData);
				ypcst.sendLinkClick("1796");
				
				break;
			}
		}
	}
	
	private void logImpressionData(JSONObject list) throws JSONException {
		JSONObject json = list.getJSONObject("impression_data");		
	}

	private void openShareMenu() {
	}

	@Override
	public void onLocationObtained(YPLocation location) {
		// A null location is ignored. Otherwise the location is stored, but the fetch uses the
		// application's current location.
		if(location != null) {
			m_searchLocation = location;
			String addressText = m_searchLocation.getAddress();
			YPLocation m_YPLocation = YPApplication.getApplication().getYPLocation();
			m_searchOffset = 0;
			executeSyndicationRequest(m_YPLocation, 0, SEARCH_LIMIT);
		} 
	}

	public void onHTTPresponse(SyndicationResponse response, int request_id) {
	}

	@Override
	public void onTaskFinished(int taskID, Bundle returnedParcel) {
		
		// Results that arrive while the activity is finishing are dropped without touching the
		// views.
		if(!isFinishing()){
			String originalTaskResult = returnedParcel.getString("response");
			DotdSERPActivity.this.progressBar.dismiss();
			// After executeSyndicationRequest the list is null, so each new result gets a fresh
			// list.
			if (m_coupons == null)
				m_coupons = new ArrayList<DotdCoupon>(16);
			try{
				// A JSONException from a bad response or a missing "deals" array is swallowed.
				// Coupons parsed before the error stay in the list.
				JSONObject jsonDotd = new JSONObject(originalTaskResult);
				if (jsonDotd!=null){
					JSONArray deals = jsonDotd.getJSONArray("deals");
				 for (int i=0 ; i<deals.length() ; i++){
					    JSONObject json = deals.getJSONObject(i);
					    DotdCoupon data = DotdCoupon.createFromHomerun(json);
						// Image loading starts for each coupon, with the observer passed along so
						// rows can redraw once an image arrives.
						DotdImageFetcher.getInstance().fetchImage(data, m_dataSetObserver);
						m_coupons.add(data);
					}
				}
			}catch(JSONException ex){}
			// The "hh" and "aa" pattern letters give a 12-hour clock followed by an AM/PM marker.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm aa");
		    lastUpdated = formatter.format(new Date());
			m_totalAvailable = 0;
			// An empty result clears the previously shown coupons and shows the no-results message.
			updateContentView(true, (m_coupons != null && m_coupons.size() < m_totalAvailable));
			// The no-results dialog appears whenever the list ends up empty, including when
			// parsing failed before the first deal.
			if (m_coupons.size() == 0) {
				showDialog(SYNDICATION_NORESULTS);
			}
		}
		
	}

	@Override
	public void onTaskError(int taskID, Bundle returnedParcel) {
		
	}
}
