/*
 * Shows the first coupon found for a chosen category near a location as a home-screen row.
 * setCategoryAndLocation shows the loading layout and queues a network task on a single background
 * thread. There runTask downloads and parses one result and, when a specific category is empty,
 * checks "All" as well; the outcome is posted to the handler. On the handler's thread runTask then
 * picks the error, no-results or results layout. A counter of pending requests makes only the
 * newest request's outcome reach the screen. Taps open the listing screen for the category, or for
 * "All" when only the fallback found deals. shutdown stops the background thread.
 */
package com.pelnonix.android.ypmobile.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.YPListingActivity;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.syndication.Syndication;
import com.pelnonix.android.ypmobile.util.Task;
import com.pelnonix.android.ypmobile.util.TaskRunner;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.util.Utilities;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View that displays a coupon result as part of the
 * Home Screen.
 * 
 */
public class HomeCouponWidget extends RelativeLayout implements TaskRunner, View.OnClickListener {
    /**
     * Task ids for runTask: NETWORK_REQUEST is the background download and UPDATE_CONTENT_VIEW is
     * the display step.
     */
    private static final int NETWORK_REQUEST = 0;
    private static final int UPDATE_CONTENT_VIEW = 1;

    /**
     * Index into m_categoryLabels; it starts at 0, the first label.
     */
    private int m_category;
    private YPLocation m_location;
    /**
     * Outcome of the newest request: a "data" bundle plus an optional "hasNearby" flag. It is null
     * before any result, while loading and after an error.
     */
    private Bundle m_bundle;
    private ExecutorService m_executor;
    private Handler m_handler;
    /**
     * Raised for each queued request and lowered for each posted outcome; an outcome is applied
     * only when this reaches 0.
     */
    private int m_pendingRequests;
    private final String[] m_categoryLabels;
    private YPCST ypcst;

