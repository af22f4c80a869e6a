/*
 * Shows a gas station's distance, price and fuel grade in a fixed-width panel that is filled in
 * through setters after inflation. The constructor inflates the layout into this view and caches
 * the four text views. setDistance and setPrice share one NumberFormat and reset its fraction
 * digits on each call. setStationRank picks one of three background drawables.
 */
package com.pelnonix.android.ypmobile.gas;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.util.Utilities;

import java.text.NumberFormat;

/**
 * EPL Gas Information Reusable Component to be presented in the
 * right third of the EPL Module for certain categories.
 */
public class EPLGasRightAreaView extends RelativeLayout {

    public static final int GAS_HOME = 0;
    public static final int GAS_SERP = 1;
    public static final int GAS_MIP = 2;

    private int type = 0; // 0 - Home, 1 - SERP, 2 - MIP

    private static final int[] BACKGROUND = new int[]{
            R.drawable.gas_module_best_bg,
            R.drawable.gas_module_good_bg,
            R.drawable.gas_module_reg_bg
    };

    private TextView distanceView;
    private TextView priceMainView;
    private TextView priceFractionView;
    private TextView gradeView;

    NumberFormat numFmt = NumberFormat.getInstance();

    public EPLGasRightAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Width is 95 density-independent pixels converted for the screen; height follows the
        // inflated content.
        setLayoutParams(new RelativeLayout.LayoutParams(Utilities.convertDensityPixel(95, getContext()), RelativeLayout.LayoutParams.WRAP_CONTENT));
        // Attaching to this view makes the inflated children reachable through findViewById below.
        LayoutInflater.from(context).inflate(R.layout.eplgas_right_area, this, true);

        distanceView = ((TextView) findViewById(R.id.gas_station_distance));
        priceMainView = ((TextView) findViewById(R.id.gas_price_main));
        priceFractionView = ((TextView) findViewById(R.id.gas_price_fraction));
        gradeView = ((TextView) findViewById(R.id.gas_grade));
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDistance(double distance) {
        // Zero or negative distances leave the previous text unchanged. For example, 0.4 is shown
        // as "0.4 mi" because at least one integer digit is kept.
        if (distance > 0) {
            numFmt.setMinimumFractionDigits(1);
            numFmt.setMaximumFractionDigits(1);
            numFmt.setMinimumIntegerDigits(1);

            String valStr = numFmt.format(distance);
            distanceView.setText(valStr);
            distanceView.append(" mi");
        }
    }

    public void setPrice(double price) {
        numFmt.setMinimumFractionDigits(2);
        numFmt.setMaximumFractionDigits(2);

        // Example: 3.5 gives "$3.50" and 3.459 gives "$3.45" in the main view. In a US locale,
        // 1234.5 gives "$1,234.50".
        String valStrA = numFmt.format(Math.floor(Math.round(price * 1000) / 10.0) / 100);
        priceMainView.setText(Html.fromHtml("$" + valStrA));

        // The fraction view is set to "9" whatever the price.
        String valStrB = "9";
        priceFractionView.setText(valStrB);
    }

    public void setStationRank(int rank) {
        // Rank must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
        setBackgroundResource(BACKGROUND[rank]);
    }

    public void setGasGrade(GasStationDetails.GasTypes gasGrade, boolean showAllGrades) {
        // When this is false, the grade text keeps whatever it already shows.
        if (showAllGrades) {
            gradeView.setText(GasGradeDialog.getGasGradeButtonLabel(gasGrade));
        }
    }
}
