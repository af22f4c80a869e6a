/*
 * Shows one business and a swipeable gallery of its coupons, built from the business JSON in the
 * launching Intent, and handles saving, redeeming and feedback for whichever coupon the gallery
 * has selected. The activity is itself the gallery's adapter source: getView and setupCoupon
 * render each entry of m_coupons, while m_savedCoupons and the static m_redeemedCouponIds decide
 * whether a coupon shows as saved or uses the redeemed layout. Click handlers log through log()
 * and then either open one of the numbered dialogs or queue a Task on a single-thread executor.
 * runTask switches on the task's code and reaches the UI through m_handler or runOnUiThread.
 * Dialog ids double as Handler message codes, with a negative code meaning remove, and
 * m_feedbackThanksDialogCounter lets the feedback task leave alone a thanks dialog the user
 * already cancelled.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.DataSetObserver;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import com.pelnonix.android.ypmobile.adapters.ActivityListAdapter;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.Task;
import com.pelnonix.android.ypmobile.util.TaskRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity serves as click, touch, key and editor listener, dialog cancel listener, adapter
 * Source for the gallery and TaskRunner for its own background tasks, so every callback lands in
 * the methods below and shares these fields.
 */
public class SingleBusinessCouponsActivity extends Activity
									 implements View.OnClickListener, View.OnTouchListener, ActivityListAdapter.Source,
									 			DialogInterface.OnCancelListener, TextView.OnEditorActionListener, TaskRunner, Handler.Callback, View.OnKeyListener {

	/**
	 * What codes for Tasks handled by runTask. They are a separate number space from the dialog
	 * ids below, so SAVE_COUPON and FEEDBACK_DIALOG both being 1 does not clash.
	 */
	private static final int SUBMIT_FEEDBACK = 0;
	private static final int SAVE_COUPON = 1;
	private static final int START_ACTIVITY = 2;
	private static final int START_ACTIVITY_DELAYED = 3;
	
	/**
	 * Dialog ids for showDialog and onCreateDialog. They are also sent as Handler message codes,
	 * so they must stay positive: handleMessage treats a negative code as a request to remove the
	 * dialog with the negated id.
	 */
	private static final int FEEDBACK_DIALOG = 1;
	private static final int FEEDBACK_THANKS_DIALOG = 2;
	private static final int FEEDBACK_REPORT_DIALOG = 3;
	private static final int REDEEM_DIALOG = 4;
	
	/**
	 * Created in onCreate and shut down in onDestroy. With a single thread, queued tasks run
	 * strictly in order, so a feedback task that sleeps about 3 seconds holds back any save or
	 * navigation task queued after it.
	 */
	private ExecutorService m_executor;
	/**
	 * Generation number for the thanks dialog. Each feedback task takes a snapshot of it, onCancel
	 * increments it, and the task removes the dialog only if the value is unchanged when it wakes.
	 */
	private int m_feedbackThanksDialogCounter;
	/**
	 * Created in onCreate with this activity as callback, so background tasks can show or remove
	 * dialogs through handleMessage on the UI thread.
	 */
	private Handler m_handler;
	
	/**
	 * Parsed from the Intent's business extra; its coupons array is the adapter data, indexed by
	 * gallery position.
	 */
	private JSONObject m_business;
	private JSONArray m_coupons;
	
	private Gallery m_gallery;
	/**
	 * Only one observer is kept. redeemCoupon calls onChanged on it so the gallery rebinds and
	 * picks the redeemed layout.
	 */
	private DataSetObserver m_dataSetObserver;
	/**
	 * Set in onPause and cleared in onResume, so logging can tell a return to this screen apart
	 * from its first display.
	 */
	private boolean m_hasPaused;
	
	/**
	 * Saved coupons of this business only. They are loaded once in onCreate and appended to by
	 * saveCoupon, and isCouponSaved scans them by id.
	 */
	private JSONArray m_savedCoupons;
	
	/**
	 * Static, so redeemed ids are shared by every instance of this activity in the process and
	 * outlive one screen. They are held only in memory, and the list stays null until the first
	 * redemption.
	 */
	private static List<String> m_redeemedCouponIds;

	/**
	 * Whether tapping redeem opens the confirmation dialog. The value is read from RecordKeeper
	 * with default true, and the dont-show-again button stores false under SHOW_REDEEM_DIALOG_KEY.
	 */
	private boolean m_showRedeemDialog;
	private static final String SHOW_REDEEM_DIALOG_KEY = "redeemdialogkey";
	
    /**
     * Keys for log(); each selects one switch case there. They share no meaning with the task or
     * dialog codes.
     */
    private static final int LOG_COUPONDETAILS_VIEW = 0;
    private static final int LOG_COUPONDETAILS_VIEW_RETURN = 1;
    private static final int LOG_COUPONDETAILS_CLICK_BUSINESS = 3;
    private static final int LOG_COUPONDETAILS_CLICK_PHONE = 4;
    private static final int LOG_COUPONDETAILS_CLICK_SAVE = 5;
    private static final int LOG_COUPONDETAILS_CLICK_REDEEM = 6;
    private static final int LOG_COUPONDETAILS_CLICK_FEEDBACK = 7;
    
    private static final int LOG_COUPONREDEEM_VIEW = 8;
    
	private static final int LOG_COUPONFEEDBACK_VIEW = 9;
	private static final int LOG_COUPONFEEDBACK_CLICK_YES = 10;
	private static final int LOG_COUPONFEEDBACK_CLICK_NO = 11;
	private static final int LOG_COUPONFEEDBACK_CLICK_CANCEL = 12;
	
	private static final int LOG_COUPONFEEDBACK_THANKS_VIEW = 13;
	
	/**
	 * Reads the business JSON, the start coupon index (default 0) and whether the business row is
	 * clickable, records the start coupon in history, then builds the view. Any failure, such as
	 * bad JSON, a missing coupons array or an index outside it, is only printed. The steps after
	 * it are skipped, so the executor, handler and content view may then be absent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Portrait is requested here and again in onResume, and released in onPause.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		try {
			Intent intent = getIntent();

			String business = intent.getStringExtra("business");
			boolean businessClickable = intent.getBooleanExtra("businessClickable", true);
			
			m_business = new JSONObject(business);
			m_coupons = m_business.getJSONArray("coupons");
			
			int couponIndex = intent.getIntExtra("couponIndex", 0);
			
			// History is written from copies inside saveToHistory, so the m_coupons entry shown in
			// the gallery is not changed.
			saveToHistory(m_business, m_coupons.getJSONObject(couponIndex));

			String businessId = m_business.getString("id");
			m_savedCoupons = loadSavedCouponData(businessId);
			
			m_showRedeemDialog = RecordKeeper.getInstance().getBoolean(SHOW_REDEEM_DIALOG_KEY, true);

			m_executor = Executors.newSingleThreadExecutor();
			m_handler = new Handler(this);
			
			// The content view is built last, after m_coupons and m_savedCoupons, which getView
			// and setupCoupon read, are already set.
			setContentView(createContentView(m_business, couponIndex, businessClickable));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The first resume logs a detail view with the business id. A resume after onPause logs a
	 * return view with an empty id instead.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		try {
			if (m_hasPaused) {
				log(LOG_COUPONDETAILS_VIEW_RETURN,"");
				m_hasPaused = false;
			} else {
				String businessId = m_business.getString("id");
				log(LOG_COUPONDETAILS_VIEW,businessId);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		// While paused, this activity no longer holds the portrait request; onResume sets it
		// again.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		m_hasPaused = true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// shutdownNow interrupts a running task and drops the ones still queued. A feedback task
		// interrupted in its sleep prints the exception and goes on to its counter check.
		if (m_executor != null) {
			m_executor.shutdownNow();
			m_executor = null;
		}
	}
	
	/**
	 * The search key opens SearchActivity for a result instead of the default handling, and
	 * onActivityResult acts on what it returns.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			startSearchActivity();
			handled = true;
		}
		else {
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}
	
	
	/**
	 * Returns the saved coupons whose nested business.id equals businessId, read from the
	 * favorites group 2 that saveSavedCouponData writes to. The result is an empty array when
	 * nothing is stored. A stored entry without a business id throws a JSONException, which
	 * reaches onCreate.
	 */
	private JSONArray loadSavedCouponData(String businessId) throws JSONException {
		JSONObject savedCouponData = RecordKeeper.getInstance().getFavorites(2);
		
		JSONArray savedCoupons = new JSONArray();
		if (savedCouponData != null) {
			JSONArray allCoupons = savedCouponData.getJSONArray("businesses");
			int count = allCoupons.length();
			for (int i = 0; i < count; ++i) {
				JSONObject coupon = allCoupons.getJSONObject(i);
				String savedBusinessId = coupon.getJSONObject("business").getString("id");
				if (businessId.equals(savedBusinessId)) {
					savedCoupons.put(coupon);
				}
			}
		}
		
		return savedCoupons;
	}
	
	/**
	 * Changes the given coupon by attaching the business and a type marker before storing it.
	 * runTask passes freshly parsed copies, so the gallery's objects are untouched.
	 */
	private void saveSavedCouponData(JSONObject business, JSONObject coupon) throws JSONException {
		coupon.put("business", business);	
		coupon.put("ypobjectType", "deal");	// Used by Coupon Wallet
		
		RecordKeeper.getInstance().storeFavorites(coupon, 2);
	}
	
	private void saveToHistory(JSONObject business, JSONObject coupon) {
		try {
			// The round trip through toString makes deep copies, so adding the business key does
			// not modify m_business or the m_coupons entry the gallery renders.
			business = new JSONObject(business.toString());
			coupon = new JSONObject(coupon.toString());
			coupon.put("business", business);
			coupon.put("ypobjectType", "deal");	// Used by Coupon Wallet
			
			RecordKeeper.getInstance().storeHistory(coupon);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Inflates the screen and fills its three parts. The header and business item read the
	 * business JSON, and the gallery reads m_coupons through the adapter.
	 */
	private View createContentView(JSONObject business, int couponIndex, boolean businessClickable) {
		View contentView = getLayoutInflater().inflate(R.layout.singlebusiness, null);
		
		View headerBar = contentView.findViewById(R.id.headerbar);
		View businessInfoArea = contentView.findViewById(R.id.businessitem);
		View couponGallery = contentView.findViewById(R.id.coupongallery);
		
		setupHeaderBar(headerBar, business);
		setupBusinessItem(businessInfoArea, business, businessClickable);
		setupCouponGallery(couponGallery, couponIndex);
		
		return contentView;
	}

	private void setupHeaderBar(View headerBar, JSONObject business) {
		View icon = headerBar.findViewById(R.id.couponheader_icon);
		
		// Tapping the header icon goes to onClick's couponheader_icon case, which opens
		// EPLActivity.
		icon.setOnClickListener(this);
		
		String title = jsonOptString(business, "name");
		if (title != null) {
			View v = headerBar.findViewById(R.id.couponheader_title);
			((TextView)v).setText(title);
		}
	}
	
	/**
	 * Fills each field only when the JSON has it, so a missing value leaves the layout's default.
	 * The -1 fallbacks mark absent numbers.
	 */
	private void setupBusinessItem(View businessInfoArea, JSONObject business, boolean businessClickable) {
		String businessName = jsonOptString(business, "name");
		String address = jsonOptString(business, "address");
		String city = jsonOptString(business, "city");
		String state = jsonOptString(business, "state");
		String phoneNumber = jsonOptString(business, "phone");
		String zip = jsonOptString(business, "zip");
		
		double distance = business.optDouble("distance", -1);
		double rating = business.optDouble("average_rating", -1);
		int ratingCount = business.optInt("rating_count", -1);
		
		// set the businesses name
		if (businessName != null) {
			View v = businessInfoArea.findViewById(R.id.businessitem_name);
			((TextView)v).setText(businessName);
		}
		
		// set the businesses address field
		if ((address != null) || (city != null) || (state != null) || (zip != null)) {
			// formatLocation joins only the parts that are present.
			String locationText = formatLocation(address, city, state, zip);
			View v = businessInfoArea.findViewById(R.id.businessitem_location);
			((TextView)v).setText(locationText);
		}
		
		// set the businesses distance field
		if (distance != -1) {
			String distanceText = formatDistance(distance);
			View v = businessInfoArea.findViewById(R.id.businessitem_distance);
			((TextView)v).setText(distanceText);
		}
		
		// set the business rating
		if (rating > 0) {
			int ratingDrawable = mapRatingToResource(rating);
			View v = businessInfoArea.findViewById(R.id.businessitem_rating);
			((ImageView)v).setImageResource(ratingDrawable);
		}
		
		// set the businesses review text
		if (ratingCount > 0) {
			String reviewText = formatReviewText(ratingCount);
			View v = businessInfoArea.findViewById(R.id.businessitem_reviews);
			((TextView)v).setText(reviewText);
		}
		
		// set up the phone button
		if (phoneNumber != null) {
			String phoneButtonText = formatPhoneNumber(phoneNumber);
			View v = businessInfoArea.findViewById(R.id.phonecallbutton);
			((TextView)v).setText(phoneButtonText);
			
			// Attach JSONObject to button
			v.setTag(business);
			v.setOnClickListener(this);
		}
		
		// Zip is not part of this check, so a zip alone does not keep the location row visible.
		if ((address == null) && (city == null) && (state == null)) {
			View v = businessInfoArea.findViewById(R.id.businessitem_location);
			v.setVisibility(View.GONE);
		}
		
		// The combined rating and review row is hidden only when both values are absent.
		if ((rating <= 0) && (ratingCount <= 0)) {
			View v = businessInfoArea.findViewById(R.id.businessitem_ratingreviews);
			v.setVisibility(View.GONE);
		}
		
		// A clickable business item opens MIPActivity through onClick. Otherwise its chevron is
		// hidden and no listener is set.
		if (businessClickable) {
			// Attach JSONObject to businessInfoArea
			businessInfoArea.setTag(business);
			businessInfoArea.setOnClickListener(this);
		}
		else {
			View v = businessInfoArea.findViewById(R.id.businessitem_chevron);
			v.setVisibility(View.GONE);
		}
	}
	
	private void setupCouponGallery(View couponGallery, int couponIndex) {
		Gallery coupongallery = (Gallery)couponGallery;
		// The adapter gets this activity as its Source, so the adapter methods below (getCount,
		// getItem, getView and the rest) answer from m_coupons.
		coupongallery.setAdapter(new ActivityListAdapter(this));
		// Selects the coupon chosen in the launching screen. m_gallery is kept because every
		// coupon button acts on its selected item.
		coupongallery.setSelection(couponIndex, true);
		
		m_gallery = coupongallery;
	}
	
	
	//
	// miscellaneous helper functions
	//
	
	private String jsonOptString(JSONObject jsonObject, String name) {
		// Returns null for a missing key or a JSON null, otherwise the value as text. optString
		// turns a non-string value, such as a number, into its string form.
		String value;
		
		if (jsonObject.isNull(name)) {
			value = null;
		}
		else {
			value = jsonObject.optString(name, null);
		}
		
		return value;
	}
	
	
	/**
	 * Joins the present parts with commas, with a space before the zip, and adds no separator when
	 * nothing comes before. With all four present, A, C, S and Z give "A, C, S Z"; with only city
	 * and zip the result is "C Z".
	 */
	private String formatLocation(String address, String city, String state, String zip) {
		StringBuilder sb = new StringBuilder();
		
		if (address != null) {
			sb.append(address);
		}
		if (city != null) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(city);
		}
		if (state != null) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(state);
		}
		if (zip != null) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(zip);
		}
		
		return sb.toString();
	}

	
	/**
	 * Rounds down to the nearest half star. For example, 3.7 is at least 3.5 but below 4.0, so it
	 * maps to star35. Values of 5 and above map to star5, and negatives to star_null.
	 * setupBusinessItem only calls this with ratings above 0.
	 */
	private int mapRatingToResource(double rating) {
		int resource;
		
		if (rating >= 5.0) resource = R.drawable.star5;
		else if (rating >= 4.5) resource = R.drawable.star45;
		else if (rating >= 4.0) resource = R.drawable.star4;
		else if (rating >= 3.5) resource = R.drawable.star35;
		else if (rating >= 3.0) resource = R.drawable.star3;
		else if (rating >= 2.5) resource = R.drawable.star25;
		else if (rating >= 2.0) resource = R.drawable.star2;
		else if (rating >= 1.5) resource = R.drawable.star15;
		else if (rating >= 1.0) resource = R.drawable.star1;
		else if (rating >= 0.5) resource = R.drawable.star05;
		else if (rating >= 0.0) resource = R.drawable.star0;
		else resource = R.drawable.star_null; 
		
		return resource;
	}
	
	/**
	 * Adds a leading space and a plural suffix unless the count is 1. A count of 1 gives " (1
	 * Review)"; 12 gives " (12 Reviews)".
	 */
	private String formatReviewText(int ratingCount) {
		StringBuilder sb = new StringBuilder();
		sb.append(" (");
		sb.append(ratingCount);
		sb.append(" Review");
		if (ratingCount != 1) {
			sb.append("s");
		}
		sb.append(")");
		
		return sb.toString();
	}
	
	
	/**
	 * A 10-digit string such as 1234567890 becomes (123) 456-7890, and a 7-digit string becomes
	 * 123-4567. Any other length, including a number that already contains punctuation, is
	 * returned unchanged.
	 */
	private String formatPhoneNumber(String phoneNumber) {
		StringBuilder sb = new StringBuilder();
		
		if (phoneNumber.length() == 10) {
			sb.append("(");
			sb.append(phoneNumber, 0, 3);
			sb.append(") ");
			sb.append(phoneNumber, 3, 6);
			sb.append("-");
			sb.append(phoneNumber, 6, 10);
		}
		else if (phoneNumber.length() == 7) {
			sb.append(phoneNumber, 0, 3);
			sb.append("-");
			sb.append(phoneNumber, 3, 7);
		}
		else {
			// unknown format, don't touch it
			return phoneNumber;
		}
		
		return sb.toString();
	}
	
	
	private String formatDistance(double distance) {
		// Rounds to two decimals by scaling, adding 0.5 and truncating. For example, 2.346 becomes
		// 234.6 + 0.5 = 235.1, then 235, then "2.35 mi". Java double formatting drops trailing
		// zeros, so 2.5 prints as "2.5 mi".
		int roundedDistance = (int)((distance * 100) + 0.5);
		return (roundedDistance / 100.0) + " mi";
	}
	
	
	/**
	 * Looks the id up in the static redeemed list, and returns false while nothing has been
	 * redeemed.
	 */
	private boolean isCouponRedeemed(String couponId) {
		boolean result;
		if ((m_redeemedCouponIds != null) && !m_redeemedCouponIds.isEmpty()) {
			result = m_redeemedCouponIds.contains(couponId);
		}
		else {
			result = false;
		}
		
		return result;
	}

	
	/**
	 * Scans m_savedCoupons by id and stops at the first match. It throws if this coupon or any
	 * saved entry lacks an id.
	 */
	private boolean isCouponSaved(JSONObject coupon) throws JSONException {
		String couponId = coupon.getString("id");
		
		int savedCount = m_savedCoupons.length();
		boolean isSaved = false;
		for (int i = 0; i < savedCount; ++i) {
			JSONObject savedCoupon = m_savedCoupons.getJSONObject(i);
			String savedCouponId = savedCoupon.getString("id");
			if (couponId.equals(savedCouponId)) {
				isSaved = true;
				break;
			}
		}
		
		return isSaved;
	}
	
	
	
	//
	// event handlers
	//
	
	
	public void onClick(View view) {
		// Routes by view id. Business rows read their JSON from the view tag, while coupon buttons
		// act on the gallery's selected coupon rather than a tag. Any exception, such as a missing
		// impression_id, is printed and the click does nothing further.
		try {
			Object tag = view.getTag();
			
			switch (view.getId()) {
				// business summary section
				case R.id.phonecallbutton: {
					JSONObject business = (JSONObject)tag;
					String businessId = business.getString("id");
					String impressionId = business.getString("impression_id");
					
					// Log stats
					log(LOG_COUPONDETAILS_CLICK_PHONE,businessId,impressionId);
					
					String phoneNumber = business.getString("phone");
					startPhonecallActivity(phoneNumber);
					break;
				}
				case R.id.businessitem: {
					JSONObject business = (JSONObject)tag;
					String businessId = business.getString("id");
					String impressionId = business.getString("impression_id");
					
					// Log stats
					log(LOG_COUPONDETAILS_CLICK_BUSINESS,businessId,impressionId);
					
					startBusinessItemActivity(business);
					break;
				}

				// coupon actions
				case R.id.redeembutton: {
					// The selected item is the JSONObject that getItem returns for the gallery's
					// current position.
					JSONObject coupon = (JSONObject)m_gallery.getSelectedItem();
					String couponId = coupon.getString("id");
					String impressionId = m_business.getString("impression_id");
					
					// Log stats
					log(LOG_COUPONDETAILS_CLICK_REDEEM,couponId,impressionId);
					
					// With the dialog turned off, the coupon is redeemed straight away.
					if (m_showRedeemDialog) {
						showDialog(REDEEM_DIALOG);
					} else {
						redeemCoupon(coupon);
					}
					
					break;
				}
				case R.id.feedbackbutton: {
					JSONObject coupon = (JSONObject)m_gallery.getSelectedItem();
					String couponId = coupon.getString("id");
					String impressionId = m_business.getString("impression_id");
					
					// Log stats
					log(LOG_COUPONDETAILS_CLICK_FEEDBACK,couponId,impressionId);
					
					// The feedback view is logged after showDialog, with the coupon id only.
					showDialog(FEEDBACK_DIALOG);

					// Log stats
					log(LOG_COUPONFEEDBACK_VIEW,couponId);
					
					break;
				}
				case R.id.savebutton: {
					JSONObject coupon = (JSONObject)m_gallery.getSelectedItem();
					String impressionId = m_business.getString("impression_id");
					String couponId = coupon.getString("id");
					
					// Log stats
					log(LOG_COUPONDETAILS_CLICK_SAVE,couponId,impressionId);
					
					// The button itself is passed so saveCoupon can disable it and relabel it
					// Saved.
					saveCoupon(view, coupon);
					break;
				}
				
				// coupon redemption dialog
				case R.id.redeem_dontshowagain:
				{
					// These three cases have no break between them. Dont-show-again stores the
					// setting, falls into redeem_ok to redeem the selected coupon, and then into
					// redeem_cancel to close the dialog. OK redeems and closes; cancel only
					// closes.
					RecordKeeper store =  RecordKeeper.getInstance();
					m_showRedeemDialog = false;
					store.store(SHOW_REDEEM_DIALOG_KEY, m_showRedeemDialog);
				}
				case R.id.redeem_ok:
				{
					JSONObject coupon = (JSONObject)m_gallery.getSelectedItem();
					redeemCoupon(coupon);
				}
				case R.id.redeem_cancel:
				{
					dismissDialog(REDEEM_DIALOG);
					break;
				}
				
				// feedback dialog
				case R.id.feedback_worked: {
					// Closes the choice dialog, then queues SUBMIT_FEEDBACK with the current
					// counter so the task can later tell whether the thanks dialog was cancelled.
					String couponId = ((JSONObject)m_gallery.getSelectedItem()).getString("id");
					String impressionId = m_business.getString("impression_id");
					
					// Log stats
					log(LOG_COUPONFEEDBACK_CLICK_YES,couponId,impressionId);
					
					// dismiss the feedback dialog
					dismissDialog(FEEDBACK_DIALOG);

					// send feedback
					Bundle extras = new Bundle();
					extras.putInt("counter", m_feedbackThanksDialogCounter);
					extras.putString("couponId", couponId);
					Task task = new Task(SUBMIT_FEEDBACK, extras, this);
					m_executor.execute(task);
					break;
				}
				// Choosing failed leads to the report dialog, whose text is sent by submitReport.
				case R.id.feedback_failed: {
					String couponId = ((JSONObject)m_gallery.getSelectedItem()).getString("id");
					String impressionId = m_business.getString("impression_id");
					
					// Log stats
					log(LOG_COUPONFEEDBACK_CLICK_NO,couponId,impressionId);
					
					// dismiss the feedback dialog
					dismissDialog(FEEDBACK_DIALOG);

					// present the report dialog
					showDialog(FEEDBACK_REPORT_DIALOG);
					break;
				}
				case R.id.feedback_cancel: {
					String couponId = ((JSONObject)m_gallery.getSelectedItem()).getString("id");
					String impressionId = m_business.getString("impression_id");
					
					// Log stats
					log(LOG_COUPONFEEDBACK_CLICK_CANCEL,couponId,impressionId);
					
					dismissDialog(FEEDBACK_DIALOG);
					break;
				}

				// report dialog
				case R.id.report_cancel: {
					// Uses the same cancel log key as the feedback dialog's cancel button.
					String couponId = ((JSONObject)m_gallery.getSelectedItem()).getString("id");
					String impressionId = m_business.getString("impression_id");
					
					// Log stats
					log(LOG_COUPONFEEDBACK_CLICK_CANCEL,couponId,impressionId);
					
					dismissDialog(FEEDBACK_REPORT_DIALOG);
					break;
				}
				
				case R.id.couponheader_icon: {
					startEPLActivity();
					break;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Touches on a coupon's description window go first to that view, then to the gallery with
	 * coordinates switched to raw screen positions, so a swipe over the description also moves the
	 * gallery. It returns true for every view, so every touch passed here counts as consumed.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		switch (view.getId()) {
			case R.id.coupon_description_window:
				view.onTouchEvent(event);
				event.setLocation(event.getRawX(), event.getRawY());
				m_gallery.onTouchEvent(event);
				break;
		}
		
		return true;
	}
	

	/**
	 * Runs a queued Task by its code. SUBMIT_FEEDBACK, SAVE_COUPON and START_ACTIVITY_DELAYED are
	 * queued on the executor. START_ACTIVITY is posted to the UI thread by START_ACTIVITY_DELAYED.
	 */
	public void runTask(int what, Bundle extras) {
		switch (what) {
			case SUBMIT_FEEDBACK: {
				// send a message to display the thanks dialog
				m_handler.sendEmptyMessage(FEEDBACK_THANKS_DIALOG);
				
				String couponId = extras.getString("couponId");
				log(LOG_COUPONFEEDBACK_THANKS_VIEW, couponId);
				
				// time the request for minimum duration (3 seconds)
				long beginTime = System.currentTimeMillis();

				// pause for minimum duration
				try {
					// The two time readings are taken back to back, so delay is close to the full
					// 3000 ms and the thanks dialog stays up for about 3 seconds.
					long endTime = System.currentTimeMillis();
					long delay = 3000L - (endTime - beginTime);
					if (delay > 0) {
						Thread.sleep(delay);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}

				// check counter to see if dialog was canceled
				int counter = extras.getInt("counter");
				// The counter was captured when the task was queued. If onCancel has run since,
				// the values differ and the dialog is left alone. Otherwise
				// -FEEDBACK_THANKS_DIALOG tells handleMessage to remove it.
				if (counter == m_feedbackThanksDialogCounter) {
					// dismiss the thanks dialog
					m_handler.sendEmptyMessage(-FEEDBACK_THANKS_DIALOG);
				}
				
				break;
			}
			case SAVE_COUPON: {
				try {
					// Parses fresh copies from the strings saveCoupon put in the extras, so the
					// stored coupon is a separate object from the gallery's.
					String businessJSON = extras.getString("business");
					String couponJSON = extras.getString("coupon");
					
					JSONObject business = new JSONObject(businessJSON);
					JSONObject coupon = new JSONObject(couponJSON);
					
					saveSavedCouponData(business, coupon);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				
				break;
			}
			case START_ACTIVITY: {
				String id = extras.getString("id");
				Intent intent = extras.getParcelable("intent");
				boolean clear = extras.getBoolean("clear");
				// With an id, the intent goes through YPM.manager.startChildActivity with the
				// clear flag passed along. Without one, as for the dial intent, it is started
				// directly.
				if (id != null) {
					YPM.manager.startChildActivity(id, intent, clear);
				}
				else {
					startActivity(intent);
				}
				
				break;
			}
			case START_ACTIVITY_DELAYED: {
				try {
					// Waits 50 ms on the executor thread, then passes the same extras to
					// START_ACTIVITY through runOnUiThread.
					Thread.sleep(50);
				}
				catch (Exception e) {
					// squelch
				}

				Task task = new Task(START_ACTIVITY, extras, this);
				runOnUiThread(task);
			
				break;
			}
		}
	
	}


	/**
	 * A positive code shows the dialog with that id. A negative code removes the dialog with the
	 * negated id, so onCreateDialog builds it afresh the next time it is shown.
	 */
	public boolean handleMessage(Message message) {
		if (message.what >= 0) {
			showDialog(message.what);
		}
		else {
			removeDialog(-message.what);
		}
		
		return true;
	}

	/**
	 * Builds each dialog once per id; showDialog reuses it until removeDialog is called. Every
	 * dialog has no title, is stretched to full width, and sends its buttons back to onClick.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
			case FEEDBACK_DIALOG: {
				dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.couponfeedbackdialog);
				
				View v = dialog.findViewById(R.id.feedback_worked);
				v.setOnClickListener(this);
				
				v = dialog.findViewById(R.id.feedback_failed);
				v.setOnClickListener(this);
				
				v = dialog.findViewById(R.id.feedback_cancel);
				v.setOnClickListener(this);
				
				dialog.getWindow().setLayout(
						android.view.WindowManager.LayoutParams.FILL_PARENT,
						android.view.WindowManager.LayoutParams.WRAP_CONTENT);
				
				break;
			}
			case FEEDBACK_THANKS_DIALOG: {
				dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.couponfeedbackdialog_thanks);
				// Touching outside cancels the thanks dialog, which calls onCancel and bumps the
				// counter.
				dialog.setCanceledOnTouchOutside(true);
				dialog.setOnCancelListener(this);
				dialog.getWindow().setLayout(
						android.view.WindowManager.LayoutParams.FILL_PARENT,
						android.view.WindowManager.LayoutParams.WRAP_CONTENT);
				break;
			}
			case FEEDBACK_REPORT_DIALOG: {
				dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.couponfeedbackdialog_report);
				
				View v = dialog.findViewById(R.id.report_text);
				// Both listeners are set so that Enter from a hardware key and the send action
				// from the soft keyboard each submit the report.
				v.setOnKeyListener(this);
				((EditText)v).setOnEditorActionListener(this);
				
				v = dialog.findViewById(R.id.report_cancel);
				v.setOnClickListener(this);
				
				dialog.getWindow().setLayout(
						android.view.WindowManager.LayoutParams.FILL_PARENT,
						android.view.WindowManager.LayoutParams.WRAP_CONTENT);
				break;
			}
			case REDEEM_DIALOG: {
				dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.couponredeemdialog);
				
				View v = dialog.findViewById(R.id.redeem_ok);
				v.setOnClickListener(this);
				
				v = dialog.findViewById(R.id.redeem_cancel);
				v.setOnClickListener(this);
				
				v = dialog.findViewById(R.id.redeem_dontshowagain);
				v.setOnClickListener(this);
				
				dialog.getWindow().setLayout(
						android.view.WindowManager.LayoutParams.FILL_PARENT,
						android.view.WindowManager.LayoutParams.WRAP_CONTENT);
				break;
			}
			default: {
				dialog = null;
				break;
			}
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case FEEDBACK_DIALOG: {
				break;
			}
			case FEEDBACK_THANKS_DIALOG: {
				break;
			}
			case FEEDBACK_REPORT_DIALOG: {
				// The report dialog is reused between showings, so its text is cleared each time
				// it opens.
				View v = dialog.findViewById(R.id.report_text);
				((EditText)v).setText("");
				break;
			}
			case REDEEM_DIALOG: {
				break;
			}
			default: {
				break;
			}
		}
	}

	
	/**
	 * Registered only on the thanks dialog, so only cancelling that dialog changes the counter.
	 */
	public void onCancel(DialogInterface dialog) {
		// increment the canceled dialog counter so background task can know when the dialog was canceled
		++m_feedbackThanksDialogCounter;
	}


	/**
	 * Enter submits on key up and is also consumed on key down, so the press does not reach the
	 * text field. Other keys return false and keep their default handling.
	 */
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		boolean handled;
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER: {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					submitReport((TextView)view);
					handled = true;
				}
				else {
					handled = true;
				}
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		
		return handled;
	}


	/**
	 * Only the send action submits. Returning false leaves the editor's own handling in place.
	 */
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		switch (actionId) {
			case EditorInfo.IME_ACTION_SEND: {
				submitReport(view);
				break;
			}
		}
		
		return false;
	}
	
	
	/**
	 * Queues SUBMIT_FEEDBACK with the report text and the counter but no couponId, so runTask logs
	 * the thanks view with a null id.
	 */
	private void submitReport(TextView view) {
		// dismiss the report dialog
		dismissDialog(FEEDBACK_REPORT_DIALOG);
		
		// send report
		Bundle extras = new Bundle();
		extras.putInt("counter", m_feedbackThanksDialogCounter);
		extras.putString("text", view.getText().toString());
		Task task = new Task(SUBMIT_FEEDBACK, extras, this);
		m_executor.execute(task);
	}



	public void onNothingSelected(AdapterView<?> parent) {
		// empty
	}

	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	/**
	 * The count follows m_coupons, which is not changed after onCreate.
	 */
	public int getCount() {
		return m_coupons.length();
	}

	public Object getItem(int position) {
		// opt returns null for an index out of range instead of throwing.
		return m_coupons.opt(position);
	}

	public long getItemId(int position) {
		// Every item reports id 0, consistent with hasStableIds returning false.
		return 0;
	}

	public int getItemViewType(int position) {
		// Returns 1 for a redeemed coupon and 0 otherwise, matching getViewTypeCount of 2. The
		// gallery therefore only hands back a recycled view built from the same layout.
		JSONObject coupon = m_coupons.optJSONObject(position);
		String couponId = jsonOptString(coupon, "id");
		
		return isCouponRedeemed(couponId) ? 1 : 0;
	}
	
	/**
	 * Inflates only when no recycled view is given. Because the view types keep redeemed and
	 * normal coupons apart, a reused convertView already has the right layout. Width and content
	 * are set again on every call.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject coupon = m_coupons.optJSONObject(position);
		String couponId = jsonOptString(coupon, "id");
		
		if (convertView == null) {
			LayoutInflater inflater = getLayoutInflater();
			
			if (isCouponRedeemed(couponId)) {
				convertView = inflater.inflate(R.layout.coupongalleryitem_redeemed, null);
				
				View codeView = convertView.findViewById(R.id.coupon_code);
				Drawable background = codeView.getBackground();
				// A bitmap background is tiled horizontally, so it repeats across the code area's
				// width.
				if (background instanceof BitmapDrawable) {
					BitmapDrawable backBmpDraw = (BitmapDrawable) background;
	                backBmpDraw.setTileModeX(Shader.TileMode.REPEAT);
				}
			}
			else {
				convertView = inflater.inflate(R.layout.coupongalleryitem, null);
			}
			
			// Gallery items need Gallery.LayoutParams. The width of 0 is replaced just below, and
			// the height fills the gallery.
			Gallery.LayoutParams params = new Gallery.LayoutParams(0, 0);
			params.height = ViewGroup.LayoutParams.FILL_PARENT;
			convertView.setLayoutParams(params);
			
			// The description window sends its touches through onTouch so that swipes over it
			// still scroll the gallery.
			View view = convertView.findViewById(R.id.coupon_description_window);
			view.setOnTouchListener(this);
		}
		
		// Each item is 10 px narrower than the gallery, for example 470 for a 480-wide gallery.
		// Before layout the parent width is 0, so the screen width is used instead.
		if (parent.getWidth() > 0) {
			// use the parent's width when it is already sized
			convertView.getLayoutParams().width = parent.getWidth() - 10;
		}
		else {
			// otherwise fall back to the screen width
			Display display = getWindowManager().getDefaultDisplay(); 
			convertView.getLayoutParams().width = display.getWidth() - 10;
			
		}
		
		if (coupon != null) {
			setupCoupon(convertView, coupon, position);
		}
		
		return convertView;
	}
	

	/**
	 * Rebinds every field because views are recycled; each text is set even when the value is
	 * missing, so nothing from an earlier coupon remains. The index label is one-based: position 1
	 * of 5 coupons reads "Deal 2 of 5".
	 */
	private void setupCoupon(View couponview, JSONObject coupon, int position) {
		StringBuilder sb = new StringBuilder();
		sb.append("Deal ");
		sb.append(position+1);
		sb.append(" of ");
		sb.append(m_coupons.length());
		View v = couponview.findViewById(R.id.coupongalleryindex);
		((TextView)v).setText(sb.toString());
		
		String title = jsonOptString(coupon, "coupon_title");
		String description = jsonOptString(coupon, "coupon_description");
		String disclaimer = jsonOptString(coupon, "coupon_disclaimer");
		String expirationDate = jsonOptString(coupon, "coupon_expiration_date");
		String sourceCode = jsonOptString(coupon, "coupon_source_code");
		String code = null;
		JSONObject attrs = coupon.optJSONObject("coupon_attrs");
		if (attrs != null) {
			code = jsonOptString(attrs, "coupon_code");
		}
		
		v = couponview.findViewById(R.id.coupon_title);
		if (title != null) {
			((TextView)v).setText(title);
		}
		else {
			((TextView)v).setText("");
		}
		
		v = couponview.findViewById(R.id.coupon_description);
		sb.setLength(0);
		if (description != null) {
			// Self-closing break tags in any letter case, such as <br/> or <BR />, become spaces.
			// A plain <br> without the slash stays in the text.
			description = description.replaceAll("<[bB][rR]\\s*/>", " ");
			sb.append(description);
		}
		// The disclaimer goes on its own line only when a description came before it.
		if (disclaimer != null) {
			disclaimer = disclaimer.replaceAll("<[bB][rR]\\s*/>", " ");
			if (sb.length() != 0) {
				sb.append("\n");
			}
			sb.append(disclaimer);
		}
		((TextView)v).setText(sb.toString());
		
		v = couponview.findViewById(R.id.coupon_expiration);
		if (expirationDate != null) {
			((TextView)v).setText(formatExpiration(expirationDate));
		}
		else {
			((TextView)v).setText("");
		}
		
		v = couponview.findViewById(R.id.coupon_source_text);
		if (sourceCode != null) {
			// VAL and YPC sources show just "by" next to their logo. Any other code is written out
			// after "by".
			if ("VAL".equalsIgnoreCase(sourceCode) || "YPC".equalsIgnoreCase(sourceCode)) {
				((TextView)v).setText("by");
			}
			else {
				((TextView)v).setText("by " + sourceCode);
			}
		}
		else {
			((TextView)v).setText("");
		}
		
		v = couponview.findViewById(R.id.coupon_source_logo);
		// Only VAL and YPC set a logo, and only a missing source clears it. For other codes the
		// image view is not touched.
		if (sourceCode != null) {
			if ("VAL".equalsIgnoreCase(sourceCode)) {
				((ImageView)v).setImageResource(R.drawable.couponlogo_valpak);
			}
			else if ("YPC".equalsIgnoreCase(sourceCode)) {
				((ImageView)v).setImageResource(R.drawable.couponlogo_yp);
			}
		}
		else {
			((ImageView)v).setImageDrawable(null);
		}
		
		// Each button is looked up with a null check, so a layout without that button is skipped.
		v = couponview.findViewById(R.id.redeembutton);
		if (v != null) {
			v.setOnClickListener(this);
		}
		
		v = couponview.findViewById(R.id.feedbackbutton);
		if (v != null) {
			v.setOnClickListener(this);
		}
		
		// The save button shows Saved and is disabled when m_savedCoupons already has this
		// coupon's id. Otherwise it is set back to enabled, which matters when a recycled view
		// last showed a saved coupon.
		v = couponview.findViewById(R.id.savebutton);
		if (v != null) {
			// Attach JSONObject to button
			v.setTag(coupon);
			
			try {
				v.setOnClickListener(this);
				Button b = (Button)v;
				if (isCouponSaved(coupon)) {
					b.setEnabled(false);
					b.setText("Saved");
				}
				else {
					b.setEnabled(true);
					b.setText("Save");
				}				
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Without a coupon_attrs.coupon_code, the code area shows a cashier prompt instead.
		v = couponview.findViewById(R.id.coupon_code);
		if (v != null) {
			if (code != null) {
				((TextView)v).setText("CODE: " + code);
			}
			else {
				((TextView)v).setText("Show to cashier");
			}
		}
	}

	
	/**
	 * Reorders a dash-separated value from first-second-third to second/third/first after "expires
	 * ". For example, aaaa-bb-cc becomes "expires bb/cc/aaaa". With fewer than two dashes the
	 * value is shown as given.
	 */
	private String formatExpiration(String expirationDate) {
		StringBuilder sb = new StringBuilder("expires ");
		
		int dash1 = expirationDate.indexOf("-");
		int dash2 = expirationDate.indexOf("-", dash1+1);
		if ((dash1 != -1) && (dash2 != -1)) {
			sb.append(expirationDate, dash1+1, dash2);
			sb.append("/");
			sb.append(expirationDate, dash2+1, expirationDate.length());
			sb.append("/");
			sb.append(expirationDate, 0, dash1);
		}
		else {
			sb.append(expirationDate);
		}
		
		return sb.toString();
	}

	
	
	public int getViewTypeCount() {
		// Two view types, normal and redeemed, as returned by getItemViewType.
		return 2;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isEmpty() {
		return m_coupons.length() == 0;
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		// Keeps only the latest observer; unregister clears it whichever observer is passed.
		m_dataSetObserver = observer;
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		m_dataSetObserver = null;
	}
	
	
	/**
	 * Adds the id once and notifies the observer so the gallery rebinds this coupon with the
	 * redeemed layout. Redeeming the same coupon again changes nothing and logs nothing. The list
	 * lives in memory only.
	 */
	private void redeemCoupon(JSONObject coupon) throws JSONException {
		String couponId = coupon.getString("id");
		
		if (!isCouponRedeemed(couponId)) {
			if (m_redeemedCouponIds == null) {
				m_redeemedCouponIds = new ArrayList<String>();
			}
			m_redeemedCouponIds.add(couponId);
			if (m_dataSetObserver != null) {
				m_dataSetObserver.onChanged();
			}
			log(LOG_COUPONREDEEM_VIEW,couponId);
		}

		// don't dismiss the redeem dialog because it handles that
	}
	

	private void saveCoupon(View button, JSONObject coupon) throws JSONException {
		// Appends to m_savedCoupons at once so isCouponSaved sees the coupon on the next bind. The
		// store itself runs later on the executor, using string copies of the business and coupon.
		m_savedCoupons.put(coupon);
		
		// store the coupon in a worker thread

		Bundle extras = new Bundle();
		extras.putString("business", m_business.toString());
		extras.putString("coupon", coupon.toString());
		
		Task task = new Task(SAVE_COUPON, extras, this);
		m_executor.execute(task);
		
		
		// disable the button as feedback to user
		try {
			// The save is already queued at this point, so a failure here only skips the change to
			// the button.
			Button b = (Button)button;
			b.setEnabled(false);
			b.setText("Saved");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Opens EPLActivity under the YPM_EPL id with clear set to true, through the delayed start
	 * path.
	 */
	private void startEPLActivity() {
		String id = getString(R.string.YPM_EPL);
		Intent intent = new Intent(this, EPLActivity.class);

		Bundle extras = new Bundle();
		extras.putString("id", id);
		extras.putParcelable("intent", intent);
		extras.putBoolean("clear", true);
		
		Task task = new Task(START_ACTIVITY_DELAYED, extras, this);
		m_executor.execute(task);
	}

	
	/**
	 * Passes the business JSON, its listing_id and its id to MIPActivity. A missing listing_id or
	 * id throws before anything is queued, and onClick prints the exception.
	 */
	private void startBusinessItemActivity(JSONObject business) throws JSONException {
		String id = getString(R.string.YPM_MIP_BIZ);
		String businessID = business.getString("listing_id");
		Intent intent = new Intent(this, MIPActivity.class);
		
		intent.putExtra("json", business.toString());
		intent.putExtra("businessID", businessID);
		intent.putExtra("id", business.getString("id"));
		
		Bundle extras = new Bundle();
		extras.putString("id", id);
		extras.putParcelable("intent", intent);
		extras.putBoolean("clear", false);
		
		Task task = new Task(START_ACTIVITY_DELAYED, extras, this);
		m_executor.execute(task);
	}
	
	
	/**
	 * ACTION_DIAL only fills in the dialer. No id is set, so START_ACTIVITY starts it with
	 * startActivity.
	 */
	private void startPhonecallActivity(String phoneNumber) {
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + phoneNumber));
		Bundle extras = new Bundle();
		extras.putParcelable("intent", intent);
		
		Task task = new Task(START_ACTIVITY_DELAYED, extras, this);
		m_executor.execute(task);
	}
	
	private void startSearchActivity() {
		Intent intent =  new Intent(this, SearchActivity.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * Any OK result is treated as a search result, whatever the request code. The "what" extra
	 * becomes the search text for page 0 of BusinessSERPActivity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			String searchText = data.getStringExtra("what");
			
			Intent intent = new Intent(YPM.manager, BusinessSERPActivity.class);
			intent.putExtra("biz_serp_what", searchText);
			intent.putExtra("biz_serp_page_number", 0);
			
			String id = getString(R.string.YPM_SERP_BIZ);
			YPM.manager.startChildActivity(id, intent, false);
		}
	}

	
	
	
	
	/**
	 * Log calls that have no click id pass null.
	 */
	private void log(int logType,String id) {
		log(logType,id,null);
	}

    /**
     * Each key sends one or more map records through getOmniLogger().track. All keys but the
     * return view also submit to the click or request logger with the given id and clickId.
     */
    private void log(int logType,String id,String clickId) {
    	switch(logType) {
	    	// The first view sends two page records, then a request record with the business id.
	    	case LOG_COUPONDETAILS_VIEW :
	    		{
	    			Map<String, String> data = new HashMap<String, String>();
	    			data.put("pageName","coupons");
	    			data.put("eVar17","coupons");

	    			YPM.manager.getOmniLogger().track(data);
	    			
	        		data = new HashMap<String, String>();
	        		data.put("pageName","coupon_wallet_deal_details");
	        		data.put("eVar17","coupon_wallet_deal_details");
	        		
	                YPM.manager.getOmniLogger().track(data);
	        		
	        		YPM.manager.getRequestLogger().submit("122",id,null,null,null,null,"TRUE");
		    		break;
	    		}
	    	case LOG_COUPONDETAILS_VIEW_RETURN :
	    		{
	    			Map<String, String> data = new HashMap<String, String>();
	    			data.put("pageName","coupon_wallet_deal_details");
	    			data.put("eVar17","coupon_wallet_deal_details");

	    			YPM.manager.getOmniLogger().track(data);
	    			
		    		break;
	    		}
	    	// The business click is the only case that sends both a click record and a request
	    	// record.
	    	case LOG_COUPONDETAILS_CLICK_BUSINESS :
	    		{
	    			Map<String, String> data = new HashMap<String, String>();
	    			data.put("prop6","1");
	    			data.put("prop8", "coupons");
					data.put("eVar6","1");
	    			data.put("eVar8", "coupons");
	    			data.put("eVar24",id);
	    			data.put("events","event3");

	    			YPM.manager.getOmniLogger().track(data);
	    			YPM.manager.getClickLogger().submit("122", id, null, clickId,null,null);
	    			YPM.manager.getRequestLogger().submit("122", id, null, clickId, null, null, "TRUE");
	    			
		    		break;
	    		}
	    	case LOG_COUPONDETAILS_CLICK_PHONE :
	    		{
	    			Map<String, String> data = new HashMap<String, String>();
	    			data.put("prop6","82");
	    			data.put("prop8", "coupons");
	    			data.put("eVar6","82");
	    			data.put("eVar8", "coupons");
	    			data.put("events","event3,event20");
	    			
	    			YPM.manager.getOmniLogger().track(data);
	    			
	    			data = new HashMap<String, String>();
	    			data.put("prop6","82");
	    			data.put("prop8","coupon_wallet_deal_details");
	    			data.put("eVar6","82");
	    			data.put("eVar8", "coupon_wallet_deal_details");
	    			data.put("events","event20");

	    			YPM.manager.getOmniLogger().track(data);
	    			
	    			YPM.manager.getClickLogger().submit("82", id, null, clickId,null,null);
	    			
		    		break;
	    		}
	    	case LOG_COUPONDETAILS_CLICK_SAVE :
	    		{
	    			Map<String, String> data = new HashMap<String, String>();
	    			data.put("prop6","1533");
	    			data.put("prop8", "coupons");
	    			data.put("eVar6","1533");
	    			data.put("eVar8", "coupons");
	    			data.put("events","event3");
	    			
	    			YPM.manager.getOmniLogger().track(data);
	    			
	    			data = new HashMap<String, String>();
	    			data.put("prop6","11");
	    			data.put("prop8", "coupon_wallet_deal_details");
	    			data.put("eVar6","11");
	    			data.put("eVar8", "coupon_wallet_deal_details");
	    			
	    			YPM.manager.getOmniLogger().track(data);
	    			
	    			YPM.manager.getClickLogger().submit("1533", id, null, clickId,null,null);
	    			
		    		break;
	    		}
	    	case LOG_COUPONDETAILS_CLICK_REDEEM :
	    		{
	    			Map<String, String> data = new HashMap<String, String>();
	    			data.put("prop6","1549");
	    			data.put("prop8","coupons");
	    			data.put("eVar6","1549");
	    			data.put("eVar8", "coupons");
	    			data.put("events","event3");
	    			
	    			YPM.manager.getOmniLogger().track(data);
	    			
	    			data = new HashMap<String, String>();
	    			data.put("prop6","1549");
	    			data.put("prop8","coupon_wallet_deal_details");
	    			data.put("eVar6","1549");
	    			data.put("eVar8", "coupon_wallet_deal_details");
	    			data.put("events","event32");
	    			
	    			YPM.manager.getOmniLogger().track(data);
	    			
	    			YPM.manager.getClickLogger().submit("1549", id, null, clickId,null,null);
	    			
		    		break;
	    		}
	    	case LOG_COUPONDETAILS_CLICK_FEEDBACK :
	    		{
	    			Map<String, String> data = new HashMap<String, String>();
	    			data.put("prop6","1535");
	    			data.put("prop8", "coupons");
	    			data.put("eVar6","1535");
	    			data.put("eVar8", "coupons");
	    			data.put("events","event3");
	    			
	    			YPM.manager.getOmniLogger().track(data);
	    			
	    			data = new HashMap<String, String>();
	    			data.put("prop6","1535");
	    			data.put("prop8", "coupon_wallet_deal_details");
	    			data.put("eVar6","1535");
	    			data.put("eVar8", "coupon_wallet_deal_details");
	    			
	    			YPM.manager.getOmniLogger().track(data);
	    			
	    			YPM.manager.getClickLogger().submit("1535", id, null, clickId,null,null);
	    			
		    		break;
	    		}
	    	case LOG_COUPONREDEEM_VIEW :
	    		{
	    			Map<String, String> data = new HashMap<String, String>();
	    			data.put("pageName","redeem_coupons");
	    			data.put("eVar17","redeem_coupons");
	    			
	    			YPM.manager.getOmniLogger().track(data);
	    			
	    			YPM.manager.getRequestLogger().submit("414", id, null, null,null,null,"TRUE");
	    			
		    		break;
	    		}
	    	case LOG_COUPONFEEDBACK_VIEW :
	    		{
	    			Map<String, String> data = new HashMap<String, String>();
	    			data.put("pageName","coupons_feedback");
	    			data.put("eVar17","coupons_feedback");
	    			
	    			YPM.manager.getOmniLogger().track(data);
	    			
	    			YPM.manager.getRequestLogger().submit("410", id, null, null,null,null,"TRUE");
	    			
		    		break;
	    		}
	    	// The yes choice sends two track records and two click records under different codes.
	    	case LOG_COUPONFEEDBACK_CLICK_YES :
	    		{
	    			Map<String, String> data = new HashMap<String, String>();
	    			data.put("prop6","1530");
	    			data.put("prop8", "coupons_feedback");
	    			data.put("eVar6","1530");
	    			
	    			YPM.manager.getOmniLogger().track(data);
	    			
	    			data = new HashMap<String, String>();
	    			data.put("prop6","1621");
	    			data.put("prop8", "coupon_wallet_deal_details");
	    			data.put("eVar6","1621");
	    			data.put("eVar8", "coupon_wallet_deal_details");
	    			
	    			YPM.manager.getOmniLogger().track(data);
	    			
	    			YPM.manager.getClickLogger().submit("1530", id, null, clickId,null,null);
	    			YPM.manager.getClickLogger().submit("1621", id, null, clickId,null,null);
	    			
		    		break;
	    		}
	    	// The no choice sends three track records and three click records.
	    	case LOG_COUPONFEEDBACK_CLICK_NO :
	    		{
	    			Map<String, String> data = new HashMap<String, String>();
	    			data.put("prop6","1574");
	    			data.put("prop8", "coupons_feedback");
	    			data.put("eVar6","1574");
	    			data.put("eVar8", "coupons_feedback");
	    			
	    			YPM.manager.getOmniLogger().track(data);
	    			
	    			data = new HashMap<String, String>();
	    			data.put("prop6","1622");
	    			data.put("prop8", "coupon_wallet_deal_details");
	    			data.put("eVar6","1622");
	    			data.put("eVar8", "coupon_wallet_deal_details");
	    			
	    			YPM.manager.getOmniLogger().track(data);
	    			
	    			data = new HashMap<String, String>();
	    			data.put("prop6","1619");
	    			data.put("prop8", "coupon_wallet_deal_details");
	    			data.put("eVar6","1619");
	    			data.put("eVar8", "coupon_wallet_deal_details");
	    			
	    			YPM.manager.getOmniLogger().track(data);
	    			
	    			YPM.manager.getClickLogger().submit("1574", id, null, clickId,null,null);
	    			YPM.manager.getClickLogger().submit("1622", id, null, clickId,null,null);
	    			YPM.manager.getClickLogger().submit("1619", id, null, clickId,null,null);
		    		break;
	    		}
	    	// Shared by the cancel buttons of the feedback and report dialogs.
	    	case LOG_COUPONFEEDBACK_CLICK_CANCEL :
	    		{
	    			Map<String, String> data = new HashMap<String, String>();
	    			data.put("prop6","1620");
	    			data.put("prop8", "coupon_wallet_deal_details");
	    			data.put("eVar6","1620");
	    			data.put("eVar8", "coupon_wallet_deal_details");
	    			
	    			YPM.manager.getOmniLogger().track(data);
	    			
	    			YPM.manager.getClickLogger().submit("1620", id, null, clickId,null,null);
		    		break;
	    		}
	    	// Called from runTask on the executor thread, so these loggers are used off the UI
	    	// thread here.
	    	case LOG_COUPONFEEDBACK_THANKS_VIEW :
	    		{
	    			Map<String, String> data = new HashMap<String, String>();
	    			data.put("pageName", "coupons_feedback_submitted");
	    			data.put("eVar17", "coupons_feedback_submitted");
	    			
	    			YPM.manager.getOmniLogger().track(data);

					YPM.manager.getRequestLogger().submit("412", id, null, null,null,null,"TRUE");
	    			
		    		break;
	    		}
    	}
    }
    
	/**
	 * Gallery subclass that limits horizontal fling velocity before the normal fling handling
	 * runs.
	 */
	public static class MyGallery extends Gallery {
		public MyGallery(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The limit is 1.5 times the gallery width in either direction; a 480-wide gallery
			// clamps velocityX to the range -720 to 720. Vertical velocity passes through
			// unchanged.
			int maxFlingVelocity = getWidth() * 3 / 2;
			if (velocityX < -maxFlingVelocity) {
				velocityX = -maxFlingVelocity;
			}
			else if (velocityX > maxFlingVelocity) {
				velocityX = maxFlingVelocity;
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}
	
}
