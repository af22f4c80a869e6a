package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Business;

/**
 * One row layout used for two roles. A caller picks setAsBusinessDetails or setAsCoupons, and each
 * sets the header and hides the row when it has nothing to show.
 */
public class MIPSecondaryListItem extends RelativeLayout {

    public MIPSecondaryListItem(Context context) {
        super(context);
        init(context);
    }

    public MIPSecondaryListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MIPSecondaryListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.mip_listitem_business_details_coupons, this);
        ViewUtil.adjustTextViewMargins(this);
    }

    /**
     * Populate the data for the ListItem to display Business details info
     */
    public boolean setAsBusinessDetails(Business business) {
        TextView textViewHeader = (TextView)findViewById(R.id.textHeader);
        textViewHeader.setText("Business Details");

        // add values to subtext field as available
        boolean hasInfo = false;
        StringBuilder sb = new StringBuilder();
        // Hours count if any of three sources is present. business.hours is not part of
        // description, so it counts even when there is no description.
        if((business.description != null && (business.description.opHours != null || business.description.structuredHours != null))
                || (business.hours != null && business.hours.details != null)) {
            sb.append("Hours");
            hasInfo = true;
        }
        if(business.description != null) {
            if(business.description.website != null) {
                // Add a separator only after an earlier label, e.g. website plus payment gives
                // "Website, Payment Options".
                if(sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append("Website");
                hasInfo = true;
            }
            if(business.description.payment != null) {
                if(sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append("Payment Options");
                hasInfo = true;
            }
            if(business.description.generalInfo != null || business.description.services != null) {
                if(sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append("Description");
                hasInfo = true;
            }
        }

        // if there are no details, then this list item should not display
        if(sb.length() == 0) {
            this.setVisibility(GONE);
        }
        else {
            TextView secondaryText = (TextView)findViewById(R.id.textSecondaryText);
            secondaryText.setText(sb.toString());
        }

        // hasInfo is true exactly when sb is non-empty, so the return value matches whether the
        // row was hidden.
        return hasInfo;
    }

    /**
     * Populate the data for the ListItem to display Coupon details info
     */
    public boolean setAsCoupons(Business business) {
        boolean hasInfo = false;

        TextView textViewHeader = (TextView)findViewById(R.id.textHeader);
        textViewHeader.setText("Coupons");

        TextView secondaryText = (TextView)findViewById(R.id.textSecondaryText);

        // if there are coupons, just show the title of the first one
        if(business.coupons != null && business.coupons.length != 0) {
            // Only the first coupon's title is shown, and any later coupons are ignored.
            secondaryText.setText(business.coupons[0].title);
            hasInfo = true;
        }

        // no coupons
        else {
            this.setVisibility(GONE);
        }

        return hasInfo;
    }

}
