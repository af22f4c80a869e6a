/*
 * Shows a paged coupon list for a search term near the session location, loading further pages as
 * the user scrolls to the end. onCreateView reads the arguments, wires the RecyclerView and
 * adapter, and starts numbered jobs through execBG; runTask dispatches them, and results come back
 * through execUI as job 2. For the "All" term, featured coupons are fetched by job 3 into shared
 * fields, and job 4 polls those fields so the first page can be shown together with them.
 * mProgressBarShowing marks a pending next-page load and decides both whether scrolling may
 * request more and how a result is merged. Impressions are logged when the page becomes visible,
 * or deferred through mSendWhenDataDownloaded until coupons exist.
 */
package com.pelnonix.android.ypmobile.fragments

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.coupon.CouponSRPActivity
import com.pelnonix.android.ypmobile.coupon.CouponsListAdapter
import com.pelnonix.android.ypmobile.data.BusinessCoupon
import com.pelnonix.android.ypmobile.data.CouponFeaturesGroup
import com.pelnonix.android.ypmobile.data.CouponsSearchResult
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.ListProgressBar
import com.pelnonix.android.ypmobile.databinding.FragmentCouponsBinding
import com.pelnonix.android.ypmobile.intent.CouponSearchIntent
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.task.CouponFeaturesDealsTask
import com.pelnonix.android.ypmobile.task.CouponsSearchTask
import com.pelnonix.android.ypmobile.util.ImageLoadingUtil

import java.net.UnknownHostException

/**
 * This fragment displays coupons.
 */
class CouponFragment : YPFragment(), View.OnClickListener {
    /**
     * Set in onCreate to the hosting activity; onClick casts it to specific activity types.
     */
    private var mContext: Context? = null
    private var mSearchTerm: String? = null
    private var mIsCategorySearch: Boolean = false
    private var mCouponListAdapter: CouponsListAdapter? = null
    /**
     * Holds a first "All" page only while job 4 waits for the featured coupons.
     */
    private var mCouponsSearchResult: CouponsSearchResult? = null
    /**
     * Filled by job 3 and cleared once added to the adapter, so later pages do not add the deals
     * again.
     */
    private var mFeaturedCoupons: CouponFeaturesGroup? = null
    /**
     * Set to "misc" when the featured download fails, which lets the wait loop stop without
     * featured coupons.
     */
    private var mFeaturedCouponsErrMsg: String? = null
    /**
     * True from the moment the bottom spinner row is requested until the next page is merged; it
     * blocks further scroll-triggered loads.
     */
    private var mProgressBarShowing: Boolean = false
    private var mSendWhenDataDownloaded: Boolean = false
    /**
     * Total reported by the last result; scrolling stops requesting pages once the list reaches
     * it.
     */
    private var mTotalAvailable: Int = 0
    private lateinit var binding: FragmentCouponsBinding
    private var m_ypRequestId: String? = null

    /**
     * Retry from the error view reruns the page download.
     */
    private val networkErrorListener = View.OnClickListener { execBG(1) }


    private fun downloadCouponsSerp() {
        val appSession = Data.appSession()
        val location = appSession.location
        val searchTerm = mSearchTerm
        // Without a location or term nothing is downloaded and no result is delivered.
        if (null != location && null != searchTerm) {
            val task = CouponsSearchTask(mContext)
            task.setRequestId(m_ypRequestId)
            task.setSearchTerm(searchTerm, mIsCategorySearch)
            if (!mIsCategorySearch) Data.srpSession().setCouponsNonCategoryLastSearchTerm(searchTerm)
            task.setLatitude(location.latitude)
            task.setLongitude(location.longitude)
            // The offset is the number of coupons already loaded, so each call fetches the next
            // page; after two phone pages the offset is 20.
            task.setOffset(mCouponListAdapter!!.couponListSize)
            val numberOfCoupons = if (isTabletDevice) 20 else 10
            task.setLimit(numberOfCoupons)

            var couponsSearchResult: CouponsSearchResult? = null
            var msg: String? = null
            try {
                couponsSearchResult = task.execute()
            } catch (e: UnknownHostException) {
                msg = "network"
            } catch (e: Exception) {
                msg = "misc"
                e.printStackTrace()
            }

            if (searchTerm == "All") {
                // The first "All" page arriving before the featured coupons, with no error, is
                // parked and job 4 waits; otherwise it is shown at once with whatever featured
                // coupons are present.
                if (mFeaturedCoupons == null && msg == null && !mProgressBarShowing) {
                    mCouponsSearchResult = couponsSearchResult
                    this.execBG(4)
                } else {
                    this.execUI(2, couponsSearchResult, mFeaturedCoupons, msg)
                }
            } else {
                // Other search terms never carry featured coupons.
                this.execUI(2, couponsSearchResult, null, msg)
            }
        }
    }

