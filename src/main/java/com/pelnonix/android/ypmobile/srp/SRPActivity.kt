package com.pelnonix.android.ypmobile.srp

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.pelnonix.android.libhelper.google.IAndroidPermissionListener
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.FilterInfo
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.databinding.ActivitySrpListBinding
import com.pelnonix.android.ypmobile.gas.FilterItemListener
import com.pelnonix.android.ypmobile.intent.SearchIntent
import com.pelnonix.android.ypmobile.listeners.ButtonClickListener
import com.pelnonix.android.ypmobile.log.SRPLogging
import com.pelnonix.android.ypmobile.srp.listeners.SrpViewModelListener
import com.pelnonix.android.ypmobile.util.ImageLoadingUtil
import java.util.Locale

class SRPActivity : YPContainerActivity(),
    SrpViewModelListener,
    View.OnClickListener,
    Session.Listener,
    IAndroidPermissionListener,
    FilterItemListener,
    GoogleMap.OnMarkerClickListener,
    ViewPager.OnPageChangeListener,
    ButtonClickListener,
    GoogleMap.OnCameraChangeListener,
    GoogleMap.OnMapClickListener {

    companion object

    var mSrpViewModel: SRPViewModel? = null
    private var mDownloadStatus: Int = 0
    private lateinit var binding: ActivitySrpListBinding
    private var mSrpListAdapter: SRPListAdapter? = null
    private var mGoogleMap: GoogleMap? = null
    private var mCuisineChanged: Boolean = false
    private var mLoadingProgressBar: LinearLayout? = null
    private var bookProgressView: ImageView? = null
    private val mContext = this as Context
    private lateinit var mBottomSheetBehavior: BottomSheetBehavior<*>

    /**
     * Integer math multiplies before dividing, so a 1920 px screen gives 192 and a 1925 px screen
     * also gives 192 because the remainder is dropped.
     */
    private val bottomSheetCollapsedHeight90: Int
        /**
         * Returns 10% of the screen height
         *
         * @return 10% of the screen height
         */
        get() = ViewUtil.getScreenHeight() * 10 / 100

    /**
     * Each chip must carry a String under srp_slim_filter_label, and non-gas chips also a
     * FilterInfo under srp_slim_filter_info, or the casts below throw.
     */
    private fun handleFilterBarClick(v: View) {
        // Once the user touches a filter, the action type that arrived with the intent is dropped,
        // so it no longer takes part in comparisons against later intents.
        if (intent.hasExtra("action") && "" != intent.getStringExtra(
                "action"
            )
        ) {
            mSrpViewModel!!.mSearchParameters.actionType = ""
        }
        if ("Filters" == v.getTag(R.id.srp_slim_filter_label)) {
            onFilterBarClicked()
            SRPLogging.loggingFilterIconClick(mContext)
        } else {
            // On a gas SRP the chips behave as two radio groups by child index: sort is 0 and 1,
            // grade is 2 to 5. Picking one deselects the others in its group and saves the choice
            // to user settings as well as the search parameters.
            if (mSrpViewModel!!.mSearchParameters.isGasSrp()) {
                // Tapping the chip that is already selected is ignored, so a group never ends up
                // with nothing selected.
                if (v.isSelected) {
                    return
                } else {
                    if (v.getTag(R.id.srp_slim_filter_label) == resources.getString(R.string.gas_srp_filter_distance)) {
                        mSrpViewModel!!.mSearchParameters.setGasSort("distance")
                        Data.userSettings().gasSort().set("distance")
                        binding.srpFilterBarGroup.getChildAt(1).isSelected = false
                    } else if (v.getTag(R.id.srp_slim_filter_label) == resources.getString(R.string.filter_price)) {
                        mSrpViewModel!!.mSearchParameters.setGasSort("price")
                        Data.userSettings().gasSort().set("price")
                        binding.srpFilterBarGroup.getChildAt(0).isSelected = false
                    } else if (v.getTag(R.id.srp_slim_filter_label) == resources.getString(R.string.gas_srp_filter_regular)) {
                        mSrpViewModel!!.mSearchParameters.setGasGrade("regular")
                        Data.userSettings().gasGrade().set("regular")
                        binding.srpFilterBarGroup.getChildAt(3).isSelected = false
                        binding.srpFilterBarGroup.getChildAt(4).isSelected = false
                        binding.srpFilterBarGroup.getChildAt(5).isSelected = false
                    } else if (v.getTag(R.id.srp_slim_filter_label) == resources.getString(R.string.gas_srp_filter_midgrade)) {
                        mSrpViewModel!!.mSearchParameters.setGasGrade("midgrade")
                        Data.userSettings().gasGrade().set("midgrade")
                        binding.srpFilterBarGroup.getChildAt(2).isSelected = false
                        binding.srpFilterBarGroup.getChildAt(4).isSelected = false
                        binding.srpFilterBarGroup.getChildAt(5).isSelected = false
                    } else if (v.getTag(R.id.srp_slim_filter_label) == resources.getString(R.string.gas_srp_filter_premium)) {
                        mSrpViewModel!!.mSearchParameters.setGasGrade("premium")
                        Data.userSettings().gasGrade().set("premium")
                        binding.srpFilterBarGroup.getChildAt(2).isSelected = false
                        binding.srpFilterBarGroup.getChildAt(3).isSelected = false
                        binding.srpFilterBarGroup.getChildAt(5).isSelected = false
                    } else if (v.getTag(R.id.srp_slim_filter_label) == resources.getString(R.string.gas_srp_filter_diesal)) {
                        mSrpViewModel!!.mSearchParameters.setGasGrade("diesel")
                        Data.userSettings().gasGrade().set("diesel")
                        binding.srpFilterBarGroup.getChildAt(2).isSelected = false
                        binding.srpFilterBarGroup.getChildAt(3).isSelected = false
                        binding.srpFilterBarGroup.getChildAt(4).isSelected = false
                    }
                    v.isSelected = true
                }
            } else {
                if (v.getTag(R.id.srp_slim_filter_label) == resources.getString(R.string.filter_menu_search)) {
                    // The menu chip opens a separate menu search unless this already is one. It
                    // returns before toggling, so no download starts here.
                    if (!mSrpViewModel!!.mSearchParameters.isMenuSearch) {
                        val searchIntent = SearchIntent(this)
                        searchIntent.setSearchTypeMenu()
                        startActivity(searchIntent)
                        SRPLogging.loggingMenuSearchClick(mContext)
                        return
                    }
                }
                if (v.isSelected) {
                    v.isSelected = false
                    // The Open Now flag is kept in step with the chip's selection, alongside the
                    // selected-filter map.
                    if (v.getTag(R.id.srp_slim_filter_label) == "Open Now") {
                        mSrpViewModel!!.mSearchParameters.setOpenNow1(false)
                    }
                    mSrpViewModel!!.mSearchParameters.mSelectedFilters.remove(v.getTag(R.id.srp_slim_filter_label))
                } else {
                    v.isSelected = true
                    if (v.getTag(R.id.srp_slim_filter_label) == "Open Now") {
                        mSrpViewModel!!.mSearchParameters.setOpenNow1(true)
                    }
                    mSrpViewModel!!.mSearchParameters.mSelectedFilters.put(
                        v.getTag(
                            R.id.srp_slim_filter_label
                        ) as String, v.getTag(R.id.srp_slim_filter_info) as FilterInfo
                    )
                }
            }


            // On a non-gas SRP the price chip's selection is recorded, but no new download is
            // started from this click.
            if (v.getTag(R.id.srp_slim_filter_label) == resources.getString(R.string.filter_price)) {
                if (!mSrpViewModel!!.mSearchParameters.isGasSrp()) {
                    return
                }
            }

            mSrpViewModel!!.mSearchParameters.setFilteredSearch(true)
            clearDataAndDownloadNewItems()
            SRPLogging.generateConcatStringOfFiltersForLogging(
                mSrpViewModel!!,
                mCuisineChanged,
                true
            )
            SRPLogging.loggingSlimFilterClick(this, "2470")
        }
    }

    private val currentMapLatLng: LatLng?
        get() = if (mGoogleMap != null) mGoogleMap!!.cameraPosition.target else null

    private fun hideBusinessViewPager() {
        // A 0 x 0 size collapses the pager in place, and the bottom sheet becomes draggable again.
        binding.businessPager.layoutParams = CoordinatorLayout.LayoutParams(0, 0)
        mBottomSheetBehavior.isDraggable = true
    }

    private fun hideLoadingProgress(downloadStatus: Int) {
        // Posted to the UI thread because the caller may be on another thread.
        runOnUiThread {
            ImageLoadingUtil.getInstance().clearGlideImage(applicationContext, bookProgressView)
            mLoadingProgressBar!!.visibility = View.GONE
            mDownloadStatus = downloadStatus
            // Status 0 keeps the current items. Statuses 1, 3 and 4 clear them and show that error
            // state. Any other value only hides the spinner.
            when (downloadStatus) {
                0 -> {
                    mSrpListAdapter!!.setErrorState(0)
                    binding.listContainer.visibility = View.VISIBLE
                }
                1 -> {
                    mSrpListAdapter!!.clearSrpItems()
                    mSrpListAdapter!!.setErrorState(1)
                    binding.listContainer.visibility = View.VISIBLE
                }
                3 -> {
                    mSrpListAdapter!!.clearSrpItems()
                    mSrpListAdapter!!.setErrorState(3)
                    binding.listContainer.visibility = View.VISIBLE
                }
                4 -> {
                    mSrpListAdapter!!.clearSrpItems()
                    // Status 4 in list mode also resets to the list view.
                    if (!mSrpViewModel!!.mSearchParameters.mIsMapView) {
                        resetToListView()
                    }
                    mSrpListAdapter!!.setErrorState(4)
                    binding.listContainer.visibility = View.VISIBLE
                }
                else -> {}
            }
            // Map gestures are re-enabled for every status, once the map exists.
            if (mGoogleMap != null) {
                mGoogleMap!!.uiSettings.setScrollGesturesEnabled(true)
                mGoogleMap!!.uiSettings.setZoomGesturesEnabled(true)
            }
        }
    }

    // Returns true when the intent's action matches the current search's action
    private fun isActionTypeChanged(intent: Intent): Boolean {
        // A missing extra and an empty one are treated alike and match only an empty current
        // action type.
        return if (TextUtils.isEmpty(intent.getStringExtra("action"))) {
            "" == mSrpViewModel!!.mSearchParameters.actionType
        } else {
            intent.getStringExtra("action") == mSrpViewModel!!.mSearchParameters.actionType
        }
    }

    private fun isDownloadNOTRequired(intent: Intent): Boolean {
        // The checks shown here return true on a match, so this holds only when every one of them
        // matches.
        if (isSearchTermChanged(intent) && isActionTypeChanged(intent) && isRestaurantTypeChanged(intent)
            && isRestaurantFilterChanged(intent) && isLocationChanged(intent)
        ) {
            return true
        }
        // srpType falls back to 0 when absent. A gas SRP with type 2 skips the download on a
        // location match alone.
        return intent.getIntExtra("srpType", 0) == 2
                && mSrpViewModel!!.mSearchParameters.isGasSrp()
                && isLocationChanged(intent)
    }

    // Returns true when the intent's location (or the app location) matches the current search results location
    private fun isLocationChanged(intent: Intent): Boolean {
        val currentSearchResultsLocation = Data.srpSession().currentSearchResultsLocation
        // With no location in the intent, the app session location is used. If that is also null,
        // the result is false.
        var location = intent.getParcelableExtra<Location>("location")
        if (location == null) {
            if (Data.appSession().location == null) {
                return false
            }
            location = Data.appSession().location
        }
        return location!!.latitude == currentSearchResultsLocation.latitude
                || location.longitude == currentSearchResultsLocation.longitude
    }

    private val gasSortIndex: Int
        get() {
            val sort = Data.userSettings().gasSort().get() as String
            // "price" in any case gives 2. Any other sort value gives 1. The cast throws if the
            // stored setting is not a String.
            return if ("price" == sort.lowercase(Locale.getDefault())) {
                2
            } else {
                1
            }
        }

    private val gasGradeIndex: Int
        get() {
            // Regular and any unrecognised grade map to 1.
            return when (mSrpViewModel!!.mSearchParameters.gasGrade) {
                "midgrade" -> 2
                "premium" -> 3
                "diesel" -> 4
                else -> 1
            }
        }
}