    public HomeCouponWidget(Context context) {
        super(context);
        // Category indexes passed to setCategoryAndLocation must fall within this array.
        m_categoryLabels = context.getResources().getStringArray(
                R.array.coupon_categories);
        // One thread runs the requests one at a time in the order they were queued.
        m_executor = Executors.newSingleThreadExecutor();
        // Bound to the looper of the thread that builds the widget, so posted outcomes run on that
        // thread.
        m_handler = new Handler();

        LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, Utilities.convertDensityPixel(78, getContext()));
        setLayoutParams(layoutParams);
        setBackgroundResource(R.drawable.list_item);
        setHapticFeedbackEnabled(true);
        setOnClickListener(this);
    }

    /**
     * An "All" category leaves the category text as the layout sets it.
     */
    private void showLoadingView() {
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(R.layout.home_coupon_loading, this, true);
        String category = m_categoryLabels[m_category];

        if (!"All".equals(category)) {
            TextView textView = (TextView) findViewById(R.id.home_coupon_category);
            textView.setText(category);
        }
    }

    public void setYPCST(YPCST cst) {
    	this.ypcst = cst;
    }
    
    private void showErrorView() {
        this.removeAllViews();
        LayoutInflater.from(getContext()).inflate(R.layout.home_coupon_error, this, true);
        String category = m_categoryLabels[m_category];

        if (!"All".equals(category)) {
            TextView textView = (TextView) findViewById(R.id.home_coupon_category);
            textView.setText(category);
        }
    }

    /**
     * With nearby deals and category "Food" the text reads "Food deals are not available nearby.
     * Tap to see other deals nearby!"; without them it reads "No deals are available nearby.".
     */
    private void showNoResultsView(boolean hasNearbyResults) {
        this.removeAllViews();
        LayoutInflater.from(getContext()).inflate(R.layout.home_coupon_noresults, this, true);
        String category = m_categoryLabels[m_category];

        if (!"All".equals(category)) {
            TextView textView = (TextView) findViewById(R.id.home_coupon_category);
            textView.setText(category);
        }

        StringBuilder sb = new StringBuilder();

        if (hasNearbyResults) {
            sb.append(category).append(" deals are not available nearby.")
                    .append(" Tap to see other deals nearby!");
        } else {
            sb.append("No deals are available nearby.");
        }
        TextView textView = (TextView) findViewById(R.id.home_coupon_noresult_text);
        textView.setText(sb.toString());
    }

    /**
     * Requires a non-empty "data" bundle in m_bundle; runTask only calls this in that case.
     */
    private void showResultsView() {
        this.removeAllViews();
        LayoutInflater.from(getContext()).inflate(R.layout.home_coupon_results, this, true);
        String category = m_categoryLabels[m_category];
        Bundle bundle = m_bundle.getBundle("data");
        String couponTitle = bundle.getString("couponTitle");
        String businessName = bundle.getString("businessName");
        double businessDistance = bundle.getDouble("businessDistance");

        if (!"All".equals(category)) {
            TextView textViewCategory = (TextView) findViewById(R.id.home_coupon_category);
            textViewCategory.setText(category);
        }
        if (couponTitle != null) {
            TextView textViewTitle = (TextView) findViewById(R.id.home_coupon_title);
            textViewTitle.setText(couponTitle);
        }
        if (businessName != null) {
             TextView textViewBiz = (TextView) findViewById(R.id.home_coupon_business);
             textViewBiz.setText(businessName);
        }
        // -1 is the value parse stores when the business has no distance, so in that case no
        // distance is shown.
        if (businessDistance != -1) {
             String distance = formatDistance(businessDistance);
             TextView textViewDistance = (TextView) findViewById(R.id.home_coupon_distance);
             textViewDistance.setText(distance);
        }
    }

    /**
     * Same rounding as the business widget: 0.456 gives 45.6 + 0.5 = 46.1, truncated to 46, so
     * "0.46 mi".
     */
    private String formatDistance(double distance) {
        double rounded = (int) ((distance * 100) + 0.5) / (double) 100;
        String distanceString = rounded + " mi";

        return distanceString;
    }

    /**
     * location must not be null when a request is sent, because its fields are read. Both checks
     * use identity and index comparison, so the same location object with the same category sends
     * nothing.
     */
    public void setCategoryAndLocation(int category, YPLocation location) {
        if (category != m_category || location != m_location) {
            m_category = category;
            m_location = location;
            m_bundle = null;
            showLoadingView();

            Bundle params = new Bundle();
            params.putString("category", m_categoryLabels[category]);

            // When both the source and accuracy codes equal 1 the request carries the address
            // text; otherwise it carries latitude and longitude.
            if (location.getSource() == 1 && location.getYPAccuracy() == 1) {
                params.putString("location", location.getAddress());
            } else {
                // Otherwise send the precise coordinates instead of an address
                params.putDouble("latitude", location.getLatitude());
                params.putDouble("longitude", location.getLongitude());
            }

            // Counting before queueing makes each earlier request still in flight skip its outcome
            // once this newer one is queued.
            m_pendingRequests++;
            m_executor.execute(new Task(NETWORK_REQUEST, params, this));
        }
    }

    public int getCategoryIndex() {
        return m_category;
    }

    public String getCategoryLabel() {
        return m_categoryLabels[m_category];
    }

    public void shutdown() {
        // Interrupts a running download and drops queued ones. The executor cannot take new work
        // afterwards, so a later setCategoryAndLocation would be rejected.
        m_executor.shutdownNow();
    }

    /**
     * NETWORK_REQUEST runs on the executor thread and must not touch views. UPDATE_CONTENT_VIEW
     * runs on the handler's thread and may change both views and fields.
     */
    public void runTask(int taskId, Bundle params) {
        switch (taskId) {
            case NETWORK_REQUEST:
                try {
                    String category = params.getString("category");
                    // Only one form of location is present: with an address the coordinates read
                    // as 0.0, and with coordinates the address reads as null.
                    String location = params.getString("location");
                    double latitude = params.getDouble("latitude");
                    double longitude = params.getDouble("longitude");

                    // Attempt to download results for the specific category
                    Bundle bundle = download(category, location, latitude, longitude);
                    // "data" always holds the specific category's result; the "All" fallback only
                    // sets the hasNearby flag and its own result is discarded.
                    params.putBundle("data", bundle);

                    // Initiate a second check to download results for "All"
                    // categories only if the first check was for a specific
                    // category and it found no results
                    if (bundle.isEmpty() && !"All".equals(category)) {
                        bundle = download("All", location, latitude, longitude);

                        if (!bundle.isEmpty()) {
                            params.putBoolean("hasNearby", true);
                        }

                    }
                } catch (Exception e) {
                    // Any failure, whether network, JSON or interruption, becomes a null outcome,
                    // which the display step shows as the error layout.
                    params = null;
                    e.printStackTrace();
                }
                // Posted to the handler so the views are changed only on its thread.
                m_handler.post(new Task(UPDATE_CONTENT_VIEW, params, this));
                break;

            case UPDATE_CONTENT_VIEW:
                // Results arrive in request order; only the latest request's result is applied.
                if (--m_pendingRequests > 0) {
                    break;
                }
                // Stored even when null, so an error also turns taps off.
                m_bundle = params;
                if (params == null) {
                    showErrorView();
                } else if (params.getBundle("data").isEmpty()) {
                    boolean hasNearby = params.getBoolean("hasNearby");
                    showNoResultsView(hasNearby);
                } else {
                    showResultsView();

                    Bundle data = params.getBundle("data");
                    String listingType = data.getString("listingType");
                    String couponId = data.getString("couponId");
                    String impressionId = data.getString("impressionId");

                    // An impression is logged for every listing type except "free", including when
                    // the type is missing.
                    if (!"free".equals(listingType)) {
                            logImpression(couponId, impressionId);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Requests a single result (offset 0, limit 1) and returns the parsed bundle, which is empty
     * when no coupon was found.
     */
    private Bundle download(String category, String location, double latitude, double longitude)
            throws IOException, InterruptedException, JSONException {
        Bundle params = new Bundle();
        params.putString("category", category);
        params.putString("location", location);
        params.putDouble("latitude", latitude);
        params.putDouble("longitude", longitude);

        params.putInt("offset", 0);
        params.putInt("limit", 1);
        params.putString("page_id", "371");
        params.putString("search_type_id", "32");

        if (ypcst != null)
        	params.putString("set_request_id", ypcst.getRequestId());

        Bundle response = Syndication.runCouponCategoryRequest(params, false);
        String json = response.getString("response");
        Bundle bundle = parse(json);

        return bundle;
    }

    /**
     * Looks only at the first business. If it has no coupons the bundle stays empty even when
     * later businesses have some.
     */
    private Bundle parse(String json) throws JSONException {
        Bundle bundle = new Bundle();

        JSONObject root = new JSONObject(json);
        JSONArray businessArray = root.optJSONArray("businesses");
        if (businessArray != null && businessArray.length() != 0) {
            JSONObject business = businessArray.optJSONObject(0);
            JSONArray couponArray = business.optJSONArray("coupons");
            if (couponArray != null && couponArray.length() != 0) {
                String businessName = jsonOptString(business, "name");
                // -1 marks a missing distance for showResultsView.
                double businessDistance = business.optDouble("distance", -1.0);
                String listingType = jsonOptString(business, "listing_type");
                String impressionId = jsonOptString(business, "impression_id");

                // A top-level impression id wins; the nested impression_data object is only read
                // when that id is absent.
                if (impressionId == null) {
                    JSONObject impressionData = business.optJSONObject("impression_data");
                    if (impressionData != null) {
                        impressionId = jsonOptString(impressionData, "impression_id");
                    }
                }

                bundle.putString("businessName", businessName);
                bundle.putDouble("businessDistance", businessDistance);
                bundle.putString("listingType", listingType);
                bundle.putString("impressionId", impressionId);
                bundle.putString("content_provider", UIUtil.getContentProvider(business));

                // Throws if the first coupon entry is not an object, and runTask then shows the
                // error layout.
                JSONObject coupon = couponArray.getJSONObject(0);
                String couponTitle = jsonOptString(coupon, "coupon_title");
                String couponId = jsonOptString(coupon, "id");

                bundle.putString("couponTitle", couponTitle);
                bundle.putString("couponId", couponId);
            }
        }
        return bundle;
    }

    /**
     * Returns null for both a missing key and a JSON null; org.json's optString would otherwise
     * turn a JSON null into the text "null".
     */
    private String jsonOptString(JSONObject json, String key) {
        String value;
        if (json.isNull(key)) {
            value = null;
        } else {
            value = json.optString(key, null);
        }

        return value;
    }

    public void onClick(View view) {
        Bundle bundle = m_bundle;

        if (bundle != null) {
            // hasData covers the chosen category; hasNearby is set only when that category was
            // empty but "All" had deals.
            boolean hasData = !bundle.getBundle("data").isEmpty();
            boolean hasNearby = bundle.getBoolean("hasNearby");

            if (hasData || hasNearby) {
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                String category = getCategoryLabel();
                Context context = getContext();

                Bundle extras = new Bundle();

                // When only the fallback found deals, the listing opens on "All" so the tap leads
                // to deals that exist.
                if (hasData) {
                    extras.putString("category", category);
                } else {
                    extras.putString("category", "All");
                }
                Intent intent = new Intent(context, YPListingActivity.class);
                intent.putExtra("nav_tab", 2);
                intent.putExtra("args", extras);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                context.startActivity(intent);

                // The chosen category label is logged even when the listing opened on "All".
                logClick(category);
            }
        }
    }

    /**
     * listingId receives the coupon id from runTask.
     */
    private void logImpression(String listingId, String impressionId) {
        YPCST.Listing listing = new YPCST.Listing();
        listing.impressionId = impressionId;
        listing.itemId = listingId;
        listing.type = "coupon";

        if (ypcst != null)
        	ypcst.sendImpression(new YPCST.Listing[]{ listing });
    }

    private void logClick(String category) {
        YPApplication app = YPApplication.getApplication();
        // Each prop value is repeated in the eVar with the same number, as in the business widget.
        Map<String, String> trackerParams = new HashMap<String, String>();
        trackerParams.put("prop1", category);
        trackerParams.put("prop6", "1531");
        trackerParams.put("prop8", "home_main");
        trackerParams.put("prop7", "homepage_deals_module");
        
        trackerParams.put("eVar1", category);
        trackerParams.put("eVar6", "1531");
        trackerParams.put("eVar8", "home_main");
        trackerParams.put("eVar7", "homepage_deals_module");
        app.getOmniLogger().track(trackerParams);

        if (ypcst != null)
        	ypcst.sendLinkClick("1531");
    }
}
