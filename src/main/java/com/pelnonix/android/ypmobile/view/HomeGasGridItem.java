/*
 * Home-screen grid cell for gas that plugs its own layout into HomeSearchGridItem by overriding
 * the image and text getters, and adds a station name and a price. The price is formatted by hand
 * as a dollar amount with cents truncated to two digits.
 */
package com.pelnonix.android.ypmobile.view;

import java.math.BigDecimal;
import java.math.RoundingMode;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;

/**
 * Custom view for grid items on the "home screen".
 */
public class HomeGasGridItem extends HomeSearchGridItem {
    
    public HomeGasGridItem(Context context) {
        super(context);
        init(context);
    }
    
    private void init(Context context) {
        inflate(context, R.layout.griditem_home_gas, this);
        super.setBackgroundResource(R.drawable.bg_listitem);
        ViewUtil.adjustTextViewMargins(this);
    }
    
    /**
     * Overriding these getters points the parent's image and text handling at this layout's views
     * instead of its own.
     */
    @Override
    protected ImageView getImage() {
        return (ImageView) findViewById(R.id.home_gas_photo);
    }
    
    @Override
    protected TextView getText() {
        return (TextView) findViewById(R.id.home_gas_text);
    }
    
    protected TextView getStationName() {
        return (TextView) findViewById(R.id.home_gas_station_name);
    }
    
    protected TextView getStationPrice() {
        return (TextView) findViewById(R.id.home_gas_station_price);
    }
    
    /**
     * Set the name of the station in the station-specific view.
     */
    public void setStationName(String name) {
        getStationName().setText(name);
    }
    
    /**
     * Set the price of the station in the station-specific view.
     */
    public void setStationPrice(double price) {
        // A price of zero or less leaves the string empty, which clears the view. Otherwise
        // BigDecimal.valueOf works from the double's decimal string, so 2.05 stays 2.05 and gives
        // whole 2 and frac 5, padded to $2.05. Truncation, not rounding, turns 3.459 into $3.45.
        StringBuilder b = new StringBuilder();
        if (price > 0.0) {
            BigDecimal cents = BigDecimal.valueOf(price).setScale(2, RoundingMode.DOWN);
            int whole = cents.intValue();
            int frac = cents.movePointRight(2).intValue() % 100;
            b.append("$");
            b.append(whole);
            b.append(".");
            if (frac < 10)
                b.append("0");
            b.append(frac);
        }
        getStationPrice().setText(b.toString());
    }
    
}
