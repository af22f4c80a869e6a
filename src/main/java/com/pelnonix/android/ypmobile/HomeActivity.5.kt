package com.pelnonix.android.ypmobile

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.GoogleMap
import com.pelnonix.android.libhelper.google.AndroidPermissionManager
import com.pelnonix.android.libhelper.google.IAndroidPermissionListener
import com.pelnonix.android.libhelper.google.IGoogleLocationListener
import com.pelnonix.android.task.DialogTask
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessCoupon
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.data.MyHistoryActivitiesResult
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.databinding.ActivityHomeBinding
import com.pelnonix.android.ypmobile.dialog.TakeASurveyDialog
import com.pelnonix.android.ypmobile.intent.CouponMIPIntent
import com.pelnonix.android.ypmobile.intent.WebViewIntent
import com.pelnonix.android.ypmobile.listeners.ButtonClickListener
import com.pelnonix.android.ypmobile.srp.listeners.SrpDownloadListener
import com.pelnonix.android.ypmobile.task.GoogleGeoTask
import com.pelnonix.android.ypmobile.task.MarketVersionTask
import com.pelnonix.android.ypmobile.util.DateManager
import com.pelnonix.android.ypmobile.util.LocalStorageUtil
import com.pelnonix.android.ypmobile.util.RateMeDialogUtil
import com.pelnonix.android.ypmobile.view.CouponHorizontalListItem
import com.pelnonix.android.ypmobile.view.HomeFavoriteGridItem
import com.pelnonix.android.ypmobile.view.HomeHistoryGridItem
import com.pelnonix.android.ypmobile.view.QuickSearchGridItem
import java.io.IOException

// Home screen. Runs the background tasks for location lookups, popups, the featured
// coupons, the favorites carousel, the history carousel and the survey dialog.
class HomeActivity : YPContainerActivity(), IGoogleLocationListener, View.OnClickListener, Session.Listener, IAndroidPermissionListener, SrpDownloadListener, GoogleMap.OnMarkerClickListener, ViewPager.OnPageChangeListener, ButtonClickListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener {
    private lateinit var binding: ActivityHomeBinding
    private var lastSelectedQSItem: QuickSearchGridItem? = null
    private var mCoupons: ArrayList<BusinessCoupon>? = null
    private var mHistoryBusinessesList: MyHistoryActivitiesResult? = null
    private var mFavoriteBusinesses: Array<Business>? = null
    private var mMarketVersionCode = 0
    private var mShowEmailVerification = false

    companion object

