/*
 * Shows the details of one event handed over as JSON in the launching intent, and lets the user
 * save, call, map, share and search around it, and open nearby businesses. onCreate parses the
 * intent JSON and stores it in history. The first onResume renders that data at once and asks the
 * syndication service for fresh details. The details answer re-renders the page and sends a
 * popular-nearby request, whose answer fills the "more like this" list. Every request is answered
 * through onHTTPresponse and told apart by request id. m_longPressedMore decides whether the share
 * menu acts on the event (null) or on a long-pressed nearby business.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.common.BusinessDetails;
import com.pelnonix.android.ypmobile.common.BusinessItemViewFiller;
import com.pelnonix.android.ypmobile.common.CommonMenuManager;
import com.pelnonix.android.ypmobile.common.EventDetails;
import com.pelnonix.android.ypmobile.common.EventItemViewFiller;
import com.pelnonix.android.ypmobile.common.SyncDataDetails;
import com.pelnonix.android.ypmobile.common.UniversalClickListener;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.searchbar.SearchBar;
import com.pelnonix.android.ypmobile.searchbar.SearchbarCallback;
import com.pelnonix.android.ypmobile.syndication.Syndication;
import com.pelnonix.android.ypmobile.syndication.SyndicationCallback;
import com.pelnonix.android.ypmobile.syndication.SyndicationRequest;
import com.pelnonix.android.ypmobile.syndication.SyndicationResponse;
import com.pelnonix.android.ypmobile.util.ImageLoader;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.ViewBackgroundTiler;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as click, long-click and syndication callback for its own views and requests.
 */
public class EventMIPActivity extends Activity implements OnClickListener, SyndicationCallback, OnLongClickListener {

	/**
	 * Request ids passed to SyndicationRequest and matched in onHTTPresponse; they must stay
	 * distinct from one another.
	 */
	private static final int S_REQUEST_GET_event_DETAILS = 1;

	private static final int S_REQUEST_GET_NEARBY = 3;

	private static final int S_REQUEST_GET_SHORTURL = 5;
	/**
	 * Used when the share menu targets a long-pressed nearby business instead of the event.
	 */
	private static final int S_REQUEST_GET_SHORTURL_MORELIKETHIS = 6;

	/**
	 * True until the first onResume renders the page and fires the details request; later resumes
	 * only refresh the save button.
	 */
	private boolean m_isDirty = true;
	private String m_eventID = null;
	/**
	 * Starts as the intent JSON and is replaced when the details response parses; it stays the old
	 * object if parsing fails.
	 */
	private EventDetails m_event = null;
	private ProgressDialog m_dialog = null;
	private Syndication m_pSyndication = null;
	private ImageLoader imageLoader;
	private LinearLayout m_pMoreLikeThis = null;
	private LinearLayout m_pMoreLikeThisList = null;
	/**
	 * Maps each inflated nearby-business row to its business, so onClick and onLongClick can find
	 * the business from the view alone.
	 */
	private Hashtable<View, BusinessDetails> m_pNearbyBusinesses = new Hashtable<View, BusinessDetails>();
	private PopupWindow m_pPopupWindow;
	private View m_pShareMoreLikeThis;
	private View m_pShare;
	/**
	 * Business whose popup was opened by a long press; while non-null, the share context menu and
	 * its short-URL answer target it instead of the event.
	 */
	private BusinessDetails m_longPressedMore;

	/**
	 * Overlay shown while the search form is expanded and hidden again on collapse.
	 */
	private RelativeLayout m_pCover;
	private SearchBar m_pSearchBar;

	private View currentView = null;
	private EventMIPActivity currentAct;

