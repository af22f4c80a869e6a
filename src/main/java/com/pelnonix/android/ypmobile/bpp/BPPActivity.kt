/*
 * Two layouts are built in onCreate, and the map, bottom sheet and card buttons are wired for
 * both. On a fresh business page, only the details fragment is added at first. When
 * onDetailsDownloaded is called, the card is filled from the view model, the map gets a marker,
 * and the gallery, reviews, coupons, nearby, quick search and ad fragments are added. The gas page
 * takes its station from the intent and adds all its fragments at once. Distance and driving time
 * arrive later through onDownloadSuccessful, and the listener methods refresh the rating, gallery,
 * notes and scroll position.
 */
package com.pelnonix.android.ypmobile.bpp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.pelnonix.android.libhelper.google.AndroidPermissionManager
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.GasPricesRanking
import com.pelnonix.android.ypmobile.data.GasStation
import com.pelnonix.android.ypmobile.data.YPUserAction
import com.pelnonix.android.ypmobile.databinding.ActivityBusinessBppBinding
import com.pelnonix.android.ypmobile.databinding.ActivityGasBppBinding
import com.pelnonix.android.ypmobile.enums.ToolbarMenuItem
import com.pelnonix.android.ypmobile.intent.DirectionsIntent
import com.pelnonix.android.ypmobile.intent.WebViewIntent
import com.pelnonix.android.ypmobile.log.BPPLogging
import com.pelnonix.android.ypmobile.util.UIUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The business page. Its fragments share the BPPViewModel of this page's tabId, which the tab
 * subclasses set before onCreate. A gas station (bppType 1) gets the gas layout and details.
 */
