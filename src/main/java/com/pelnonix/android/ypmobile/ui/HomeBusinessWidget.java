/*
 * Shows one business for a search term as a fixed-height home-screen row, switching between
 * loading, error, no-results and result layouts by clearing its children and inflating a new one.
 * Calling setSearchTermAndLocation with a new term or location drops the old business, shows the
 * loading layout and raises the needs-update flag. The widget fetches nothing itself: results
 * arrive through processResults, which clears the flag and picks the result or no-results layout,
 * or through processError. The icon id, term, location and business fields are read by every
 * layout builder. A tap opens the listing screen and records tracking, but only while a business
 * is held.
 */
package com.pelnonix.android.ypmobile.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.YPListingActivity;
import com.pelnonix.android.ypmobile.common.BusinessDetails;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.instant_rating.InstantRatingBar;
import com.pelnonix.android.ypmobile.util.Utilities;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * View that displays a business result as part of the
 * Home Screen.
 *
 */
public class HomeBusinessWidget extends RelativeLayout implements View.OnClickListener {
    /**
     * Icon resource id; 0 means unset, and every layout builder then leaves the layout's own image
     * in place.
     */
    private int m_searchIconId;
    private String m_searchTerm;
    private YPLocation m_location;
    private BusinessDetails m_businessDetails;
    /**
     * Set when the term or location changes and cleared only by processResults, so it stays true
     * after processError.
     */
    private boolean m_needsUpdate;
    /**
     * Optional; while null, link clicks and request ids are not reported.
     */
    private YPCST ypcst;

    public HomeBusinessWidget(Context context) {
        super(context);
        // Full width and 78 density-independent pixels tall, converted to physical pixels for the
        // current screen.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, Utilities.convertDensityPixel(78, getContext()));
        setLayoutParams(layoutParams);
        setBackgroundResource(R.drawable.list_item);
        setHapticFeedbackEnabled(true);
        // The widget handles its own taps; onClick does nothing until a business has been set.
        setOnClickListener(this);
    }

    public void setYPCST(YPCST cst) {
    	ypcst = cst;
    }
    
    /**
     * Each builder calls removeAllViews before inflating with attachToRoot true, so a state change
     * replaces the previous layout instead of stacking on it.
     */
    private void showLoadingView() {
        this.removeAllViews();
        LayoutInflater.from(getContext()).inflate(R.layout.home_business_loading, this, true);
        int iconId = m_searchIconId;
        String searchTerm = m_searchTerm;

        if (searchTerm != null) {
            TextView textView = (TextView) findViewById(R.id.home_business_term);
            textView.setText(searchTerm);
        }
        if (iconId != 0) {
            ImageView imageView = (ImageView) findViewById(R.id.home_business_icon);
            imageView.setImageResource(iconId);
        }
    }

    private void showErrorView() {
        this.removeAllViews();
        LayoutInflater.from(getContext()).inflate(R.layout.home_business_error, this, true);
        int iconId = m_searchIconId;
        String searchTerm = m_searchTerm;

        if (iconId != 0) {
            ImageView imageView = (ImageView) findViewById(R.id.home_business_icon);
            imageView.setImageResource(iconId);
        }
        if (searchTerm != null) {
            TextView textView = (TextView) findViewById(R.id.home_business_term);
            textView.setText(searchTerm);
        }
    }