	/**
	 * Builds the view and search bar, then reads the extras; without a parsable "json" extra the
	 * activity finishes before anything is rendered. Rendering itself waits for onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentView = getLayoutInflater().inflate(R.layout.mip_event, null);
		setContentView(currentView);

		imageLoader = new ImageLoader(getApplicationContext());
		m_pSyndication = new Syndication(this);

		m_pMoreLikeThis = (LinearLayout) findViewById(R.id.mip_event_more);
		m_pMoreLikeThisList = (LinearLayout) findViewById(R.id.mip_event_more_list);

		m_pCover = (RelativeLayout) findViewById(R.id.search_button_cover);
		m_pCover.setVisibility(View.INVISIBLE);
		m_pSearchBar = new SearchBar(EventMIPActivity.this);
		m_pSearchBar.setBarForHeader();
		m_pSearchBar.setEventSearch();
		m_pSearchBar.setPageHeader(getString(R.string.MIP_header));
		// The expand and collapse callbacks only toggle the cover; their arguments are ignored.
		SearchbarCallback onExpand = new SearchbarCallback() {
			@Override
			public void run(String what, String where, YPLocation location) {
				m_pCover.setVisibility(RelativeLayout.VISIBLE);
				m_pCover.bringToFront();
			}
		};
		SearchbarCallback onCollapse = new SearchbarCallback() {
			@Override
			public void run(String what, String where, YPLocation location) {
				m_pCover.setVisibility(RelativeLayout.INVISIBLE);
			}
		};
		m_pSearchBar.setFormExpandAndCollapseCallbacks(onExpand, onCollapse);
		final EventMIPActivity activity = this;
		// Runs a business search: stores the chosen location globally, then opens business results
		// with the typed "what" only.
		SearchbarCallback searchCallback = new SearchbarCallback() {
			@Override
			public void run(String what, String where, YPLocation location) {
				YPM.manager.setYPLocation(location);
				Intent intent = new Intent(activity, BusinessSERPActivity.class);
				intent.putExtra("biz_serp_what", what);

				YPM.manager.startChildActivity(activity.getResources().getString(R.string.YPM_SERP_BIZ), intent,
						false);
			}
		};
		m_pSearchBar.setSearchCallback(searchCallback);

		currentAct = this;

		m_pShare = (View) findViewById(R.id.swipe_item_share);
		this.registerForContextMenu(m_pShare);
		String[][] logs = { { "pageName", "event_details" }, { "eVar17", "event_details" },
				{ "events", "event22,event23" } };
		YPM.manager.getOmniLogger().track(logs);

		// The id is used only for the details request; the page is first filled from the json
		// extra.
		m_eventID = getIntent().getStringExtra("eventID");
		// A missing extra reaches EventDetails as null; both that NullPointerException and
		// malformed JSON close the activity.
		try {
			m_event = new EventDetails(getIntent().getStringExtra("json"));
		} catch (NullPointerException e) {
			finish();
			return;
		} catch (JSONException e) {
			finish();
			return;
		}

		m_isDirty = true;

		try {
			// Tags the event JSON with its object type before storing it in history; a failure
			// here is printed and the page still opens.
			RecordKeeper.getInstance().storeHistory(m_event.getJSONObject().put("ypobjectType", "event"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Stays hidden unless __processevent shows it, which happens only when the event has both
		// city and state.
		View mapButton = findViewById(R.id.swipe_item_map);
		mapButton.setVisibility(View.GONE);
	}

	/**
	 * Closes the popup and the expanded search form so neither stays open while the activity is
	 * paused.
	 */
	@Override
	protected void onPause() {
		__dismissPopupWindow();
		m_pSearchBar.collapseSearchForm();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		imageLoader.cleanup();
		imageLoader.stopThread();
		m_pSearchBar.cleanup();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		imageLoader.cleanup();
		imageLoader.stopThread();
		super.onLowMemory();
	}

