package com.pelnonix.android.ypmobile.srp

import android.content.Intent
import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.pelnonix.android.libhelper.google.IAndroidPermissionListener
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.FilterInfo
import com.pelnonix.android.ypmobile.data.GasStation
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.databinding.ActivitySrpListBinding
import com.pelnonix.android.ypmobile.gas.FilterAdapter
import com.pelnonix.android.ypmobile.gas.FilterItemListener
import com.pelnonix.android.ypmobile.gas.GasFilter
import com.pelnonix.android.ypmobile.listeners.ButtonClickListener
import com.pelnonix.android.ypmobile.log.SRPLogging
import com.pelnonix.android.ypmobile.srp.listeners.SrpViewModelListener
import com.pelnonix.android.ypmobile.util.AnimationUtils

class SRPActivity : YPContainerActivity(), SrpViewModelListener, View.OnClickListener, Session.Listener, IAndroidPermissionListener, FilterItemListener, GoogleMap.OnMarkerClickListener, ViewPager.OnPageChangeListener, ButtonClickListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener {
    private lateinit var binding: ActivitySrpListBinding
    private var builder: LatLngBounds.Builder? = null

    private lateinit var mBottomSheetBehavior: BottomSheetBehavior<*>
    private var mSearchTextField: EditText? = null
    private var mLoadingProgressBar: LinearLayout? = null

    private var bookProgressView: ImageView? = null
    private var filterAdapter: FilterAdapter? = null

    private var mGoogleMap: GoogleMap? = null
    var mSrpViewModel: SRPViewModel? = null
    private var mMenuArrowBtn: View? = null

    private var mDownloadStatus = 0

    private fun setupViewPager() {
        // Reset the adapter before setting the new one.
        binding.businessPager.adapter = null
        // Gas cards win only when this is a gas search with at least one station; otherwise an
        // empty list gets the status-based adapter driven by mDownloadStatus.
        if (mSrpViewModel!!.mSearchParameters.isGasSrp && !mSrpViewModel!!.mGasStations!!.isEmpty()) {
            binding.businessPager.adapter = MapBusinessCardAdapter(this, mSrpViewModel!!.mGasStations!!.toTypedArray<GasStation>()).also {
                it.setOnClickListener(this@SRPActivity)
            }
        } else if (mSrpViewModel!!.mSrpListItems.size <= 0) {
            binding.businessPager.adapter = MapBusinessCardAdapter(this, mSrpViewModel, mDownloadStatus)
        } else {
            binding.businessPager.adapter = MapBusinessCardAdapter(this, mSrpViewModel!!.mBusinesses!!.toTypedArray<Business>(), null).also {
                it.setOnClickListener(this@SRPActivity)
            }
        }
        binding.businessPager.addOnPageChangeListener(this)

        // The state is hidden after showBusinessViewPager, so the first card is then selected 500
        // ms later.
        if (mBottomSheetBehavior.state == BottomSheetBehavior.STATE_HIDDEN) {
            // Select the first card after a short delay.
            Handler().postDelayed(Runnable {
               onPageSelected(0)
            }, 500L)
        }

       ViewUtil.setGoogleMapLogoBottomMargin(this@SRPActivity, binding.googleMap, 0)
       ViewUtil.setGoogleMapLogoBottomMargin(this@SRPActivity, binding.googleMap, 135)
    }

    private fun showBusinessViewPager() {
        val params = CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT).apply {
            this.gravity = Gravity.BOTTOM
        }

        binding.businessPager.layoutParams = params
        // The sheet cannot be dragged while the card pager sits in front at the bottom.
        mBottomSheetBehavior.isDraggable = false
        binding.businessPager.bringToFront()
        // BottomSheetBehavior only accepts STATE_HIDDEN when isHideable is true, so this must come
        // first.
        mBottomSheetBehavior.isHideable = true
        mBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    private fun showHideMapButtons() {
        val isMapView = mSrpViewModel!!.mSearchParameters.mIsMapView
        // Map buttons are shown only in map view
        if (isMapView) {
            binding.mapButtonContainer.visibility = View.VISIBLE
        } else {
            binding.mapButtonContainer.visibility = View.GONE
            // The redo-search button is hidden with the map buttons in list view.
            binding.srpFabRedoSearch.visibility = View.GONE
        }
    }

    private fun showHideMenuArrowButton(show: Boolean) {
        if (show) {
            mMenuArrowBtn!!.visibility = View.VISIBLE
            mMenuArrowBtn!!.setOnClickListener(this)
            mSearchTextField!!.findViewById<View>(R.id.toolbar_search_field).setPadding(resources.getDimension(R.dimen.sb_left_padding_menu_arrow).toInt(), 0,
                    resources.getDimension(R.dimen.search_drawable_padding).toInt(), 0)
        } else {
            mMenuArrowBtn!!.visibility = View.GONE
            mSearchTextField!!.setPadding(
                    resources.getDimension(R.dimen.search_box_left_padding).toInt(), 0,
                    resources.getDimension(R.dimen.search_drawable_padding).toInt(), 0)
        }
    }

