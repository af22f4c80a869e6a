/*
 * Builds a map marker for a gas station: the formatted price as text on a pin background chosen by
 * the price's band in the ranking, in a small or large variant. Callers fill it with setData and
 * then call createBitmap, which renders the whole view, background included, into an image through
 * ViewUtil. The ranking is read without a null check, so setData needs one.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spanned;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.GasPricesRanking;
import com.pelnonix.android.ypmobile.data.GasStation;
import com.pelnonix.android.ypmobile.util.UIUtil;

public class GasMapMarkerView extends FrameLayout {
    
    public GasMapMarkerView(Context context) {
        super(context);
        init(context);
    }
    
    private void init(Context context) {
        inflate(context, R.layout.view_gas_map_marker, this);
    }
    
    public void setData(GasPricesRanking ranking, GasStation station, String fuelGrade,
            boolean large) {
        
        // marker text
        TextView text = (TextView) findViewById(R.id.gas_map_marker_text);
        Spanned price = UIUtil.formatGasPrice(station, fuelGrade);
        text.setText(price);
        // Only the large variant changes text size and dimensions. The small variant leaves them
        // as the layout, or any earlier call on this instance, set them.
        if (large) {
            text.setTextSize(24);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) text.getLayoutParams();
            // The large label is fixed at 96 by 37 dp, each converted to pixels separately.
            lp.width = ViewUtil.convertDp(96, getContext());
            lp.height = ViewUtil.convertDp(37, getContext());
        }
        
        // set the background depending on the price
        double amount = station.getPrice(fuelGrade);
        // The same inclusive bands as the list rows pick the pin: a price equal to the best cutoff
        // gets the best pin, and the large flag chooses between the two drawable sizes in each
        // band.
        if (amount <= ranking.getBestCutoff(fuelGrade)) {
            setBackgroundResource(large ? R.drawable.bg_pin_gas_best_lrg : R.drawable.bg_pin_gas_sml_best);
        } else if (amount <= ranking.getGoodCutoff(fuelGrade)) {
            setBackgroundResource(large ? R.drawable.bg_pin_gas_good_lrg : R.drawable.bg_pin_gas_sml_good);
        } else {
            setBackgroundResource(large ? R.drawable.bg_pin_gas_norm_lrg : R.drawable.bg_pin_gas_sml_norm);
        }
    }
    
    /**
     * Generate and return the final map marker image.
     */
    public Bitmap createBitmap() {
        // Call this after setData, so the bitmap carries the price text and the chosen pin
        // background.
        return ViewUtil.createBitmapFromView(this);
    }
    
}
