package com.pelnonix.android.ypmobile.srp

import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.pelnonix.android.libhelper.google.AndroidPermissionManager
import com.pelnonix.android.libhelper.google.IAndroidPermissionListener
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.databinding.ActivitySrpListBinding
import com.pelnonix.android.ypmobile.gas.FilterAdapter
import com.pelnonix.android.ypmobile.gas.FilterItemListener
import com.pelnonix.android.ypmobile.listeners.ButtonClickListener
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.log.SRPLogging
import com.pelnonix.android.ypmobile.srp.listeners.SrpViewModelListener
import com.pelnonix.android.ypmobile.view.PreCachingLayoutManager

class SRPActivity : YPContainerActivity(), View.OnClickListener, SrpViewModelListener,
    Session.Listener, IAndroidPermissionListener, FilterItemListener,
    GoogleMap.OnMarkerClickListener, ViewPager.OnPageChangeListener,
    ButtonClickListener, GoogleMap.OnCameraChangeListener,
    GoogleMap.OnMapClickListener {

    private var lastSelectedMarker: Marker?=null

    private var mapCenterLatLng: LatLng? = null
    lateinit var mSrpViewModel: SRPViewModel
    private lateinit var binding: ActivitySrpListBinding
    private lateinit var mBottomSheetBehavior: BottomSheetBehavior<View>
    private var mSrpListAdapter: SRPListAdapter? = null
    private var filterAdapter: FilterAdapter? = null

    private var mLoadingProgressBar: LinearLayout? = null
    private var bookProgressView: ImageView? = null
    private var mGoogleMap: GoogleMap? = null
    private var mFirstCompletion = true

    override fun onCreate(icicle: Bundle?) {
        // Window features must be requested before super.onCreate and setContentView; requesting
        // them after content is added throws.
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        setCurrentBottomNavId(R.id.action_search)
        super.onCreate(icicle)
        var flags: Int =
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.decorView.systemUiVisibility = flags

        binding = ActivitySrpListBinding.inflate(layoutInflater)

        setContentView(binding.root)

        contentView.setPadding(0, 0, 0, bottomNavHeight)
        MapsInitializer.initialize(applicationContext)
        mSrpViewModel = SRPViewModel(this, this, executor)
        mSrpViewModel.parseIntent(getIntent())
        mSrpViewModel.setUpdateListViewListener(this)

        mLoadingProgressBar = findViewById(R.id.view_progress_bar)
        bookProgressView = findViewById(R.id.book_progress_view)

        filterAdapter = FilterAdapter(this)
        binding.recyclerViewFilterContainer.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        mBottomSheetBehavior = BottomSheetBehavior.from(binding.bottomSheet)

        val isExpandBottomSheet = getIntent().getBooleanExtra("isExpandBottomSheet", false)

        if (isExpandBottomSheet) {
            // Removing the extra means the retained intent will not force the list open again if
            // it is read later.
            getIntent().removeExtra("isExpandBottomSheet")
            changeBottomSheetState(BottomSheetBehavior.STATE_EXPANDED)
            mSrpViewModel.mSearchParameters.mIsMapView = false
            showHideMapButtons()
            hideBusinessViewPager()

        } else if(lastSelectedMarker == null) {
            mBottomSheetBehavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
            mSrpViewModel.mSearchParameters.mIsMapView = true
            showHideMapButtons()
            hideBusinessViewPager()
        }
        mBottomSheetBehavior.isDraggable = true
        // Half-expanded ratio and expanded offset only take effect when fit-to-contents is off.
        mBottomSheetBehavior.isFitToContents = false
        // Half-expanded height is 35% of the parent, e.g. 700 px on a 2000 px tall parent.
        mBottomSheetBehavior.halfExpandedRatio = 0.35f
        mBottomSheetBehavior.peekHeight = resources.getDimension(R.dimen.srp_bottom_sheet_peek_height).toInt()
        mBottomSheetBehavior.setExpandedOffset(bottomSheetCollapsedHeight90)
        mBottomSheetBehavior.addBottomSheetCallback(object:
            BottomSheetBehavior.BottomSheetCallback() {
            // Each state first resets the map logo margin to 0 and then applies its own value: 160
            // collapsed, 128 hidden, 120 half-expanded.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        ViewUtil.setGoogleMapLogoBottomMargin(this@SRPActivity, binding.googleMap, 0)
                        ViewUtil.setGoogleMapLogoBottomMargin(this@SRPActivity, binding.googleMap, 160)
                    }
                    BottomSheetBehavior.STATE_HIDDEN -> {
                        ViewUtil.setGoogleMapLogoBottomMargin(this@SRPActivity, binding.googleMap, 0)
                        ViewUtil.setGoogleMapLogoBottomMargin(this@SRPActivity, binding.googleMap, 128)
                    }
                    BottomSheetBehavior.STATE_HALF_EXPANDED -> {
                        ViewUtil.setGoogleMapLogoBottomMargin(this@SRPActivity, binding.googleMap, 0)
                        ViewUtil.setGoogleMapLogoBottomMargin(this@SRPActivity, binding.googleMap, 120)
                    }
                }

                //see if newState is intended one, if not adjust it
                when (newState) {
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        if (!mSrpViewModel.mSearchParameters.mIsMapView) {
                            mSrpViewModel.mSearchParameters.mIsMapView = true
                            showHideMapButtons()
                        }
                    }

                    BottomSheetBehavior.STATE_EXPANDED -> {
                        if (mSrpViewModel.mSearchParameters.mIsMapView) {
                            mSrpViewModel.mSearchParameters.mIsMapView = false
                            showHideMapButtons()
                        }
                    }

                    BottomSheetBehavior.STATE_HALF_EXPANDED -> {
                        if (!mSrpViewModel.mSearchParameters.mIsMapView) {
                            mSrpViewModel.mSearchParameters.mIsMapView = true
                            showHideMapButtons()
                        }
                    }

                    else -> {
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // Any sheet movement hides the redo-search button.
                showRedoSearchButton(false)

                if (Data.appSession().location != null) {
                    // keep the map padding in step with the bottom sheet
                    val newPaddingBottom: Float = bottomSheet.height * slideOffset
                    if (mBottomSheetBehavior.state == BottomSheetBehavior.STATE_DRAGGING) {
                        // Re-centering after the padding change keeps mapCenterLatLng in the
                        // middle of the visible map area.
                        setMapPaddingBottom(newPaddingBottom)
                        mapCenterLatLng?.let {
                            mGoogleMap?.moveCamera(
                                CameraUpdateFactory.newLatLng(it)
                            )
                        }
                    } else if (mBottomSheetBehavior.state == BottomSheetBehavior.STATE_SETTLING) {
                        setMapPaddingBottom(newPaddingBottom)
                        if (mapCenterLatLng != null && mGoogleMap != null) {
                            mapCenterLatLng?.let {
                                mGoogleMap?.moveCamera(
                                    CameraUpdateFactory.newLatLng(it)
                                )
                            }
                        }

                        // Exact float comparison, so the mode flips here only at offset 0 (map) or
                        // offset 1 (list).
                        if (newPaddingBottom == 0f) {
                            mSrpViewModel.mSearchParameters.mIsMapView = true
                            showHideMapButtons()
                        } else if (newPaddingBottom == bottomSheet.height.toFloat()) {
                            mSrpViewModel.mSearchParameters.mIsMapView = false
                            showHideMapButtons()
                        }
                    } else if (mBottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                        mSrpViewModel.mSearchParameters.mIsMapView = false
                        showHideMapButtons()
                    } else if (mBottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                        mSrpViewModel.mSearchParameters.mIsMapView = true
                        showHideMapButtons()
                    }
                }
            }
        })

        binding.googleMap.onCreate(icicle)
        // The callback runs later, so mGoogleMap stays null until then and every use elsewhere is
        // null-guarded.
        binding.googleMap.getMapAsync { googleMap ->
            googleMap.uiSettings.isMapToolbarEnabled = false
            if (AndroidPermissionManager.isLocationPermissionGranted(this@SRPActivity)) {

                // Throws SecurityException if the permission was revoked after the check; it is
                // caught so map setup continues.
                try {
                    googleMap.isMyLocationEnabled = true
                }catch (e:SecurityException){
                    e.printStackTrace()
                }
                // Hide the my-location button
                googleMap.uiSettings.isMyLocationButtonEnabled = false
            }

            googleMap.uiSettings.isZoomControlsEnabled = true
            googleMap.uiSettings.isAllGesturesEnabled = true

            if (Data.appSession().location != null) {
                // Zoom 13 centered on the session location. The earlier null check makes the !!
                // hold, unless another thread clears the location in between.
                val latLong = Data.appSession().location!!
                googleMap.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(
                            latLong.latitude, latLong.longitude
                        ), 13.0f
                    )
                )
            }
            mGoogleMap = googleMap
            binding.googleMap.onResume()
            googleMap.setOnMarkerClickListener(this@SRPActivity)
            googleMap.setOnCameraChangeListener(this@SRPActivity)
            googleMap.setOnMapClickListener(this@SRPActivity)
            // The first search starts only once the map is ready and a location is known.
            if (Data.appSession().location != null) {
                clearDataAndDownloadNewItems()
            }
        }

        binding.recyclerViewFilterContainer.adapter = filterAdapter
        binding.recyclerViewFilterContainer.visibility = View.GONE
        // The logged page name depends on whether this is a gas search.
        SRPLogging.setBusinessSRPPageName(if (mSrpViewModel.mSearchParameters.isGasSrp()) 6 else 1)
        ViewUtil.addOnClickListeners(
            window.decorView,
            LogClickListener.get(this))


        // Location permission is requested only when neither the session nor the search parameters
        // supply a location.
        if (Data.appSession().location == null && mSrpViewModel.mSearchParameters.getSearchLocation() == null) {
            AndroidPermissionManager.requestLocationPermission(this)
        }

        Data.appSession().addListener(this)

        binding.listContainer.setHasFixedSize(true)

        val linearLayoutManager = object : PreCachingLayoutManager(this@SRPActivity) {
            override fun onLayoutCompleted(state: RecyclerView.State) {
                super.onLayoutCompleted(state)
                // On the first layout that shows more than one item, mIsNewSearch is cleared once;
                // mFirstCompletion stops it from repeating.
                if (findLastVisibleItemPosition() > 0 && mFirstCompletion) {
                    mFirstCompletion = false
                    mSrpViewModel.mIsNewSearch = false
                }
            }
        }
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        linearLayoutManager.isItemPrefetchEnabled = true
        // Lays out up to four screen heights of rows off screen ahead of scrolling.
        linearLayoutManager.setExtraLayoutSpace(ViewUtil.getScreenHeight()*4)

        findViewById<View>(R.id.about_our_listings).setOnClickListener(this)
        findViewById<View>(R.id.btn_view_list_map).setOnClickListener(this)

        binding.listContainer.layoutManager = linearLayoutManager
        mSrpListAdapter =
            SRPListAdapter(this, binding.listContainer, mSrpViewModel, supportFragmentManager)
        // mSrpListAdapter was assigned on the line above, so the !! cannot fail here.
        mSrpListAdapter!!.setActionType(mSrpViewModel.mSearchParameters.actionType)
        binding.listContainer.setAdapter(mSrpListAdapter)

        //Adjust space under fixed buttons atop SRP list
        binding.stickyHeader.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            val buttonsHeight = v.measuredHeight
            // Runs on every header layout change, so the list's top margin always matches the
            // header's current measured height.
            val layoutParams = CoordinatorLayout.LayoutParams(binding.listContainer.layoutParams).apply {
                this@apply.topMargin = buttonsHeight
            }
            binding.listContainer.layoutParams = layoutParams
        }


        setUpToolbar(true)
        if (mSrpViewModel.mSearchParameters.isGasSrp()) {
            setupGasSlimFilter();
        }

        binding.srpFabCenterMap.setOnClickListener(this)
        binding.srpFabRedoSearch.setOnClickListener(this)
        registerNetworkChangedCallbacks()
        // The business pager starts hidden regardless of which bottom-sheet branch ran above.
        hideBusinessViewPager()
    }

    companion object
}
