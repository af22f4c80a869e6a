/*
 * Right-hand block of a gas row showing distance, price, grade label and a background chosen by
 * rank, all inflated from one layout into this RelativeLayout. Callers set each part separately;
 * there is no combined update.
 */
package com.pelnonix.android.ypmobile.gas;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;

import java.text.NumberFormat;

public class GasRightAreaView extends RelativeLayout {

    public static final int GAS_HOME = 0;
    public static final int GAS_SERP = 1;
    public static final int GAS_MIP = 2;
    
    /**
     * Indexed by rank, 0 best, 1 good, 2 regular, so setStationRank accepts only 0 to 2.
     */
    private static final int BACKGROUND[] = {
        R.drawable.gas_module_best_bg,
        R.drawable.gas_module_good_bg,
        R.drawable.gas_module_reg_bg,
    };


    private int type = GAS_HOME;

    private TextView distanceView;
    private TextView priceMainView;
    private TextView priceFractionView;
    private TextView gradeView;

    /**
     * Shared by setDistance and setPrice, so each one sets its digit limits before formatting.
     */
    NumberFormat numFmt = NumberFormat.getInstance();
    
    public GasRightAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        LayoutInflater.from(context).inflate(R.layout.gas_right_area, this, true);

        distanceView = (TextView) findViewById(R.id.gas_station_distance);
        priceMainView = (TextView) findViewById(R.id.gas_price_main);
        priceFractionView = (TextView) findViewById(R.id.gas_price_fraction);
        gradeView = (TextView) findViewById(R.id.gas_grade);        
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDistance(double distance) {
        // Zero or negative distances leave the previous text. One fraction digit and at least one
        // integer digit, so 12.34 shows "12.3 mi" and 0.4 shows "0.4 mi".
        if (distance > 0.0) {
            numFmt.setMinimumFractionDigits(1);
            numFmt.setMaximumFractionDigits(1);
            numFmt.setMinimumIntegerDigits(1);
            distanceView.setText(numFmt.format(distance)+" mi");
        }
    }

    public void setPrice(double price) {
        // Example: 3.459 shows "$3.45"; the fraction view always shows "9".
        numFmt.setMinimumFractionDigits(2);
        numFmt.setMaximumFractionDigits(2);
        // Rounds to tenths of a cent first, then truncates to cents: 3.4599 becomes 3460, then
        // 346.0, then 346, showing "$3.46".
        String s = numFmt.format(Math.floor(Math.round(price * 1000) / 10.0) / 100);
        priceMainView.setText(Html.fromHtml("$" +s));
        priceFractionView.setText("9");
    }

    public void setStationRank(int rank) {
        setBackgroundResource(BACKGROUND[rank]);
    }

    /**
     * With show false the previous label stays.
     */
    public void setGasGrade(GasStationDetails.GasTypes grade, boolean show) {
        if (show) {
            gradeView.setText(GasGradeDialog.getGasGradeButtonLabel(grade));
        }
    }
    
}
