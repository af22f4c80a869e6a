package com.pelnonix.android.ypmobile.srp

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.appindexing.FirebaseUserActions
import com.pelnonix.android.libhelper.google.AndroidPermissionManager
import com.pelnonix.android.libhelper.google.IAndroidPermissionListener
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPActivity
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.data.session.AppSession
import com.pelnonix.android.ypmobile.databinding.ActivitySrpListBinding
import com.pelnonix.android.ypmobile.gas.FilterAdapter
import com.pelnonix.android.ypmobile.gas.FilterItemListener
import com.pelnonix.android.ypmobile.gas.GasSrpFooter
import com.pelnonix.android.ypmobile.listeners.ButtonClickListener
import com.pelnonix.android.ypmobile.log.SRPLogging
import com.pelnonix.android.ypmobile.srp.listeners.SrpViewModelListener
import com.pelnonix.android.ypmobile.util.ToastUtil
import com.pelnonix.android.ypmobile.util.UIUtil
import com.pelnonix.android.ypmobile.view.ClickableDrawableTextView

  class SRPActivity : YPContainerActivity(), SrpViewModelListener, View.OnClickListener, Session.Listener, IAndroidPermissionListener,
    FilterItemListener, GoogleMap.OnMarkerClickListener, ViewPager.OnPageChangeListener, ButtonClickListener,
    GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener {

    private lateinit var binding: ActivitySrpListBinding
    private var filterAdapter: FilterAdapter? = null
    private val mContext: Context = this
    private lateinit var mBottomSheetBehavior: BottomSheetBehavior<*>
    private lateinit var mNetworkCallback: ConnectivityManager.NetworkCallback
    private var mConnectivityManager: ConnectivityManager? = null
    private var mSrpListAdapter: SRPListAdapter? = null
    var mSrpViewModel: SRPViewModel? = null
    private var mGoogleMap: GoogleMap? = null
    private var mViewPagerInitialPosition = 0
    private var mRefreshAfterFilterModelScreen = false
    /**
     * Maps each map marker to the index of its page in the business view pager.
     */
    private var mMarkersHash: HashMap<Marker, Int>? = hashMapOf()

    /**
     * Releases the map, the session listener and the network callback. The list adapter must exist
     * by now, because it is dereferenced with !!.
     */
    override fun onDestroy() {
        super.onDestroy()
        mGoogleMap?.clear()
        mGoogleMap = null

        binding.googleMap.onDestroy()
        Data.appSession().removeListener(this)
        mConnectivityManager?.unregisterNetworkCallback(mNetworkCallback)
        mConnectivityManager = null
        mSrpListAdapter!!.unRegisterSrpListAdapterBroadcastListeners()
    }

    override fun onFinishLoading() {
        hideLoadingProgress(0)
        // Filter setup touches views, so it is posted to the UI thread.
        runOnUiThread{  setupBusinessSlimFilter() }
    }

    override fun onMapClick(p0: LatLng) {
        // A hidden sheet stays hidden. Only a visible sheet collapses on a map tap.
        if (mBottomSheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN) {
            mBottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        selectMarker(marker)
        // Returning true consumes the click, so the map's default marker handling does not run
        // after selectMarker.
        return true
    }

    override fun onNewIntent(intent: Intent) {
        setCurrentBottomNavId(R.id.action_search)
        super.onNewIntent(intent)
        setIntent(intent)

        // The new intent is stored, but nothing is reloaded or cleared.
        if (intent.getBooleanExtra("forceCloseActivity", false)) {
            return
        }

        // Keeps the current results and only drops out of map mode if needed.
        if (isDownloadNOTRequired(intent)) {
            if (mSrpViewModel!!.mSearchParameters.mIsMapView) {
                resetToListView()
                showHideMapButtons()
            }
            return
        }

        // Old filters, gas controls and items are cleared before the new intent is parsed, so
        // nothing from the previous search shows with the new one.
        binding.srpFilterBarGroup.removeAllViews()
        binding.gasGradeLayout.visibility = View.GONE
        binding.gasSortLayout.visibility = View.GONE
        mSrpListAdapter?.clearSrpItems()

        filterAdapter?.clear()
        // Parameters are reset before parseIntent, so the intent's values apply to fresh defaults
        // instead of the old filters.
        if (intent.getBooleanExtra("clearFilters", false)) {
            mSrpViewModel!!.mSearchParameters = SearchParameters()
        }

        binding.srpDidYouMeanTextview.visibility = View.GONE
        mSrpViewModel!!.parseIntent(intent)
        clearDataAndDownloadNewItems()
        setUpToolbar(false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_item_primary) {
            if (mSrpViewModel!!.mSearchParameters.mIsMapView) {
                resetToListView()
            }
            SRPLogging.loggingListMapFlipperClick(this, mSrpViewModel!!.mSearchParameters.mIsMapView)
            return true
        }
        return super.onOptionsItemSelected(item)

    }

    override fun onPageScrollStateChanged(i: Int) {
    }

    override fun onPageScrolled(i: Int, v: Float, i2: Int) {
    }

    override fun onPageSelected(position: Int) {
        // Linear scan. The first marker mapped to the selected page is highlighted.
        for (marker in mMarkersHash!!.keys) {
            val markerPosition = mMarkersHash!![marker]
            if (markerPosition != null && position == markerPosition) {
                selectMarker(marker)
                break
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Clears the flag so later permission dialogs are not blocked.
        AndroidPermissionManager.isPermissionDialogInForeground = false

        // 3 is the contacts permission request
        if (requestCode == 3) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mSrpListAdapter!!.onContactPermissionGranted()
            } else {
                // Shows the denial message for 3500 ms.
                ToastUtil(this).showCustomMessage(getString(R.string.contact_permission_denied), 3500L)
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()
        actionBarToolbar?.setTitle(null)

        if (intent.getBooleanExtra("isExpandBottomSheet", false) || YPActivity.mAppLaunchedThroughDeepLink) {
            // The extra is removed so later resumes do not expand the sheet again. The deep-link
            // flag is not cleared here.
            intent.removeExtra("isExpandBottomSheet")
            changeBottomSheetState(BottomSheetBehavior.STATE_EXPANDED)
            // Expanding the sheet forces list mode and hides the business pager.
            mSrpViewModel!!.mSearchParameters.mIsMapView = false
            showHideMapButtons()
            hideBusinessViewPager()
        }

        if (mSrpViewModel?.mSyndicationExtra != null) {
            SRPLogging.loggingPageViews(mContext, mSrpViewModel!!, mSrpViewModel!!.mRequestId)
        }
    }

    override fun onSessionChanged(session: Session, property: String) {
        if (session is AppSession) {

            // A valid location stops listening and reloads. An invalid one stops listening and
            // fetches a location before downloading. A user change reloads and keeps listening.
            // Other properties are ignored.
            if (AppSession.LOCATION == property) {
                session.removeListener(this)
            } else if (AppSession.LOCATION_INVALID == property) {
                session.removeListener(this)
                mSrpViewModel!!.getLocationAndDownloadSrpData(mSrpViewModel!!.mSearchParameters.downloadAds, true)
                return
            } else if (AppSession.USER != property) {
                return
            }
            clearDataAndDownloadNewItems()
        }
    }

    override fun onStart() {
        super.onStart()
        // This condition must match onStop, so every started app-indexing action is ended.
        if (!mSrpViewModel!!.mSearchParameters.isGasSrp) {
            if (!TextUtils.isEmpty(mSrpViewModel!!.mSearchParameters.searchTerm)) {
                FirebaseUserActions.getInstance(this).start(mSrpViewModel!!.appindexingAction)
                filterAdapter!!.clear()
                binding.recyclerViewFilterContainer.visibility = View.GONE
            }
        }
    }

    override fun onStartLoading() {
        showLoadingProgress()
    }

    override fun onStop() {
        if (!mSrpViewModel!!.mSearchParameters.isGasSrp) {
            if (!TextUtils.isEmpty(mSrpViewModel!!.mSearchParameters.searchTerm)) {
                // The action is ended before super.onStop, while the activity is still stopping.
                FirebaseUserActions.getInstance(this).end(mSrpViewModel!!.appindexingAction)
            }
        }
        super.onStop()
    }

    override fun onUpdateListView(list: List<Any>?) {
        onUpdateMapView(0)

        // A new search replaces the items and scrolls to the top. Clearing the flag makes later
        // results append instead.
        if (mSrpViewModel!!.mIsNewSearch) {
            if (mSrpViewModel!!.mSearchParameters.searchTerm != null &&
                !mSrpViewModel!!.mSearchParameters.isChainSearch) {
                setSearchTextField(AppUtil.removeLocationFromSearchTerm(mSrpViewModel!!.mSearchParameters.searchTerm))
            }

            // The footer is added to the caller's list, so the list must be mutable. The footer
            // ends up as the last item.
            if (mSrpViewModel!!.mSearchParameters.isGasSrp && list != null) {
                (list as MutableCollection<Any>).add(GasSrpFooter())
            }

            if (list != null) {
                mSrpListAdapter!!.setSrpListItems(list)
            }

            mSrpListAdapter!!.actionType = mSrpViewModel!!.mSearchParameters.actionType
            mSrpViewModel!!.mIsNewSearch = false
            mSrpListAdapter!!.notifyDataSetChanged()
            binding.listContainer.scrollToPosition(0)
        } else {
            // Follow-up pages are appended, and only the inserted range is announced. A null list
            // throws here.
            val previousSize = mSrpListAdapter!!.adapterList!!.size - 1
            mSrpListAdapter!!.addSrpListItems(list)
            mSrpListAdapter!!.notifyItemRangeInserted(previousSize, list!!.size)

        }
        // chainId is removed so the toolbar is rebuilt once per chain intent.
        if (intent != null && intent.getStringExtra("chainId") != null) {
            intent.removeExtra("chainId")
            setUpToolbar(false)
        }

    }

    /**
     * Types 1 and 3 hide progress and clear the map. Type 4 does its work on the UI thread. Any
     * other type does nothing.
     */
    override fun onZeroState(infoType: Int) {
        when (infoType) {
            1 -> {
                hideLoadingProgress(infoType)
            }
            3 -> hideLoadingProgress(infoType)
            4 -> {
                if (mRefreshAfterFilterModelScreen) {
                    runOnUiThread { setupBusinessSlimFilter() }
                    // The filter refresh after the filter screen happens once per request.
                    mRefreshAfterFilterModelScreen = false
                }
                runOnUiThread {
                    mViewPagerInitialPosition = 0
                    hideLoadingProgress(infoType)
                    clearMap()
                    onUpdateMapView(0)
                }
                return
            }
            else -> return
        }
        clearMap()
    }

    override fun showDidYouMeanMessage(correctTerm: String) {
        mSrpViewModel!!.mSearchParameters.correctSearchTerm = correctTerm
        binding.srpDidYouMeanTextview.visibility = View.VISIBLE
        binding.srpDidYouMeanTextview.text = UIUtil.formatDidYouMeanText(mContext, mSrpViewModel!!.mSearchParameters.correctSearchTerm)
        binding.srpDidYouMeanTextview.setDrawableClickListener(object : ClickableDrawableTextView.DrawableClickListener {
            override fun onClick(target: ClickableDrawableTextView.DrawableClickListener.DrawablePosition) {
                // Only a tap on the right drawable dismisses the message.
                if (target == ClickableDrawableTextView.DrawableClickListener.DrawablePosition.RIGHT) {
                    binding.srpDidYouMeanTextview.visibility = View.GONE
                }
            }
        })
        // Needed for links in the formatted text to respond to taps.
        binding.srpDidYouMeanTextview.movementMethod = LinkMovementMethod.getInstance()
        binding.srpDidYouMeanTextview.setOnClickListener(this@SRPActivity)
    }
}
