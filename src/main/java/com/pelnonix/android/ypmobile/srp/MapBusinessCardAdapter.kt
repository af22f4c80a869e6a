/*
 * A pager adapter for the cards shown over the search results map, in one of three modes fixed by
 * the constructor: business cards, gas station or gas ad cards, or a single error page. Each card
 * mode fills its own view cache indexed by page position, so a page that is instantiated again
 * rebinds its cached view instead of building a new one. Cards consume all touch events, card
 * clicks go to the listener given to setOnClickListener, and the error page routes its buttons
 * back to this adapter's onClick.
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
import com.pelnonix.android.ypmobile.listeners.ButtonClickListener
import com.pelnonix.android.ypmobile.log.SRPLogging
import com.pelnonix.android.ypmobile.view.GasStationListItem
import com.pelnonix.android.ypmobile.view.SRPBusinessCardView
import com.pelnonix.android.ypmobile.view.SRPErrorStatesView
import com.pelnonix.android.ypmobile.view.SRPGasAdSwipeListItem
import com.pelnonix.android.ypmobile.view.SwipeOptionsView

class MapBusinessCardAdapter : PagerAdapter, View.OnTouchListener, View.OnClickListener {
    /**
     * Business card views cached by page position. Only the business constructor initializes this,
     * and it is read only when mBusinesses is non-null.
     */
    private lateinit var m_businessViews: Array<SRPBusinessCardView?>
    /**
     * Gas page views cached by position, each either a GasStationListItem or an
     * SRPGasAdSwipeListItem. Only the gas station constructor initializes this.
     */
    private lateinit var gasViews: Array<Any?>
    /**
     * Attached to business and gas station cards each time they are instantiated, so it reaches
     * only pages built after it is set.
     */
    private var buttonClickListener: ButtonClickListener? = null
    private var mContext: Context
    private var mBusinesses: Array<Business>? = null
    private var mGasStations: Array<GasStation>? = null
    private var mSrpViewModel: SRPViewModel? = null
    /**
     * Read only on the error page, where 4 selects the no results view and any other value selects
     * the network error view.
     */
    private var mErrorState: Int = 0

    /**
     * This constructor is used when the search was unsuccessful and fallback states should be
     * used in place of business or ad data.
     */
    constructor(context: Context, mSrpViewModel: SRPViewModel?, mErrorState: Int) {
        this.mContext = context
        this.mSrpViewModel = mSrpViewModel
        this.mErrorState = mErrorState
    }

    /**
     * The business list must be non-null, and the cache gets one slot per business.
     */
    constructor(context: Context, mBusinesses: Array<Business>?, mSrpViewModel: SRPViewModel?) {
        mContext = context
        this.mSrpViewModel = mSrpViewModel
        this.mBusinesses = mBusinesses
        m_businessViews = arrayOfNulls(mBusinesses!!.size)
    }

    /**
     * Leaves mBusinesses null, so getCount and instantiateItem take the gas branch. The station
     * list must be non-null.
     */
    constructor(context: Context, mGasStations: Array<GasStation>?) {
        mContext = context
        this.mGasStations = mGasStations
        gasViews = arrayOfNulls(mGasStations!!.size)
    }

    /**
     * Only detaches the page view. The cached view stays in its array and is rebound when the page
     * is instantiated again.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        //with no businesses or gas stations a single error view is shown (see instantiateItem(...))
        val count: Int = if (mBusinesses != null) {
            mBusinesses!!.size
        } else if (mGasStations != null) {
            mGasStations!!.size
        } else {
            1
        }

        return count
    }

    /**
     * Builds or reuses the view for a page, adds it to the container and returns it as the page
     * key, which isViewFromObject matches by identity.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        var view: View
        if (mBusinesses != null) {
            var businessView = m_businessViews[position]
            // A card is built only on the first visit to a page. Later visits rebind the cached
            // card with the listener, search term and data again.
            if (businessView == null) {
                businessView = SRPBusinessCardView(mContext)
            }

            view = businessView
            businessView.setOnClickListener(buttonClickListener)

            //if this is a menu search, mark the card as a menu search
            if (mSrpViewModel != null && mSrpViewModel!!.mSearchParameters?.isMenuSearch == true) {
                businessView.setMenuSearch()
            }

            val srpSearchTerm = mSrpViewModel?.mSearchParameters?.searchTerm
            businessView.setSearchTerm(srpSearchTerm)
            m_businessViews[position] = businessView
            businessView.setData(mBusinesses!![position], position)
            (view as SRPBusinessCardView).setOnTouchListener(this)
        } else if (mGasStations != null) {
            val item = mGasStations!![position]
            var gasView = gasViews[position]
            // This is a placeholder that is replaced by a cached or new card below. It is returned
            // without being added to the container only when a cached entry has an unexpected
            // type.
            view = View(mContext)
            if (gasView != null) {
                // On a revisit, the cached entry's type decides which card is rebound, not the
                // station's isGasStation flag.
                if (gasView is SRPGasAdSwipeListItem) {
                    var gasAd = gasViews[position] as SRPGasAdSwipeListItem?
                    if (gasAd == null) {
                        gasAd = SRPGasAdSwipeListItem(mContext)
                    }
                    view = gasAd
                    gasViews[position] = view
                    gasAd.setData(mGasStations!![position], "", position)
                } else if (gasView is GasStationListItem) {
                    var gasStationResult = gasViews[position] as GasStationListItem?
                    if (gasStationResult == null) {
                        gasStationResult = GasStationListItem(mContext)
                    }
                    gasStationResult.setOnClickListener(buttonClickListener)
                    view = gasStationResult
                    gasViews[position] = view
                    // Station cards are bound with the session's gas result, which must be
                    // non-null, and with the saved grade, which must be a String.
                    val gasResult = Data.srpSession().gasResult
                    val station = mGasStations!![position]
                    val gasGrade = Data.userSettings().gasGrade().get() as String
                    gasStationResult.setData(gasResult!!, station, gasGrade, true)
                } else {
                    return view
                }
                (view as SwipeOptionsView).setOnTouchListener(this)
                container.addView(view)
                return view
            }
            // On the first visit, isGasStation picks a station card and otherwise an ad card. The
            // new view is cached for later visits.
            if (item.isGasStation) {
                view = GasStationListItem(mContext)
                gasViews[position] = view
                val gasStationListItem = view
                gasStationListItem.setOnClickListener(buttonClickListener)
                val gasResult = Data.srpSession().gasResult
                val station = mGasStations!![position]
                val gasGrade = Data.userSettings().gasGrade().get() as String
                gasStationListItem.setData(gasResult!!, station, gasGrade, true)
            } else {
                view = SRPGasAdSwipeListItem(mContext)
                gasViews[position] = view
                val gasAd = view
                gasAd.setData(mGasStations!![position], "", position)
            }
            (view as SwipeOptionsView).setOnTouchListener(this)
            container.addView(view)
            return view
        } else {
            val errorView = SRPErrorStatesView(mContext)
            view = errorView
            errorView.setClickListeners(this)

            // error state 4 shows the no results view
            if (mErrorState == 4) {
                if (mSrpViewModel != null) {
                    errorView.showSrpNoResultView(true, mSrpViewModel!!.mSearchParameters.isGasSrp())
                } else {
                    // Without a view model, the second argument is true, the same value a gas
                    // search passes through isGasSrp.
                    errorView.showSrpNoResultView(true, true)
                }
            } else {
                // Every error state other than 4 shows the network error view.
                errorView.showSrpNetworkErrorView(mSrpViewModel, null)
            }
        }
        container.addView(view)
        return view
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Pages are keyed by the view itself, as returned from instantiateItem.
        return view === obj
    }

    override fun onClick(v: View) {
        // Only the add business button is handled. The intent is prefilled with the current city
        // and state when a location is known.
        if (v.getId() == R.id.add_business_change_coupon_search_location) {
            val `is` = AddBusinessIntent(mContext)
            val currentLocation = Data.appSession().location
            if (currentLocation != null) {
                `is`.setCity(currentLocation.city)
                `is`.setState(currentLocation.state)
            }
            mContext.startActivity(`is`)

            SRPLogging.loggingAddBusinessClick(mContext)
        }
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        //consume all touch events on the card
        return true
    }

    /**
     * Cards already instantiated get the new listener only when their page is instantiated again,
     * and gas ad cards never get it.
     */
    fun setOnClickListener(listener: ButtonClickListener) {
        buttonClickListener = listener
    }
}
