/*
 * Shows one fuel-grade row for a gas station: the capitalized grade name, when the price was
 * updated, and the price coloured by where it falls among the ranking's cutoffs for that grade.
 * setData hides the whole row when the station has no price for the grade, but still fills in
 * every field. reduceTopMargin and removeBottomDivider tweak spacing and the divider, and do not
 * depend on setData having run.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.GasPricesRanking;
import com.pelnonix.android.ypmobile.data.GasStation;
import com.pelnonix.android.ypmobile.util.UIUtil;

public class GasMIPListItem extends RelativeLayout {
    
    public GasMIPListItem(Context context) {
        super(context);
        init(context);
    }
    
    public GasMIPListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public GasMIPListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    private void init(Context context) {
        inflate(context, R.layout.listitem_gas_mip, this);
    }
    
    public void setData(GasPricesRanking ranking, GasStation gas, String fuelGrade) {
        // If no pricing info exists for this fuel grade, hide the item.
        double amount = gas.getPrice(fuelGrade);
        // A price of exactly zero is treated as missing. The row becomes GONE, yet the fields
        // below are still written.
        if (amount == 0d) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
        
        // Fuel grade
        View icon = findViewById(R.id.mip_gas_grade);
        ((TextView) icon).setText(UIUtil.capitalize(fuelGrade));
        
        // Updated time
        String updated = UIUtil.formatGasUpdated(gas, fuelGrade, true);
        View info = findViewById(R.id.mip_gas_updatetime);
        ((TextView) info).setText(updated);
        
        // Price
        Spanned price = UIUtil.formatGasPrice(gas, fuelGrade);
        info = findViewById(R.id.mip_gas_price);
        ((TextView) info).setText(price);
        
        // Price color
        if (ranking != null) {
            // Cutoffs are compared inclusively: at or below the best cutoff gets the first colour,
            // at or below the good cutoff the second, and anything above gets the third. For
            // example, with cutoffs 3.10 and 3.40, a price of 3.25 gets the second colour. With a
            // null ranking the text colour is left as it was.
            if (amount <= ranking.getBestCutoff(fuelGrade)) {
                ((TextView) info).setTextColor(0xFF63A917);
            } else if (amount <= ranking.getGoodCutoff(fuelGrade)) {
                ((TextView) info).setTextColor(0xFFF4A100);
            } else {
                ((TextView) info).setTextColor(0xFFA3A3A3);
            }
        }
    }
    
    /**
     * Subtracts 1 dp from the current top margins rather than setting a value, so each further
     * call moves both views up by another 1 dp.
     */
    public void reduceTopMargin(Context context) {
        // Reduce the top margins of the two child views
        int px = ViewUtil.convertDp(1, context);
        View child = findViewById(R.id.mip_gas_grade);
        ((ViewGroup.MarginLayoutParams) child.getLayoutParams()).topMargin -= px;
        child = findViewById(R.id.mip_gas_updatetime);
        ((ViewGroup.MarginLayoutParams) child.getLayoutParams()).topMargin -= px;
    }
    
    public void removeBottomDivider() {
        // INVISIBLE hides the divider but keeps its space, so the row height does not change.
        findViewById(R.id.mip_gas_divider).setVisibility(View.INVISIBLE);
    }
    
}