    /**
     * Download the featured coupons.
     */
    private fun downloadFeaturedCoupons() {
        val task = CouponFeaturesDealsTask(mContext)
        task.setRequestId(m_ypRequestId)
        // The location is only set when the session has one.
        Data.appSession().location
                ?.let {
                    task.setLocation(it)
                }

        // Cleared before each attempt so an earlier failure cannot end a new wait.
        mFeaturedCouponsErrMsg = null
        try {
            mFeaturedCoupons = task.execute()
        } catch (e: Exception) {
            mFeaturedCouponsErrMsg = "misc"
            mFeaturedCoupons = null
            e.printStackTrace()
        }
    }

    /**
     * Handle scrolling. Check if we need to load any data and push the loading spinner if needed
     *
     * @param recyclerView UI list View
     */
    private fun handleScroll(recyclerView: RecyclerView) {
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager?

        val totalItemCount = layoutManager!!.itemCount
        val lastVisible = layoutManager.findLastVisibleItemPosition()

        if (!mProgressBarShowing && totalItemCount != 0) {
            // Triggers when the last row is visible and more exist; with 10 rows, last visible
            // index 9 and 35 available, 10 <= 10 and 10 < 35, so a page loads.
            if (totalItemCount <= lastVisible + 1 && totalItemCount < mTotalAvailable) {

                // The spinner row is added in a posted runnable so the adapter is not changed
                // inside the scroll callback.
                recyclerView.post {
                    mCouponListAdapter!!.addProgressView(ListProgressBar())
                    mCouponListAdapter!!.notifyItemInserted(mCouponListAdapter!!.itemCount - 1)
                }
                // Set immediately, not in the posted block, so scroll events in between cannot
                // start a second load.
                mProgressBarShowing = true
                execBG(1)
            }
        }
    }

    private val isTabletDevice: Boolean
        get() {
            val screenLayout = context!!.resources.configuration.screenLayout
            // Large and extra-large layouts count as tablets and get 20 coupons per page instead
            // of 10.
            val screenSize = screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK

            return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE
        }

    private fun loggingTabClickImpression(coupons: Array<out BusinessCoupon?>) {
        val b = Bundle()
        // The coupons go to the impression log under the "coupons" key.
        b.putParcelableArray("coupons", coupons)
        Log.ypcstImpression(mContext, b)
    }

    private fun onCouponsDownloaded(vararg params: Any?) {
        ImageLoadingUtil.instance.clearGlideImage(mContext, binding.viewProgressBar.bookProgressView)

        binding.viewProgressBar.loadingProgressbar.visibility = View.GONE

        // Arguments arrive in the order result, featured group, error string, as passed to
        // execUI(2, ...).
        val couponsSearchResult = params[0] as CouponsSearchResult?
        val featuredCoupons = params[1] as CouponFeaturesGroup?
        val errMsg = params[2] as String?

        if (errMsg != null) { // network error
            // Both error kinds show the retry view; the method returns before any list change.
            if (errMsg == "network" || errMsg == "misc") {
                showNetworkError()
            }
            return
        }

        // A missing result or a null coupon list shows the no-results view.
        if (null == couponsSearchResult || null == couponsSearchResult.coupons) {
            showNoResultMessage()
            return
        }

        val syndicationExtra = couponsSearchResult.syndicationExtra
        mTotalAvailable = syndicationExtra!!.totalAvailable

        val originalSize: Int
        if (this.mProgressBarShowing) {
            this.mProgressBarShowing = false

            // For a later page the spinner row is removed first; with 10 coupons plus the spinner
            // the count drops to 11 - 1 = 10, and item 10 is reported removed.
            mCouponListAdapter!!.removeProgressView()

            originalSize = mCouponListAdapter!!.itemCount
            mCouponListAdapter!!.notifyItemRemoved(originalSize)
        } else {
            // The first page gets a full refresh and sends any impression deferred by
            // logImpression.
            originalSize = 0
            if (mSendWhenDataDownloaded) {
                loggingTabClickImpression(couponsSearchResult.coupons!!.toTypedArray())
                mSendWhenDataDownloaded = false
            }
        }

        mCouponListAdapter!!.setCouponList(couponsSearchResult.coupons)
        Data.srpSession().setCouponsSearchResult(mSearchTerm, mIsCategorySearch, couponsSearchResult)

        // Featured deals are added only when the group has coupons, then cleared so they are added
        // once.
        if (null != featuredCoupons && featuredCoupons.coupons != null && featuredCoupons.coupons!!.isNotEmpty()) {
            mCouponListAdapter!!.addDealsList(featuredCoupons)
            mFeaturedCoupons = null
        }

        if (originalSize == 0) {
            mCouponListAdapter!!.notifyDataSetChanged()
        } else {
            // Later pages report only the new rows; going from 10 to 20 items inserts 10 items at
            // position 10.
            val newSize = mCouponListAdapter!!.itemCount - originalSize
            mCouponListAdapter!!.notifyItemRangeInserted(originalSize, newSize)
        }
    }

