/*
 * Fills a coupon card layout with a business's name, address and rating from its JSON object. It
 * has no buttons and keeps no state beyond its inflated children.
 */
package com.pelnonix.android.ypmobile.mip.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.view.RatingView;

import org.json.JSONObject;

public class MIPCardCoupon extends RelativeLayout {

    @SuppressWarnings("javadoc")
    public MIPCardCoupon(Context context) {
        super(context);
        init();
    }

    @SuppressWarnings("javadoc")
    public MIPCardCoupon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Both constructors run this, so cards made in code or inflated from XML get the same children
     * and background.
     */
    private void init() {
        inflate(getContext(), R.layout.mip_card_coupon, this);
        setBackgroundResource(R.drawable.mip_card_bg);
    }

    /**
     * Sets up this View's subviews to render the business' info
     *
     * @param business
     *            the desired business
     */
    public void update(JSONObject business) {
        String name = UIUtil.jsonOptString(business, "name");
        String address = UIUtil.jsonOptString(business, "address");
        String city = UIUtil.jsonOptString(business, "city");
        String state = UIUtil.jsonOptString(business, "state");
        String zip = UIUtil.jsonOptString(business, "zip");
        String assumedGeo = UIUtil.jsonOptString(business, "assumed_geo");
        boolean omitAddress = business.optBoolean("omit_address");
        double averageRating = business.optDouble("average_rating");
        double userRating = business.optDouble("user_rating");
        int ratingCount = business.optInt("rating_count");

        if (name != null) {
            View nameView = findViewById(R.id.mip_coupon_card_name);
            TextView textView = (TextView) nameView;
            textView.setText(name);
        }

        if ((address != null) || (city != null) || (state != null) ||
            (zip != null)) {
            String fmtAddress;
            // When assumed_geo is y or Y, only city and state are shown; otherwise all four
            // address parts go to formatAddress.
            if ("y".equalsIgnoreCase(assumedGeo)) {
                fmtAddress = UIUtil.formatAddressAssumed(city, state);
            } else {
                fmtAddress = UIUtil.formatAddress(address, city, state, zip);
            }

            View addrView = findViewById(R.id.mip_coupon_card_address);
            TextView textView = (TextView) addrView;
            textView.setText(fmtAddress);
        }

        // The address view is hidden after it has been filled. optBoolean gives false for an
        // absent key, so the address shows by default.
        if (omitAddress) {
            findViewById(R.id.mip_coupon_card_address).setVisibility(
                View.GONE);
        }

        // optDouble returns NaN for a missing key, so the rating is set when at least one rating
        // exists. With only a user rating, a NaN average and the optInt default count of 0 reach
        // setRating.
        if (!Double.isNaN(averageRating) || !Double.isNaN(userRating)) {
            RatingView ratingView =
                (RatingView) findViewById(R.id.mip_coupon_card_rating);
            ratingView.setRating(averageRating, ratingCount);
            ratingView.setUserRatingLabel(userRating);
        }

    }
}
