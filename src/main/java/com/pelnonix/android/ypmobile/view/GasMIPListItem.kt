/*
 * Shows one fuel grade's price for a gas station as a list row: the grade name, the last update
 * time, the price source with an icon, and a price view ranked against the area's cutoffs. setData
 * hides the row when there is no price for the grade and otherwise fills every field.
 * removeBottomDivider hides the divider.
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

class GasMIPListItem(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    init {
        init(context)
    }

    private fun init(context: Context) {
        inflate(context, R.layout.listitem_gas_mip, this)
    }

    /**
     * Set data to be displayed on the view. Note that we will not make this view visible if there is
     * no price
     */
    fun setData(rank: GasPricesRanking, station: GasStation, fuelCode: String?) {
        val price = station.getPrice(fuelCode)
        if (price == 0.0) {
            visibility = View.GONE
            return
        }
        visibility = View.VISIBLE

        val fuelCodeTextView = findViewById<TextView>(R.id.mip_gas_grade)
        // Reached only when a price was found, and fuelCode must be non-null here or the assertion
        // throws.
        fuelCodeTextView.text = UIUtil.capitalize(fuelCode!!)

        val formattedTime = UIUtil.formatGasUpdated(station, fuelCode, true)
        val formattedTimeTextView = findViewById<TextView>(R.id.mip_gas_updatetime)
        formattedTimeTextView.text = formattedTime

        var dataFeedRating = station.getPriceSource(fuelCode)
        // An empty source or UserSubmitted becomes YP user, OPIS becomes data feed, and any other
        // source string is shown unchanged; both comparisons ignore case.
        if (TextUtils.isEmpty(dataFeedRating) || dataFeedRating.equals("UserSubmitted", ignoreCase = true)) {
            dataFeedRating = "YP user"
        } else if (dataFeedRating.equals("OPIS", ignoreCase = true)) {
            dataFeedRating = "data feed"
        }
        val dataFeedRatingTextView = findViewById<TextView>(R.id.mip_gas_data_feed)
        // Only the data feed label gets the data feed icon; YP user and any unrecognized source
        // get the user report icon.
        val idIcon = if (dataFeedRating == "data feed")
            R.drawable.ic_data_feed
        else
            R.drawable.ic_user_report
        dataFeedRatingTextView.setCompoundDrawablesWithIntrinsicBounds(idIcon, 0, 0, 0)
        dataFeedRatingTextView.text = dataFeedRating

        val priceView = findViewById<View>(R.id.mip_gas_price) as GasPriceView
        priceView.setPrice(station.getPrice(fuelCode))

        val labelView = findViewById<TextView>(R.id.mip_gas_price_tag)
        // Cutoffs are checked best first. With a best cutoff of 3.10 and a good cutoff of 3.40, a
        // price of 3.25 gets rank 1 and the good price label, and 3.50 gets rank 0.
        if (price <= rank.getBestCutoff(fuelCode)) {
            priceView.setRank(2)
            labelView!!.setTextColor(-0x9760c8)
            labelView!!.text = resources.getString(R.string.bpp_gas_great_price)
        } else if (price <= rank.getGoodCutoff(fuelCode)) {
            priceView.setRank(1)
            labelView!!.setTextColor(-0x4400)
            labelView!!.text = resources.getString(R.string.bpp_gas_good_price)
        } else {
            priceView.setRank(0)
            labelView!!.setTextColor(-0x555556)
        }

        // The fuel code becomes the price view's transition name, so each grade's row carries a
        // different one.
        priceView.setTransitionName(fuelCode)
    }

    fun removeBottomDivider() {
        // INVISIBLE rather than GONE keeps the space the divider occupies.
        findViewById<View>(R.id.mip_gas_divider).visibility = View.INVISIBLE
    }
}