open class BPPActivity : YPContainerActivity(), View.OnClickListener, BPPDownloadListener,
    BPPDetailsFragment.OnDetailFragmentListener, PhotoGalleryCarouselFragment.OnGalleryFragmentListner,
    BPPReviewsFragment.OnReviewFragmentListener {

    /**
     * Read only once, in onCreate, so changing it afterwards does not switch the view model
     * already taken.
     */
    var tabId = 0

    /**
     * Only one of binding and gasBinding is set, by the layout onCreate picks. The card methods
     * return early on the gas page because binding stays null there.
     */
    private var binding: ActivityBusinessBppBinding? = null
    private var gasBinding: ActivityGasBppBinding? = null
    private lateinit var mViewModel: BPPViewModel
    private lateinit var mBgNetworkCalls: BPPBgNetworkCalls
    private var mBottomSheetBehavior: BottomSheetBehavior<View>? = null
    private var mMapView: MapView? = null
    private var mGoogleMap: GoogleMap? = null
    private var mSearchTerm: String? = null
    /**
     * Set by onReviewDraftChanged. While it is true, back shows the cancel dialog instead of
     * leaving.
     */
    private var mReviewDraftChanged = false
    /**
     * Guards addBusinessFragments so that a second onDetailsDownloaded, or a restored instance,
     * adds nothing.
     */
    private var mFragmentsAdded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The page stays in the tab it was opened from, so that tab's bar is shown.
        if (currentBottomNavId != 0) enableBottomBar()
        super.onCreate(savedInstanceState)
        // Must be taken before either setup runs, since both read or write the business in it.
        mViewModel = BPPViewModel.getInstance(tabId)
        mBgNetworkCalls = BPPBgNetworkCalls(this, this)
        // Kept only to hand to the nearby fragment when the business fragments are added.
        mSearchTerm = intent.getStringExtra("searchTerm")
        // Any other bppType, including a missing extra (read as 0), gets the business page.
        if (intent.getIntExtra("bppType", 0) == 1) {
            setupGasPage(savedInstanceState)
        } else {
            setupBusinessPage(savedInstanceState)
        }
    }

    private fun setupBusinessPage(savedInstanceState: Bundle?) {
        val b = ActivityBusinessBppBinding.inflate(layoutInflater)
        binding = b
        setContentView(b.root)
        // The toolbar shows no title because the name goes into bppBusinessTitle on the card.
        actionBarToolbar?.let {
            it.title = null
            it.tag = ToolbarMenuItem.MENU_ITEM_3DOT_ICON
        }
        enableToolbarBackButton()
        setupMap(b.googleMap, b.bppBottomSheetDetailsContainer, savedInstanceState)
        // Every view in this list goes to onClick, which branches on the view id.
        for (v in arrayOf(b.bppCallButtonLayout, b.bppCallMap, b.bppDirectionsButtonLayout, b.bppDirectionsMap,
                b.bppWebsiteButtonLayout, b.bppWriteReviewButtonLayout, b.bppMybookFavorite, b.bppHoursLayout,
                b.bppHoursChevron, b.bppSuggestAnEdit, b.bppBack, b.bppFeaturedReviewBodyShowLess)) {
            v.setOnClickListener(this)
        }
        // May be null when the page is opened with only the ypid and listingId extras.
        val business: Business? = intent.getParcelableExtra("business")
        // A fresh start seeds the view model and adds the details fragment. A restore refills the
        // card from whatever business the view model still holds.
        if (savedInstanceState == null) {
            // With retainData the view model's existing business is kept unless it is null.
            // Otherwise the intent's business replaces it, even when that is null.
            if (!intent.getBooleanExtra("retainData", false) || mViewModel.business == null) {
                mViewModel.business = business
            }
            // The view model is shared per tab, so an error left from an earlier page is cleared
            // here.
            mViewModel.networkError = null
            business?.let { setupBusinessCard(it) }
            // Ids come from the parcelled business's impression when present, and from the string
            // extras otherwise.
            val ypId = business?.impression?.ypId ?: intent.getStringExtra("ypid")
            val listingId = business?.impression?.listingId ?: intent.getStringExtra("listingId")
            // Stays visible until onDetailsDownloaded hides it.
            b.viewProgressBar.root.visibility = View.VISIBLE
            supportFragmentManager.beginTransaction()
                .add(R.id.bpp_details_container, BPPDetailsFragment.newInstance(listingId, true, ypId, business?.listingType), TAG_DETAILS)
                .commit()
        } else {
            // After a restore, addBusinessFragments adds nothing.
            mFragmentsAdded = true
            mViewModel.business?.let { setupBusinessCard(it) }
        }
    }

    private fun setupGasPage(savedInstanceState: Bundle?) {
        val b = ActivityGasBppBinding.inflate(layoutInflater)
        gasBinding = b
        setContentView(b.root)
        enableToolbarBackButton()
        setupMap(b.googleMap, b.bppMainPageScrollView, savedInstanceState)
        // The biz extra wins; the business extra is the fallback.
        val station: GasStation = intent.getParcelableExtra("biz") ?: intent.getParcelableExtra("business")!!
        val ranking: GasPricesRanking? = intent.getParcelableExtra("ranking")
        // Unlike the business page, the station is written to the view model on every create,
        // restores included.
        mViewModel.business = station
        b.bppBusinessTitle.text = UIUtil.formatGasStationDisplayName(station)
        b.bppBusinessCategory.text = getString(R.string.gas_stations)
        // The gas layout wires only call, directions and back; the other onClick branches belong
        // to the business layout.
        for (v in arrayOf(b.bppCallButtonLayout, b.bppCallMap, b.bppDirectionsButtonLayout, b.bppDirectionsMap, b.bppBack)) {
            v.setOnClickListener(this)
        }
        // A station without a phone number hides the call button.
        b.bppCallButtonLayout.visibility = if (TextUtils.isEmpty(station.phone)) View.GONE else View.VISIBLE
        // On a restore the fragment manager brings these fragments back, so they are added only on
        // a fresh start.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.bpp_details_container, BPPGasDetailsFragment.newInstance(station, ranking), TAG_DETAILS)
                .add(R.id.quicksearch_fragment_container, BPPQuickSearchFragment.newInstance())
                .add(R.id.ad_banner_fragment_container, BPPAdBannerFragment.newInstance())
                .commit()
        }
        // Runs on every create. Its result reaches onDownloadSuccessful, which hands it to the gas
        // details fragment.
        mBgNetworkCalls.downloadDistanceData(station.latitude, station.longitude)
        BPPLogging.logGasPageView(this)
    }

    /**
     * MapView needs onCreate with the saved state before use. The lifecycle overrides further down
     * forward resume, pause, destroy and low memory to it.
     */
    private fun setupMap(mapView: MapView, sheet: View, savedInstanceState: Bundle?) {
        mMapView = mapView
        mapView.onCreate(savedInstanceState)
        // The sheet is whichever view is passed: the details container on the business page, or
        // the scroll view on the gas page.
        mBottomSheetBehavior = BottomSheetBehavior.from(sheet)
    }

    private fun showBusinessOnMap(business: Business) {
        // A business that is not mappable, or has a latitude of exactly 0.0, gets no marker or
        // camera move.
        if (!business.mappable || business.latitude == 0.0) return
        // The map arrives later. mGoogleMap stays null until then, so onMapZoomToServingLocation
        // does nothing before that.
        mMapView?.getMapAsync { map ->
            mGoogleMap = map
            map.uiSettings.isMapToolbarEnabled = false
            val position = LatLng(business.latitude, business.longitude)
            map.addMarker(MarkerOptions().position(position).title(business.name))
            // Zoom level 15 is used for the marker.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15f))
        }
    }

    /**
     * Fills the business card above the fragments: name, categories, address, distance, ratings,
     * today's hours, open now, years in business and the closed banners.
     */
    private fun setupBusinessCard(business: Business) {
        // Returns on the gas page. The helper methods below open with the same guard.
        val b = binding ?: return
        b.bppBusinessTitle.text = business.name
        val categories = UIUtil.formatDisplayCategories(business)
        b.bppBusinessCategory.text = categories
        // An empty category string hides the line instead of leaving a blank row.
        b.bppBusinessCategory.visibility = if (TextUtils.isEmpty(categories)) View.GONE else View.VISIBLE
        b.bppBusinessAddress.text = UIUtil.formatBusinessAddress(business, true)
        // A zero or negative distance leaves the view as the layout had it. onDownloadSuccessful
        // may later overwrite this text with distance and driving time.
        if (business.distance > 0) {
            b.bppAddressDistanceTime.text = UIUtil.formatDistance(business.distance)
            b.bppAddressDistanceTime.visibility = View.VISIBLE
        }
        b.bppCallButtonLayout.visibility = if (TextUtils.isEmpty(business.phone)) View.GONE else View.VISIBLE
        // The call icon on the map follows the call button.
        b.bppCallMap.visibility = b.bppCallButtonLayout.visibility
        b.bppWebsiteButtonLayout.visibility = if (TextUtils.isEmpty(business.externalUrl)) View.GONE else View.VISIBLE
        // Reviews can be written only on rateable businesses whose closed code is 0. Closed,
        // coming-soon and moved listings hide the button.
        b.bppWriteReviewButtonLayout.visibility = if (business.rateable && business.closed == 0) View.VISIBLE else View.GONE
        b.businessPreferredBadge.visibility = if (business.isPreferred) View.VISIBLE else View.GONE
        updateRating(business)
        setupHours(business)
        setupYears(business)
        setupClosedBanners(business)
        setupFeaturedReview(business)
        b.bppSuggestAnEdit.visibility = if (business.improvable) View.VISIBLE else View.GONE
        if (business.improvable) {
            b.bppSuggestAnEdit.setDrawableAndTitle(R.drawable.ic_bpp_more_info, getString(R.string.suggest_an_edit))
        }
        // Called only to set the favourite icon from the saved state; the argument and the result
        // are ignored.
        showHideMyBookViewOnMap(false)
    }

    private fun updateRating(business: Business) {
        val b = binding ?: return
        // For example, 12 ratings averaging 4.5 show four and a half stars and "(12)". Zero
        // ratings hide the whole row.
        if (business.ratingCount > 0) {
            b.bppYpRating.rating = business.averageRating.toFloat()
            b.bppYpRatingCount.text = String.format(Locale.US, "(%d)", business.ratingCount)
            b.bppRatingRowLayout.visibility = View.VISIBLE
        } else {
            b.bppRatingRowLayout.visibility = View.GONE
        }
        val tripAdvisor = business.tripAdvisor
        // The second rating block needs a non-null source with a review count above zero;
        // otherwise all four of its views are hidden.
        val showTa = tripAdvisor != null && tripAdvisor.reviewCount > 0
        if (showTa) {
            b.bppTripRating.rating = tripAdvisor!!.rating.toFloat()
            b.tripRatingCount.text = String.format(Locale.US, "(%d)", tripAdvisor.reviewCount)
        }
        for (v in arrayOf(b.taOwl, b.bppTripRating, b.tripRatingCount, b.taRatingDivider)) {
            v.visibility = if (showTa) View.VISIBLE else View.GONE
        }
    }

    /**
     * Today's hours and the week come from the structured hours of the description when the
     * listing has them, otherwise from its hours block ("open;close" for today, a line per day).
     */
    private fun setupHours(business: Business) {
        val b = binding ?: return
        // For example, with no structured hours and a first entry of "9:00;17:00" in today, the
        // line reads "Hours Today: 9:00 - 17:00". With neither source, today is null.
        val today: CharSequence? = UIUtil.formatHoursToday(business)
            ?: business.hours?.today?.firstOrNull()?.let { "Hours Today: " + it.replace(";", " - ") }
        b.businessMipHours.text = today
        // openNow is "true" or "false"; any other value shows no open label.
        when {
            "true".equals(business.openNow, ignoreCase = true) -> {
                b.businessMipOpen.text = getString(R.string.bpp_open_now)
                b.businessMipOpen.setTextColor(resources.getColor(R.color.light_green, theme))
                b.businessMipOpen.visibility = View.VISIBLE
            }
            "false".equals(business.openNow, ignoreCase = true) -> {
                b.businessMipOpen.text = getString(R.string.bpp_closed_now)
                b.businessMipOpen.setTextColor(resources.getColor(R.color.delete_red_Color, theme))
                b.businessMipOpen.visibility = View.VISIBLE
            }
            else -> b.businessMipOpen.visibility = View.GONE
        }
        // The hours row is hidden only when there is neither a today line nor an open label.
        b.bppHoursLayout.visibility =
            if (today == null && b.businessMipOpen.visibility == View.GONE) View.GONE else View.VISIBLE
        b.businessDetailsOpHours.text = if (business.description?.structuredHours != null) {
            UIUtil.formatOpHoursDisplay(business.description) as CharSequence?
        } else {
            // Null day entries are skipped. Each remaining day becomes "label: text" on its own
            // line.
            business.hours?.details?.filterNotNull()?.joinToString("\n") { it.label + ": " + it.text }
        }
        // The week's hours start collapsed. Tapping the hours row or chevron in onClick expands
        // them.
        b.businessDetailsOpHoursContainer.visibility = View.GONE
    }

    private fun setupYears(business: Business) {
        val b = binding ?: return
        var yearsInBusiness = 0
        if (!TextUtils.isEmpty(business.yearEstablished)) {
            // A business established ten years before the current calendar year gives 10.
            yearsInBusiness = Calendar.getInstance()[Calendar.YEAR] - business.yearEstablished.toInt()
        }
        b.yearsBusiness.text = String.format(Locale.US, "%d", yearsInBusiness)
        // Zero or a negative result hides the count and its tag.
        b.yearsBusiness.visibility = if (yearsInBusiness > 0) View.VISIBLE else View.GONE
        b.yearsBusinessTag.visibility = b.yearsBusiness.visibility
        b.yearsYpBusiness.text = String.format(Locale.US, "%d", business.seniorityYears)
        b.yearsYpBusinessContainer.visibility = if (business.seniorityYears > 0) View.VISIBLE else View.GONE
        b.ypIconTag.visibility = b.yearsYpBusinessContainer.visibility
        // The container shows if either count is positive.
        b.openYearsContainer.visibility =
            if (yearsInBusiness > 0 || business.seniorityYears > 0) View.VISIBLE else View.GONE
    }

    /**
     * closed 12 is coming soon and 13 is moved; any other non-zero value is closed.
     */
    private fun setupClosedBanners(business: Business) {
        val b = binding ?: return
        // All three banners are reset first, so a refill after the status changes leaves at most
        // one visible.
        b.bppBusinessClosed.visibility = View.GONE
        b.bppBusinessComingSoon.visibility = View.GONE
        b.bppBusinessMoved.visibility = View.GONE
        when (business.closed) {
            0 -> {}
            12 -> b.bppBusinessComingSoon.visibility = View.VISIBLE
            13 -> b.bppBusinessMoved.visibility = View.VISIBLE
            else -> b.bppBusinessClosed.visibility = View.VISIBLE
        }
    }

    private fun setupFeaturedReview(business: Business) {
        val b = binding ?: return
        // Only the first highlighted review is shown. A missing review or an empty body hides the
        // block.
        val review = business.highlightedReviews?.firstOrNull()
        if (review == null || TextUtils.isEmpty(review.body)) {
            b.bppFeaturedReviewLayout.visibility = View.GONE
            return
        }
        b.bppFeaturedReviewLayout.visibility = View.VISIBLE
        b.bppFeaturedReviewTitle.text = review.subject
        b.bppFeaturedReviewRating.rating = review.rating.toFloat()
        b.bppFeaturedReviewedByUser.text = review.authorName
        b.bppFeaturedReviewedByDate.text =
            review.createdAt?.let { SimpleDateFormat("MM/dd/yyyy", Locale.US).format(it) }
        b.reviewTrustedIcon.visibility = if (review.verified) View.VISIBLE else View.GONE
        b.bppFeaturedReviewBody.text = review.body
        // Show-less stays hidden until BPPClickableSpan reveals it.
        b.bppFeaturedReviewBodyShowLess.visibility = View.GONE
        // The listener gets the body view, a line count of 3 and the "more" label. Tapping
        // show-less runs this method again, which resets the body, hides that link and attaches a
        // fresh listener.
        b.bppFeaturedReviewBody.viewTreeObserver.addOnGlobalLayoutListener(
            BPPActivityMakeTextViewResizableListener(b.bppFeaturedReviewBody, 3, getString(R.string.more), this, this))
        b.featuredReviewUserInfoRow.viewTreeObserver.addOnGlobalLayoutListener(
            BPPActivityHandleFeatureReviewDisplayListener(b.featuredReviewUserInfoRow, this, b.bppFeaturedReviewRating,
                b.reviewTrustedIcon, b.bppFeaturedReviewedByUser, b.bppFeaturedReviewedByDate))
    }

    /**
     * Adds the fragments that need the downloaded business, once.
     */
    private fun addBusinessFragments(business: Business) {
        if (mFragmentsAdded) return
        mFragmentsAdded = true
        // The intent action reaches the reviews fragment only when reviewActionType is non-zero.
        val reviewAction = if (intent.getIntExtra("reviewActionType", 0) != 0) intent.action else null
        val ft = supportFragmentManager.beginTransaction()
            .add(R.id.gallery_fragment_container, PhotoGalleryCarouselFragment.newInstance(true))
            .add(R.id.reviews_fragment_container, BPPReviewsFragment.newInstance(true, reviewAction), TAG_REVIEWS)
        // Each coupon fragment is added only when its list is non-empty. The second argument tells
        // the plain list (false) from the related one (true).
        if (!business.coupons.isNullOrEmpty()) {
            ft.add(R.id.coupons_fragment_container, BPPCouponsFragment.newInstance(business, false))
        }
        if (!business.relatedCoupons.isNullOrEmpty()) {
            ft.add(R.id.related_coupons_fragment_container, BPPCouponsFragment.newInstance(business, true))
        }
        ft.add(R.id.nearby_fragment_container, BPPNearByNAdBannerFragment.newInstance(mSearchTerm))
            .add(R.id.quicksearch_fragment_container, BPPQuickSearchFragment.newInstance())
            .add(R.id.adsense_view_window, BPPAdBannerFragment.newInstance())
            .commit()
    }

    private fun getDetailsFragment(): BPPDetailsFragment? =
        supportFragmentManager.findFragmentByTag(TAG_DETAILS) as? BPPDetailsFragment

    override fun onDetailsDownloaded() {
        // Returns on the gas page, where binding is null.
        val b = binding ?: return
        b.viewProgressBar.root.visibility = View.GONE
        val business = mViewModel.business
        // A network error, or a view model with no business, shows the error container and stops.
        // No fragments are added, so a later call can still add them.
        if (mViewModel.isNetworkError || business == null) {
            b.bppErrorContainer.visibility = View.VISIBLE
            return
        }
        b.bppErrorContainer.visibility = View.GONE
        setupBusinessCard(business)
        showBusinessOnMap(business)
        addBusinessFragments(business)
        BPPLogging.logPageView(this, business)
        // Unmappable businesses get no distance request, so the card keeps its plain distance, if
        // any.
        if (business.mappable) {
            mBgNetworkCalls.downloadDistanceData(business.latitude, business.longitude)
        }
        // Notes are refreshed only for a business already saved.
        if (business.inMyBook) {
            getDetailsFragment()?.refreshNotes()
        }
    }

    override fun onMapZoomToServingLocation() {
        // Does nothing until the map is ready, or while no serving location is known.
        val location = mViewModel.servingLocation ?: return
        mGoogleMap?.moveCamera(CameraUpdateFactory.newLatLng(LatLng(location.latitude, location.longitude)))
    }

    /**
     * Shows the favourite icon for the saved state and returns that state.
     */
    override fun showHideMyBookViewOnMap(show: Boolean): Boolean {
        // A null business counts as not saved.
        val inMyBook = mViewModel.business?.inMyBook == true
        binding?.bppMybookFavorite?.setImageResource(
            if (inMyBook) R.drawable.ic_bpp_favorite_selected else R.drawable.ic_bpp_favorite)
        return inMyBook
    }

    override fun showMapInExpandState() {
        mBottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    fun collapseBottomSheet() {
        mBottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    override fun onGalleryUpdated(photoOnly: Boolean) {
        val business = mViewModel.business ?: return
        // The gallery is shown when there is media to show or photos may be uploaded.
        binding?.galleryFragmentContainer?.visibility =
            if (business.media_total_count > 0 || business.photosUploadAllowed) View.VISIBLE else View.GONE
    }

    override fun onReviewDraftChanged(isReviewDraftUpdated: Boolean) {
        mReviewDraftChanged = isReviewDraftUpdated
    }

    override fun onReviewsUpdated(disableAnchorToReview: Boolean) {
        mViewModel.business?.let { updateRating(it) }
        // The reviews scroll is skipped when disableAnchorToReview is true. The coupon scroll is
        // checked independently, so both can be requested in one call.
        if (!disableAnchorToReview && intent.getBooleanExtra("anchorToReview", false)) {
            scrollTo(binding?.reviewsFragmentContainer)
        }
        if (intent.getBooleanExtra("anchorToCoupon", false)) {
            scrollTo(binding?.couponsFragmentContainer)
        }
    }

    override fun onReviewAttributesCapsuleChanged() {
        // Asks the scroll view to lay out again, for example after a review attributes capsule
        // changes size.
        binding?.bppMainPageScrollView?.requestLayout()
    }

    private fun scrollTo(view: View?) {
        val b = binding ?: return
        if (view == null) return
        // Posted, so the scroll runs after the current message and reads view.top then.
        b.bppMainPageScrollView.post { b.bppMainPageScrollView.smoothScrollTo(0, view.top) }
    }

    /**
     * Code 1: the directions from the device to the business are in the view model.
     */
    override fun onDownloadSuccessful(tab_id: Int) {
        if (tab_id != 1) return
        // The view updates run on the UI thread, whichever thread reports the download.
        runOnUiThread {
            val directions = mViewModel.directionsData ?: return@runOnUiThread
            val gasDetails = supportFragmentManager.findFragmentByTag(TAG_DETAILS)
            // On the gas page the details fragment draws the directions itself. On the business
            // page they go into the address line.
            if (gasDetails is BPPGasDetailsFragment) {
                gasDetails.setupDirectionsContent()
            } else binding?.let {
                // With a drivingTime of 930 the text ends in "- 15 min", because the integer
                // division drops the remainder.
                it.bppAddressDistanceTime.text = String.format(Locale.US, "%s - %d min",
                    UIUtil.formatDistance(directions.distance), directions.drivingTime / 60)
                it.bppAddressDistanceTime.visibility = View.VISIBLE
            }
        }
    }

    override fun onClick(v: View) {
        // Clicks do nothing, and log nothing, until the view model holds a business.
        val business = mViewModel.business ?: return
        when (v.id) {
            R.id.bpp_call_button_layout, R.id.bpp_call_map -> {
                startActivity(AppUtil.getPhoneCallIntent(business.phone))
                // Besides dialling, the call is reported through the network calls and recorded as
                // a user action.
                mBgNetworkCalls.uploadCallTracking()
                Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionCalledBusiness, true, false)
            }
            R.id.bpp_directions_button_layout, R.id.bpp_directions_map -> {
                startActivity(if (business is GasStation) DirectionsIntent(this, business) else DirectionsIntent(this, business))
            }
            R.id.bpp_website_button_layout -> {
                val intent = WebViewIntent(this)
                intent.setTitle(business.name)
                intent.setUrl(business.externalUrl)
                startActivity(intent)
            }
            R.id.bpp_write_review_button_layout -> {
                // A business already reviewed by the current user opens the edit flow instead of a
                // new review.
                if (business.isReviewedByCurrentUser) BPPUtil.onClickEditReview(this) else BPPUtil.onClickWriteReview(this)
            }
            R.id.bpp_mybook_favorite -> onClickFavorite(business)
            R.id.bpp_hours_layout, R.id.bpp_hours_chevron -> {
                val container = binding!!.businessDetailsOpHoursContainer
                // Toggles the week's hours, and the chevron points up while they are shown.
                container.visibility = if (container.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                binding!!.bppHoursChevron.setImageResource(
                    if (container.visibility == View.VISIBLE) R.drawable.ic_bpp_hours_chevron_up else R.drawable.ic_bpp_hours_chevron_down)
            }
            R.id.bpp_suggest_an_edit -> {
                val intent = WebViewIntent(this)
                intent.setTitle(getString(R.string.suggest_an_edit))
                intent.setUrlInternal(true)
                // The host comes from the debug settings and is combined with the listing's ypId
                // in the update URL. The finish URL uses the same host.
                intent.setUrl(String.format(getString(R.string.update_business_url),
                    Data.debugSettings().updateBusinessHost().get(), business.impression.ypId))
                intent.setFinishUrl(String.format(getString(R.string.update_business_complete_url),
                    Data.debugSettings().updateBusinessHost().get()))
                startActivity(intent)
            }
            // Re-running the review setup shortens the body again.
            R.id.bpp_featured_review_body_show_less -> setupFeaturedReview(business)
            R.id.bpp_back -> onBackPressed()
        }
        // Every handled or unhandled id is logged, with the business.
        BPPLogging.logClick(this, v.id, business)
    }

    /**
     * Saving goes through the details fragment, which reports back through
     * showHideMyBookViewOnMap. A saved business is also added to the contacts when that setting
     * is on and the permission is granted.
     */
    private fun onClickFavorite(business: Business) {
        // The saved state is read before the details fragment toggles it.
        val wasInMyBook = business.inMyBook
        getDetailsFragment()?.onClickAddToMyBook()
        // Contacts and the user action are touched only when adding, never when removing.
        if (!wasInMyBook) {
            if (Data.userSettings().saveToMyBook().get() && !TextUtils.isEmpty(business.phone)
                && AndroidPermissionManager.isContactPermissionEnabled(this)) {
                BPPUtil.addToContacts(this, business)
            }
            Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionAddedBusinessToMyBook, true, false)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_item_primary && mViewModel.business != null) {
            // mapExpanded is true exactly when the bottom sheet is collapsed.
            val mapExpanded = mBottomSheetBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED
            BPPShareOptionsFragment.newInstance(mapExpanded).show(supportFragmentManager, TAG_SHARE)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Results of the screens the fragments start on this activity: 0 reviews, 5 notes, 6 photo
     * detail, 7 and 3 photo picker, 8 gallery. Each one reloads the part it changed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Notes are refreshed whatever the result code.
            5 -> getDetailsFragment()?.refreshNotes()
            // The photo codes reload only on RESULT_OK, and every carousel fragment present is
            // told.
            3, 6, 7, 8 -> if (resultCode == RESULT_OK) {
                supportFragmentManager.fragments.filterIsInstance<PhotoGalleryCarouselFragment>().forEach { it.contentChanged() }
            }
        }
    }

    override fun onBackPressed() {
        // A review being written is confirmed before leaving.
        if (mReviewDraftChanged) {
            BPPUtil.showReviewCancelDialog(this)
        } else {
            super.onBackPressed()
        }
    }

    fun logBackButtonClick() {
        // Logs under the back button's id. Nothing is logged while no business is loaded.
        mViewModel.business?.let { BPPLogging.logClick(this, R.id.bpp_back, it) }
    }

    /**
     * The MapView forwards below run after super in resume and low memory, and before super in
     * pause and destroy.
     */
    override fun onResume() {
        super.onResume()
        mMapView?.onResume()
    }

    override fun onPause() {
        mMapView?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        mMapView?.onDestroy()
        super.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMapView?.onLowMemory()
    }

    /**
     * The "more" link at the end of a shortened text: shows the whole text and the show-less
     * link under it.
     */
    inner class BPPClickableSpan(private val fullText: String, private val context: Context) : ClickableSpan() {
        override fun onClick(widget: View) {
            // The widget is the TextView holding the span, so the full text replaces the shortened
            // text with its link.
            val tv = widget as TextView
            tv.text = fullText
            binding?.bppFeaturedReviewBodyShowLess?.visibility = View.VISIBLE
            // The current business is logged, which may be null.
            BPPLogging.logFeaturedReviewMoreClick(context, mViewModel.business)
        }
    }

    companion object {
        /**
         * Tags used to find the details and reviews fragments again after they are added, and to
         * show the share options.
         */
        private const val TAG_DETAILS = "bpp_details"
        private const val TAG_REVIEWS = "bpp_reviews"
        private const val TAG_SHARE = "bpp_share_options"

        /**
         * Runs a Kotlin predicate for FunctionPredicate.
         */
        @JvmStatic
        fun invokeFunction(function: Function1<Any?, Boolean>, obj: Any?): Boolean = function.invoke(obj)
    }
}
