/*
 * Fills a compact RelativeLayout card with a business's name and address, and turns on the call
 * and directions buttons. It follows the same address, assumed_geo and omit rules as
 * MIPCardBusiness but has no rating, photo, website or map parts. It keeps no state beyond its
 * inflated children.
 */
package com.pelnonix.android.ypmobile.mip.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.util.UIUtil;

import org.json.JSONObject;

@SuppressWarnings("javadoc")
public class MIPCardBusinessCollapse extends RelativeLayout {

    public MIPCardBusinessCollapse(Context context) {
        super(context);
        init();
    }

    public MIPCardBusinessCollapse(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.mip_card_business_collapse, this);
        setBackgroundResource(R.drawable.mip_card_bg);
    }

    /**
     * Each view is set only when its value is present, so missing fields leave the layout's
     * defaults in place.
     */
    public void update(JSONObject business) {
        String name = UIUtil.jsonOptString(business, "name");
        String address = UIUtil.jsonOptString(business, "address");
        String city = UIUtil.jsonOptString(business, "city");
        String state = UIUtil.jsonOptString(business, "state");
        String zip = UIUtil.jsonOptString(business, "zip");
        String assumedGeo = UIUtil.jsonOptString(business, "assumed_geo");
        String phone = UIUtil.jsonOptString(business, "phone");
        boolean omitAddress = business.optBoolean("omit_address");
        boolean omitPhone = business.optBoolean("omit_phone");

        if (name != null) {
            View nameView =
                findViewById(R.id.mip_business_card_collapse_name);
            TextView textView = (TextView) nameView;
            textView.setText(name);
        }

        if ((address != null) || (city != null) || (state != null) ||
            (zip != null)) {
            String fmtAddress;
            // When assumed_geo is y in either case, the shown text is limited to city and state.
            if ("y".equalsIgnoreCase(assumedGeo)) {
                fmtAddress = UIUtil.formatAddressAssumed(city, state);
            } else {
                fmtAddress = UIUtil.formatAddress(address, city, state, zip);
            }

            View addrView =
                findViewById(R.id.mip_business_card_collapse_address);
            TextView textView = (TextView) addrView;
            textView.setText(fmtAddress);
        }

        // Only the address text is hidden; the directions button below still gets the full
        // formatted address.
        if (omitAddress) {
            findViewById(R.id.mip_business_card_collapse_address).setVisibility(
                View.GONE);
        }

        // Unlike the full card, this button keeps its layout text; only its visibility and the raw
        // phone tag are set.
        if ((phone != null) && !omitPhone) {
            View phoneButton =
                findViewById(R.id.mip_business_card_collapse_button_call);
            phoneButton.setVisibility(View.VISIBLE);
            phoneButton.setTag(phone);
        }

        if ((address != null) || (city != null) || (state != null) ||
            (zip != null)) {
            // Directions use formatAddress even when the visible text above used the assumed
            // city-and-state form.
            String fmtAddress = UIUtil.formatAddress(address, city, state, zip);

            View dirsButton =
                findViewById(R.id.mip_business_card_collapse_button_directions);
            dirsButton.setVisibility(View.VISIBLE);
            dirsButton.setTag(fmtAddress);
        }
    }
}
