package com.pelnonix.android.ypmobile

import android.app.Dialog
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.pelnonix.android.libhelper.google.AndroidPermissionManager
import com.pelnonix.android.libhelper.google.IAndroidPermissionListener
import com.pelnonix.android.libhelper.google.IGoogleLocationListener
import com.pelnonix.android.task.DialogTask
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.GasStation
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.databinding.ActivityHomeBinding
import com.pelnonix.android.ypmobile.dialog.UpgradeAppDialog
import com.pelnonix.android.ypmobile.gas.GasLogoHelper
import com.pelnonix.android.ypmobile.listeners.ButtonClickListener
import com.pelnonix.android.ypmobile.srp.MapBusinessCardAdapter
import com.pelnonix.android.ypmobile.srp.SearchParameters
import com.pelnonix.android.ypmobile.srp.listeners.SrpDownloadListener
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask
import com.pelnonix.android.ypmobile.util.BuildUtil
import com.pelnonix.android.ypmobile.util.LocalStorageUtil
import com.pelnonix.android.ypmobile.view.MapMarkerView
import com.pelnonix.android.ypmobile.view.QuickSearchGridItem

class HomeActivity : YPContainerActivity(), IGoogleLocationListener, Session.Listener,
        GoogleMap.OnCameraChangeListener, ViewPager.OnPageChangeListener, ButtonClickListener,
        GoogleMap.OnMapClickListener, IAndroidPermissionListener, SrpDownloadListener,
        GoogleMap.OnMarkerClickListener, View.OnClickListener {

    private lateinit var binding: ActivityHomeBinding

    /* srp args */
    /** Search Parameters.  */
    private lateinit var mSearchParameters: SearchParameters
    /** Business collection.  */
    private var mBusinesses: ArrayList<Business>? = null
    private var mGasStations: ArrayList<GasStation>? = null
    private var mDownloadStatus: Int = 0

    private var mGoogleMap: GoogleMap? = null
    private var mMarketVersionCode: Int = 0

    private var allMarkersOnMapPositionBuilder: LatLngBounds.Builder? = null
    private lateinit var mBottomSheetBehavior: BottomSheetBehavior<*>
    private var lastSelectedMarker: Marker? = null
    private var mViewPagerInitialPosition: Int = 0

    private fun runTaskUpgradePopup() {
        val task = DialogTask(this)
        if (!task.isDialogInForeground) {
            try {
                task.setDialog(UpgradeAppDialog::class.java)

                if (task.execute().toInt() == Dialog.BUTTON_POSITIVE)
                    startActivity(BuildUtil.getStoreIntent(this, packageName))

                // Saved whichever button was pressed; skipped if the dialog or store launch
                // throws.
                Data.appSettings().lastUpgradeVersionCode().set(mMarketVersionCode)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun runTaskUserLogin() {
        val task = JoinLandingActivityTask(this, 2)
        try {
            task.execute()
            // Reached only when the login task returns without throwing.
            LocalStorageUtil.getInstance().deleteLocalReviews()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /* highlights the tapped marker, resets the previous one and shows its card */
    private fun selectMarker(marker: Marker): Boolean {
        // Re-tapping the selected marker is consumed without work; returning true also stops the
        // map's default marker-click handling.
        if (marker == lastSelectedMarker) return true

        showRedoSearchButton(false)

        if (marker.tag is GasStation) {
            setGasMarkerIcon(marker, true)
            lastSelectedMarker?.let { setGasMarkerIcon(it, false) }
            logGasAdClick(marker)
            // Throws if no gas stations are loaded; a station not in the list gives -1.
            mViewPagerInitialPosition = mGasStations!!.indexOf(marker.tag as GasStation)

            if (lastSelectedMarker != null) {
                val bounds = mGoogleMap!!.projection.visibleRegion.latLngBounds
                // The previous marker is cast to the same tag type as the tapped one, so both must
                // come from the same result set.
                val station = lastSelectedMarker!!.tag as GasStation
                if (!bounds.contains(LatLng(station.latitude, station.longitude))) {
                    // If the previous station has scrolled out of view, the camera refits to all
                    // markers.
                    allMarkersOnMapPositionBuilder?.let { mapMoveCamera(it) }
                }
            }
        } else {
            val business = marker.tag as Business?

            if (lastSelectedMarker != null) {
                val bounds = mGoogleMap!!.projection.visibleRegion.latLngBounds
                val previous = lastSelectedMarker!!.tag as Business
                if (!bounds.contains(LatLng(previous.latitude, previous.longitude))) {
                    allMarkersOnMapPositionBuilder?.let { mapMoveCamera(it) }
                }
            }

            mViewPagerInitialPosition = mBusinesses!!.indexOf(business)

            if (business != null && business.isPaid) {
                setBusinessMarkerIcon(marker, true)
                lastSelectedMarker?.let { setBusinessMarkerIcon(it, false) }
            } else {
                setBusinessMarkerIcon(marker, true)
                lastSelectedMarker?.let { setBusinessMarkerIcon(it, false) }
            }
        }

        // Runs after the previous marker's icon was reset, and lastSelectedMarker is only replaced
        // below, so that reset still saw the old marker.
        showBusinessViewPager()
        lastSelectedMarker = marker
        // Hideable must be true before requesting STATE_HIDDEN, which a non-hideable sheet does
        // not accept; dragging is then blocked while the cards show.
        mBottomSheetBehavior.isHideable = true
        mBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        mBottomSheetBehavior.isDraggable = false
        // ViewPager clamps a -1 from indexOf to the first card.
        binding.businessPager.currentItem = mViewPagerInitialPosition
        return true
    }

    private fun setBusinessMarkerIcon(marker: Marker, isDefault: Boolean) {
        val business = marker.tag as Business

        MapMarkerView(this).let {
            // Without a search term the view is drawn without data.
            mSearchParameters.searchTerm?.let { term ->
                it.setData(business, marker, isDefault, term)
            }
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(it.createBitmap()))
        }
    }

    private fun setGasMarkerIcon(marker: Marker, isDefault: Boolean) {
        val station = marker.tag as GasStation

        MapMarkerView(this).let {
            // Read on every redraw, so icons follow the current grade setting.
            val gradeSetting = Data.userSettings().gasGrade().get()
            // Throws if the helper or the logo resource is null.
            val resource = GasLogoHelper.getInstance()?.getResource(station)!!

            it.setData(station, gradeSetting, marker, isDefault, resource, true)
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(it.createBitmap()))
        }
    }

    private fun setLocationField() {
        if (Data.appSession().location != null)
            execUI(5)
        else {
            execUI(6)

            // Throws if googleHelper is null; the background lookup runs only when permission is
            // granted and not denied.
            if (!googleHelper?.isLocationPermissionOrSettingDenied!! &&
                    AndroidPermissionManager.isLocationPermissionGranted(this))
                execBG(14)
        }
    }

    private fun setMapPaddingBottom(bottomPadding: Float) {
        if (bottomPadding > 0) {
            // For example, 135.6 becomes 136; zero or negative values keep the previous padding.
            mGoogleMap?.setPadding(0, 0, 0, Math.round(1.0f * bottomPadding))
        }
    }

    private fun setupViewPager() {
        // Throws when a gas search has a null station list; an empty list falls through to the
        // business branch, which needs mBusinesses non-null.
        if (mSearchParameters.isGasSrp() && mGasStations?.size!! > 0) {
            val adapter = MapBusinessCardAdapter(this,
                    mGasStations!!.toTypedArray()).apply {
                setOnClickListener(this@HomeActivity)
            }

            binding.businessPager.adapter = adapter
        } else {
            if (mBusinesses!!.size <= 0) {
                // With no results the adapter gets the download status instead of data, and cards
                // get no click listener.
                binding.businessPager.adapter = MapBusinessCardAdapter(this, null, mDownloadStatus)
            } else {

                binding.businessPager.adapter = MapBusinessCardAdapter(this,
                        mBusinesses!!.toTypedArray(), null).apply {
                    setOnClickListener(this@HomeActivity)
                }
            }
        }
        // Each call adds another registration of this activity.
        binding.businessPager.addOnPageChangeListener(this)

        /* needed for initial page */
        if (mBottomSheetBehavior.state == BottomSheetBehavior.STATE_HIDDEN) Handler().postDelayed({ onPageSelected(0) }, 500)

        binding.googleMap.let {
            ViewUtil.setGoogleMapLogoBottomMargin(this, it, 0)
            ViewUtil.setGoogleMapLogoBottomMargin(this, it, 135)
        }
    }

    private fun showBusinessViewPager() {
        // Wrap-content size with bottom gravity pins the pager to the bottom of the coordinator.
        CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.WRAP_CONTENT,
                CoordinatorLayout.LayoutParams.WRAP_CONTENT).let {
            it.gravity = Gravity.BOTTOM
            binding.businessPager.layoutParams = it
        }
    }

    private fun setQuickIconsWidth(viewGroup: ViewGroup?, offset: Int) {
        // A null group is ignored; only QuickSearchGridItem children are resized, in pixels.
        viewGroup?.let {
            (0 until viewGroup.childCount).asSequence()
                    .map {
                        viewGroup.getChildAt(it)
                    }
                    .filterIsInstance(QuickSearchGridItem::class.java)
                    .forEach { quickSearchGridItem ->
                        quickSearchGridItem.layoutParams.width = offset
                    }
        }
    }

    private fun showHideMapButtons() {
        if (mSearchParameters.mIsMapView) {
            binding.mapButtonContainer.visibility = View.VISIBLE
        } else {
            binding.mapButtonContainer.visibility = View.GONE
            // The redo-search button is never left visible outside map view.
            binding.srpFabRedoSearch.visibility = View.GONE
        }
    }

    private fun showProgressDialog() {
        runOnUiThread {
            // Checked on the UI thread before loading, since Glide.with rejects a destroyed
            // activity.
            if (!AppUtil.isNetworkEnabled(this) || isFinishing || isDestroyed) {
                showMessageDialog("Uh oh. Minor network issue. " +
                        "We couldn't complete your request. Please try again.")
                return@runOnUiThread
            }
            binding.loadingProgressbar.visibility = View.VISIBLE
            Glide.with(this@HomeActivity)
                    .asGif()
                    .load(R.raw.book_progress)
                    .into(binding.bookProgressView)
            // The map stays frozen until these settings are turned back on elsewhere.
            mGoogleMap?.uiSettings?.isScrollGesturesEnabled = false
            mGoogleMap?.uiSettings?.isZoomGesturesEnabled = false
        }
    }

}
