/*
 * Shows a list of nearby businesses with an ad view pinned as its first row. update stores the
 * data on the view-more row and starts the ad's search from the business heading and the current
 * location. addNearby replaces the business rows while keeping the ad, and shows view-more when
 * more businesses exist than are listed. Tapping a business row opens MIPActivity for it, reports
 * the click through m_ypcst when one was set, and sends tracking values to the application's
 * logger.
 */
package com.pelnonix.android.ypmobile.mip.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.mip.MIPActivity;
import com.pelnonix.android.ypmobile.mip.MIPLoggingWrapper;
import com.pelnonix.android.ypmobile.ui.YPAd;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class MIPTabNearby extends RelativeLayout implements View.OnClickListener {

    /**
     * Created in init and kept as child 0 of the list; addNearby depends on that position when
     * clearing rows.
     */
    private YPAd m_ad;
    /**
     * Used only to report business-row clicks; if setYPCSTInstance was never called, that report
     * is skipped.
     */
    private YPCST m_ypcst;

    public MIPTabNearby(Context context) {
        super(context);
        init();
    }

    public MIPTabNearby(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setYPCSTInstance(YPCST ypcst) {
        m_ypcst = ypcst;
    }

    /**
     * Forwards the listener to the ad view created in init.
     */
    public void setYPAdListener(YPAd.YPAdListener listener) {
        if (m_ad != null) {
            m_ad.setCallback(listener);
        }
    }

    public boolean hasMPLAds() {
        return m_ad != null && m_ad.hasMPLAds();
    }

    private void init() {
        setPadding(0, 0, 0, UIUtil.convertDensityPixel(16, getContext()));

        inflate(getContext(), R.layout.mip_tab_nearby, this);

        m_ad = new YPAd(getContext());
        ViewGroup nearbyView = (ViewGroup) findViewById(R.id.mip_tab_nearby_list);
        // Inserting at index 0 places every business row added later after the ad.
        nearbyView.addView(m_ad, 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (m_ad != null) {
            // The ad is torn down whenever this view leaves its window.
            m_ad.destroy();
        }
    }

    public void update(JSONObject data) {
        View viewMore = findViewById(R.id.mip_tab_nearby_viewmore);
        // The full data object is kept as the view-more row's tag.
        viewMore.setTag(data);

        if (m_ad != null) {
            // The ad gets the shared instance from MIPLoggingWrapper, not m_ypcst.
            m_ad.setYPCST(MIPLoggingWrapper.getYPCSTInstance());

            String heading = UIUtil.getBusinessHeading(data);
            YPLocation location = YPApplication.getApplication().getYPLocation();
            m_ad.doMPLSearch(heading, location);
        }
    }

    public void addNearby(JSONObject data) {
        // A missing count defaults to 0, which keeps view-more hidden.
        int totalAvailable = data.optInt("total_available", 0);
        JSONArray businesses = data.optJSONArray("businesses");

        // Without a "businesses" array, the list and the view-more row are left as they were.
        if (businesses != null) {
            ViewGroup nearbyView = (ViewGroup) findViewById(R.id.mip_tab_nearby_list);

            // Keep the ad view at position 0
            if (m_ad != null) {
                // Removes every row after the ad; when only the ad is present the count is 0 and
                // nothing is removed.
                nearbyView.removeViews(1, nearbyView.getChildCount() - 1);
            } else {
                nearbyView.removeAllViews();
            }

            int count = businesses.length();
            for (int i=0; i < count; i++) {
                JSONObject business = businesses.optJSONObject(i);
                if (business != null) {
                    View nearbyEntry = ListItemFactory.createBusinessItem(getContext(), business);
                    nearbyView.addView(nearbyEntry);
                    nearbyEntry.setOnClickListener(this);
                    // The business object stored as the tag is what onClick reads back.
                    nearbyEntry.setTag(business);
                }
            }

            // The child count includes the ad view, so the ad is left out when counting the rows
            // shown.
            int shownRows = nearbyView.getChildCount() - (m_ad != null ? 1 : 0);
            // For example, with 25 available and 10 rows plus the ad there are 11 children and 10
            // rows shown, so view-more appears; with 10 available it is hidden.
            boolean showViewMore = totalAvailable > shownRows;
            View viewMore = findViewById(R.id.mip_tab_nearby_viewmore);
            viewMore.setVisibility(showViewMore ? View.VISIBLE : View.GONE);
        }
    }

    public void cancel() {
    }

    public void onClick(View v) {
        // The tag is the business object set in addNearby, the only views given this listener
        // here.
        JSONObject data = (JSONObject) v.getTag();

        Intent intent = new Intent(getContext(), MIPActivity.class);
        // MIPActivity receives type 0 and the business JSON as a string.
        intent.putExtra("type", 0);
        intent.putExtra("data", data.toString());
        getContext().startActivity(intent);

        if (m_ypcst != null) {
            YPCST.Listing listing = new YPCST.Listing();
            listing.type = "listing";
            listing.ypId = UIUtil.getBusinessYPId(data);
            listing.listingId = UIUtil.getBusinessListingId(data);
            listing.impressionId = UIUtil.getBusinessImpressionId(data);
            listing.contentProvider = UIUtil.getContentProvider(data);
            // Reports the click with the listing's ids, impression id and content provider.
            m_ypcst.sendAdClick("1600", listing);
        }

        // SiteCatalyst
        Hashtable<String, String> values = new Hashtable<String, String>();
        // A fixed set of key-value pairs is sent to the application's logger for every
        // business-row click.
        values.put("prop6", "1600");
        values.put("eVar6", "1600");
        values.put("prop8", "business_details");
        values.put("eVar8", "business_details");
        values.put("events", "event3");
        YPApplication.getApplication().getOmniLogger().track(values);
    }

}