    private fun runTaskRedoSearch(location: Location?) {
        val task = GoogleGeoTask(this)
        val latitude: Double
        val longitude: Double
        if (location == null) {
            latitude = Data.appSession().location!!.latitude;
            longitude = Data.appSession().location!!.longitude;
            // When location is null the session must already hold a location. The address is sent
            // as "@latitude,longitude", for example "@34.05,-118.24".
            task.setAddress("@$latitude,$longitude");
        } else {
            latitude = location.latitude
            longitude = location.longitude
            task.setAddress("@$latitude,$longitude");
        }
        try {
            val locations = task.execute()
            // An empty result throws here, before the session is written, so the session location
            // is left unchanged. The exception is then caught below.
            Data.appSession().location = locations[0]
            Data.appSession().location!!.fullName = locations[0]?.fullName
            Data.appSession().location!!.latitude = locations[0]?.latitude!!
            Data.appSession().location!!.longitude = locations[0]?.longitude!!
            Data.appSession().location!!.source = 1
            // View changes and the quick-search replay are posted to the main thread, because this
            // method touches views only through runOnUiThread.
            runOnUiThread {
                showRedoSearchButton(false)
                // Repeats the last quick search, if any, against the new location.
                if (lastSelectedQSItem != null) {
                    onClickActionBaseItem(lastSelectedQSItem!!)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun runTaskSetLocationToLA() {
        val task = GoogleGeoTask(this)
        task.setAddress("Los Angeles, CA")
        try {
            val locations = task.execute()
            // As in runTaskRedoSearch, an empty geocode result leaves the session location
            // untouched.
            Data.appSession().location = locations[0]
            Data.appSession().location!!.fullName = locations[0]?.fullName
            Data.appSession().location!!.latitude = locations[0]?.latitude!!
            Data.appSession().location!!.longitude = locations[0]?.longitude!!
            Data.appSession().location!!.source = 1
            // The gas-price download starts only after the session location has been set.
            runOnUiThread { downloadCheapGas() }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each check that starts a popup returns at once, so at most one popup is raised per call, in
     * this priority order.
     */
    private fun runTaskSetupPopups() {
        // Skipped while the permission dialog is showing, so no popup is stacked over it.
        if (AndroidPermissionManager.isPermissionDialogInForeground) {
            return
        }

        android.util.Log.d("###DATE", "${Data.appSettings().privacyPolicyFromDate().get()} : ${Data.appSettings().privacyPolicyToDate().get()}");
        // The date window is only checked when the flag is on and both date settings are
        // non-empty.
        if (Data.appSettings().privacyPolicyIsEnabled().get() == true && Data.appSettings().privacyPolicyFromDate().get().length > 0 && Data.appSettings().privacyPolicyToDate().get().length > 0) {
            val currentDate = DateManager.getCurrentDateOnly();
            val fromDate = DateManager.getDateFromString(Data.appSettings().privacyPolicyFromDate().get(), "yyyy-MM-dd'T'")!!;
            val toDate = DateManager.getDateFromString(Data.appSettings().privacyPolicyToDate().get(), "yyyy-MM-dd'T'")!!;
            if (DateManager.isDateBetweenTwoDates(currentDate, fromDate, toDate)) {
                if (!Data.userSettings().isUserSeenPrivacyPolicyDialog().get()!!) {
                    execBG(11);
                    return;
                }
            }
        }

        //Update
        try {
            mMarketVersionCode = MarketVersionTask(this).execute();
            var lastUpgradeVersionCode = Data.appSettings().lastUpgradeVersionCode().get();
            // A stored value of 0 is replaced by 10080000 as the comparison threshold.
            if (lastUpgradeVersionCode == 0) //version to upgrade
                lastUpgradeVersionCode = 10080000;
            if (mMarketVersionCode > lastUpgradeVersionCode!!) {
                execBG(12);
                return;
            }
        } catch (ex: Exception) {
            ex.printStackTrace();
        }

        if (Data.appSession().isEnablePrivacyPolicyDialog) {
            if (!Data.userSettings().isUserSeenPrivacyPolicyDialog().get()!!) {
                execBG(11);
                return;
            }
        }

        var count = Data.appSettings().emailVerificationPopupCounter().get()
        Data.appSettings().emailVerificationPopupCounter().set(++count)
        // The counter is incremented and saved before the check, so the popup shows on calls 1, 3,
        // 6, 9 and so on; calls 2, 4, 5, 7 and 8 fall through.
        if (count == 1 || (count >= 3 && count % 3 == 0)) {   //Email verification pop up
            // This stays true for the life of the activity, so later calls in this activity also
            // skip the review and rate-me checks.
            mShowEmailVerification = true
            showAccountVerification(false)
            return
        }

        if (!mShowEmailVerification) {
            if (LocalStorageUtil.getInstance().hasLocalReview()) {
                execBG(13);
                return;
            }

            if (RateMeDialogUtil.showRateMeDialog()) {
                execBG(10);
                return;
            }

            // Only counted when none of the popups above was shown.
            var count = Data.appSettings().homePopupCounter().get()
            Data.appSettings().homePopupCounter().set(++count)
        }
    }

    private fun runTaskShowFeaturedCoupons() {
        // A null or empty list hides the whole featured-coupons section.
        if (mCoupons != null && !mCoupons!!.isEmpty()) {
            binding.featuredCouponsDeals.removeAllViews()
            binding.featuredCouponsDealsLayout.visibility = View.VISIBLE
            val size = mCoupons!!.size
            var i = 0
            while (i < size) {
                val couponView = CouponHorizontalListItem(this)
                couponView.setData(mCoupons!![i])
                // Copied into a per-iteration val so each click listener opens the coupon it was
                // built for. The full list is passed with the index.
                val index = i
                couponView.setOnClickListener {
                    val intent = CouponMIPIntent(
                        applicationContext
                    )
                    intent.coupons = mCoupons!!.toTypedArray<BusinessCoupon>()
                    intent.couponIndex = index
                    startActivity(intent)
                }
                binding.featuredCouponsDeals.addView(couponView)
                i++
            }
            binding.homeCouponViewAll.setOnClickListener(this)
        } else {
            binding.featuredCouponsDealsLayout.visibility = View.GONE
        }
    }

    private fun runTaskStartActivity(vararg params: Any?) {
        // The first argument must be an Intent, otherwise the cast throws.
        startActivity((params[0] as Intent))
    }

    private fun runTaskSurveyPopup() {
        val vTask = DialogTask(this)
        // Does nothing if a dialog is already showing.
        if (vTask.isDialogInForeground) {
            return
        }
        try {
            val survey = Data.homeSession().survey
            // A survey without a URL is never offered.
            if (survey?.url == null) return
            val args = Bundle()
            args.putString("message", survey.description)
            vTask.setDialog(TakeASurveyDialog::class.java)
            vTask.setArguments(args)
            val ret = vTask.execute()
            // Declining turns the survey-popup setting off. Any other result than the two buttons
            // changes nothing.
            if (ret == DialogInterface.BUTTON_NEGATIVE) {
                Data.userSettings().surveyPopup().set(false)
            } else if (ret == DialogInterface.BUTTON_POSITIVE) {
                val intent = WebViewIntent(this)
                intent.title = "Take a Survey"
                intent.url = survey.url
                intent.isUrlInternal = true
                startActivity(intent)
            }
        } catch (ex: IOException) {
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    private fun runTaskUpdatedFavoritesUI() {
        if (mFavoriteBusinesses != null && mFavoriteBusinesses!!.isNotEmpty()) {
            binding.homeFavoriteBusinessContainer.visibility = View.VISIBLE
            binding.dividerViewFavorite.visibility = View.VISIBLE
            binding.homeFavoriteBusinessCarouselContent.removeAllViews()
            for (i in mFavoriteBusinesses!!.indices) {
                val biz = mFavoriteBusinesses!![i]
                // The carousel shows at most the first five favorites.
                if (i < 5) {
                    val favoriteGridItem = HomeFavoriteGridItem(this)
                    favoriteGridItem.setData(biz, Data.appSession().location != null)
                    binding.homeFavoriteBusinessCarouselContent.addView(favoriteGridItem)
                } else {
                    break
                }
            }

            binding.homeBusinessFavoriteViewAll.visibility = View.VISIBLE
            binding.homeBusinessFavoriteViewAll.setOnClickListener(this)
        } else {
            binding.homeFavoriteBusinessContainer.visibility = View.GONE
            binding.dividerViewFavorite.visibility = View.GONE
        }
    }

    private fun runTaskUpdatedHistoryUI() {
        if (mHistoryBusinessesList != null && mHistoryBusinessesList!!.businesses != null && mHistoryBusinessesList!!.businesses.isNotEmpty()) {
            binding.homeBusinessHistoryContainer.visibility = View.VISIBLE

            binding.homeBusinessHistoryCarouselContent.removeAllViews()
            // Listings are de-duplicated by listingId and the first occurrence wins. The loop
            // stops when a sixth distinct id appears, so at most five cards are added.
            val checkList = HashSet<String>()
            val businesses = mHistoryBusinessesList!!.businesses
            for (i in businesses.indices) {
                val business = businesses[i]
                val listingId = business.business.impression.listingId!!
                if (checkList.add(listingId)) {
                    if (checkList.size > 5) {
                        break
                    } else {
                        val historyItem = HomeHistoryGridItem(this)
                        historyItem.setData(business.business, Data.appSession().location != null)
                        binding.homeBusinessHistoryCarouselContent.addView(historyItem)
                    }
                }
            }
            binding.homeBusinessHistoryViewAll.setOnClickListener(this)
            binding.dividerViewHistory.visibility = View.VISIBLE
        } else {
            binding.homeBusinessHistoryContainer.visibility = View.GONE
            binding.dividerViewHistory.visibility = View.GONE
        }
    }
}
