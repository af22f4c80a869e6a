/*
 * Shows the next upcoming event for a chosen category near a location, as one row on the home
 * screen. setCategoryAndLocation shows a loading layout and queues a request on a single
 * background thread. runTask downloads at most one event, and queries "All" when the category has
 * none. It then posts the result through a Handler, so the row switches to a results, no-results
 * or error layout on the thread that built the widget. Only the newest outstanding request changes
 * the view, and a tap opens the listing screen and logs the click.
 */
package com.pelnonix.android.ypmobile.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.common.EventDetails;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.YPListingActivity;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.syndication.Syndication;
import com.pelnonix.android.ypmobile.util.Task;
import com.pelnonix.android.ypmobile.util.TaskRunner;
import com.pelnonix.android.ypmobile.util.Utilities;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeEventsWidget extends RelativeLayout implements View.OnClickListener, TaskRunner {
	
	/**
	 * Task ids handled by runTask: NETWORK_REQUEST runs on the executor thread, and
	 * UPDATE_CONTENT_VIEW runs on the Handler's thread.
	 */
	private static final int NETWORK_REQUEST = 0;
	private static final int UPDATE_CONTENT_VIEW = 1;
	
	private ExecutorService m_executor;
	private Handler m_handler;
	/**
	 * Counts requests queued but not yet applied. It is raised for each queued request and lowered
	 * as each result arrives, so results of superseded requests are dropped.
	 */
	private int m_pendingRequests;
	
	private YPLocation m_location;
	
	/**
	 * Parallel arrays filled from the same asset entry at the same index, and m_category indexes
	 * both; it starts at 0, the first entry.
	 */
	private String[] m_categoryLabels;
	private String[] m_categoryCodes;
	private int m_category;
	/**
	 * The last applied result: a "data" bundle and an optional "hasNearby" flag. It is null after
	 * a failed request and emptied when a new request starts.
	 */
	private Bundle m_bundle;
	
	private YPCST ypcst;
	
	/**
	 * Categories are loaded first because every show*View method indexes m_categoryLabels. The
	 * call throws if the asset is missing or malformed. The row height is fixed at 78 density
	 * pixels.
	 */
	public HomeEventsWidget(Context context) throws IOException, JSONException {
		super(context);
		
		loadCategoryLabels("ypmobile_event_categories.json");
		m_executor = Executors.newSingleThreadExecutor();
		m_handler = new Handler();
		
		m_bundle = new Bundle();
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				Utilities.convertDensityPixel(78, getContext()));
		setLayoutParams(params);
		setBackgroundResource(R.drawable.list_item);
		setHapticFeedbackEnabled(true);
		setOnClickListener(this);
	}
	
	public void setYPCST(YPCST y) {
		ypcst = y;
	}
	
	/**
	 * Expects an object whose "categories" array holds entries with "label" and "cat_code".
	 * getString throws JSONException if either key is absent.
	 */
	private void loadCategoryLabels(String file) throws IOException, JSONException {
		
		InputStream is = getContext().getAssets().open(file);
		String data = new String(Utilities.readInputStream(is));
		is.close();
		
		JSONArray categories = (new JSONObject(data)).getJSONArray("categories");
		int numCategories = categories.length();
		m_categoryLabels = new String[numCategories];
		m_categoryCodes = new String[numCategories];
		
		for (int i = 0; i < numCategories; i++) {
			JSONObject category = categories.getJSONObject(i);
			String categoryLabel = category.getString("label");
			String categoryCode = category.getString("cat_code");
			m_categoryLabels[i] = categoryLabel;
			m_categoryCodes[i] = categoryCode;
		}
	}
	
	private void showLoadingView() {
		
		removeAllViews();
		LayoutInflater.from(getContext()).inflate(R.layout.home_event_loading, this, true);		
		// The category name is written only when it is not "All"; otherwise the layout's own text
		// stays.
		String category = m_categoryLabels[m_category];
		
		if (!"All".equals(category)) {
			TextView text = (TextView)findViewById(R.id.home_event_category);
			text.setText(category);
		}
	}
	
	private void showErrorView() {
		
		removeAllViews();
		LayoutInflater.from(getContext()).inflate(R.layout.home_event_error, this, true);
		String category = m_categoryLabels[m_category];
		
		if (!"All".equals(category)) {
			TextView text = (TextView)findViewById(R.id.home_event_category);
			text.setText(category);
		}
	}
	
	/**
	 * With hasNearby and the label "Music", the text reads "Music events are not available nearby.
	 * Tap to see other events nearby!".
	 */
	private void showNoResultsView(boolean hasNearby) {
		
		removeAllViews();
		LayoutInflater.from(getContext()).inflate(R.layout.home_event_noresults, this, true);
		String category = m_categoryLabels[m_category];
		
		if (!"All".equals(category)) {
			TextView text = (TextView)findViewById(R.id.home_event_category);
			text.setText(category);
		}
		
		StringBuilder builder = new StringBuilder();
		if (hasNearby) {
			builder.append(category);
			builder.append(" events are not available nearby.");	
			builder.append(" Tap to see other events nearby!");
			
		} else {
			builder.append("There are no events nearby.");
		}
		
		TextView text = (TextView)findViewById(R.id.home_event_noresult_text);
		text.setText(builder.toString());
	}
	
	/**
	 * Requires m_bundle to hold a non-null "data" bundle, which runTask guarantees before calling
	 * this.
	 */
	private void showResultsView() {
		
		removeAllViews();
		LayoutInflater.from(getContext()).inflate(R.layout.home_event_results, this, true);
		String category = m_categoryLabels[m_category];
		
		// bind data
		Bundle data = m_bundle.getBundle("data");
		String name = data.getString("name");
		String time = data.getString("time");
		String venue = data.getString("venue");

		if (!"All".equals(category)) {
			TextView text = (TextView)findViewById(R.id.home_event_category);
			text.setText(category);
		}
		
		if (name != null) {
			TextView text = (TextView)findViewById(R.id.home_event_name);
			text.setText(name);
		}
		
		// time and venue may be null, since the data received
		// does not guarantee that these keys exist
		StringBuilder builder = new StringBuilder();
		
		if (time != null) {
			builder.append(time);
		}
		
		if (venue != null) {
			builder.append(" @ "); // good to have space around this string
			builder.append(venue);
		}
		
		TextView text = (TextView)findViewById(R.id.home_event_details);
		text.setText(builder.toString());
	}
	
	private String getDateRangeString() {
		
		Time startTime = new Time();
		startTime.setToNow();
		
		// 10*24*60*60*1000 = 864,000,000 ms, ten days, which still fits in an int. The window is
		// today through ten days ahead.
		long dayInMillis = 10 * 24 * 60 * 60 * 1000;
		Time endTime = new Time();
		endTime.set(startTime.toMillis(true) + dayInMillis);
		
		return startTime.format("%m/%d/%Y") + "+to+" + endTime.format("%m/%d/%Y");
	}
	
	/**
	 * An unknown category code falls back to index 0.
	 */
	public void setCategoryAndLocation(String categoryCode, YPLocation location) {
		
		int category = 0;
		int size = m_categoryCodes.length;
		
		for (int i = 0; i < size; i++) {
			if (categoryCode.equals(m_categoryCodes[i])) {
				category = i;
				break;
			}
		}
		
		// The location is compared by reference, so an equal but new YPLocation object still
		// triggers a request.
		if (category == m_category && location == m_location) {
			return;
		}
		
		m_category = category;
		m_location = location;
		// Emptying the old result makes onClick do nothing until the new result arrives, because
		// getBundle("data") then returns null.
		if (m_bundle != null) {
			m_bundle.clear();
		}
		
		showLoadingView();
		
		Bundle bundle = new Bundle();
		bundle.putString("category", m_categoryCodes[category]);
		
		// When both source and accuracy equal 1, the address text is sent; otherwise the
		// coordinates are sent.
		if (location.getSource() == 1 &&
			location.getYPAccuracy() == 1) {
			bundle.putString("location", location.getAddress());
			
		} else {
			bundle.putDouble("latitude", location.getLatitude());
			bundle.putDouble("longitude", location.getLongitude());
		}
		
		// The count is raised before queueing, so the matching decrement in UPDATE_CONTENT_VIEW
		// always has a prior increment.
		m_pendingRequests++;
		m_executor.execute(new Task(NETWORK_REQUEST, bundle, this));
	}
	
	public int getCategoryIndex() {
		return m_category;
	}
	
	public String getCategoryLabel() {
		return m_categoryLabels[m_category];
	}
	
	public String getCategoryCode() {
		return m_categoryCodes[m_category];
	}
	
	/**
	 * shutdownNow interrupts the running download and drops queued ones, so their
	 * UPDATE_CONTENT_VIEW posts never happen.
	 */
	public void shutdown() {
		m_executor.shutdownNow();
	}
	
	@Override
	public void runTask(int id, Bundle bundle) {
		switch (id) {
		
		// Any exception turns the bundle into null, and the post below still runs, so the view
		// always leaves the loading layout.
		case NETWORK_REQUEST: {
			// the following code could throw and ensures that a message is posted
			try {
				String category = bundle.getString("category");
				String location = bundle.getString("location");
				double latitude = bundle.getDouble("latitude");
				double longitude = bundle.getDouble("longitude");
				
				Syndication.runEventsRequest(bundle, false);
				
				Bundle data = download(category, location, latitude, longitude);
				bundle.putBundle("data", data);
				
				// The "All" query runs only when the chosen category found nothing. It sets
				// hasNearby so the no-results view can invite a tap.
				if (data.isEmpty() && !"All".equals(category)) {
					
					if (!download("All", location, latitude, longitude).isEmpty()) {
						bundle.putBoolean("hasNearby", true);
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				bundle = null;
			}
			
			m_handler.post(new Task(UPDATE_CONTENT_VIEW, bundle, this));
			} break;
			
		// Example: two requests queued give a count of 2. The first result lowers it to 1 and is
		// skipped, and the second lowers it to 0 and is shown.
		case UPDATE_CONTENT_VIEW:
			// Only the latest request's result is applied.
			if (--m_pendingRequests > 0) {
				break;
			}
			m_bundle = bundle;  // will be null in case of error
			
			if (bundle == null) {  // Exception thrown above
				showErrorView();
				
			} else if (bundle.getBundle("data").isEmpty()) {
				showNoResultsView(bundle.getBoolean("hasNearby"));
				
			} else {
				showResultsView();
				
				//Log page view
				Bundle data = bundle.getBundle("data");
				String eventId = data.getString("eventId");
				String impressionId = data.getString("impressionId");
				logPageView(eventId, impressionId);
			}
			break;
		}
	}
	
	/**
	 * Offset 0, limit 1 and date sort ask for the earliest event in the ten-day window. The
	 * location or coordinates left unset in the request arrive here as null or 0.0, which are
	 * Bundle's getter defaults.
	 */
	private Bundle download(String category, String location, double latitude, double longitude)
			throws IOException, InterruptedException, JSONException {
		
		Bundle bundle = new Bundle();
		bundle.putString("category_id", category);
		bundle.putString("date", getDateRangeString());
		bundle.putString("location", location);
		bundle.putString("sort", "date");
		bundle.putDouble("latitude", latitude);
		bundle.putDouble("longitude", longitude);
		
		bundle.putInt("offset", 0);
		bundle.putInt("limit", 1);
		
		String responseText = Syndication.runEventsRequest(bundle, false).getString("response");
		return parse(responseText);
	}
	
	private Bundle parse(String json) throws JSONException {
		
		Bundle bundle = new Bundle();
		
		JSONObject response = new JSONObject(json);
		// A missing or empty "events" array yields an empty bundle, which runTask treats as no
		// results.
		JSONArray events = response.optJSONArray("events");
		
		if (events != null && events.length() != 0) {	
			JSONObject event = new EventDetails(events.getJSONObject(0)).getJSONObject();
			
			String name = jsonOptString(event, "name");
			String time = Utilities.getTime(new EventDetails(event));
			String venue = jsonOptString(event, "venue_name");
			
			bundle.putString("name", name);
			bundle.putString("time", time);
			bundle.putString("venue", venue);
			
			//Get impression data from JSON
			JSONObject impressionObj = event.optJSONObject("impression_data");
			// Impression ids are stored only when "impression_data" is present; otherwise eventId
			// and impressionId read back as null.
			if (impressionObj != null) {
				String eventId = jsonOptString(impressionObj, "event_id");
				String impressionId = jsonOptString(impressionObj, "impression_id");
				bundle.putString("eventId", eventId);
				bundle.putString("impressionId", impressionId);
			}
		}
		return bundle;
	}
	
	/**
	 * isNull is true both for an absent key and for a JSON null, so both map to Java null rather
	 * than to text.
	 */
	private String jsonOptString(JSONObject jsonObject, String name){
		if (jsonObject.isNull(name))
		{
			return null;
		}
		return jsonObject.optString(name, null);
	}
	
	@Override
	public void onClick(View v) {
		
		// Taps do nothing until a result with a "data" bundle has been applied.
		Bundle data = m_bundle != null ? m_bundle.getBundle("data") : null;
		
		if (data != null) {
			boolean hasData = !m_bundle.getBundle("data").isEmpty();
			boolean hasNearby = m_bundle.getBoolean("hasNearby");
			
			if (hasData || hasNearby) {
				performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				
				String categoryLabel = getCategoryLabel();
				String categoryCode = getCategoryCode();
				
				Context cxt = getContext();
				Bundle args = null;
				
				// With an event, the listing is opened for this category. With only hasNearby,
				// args stays null, so the listing gets no category.
				if (hasData) {
					args = new Bundle();
					args.putString("event_what", categoryLabel);
					args.putString("category", categoryCode);
				}
				
				Intent intent = new Intent(cxt, YPListingActivity.class);
				intent.putExtra("nav_tab", 3);
				intent.putExtra("args", args);
				// FLAG_ACTIVITY_CLEAR_TOP reuses an existing listing activity in the task and
				// closes the activities above it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				cxt.startActivity(intent);
				
				// log click
				logClick(categoryLabel);
			}
		}
	}
	
	//Log Page View
	private void logPageView(String eventId, String impressionId){
		
	}

	/**
	 * The same four values are sent under both the prop and eVar keys through the application's
	 * logger. The YPCST link click is sent only if setYPCST supplied one.
	 */
	private void logClick(String categoryLabel) {
		YPApplication ypApplication = YPApplication.getApplication();
		HashMap<String, String> clickData = new HashMap<String, String>();
		
		//Prop List
		final String EventName = categoryLabel;
		final String navClick = "1695";
		final String category = "home_main";
		final String container = "homepage_events_module";
		
		//Set Prop List
		clickData.put("prop1", EventName);
		clickData.put("prop6", navClick);
		clickData.put("prop8", category);
		clickData.put("prop7", container);
		
		//Set eVar List
		clickData.put("eVar1", EventName);
		clickData.put("eVar6", navClick);
		clickData.put("eVar8", category);
		clickData.put("eVar7", container);
		
		//Track
		ypApplication.getOmniLogger().track(clickData);
		
		//YPCST Static Only Capture
		if(ypcst != null){
			ypcst.sendLinkClick(navClick);
		}

	}
	
}