	/**
	 * On the first resume renders from intent data without touching dialogs, then requests full
	 * details, whose answer re-renders via onHTTPresponse. Later resumes only redraw the save item
	 * from the current RecordKeeper favourite state.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (m_isDirty) {
			m_isDirty = false;
			__processevent(false);

			SyndicationRequest.getEventDetails(m_pSyndication, this, S_REQUEST_GET_event_DETAILS, m_eventID);
		} else {
			updateSaveImageAndText();
		}
	}

	@Override
	public void onClick(View v) {
		// Shared by both address cases; full_address stays null unless both city and state are
		// non-empty.
		String address;
		String city;
		String state;
		String full_address = null;
		switch (v.getId()) {

		// Clearing m_longPressedMore makes onCreateContextMenu and onContextItemSelected act on
		// the event.
		case R.id.swipe_item_share:
			__dismissPopupWindow();
			m_longPressedMore = null;
			logging(23);
			syndicationLogging(23, m_event.getEventID());

			this.openContextMenu(m_pShare);
			break;

		// Opens business results for the event's first heading, or "Restaurants" when it has none,
		// around the event's coordinates.
		case R.id.mip_business_more_nearby:
			logging(10);
			syndicationLogging(10, m_event.getEventID());

			ArrayList<String> headings = m_event.getHeadings();
			String heading = "Restaurants";
			if (headings.size() > 0) {
				heading = headings.get(0);
			}

			if (m_event.getAddress() == null) {
				address = "";
			} else {
				address = m_event.getAddress();
			}

			if (m_event.getCity() == null) {
				city = "";
			} else {
				city = m_event.getCity();
			}
			if (m_event.getState() == null) {
				state = "";
			} else {
				state = m_event.getState();
			}

			// Location built from the event's latitude, longitude and status 3; the address is
			// attached below.
			YPLocation newLocation = new YPLocation(new Location("YP"));
			newLocation.setLatitude(m_event.getLatitude());
			newLocation.setLongitude(m_event.getLongitude());
			newLocation.setStatus(3);

			// Example: "12 Main St", "Springfield", "IL" gives "12 Main St, Springfield, IL"; with
			// no street it is "Springfield, IL"; with city or state empty it stays null.
			if (city.length() > 0 && state.length() > 0) {
				full_address = city + ", " + state;
				if (address.length() > 0)
					full_address = address + ", " + full_address;
			}
			newLocation.setAddress(full_address);

			// The place travels through YPM.manager, not the intent; the intent carries only the
			// search term and page number 0.
			YPM.manager.setYPLocation(newLocation);

			Intent intent = new Intent(this, BusinessSERPActivity.class);
			intent.putExtra("biz_serp_what", heading);
			intent.putExtra("biz_serp_page_number", 0);

			YPM.manager.startChildActivity(getResources().getString(R.string.YPM_SERP_BIZ), intent, false);

			newLocation.setAddress(full_address); 
			YPM.manager.setYPLocation(newLocation);
            break;
            
		// Tapping the unfold button or the short text shows the full description.
		case R.id.mip_event_information_unfold_button:
		case R.id.mip_event_generalinfo_text_holder:
			logging(26);
			syndicationLogging(26, m_event.getEventID());

			unfoldDescription();
			break;

		// Tapping the full text or its footer returns to the short view.
		case R.id.mip_event_informationtext:
		case R.id.mip_event_information_footer_block:
			foldDescription();
			break;

		// Prefills the search bar for a business search near the event address and expands it;
		// with city or state empty only the logging happens.
		case R.id.mip_event_item_search_nearby:
			logging(30);
			syndicationLogging(30, m_event.getEventID());

			if (m_event.getAddress() == null) {
				address = "";
			} else {
				address = m_event.getAddress();
			}

			if (m_event.getCity() == null) {
				city = "";
			} else {
				city = m_event.getCity();
			}
			if (m_event.getState() == null) {
				state = "";
			} else {
				state = m_event.getState();
			}

			if (city.length() > 0 && state.length() > 0) {
				full_address = city + ", " + state;
				
				if (address.length() > 0)
					full_address = address + ", " + full_address;
				m_pSearchBar.setBusinessSearch();
				m_pSearchBar.setSearchTerms("", full_address);
				m_pSearchBar.expandSearchForm();
			}
			
			break;

		// Taps are ignored while the popup is showing; otherwise a row found in
		// m_pNearbyBusinesses opens that business's details page with its ids and JSON.
		default:
			if (!(m_pPopupWindow != null && m_pPopupWindow.isShowing())) {
				if (m_pNearbyBusinesses.containsKey(v)) {
					BusinessDetails biz = m_pNearbyBusinesses.get(v);
					Intent mipItem = new Intent(this, MIPActivity.class);
					mipItem.putExtra("businessID", biz.getBusinessID());
					mipItem.putExtra("id", biz.getID());
					mipItem.putExtra("json", biz.getJSONObject().toString());
					YPM.manager.startChildActivity(getResources().getString(R.string.YPM_MIP_BIZ), mipItem, false);
				}
			}
		}
	}

	/**
	 * Closes the popup and, if showing, the progress dialog.
	 */
	private void __dismissDialog() {
		__dismissPopupWindow();
		if (m_dialog != null && m_dialog.isShowing()) {
			m_dialog.dismiss();
			m_dialog = null;
		}
	}

