/*
 * Supplies ViewPager pages for map search results in one of three modes fixed by the constructor:
 * business cards, gas station or gas ad items, or a single error page. instantiateItem picks the
 * mode by which data array is non-null, checking businesses first, and caches each result view per
 * position so a page that is destroyed and shown again reuses its view. destroyItem only detaches
 * a view, and isViewFromObject matches by identity because instantiateItem returns the view
 * itself. The adapter is also the touch listener for result views and the click listener for the
 * error page.
 */
package com.pelnonix.android.ypmobile.srp

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.GasStation
import com.pelnonix.android.ypmobile.intent.AddBusinessIntent
import com.pelnonix.android.ypmobile.log.SRPLogging
import com.pelnonix.android.ypmobile.view.GasStationListItem
import com.pelnonix.android.ypmobile.view.SRPBusinessCardView
import com.pelnonix.android.ypmobile.view.SRPErrorStatesView
import com.pelnonix.android.ypmobile.view.SRPGasAdSwipeListItem

class SRPMapBusinessCardAdapter : PagerAdapter, View.OnTouchListener, View.OnClickListener {
    // Either business views or gas station views will be required, not both
    private var mBusinesses: Array<Business>? = null
    /**
     * Sized to the businesses array and set only by the business constructor; it is read only
     * while mBusinesses is non-null, so the other modes never touch it uninitialized.
     */
    private lateinit var m_businessViews: Array<SRPBusinessCardView?>
    private var mGasStations: Array<GasStation>? = null
    /**
     * Holds a GasStationListItem or an SRPGasAdSwipeListItem per position, chosen the first time
     * that position is shown.
     */
    private lateinit var gasViews: Array<Any?>
    private var mContext: Context
    private var mSrpViewModel: SRPViewModel? = null
    private var mErrorState: Int = 0

    /**
     * Initialize the adapter with businesses to show
     * @param context context used to create the views
     * @param businesses Array of businesses to show
     * @param srpViewModel View model for keeping track of SRP state
     */
    constructor(context: Context, businesses: Array<Business>?, srpViewModel: SRPViewModel?) {
        mContext = context
        mSrpViewModel = srpViewModel
        mBusinesses = businesses
        // businesses must be non-null here, and business mode later dereferences the view model,
        // so srpViewModel must be non-null too.
        m_businessViews = arrayOfNulls(businesses!!.size)
    }

    constructor(context: Context, gasStations: Array<GasStation>?) {
        mContext = context
        mGasStations = gasStations
        // gasStations must be non-null; this mode keeps no view model.
        gasViews = arrayOfNulls(mGasStations!!.size)
    }

    /**
     * Leaves both data arrays null, which puts the adapter in error mode with a count of 1.
     */
    constructor(context: Context, srpViewModel: SRPViewModel?, errorState: Int) {
        mContext = context
        mSrpViewModel = srpViewModel
        mErrorState = errorState
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val `object`: Any
        if (mBusinesses != null) {
            // A view cached by an earlier call is reused and bound again rather than recreated.
            var view = m_businessViews[position]
            if (view == null) {
                view = SRPBusinessCardView(mContext)
            }

            if (mSrpViewModel!!.mSearchParameters.isMenuSearch) {
                view.setMenuSearch()
            }
            val searchTerm = mSrpViewModel!!.mSearchParameters.searchTerm
            view.setSearchTerm(searchTerm)
            m_businessViews[position] = view
            view.setData(mBusinesses!![position], position)
            view.setOnTouchListener(this)

            container.addView(view)

            `object` = view
        } else if (mGasStations != null) {

            val view: View?

            val gasStation = mGasStations!![position]
            val gasStationView = gasViews[position]
            if (gasStationView == null) {
                // On first display the entry's isGasStation flag picks a price item or an ad item,
                // and that choice is cached in gasViews.
                if (gasStation.isGasStation) {

                    val gasView = GasStationListItem(mContext)
                    gasViews[position] = gasView
                    view = gasView
                    // Needs a gas price result in the SRP session and a String gas grade in user
                    // settings; otherwise the non-null assertion or the cast throws.
                    val myGasPricesResult = Data.srpSession().gasResult!!
                    gasView.setData(myGasPricesResult, mGasStations!![position],
                            Data.userSettings().gasGrade().get() as String, true)
                    gasView.setOnTouchListener(this)

                    container.addView(gasView)
                } else {
                    val gasAdView = SRPGasAdSwipeListItem(mContext)
                    gasViews[position] = gasAdView
                    view = gasAdView
                    gasAdView.setData(mGasStations!![position], "", position)
                    gasAdView.setOnTouchListener(this)

                    container.addView(gasAdView)
                }

            } else {
                // Later calls reuse the cached view by its stored type and bind it again to the
                // same station.
                if (gasStationView is SRPGasAdSwipeListItem) {
                    var gasAdView = gasViews[position] as SRPGasAdSwipeListItem?
                    if (gasAdView == null) {
                        gasAdView = SRPGasAdSwipeListItem(mContext)
                    }
                    gasViews[position] = gasAdView
                    view = gasAdView
                    gasAdView.setData(mGasStations!![position], "", position)
                    gasAdView.setOnTouchListener(this)

                    container.addView(gasAdView)
                } else if (gasStationView is GasStationListItem) {
                    var gasView = gasViews[position] as GasStationListItem?
                    if (gasView == null) {
                        gasView = GasStationListItem(mContext)
                    }
                    gasViews[position] = gasView
                    view = gasView
                    val myGasPricesResult = Data.srpSession().gasResult!!
                    gasView.setData(myGasPricesResult, mGasStations!![position],
                            Data.userSettings().gasGrade().get() as String, true)
                    gasView.setOnTouchListener(this)

                    container.addView(gasView)
                } else {
                    view = View(mContext)
                }
            }

            `object` = view
        } else {
            val errorStatesView = SRPErrorStatesView(mContext)
            `object` = errorStatesView
            errorStatesView.setClickListeners(this)
            // 4 is the "no results" error state
            if (mErrorState == 4) {
                errorStatesView.showSrpNoResultView(true, mSrpViewModel!!.mSearchParameters.isGasSrp())
            } else {
                errorStatesView.showSrpNetworkErrorView(mSrpViewModel, null)
            }
            // The error page is created anew on every call, unlike the cached result views.
            container.addView(errorStatesView)
        }


        return `object`
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Cached result views stay in their arrays after removal, so the same position gets the
        // same view back.
        container.removeView(`object` as View)
    }

    override fun getCount(): Int {
        // Businesses take precedence over gas stations; error mode reports one page so the error
        // view is shown.
        return if (mBusinesses != null) {
            mBusinesses!!.size
        } else if (mGasStations != null) {
            mGasStations!!.size
        } else {
            1
        }
    }

    override fun onClick(view: View) {
        // Only the add-business view id is handled; it opens the add-business screen, filled with
        // the session's city and state when a location is known, and then logs the click.
        if (view.id == R.id.add_business_change_coupon_search_location) {
            val addBusinessIntent = AddBusinessIntent(mContext)
            val location = Data.appSession().location
            if (location != null) {
                addBusinessIntent.setCity(location.city)
                addBusinessIntent.setState(location.state)
            }
            mContext.startActivity(addBusinessIntent)
            SRPLogging.loggingAddBusinessClick(mContext)
        }
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    /**
     * Returning true marks every touch event delivered here as consumed, so the touched view's own
     * onTouchEvent handling does not run for it.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return true
    }
}
