/*
 * Shows one fuel grade's price for a station: the grade name, a last-updated text, a source label
 * with a matching icon, and a ranked price view. setData hides the whole row when the grade's
 * price is 0.0 and otherwise fills every field from the GasStation. removeBottomDivider is a
 * separate call for the last row.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.GasPricesRanking
import com.pelnonix.android.ypmobile.data.GasStation
import com.pelnonix.android.ypmobile.gas.GasPriceView
import com.pelnonix.android.ypmobile.util.UIUtil

class GasPriceListItem : RelativeLayout {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    private fun init(context: Context) {
        inflate(context, R.layout.listitem_gas_price, this)
    }

    fun removeBottomDivider() {
        // INVISIBLE rather than GONE, so the divider still takes up its space.
        findViewById<View>(R.id.mip_gas_divider).setVisibility(View.INVISIBLE)
    }

    fun setData(rankingObj: GasPricesRanking, gasStationObj: GasStation, gradeStr: String?) {
        if (gasStationObj.getPrice(gradeStr) == 0.0) {
            visibility = View.GONE
            return
        }
        visibility = View.VISIBLE

        var textView = findViewById<TextView>(R.id.mip_gas_grade)

        // gradeStr must be non-null once a nonzero price was found, or this throws.
        textView.setText(UIUtil.capitalize(gradeStr!!))

        val formattedUpdateDate = UIUtil.formatGasUpdated(gasStationObj, gradeStr, true)

        textView = findViewById(R.id.mip_gas_updatetime)
        textView.setText(formattedUpdateDate)

        var reporterType = gasStationObj.getPriceSource(gradeStr)

        // An empty source and the user-submitted value both show as "YP user", and the feed value
        // becomes "data feed". Any other source is shown as given.
        if (TextUtils.isEmpty(reporterType) || reporterType.equals("UserSubmitted", ignoreCase = true)) {
            reporterType = "YP user"
        } else if (reporterType.equals("OPIS", ignoreCase = true)) {
            reporterType = "data feed"
        }

        textView = findViewById(R.id.mip_gas_data_feed)
        // The feed icon is chosen by an exact, case-sensitive match on the mapped label, so only
        // the mapped feed source gets it.
        textView.setCompoundDrawablesWithIntrinsicBounds(if (reporterType.equals("data feed")) com.pelnonix.android.ypmobile.R.drawable.ic_data_feed else com.pelnonix.android.ypmobile.R.drawable.ic_user_report, 0, 0, 0)
        textView.setText(reporterType)

        val priceView = findViewById<GasPriceView>(R.id.mip_gas_price)
        priceView.setPrice(gasStationObj.getPrice(gradeStr))

        // The indicator maps to a rank: Best is 2, Great is 3, Good is 1, and anything else is 0.
        if (gasStationObj.getPriceIndicator(gradeStr).equals("Best", ignoreCase = true)) {
            priceView.setRank(2)
        } else if (gasStationObj.getPriceIndicator(gradeStr).equals("Great", ignoreCase = true)) {
            priceView.setRank(3)
        } else if (gasStationObj.getPriceIndicator(gradeStr).equals("Good", ignoreCase = true)) {
            priceView.setRank(1)
        } else {
            priceView.setRank(0)
        }
        // The grade doubles as the transition name for shared-element animations.
        priceView.setTransitionName(gradeStr)
    }
}