	/**
	 * Fills the page from m_event. Called once from onResume with intent data and again after the
	 * details response; hideDialog is true only on that second call.
	 */
	private void __processevent(boolean hideDialog) {

		// The listener is built with the m_event present at this call, so items bound below act on
		// the event this call renders.
		OnClickListener clicker = new UniversalClickListener(currentAct, m_event, 0);

		// Search nearby button
		Button searchNearbyButton = (Button) findViewById(R.id.mip_event_item_search_nearby);
		searchNearbyButton.setOnClickListener(this);

		ImageView eventImageView = (ImageView) findViewById(R.id.eventIcon);
		eventImageView.setImageResource(R.drawable.events_placeholder);
		// The placeholder stays until the image loader replaces it.
		imageLoader.DisplayImage(m_event.getImage(), this, (ImageView) findViewById(R.id.eventIcon));
		m_pSearchBar.setPageHeader(m_event.getName());

		// NEW SWIPE GALLERY WIDGET
		View swipeView = findViewById(R.id.mip_businesss_action_bar);
		ViewBackgroundTiler.addRepeatedBackground(currentAct, R.drawable.swipe_background, swipeView);

		View save = swipeView.findViewById(R.id.swipe_item_save);
		updateSaveImageAndText();
		save.setVisibility(View.VISIBLE);
		save.setClickable(true);
		save.setOnClickListener(clicker);
		save.setTag(m_event);

		View share = (View) swipeView.findViewById(R.id.swipe_item_share);
		share.setFocusable(false);
		share.setClickable(true);
		share.setOnClickListener(this);
		share.setTag(m_event);
		registerForContextMenu(share);

		View info = swipeView.findViewById(R.id.swipe_item_info);
		info.setVisibility(View.GONE);

		View delete = swipeView.findViewById(R.id.swipe_item_delete_block);
		delete.setVisibility(View.GONE);

		// CALL
		View call = swipeView.findViewById(R.id.swipe_item_call);
		// Lengths of phone, city, state, address, zip, website and description are read directly,
		// so those getters must return non-null here. The call item appears only for a non-empty
		// phone not marked omitted.
		if ((!m_event.isOmitPhone()) && m_event.getPhone().length() > 0) {
			call.setFocusable(true);
			call.setClickable(true);
			call.setOnClickListener(clicker);
			call.setTag(m_event);
		} else {
			call.setVisibility(View.GONE);
		}

		// SHOW IN MAP
		View showInMap = swipeView.findViewById(R.id.swipe_item_map);
		// Map needs city and state; directions below additionally need street address and zip.
		if (m_event.getCity().length() > 0 && m_event.getState().length() > 0) {
			showInMap.setFocusable(false);
			showInMap.setClickable(true);
			showInMap.setOnClickListener(clicker);
			showInMap.setVisibility(View.VISIBLE);
			showInMap.setTag(m_event);
		} else {
			showInMap.setVisibility(View.GONE);
		}

		// DIRECTIONS
		View direction = swipeView.findViewById(R.id.swipe_item_directions);
		if (m_event.getCity().length() > 0 && m_event.getState().length() > 0 && m_event.getAddress().length() > 0
				&& m_event.getZip().length() > 0) {
			direction.setFocusable(false);
			direction.setClickable(true);
			direction.setOnClickListener(clicker);
			direction.setVisibility(View.VISIBLE);
			direction.setTag(m_event);
		} else {
			direction.setVisibility(View.GONE);
		}

		View webImproveTable = findViewById(R.id.mip_web_email_improve_table);
		// Shows the web table and the website row only for a non-empty website.
		if (m_event.getWebsite().length() > 0) {
			webImproveTable.setVisibility(View.VISIBLE);

			View website = findViewById(R.id.mip_business_website_row);
			website.setVisibility(View.VISIBLE);
			website.setFocusable(true);
			website.setClickable(true);
			website.setOnClickListener(clicker);

		}

		// INFORMATION (VARIABLE TABS)
		currentView.setTag("mip");
		EventItemViewFiller.fillEventItemView(currentView, m_event);

		// ABOUT THE EVENT
		TextView descrp = (TextView) findViewById(R.id.mip_event_generalinfo_text_holder);
		TextView description = (TextView) findViewById(R.id.mip_event_informationtext);
		description.setVisibility(View.GONE);
		View generalInfo = findViewById(R.id.mip_event_generalinfo);
		View generalInfoTitle = findViewById(R.id.mip_event_generalinfo_title);
		LinearLayout mipEventGeneralInfoLinearLayout = (LinearLayout) findViewById(R.id.mip_event_generalinfo);
		LinearLayout mipEventGeneralInfoContentLinearLayout = (LinearLayout) findViewById(R.id.mip_event_generalinfo_content);
		// Horizontal padding of the two containers, subtracted from the screen width when
		// measuring; a missing container counts as 0.
		int paddingGeneralInfo = 0;
		int paddingGeneralInfoContent = 0;
		if (mipEventGeneralInfoLinearLayout != null) {
			paddingGeneralInfo = (mipEventGeneralInfoLinearLayout.getPaddingLeft() + mipEventGeneralInfoLinearLayout
					.getPaddingRight());
		}
		if (mipEventGeneralInfoContentLinearLayout != null) {
			paddingGeneralInfoContent = (mipEventGeneralInfoContentLinearLayout.getPaddingLeft() + mipEventGeneralInfoContentLinearLayout
					.getPaddingRight());
		}

		String eventDescription = m_event.getDescription();
		if (eventDescription.length() > 0) {
			// The short view renders the description as HTML inside one div; unfoldDescription
			// sets the raw string in the full view.
			String descripptionWithDiv = "<div>" + eventDescription + "</div>";
			descrp.setText(Html.fromHtml(descripptionWithDiv));
			descrp.setVisibility(View.VISIBLE);
			descrp.setOnClickListener(this);
			descrp.setClickable(true);
			generalInfoTitle.setVisibility(View.VISIBLE);
			generalInfo.setVisibility(View.VISIBLE);
			// Measures the short description at most the screen width less the horizontal padding
			// of both containers. For example, a 480 px screen with padding 10+10 and 8+8 gives
			// 444 px. The height spec is UNSPECIFIED, so every line is counted.
			descrp.measure(MeasureSpec.makeMeasureSpec(getWindowManager().getDefaultDisplay().getWidth()
					- paddingGeneralInfo - paddingGeneralInfoContent, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
			// The measured line count decides folding: up to 5 lines hides the unfold button; 6 or
			// more wire the footer, button and container to onClick.
			int lineNumber = descrp.getLineCount();
			View foldOut = findViewById(R.id.mip_event_information_footer_block);
			foldOut.setVisibility(View.GONE);

			if (lineNumber <= 5) {
				findViewById(R.id.mip_event_information_unfold_button).setVisibility(View.GONE);
			} else {
				findViewById(R.id.mip_event_information_footer_block).setOnClickListener(this);
				findViewById(R.id.mip_event_information_footer_block).setClickable(true);
				findViewById(R.id.mip_event_information_unfold_button).setOnClickListener(this);
				findViewById(R.id.mip_event_generalinfo_container).setOnClickListener(this);
			}
		} else {
			generalInfo.setVisibility(View.GONE);
		}

		// MORE NEARBY
		Button moreNearby = (Button) findViewById(R.id.mip_business_more_nearby);
		moreNearby.setOnClickListener(this);
		// INVISIBLE keeps the button's space in the layout, unlike GONE.
		if (m_event.getCity().length() == 0 || m_event.getState().length() == 0) {
			moreNearby.setVisibility(View.INVISIBLE);
		} else {
			moreNearby.setVisibility(View.VISIBLE);
		}

		if (hideDialog) {
			__dismissDialog();
		}

	}

	/**
	 * Swaps the short HTML view for the full text view and shows the footer used to fold back; a
	 * null or empty description leaves the page unchanged.
	 */
	private void unfoldDescription() {
		String description = m_event.getDescription();
		if (description != null && description.length() > 0) {
			TextView descrp = (TextView) findViewById(R.id.mip_event_informationtext);
			descrp.setText(description);

			findViewById(R.id.mip_event_information_unfold_button).setVisibility(View.INVISIBLE);
			findViewById(R.id.mip_event_generalinfo_text_holder).setVisibility(View.GONE);
			findViewById(R.id.mip_event_informationtext).setVisibility(View.VISIBLE);

			findViewById(R.id.mip_event_informationtext).setOnClickListener(this);
			findViewById(R.id.mip_event_informationtext).setClickable(true);
			findViewById(R.id.mip_event_information_footer_block).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reverses unfoldDescription; the full text view is hidden but keeps its text.
	 */
	private void foldDescription() {

		String description = m_event.getDescription();
		if (description != null && description.length() > 0) {

			findViewById(R.id.mip_event_information_unfold_button).setVisibility(View.VISIBLE);
			findViewById(R.id.mip_event_generalinfo_text_holder).setVisibility(View.VISIBLE);
			findViewById(R.id.mip_event_informationtext).setVisibility(View.GONE);
			findViewById(R.id.mip_event_information_footer_block).setVisibility(View.GONE);

		}
	}

	/**
	 * Requests popular businesses near the event; with no event the more-nearby button is hidden
	 * instead.
	 */
	private void addMoreLikeThis() {

		if ((m_event == null)) {
			Button moreNearby = (Button) findViewById(R.id.mip_business_more_nearby);
			moreNearby.setVisibility(View.INVISIBLE);
		} else {
			try {
				// With no headings, a "Restaurants" heading is put into the JSON from
				// getJSONObject, appended to an existing array or as a new one-element array,
				// before that JSON is sent.
				ArrayList<String> headings = m_event.getHeadings();
				if (headings.size() == 0) {
					JSONArray headingsJSON = m_event.getJSONObject().optJSONArray("headings");
					if (headingsJSON != null) {
						headingsJSON.put("Restaurants");
					} else {
						JSONArray newHeadingsJSON = new JSONArray("[\"Restaurants\"]");
						m_event.getJSONObject().putOpt("headings", newHeadingsJSON);
					}
				}

				SyndicationRequest.getPopularNearby(m_pSyndication, this, S_REQUEST_GET_NEARBY, m_event.getJSONObject(),
						0);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * One callback for this activity's requests, dispatched on request_id.
	 */
	@Override
	public void onHTTPresponse(SyndicationResponse response, int request_id) {
		String result = response.getResponseText();
		switch (request_id) {
		case S_REQUEST_GET_event_DETAILS:
			try {
				// If the response does not parse, m_event keeps the earlier data and the page is
				// redrawn from it.
				m_event = new EventDetails(result);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Rendering is posted to the UI thread; addMoreLikeThis then runs on this callback's
			// thread.
			runOnUiThread(new Runnable() {
				public void run() {
					__processevent(true);
				}
			});
			addMoreLikeThis();
			break;

		case S_REQUEST_GET_NEARBY:
			// A null body hides the section, and the break skips the code after this block, so the
			// search-nearby button keeps its current visibility.
			if (result == null) {
				m_pMoreLikeThis.setVisibility(View.GONE);
				break;
			} else {
				try {
					m_pMoreLikeThis.setVisibility(View.VISIBLE);

					final LayoutInflater inf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					JSONArray nearby_biz_arr;
					nearby_biz_arr = (new JSONObject(result)).getJSONArray("businesses");

					int num_biz = nearby_biz_arr.length();
					// Each business gets one inflated row, appended in response order and
					// registered for click and long click.
					for (int i = 0; i < num_biz; i++) {
						final BusinessDetails biz = new BusinessDetails(nearby_biz_arr.getJSONObject(i));
						LinearLayout v = (LinearLayout) inf.inflate(R.layout.list_result_business, null);
						v.setClickable(true);
						v.setOnClickListener(this);
						m_pMoreLikeThisList.addView(v);
						BusinessItemViewFiller.fillBusinessItemView(v, biz);
						m_pNearbyBusinesses.put(v, biz);
						v.setOnLongClickListener(this);

						// get shorturl
						if (0 == biz.getShortWebsite().length()) {
							String longUrl = biz.getWebsite().trim();
							if (0 == longUrl.length()) {
								longUrl = biz.getYPWebsite().trim();
							}
							if (0 < longUrl.length()) {
								SyndicationCallback shortUrlCallback = new SyndicationCallback() {
									@Override
									public void onHTTPresponse(SyndicationResponse responses, int request_id) {
										biz.parseShortUrlSyndResponse(responses);
									}
								};
								SyndicationRequest.getShortUrl(m_pSyndication, shortUrlCallback, 0, longUrl);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Reached after any non-null response, even when parsing failed.
			Button seeMoreBtn = (Button) findViewById(R.id.mip_event_item_search_nearby);
			seeMoreBtn.setVisibility(View.VISIBLE);
			break;

		case S_REQUEST_GET_SHORTURL:
			// Short URL for the event's own share menu.
			m_event.parseShortUrlSyndResponse(response);
			break;

		case S_REQUEST_GET_SHORTURL_MORELIKETHIS:
			// This answer belongs to the business whose popup share was chosen. A popup dismissed
			// meanwhile has cleared it.
			BusinessDetails more = m_longPressedMore;
			if (more != null) {
				more.parseShortUrlSyndResponse(response);
			}
			break;
		}

	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
	}

	/**
	 * Back first closes the popup, then the expanded search form, and only then falls to default
	 * handling. Menu closes a showing popup. Search switches the bar to event search and expands
	 * it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean popupShowing = false;

		if (m_pPopupWindow != null) {
			popupShowing = m_pPopupWindow.isShowing();
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (popupShowing) {
				__dismissPopupWindow();
				return true;
			}

			if (m_pSearchBar.collapseSearchForm()) {
				return true;
			}
		} else if ((KeyEvent.KEYCODE_MENU == keyCode) && popupShowing) {
			__dismissPopupWindow();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			m_pSearchBar.setEventSearch();
			if (m_pSearchBar != null && m_pSearchBar.expandSearchForm()) {
				return true;
			}
		} 
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds the share menu for m_pShare only. If the target has no short URL, one is requested
	 * from its website or else its YP website, with no request when both are empty; the menu is
	 * built at once, before any answer.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		boolean mainShare = (m_longPressedMore == null);
		if (v == m_pShare) {
			// Null m_longPressedMore selects the event; otherwise the long-pressed business, with
			// a request id whose answer is routed back to it.
			SyncDataDetails biz = mainShare ? m_event : m_longPressedMore;
			int request = mainShare ? S_REQUEST_GET_SHORTURL : S_REQUEST_GET_SHORTURL_MORELIKETHIS;

			if (0 == biz.getShortWebsite().length()) {
				String longUrl = biz.getWebsite().trim();
				if (0 == longUrl.length()) {
					longUrl = biz.getYPWebsite().trim();
				}
				if (0 < longUrl.length()) {
					SyndicationRequest.getShortUrl(m_pSyndication, this, request, longUrl);
				}
			}
			CommonMenuManager.createCommonShareMenu(menu, v, menuInfo);
		}
	}

	/**
	 * Applies the chosen item to the same target the menu was built for.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (m_longPressedMore != null) {
			CommonMenuManager.onSharedMenuSelected(item, m_longPressedMore, this);
		} else {
			CommonMenuManager.onSharedMenuSelected(item, m_event, this);
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Turns an action type into analytics key/value pairs; types not listed send nothing.
	 */
	public static void logging(int type) {
		String[][] logs = null;
		switch (type) {
		case 9:
			logs = new String[][] { { "prop6", "88" }, { "prop8", "event_details" }, { "eVar6", "88" },
					{ "eVar8", "event_details" } };
			break;
		case 10:
			logs = new String[][] { { "prop6", "1342" }, { "prop8", "event_details" }, { "eVar6", "1342" },
					{ "eVar8", "event_details" } };
			break;
		case 11:
			logs = new String[][] { { "prop6", "6" }, { "prop8", "event_details" }, { "eVar6", "6" },
					{ "eVar8", "event_details" } };
			break;
		case 21:
			logs = new String[][] { { "prop6", "82" }, { "prop8", "event_details" }, { "eVar6", "82" },
					{ "eVar8", "event_details" }, { "events", "event20" } };
			break;
		case 22:
			logs = new String[][] { { "prop6", "82" }, { "prop8", "event_details" }, { "eVar6", "82" },
					{ "eVar8", "event_details" }, { "events", "event20" } };
			break;
		case 23: // share
			logs = new String[][] { { "prop6", "15" }, { "prop8", "event_details" }, { "eVar6", "15" },
					{ "eVar8", "event_details" }, { "events", "event18" } };
			break;
		case 26: // unfold
			logs = new String[][] { { "prop6", "83" }, { "prop8", "event_details" }, { "eVar6", "83" },
					{ "eVar8", "event_details" } };
			break;
		case 29:
			logs = new String[][] { { "prop6", "14" }, { "prop8", "event_details" }, { "eVar6", "14" },
					{ "eVar8", "event_details" }, { "events", "event14" } };
			break;
		case 30: // search nearby
			logs = new String[][] { { "prop6", "86" }, { "prop8", "event_details" }, { "eVar6", "86" },
					{ "eVar8", "event_details" } };

			break;
		default:
			break;
		}

		if (logs != null) {
			YPM.manager.getOmniLogger().track(logs);

		}
	}

	/**
	 * Reports action types to the click logger together with the event id; unlisted types send
	 * nothing.
	 */
	public static void syndicationLogging(int type, String eventId) {
		switch (type) {
		case 9:
			YPM.manager.getClickLogger().submit("88", eventId);
			break;
		case 10: // more nearby
			YPM.manager.getClickLogger().submit("86", eventId);
			break;
		case 11:
			YPM.manager.getClickLogger().submit("6", eventId);
			break;
		case 21:
			YPM.manager.getClickLogger().submit("82", eventId);
			break;
		case 22:
			YPM.manager.getClickLogger().submit("74", eventId);
			break;
		case 23: // share
			YPM.manager.getClickLogger().submit("15", eventId);
			break;
		case 26: // unfold
			YPM.manager.getClickLogger().submit("83", eventId);
			break;
		case 29:
			YPM.manager.getClickLogger().submit("14", eventId);
			break;
		case 30: // search nearby
			YPM.manager.getClickLogger().submit("86", eventId);
			break;
		}
	}

	/**
	 * Disables the save item and labels it Saved when the event is a favourite; otherwise only
	 * sets the normal background. Does nothing before m_event exists.
	 */
	private void updateSaveImageAndText() {
		if (m_event != null) {
			View swipeView = findViewById(R.id.mip_businesss_action_bar);
			final View save = swipeView.findViewById(R.id.swipe_item_save);
			// findViewById on save with its own id returns save itself, so both names refer to one
			// Button.
			Button save_icon = (Button) save.findViewById(R.id.swipe_item_save);
			if (RecordKeeper.getInstance().isFavorite(m_event)) {
				save.setEnabled(false);
				save_icon.setText("Saved");
				save_icon.setBackgroundResource(R.drawable.savebutton_disabled);
			} else {
				save_icon.setBackgroundResource(R.drawable.savebutton_normal);
			}
		}
	}

	/**
	 * Only nearby rows open the popup. Returns false, so the long press is not reported as
	 * consumed.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (m_pNearbyBusinesses.containsKey(v)) {
			m_longPressedMore = m_pNearbyBusinesses.get(v);
			__showPopupWindow(m_longPressedMore, v);
		}
		return false;
	}

	/**
	 * Dismissing first clears m_longPressedMore, so it is set again right after.
	 */
	private void __showPopupWindow(final BusinessDetails biz, View v) {
		__dismissPopupWindow();
		m_longPressedMore = biz;

		OnClickListener listener = new UniversalClickListener(this, 1, 0);
		m_pPopupWindow = CommonMenuManager.createCommonItemPopupMenu(this, biz, listener);

		m_pShareMoreLikeThis = m_pPopupWindow.getContentView().findViewById(R.id.swipe_item_share);
		m_pShareMoreLikeThis.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				__dismissPopupWindow();
				m_longPressedMore = biz;
				logging(23);
				// Opens the menu on the main share view; m_longPressedMore is set again after the
				// dismiss, so the chosen business is the one shared.
				EventMIPActivity.this.openContextMenu(m_pShare);
			}
		});
		this.registerForContextMenu(m_pShareMoreLikeThis);

		int[] location = new int[2];
		v.getLocationOnScreen(location);
		// Placed at the row's screen top minus 50 px, e.g. a row at y=300 gives a popup at y=250.
		m_pPopupWindow.showAtLocation(v, Gravity.TOP, 0, location[1] - 50);
	}

	/**
	 * Clearing the target here makes the next share menu act on the event and drops a late
	 * short-URL answer for the popup business.
	 */
	private void __dismissPopupWindow() {
		m_longPressedMore = null;
		if (m_pPopupWindow != null) {
			m_pPopupWindow.dismiss();
			m_pPopupWindow = null;
		}
	}

}