    private fun showLoadingProgress() {
        runOnUiThread {
            // The posted block can run after the activity is destroyed, and Glide.with rejects a
            // destroyed activity.
            if (isDestroyed) {
                return@runOnUiThread
            }
            mLoadingProgressBar!!.visibility = View.VISIBLE
            Glide.with(this).asGif().load(R.raw.book_progress).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE)).into(bookProgressView!!)
            binding.listContainer.visibility = View.GONE
            // Map panning and zooming stay off while loading.
            mGoogleMap?.uiSettings?.isScrollGesturesEnabled = false
            mGoogleMap?.uiSettings?.isZoomGesturesEnabled = false
        }
    }

    private fun showMapPinSelected(marker: Marker?, selected: Boolean) {
        if (marker != null) {
            // Any marker not tagged with a GasStation, including an untagged one, gets the
            // business icon.
            if (marker.tag !is GasStation) {
                setBusinessMarkerIcon(marker, selected)
            } else {
                setGasMarkerIcon(marker, selected)
            }
        }
    }

    private fun showRedoSearchButton(show: Boolean) {
        val button: View = binding.srpFabRedoSearch
        if (show) {
            // Skipping an already visible button keeps the fade from restarting.
            if (button.visibility != View.VISIBLE) {
                // The button appears only while the map buttons are visible, which happens only in
                // map view.
                if (binding.mapButtonContainer.visibility == View.VISIBLE) {
                    button.startAnimation(AnimationUtils.fadeInOutAnimation(button, false, 1000))
                    button.visibility = View.VISIBLE
                }
            }
        } else {
            // INVISIBLE keeps the button's layout space, unlike the GONE used in list view.
            button.visibility = View.INVISIBLE
        }
    }

    private fun updateSelectedFilters(data: Intent?) {
        // Throws if data or its extras are null; the cast to a nested FilterInfo array is
        // unchecked.
        val filters = data!!.extras!!.getSerializable("filters") as Array<Array<FilterInfo>>?
        var infos: Array<FilterInfo>?

        if (mSrpViewModel!!.mSyndicationExtra != null) {
            // Receives the raw array, null included.
            mSrpViewModel!!.mSyndicationExtra!!.filters = filters
        }
        // Cleared before the null check, so a result with no filters drops every earlier
        // selection.
        mSrpViewModel!!.mSearchParameters.mSelectedFilters.clear()

        if (filters == null) {
            return
        }
        for (index in filters.indices) {
            infos = filters[index]
            val isNoneSelected = infos!!.asList().stream().allMatch { e: FilterInfo -> !e.selected }

            // Put the selected filters into the search parameters
            for (info in infos!!) {
                // Each inner array is one group, named by its first entry; an empty array never
                // enters this loop, so index 0 is only read when present. The containsKey checks
                // mean a label already taken by an earlier group keeps its first FilterInfo.
                if (TextUtils.isEmpty(infos!![0].group) || "Price" == infos!![0].group) {
                    if (info.selected && !mSrpViewModel!!.mSearchParameters.mSelectedFilters.containsKey(info.label)) {
                        mSrpViewModel!!.mSearchParameters.mSelectedFilters[info.label] = info
                    }
                } else {
                    // Other groups add a selected entry only when the group has at least one
                    // selected entry.
                    if (!isNoneSelected && info.selected && !mSrpViewModel!!.mSearchParameters.mSelectedFilters.containsKey(info.label)) {
                        mSrpViewModel!!.mSearchParameters.mSelectedFilters[info.label] = info
                    }
                }
            }
        }
    }

    override fun itemRemoved(filter: GasFilter?) {
        // Keys match ignoring case. A null filter matches no branch, because the nullable equals
        // returns false, but still triggers the reload below.
        if (filter?.key.equals("24_hours:1", ignoreCase = true)) {
            mSrpViewModel!!.mSearchParameters.gasStationFilters.setOpen247(false)
        } else if (filter?.key.equals("uber_service:Emergency Service", ignoreCase = true)) {
            mSrpViewModel!!.mSearchParameters.gasStationFilters.setHasEmergencyService(false)
        } else if (filter?.key.equals("uber_service:ATM", ignoreCase = true)) {
            mSrpViewModel!!.mSearchParameters.gasStationFilters.setHasAtm(false)
        } else if (filter?.key.equals("uber_service:Store", ignoreCase = true)) {
            mSrpViewModel!!.mSearchParameters.gasStationFilters.setHasStore(false)
        } else if (filter?.key.equals("uber_service:Auto Repair", ignoreCase = true)) {
            mSrpViewModel!!.mSearchParameters.gasStationFilters.setHasAutoRepair(false)
        } else if (filter?.key.equals("uber_service:Car Wash", ignoreCase = true)) {
            mSrpViewModel!!.mSearchParameters.gasStationFilters.setHasCarWash(false)
        } else if (filter?.key.equals("uber_service:Eatery", ignoreCase = true)) {
            mSrpViewModel!!.mSearchParameters.gasStationFilters.setHasEatery(false)
        } else if (filter?.key.equals("uber_service:Cash Discount", ignoreCase = true)) {
            mSrpViewModel!!.mSearchParameters.gasStationFilters.setHasCashDiscount(false)
        } else if (filter?.key.equals("", ignoreCase = true)) { // an empty key clears the gas brand selection
            mSrpViewModel!!.mSearchParameters.gasStationFilters.setGasBrandSelect(0)
            mSrpViewModel!!.mSearchParameters.gasStationFilters.setGasName(null)
        }
        // The container is hidden only once the adapter reports no items left.
        if (filterAdapter!!.itemCount == 0) {
            binding.recyclerViewFilterContainer.visibility = View.GONE
        }
        // The flag is set before the reload so the new download counts as filtered; logging runs
        // after and reads the updated parameters.
        mSrpViewModel!!.mSearchParameters.isFilteredSearch = true
        clearDataAndDownloadNewItems()

        SRPLogging.generateConcatStringOfFiltersForLogging(mSrpViewModel!!, false, false)
    }
}
