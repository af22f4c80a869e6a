package com.pelnonix.android.ypmobile

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.pelnonix.android.libhelper.google.AndroidPermissionManager
import com.pelnonix.android.libhelper.google.IAndroidPermissionListener
import com.pelnonix.android.libhelper.google.IGoogleLocationListener
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.GasPricesResult
import com.pelnonix.android.ypmobile.data.GasStation
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.databinding.ActivityHomeBinding
import com.pelnonix.android.ypmobile.listeners.ButtonClickListener
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.srp.SearchParameters
import com.pelnonix.android.ypmobile.srp.listeners.SrpDownloadListener
import com.pelnonix.android.ypmobile.util.GoogleUtil
import androidx.viewpager.widget.ViewPager

class HomeActivity: YPContainerActivity(),
   IGoogleLocationListener,
   View.OnClickListener,
   Session.Listener,
   IAndroidPermissionListener,
   SrpDownloadListener,
   GoogleMap.OnMarkerClickListener,
   ViewPager.OnPageChangeListener,
   ButtonClickListener,
   GoogleMap.OnCameraChangeListener,
   GoogleMap.OnMapClickListener
{
   private lateinit var binding: ActivityHomeBinding

   private var lastSelectedMarker: Marker? = null
   private lateinit var mBottomSheetBehavior: BottomSheetBehavior<*>
   private var mGoogleMap: GoogleMap? = null
   private lateinit var mLargeMarkerIcon: BitmapDescriptor
   private var mLocation: Location? = null
   private lateinit var mReceiver: HomeBroadcastReceiver
   private lateinit var mSearchParameters: SearchParameters
   private lateinit var mSmallMarkerIcon: BitmapDescriptor
   private var mapCenterLatLng: LatLng? = null

   companion object

   override fun onCreate(savedInstanceState: Bundle?)
   {
      // Assigned ahead of super.onCreate so the value is already in place during the base class's
      // setup.
      currentBottomNavId = R.id.action_home
      super.onCreate(savedInstanceState)

      // The layout draws under the status bar, and the light status bar flag gives dark status bar
      // icons.
      window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE

      val prefs = getSharedPreferences(HomeActivity::class.java.canonicalName, Context.MODE_PRIVATE)
      val editor = prefs.edit()
      // Records when this screen was last opened. apply() writes asynchronously.
      editor.putLong("last_view", System.currentTimeMillis())
      editor.apply()

      //for checking if user can get notifications:
      AndroidPermissionManager.isNotificationPermissionEnabled(this)

      googleHelper?.setGoogleLocationListener(this)

      binding = ActivityHomeBinding.inflate(layoutInflater)
      val view = binding.root
      setContentView(view)
      // Padding by bottomNavHeight keeps the bottom of the content clear of the navigation bar.
      contentView.setPadding(0, 0, 0, bottomNavHeight)
      binding.homeWhatSrch.setOnClickListener(this)
      binding.homeWhereSrch.setOnClickListener(this)
      setLocationField()
      execBG(7)

      addQuickActionButtons()

      // These listeners are removed again in onDestroy; keep the add and remove calls paired.
      Data.appSession().addListener(this)
      Data.homeSession().addListener(this)
      mReceiver = HomeBroadcastReceiver()
      updateBroadcastListeners()
      registerNetworkChangedCallbacks()
      if (Data.appSession().location != null)
      {
         execBG(22)
      }
      val session = Data.appSession()
      session.isUpdateHistory = true
      // This runs after setContentView, so the inflated views are already under decorView when the
      // click-logging listeners are attached.
      ViewUtil.addOnClickListeners(window.decorView, LogClickListener.get(this))
      mBottomSheetBehavior = BottomSheetBehavior.from(binding.bottomSheet)

      mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED)
      // A half-expanded state at 35% of the parent height is only used when fitToContents is
      // false.
      mBottomSheetBehavior.setFitToContents(false)
      mBottomSheetBehavior.setHalfExpandedRatio(0.35f)
      mBottomSheetBehavior.setPeekHeight((resources.getDimension(R.dimen.home_bottom_sheet_peek_height)).toInt())
      mBottomSheetBehavior.setExpandedOffset(getBottomSheetDialogHeight90())
      mBottomSheetBehavior.addBottomSheetCallback(object: BottomSheetBehavior.BottomSheetCallback()
      {
         override fun onSlide(bottomSheet: View, slideOffset: Float)
         {
            showRedoSearchButton(false)
            if (Data.appSession().location != null)
            {
               val bottomSheetHeight = bottomSheet.height.toFloat()
               // slideOffset is 0 at collapsed and 1 at expanded, and negative toward hidden. For
               // example, 0.5 on a 1000 px sheet gives 500 px of map padding.
               val mapPaddingBottom = slideOffset * bottomSheetHeight
               when (mBottomSheetBehavior.getState())
               {
                  BottomSheetBehavior.STATE_DRAGGING ->
                  {
                     setMapPaddingBottom(mapPaddingBottom)
                     if (mapCenterLatLng != null)
                     {
                        // The camera is moved back onto the stored centre so the same point stays
                        // centred as the bottom padding changes.
                        mGoogleMap?.moveCamera(CameraUpdateFactory.newLatLng(mapCenterLatLng!!))
                     }
                     // While dragging, only the padding and camera follow the finger; the map-view
                     // flag and map buttons are left alone until the sheet settles.
                     return
                  }
                  BottomSheetBehavior.STATE_SETTLING ->
                  {
                     setMapPaddingBottom(mapPaddingBottom)
                     if (mapCenterLatLng != null)
                     {
                        mGoogleMap?.moveCamera(CameraUpdateFactory.newLatLng(mapCenterLatLng!!))
                     }
                     // mIsMapView stays true until the padding reaches the full sheet height,
                     // which happens only when slideOffset reaches 1 (fully expanded).
                     mSearchParameters.mIsMapView = (mapPaddingBottom < bottomSheetHeight)
                  }
                  BottomSheetBehavior.STATE_EXPANDED -> mSearchParameters.mIsMapView = false
                  BottomSheetBehavior.STATE_COLLAPSED -> mSearchParameters.mIsMapView = true
                  else ->
                  {
                     // Other states leave mIsMapView unchanged and skip the button refresh.
                     return
                  }
               }
               showHideMapButtons()
            }
         }

         override fun onStateChanged(bottomSheet: View, newState: Int)
         {
            when (newState)
            {
               BottomSheetBehavior.STATE_COLLAPSED ->
               {
                  // Each branch zeroes the logo margin first and then applies its own value: 120
                  // when collapsed or hidden, and 90 at half height.
                  ViewUtil.setGoogleMapLogoBottomMargin(this@HomeActivity, binding.googleMap, 0)
                  ViewUtil.setGoogleMapLogoBottomMargin(this@HomeActivity, binding.googleMap, 120)
               }
               BottomSheetBehavior.STATE_HIDDEN ->
               {
                  ViewUtil.setGoogleMapLogoBottomMargin(this@HomeActivity, binding.googleMap, 0)
                  ViewUtil.setGoogleMapLogoBottomMargin(this@HomeActivity, binding.googleMap, 120)
               }
               BottomSheetBehavior.STATE_HALF_EXPANDED ->
               {
                  ViewUtil.setGoogleMapLogoBottomMargin(this@HomeActivity, binding.googleMap, 0)
                  ViewUtil.setGoogleMapLogoBottomMargin(this@HomeActivity, binding.googleMap, 90)
               }
               else ->
               {
               }
            }
            // The quick search row is hidden only in the collapsed state.
            binding.hsvHomeQuickSearch.visibility = if (newState == BottomSheetBehavior.STATE_COLLAPSED) View.GONE else View.VISIBLE
         }
      })

      binding.googleMap.onCreate(savedInstanceState)
      binding.googleMap.getMapAsync(activity@{ googleMap: GoogleMap ->
         googleMap.uiSettings.isMapToolbarEnabled = false
         googleMap.uiSettings.isZoomControlsEnabled = false
         if (AndroidPermissionManager.isLocationPermissionGranted(this))
         {
            try
            {
               // Setting my-location throws SecurityException without location permission, so it
               // is guarded even after the check above.
               googleMap.isMyLocationEnabled = true
            }
            catch (se: SecurityException)
            {
               se.printStackTrace()
            }
            googleMap.uiSettings.isMyLocationButtonEnabled = false
         }
         googleMap.uiSettings.isZoomControlsEnabled = true
         googleMap.uiSettings.isAllGesturesEnabled = true
         val lastDeviceLocation = Data.appSession().lastDeviceLocation
         if (lastDeviceLocation != null)
         {
            val lastLatLng = LatLng(lastDeviceLocation.latitude, lastDeviceLocation.longitude)
            // The camera opens at zoom 13 on the last device location. With no stored location, it
            // keeps the map's default position.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, 13f))
         }
         binding.googleMap.onResume()
         googleMap.setOnMarkerClickListener(this@HomeActivity)
         googleMap.setOnCameraChangeListener(this@HomeActivity)
         googleMap.setOnMapClickListener(this@HomeActivity)
      }
      )

      mSmallMarkerIcon = ViewUtil.getBitmapDescriptor(this, R.drawable.ic_station_logo_texaco)

      mLargeMarkerIcon = ViewUtil.getBitmapDescriptor(this, R.drawable.ic_station_logo_texaco)
      binding.srpFabCenterMap.setOnClickListener(this)
      binding.srpFabRedoSearch.setOnClickListener(this)

      logYPCSTPageCreate()
      downloadCheapGas()

      hideBusinessViewPager()
      binding.homePeopleSearchFindBotton.setOnClickListener(this)
      onBackPressedDispatcher.addCallback(this, object: OnBackPressedCallback(true)
      {
         override fun handleOnBackPressed()
         {
            if (mBottomSheetBehavior!!.state == BottomSheetBehavior.STATE_HIDDEN)
            {
               binding.homeNestedScrollview.smoothScrollTo(0, 0)
               hideBusinessViewPager()
               mBottomSheetBehavior!!.setDraggable(true)
               val marker = lastSelectedMarker
               // This relies on lastSelectedMarker being set whenever the sheet is hidden; a null
               // marker throws here. The tag decides which icon setter restores the unselected
               // look.
               if (marker!!.tag !is GasStation)
               {
                  setBusinessMarkerIcon(marker, false)
               }
               else
               {
                  setGasMarkerIcon(marker, false)
               }
               mBottomSheetBehavior!!.setState(BottomSheetBehavior.STATE_HALF_EXPANDED)
            }
            else
            {
               // Cleared before finishAffinity, which finishes this activity and every activity
               // below it in the task with the same affinity.
               m_goToHomeActivityBeforeExit = false
               finishAffinity()
            }
         }
      })
   }

   override fun onDestroy()
   {
      googleHelper?.removeLocationUpdates()
      Data.appSession().removeListener(this)
      Data.homeSession().removeListener(this)
      super.onDestroy()
   }

   override fun onGasListingsDownloadSuccessful(result: GasPricesResult?)
   {
      // Download results are handed to the UI thread before any views are touched.
      runOnUiThread(Runnable { onGasListingsDownloadSuccessfulLambda(result, this) })
   }

   override fun onGoogleLocationUpdate(deviceLoc: android.location.Location?)
   {
      // Only the first fix is kept. Later updates are ignored once mLocation is set, and the
      // parsed value is also stored in the app session.
      if (mLocation == null)
      {
         mLocation = GoogleUtil.parseGoogleLocation(this, deviceLoc)
         Data.appSession().location = mLocation
      }
   }
}
