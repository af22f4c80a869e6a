/*
 * Shows up to three related businesses and a "view similar businesses" button beneath a business
 * page. On first creation, onCreate puts the view model's business into a bundle and force-starts
 * a background loader. The loader picks a network download from the business's also-clicked data,
 * paid flag, listing type and mappable flag. onLoadFinished then reads the search result from the
 * BPPViewModel shared by the activity's tab and fills the rows. After a restore, onViewCreated
 * fills the rows from that same view model without reloading. A click opens another business page
 * or a search results screen and finishes the current activity.
 */
package com.pelnonix.android.ypmobile.bpp

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.AsyncTaskLoader
import androidx.loader.content.Loader
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessSearchResult
import com.pelnonix.android.ypmobile.databinding.FragmentNearbyAdsenseBinding
import com.pelnonix.android.ypmobile.intent.BPPIntent
import com.pelnonix.android.ypmobile.intent.SRPIntent
import com.pelnonix.android.ypmobile.log.BPPLogging

/**
 * mBppViewModel and mBusiness are set only in onCreate and are dereferenced with !! everywhere
 * else, so every other member relies on onCreate having run first.
 */
class BPPNearByNAdBannerFragment : Fragment(), LoaderManager.LoaderCallbacks<Void?>, OnClickListener {
    private var mBppViewModel: BPPViewModel? = null
    private var mBusiness: Business? = null
    private lateinit var binding: FragmentNearbyAdsenseBinding

    /**
     * Returns without changing any view when the result or its list is null or empty. Otherwise it
     * fills one row for each available business, up to three. With two businesses, rows 1 and 2
     * are shown and row 3 keeps its layout state. The binding must already be inflated when this
     * runs.
     */
    private fun setupMoreLikeThisContent(searchResult: BusinessSearchResult?) {
        //now fill up the list
        if (searchResult != null && searchResult.businesses != null) {
            val businessList = searchResult.businesses
            if (businessList.size == 0) {
                return
            }

            //this is to indicate the difference between MIP footer and closed MIP footer
            if (mBusiness!!.closed != 0) {
                binding.bppPeopleAlsoViewedTitle.text = "You Might Also Like"
            } else {
                binding.bppPeopleAlsoViewedTitle.text = "People Also Viewed"
            }
            binding.bppPeopleAlsoViewedTitle.visibility = View.VISIBLE
            // the TripAdvisor tracking pixel is loaded at most once
            var loggingTripFlag = false
            // When the page's own business is rateable and has TripAdvisor reviews, the flag
            // starts true and no row loads the pixel. Otherwise the first row whose TripAdvisor
            // rating is above zero loads it and sets the flag, so later rows skip it. For example,
            // row ratings 0, 4.5 and 3 trigger only row 2.
            if (mBusiness!!.rateable && mBusiness!!.tripAdvisor != null && mBusiness!!.tripAdvisor.reviewCount > 0) {
                loggingTripFlag = true
            }
            //item 1
            var b = searchResult.businesses[0]
            binding.businessMipMorelikethisListitem1.setDataForMoreLikeThis(b)
            binding.businessMipMorelikethisListitem1.setOnClickListener(this)
            binding.businessMipMorelikethisListitem1.visibility = View.VISIBLE
            binding.businessMipMorelikethisListitem1.isLastItem()
            if (!loggingTripFlag && searchResult.businesses[0].tripAdvisor != null && searchResult.businesses[0].tripAdvisor.rating > 0) {
                BPPBgNetworkCalls(requireContext(), null).loadTripAdvisorTrackingPixel()
                loggingTripFlag = true
            }

            //item2
            if (searchResult.businesses.size > 1) {
                b = searchResult.businesses[1]
                binding.businessMipMorelikethisListitem2.setDataForMoreLikeThis(b)
                binding.businessMipMorelikethisListitem2.setOnClickListener(this)
                binding.businessMipMorelikethisListitem2.visibility = View.VISIBLE
                binding.businessMipMorelikethisListitem2.isLastItem()
                if (!loggingTripFlag && searchResult.businesses[1].tripAdvisor != null && searchResult.businesses[1].tripAdvisor.rating > 0) {
                    BPPBgNetworkCalls(requireContext(), null).loadTripAdvisorTrackingPixel()
                    loggingTripFlag = true
                }
            }

            //item3
            if (searchResult.businesses.size > 2) {
                binding.businessMipMorelikethisListitem3.isLastItem()
                b = searchResult.businesses[2]
                binding.businessMipMorelikethisListitem3.setDataForMoreLikeThis(b)
                binding.businessMipMorelikethisListitem3.setOnClickListener(this)
                binding.businessMipMorelikethisListitem3.visibility = View.VISIBLE
                binding.businessMipMorelikethisListitem3.isLastItem()
                if (!loggingTripFlag && searchResult.businesses[2].tripAdvisor != null && searchResult.businesses[2].tripAdvisor.rating > 0) {
                    BPPBgNetworkCalls(requireContext(), null).loadTripAdvisorTrackingPixel()
                }
            }

            //view more like this button
            if (mBusiness!!.displayCategories != null) {
                binding.businessMipBtnViewSimilarBusinesses.showBottomBoarderLine()
                binding.businessMipBtnViewSimilarBusinesses.setOnClickListener(this)
                binding.businessMipBtnViewSimilarBusinesses.setDrawableAndTitle(
                    R.drawable.ic_view_similar_businesses,
                    "View similar businesses"
                )
                binding.businessMipBtnViewSimilarBusinesses.visibility = View.VISIBLE
                binding.businessMipBtnViewSimilarBusinesses.setTextColor(resources.getColor(R.color.text_color_highlighted_blue, null))
            } else {
                binding.businessMipBtnViewSimilarBusinesses.visibility = View.GONE
            }
        }
    }

