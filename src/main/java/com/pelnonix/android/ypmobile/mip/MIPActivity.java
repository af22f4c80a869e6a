/*
 * Shows a swipeable detail screen for a list of JSON items (businesses, coupons, events or gas
 * entries) passed in the launching intent, with one fragment page per item. onCreate parses the
 * "data" extra into m_items, registers a broadcast receiver for business screens, builds the pager
 * and then runs onPageSelected for the starting index. Every action resolves the current item
 * through getCurrentItem, which prefers the fuller copy that fragments store through
 * updateItemDetails and otherwise uses the original entry. Header buttons, dialogs and card taps
 * act on that item: they save it to favorites, contacts or history and open other screens. A
 * Handler delays history saves and the thanks dialog, and received broadcasts about ratings and
 * photos update the stored JSON and are forwarded to business fragments.
 */
package com.pelnonix.android.ypmobile.mip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.pelnonix.android.ypmobile.ImproveActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.SearchActivity;
import com.pelnonix.android.ypmobile.YPActivity;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.YPListingActivity;
import com.pelnonix.android.ypmobile.YPMMapActivity;
import com.pelnonix.android.ypmobile.common.BusinessDetails;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.common.CommonShareSupport;
import com.pelnonix.android.ypmobile.common.EventDetails;
import com.pelnonix.android.ypmobile.common.SyncDataDetails;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.photouploader.ImageUploaderActivity;
import com.pelnonix.android.ypmobile.photouploader.PhotoGridActivity;
import com.pelnonix.android.ypmobile.photouploader.PhotoUploadLoggingWrapper;
import com.pelnonix.android.ypmobile.reviews.WriteReviewActivity;
import com.pelnonix.android.ypmobile.syndication.Tasks;
import com.pelnonix.android.ypmobile.util.ContactAccessor;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.TaskListener;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.view.MyDialogFragment;
import com.pelnonix.android.ypmobile.view.MyFragmentPagerAdapter;

import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own page-change listener so every page switch refreshes the header, rating bar,
 * history timer and logging. It also acts as the callback for m_handler, so delayed messages
 * arrive in handleMessage on the main thread.
 */
public class MIPActivity extends YPActivity implements ViewPager.OnPageChangeListener, Handler.Callback {
	/**
	 * Values of the "type" intent extra. They select the fragment class, header layout, save
	 * behavior and logging. parseContentData, saveToMyStuff and saveToHistory fall back to
	 * business behavior for any value not listed in their switches.
	 */
	public static final int TYPE_BUSINESS = 0;
	public static final int TYPE_COUPON = 1;
	public static final int TYPE_EVENT = 2;
	public static final int TYPE_GAS = 3;

	/**
	 * Request code for WriteReviewActivity, matched again in onActivityResult.
	 */
	private static final int REQUEST_WRITE_REVIEW = 0;
	/**
	 * Message codes for m_handler, dispatched in handleMessage.
	 */
	private static final int MSG_SAVE_TO_HISTORY = 0;
	private static final int MSG_THANKS_DIALOG = 1;

	private int m_type;
	private JSONArray m_items; // the original data
	/**
	 * Index-aligned with m_items: position i holds the detailed version of m_items[i] once a
	 * fragment supplies it. Unfilled positions read as null through optJSONObject, so lookups fall
	 * back to m_items.
	 */
	private JSONArray m_detailedItems; // if the same item is requested for details, store it here
	/**
	 * Passed unchanged into each page's fragment arguments.
	 */
	private String m_menuSearchTerms;
	private Handler m_handler;
	private BroadcastReceiver m_broadcastReceiver;
	/**
	 * Created only for the business type, so it stays null otherwise; onPageSelected checks it
	 * before updating the rating bar.
	 */
	private MIPDialogRating m_ratingBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_handler = new Handler(this);

		Intent intent = getIntent();
		final int type = intent.getIntExtra("type", TYPE_BUSINESS);
		final int index = intent.getIntExtra("index", 0);
		final String data = intent.getStringExtra("data");
		m_menuSearchTerms = intent.getStringExtra("menu_search_terms");