    private fun showNetworkError() {
        binding.couponErrorStateView.visibility = View.VISIBLE
        binding.couponErrorStateView.showSrpNetworkErrorView(null, networkErrorListener)
    }

    /**
     * The no-results view names the term and routes its buttons to onClick.
     */
    private fun showNoResultMessage() {
        binding.couponErrorStateView.visibility = View.VISIBLE
        binding.couponErrorStateView.showCouponNoResultView(mSearchTerm)
        binding.couponErrorStateView.setClickListeners(this)
    }

    /**
     * Checks every 100 ms for up to 500 ms; once featured coupons or their error appear, both
     * results go to the UI with no error, so coupons still show if the featured download failed.
     */
    private fun waitForDownloadToFinish() {
        try {
            val limit = System.currentTimeMillis() + 500
            while (System.currentTimeMillis() < limit) {
                Thread.sleep(100)

                val list = mFeaturedCoupons
                if (list != null || mFeaturedCouponsErrMsg != null) {
                    this.execUI(2, mCouponsSearchResult, list, null)
                    return
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // On timeout the job schedules itself again, so waiting continues until job 3 ends.
        execBG(4)
    }

    fun logImpression() {
        val adapter = mCouponListAdapter
        // Called before the view exists, the impression is deferred to the first downloaded page.
        if (adapter == null) {
            mSendWhenDataDownloaded = true
            return
        }

        val coupons = adapter.couponList
        mSendWhenDataDownloaded = false

        if (coupons.size > 0) {
            val eventsArray = mCouponListAdapter!!.addCouponDealsToList(coupons)
            loggingTabClickImpression(eventsArray)
        } else {
            // An empty list also defers the impression until coupons arrive.
            mSendWhenDataDownloaded = true
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Opens the coupon search screen with the "loc" flag set; the other button switches
            // the host activity to the all-category search.
            R.id.add_business_change_coupon_search_location -> {
                val i = CouponSearchIntent(mContext)
                i.putExtra("loc", true)
                (mContext as YPContainerActivity).startActivity(i)
            }

            R.id.add_business_title_find_coupons_near_you -> (mContext as CouponSRPActivity).changeToAllCategory()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = activity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Get arguments and initialize
        mSearchTerm = requireArguments().getString("searchTerm")
        // Values come from the fragment arguments under "searchTerm", "isCategoryTerm" and
        // "bizRequestId".
        mIsCategorySearch = arguments!!.getBoolean("isCategoryTerm")
        m_ypRequestId = arguments!!.getString("bizRequestId")

        binding = FragmentCouponsBinding.inflate(layoutInflater)

        binding.couponSrpListResult.layoutManager = LinearLayoutManager(mContext)
        binding.couponSrpListResult.setHasFixedSize(true)

        mCouponListAdapter = CouponsListAdapter(mContext, mSearchTerm, mIsCategorySearch)
        binding.couponSrpListResult.adapter = mCouponListAdapter

        binding.couponSrpListResult.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                handleScroll(recyclerView)
            }
        })

        // Without a session location nothing loads and the loading view stays hidden.
        if (Data.appSession().location != null) {
            // The featured coupons are downloaded alongside the list for the "All" term
            if (mSearchTerm == "All") {
                // Job 3 is started before the first page so the featured coupons are often ready
                // when it returns.
                execBG(3)
            }

            binding.viewProgressBar.loadingProgressbar.visibility = View.VISIBLE

            // The animated book GIF plays until onCouponsDownloaded clears it.
            Glide.with(mContext!!)
                    .asGif()
                    .load(R.raw.book_progress)
                    .into(binding.viewProgressBar.bookProgressView)
            execBG(1)
        }

        return binding.root
    }

    // 1: download a page of coupons, 2: show the downloaded coupons,
    // 3: download the featured coupons, 4: wait for the featured coupons
    override fun runTask(type: Int, vararg params: Any?) {
        when (type) {
            1 -> downloadCouponsSerp()
            2 -> onCouponsDownloaded(*params)
            3 -> downloadFeaturedCoupons()
            4 -> waitForDownloadToFinish()
        }
    }

    // Called when page visibile to user and when fragment moved to the background
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)

        // Only becoming visible logs an impression; hiding does nothing extra.
        if (menuVisible) {
            logImpression()
        }
    }

    companion object {
    }
}