    /**
     * The search term for the new page stays the term passed to newInstance when the business has
     * no chainId; for a chain business it becomes that business's name. The host activity is
     * finished after the launch, so the new page takes its place in the back stack. The logging
     * call still receives this page's business as the source.
     */
    private fun startMoreLikeThisMIP(b: Business) {
        val intent = BPPIntent(context, BPPUtil.getBPPActivity())
        intent.setBusiness(b)
        //For franchise and franchisee need to keep the keywords
        intent.setSearchTerm(if (b.chainId == null) mSearchTerm else b.name, false)
        intent.removeSingleTop()
        startActivity(intent)
        requireActivity().finish()
        BPPLogging.logMoreLikeThis(context, b, mBusiness!!)
    }

    /**
     * Row ids map to list indices 0 to 2 of the view model's result, read at click time. Rows get
     * this listener only after they are filled, so the index a row uses exists in the list that
     * filled it.
     */
    override fun onClick(v: View) {
        val b: Business
        when (v.id) {
            R.id.business_mip_morelikethis_listitem1 -> {
                b = mBppViewModel!!.businessSearchResult!!.businesses[0]
                startMoreLikeThisMIP(b)
            }
            R.id.business_mip_morelikethis_listitem2 -> {
                b = mBppViewModel!!.businessSearchResult!!.businesses[1]
                startMoreLikeThisMIP(b)
            }
            R.id.business_mip_morelikethis_listitem3 -> {
                b = mBppViewModel!!.businessSearchResult!!.businesses[2]
                startMoreLikeThisMIP(b)
            }
            // Opens search results for this business's heading text with back enabled, logs the
            // click, then finishes the host activity.
            R.id.business_mip_btn_view_similar_businesses -> {
                val srpIntent = SRPIntent(requireContext())
                srpIntent.setSearchTerm(mBusiness!!.headingText)
                srpIntent.setBackEnabled(true)
                BPPLogging.logClick(context, v.id, mBusiness)
                srpIntent.flags = srpIntent.flags
                startActivity(srpIntent)
                (context as Activity?)!!.finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be a BPPActivity, or this cast throws. Its tabId selects which shared
        // BPPViewModel this fragment reads.
        val bppActivity = context as BPPActivity
        mBppViewModel = BPPViewModel.getInstance(bppActivity.tabId)
        mBusiness = mBppViewModel!!.business
        // The loader starts only on a fresh creation. After a restore, onViewCreated redraws from
        // the view model instead. forceLoad is needed because AsyncTaskLoader does not begin
        // loadInBackground by itself when initLoader creates it.
        if (savedInstanceState == null) {
            val args = Bundle()
            args.putParcelable("business", mBusiness)
            val loader = loaderManager.initLoader(1, args, this)
            loader.forceLoad()
        }
    }

    override fun onCreateLoader(i: Int, bundle: Bundle?): Loader<Void?> {
        // The bundle carries the business under the "business" key that the loader's init reads
        // back.
        return BusinessNearByFcLoader(context, bundle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflated without a parent. The lateinit binding must be set before
        // setupMoreLikeThisContent touches any view.
        binding = FragmentNearbyAdsenseBinding.inflate(layoutInflater)

        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * The Void result carries nothing. The rows come from the search result held by the view
     * model.
     */
    override fun onLoadFinished(loader: Loader<Void?>, aVoid: Void?) {
        val searchResult = mBppViewModel!!.businessSearchResult
        setupMoreLikeThisContent(searchResult)
    }

    override fun onLoaderReset(loader: Loader<Void?>) {

    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only on a restore, because in that case onCreate did not start the loader that would
        // otherwise call setupMoreLikeThisContent.
        if (savedInstanceState != null) {
            val searchResult = mBppViewModel!!.businessSearchResult
            setupMoreLikeThisContent(searchResult)
        }
    }

    /**
     * Produces no value, so its work is only the downloads and logging calls. The context must be
     * non-null, or the !! in the superclass call throws.
     */
    private class BusinessNearByFcLoader(context: Context?, args: Bundle?) : AsyncTaskLoader<Void?>(context!!) {
        private var mBusiness: Business? = null
        private val mContext = context

        init {
            if (args != null) {
                mBusiness = args.getParcelable("business")
            }
        }

        /**
         * Chooses one of two downloads. When also-clicked data exists and the business is not
         * paid, it downloads the also-clicked businesses and logs with true. Otherwise, a "free"
         * listing type (case-insensitive) that is also mappable gets the nearby download and logs
         * with false. Any other case does nothing, and the method always returns null.
         */
        override fun loadInBackground(): Void? {
            // make network call to download the related businesses
            if (mBusiness != null) {
                // if there is alsoclick data, download all the alsoclicks and make a separate logging call to note also clicked more like this was sent.
                if (mBusiness!!.alsoClicked != null && !mBusiness!!.isPaid) {

                    val networkCalls = BPPNetworkCalls.getInstance()!!
                    networkCalls.downloadAlsoClicked(mContext, mBusiness!!.alsoClicked)
                    // The context is cast to BPPActivity to find the tab's view model, whose
                    // search result is passed to the logging call.
                    BPPLogging.logAlsoClickedMoreLikeThis(context, BPPViewModel.getInstance((mContext as BPPActivity).tabId).businessSearchResult, true)
                } else if (mBusiness!!.listingType != null && mBusiness!!.listingType.compareTo("free", ignoreCase = true) == 0) {
                    // then we do the conventional "more like this" logging call to nearby
                    if (mBusiness!!.mappable) {
                        val networkCalls = BPPNetworkCalls.getInstance()!!
                        networkCalls.downloadNearBy(mContext, mBusiness)
                        BPPLogging.logAlsoClickedMoreLikeThis(context, BPPViewModel.getInstance((mContext as BPPActivity).tabId).businessSearchResult, false)
                    }
                }
            }
            return null
        }
    }

    companion object {
        /**
         * Held in the companion, so one value is shared by all instances. Each newInstance call
         * overwrites it, and startMoreLikeThisMIP reads whichever term was stored last.
         */
        private var mSearchTerm: String? = null
        fun newInstance(searchTerm: String?): BPPNearByNAdBannerFragment {
            val bppNearByFragment = BPPNearByNAdBannerFragment()
            mSearchTerm = searchTerm
            return bppNearByFragment
        }
    }
}
