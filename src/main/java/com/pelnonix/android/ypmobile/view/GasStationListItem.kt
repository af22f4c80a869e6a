/*
 * GasStationListItem is a swipe-options row that shows one gas station for a chosen grade: its
 * logo, name, address, update text, price, price rank and distance. Tapping the row opens the
 * business profile screen with a shared-element transition, then logs the click and sends a
 * Firebase event. The ButtonClickListener should be set before setData, because setData decides
 * whether the close button is visible. setData must run before the row can be tapped, because it
 * is what installs the tap handler.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import com.pelnonix.android.libhelper.firebaseanalytics.FirebaseAnalyticsHelper
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.bpp.BPPUtil
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.GasPricesResult
import com.pelnonix.android.ypmobile.data.GasStation
import com.pelnonix.android.ypmobile.gas.GasPriceView
import com.pelnonix.android.ypmobile.intent.BPPIntent
import com.pelnonix.android.ypmobile.listeners.ButtonClickListener
import com.pelnonix.android.ypmobile.log.HomeLogging
import com.pelnonix.android.ypmobile.log.SRPLogging
import com.pelnonix.android.ypmobile.util.UIUtil

class GasStationListItem : SwipeOptionsView {
    private var mContext: Context? = null
    private var buttonClickListener: ButtonClickListener? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    private fun init(context: Context) {
        mContext = context
        inflate(context, R.layout.listitem_gas, this)
        enableOnlySwipeUp(true)
        setBackgroundResource(R.drawable.bg_listitem)
        ViewUtil.adjustTextViewMargins(this)
    }

    /**
     * Returns false without calling super, so this row reports flings as not handled and the base
     * class's fling handling does not run for it.
     */
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return false
    }

    /**
     * Returns false without calling super, so this row reports scrolls as not handled and the base
     * class's scroll handling does not run for it.
     */
    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        return false
    }

    fun setData(gasResult: GasPricesResult, station: GasStation, grade: String,
                fromMapCard: Boolean) {
        val logo = findViewById<YPNetworkImageView>(R.id.gas_logo)
        // Stations with no chain image path get the bundled generic gas-station drawable in place
        // of a download.
        if (station.chainImagePath != null) {
            logo.setImageGlideDownload(mContext!!, station.chainImagePath)
        } else {
            logo.setLocalDrawableResource(R.drawable.ic_generic_gas_station)
        }
        (findViewById<View>(R.id.gas_name) as TextView).text = UIUtil.formatGasStationDisplayName(
            station
        )
        val address = UIUtil.formatGasAddress(station)
        (findViewById<View>(R.id.gas_address) as TextView).text = address
        val updated = UIUtil.formatGasUpdated(station, grade, false)
        (findViewById<View>(R.id.gas_updated) as TextView).text = updated
        val gasView = findViewById<GasPriceView>(R.id.gas_price)
        gasView.setPrice(station.getPrice(grade))

        // The price indicator is compared without regard to case: "Best" gives rank 2, "Great"
        // gives 3, "Good" gives 1, and any other value gives 0. A null indicator also gives 0,
        // because equals with a null argument returns false.
        if ("Best".equals(station.getPriceIndicator(grade), true)) {
            gasView.setRank(2)
        } else if ("Great".equals(station.getPriceIndicator(grade), true)) {
            gasView.setRank(3)
        } else if ("Good".equals(station.getPriceIndicator(grade),true)){
            gasView.setRank(1)
        } else {
            gasView.setRank(0)
        }

        val distance = UIUtil.formatDistance(station.distance)
        (findViewById<View>(R.id.gas_distance) as TextView).text = distance
        // Visibility is fixed from the listener present at this moment. A listener set later does
        // not show the button until setData runs again.
        if ( buttonClickListener == null) {
            findViewById<View>(R.id.btn_close).visibility = GONE
        } else {
            findViewById<View>(R.id.btn_close).visibility = VISIBLE
        }
        // The safe call reads the listener at click time, so a row with no listener ignores the
        // click.
        findViewById<View>(R.id.btn_close).setOnClickListener {
            buttonClickListener?.onButtonClose()
        }

        // The whole row opens the profile screen with BPP type 1. The station goes in as "biz",
        // the result's rankings go in as "ranking", and the gas-stations string is the search
        // term.
        findViewById<View>(R.id.gas_list_item_container).setOnClickListener {
            val bppIntent = BPPIntent(mContext, BPPUtil.getBPPActivity())
            bppIntent.setBppType(1)
            bppIntent.putExtra("biz", station)
            bppIntent.putExtra("ranking", gasResult.gasRankings)
            bppIntent.setSearchTerm(mContext!!.resources.getString(R.string.gas_stations), false)
            // The context must be a YPContainerActivity, because the transition below is built
            // from that activity.
            val activity = mContext as YPContainerActivity?
            var options: ActivityOptionsCompat? = null
            // The name, logo and address views become shared elements under the transition names
            // "businessName", "logo" and "businessAddress".
            options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                activity!!,
                Pair.create(findViewById(R.id.gas_name), "businessName"),
                Pair.create(findViewById(R.id.gas_logo), "logo"),
                Pair.create(findViewById(R.id.gas_address), "businessAddress"))
            mContext!!.startActivity(bppIntent, options.toBundle())
            // A click counts as a home map-card click only when it comes from the map card and the
            // home tab is the current bottom navigation item. Every other click is logged as a
            // search-results gas listing click.
            if (fromMapCard && Data.appSession().currentBottomNavId == R.id.action_home) {
                HomeLogging.logMapCardClick(mContext, station)
            } else {
                SRPLogging.loggingGasListingClick(mContext)
            }

            // track firebase event on click
           FirebaseAnalyticsHelper.getInstance(mContext!!)!!.eventGasStationViewed(station, grade, fromMapCard)
        }
    }

    /**
     * This overloads View.setOnClickListener by parameter type. It only stores the close-button
     * listener and does not touch the view's own click handling.
     */
    fun setOnClickListener(buttonClickListener: ButtonClickListener?) {
        this.buttonClickListener = buttonClickListener
    }
}
