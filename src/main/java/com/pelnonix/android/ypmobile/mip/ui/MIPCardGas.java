/*
 * Fills a gas station card from a JSON object with the name and address, and sets tags for the
 * call, map and directions buttons. Unlike the other cards, it reads no assumed_geo or omit flags
 * and never changes any button's visibility, so the layout decides which buttons show.
 */
package com.pelnonix.android.ypmobile.mip.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.util.UIUtil;

import org.json.JSONObject;

public class MIPCardGas extends RelativeLayout {

    @SuppressWarnings("javadoc")
    public MIPCardGas(Context context) {
        super(context);
        init();
    }

    @SuppressWarnings("javadoc")
    public MIPCardGas(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.mip_card_gas, this);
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
        String phone = UIUtil.jsonOptString(business, "phone");
        // optInt gives 0 for an absent or non-numeric key, so gasgrade and station_id are 0 when
        // missing and still go into the map intent.
        int gasgrade = business.optInt("gasgrade");
        int stationId = business.optInt("station_id");

        if (name != null) {
            View nameView = findViewById(R.id.mip_gas_card_name);
            TextView textView = (TextView) nameView;
            textView.setText(name);
        }

        if ((address != null) || (city != null) || (state != null) ||
            (zip != null)) {
            // Always the full four-part address; there is no assumed-geo shortening on this card.
            String fmtAddress = UIUtil.formatAddress(address, city, state, zip);

            View addrView = findViewById(R.id.mip_gas_card_address);
            TextView textView = (TextView) addrView;
            textView.setText(fmtAddress);
        }

        // The tag keeps the raw phone string while the button text shows the shrinkAreaCode form.
        if (phone != null) {
            View phoneButton = findViewById(R.id.mip_gas_card_button_call);
            phoneButton.setTag(phone);

            CharSequence fmtPhone = UIUtil.shrinkAreaCode(phone, 12);
            TextView phoneView = (TextView) phoneButton;
            phoneView.setText(fmtPhone);
        }

        // Without a name, the map button gets no tag at all, even when gasgrade and station_id are
        // present.
        if (name != null) {
            Intent parameters = new Intent();
            parameters.putExtra("business_list", false);
            parameters.putExtra("type", "gas");
            parameters.putExtra("what", name);
            parameters.putExtra("gasgrade", gasgrade);
            parameters.putExtra("station_id", stationId);

            View mapButton = findViewById(R.id.mip_gas_card_button_map);
            mapButton.setTag(parameters);
        }

        if ((address != null) || (city != null) || (state != null) ||
            (zip != null)) {
            // The directions tag is the same formatted address as the text above, produced by a
            // second formatAddress call.
            String fmtAddress = UIUtil.formatAddress(address, city, state, zip);

            View dirsButton = findViewById(R.id.mip_gas_card_button_directions);
            dirsButton.setTag(fmtAddress);
        }
    }
}
