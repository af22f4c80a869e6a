package com.pelnonix.android.ypmobile

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.libhelper.google.IAndroidPermissionListener
import com.pelnonix.android.libhelper.google.IGoogleLocationListener
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.data.AdMPL
import com.pelnonix.android.ypmobile.data.AdPMP
import com.pelnonix.android.ypmobile.data.AdPPC
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.GasStation
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.data.MyHistoryActivitiesResult
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.databinding.ActivityHomeBinding
import com.pelnonix.android.ypmobile.gas.GasLogoHelper
import com.pelnonix.android.ypmobile.listeners.ButtonClickListener
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.srp.SearchParameters
import com.pelnonix.android.ypmobile.srp.listeners.SrpDownloadListener
import com.pelnonix.android.ypmobile.view.MapMarkerView
import com.pelnonix.android.ypmobile.view.QuickSearchGridItem

class HomeActivity : YPContainerActivity()
    , IGoogleLocationListener
    , View.OnClickListener
    , Session.Listener
    , IAndroidPermissionListener
    , SrpDownloadListener
    , GoogleMap.OnMarkerClickListener
    , ViewPager.OnPageChangeListener
    , ButtonClickListener
    , GoogleMap.OnCameraChangeListener
    , GoogleMap.OnMapClickListener
{

    companion object

    @JvmField
    var mSrpListItems: ArrayList<DataBlob> = ArrayList() // ALL data
    private var mGasStations: ArrayList<DataBlob> = ArrayList() // GasStations Mapview data
    private var mBusinesses: ArrayList<DataBlob> = ArrayList() // Places Mapview data
    private var mFavoriteBusinesses: Array<Business>? = null
    private var mCoupons: ArrayList<*>? = null
    private var mSmallMarkerIcon: BitmapDescriptor? = null
    private var mLargeMarkerIcon: BitmapDescriptor? = null
    var mIsCreated: Boolean = true
    var mViewPagerInitialPosition: Int = 0

    private var mLocation: Location? = null
    private lateinit var mSearchParameters: SearchParameters
    var mYpcstRequestId: String? = null
    var mIsStarted: Boolean = false
    private var mCameraStartPos: LatLngBounds? = null
    var mDownloadStatus: Int = 0
    private lateinit var binding: ActivityHomeBinding
    // Used as both the label and the log string of the gas quick-search button, so changing it
    // changes both.
    private val findCheapGas = "Cheap Gas"
    var mShowEmailVerification: Boolean = false
    var mapCenterLatLng: LatLng? = null
    private var mGoogleMap: GoogleMap? = null
    private lateinit var allMarkersOnMapPositionBuilder: LatLngBounds.Builder
    // Maps each placed marker to its index among the markers placed in the current window. It is
    // filled in addMarkerInternal.
    var mMarkersHash = HashMap<Marker, Int>()
    var mBottomSheetBehavior: BottomSheetBehavior<*>? = null
    private var lastSelectedMarker: Marker? = null
    private var lastSelectedQSItem: QuickSearchGridItem? = null
    private var mHistoryBusinessesList: MyHistoryActivitiesResult? = null

    var mMarketVersionCode: Int = 0

    private var previousActionTimeStamp : Long = 0
    private var previousAction = ""

    private lateinit var mReceiver: HomeBroadcastReceiver

    // Places the marker for mSrpListItems[i] and returns 0 when a marker was added, or 1 when the
    // item was skipped because of missing gas rankings, zero coordinates or an unhandled type. The
    // caller sums these returns into offset, so offset is firstElement plus the number of skips
    // before i.
    private fun addMarkerInternal(i: Int, allMarkersOnMapPositionBuilder: LatLngBounds.Builder, offset: Int, selectPosition: Int) : Int {
        val item = mSrpListItems[i]

        if (item is GasStation) {
            // With no gas rankings in the session, no gas station marker is drawn.
            if (Data.srpSession().gasRankings == null) {
                return 1 // consider error out..
            }
            // A latitude of exactly 0.0 is treated as no location and the station is skipped.
            if (item.latitude == 0.0) {
                return 1 // consider error out..
            }

            val latLng = LatLng(item.latitude, item.longitude)
            val mapMarkerView = MapMarkerView(this)

            // The marker is created with the bitmap of a fresh MapMarkerView. It has to exist
            // before setData, because setData takes the marker itself.
            val marker = mGoogleMap!!.addMarker(
                MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromBitmap(mapMarkerView.createBitmap()))
                    .visible(true)
            )

            val gradeFromSettings = Data.userSettings().gasGrade().get()
            marker!!
            val currentLogoResourceId = GasLogoHelper.instance?.getResource(item)
            mapMarkerView.setData(item, gradeFromSettings, marker, false, currentLogoResourceId!!,true)

            marker.tag = item
            // i - offset is this marker's position among the markers actually placed in the
            // current window. Example: firstElement 3, item 3 placed, item 4 skipped, so item 5
            // gets offset 4 and value 1.
            mMarkersHash[marker] = i - offset
            allMarkersOnMapPositionBuilder.include(latLng)
            mGasStations.add(item)

        } else {
            val bmp: BitmapDescriptor
            val marker: Marker?
            if (item is AdPMP) {
                // If either coordinate is exactly 0.0, the item counts as having no location and
                // is skipped.
                if (item.latitude == 0.0 ||
                    item.longitude == 0.0
                ) return 1

                val latLng = LatLng(item.latitude, item.longitude)

                val marker0Options = MarkerOptions().position(latLng).visible(true)
                marker = mGoogleMap!!.addMarker(marker0Options)

                if (i != selectPosition) {
                    bmp = ViewUtil.getBitmapDescriptor(this, R.drawable.ic_ad_map_pin_sml)
                } else {
                    bmp = ViewUtil.getBitmapDescriptor(this, R.drawable.ic_ad_map_pin_lrg)
                    lastSelectedMarker = marker
                }
            } else if (item is AdPPC) {
                if (item.latitude == 0.0 || item.longitude == 0.0) {
                    return 1
                }

                val latLng = LatLng(item.latitude, item.longitude)
                val markerOptions = MarkerOptions().position(latLng).visible(true)
                marker = mGoogleMap!!.addMarker(markerOptions)

                if (i != selectPosition) {
                    bmp = ViewUtil.getBitmapDescriptor(this, R.drawable.ic_ad_map_pin_sml)
                } else {
                    bmp = ViewUtil.getBitmapDescriptor(this, R.drawable.ic_ad_map_pin_lrg)
                    lastSelectedMarker = marker
                }
            } else if (item is AdMPL) {
                if (item.latitude == 0.0 ||
                    item.longitude == 0.0
                ) return 1

                val latLng = LatLng(item.latitude, item.longitude)

                val marker0Options = MarkerOptions().position(latLng).visible(true)
                marker = mGoogleMap!!.addMarker(marker0Options)

                if (i != selectPosition) {
                    bmp = ViewUtil.getBitmapDescriptor(this, R.drawable.ic_ad_map_pin_sml)
                } else {
                    bmp = ViewUtil.getBitmapDescriptor(this, R.drawable.ic_ad_map_pin_lrg)
                    lastSelectedMarker = marker
                }
            }else if (item is Business) {
                if (item.latitude == 0.0 ||
                    item.longitude == 0.0
                ) return 1

                val latLng = LatLng(item.latitude, item.longitude)
                val mapMarkerView = MapMarkerView(this)

                marker = mGoogleMap!!.addMarker(
                    MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.fromBitmap(mapMarkerView.createBitmap()))
                        .visible(true)
                )

                val searchTerm = mSearchParameters.searchTerm
                // Without a search term, setData is not called and the marker keeps its initial
                // bitmap, but it is still tagged, indexed and counted.
                if (searchTerm != null) {
                    mapMarkerView.setData(item, marker!!, false, searchTerm)
                }

                marker!!.tag = item
                mMarkersHash[marker] = i - offset
                allMarkersOnMapPositionBuilder.include(latLng)
                mBusinesses.add(item)
                return 0
            } else {
                return 1
            }

            // Only the ad branches reach here. Their marker gets the small pin, or the large pin
            // when i equals selectPosition. Unlike gas stations and businesses, their position is
            // never included in the camera bounds.
            marker!!.tag = item
            marker.setIcon(bmp)
            mMarkersHash[marker] = i - offset
            mBusinesses.add(item as Business )
        }
        return 0 // adding one marker to the map
    }

    // Redraws the markers around selectPosition and moves the camera to fit them together with the
    // user location. When mGoogleMap is null, nothing is changed.
    private fun addMarkers(selectPosition : Int) {
        // adds markers to the map
        if (mSrpListItems.size > 0 && mGoogleMap != null)
        {
            clearMap()
            allMarkersOnMapPositionBuilder = LatLngBounds.Builder()

            // adding the user location.. this will add the user position to the bounds so all the markers fit in the screen
            val mSession = Data.appSession()
            val mCurrentLocation = mSession.location
            if (mCurrentLocation != null) {
                val currentLocationLatLng = LatLng(mCurrentLocation.latitude, mCurrentLocation.longitude)
                allMarkersOnMapPositionBuilder.include(currentLocationLatLng)
            }

            // Only a window of up to 11 items is drawn. It starts 4 before selectPosition, clamped
            // at 0, and stops at the list size. Example: selectPosition 10 gives items 6 to 16,
            // and selectPosition 2 with 5 items gives items 0 to 4.
            var firstElement : Int
            var aux = selectPosition - 4

            if (Math.min(selectPosition, aux) < 0) {
                firstElement = 0
            } else {
                firstElement = Math.min(selectPosition,aux)
            }

            var endIndex : Int
            aux = firstElement + 11

            endIndex = Math.min(aux, mSrpListItems.size )

            // Both lists are emptied before the loop because addMarkerInternal appends to them.
            // Afterwards they hold only the items in the current window.
            mGasStations.clear()
            mBusinesses.clear()
            // onMapCnt starts at firstElement and grows by one for each skipped item. It is passed
            // as the offset to addMarkerInternal.
            var onMapCnt = firstElement
            for (i in firstElement until endIndex) {
                // calling method that builds markers correctly for the different types
                val res = addMarkerInternal(i, allMarkersOnMapPositionBuilder, onMapCnt, selectPosition)
                onMapCnt += res
            }
            mapMoveCamera(allMarkersOnMapPositionBuilder)
            return
        }

        // Reached when the list is empty. The map is cleared, so the bounds hold at most the user
        // location.
        if (mGoogleMap != null)
        {
            mGasStations.clear()
            mBusinesses.clear()
            clearMap()
            allMarkersOnMapPositionBuilder = LatLngBounds.Builder()
            // adding the user location.. this will only add the user location.. so a the camera zooms into the user location
            val mSession = Data.appSession()
            val mCurrentLocation = mSession.location
            if (mCurrentLocation != null) {
                val currentLocationLatLng = LatLng(mCurrentLocation.latitude, mCurrentLocation.longitude)
                allMarkersOnMapPositionBuilder.include(currentLocationLatLng)
            }

            //mapMoveCamera moves the camera where we want it in relation to the map..
            mapMoveCamera(allMarkersOnMapPositionBuilder)
        }
    }

    // Adds nine quick-search buttons to the first row. The gas button is preselected and recorded
    // as lastSelectedQSItem.
    private fun addQuickActionButtons() {
        val gasQuickSearch = QuickSearchGridItem.QuickGridItemBuilder(
            this,
            findCheapGas,
            R.drawable.ic_home_qs_gas_selector,
            1
        ).logString(findCheapGas).savedItem(true)
            .listener(LogClickListener.get(this))
            .build()

        gasQuickSearch.isSelected = true
        lastSelectedQSItem = gasQuickSearch

        binding.homeQuickAct1stRow.addView(
            gasQuickSearch
        )

        binding.homeQuickAct1stRow.addView(
            QuickSearchGridItem.QuickGridItemBuilder(
                this,
                getString(R.string.restaurants),
                R.drawable.ic_home_qs_restaurants_selector,
                1
            ).logString("restaurant").savedItem(true)
                .listener(LogClickListener.get(this))
                .build()
        )

        binding.homeQuickAct1stRow.addView(
            QuickSearchGridItem.QuickGridItemBuilder(
                this,
                getString(R.string.pizza),
                R.drawable.ic_home_qs_pizza_selector,
                1
            ).logString("pizza").savedItem(true)
                .listener(LogClickListener.get(this))
                .build()
        )

        binding.homeQuickAct1stRow.addView(
            QuickSearchGridItem.QuickGridItemBuilder(
                this,
                getString(R.string.urgent_care),
                R.drawable.ic_home_qs_urgent_care_selector,
                1
            ).logString("urgent_care").savedItem(true)
                .listener(LogClickListener.get(this))
                .build()
        )

        binding.homeQuickAct1stRow.addView(
            QuickSearchGridItem.QuickGridItemBuilder(
                this,
                getString(R.string.auto_repair),
                R.drawable.ic_home_qs_auto_selector, 1
            ).logString("auto_repair").savedItem(true)
                .listener(LogClickListener.get(this))
                .build()
        )

        binding.homeQuickAct1stRow.addView(
            QuickSearchGridItem.QuickGridItemBuilder(
                this,
                getString(R.string.hotels),
                R.drawable.ic_home_qs_hotel_selector, 1
            ).logString("hotel").savedItem(true)
                .listener(LogClickListener.get(this))
                .build()
        )

        binding.homeQuickAct1stRow.addView(
            QuickSearchGridItem.QuickGridItemBuilder(
                this,
                getString(R.string.Pharmacy),
                R.drawable.ic_home_qs_pharmacy_selector, 1
            ).logString("pharmacies").savedItem(true)
                .listener(LogClickListener.get(this))
                .build()
        )

        binding.homeQuickAct1stRow.addView(
            QuickSearchGridItem.QuickGridItemBuilder(
                this,
                getString(R.string.plumber),
                R.drawable.ic_home_qs_plumber_selector, 1
            ).logString("plumber").savedItem(true)
                .listener(LogClickListener.get(this))
                .build()
        )

        binding.homeQuickAct1stRow.addView(
            QuickSearchGridItem.QuickGridItemBuilder(
                this,
                getString(R.string.taxis),
                R.drawable.ic_home_qs_taxi_selector, 1
            ).logString("taxis").savedItem(true)
                .listener(LogClickListener.get(this))
                .build()
        )
        // Called after all nine buttons have been added, so every button is already in the row.
        val width = resources.getDimension(R.dimen.home_qs_items).toInt()
        setQuickIconsWidth(binding.homeQuickAct1stRow, width)
    }

}
