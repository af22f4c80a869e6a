/*
 * Fills one gas station result row: display name, address, price update time, price and distance
 * for the chosen fuel grade. The constructor inflates the layout, adds 12 dp of bottom padding and
 * adjusts text margins, and setData then writes each field by view id. The price is coloured by
 * comparing it with the per-grade cutoffs in the result's gas rankings.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.text.Spanned;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.GasPricesRanking;
import com.pelnonix.android.ypmobile.data.GasPricesResult;
import com.pelnonix.android.ypmobile.data.GasStation;
import com.pelnonix.android.ypmobile.util.UIUtil;

public class GasStationListItem extends RelativeLayout {
    
    public GasStationListItem(Context context) {
        super(context);
        init(context);
    }
    
    private void init(Context context) {
        inflate(context, R.layout.listitem_gas, this);
        setBackgroundResource(R.drawable.bg_listitem);
        setPadding(0, 0, 0, ViewUtil.convertDp(12, context));
        ViewUtil.adjustTextViewMargins(this);
    }
    
    public void setData(GasPricesResult result, GasStation gas, String fuelGrade) {
        // Gas station name
        String name = UIUtil.formatGasStationDisplayName(gas);
        View nameView = findViewById(R.id.gas_name);
        ((TextView) nameView).setText(name);
        
        // Address
        String address = UIUtil.formatGasAddress(gas);
        View addressView = findViewById(R.id.gas_address);
        ((TextView) addressView).setText(address);
        
        // Updated time
        String updated = UIUtil.formatGasUpdated(gas, fuelGrade);
        View updatedView = findViewById(R.id.gas_updated);
        ((TextView) updatedView).setText(updated);
        
        // Price
        Spanned price = UIUtil.formatGasPrice(gas, fuelGrade);
        View priceView = findViewById(R.id.gas_price);
        ((TextView) priceView).setText(price);
        
        // Price color
        GasPricesRanking ranking = result.gasRankings;
        double amount = gas.getPrice(fuelGrade);
        // Inclusive bands: a price at or below the best cutoff gets the first colour, at or below
        // the good cutoff the second, otherwise the third. For example, with cutoffs 3.10 and
        // 3.40, a price of 3.10 gets the first colour and 3.41 the third.
        if (amount <= ranking.getBestCutoff(fuelGrade)) {
            ((TextView) priceView).setTextColor(0xFF63A917);
        } else if (amount <= ranking.getGoodCutoff(fuelGrade)) {
            ((TextView) priceView).setTextColor(0xFFF4A100);
        } else {
            ((TextView) priceView).setTextColor(0xFFA3A3A3);
        }
        
        // Distance
        String distance = UIUtil.formatDistance(gas.distance);
        View distanceView = findViewById(R.id.gas_distance);
        ((TextView) distanceView).setText(distance);
    }
    
}
