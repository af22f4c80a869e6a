package com.pelnonix.android.ypmobile.srp

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.AppCompatSpinner
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.pelnonix.android.libhelper.google.IAndroidPermissionListener
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.GasStation
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.databinding.ActivitySrpListBinding
import com.pelnonix.android.ypmobile.gas.FilterItemListener
import com.pelnonix.android.ypmobile.gas.GasGradeArrayAdapter
import com.pelnonix.android.ypmobile.gas.GasLogoHelper
import com.pelnonix.android.ypmobile.gas.SortSpinnerAdapter
import com.pelnonix.android.ypmobile.listeners.ButtonClickListener
import com.pelnonix.android.ypmobile.log.SRPLogging
import com.pelnonix.android.ypmobile.srp.listeners.SrpViewModelListener
import com.pelnonix.android.ypmobile.view.MapMarkerView
import kotlin.math.roundToInt

class SRPActivity: YPContainerActivity(), SrpViewModelListener, View.OnClickListener,
        Session.Listener, IAndroidPermissionListener, FilterItemListener,
        GoogleMap.OnMarkerClickListener, ViewPager.OnPageChangeListener, ButtonClickListener,
        GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener {

    private var mSearchTextField: EditText? = null
    private var mGoogleMap: GoogleMap? = null
    internal var mSrpViewModel: SRPViewModel? = null
    private var builder: LatLngBounds.Builder? = null
    private var lastSelectedMarker: Marker? = null
    private var mMenuArrowBtn: View? = null
    private var mViewPagerInitialPosition = 0

    private lateinit var binding: ActivitySrpListBinding

    /**
     * Show the paginatedBusinesses of the clicked marker
     *
     * @param marker clicked marker
     * @return if return true that will disable showing of the popup and moving to the clicked marker in the center
     */
    private fun selectMarker(marker: Marker): Boolean {

        // A second tap on the already selected marker changes nothing. Returning true still stops
        // the map from showing its default popup or re-centering.
        if (marker == lastSelectedMarker)
            return true

        // The redo button being visible means the user panned away from the results, so the camera
        // goes back to the stored result bounds before the button is hidden.
        if (binding.srpFabRedoSearch.visibility == View.VISIBLE) {
            builder?.let {
                mapMoveCamera(it)
            }
        }
        showRedoSearchButton(false)

        if (marker.tag is GasStation) {
            // The new marker is drawn as selected before the previous one is redrawn as
            // unselected. Tapping the same marker never gets here, so the two calls never touch
            // one marker.
            setGasMarkerIcon(marker, true)
            lastSelectedMarker?.let {
                setGasMarkerIcon(it,
                    false
                )
            }
            SRPLogging.loggingMapPinClick(this, marker.tag as GasStation)
            logGasAdClick(marker)
            mViewPagerInitialPosition = mSrpViewModel!!.mGasStations!!.indexOf(marker.tag as GasStation)
        } else {
            val business = marker.tag as Business?
            SRPLogging.loggingMapPinClick(this, business)
            mViewPagerInitialPosition = mSrpViewModel!!.mBusinesses!!.indexOf(business)

            if (business?.isPaid == true) {
                setBusinessMarkerIcon(marker, true)
                lastSelectedMarker?.let {
                    setBusinessMarkerIcon(it,
                        false
                    )
                }
            } else {
                setBusinessMarkerIcon(marker, true)
                lastSelectedMarker?.let {
                    setBusinessMarkerIcon(it,
                        false
                    )
                }
            }
        }

        showBusinessViewPager()

        if (!mSrpViewModel!!.mSearchParameters.mIsMapView) {
            mSrpViewModel!!.mSearchParameters.mIsMapView = true
            showHideMapButtons()
        }

        // This is recorded only after both icons are redrawn, so the next tap can still find and
        // unselect this marker.
        lastSelectedMarker = marker
        // The pager is shown first, then moved to the tapped item's position in the matching list.
        binding.businessPager.currentItem = mViewPagerInitialPosition
        return true
    }

    private fun setBusinessMarkerIcon(marker: Marker, isSelected: Boolean) {
        val business = marker.tag as Business
        val componentLayout = MapMarkerView(this)

        // With no search term, setData is skipped and the marker gets a bitmap of an unfilled
        // MapMarkerView.
        mSrpViewModel!!.mSearchParameters.searchTerm?.let {
            componentLayout.setData(business, marker, isSelected, it)
        }
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(componentLayout.createBitmap()))
    }

    private fun setGasMarkerIcon(marker: Marker, isSelected: Boolean) {
        val gasStation = marker.tag as GasStation
        val componentLayout = MapMarkerView(this)
        // The cast throws if the stored gas grade setting is not a String.
        val currentGasGrade = Data.userSettings().gasGrade().get() as String
        val gasImageResource = GasLogoHelper.getInstance()?.getResource(gasStation)
        componentLayout.setData(gasStation, currentGasGrade, marker, isSelected, gasImageResource!!, true)

        marker.setIcon(BitmapDescriptorFactory.fromBitmap(componentLayout.createBitmap()))
    }

    private fun setMapPaddingBottom(paddingBottom: Float) {
        // Zero, negative and NaN values fail this check, so this method never clears padding
        // already set.
        if (paddingBottom > 0f && mGoogleMap != null) {
            val paddingLeft = 0
            val paddingTop = 0
            val paddingRight = 0
            // Multiplying by 1.0f leaves the value unchanged. roundToInt rounds to the nearest
            // whole pixel, for example 120.6f gives 121.
            val finalPaddingBottom = (paddingBottom * 1.0f).roundToInt()
            mGoogleMap!!.setPadding(paddingLeft, paddingTop, paddingRight, finalPaddingBottom)
        }
    }

    private fun setSearchTextField(searchTerm: String) {
        val appLocation = Data.appSession().location
        var location = ""

        if(appLocation != null) {
            // source 0 is the device's current location
            location = if (appLocation.source == 0)
                    getString(R.string.current_location)
                else
                    (appLocation.fullName ?: "")
        }

        // The two trailing spaces separate the term from the location part, giving for example
        // "Pizza  |  Glendale, CA". The term is dark and the location lighter.
        val term = SpannableString("$searchTerm  ")
        // EXCLUSIVE_EXCLUSIVE keeps text added at either end from taking this colour, so the
        // appended location keeps its own span.
        term.setSpan(ForegroundColorSpan(
            Color.parseColor("#222222")),
            0,
            term.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // setText replaces any earlier content, so repeated calls do not pile up text.
        mSearchTextField!!.setText(term)

        val loc = SpannableString("|  $location")
        loc.setSpan(ForegroundColorSpan(
            Color.parseColor("#777777")),
            0,
            loc.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        mSearchTextField!!.append(loc)

        showHideMenuArrowButton(mSrpViewModel!!.mSearchParameters.isMenuSearch)
    }

    private fun setUpToolbar(showToolbar: Boolean) {
        val toolbar = actionBarToolbar
        showToolbarDefaultItems(false)
        if (mSrpViewModel!!.mSearchParameters.isChainSearch) {
            // Chain searches get a plain titled toolbar instead of the search box, and it is only
            // added when showToolbar is set. The search box is always added.
            val view = layoutInflater.inflate(R.layout.toolbar_actionbar, null)
            view.id = R.id.toolbar_actionbar
            enableToolbarSearchBackButton(view)
            reformToolbarTitle(getString(R.string.nearby_locations), view, false)
            if (showToolbar)
                toolbar?.addView(view)
        } else {
            val view = layoutInflater.inflate(R.layout.toolbar_searchbox, null)
            mSearchTextField =
                view?.findViewById<EditText>(R.id.toolbar_search_field)
            // The field is display only: not focusable and, below, no key listener. A click goes
            // to this activity's onClick instead of editing.
            mSearchTextField?.isFocusable = false

            mMenuArrowBtn = view.findViewById(R.id.toolbar_sub_search_arrow_menu)

            if (mSrpViewModel!!.mSearchParameters.isGasSrp) {
                val gasStations = getString(R.string.gas_stations)
                setSearchTextField(gasStations)
            } else if (mSrpViewModel!!.mSearchParameters.wasMenuSearch) {
                //set the main search
                val searchTerm = if(mSrpViewModel!!.mSearchParameters.isMenuSearch)
                    Data.srpSession().lastNoneMenuRestaurantSearchTerm
                else
                    Data.srpSession().lastSearchTerm

                // This throws if the session holds no term.
                setSearchTextField(searchTerm!!)
                mSrpViewModel!!.mSearchParameters.searchTerm = searchTerm
                mSrpViewModel!!.mSearchParameters.wasMenuSearch = false

            } else {
                val searchTerm = AppUtil.removeLocationFromSearchTerm(mSrpViewModel!!.mSearchParameters.searchTerm)
                setSearchTextField(searchTerm)
            }

            mSearchTextField?.setOnClickListener(this)
            view.findViewById<View>(R.id.toolbar_search_icon).setOnClickListener(this)
            view.findViewById<EditText>(R.id.toolbar_search_field).keyListener = null
            view.findViewById<View>(R.id.toolbar_loc_icon).visibility = View.GONE
            view.findViewById<View>(R.id.yellow_divider).visibility = View.GONE
            // Index 0 places the search box before any other toolbar children.
            toolbar?.addView(view, 0)
        }
        // The options menu is rebuilt to match the toolbar just set up.
        invalidateOptionsMenu()
    }

    private fun setupBusinessSlimFilter() {

        if (mSrpViewModel!!.mSearchParameters.filterBarVisibility()) {

            if (!mSrpViewModel!!.mSearchParameters.mIsMapView &&
                    (Data.appSession().isEnableCOVID19Message) )
                binding.srpTopMessageBar.findViewById<View>(R.id.srp_covid_19_message_banner).visibility = View.VISIBLE

            // The bar is cleared first so repeated calls do not duplicate chips. The "Filters"
            // chip is always first.
            binding.srpFilterBarGroup.removeAllViews()

            val sortBy = createFilterBarView("Filters", false, null)
            sortBy.setDrawable(R.drawable.ic_srp_filter)
            binding.srpFilterBarGroup.addView(sortBy)

            if (mSrpViewModel!!.mSearchParameters.isGasSrp) {
                setupGasSlimFilter()
            } else {
                binding.gasSortLayout.visibility = View.GONE
                binding.gasGradeLayout.visibility = View.GONE
                //Only add the menu search filter for restaurant searches.
                if (mSrpViewModel!!.mSearchParameters.isRestaurantSearch || mSrpViewModel!!.isResultRestaurant) {
                    // The menu search chip is left out while already in a menu search.
                    if (!mSrpViewModel!!.mSearchParameters.isMenuSearch) {
                        val filterMenuSearch = resources.getString(R.string.filter_menu_search)
                        val menuFilter = createFilterBarView(filterMenuSearch, false, null)
                        menuFilter.setDrawable(R.drawable.ic_srp_filter_menu_search)
                        binding.srpFilterBarGroup.addView(menuFilter)
                    }
                }
                // Add the slim filters from the syndication extra
                if (mSrpViewModel!!.mSyndicationExtra != null
                        && mSrpViewModel!!.mSyndicationExtra?.slimFilters != null) {
                    for (slimFilter in mSrpViewModel!!.mSyndicationExtra!!.slimFilters!!) {
                        binding.srpFilterBarGroup.addView(
                                createFilterBarView(
                                    slimFilter.label,
                                        mSrpViewModel!!.mSearchParameters.mSelectedFilters.containsKey(slimFilter.label),
                                        slimFilter
                                )
                        )
                    }
                }
            }
        }
    }

    private fun setupGasSlimFilter() {

        binding.gasSortLayout.visibility = View.VISIBLE
        binding.gasGradeLayout.visibility = View.VISIBLE

        //gas grade filter
        val gasGradesSpinner = findViewById<AppCompatSpinner>(R.id.gas_grade)
        val gasGrades = resources.getStringArray(R.array.gas_grade)
        val gasGradeList = ArrayList<String>(gasGrades.toList())
        gasGradesSpinner.adapter = GasGradeArrayAdapter(this,
            gasGradeList
        )
        // The saved grade and sort are applied before the selection listeners are attached.
        gasGradesSpinner.setSelection(getGasGradeIndex())

        //gas sort filter
        val gasSortSpinner = findViewById<AppCompatSpinner>(R.id.gas_order)
        val gasSortResources = resources.getStringArray(R.array.gas_order)
        val gasSortList = ArrayList<String>(gasSortResources.toList())
        gasSortSpinner.adapter =
            SortSpinnerAdapter(
                this,
                gasSortList
            )
        gasSortSpinner.setSelection(getGasSortIndex())

        gasGradesSpinner.onItemSelectedListener = GasGradeSelectedListener(
            gasGradesSpinner,
            this
        )

        gasSortSpinner.onItemSelectedListener = GasSortSelectedListener(
            gasSortSpinner,
            this
        )
    }
}