		try {
			m_type = type;
			// A single object is wrapped in a one-element array, so only page 0 exists. For
			// example, "{...}" gives one page, while "[{...},{...}]" is used as-is and gives two
			// pages.
			if (data.startsWith("{")) {
				JSONObject object = new JSONObject(data);
				m_items = new JSONArray();
				m_items.put(object);
			} else {
				m_items = new JSONArray(data);
			}
			m_detailedItems = new JSONArray();

			// Sets the logging page identity per type; the gas type sets none here.
			switch (type) {
			case TYPE_BUSINESS:
				MIPLoggingWrapper.setPageIdName("120", "business_details");
				break;
			case TYPE_COUPON:
				MIPLoggingWrapper.setPageIdName("122", "coupon_details");
				break;
			case TYPE_EVENT:
				MIPLoggingWrapper.setPageIdName("279", "event_details");
				break;
			}

			// The receiver is registered only for business screens, and onDestroy unregisters it
			// only when it is non-null, so the two stay paired.
			if (type == TYPE_BUSINESS) {
				m_ratingBar = new MIPDialogRating();
				m_broadcastReceiver = new MyBroadcastReceiver();
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("com.pelnonix.android.ypmobile.instant_rating.actionRate");
		        intentFilter.addAction("yp.action.RATINGBAR_STATE_CHANGED");
		        intentFilter.addAction("com.pelnonix.android.ypmobile.photoupload.phtochanged");
		        registerReceiver(m_broadcastReceiver, intentFilter);
			}

			// Runs after m_items and m_ratingBar are ready, because setupPager reads m_items to
			// build its pages.
			View contentView = createContentView(index);
			setContentView(contentView);

			// setupPager attaches the listener only after setCurrentItem, so the pager does not
			// report the starting page. This explicit call sets up the header, rating bar, history
			// timer and logging for it.
			onPageSelected(index);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Re-checks the save state on return, since favorites or contacts may have changed
			// while another screen was in front.
			updateHeaderSaveButton(getCurrentItem());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (m_broadcastReceiver != null) {
			unregisterReceiver(m_broadcastReceiver);
			m_broadcastReceiver = null;
		}
		// Drops pending history-save and thanks-dialog messages so that neither fires after the
		// activity is gone.
		m_handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Inflates the mip layout, then prepares the header before the pager.
	 */
	private View createContentView(int currentIndex) {
		View contentView = getLayoutInflater().inflate(R.layout.mip, null);
		View headerView = contentView.findViewById(R.id.mip_header);
		View pageView = contentView.findViewById(R.id.mip_pager);
		setupHeader(headerView);
		setupPager(pageView, currentIndex);
		return contentView;
	}

	/**
	 * Only the event type changes the header: it hides the overflow button, since that button
	 * opens the review, photo and listing-update actions.
	 */
	private void setupHeader(View root) {
		switch (m_type) {
		case TYPE_EVENT:
			View overflow = root.findViewById(R.id.mip_header_button_overflow);
			overflow.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Expects the view to be the ViewPager found by id mip_pager, which getCurrentPosition looks
	 * up again later.
	 */
	private void setupPager(View root, int currentIndex) {
		PagerAdapter adapter = parseContentData();
		ViewPager pager = (ViewPager) root;
		pager.setAdapter(adapter);
		pager.setCurrentItem(currentIndex);
		pager.setOnPageChangeListener(this);
	}

	@SuppressWarnings("rawtypes")
	private PagerAdapter parseContentData() {
		MyFragmentPagerAdapter adapter = new MyFragmentPagerAdapter(this);

		Class<? extends Fragment> myFragment;
		switch (m_type) {
		case TYPE_COUPON:
			myFragment = MIPFragmentCoupon.class;
			break;
		case TYPE_EVENT:
			myFragment = MIPFragmentEvent.class;
			break;
		case TYPE_GAS:
			myFragment = MIPFragmentGas.class;
			break;
		default:
			myFragment = MIPFragmentBusiness.class;
			break;
		}

		int len = m_items.length();
		for (int i = 0; i < len; ++i) {
			JSONObject json = m_items.optJSONObject(i);
			if (json != null) {
				Bundle args = new Bundle();
				// "index" is the position in m_items, which lets a fragment report its detailed
				// item back through updateItemDetails under the same index.
				args.putInt("index", i);
				args.putString("data", json.toString());
				args.putString("menu_search_terms", m_menuSearchTerms);
				adapter.addPage(myFragment, args);
			}
		}
		return adapter;
	}

	private int getCurrentPosition() {
		ViewPager pager = (ViewPager) findViewById(R.id.mip_pager);
		return pager.getCurrentItem();
	}

	/**
	 * Maps the pager position to the detailed item if one has been stored, else to the original
	 * entry. It throws JSONException when m_items has no object at that position.
	 */
	private JSONObject getCurrentItem() throws JSONException {
		int index = getCurrentPosition();

		JSONObject itemNew = m_detailedItems.optJSONObject(index);
		if (itemNew == null) {
			return m_items.getJSONObject(index);
		}
		return itemNew;
	}

	/**
	 * Returns null when the pager has not created a fragment for that position yet.
	 */
	private Fragment getFragmentAt(int index) {
		// pager fragments are tagged "android:switcher:<viewId>:<index>"
		FragmentManager fm = getSupportFragmentManager();
		return fm.findFragmentByTag("android:switcher:" + R.id.mip_pager + ":" + index);
	}

	private Fragment getCurrentFragment() {
		return getFragmentAt(getCurrentPosition());
	}

	/**
	 * Adds the dialog to the back stack under the name "dialog", so dismissDialog can close it by
	 * popping that name. The return value is the back stack id from show.
	 */
	private int showDialog(DialogFragment dialog, String tag) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.addToBackStack("dialog");
		return dialog.show(ft, tag);
	}

	/**
	 * Pops every back stack entry up to and including the latest "dialog" entry. m_ratingBar is
	 * shown without a back stack entry, so this pop does not remove it.
	 */
	private void dismissDialog() {
		getSupportFragmentManager().popBackStack("dialog", FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Saves whichever item is current when the message fires, not the one that was current
		// when it was scheduled.
		case MSG_SAVE_TO_HISTORY:
			try {
				JSONObject json = getCurrentItem();
				saveToHistory(json);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case MSG_THANKS_DIALOG:
			Bundle args = new Bundle();
			args.putString("title", "Thank You");
			args.putString("message", "Your review has been submitted.");
			args.putLong("duration", 5000);
			MyDialogFragment dialog = new MyDialogFragment();
			dialog.setArguments(args);
			showDialog(dialog, "thanks");
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH: {
			Intent intent = new Intent(this, SearchActivity.class);
			switch (m_type) {
			case TYPE_COUPON:
				intent.putExtra("coupon_search", true);
				break;
			case TYPE_EVENT:
				intent.putExtra("event_search", true);
				break;
			}
			startActivity(intent);
			processed = true;
			break;
		}
		}

		if (!processed) {
			processed = super.onKeyDown(keyCode, event);
		}
		return processed;
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
	}

	@Override
	public void onPageSelected(int index) {
		try {
			JSONObject json = m_detailedItems.optJSONObject(index);
			if (json == null) {
				json = m_items.getJSONObject(index);
			}
			updateHeaderSaveButton(json);
			if (m_ratingBar != null) {
				updateRatingBar(json);
			}

			// Removing the pending message before re-sending it debounces history saves. For
			// example, swiping through pages 1, 2 and 3 within two seconds leaves one message,
			// which saves page 3 about two seconds after the last swipe.
			m_handler.removeMessages(MSG_SAVE_TO_HISTORY);
			m_handler.sendEmptyMessageDelayed(MSG_SAVE_TO_HISTORY, 2000);

			if (m_type != TYPE_BUSINESS) {
				// business page views are logged through logBusinessPageView
				logPageView(m_type, json);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Enables the save button while at least one save target is still unsaved. For example, a
	 * business that is already a favorite but not a contact gives false | true, so the button is
	 * enabled. For coupon and gas types no case runs, so it stays disabled. If a check throws, the
	 * value computed so far is used.
	 */
	private void updateHeaderSaveButton(JSONObject json) {
		boolean saveEnabled = false;
		try {
			switch (m_type) {
			case TYPE_BUSINESS:
				saveEnabled |= !isSavedToMyStuff(json);
				saveEnabled |= !isSavedToAddressBook(json);
				break;
			case TYPE_EVENT:
				saveEnabled |= !isSavedToMyStuff(json);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		View view = findViewById(R.id.mip_header_button_save);
		UIUtil.setViewEnabled(view, saveEnabled);
	}

	/**
	 * Stores a fragment's detailed item at the same index. For businesses it copies rating state
	 * over from the original entry, because handleInstantRating records user ratings only in
	 * m_items and the new object would otherwise not carry them.
	 */
	public void updateItemDetails(int index, JSONObject itemNew) {
		try {
			m_detailedItems.put(index, itemNew);

			if (m_type == TYPE_BUSINESS) {
				JSONObject itemOld = m_items.getJSONObject(index);

				// preserve user_rating info
				double rating = itemOld.optDouble("user_rating", -1);
				// A missing rating reads as -1. For example, an old value of 4.0 is copied into
				// the new item, while a missing or zero value removes any user_rating the new item
				// carried.
				if (rating > 0) {
					itemNew.put("user_rating", rating);
				} else {
					itemNew.remove("user_rating");
				}

				// also preserve rating_attributes for rateable result
				JSONArray ratingAttributes = itemOld.optJSONArray("rating_attributes");
				if (ratingAttributes != null) {
					itemNew.put("rating_attributes", ratingAttributes);
				}

				// Only ad listings refresh the rating bar here; other pages got theirs in
				// onPageSelected.
				boolean isAdListing = itemOld.optBoolean("ad_type");
				if(isAdListing)
					updateRatingBar(itemNew);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Closes any open action or save dialog even when the merge above failed.
		dismissDialog();
	}

	/**
	 * Requires m_ratingBar, so it is only usable on business screens. The bar is shown
	 * non-cancelable for items that have an "id" and are rateable, then put in state 2 when a
	 * positive user_rating exists and state 0 otherwise. Any other item hides the bar.
	 */
	public void updateRatingBar(JSONObject json) {
		FragmentManager fm = getSupportFragmentManager();
		if (json.has("id") && json.optBoolean("rateable")) {
			// Shows the bar once and afterwards only updates it. Without this check, swiping
			// between rateable pages would try to add the same fragment again.
			if (!m_ratingBar.isAdded()) {
				m_ratingBar.setCancelable(false);
				m_ratingBar.show(fm, "dialog");
			}
			m_ratingBar.update(json);
			double rating = json.optDouble("user_rating", 0);
			if (rating > 0) {
				m_ratingBar.setDialogState(2);
			} else {
				m_ratingBar.setDialogState(0);
			}
		} else {
			if (m_ratingBar.isAdded()) {
				m_ratingBar.dismiss();
			}
		}
	}

	/**
	 * Returns to the listing screen on tab 0, with CLEAR_TOP, instead of simply finishing.
	 */
	public void onHeaderBackClicked(View v) {
		startYPListingActivity(0, null);
		finish();
	}

	/**
	 * The overflow dialog receives three flags taken from the current item, which decide which
	 * actions it offers.
	 */
	public void onActionOverflowClicked(View v) {
		try {
			logAdClick("1946", "event3");
			JSONObject json = getCurrentItem();
			boolean bWriteReview = json.optBoolean("rateable");
			boolean bAddPhoto = UIUtil.businessAllowsPhotosUpload(json);
			boolean bUpdateListing = json.optBoolean("improvable");

			Bundle args = new Bundle();
			args.putBoolean("writereview", bWriteReview);
			args.putBoolean("addphoto", bAddPhoto);
			args.putBoolean("updatelisting", bUpdateListing);
			DialogFragment dialog = new MIPDialogActions();
			dialog.setArguments(args);
			showDialog(dialog, "actions");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onActionSaveClicked(View v) {
		// show dialog that guide user to go through several steps to save the current business
		try {
			logAdClick("1944", "event3");
			// Coupons and events are saved to favorites directly. Any other type opens
			// MIPDialogSave, with flags marking which of favorites and contacts can still be
			// saved.
			switch (m_type) {
			case TYPE_COUPON:
			case TYPE_EVENT:{
				JSONObject json = getCurrentItem();
				saveToMyStuff(json);
				updateHeaderSaveButton(json);
				break;
			}
			default:{
				JSONObject json = getCurrentItem();
				boolean savedToMyStuff = isSavedToMyStuff(json);
				boolean savedToAddressBook = isSavedToAddressBook(json);
				Bundle args = new Bundle();
				args.putBoolean("mystuff", !savedToMyStuff);
				args.putBoolean("addressbook", !savedToAddressBook);
				DialogFragment dialog = new MIPDialogSave();
				dialog.setArguments(args);
				showDialog(dialog, "save");
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * If the item has no short website yet, the long share URL is built, falling back to the
	 * business website. It is handed to a background task, and that task's "location_header"
	 * result is passed to details.parseShortUrl. The share menu opens immediately in any case.
	 */
	public void onActionShareClicked(View v) {
		try {
			logAdClick("1945", "event3,event18");

			JSONObject json = getCurrentItem();
			final BusinessDetails details = new BusinessDetails(json);
			if (details.getShortWebsite().length() == 0) {
				String longUrl = details.constructBusinessShareUrl(this);
				// An empty constructed URL falls back to the website; if both are empty no task is
				// started.
				if (longUrl.length() == 0) {
					longUrl = details.getYPWebsite();
				}

				if (longUrl.length() > 0) {
					Bundle args = new Bundle();
					args.putString("long_url", longUrl);
					Tasks.execute(12, args, new TaskListener() {
						@Override
						public void onTaskFinished(int taskType, Bundle args) {
							String shortUrl = args.getString("location_header");
							details.parseShortUrl(shortUrl);
						}

						@Override
						public void onTaskError(int taskType, Bundle args) {
						}
					});
				}
			}

			CommonShareSupport.showCommonShareMenu(this, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The tapped menu entry carries its choice as an Integer tag, which is passed
					// on to onSharedMenuSelected.
					int which = (Integer) view.getTag();
					if (details.getShortWebsite().length() == 0) {
						// wait 2 seconds for short website url
						try {
							Thread.sleep(2000);
						} catch (Exception e) {
						}
					}
					CommonShareSupport.onSharedMenuSelected(which, details, MIPActivity.this, MIPLoggingWrapper.getYPCSTInstance());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Started for a result so that onActivityResult can notify the business fragment and show the
	 * thanks dialog.
	 */
	public void onActionWriteReviewClicked(View v) {
		try {
			dismissDialog();
			logAdClick("23", "event3,event27");
			JSONObject json = getCurrentItem();
			String listing_id = json.optString("listing_id");
			String ypid = json.optString("id");

			Intent i = new Intent(this, WriteReviewActivity.class);
			i.putExtra("listingId", listing_id);
			i.putExtra("ypId", ypid);
			startActivityForResult(i, REQUEST_WRITE_REVIEW);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opened from the overflow dialog, so it closes the dialog first; prop26 records that the link
	 * was used.
	 */
	public void onActionAddPhotoClicked(View v) {
		dismissDialog();

		Map<String, String> params = new Hashtable<String, String>();
		params.put("events", "event3");
		params.put("prop26", "add_photo_link");
		logAdClick("1783", params);
		startImageUploaderActivity();
	}
	
	/**
	 * Same upload flow as onActionAddPhotoClicked, but with no dialog to close; prop26 records
	 * that the image was tapped.
	 */
	public void onActionAddPhotoImageClicked(View v)
	{
		Map<String, String> params = new Hashtable<String, String>();
		params.put("events", "event3");
		params.put("prop26", "add_photo_image");
		logAdClick("1783", params);
		startImageUploaderActivity();
	}

	/**
	 * The listing id, not the "id" field, is passed on as businessId.
	 */
	public void onActionUpdateListingClicked(View v) {
		try {
			dismissDialog();
			logLinkClick("181", "event11");
			JSONObject json = getCurrentItem();
			String business_name = json.optString("name");
			String business_id = json.optString("listing_id");

			Intent intent = new Intent(this, ImproveActivity.class);
			intent.putExtra("businessId", business_id);
			intent.putExtra("businessName", business_name);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The tapped view's tag holds the business JSON. The application-wide location is replaced
	 * with the business address and coordinates, the business heading (or "Restaurant" when there
	 * is none) becomes the search term, and the listing screen opens on tab 1.
	 */
	public void onActionMoreNearbyClicked(View v) {
		try {
			logLinkClick("1711");
			JSONObject json = (JSONObject) v.getTag();
			String address = UIUtil.jsonOptString(json, "address");
			String city = UIUtil.jsonOptString(json, "city");
			String state = UIUtil.jsonOptString(json, "state");
			String biz_serp_what = UIUtil.getBusinessHeading(json);

			double latitude = json.optDouble("latitude");
			double longitude = json.optDouble("longitude");
			String full_address = UIUtil.formatAddress(address, city, state, null);
			if (biz_serp_what == null) {
				biz_serp_what = "Restaurant";
			}
			YPLocation ypLocation = new YPLocation(new android.location.Location("YP"));
			ypLocation.setAddress(full_address);
			ypLocation.setLatitude(latitude);
			ypLocation.setLongitude(longitude);
			YPApplication application = (YPApplication) getApplication();
			application.setYPLocation(ypLocation);

			Bundle args = new Bundle();
			args.putString("biz_serp_what", biz_serp_what);
			startYPListingActivity(1, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens search with the "where" field prefilled with the business's formatted address taken
	 * from the tag JSON.
	 */
	public void onActionSearchNearbyClicked(View v) {
		try {
			JSONObject json = (JSONObject) v.getTag();
			String address = UIUtil.jsonOptString(json, "address");
			String city = UIUtil.jsonOptString(json, "city");
			String state = UIUtil.jsonOptString(json, "state");
			String full_address = UIUtil.formatAddress(address, city, state, null);

			Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra("where", full_address);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chosen in MIPDialogSave: it saves to favorites and refreshes the header so the button
	 * disables once nothing is left to save.
	 */
	public void onSaveMyStuffClicked(View v) {
		try {
			dismissDialog();
			logAdClick("11", "event3,event15");
			JSONObject json = getCurrentItem();
			saveToMyStuff(json);
			updateHeaderSaveButton(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chosen in MIPDialogSave: it adds the business as a contact if absent, then refreshes the
	 * header.
	 */
	public void onSaveAddressBookClicked(View v) {
		try {
			dismissDialog();
			logAdClick("87", "event3,event16");
			JSONObject json = getCurrentItem();
			saveToAddressBook(json);
			updateHeaderSaveButton(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The tag Bundle decides the target. Without a photo list it plays the video if there is one,
	 * otherwise it does nothing. With a photo list it opens the photo grid, passing the video too.
	 * Photo upload defaults to allowed when the flag is absent.
	 */
	public void onCardPhotoClicked(View v) {
		try {
			Bundle bundle = (Bundle) v.getTag();
			String videoUrl = bundle.getString("videoUrl");
			String videoImageUrl = bundle.getString("videoImageUrl");
			String photosJson = bundle.getString("photosJSON");
			boolean photoUpload = bundle.getBoolean("photoUpload", true);

			if (photosJson == null) {
				if (videoUrl != null) {
					logAdClick("40");
					startVideoActivity(videoUrl);
				}
			} else {
				logAdClick("1499");
				JSONObject json = getCurrentItem();
				String id = json.optString("id");
				String heading = UIUtil.getBusinessHeading(json);

				PhotoUploadLoggingWrapper.setListing(MIPLoggingWrapper.getYpcstListing());

				Intent intent = new Intent(this, PhotoGridActivity.class);
				intent.putExtra("businessid", id);
				intent.putExtra("businessheading", heading);
				intent.putExtra("image.json", photosJson);
				intent.putExtra("image.upload", photoUpload);
				intent.putExtra("video.url", videoUrl);
				intent.putExtra("video.image.url", videoImageUrl);
				startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in and does not place the call. An empty
	 * or missing tag does nothing.
	 */
	public void onCardCallClicked(View v) {
		try {
			String phone_number = (String) v.getTag();
			if (phone_number != null && phone_number.length() > 0) {

				logAdClick("82");
				Uri telUri = Uri.fromParts("tel", phone_number, null);
				Intent intent = new Intent(Intent.ACTION_DIAL, telUri);
				intent.addFlags(0x80000); // Intent.FLAG_ACTIVITY_NEW_DOCUMENT in API 21
				startActivity(intent);
				setPositiveInteractionFlag();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The start address is added only when the location's provider is empty. For example, a
	 * provider of "" gives saddr=<start>&daddr=<end>, while a set provider gives
	 * saddr=&daddr=<end>. An empty or missing end address does nothing.
	 */
	public void onCardDirectionsClicked(View v) {
		try {
			String end_address = (String) v.getTag();
			YPApplication application = (YPApplication) getApplication();
			YPLocation location = application.getYPLocation();
			String start_address = location.getAddress();
			if (end_address != null && end_address.length() > 0) {

				logAdClick("14");
				StringBuilder sb = new StringBuilder();
				sb.append("http://maps.google.com/maps");
				sb.append("?saddr=");
				if (location.getProvider() == null || location.getProvider().length() == 0) {
					sb.append(URLEncoder.encode(start_address));
				}
				sb.append("&daddr=");
				sb.append(URLEncoder.encode(end_address));
				Uri googleMapUri = Uri.parse(sb.toString());
				Intent intent = new Intent(Intent.ACTION_VIEW, googleMapUri);
				intent.addFlags(0x80000); // Intent.FLAG_ACTIVITY_NEW_DOCUMENT in API 21
				startActivity(intent);
				setPositiveInteractionFlag();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the tagged website in a viewer; an empty or missing tag does nothing.
	 */
	public void onCardWebsiteClicked(View v) {
		try {
			String website = (String) v.getTag();
			if (website != null && website.length() > 0) {
				logAdClick("6");

				Uri uri = Uri.parse(website);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(0x80000); // Intent.FLAG_ACTIVITY_NEW_DOCUMENT in API 21
				startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The tag Intent only carries extras; they are copied into a new intent aimed at
	 * YPMMapActivity.
	 */
	public void onCardMapClicked(View v) {
		try {
			Intent i = (Intent) v.getTag();
			if (i != null) {
				logAdClick("13");
				i = new Intent(this, YPMMapActivity.class);
				i.putExtras((Intent) v.getTag());
				startActivity(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps the type to a save code and object name, e.g. a coupon gives 2 and "deal", and an event
	 * gives 1 and "event". It writes ypobjectType into the passed JSON itself, so the item kept in
	 * m_items or m_detailedItems is changed too. Errors are printed and not thrown.
	 */
	private void saveToMyStuff(JSONObject json) throws JSONException {
		try {
			int saveType;
			String ypobjectType;
			switch (m_type) {
			case MIPActivity.TYPE_COUPON:
				saveType = 2;
				ypobjectType = "deal";
				break;
			case MIPActivity.TYPE_EVENT:
				saveType = 1;
				ypobjectType = "event";
				break;
			default:
				saveType = 0;
				ypobjectType = "business";
				break;
			}
			json.put("ypobjectType", ypobjectType);
			RecordKeeper.getInstance().storeFavorites(json, saveType);
			setPositiveInteractionFlag();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a contact only when ContactAccessor reports none for the parsed business, so repeated
	 * taps do not add duplicates.
	 */
	private void saveToAddressBook(JSONObject json) {
		try {
			BusinessDetails details = new BusinessDetails(json);
			ContactAccessor accessor = new ContactAccessor(this);
			if (!accessor.doesContactExist(Business.parse(json))) {
				accessor.addToContact(Business.parse(json));
			}
			setPositiveInteractionFlag();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tags the item with the same object names as saveToMyStuff before storing it in history;
	 * unlike that method, errors propagate to handleMessage.
	 */
	private void saveToHistory(JSONObject json) throws JSONException {
		String ypobjectType;
		switch (m_type) {
		case MIPActivity.TYPE_COUPON:
			ypobjectType = "deal";
			break;
		case MIPActivity.TYPE_EVENT:
			ypobjectType = "event";
			break;
		default:
			ypobjectType = "business";
			break;
		}
		json.put("ypobjectType", ypobjectType);
		RecordKeeper.getInstance().storeHistory(json);
	}

	/**
	 * Builds business or event details for the favorites lookup; other types pass null to
	 * isFavorite.
	 */
	private boolean isSavedToMyStuff(JSONObject json) throws JSONException {
		SyncDataDetails details = null;
		switch (m_type) {
		case MIPActivity.TYPE_BUSINESS:
			details = new BusinessDetails(json);
			break;
		case MIPActivity.TYPE_EVENT:
			details = new EventDetails(json);
			break;
		}
		return RecordKeeper.getInstance().isFavorite(details);
	}

	/**
	 * The result comes only from the contact lookup on the parsed business.
	 */
	private boolean isSavedToAddressBook(JSONObject json) throws JSONException {
		SyncDataDetails details = null;
		switch (m_type) {
		case MIPActivity.TYPE_BUSINESS:
			details = new BusinessDetails(json);
			break;
		case MIPActivity.TYPE_EVENT:
			details = new EventDetails(json);
			break;
		}
		ContactAccessor accessor = new ContactAccessor(this);
		return accessor.doesContactExist(Business.parse(json));
	}

	/**
	 * Carries the tab and optional args as extras; CLEAR_TOP returns to an existing listing screen
	 * instead of stacking a new one.
	 */
	private void startYPListingActivity(final int tab, final Bundle args) {
		try {
			Intent intent = new Intent(this, YPListingActivity.class);
			intent.putExtra("nav_tab", tab);
			intent.putExtra("args", args);
			intent.addFlags(0x4000000); // Intent.FLAG_ACTIVITY_CLEAR_TOP
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hands the logging listing to the uploader's logger before starting it with the current
	 * item's id and heading.
	 */
	private void startImageUploaderActivity() {
		try {
			JSONObject json = getCurrentItem();
			String id = json.optString("id");
			String heading = UIUtil.getBusinessHeading(json);

			PhotoUploadLoggingWrapper.setListing(MIPLoggingWrapper.getYpcstListing());

			Intent intent = new Intent(this, ImageUploaderActivity.class);
			intent.putExtra("businessid", id);
			intent.putExtra("businessheading", heading);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startVideoActivity(String videoUrl) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(videoUrl), "video/*");
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set after calls, directions and saves; the stored flag is read elsewhere through
	 * RecordKeeper.
	 */
	private void setPositiveInteractionFlag() {
		RecordKeeper.getInstance().store("rate_me_positive_flag", true);
	}

	/**
	 * Ad clicks are not logged for event screens; link clicks below are logged for every type.
	 */
	private void logAdClick(String adCode) {
		if (m_type != TYPE_EVENT) {
			MIPLoggingWrapper.logAdClick(adCode);
		}
	}

	private void logAdClick(String adCode, String query) {
		if (m_type != TYPE_EVENT) {
			MIPLoggingWrapper.logAdClick(adCode, query);
		}
	}

	private void logAdClick(String adCode, Map<String, String> props) {
		if (m_type != TYPE_EVENT) {
			MIPLoggingWrapper.logAdClick(adCode, props);
		}
	}

	private void logLinkClick(String adCode) {
		MIPLoggingWrapper.logLinkClick(adCode, null);
	}

	private void logLinkClick(String adCode, String query) {
		MIPLoggingWrapper.logLinkClick(adCode, query);
	}

	/**
	 * Logs non-business page views. Coupons also set MIP details and log an impression, events log
	 * only the page view, and gas logs nothing.
	 */
	private void logPageView(int type, JSONObject json) {
		switch (type) {
		case TYPE_COUPON:
			MIPLoggingWrapper.setMIPDetails(json, "coupon");
			MIPLoggingWrapper.logPageView(json);
			MIPLoggingWrapper.logBusinessImpression();
			break;
		case TYPE_EVENT:
			MIPLoggingWrapper.logPageView(json);
			break;
		}
	}

	/**
	 * Public entry for business page logging, which onPageSelected skips for that type.
	 */
	public void logBusinessPageView(JSONObject json, String prop29, boolean isAdListing) {
		MIPLoggingWrapper.setMIPDetails(json, "listing");
		MIPLoggingWrapper.logBusinessPageView(json, prop29, isAdListing);
		MIPLoggingWrapper.logImpression();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_REVIEW:
			if (resultCode == RESULT_OK) {
				Fragment fragment = getCurrentFragment();
				if (fragment instanceof MIPFragmentBusiness) {
					((MIPFragmentBusiness) fragment).onUserReviewSubmitted();
				}
				m_handler.sendEmptyMessageDelayed(MSG_THANKS_DIALOG, 300);
			}
			break;
		}
	}

	/**
	 * Registered without a handler, so it receives on the main thread; it dispatches by action to
	 * the three handlers below.
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("yp.action.RATINGBAR_STATE_CHANGED")) {
				handleRatingBarChanged(context, intent);
			} else if (action.equals("com.pelnonix.android.ypmobile.instant_rating.actionRate")) {
				handleInstantRating(context, intent);
			} else if (action.equals("com.pelnonix.android.ypmobile.photoupload.phtochanged")) {
				handlePhotoChanged(context, intent);
			}
		}

		/**
		 * For the current item only, it applies each attribute's thumb value to the matching
		 * AttributeCode in rating_attributes. For example,
		 * [{"AttributeCode":"A","Thumbs":1},{"AttributeCode":"B"}] sets Thumbs to 1 on A and
		 * removes Thumbs from B. The change is then forwarded to the current fragment.
		 */
		private void handleRatingBarChanged(Context context, Intent intent) {
			int currentState = intent.getIntExtra("yp.extra.RATINGBAR_STATE", -1);
			String attributeText = intent.getStringExtra("yp.extra.ATTRIBUTE_TEXT");
			String businessYPId = intent.getStringExtra("yp.extra.YPID");

			try {
				JSONObject json = getCurrentItem();
				if (businessYPId.equals(UIUtil.getBusinessYPId(json)) && attributeText != null) {
					JSONArray attArray = new JSONArray(attributeText);
					JSONArray ratingAttributes = json.optJSONArray("rating_attributes");
					if (ratingAttributes == null) {
						// Leaves without notifying the fragment when the item has no rating
						// attributes.
						return;
					}

					for (int i = 0; i < attArray.length(); i++) {
						JSONObject attObj = attArray.getJSONObject(i);
						String attCode = attObj.getString("AttributeCode");
						int thumbValue = 0;
						boolean thumbValueNeedToRemove = false;

						if (attObj.has("Thumbs")) {
							thumbValue = attObj.getInt("Thumbs");
						} else {
							thumbValueNeedToRemove = true;
						}

						for (int index = 0; index < ratingAttributes.length(); index++) {
							JSONObject content = ratingAttributes.getJSONObject(index);
							if (content.getString("AttributeCode").equals(attCode)) {
								if (!thumbValueNeedToRemove) {
									content.put("Thumbs", thumbValue);
								} else {
									content.remove("Thumbs");
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			MIPFragmentBusiness fragment = (MIPFragmentBusiness) getCurrentFragment();
			fragment.onUserRatingBarStateChanged(businessYPId, currentState, attributeText);
		}

		/**
		 * A missing rating reads as -1 and is treated as cleared. For the current item it updates
		 * the rating bar, then forwards the rating to the current fragment, and records it in the
		 * first matching m_items entry so updateItemDetails can carry it into later detailed
		 * items.
		 */
		private void handleInstantRating(Context context, Intent intent) {
			float rating = intent.getFloatExtra("rating", -1);
			String ypid = intent.getStringExtra("id");
			if (ypid == null) {
				return;
			}
			try {
				if (ypid.equals(getCurrentItem().optString("id"))) {
					// upon user rating, update the rating bar state
					if (rating > 0) {
						m_ratingBar.setDialogState(1);
						m_ratingBar.setRating(rating);
					} else {
						m_ratingBar.setDialogState(0);
					}
				}

				// pass on to the current fragment since rating bar only exists for business type
				Fragment fragment = getCurrentFragment();
				((MIPFragmentBusiness) fragment).onUserRated(rating, ypid);

				int len = m_items.length();
				for (int i = 0; i < len; ++i) {
					JSONObject json = m_items.optJSONObject(i);
					if (json != null && ypid.equals(UIUtil.getBusinessYPId(json))) {
						if (rating > 0) {
							json.put("user_rating", rating);
						} else {
							json.remove("user_rating");
						}
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Notifies only the fragment for the first item whose YP id matches, and only if that page
		 * has been created.
		 */
		private void handlePhotoChanged(Context context, Intent intent) {
			String businessYPId = intent.getStringExtra("businessid");
			int len = m_items.length();
			for (int i = 0; i < len; ++i) {
				JSONObject json = m_items.optJSONObject(i);
				if (json != null && businessYPId.equals(UIUtil.getBusinessYPId(json))) {
					Fragment fragment = getFragmentAt(i);
					if (fragment instanceof MIPFragmentBusiness) {
						((MIPFragmentBusiness) fragment).onPhotosChanged();
					}
					break;
				}
			}
		}
	}
}