    /**
     * Message example: term "pizza" with a location gives "No results found for pizza near " plus
     * the location's address and a period; with no term and no location it is just "No results
     * found.".
     */
    private void showNoResultsView() {
        this.removeAllViews();
        LayoutInflater.from(getContext()).inflate(R.layout.home_business_noresults, this, true);
        int iconId = m_searchIconId;
        String searchTerm = m_searchTerm;
        YPLocation location = m_location;

        if (iconId != 0) {
            ImageView imageView = (ImageView) findViewById(R.id.home_business_icon);
            imageView.setImageResource(iconId);
        }
        if (searchTerm != null) {
            TextView textViewTerm = (TextView) findViewById(R.id.home_business_term);
            textViewTerm.setText(searchTerm);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("No results found");

        if (searchTerm != null) {
            sb.append(" for ");
            sb.append(searchTerm);
        }
        if (location != null) {
            sb.append(" near ");
            sb.append(location.getAddress());
        }
        sb.append(".");
        TextView textViewDesc = (TextView) findViewById(R.id.home_business_noresults);
        textViewDesc.setText(sb.toString());
    }

    /**
     * Requires m_businessDetails to be non-null; processResults only calls this after checking
     * that.
     */
    private void showResultsView() {
        this.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        layoutInflater.inflate(R.layout.home_business_results, this, true);

        int iconId = m_searchIconId;
        String searchTerm = m_searchTerm;
        BusinessDetails bizD = m_businessDetails;
        String businessName = bizD.getName();
        String businessAddress = bizD.getAddress();
        String businessCity = bizD.getCity();
        String businessState = bizD.getState();
        float businessDistance;
        // With an assumed location the distance is forced to 0, and the check further down then
        // leaves the distance text empty.
        if (bizD.hasAssumedGeo()) {
            businessDistance = (float) 0.0;
        } else {
            businessDistance = bizD.getDistance();
        }

        if (iconId != 0) {
            ImageView imageView = (ImageView) findViewById(R.id.home_business_icon);
            imageView.setImageResource(iconId);
        }
        if (searchTerm != null) {
            TextView termView = (TextView) findViewById(R.id.home_business_term);
            termView.setText(searchTerm);
        }

        if (businessName != null) {
            TextView nameView = (TextView) findViewById(R.id.home_business_name);
            nameView.setText(businessName);
        }

        TextView addrView;
        StringBuilder sb = new StringBuilder();
        if (bizD.hasAssumedGeo()) {
            // When city and state are both non-empty the line reads like "Springfield, IL (Exact
            // Location Unknown)"; if either is empty a generic line is used instead of a partial
            // address.
            if (businessCity.length() > 0 && businessState.length() > 0) {
                sb.append(businessCity)
                .append(", ")
                .append(businessState)
                .append(" (Exact Location Unknown)");
            } else {
                sb.append("Serving nearby areas.");
            }
        } else {
            // Use the full address
            sb.append(businessAddress)
            .append(", ")
            .append(businessCity)
            .append(", ")
            .append(businessState);
        }
        // The address view always gets text, even when some address parts are empty.
        addrView = (TextView) findViewById(R.id.home_business_address);
        addrView.setText(sb.toString());

        //if is rateable
        RatingBar ratingBar = (RatingBar) findViewById(R.id.home_business_rating);
        RatingBar myRatingBar = (RatingBar) findViewById(R.id.home_business_myrating);
        TextView ratingLabel = (TextView) findViewById(R.id.home_business_rating_label);

        // A personal rating above 0 replaces the average: the average bar is hidden but keeps its
        // space, and the label shows the rating's text for its integer part, so 3.5 uses the text
        // for 3. Without one, the average and the rating count are shown. For non-rateable
        // businesses the average bar and label are removed, and the personal bar keeps the
        // visibility the layout gives it.
        if (bizD.isRateable()) {
            float myRating = bizD.getMyRating();
            float avgRating = bizD.getAverageRating();
            int ratingCount = bizD.getRatingCount();
            if (myRating > 0.0f) {
                ratingBar.setVisibility(View.INVISIBLE);
                myRatingBar.setVisibility(View.VISIBLE);
                myRatingBar.setRating(myRating);
                ratingLabel.setText(InstantRatingBar.getRatingText((int) myRating));
                ratingLabel.setTypeface(Typeface.DEFAULT_BOLD);
                ratingLabel.setTextColor(Color.GRAY);
            } else {
                ratingBar.setRating(avgRating);
                ratingLabel.setText(String.valueOf(ratingCount));
            }
        } else {
            ratingBar.setVisibility(View.GONE);
            ratingLabel.setVisibility(View.GONE);
        }

        // Only positive distances are shown, so 0 from an assumed location leaves the distance
        // text unset.
        if (businessDistance > 0.0f) {
            String distance = formatDistance((double) businessDistance);
            TextView distanceView = (TextView) findViewById(R.id.home_business_distance);
            distanceView.setText(distance);
        }

        // Badges are only ever turned on here; the fresh inflate sets each one's starting
        // visibility.
        if (bizD.hasDealOfTheDay()) {
            findViewById(R.id.home_business_has_dotd).setVisibility(View.VISIBLE);
        }
        if (bizD.hasMenu()) {
            findViewById(R.id.home_business_has_menu).setVisibility(View.VISIBLE);
        }
        if (bizD.hasVideo()) {
            findViewById(R.id.home_business_has_video).setVisibility(View.VISIBLE);
        }

        // Only the first coupon is checked, and an empty JSON object counts as no coupon.
        JSONObject coupon = bizD.getCoupon(0);
        if (coupon != null && coupon.length() > 0) {
            findViewById(R.id.home_business_has_coupon).setVisibility(View.VISIBLE);
        }
        if (bizD.hasShownTime()) {
            findViewById(R.id.home_business_has_showtime).setVisibility(View.VISIBLE);
        }

        String restaurantPriceRange = bizD.getRestaurantPriceRange$();
        if (restaurantPriceRange != null) {
            TextView textViewPrice = (TextView) findViewById(R.id.home_business_price_range);
            textViewPrice.setText(restaurantPriceRange);
        }
    }

    /**
     * Rounds half up to two decimals by adding 0.5 and truncating: 1.236 gives 123.6 + 0.5 =
     * 124.1, truncated to 124, so "1.24 mi". Trailing zeros are dropped, so 2.5 gives "2.5 mi".
     */
    private String formatDistance(double distance) {
        double rounded = (int) ((distance * 100) + 0.5) / (double) 100;
        String distanceString = rounded + " mi";

        return distanceString;
    }

    public void setSearchIconResourceId(int resourceId) {
        m_searchIconId = resourceId;
    }

    /**
     * Set the search term & view to loading
     */
    public void setSearchTermAndLocation(String newSearchTerm, YPLocation location) {
        // newSearchTerm must not be null, since equals is called on it. Locations are compared by
        // identity, so an equal but distinct location object still triggers a reload. With no
        // change, nothing happens and the flag keeps its value.
        if (!newSearchTerm.equals(m_searchTerm) || location != m_location) {
            m_searchTerm = newSearchTerm;
            m_location = location;
            // Dropping the old business makes taps do nothing while the loading layout shows.
            m_businessDetails = null;
            showLoadingView();

            m_needsUpdate = true;
        }
    }

    public String getSearchTerm() {
        return m_searchTerm;
    }

    public boolean needsUpdate() {
        return m_needsUpdate;
    }

    /**
     * A null argument means the search found nothing and selects the no-results layout.
     */
    public void processResults(BusinessDetails firstBusinessDetails) {
        m_businessDetails = firstBusinessDetails;
        m_needsUpdate = false;

        if (m_businessDetails == null) {
            showNoResultsView();
        } else {
            showResultsView();
        }
    }

    /**
     * Leaves the needs-update flag set and does not touch the held business.
     */
    public void processError() {
        showErrorView();
    }

    public BusinessDetails getBusinessDetails() {
        return m_businessDetails;
    }

    /**
     * Empty: this widget holds no executor or other resource to stop.
     */
    public void shutdown() {
    }

    public void onClick(View view) {

        BusinessDetails bizD = m_businessDetails;
        if (bizD != null) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            String searchTerm = m_searchTerm;
            Context context = getContext();

            // These extras go in the intent's "args" bundle, so the listing screen opens on the
            // term sorted by distance.
            Bundle extras = new Bundle();
            extras.putString("biz_serp_what", searchTerm);
            extras.putString("biz_serp_sort", "distance");
            extras.putString("page_id", "670");
            extras.putString("omniture_pagename", "search_helper_SRP");

            Intent intent = new Intent(context, YPListingActivity.class);
            intent.putExtra("nav_tab", 1);
            intent.putExtra("args", extras);
            // If the listing activity is already in the task, the activities above it are closed
            // rather than a new copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            context.startActivity(intent);

            YPApplication app = YPApplication.getApplication();
            // Each prop value is repeated in the eVar with the same number.
            Map<String, String> trackerParams = new HashMap<String, String>();
            trackerParams.put("prop1", searchTerm);
            trackerParams.put("prop6", "1925");
            trackerParams.put("prop8", "home_main");
            trackerParams.put("prop7", "homepage_business_module");
            
            trackerParams.put("eVar1", searchTerm);
            trackerParams.put("eVar6", "1925");
            trackerParams.put("eVar8", "home_main");
            trackerParams.put("eVar7", "homepage_business_module");
            app.getOmniLogger().track(trackerParams);

            // The link-click id matches the tracking id sent just above.
            if (ypcst != null)
            	ypcst.sendLinkClick("1925");
        }
    }
}
