/*
 * Shows a business's detail card in a fragment hosted by BPPActivity, reading the business from
 * the BPPViewModel chosen by the activity's tab id and turning its features into action buttons
 * that open web, menu, showtimes, notes or more-info screens. On first creation, or when the view
 * model has no business, onCreate starts BusinessDetailsLoader, which may download details in the
 * background and then returns what the view model holds. onLoadFinished binds the card from the
 * view model and destroys the loader. Later results from BPPBgNetworkCalls come back as status
 * codes through onDownloadSuccessful and run on the UI thread. The host must be a BPPActivity that
 * implements OnDetailFragmentListener.
 */
package com.pelnonix.android.ypmobile.bpp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.AsyncTaskLoader
import androidx.loader.content.Loader

import com.pelnonix.android.libhelper.firebaseanalytics.FirebaseAnalyticsHelper
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.YPUserAction
import com.pelnonix.android.ypmobile.databinding.FragmentBusinessDetailsBinding
import com.pelnonix.android.ypmobile.intent.BPPMoreInfoIntent
import com.pelnonix.android.ypmobile.intent.MenuIntent
import com.pelnonix.android.ypmobile.intent.NotesIntent
import com.pelnonix.android.ypmobile.intent.ShowtimesIntent
import com.pelnonix.android.ypmobile.intent.WebViewIntent
import com.pelnonix.android.ypmobile.log.BPPLogging
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.util.LogUtil
import com.pelnonix.android.ypmobile.util.ToastUtil
import com.pelnonix.android.ypmobile.util.UIUtil

/**
 * One instance is at once the loader callbacks, the click listener for every card button, and the
 * download listener handed to BPPBgNetworkCalls, so all three flows end in the methods below.
 */
class BPPDetailsFragment : Fragment(), LoaderManager.LoaderCallbacks<Business?>, View.OnClickListener,
    BPPDownloadListener {
    /**
     * Set in onAttach and never cleared here; onClickAddToMyBook passes it to the analytics helper
     * with !!.
     */
    private var mContext: Context? = null
    /**
     * Set in onAttach by casting the activity; every call site uses ?. so a null callback silently
     * skips the map and download notifications.
     */
    private var mCallback: OnDetailFragmentListener? = null
    /**
     * Assigned in onCreateView; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentBusinessDetailsBinding
    /**
     * Fetched per tab id in onCreate; BusinessDetailsLoader reads and clears the same instance
     * through BPPViewModel.getInstance with the same tab id, so both sides see one business.
     */
    private var mBppViewModel: BPPViewModel? = null

    // BG callback
    override fun onDownloadSuccessful(status: Int) {
        // After detach there is no activity, and requireActivity would throw, so late background
        // results are dropped.
        if (activity == null) return

        // Called from background work, so the switch runs on the UI thread before any view or
        // toast is touched.
        requireActivity().runOnUiThread {
            // Status 5 runs the add handler, 6 the remove handler, 7 the notes check and 8 the map
            // zoom; any other value does nothing.
            when (status) {
                5 -> {
                    handleMyBookAdd()
                }
                6 -> {
                    handleMyBookRemoved()
                }
                7 -> {
                    // Status 7 needs a business in the view model, or the !! throws on the UI
                    // thread.
                    val business = mBppViewModel!!.business
                    checkAndShowNotes(business!!)
                }
                8 -> zoomMapToServingLocation()
            }
        }
    }

    override fun onClick(v: View) {
        // Read once per click; most branches below dereference it with !!, so a click before a
        // business is loaded throws.
        val business = mBppViewModel!!.business
        val id = v.id

        when (id) {
            // Menu, products and services share one destination; setUpBusinessCardDetails shows at
            // most one of them, chosen by menuCategory.
            R.id.bpp_view_menu, R.id.bpp_view_products, R.id.bpp_view_services -> {
                startActivity(MenuIntent(context).also {
                    it.setBusiness(business)
                })
            }

            R.id.bpp_book_a_table -> {
                val intent = WebViewIntent(requireContext())
                intent.setTitle(getString(R.string.book_table_one_line))
                // The ?. chain gives a null URL when features or actions is null.
                intent.setUrl(business!!.features?.actions?.reservationURL)
                startActivity(intent)
                //Track Book a table user action
                Data.ypUserAction()
                    .addUserAction(
                        YPUserAction.ACTION_ID.YPUserActionBookedTable,
                        true,
                        false
                    )
            }

            R.id.bpp_order_online -> {
                val intentOrderOnline = WebViewIntent(requireContext())
                intentOrderOnline.setTitle(getString(R.string.order_online_one_line))
                intentOrderOnline.setUrl(business!!.features?.actions?.orderOnlineURL)
                startActivity(intentOrderOnline)
            }

            R.id.bpp_book_appointment -> {
                val intentBookApp = WebViewIntent(requireContext())
                intentBookApp.setTitle(getString(R.string.book_appointment_one_line))
                intentBookApp.setUrl(business!!.features?.actions?.schedulingURL)
                startActivity(intentBookApp)
            }

            R.id.bpp_show_times -> {
                val showtimesIntent = ShowtimesIntent(requireContext()).also {
                    it.setBusiness(business!!)
                    // Ticketing is true only when features is non-null and its actions flag is
                    // set; actions is assumed non-null whenever features is.
                    it.setTicketingEnabled(
                        business.features != null && business.features!!.actions!!.isMovieTicketing
                    )
                }
                startActivity(showtimesIntent)
            }

            R.id.bpp_cta_action_layout -> {
                // The tag holds the chosen CTA's URL, set in setUpBusinessCardDetails when that
                // layout was shown.
                val url = v.tag as String
                startActivity(WebViewIntent(requireContext()).also {
                    it.setUrl(url)
                    it.setTitle(business!!.name)
                })
            }

            R.id.bpp_custom_link -> {
                val linkIntent = WebViewIntent(requireContext())
                linkIntent.setUrl(business!!.customLink)
                linkIntent.setTitle(business.name)
                startActivity(linkIntent)
            }

            R.id.bpp_yext -> {
                val intentWebView = WebViewIntent(requireContext()).also {
                    it.setTitle(business!!.name)
                    it.setUrl(business.yextUrl)
                }
                startActivity(intentWebView)
            }

            R.id.bpp_notes -> {
                val notesIntent = NotesIntent(context).also {
                    it.setBusiness(business)
                    // hasNote tells the notes screen whether a note exists, separately from the
                    // notes list checked next.
                    it.setHasExisting(business!!.hasNote)
                }
                // Only the first note is opened for editing; an empty or null list opens the
                // screen without one.
                if (business!!.notes != null && business.notes.isNotEmpty()) {
                    notesIntent.setEditing(business.notes[0])
                    notesIntent.setEditNote(true)
                }
                // Started through the activity, so the result with request code 5 is delivered to
                // the activity's onActivityResult, not to this fragment's.
                requireActivity().startActivityForResult(notesIntent, 5)
            }

            R.id.bpp_more_info -> {
                val intent = BPPMoreInfoIntent(context).also { intent ->
                    intent.setBusiness(business)
                }
                startActivity(intent)
            }

            // Tapping the address only asks the activity to expand its map; no screen is started
            // here.
            R.id.bpp_address_layout -> mCallback?.showMapInExpandState()
        }
        // Runs after the switch for every click, including ids the switch does not handle.
        BPPLogging.logClick(context, id, business)
    }

    /**
     * Created in onCreate with this fragment as listener, so its results come back through
     * onDownloadSuccessful.
     */
    private var mBgNetworkCalls: BPPBgNetworkCalls? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only forwards to the superclass; this fragment keeps no result handling of its own.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            // A null activity casts to a null callback; an activity of the wrong type throws
            // ClassCastException, which is rethrown with a readable message.
            mCallback = activity as OnDetailFragmentListener?
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement OnDetailFragmentListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBgNetworkCalls = BPPBgNetworkCalls(requireContext(), this)
        // The context must be a BPPActivity, or this cast throws; its tab id picks the shared view
        // model.
        val act = context as BPPActivity?
        mBppViewModel = BPPViewModel.getInstance((act)!!.tabId)
        // The first creation starts a download, as does a recreation whose view model holds no
        // business yet. Otherwise onViewCreated rebinds from the view model for the same tab id.
        if (savedInstanceState == null || mBppViewModel!!.business == null) {
            // Copies the four fragment arguments under the same keys that BusinessDetailsLoader's
            // init reads.
            val bundle = Bundle()
            bundle.putString(ARGS_LISTING_ID, requireArguments().getString(ARGS_LISTING_ID))
            bundle.putBoolean(
                ARGS_DOWNLOAD_REQUIRED,
                requireArguments().getBoolean(ARGS_DOWNLOAD_REQUIRED)
            )
            bundle.putString(
                ARGS_YP_ID,
                requireArguments().getString(ARGS_YP_ID)
            )
            bundle.putString(
                ARGS_LISTING_TYPE,
                requireArguments().getString(ARGS_LISTING_TYPE)
            )
            // initLoader returns the loader already registered under this id if there is one, and
            // forceLoad then starts a fresh background load either way.
            val loader = loaderManager.initLoader(
                BUSINESS_DETAILS_LOADER_ID,
                bundle, this
            )
            loader.forceLoad()
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Business?> {
        // The arguments bundle built in onCreate is passed straight to the loader's constructor.
        return BusinessDetailsLoader(requireContext(), args)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflated through the fragment's own layoutInflater and not attached to the container;
        // the root is returned for the framework to attach.
        binding = FragmentBusinessDetailsBinding.inflate(layoutInflater)
        return binding.root
    }

    /**
     * The data argument is not used; the business is read from the view model, which the loader
     * fills.
     */
    override fun onLoadFinished(loader: Loader<Business?>, data: Business?) {
        // send a callback to the activity
        mCallback?.onDetailsDownloaded()

        // On a network error the card stays unbound and the loader stays registered.
        if (mBppViewModel!!.isNetworkError) return
        // A load started since the delivery clears the business until it has the new one; that
        // load delivers again.
        val business = mBppViewModel!!.business ?: return
        setUpBusinessCardDetails(business)
        // Destroying the loader after binding stops it from delivering the cached business again
        // when the fragment restarts.
        loaderManager.destroyLoader(BUSINESS_DETAILS_LOADER_ID)
    }

    override fun onLoaderReset(loader: Loader<Business?>) {
        // nothing
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only recreations bind here; on a first creation the binding comes from onLoadFinished
        // once the loader delivers.
        if (savedInstanceState != null) {
            val business = mBppViewModel!!.business
            business?.let { setUpBusinessCardDetails(it) }
        }
    }

    /**
     * Hides the notes button whatever business is passed, both when the card is bound and when
     * status 7 arrives.
     */
    private fun checkAndShowNotes(business: Business) {
        // Notes are always hidden on the business card
        binding.bppNotes.visibility = View.GONE
    }

    private fun handleMyBookAdd() {
        val business = mBppViewModel!!.business
        // The toast text is built from the business's collections; the !! needs a business in the
        // view model.
        val myBookformattedString = UIUtil.formatMybookAdded(business!!.collections)
        // Shown with 6000 as its duration argument, against 3500 for a removal.
        ToastUtil(requireActivity()).showCustomMessage(myBookformattedString.toString(), 6000)
        updateMyBookIconAndNotes(false)
        mCallback?.showHideMyBookViewOnMap(false)
    }

    private fun handleMyBookRemoved() {
        val business = mBppViewModel!!.business
        val myBookformattedString = UIUtil.formatMybookRemoved((business)!!)
        // When detached there is no context, so no toast is shown, but the callback below still
        // runs.
        context?.let { ToastUtil(it) }
            ?.showCustomMessage(myBookformattedString.toString(), 3500)
        // Passing false skips the notes download.
        updateMyBookIconAndNotes(false)
        mCallback?.showHideMyBookViewOnMap(false)
    }

    /**
     * Sends one removal click to two loggers, adms and ypcst, with prop8 naming where the removal
     * came from.
     */
    private fun logMyBookRemove(business: Business, prop8: String) {
        val adms = Bundle()
        // The same fixed code goes into prop6, eVar6 and the ypcst linkType.
        adms.putString("prop6", "1774")
        adms.putString("eVar6", "1774")
        adms.putString("prop8", prop8)
        adms.putString("eVar8", prop8)
        adms.putString("prop65", LogUtil.getCategoryCode(business))
        adms.putString(
            "events",
            "event57," + LogUtil.getClickEvents(business)
        )
        Log.admsClick(activity, adms)

        //YPCST
        val ypcst = Bundle()
        ypcst.putString("linkType", "1774")
        ypcst.putParcelable("business", business)
        Log.ypcstClick(activity, ypcst)
    }

    /**
     * Toggles membership: inMyBook decides whether to remove or add, and the result arrives later
     * as status 5 or 6 in onDownloadSuccessful.
     */
    fun onClickAddToMyBook() {
        val business = mBppViewModel!!.business
        try {
            if (business!!.inMyBook) {
                mBgNetworkCalls!!.removeFromMybook()
                // Logged right after the remove request is made, before its outcome is known.
                logMyBookRemove(
                    business,
                    "MIP_business_detail"
                )
            } else {
                mBgNetworkCalls!!.addToMyBook()
                val instance =
                    FirebaseAnalyticsHelper.getInstance(mContext!!)
                // The helper may return null, in which case no analytics event is sent.
                instance?.eventFavoriteBusiness(business)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Rebinds every card button from one business; each option sets its own visibility, so a call
     * with a different business updates the card in place.
     */
    private fun setUpBusinessCardDetails(business: Business) {
        val onClickListener = this

        // The whole details container is made visible only once a business is bound.
        binding.businessDetailsFragment.visibility = View.VISIBLE

        // Menu option
        if (business.hasMenu && business.closed == 0) {
            // Case-insensitive match, so a category of "Products" shows only the products button
            // and a category matching none of the three hides all three.
            if ("menu".equals(business.menuCategory, ignoreCase = true)) {
                binding.bppViewMenu.setDrawableAndTitle(
                    R.drawable.ic_bpp_view_menu,
                    "View Menu"
                )
                binding.bppViewMenu.setOnClickListener(onClickListener)
                binding.bppViewMenu.visibility = View.VISIBLE
            } else binding.bppViewMenu.visibility = View.GONE
            if ("products".equals(business.menuCategory, ignoreCase = true)) {
                binding.bppViewProducts.setDrawableAndTitle(
                    R.drawable.ic_bpp_view_services,
                    "View Products"
                )
                binding.bppViewProducts.setOnClickListener(onClickListener)
                binding.bppViewProducts.visibility = View.VISIBLE
            } else binding.bppViewProducts.visibility = View.GONE
            if ("services".equals(business.menuCategory, ignoreCase = true)) {
                binding.bppViewServices.setDrawableAndTitle(
                    R.drawable.ic_bpp_view_services,
                    "View Services"
                )
                binding.bppViewServices.setOnClickListener(onClickListener)
                binding.bppViewServices.visibility = View.VISIBLE
            } else binding.bppViewServices.visibility = View.GONE
        } else {
            binding.bppViewMenu.visibility = View.GONE
            binding.bppViewProducts.visibility = View.GONE
            binding.bppViewServices.visibility = View.GONE
        }

        // Reservation option
        if (business.features != null && business.features!!.actions!!.reservations) {
            binding.bppBookATable.setDrawableAndTitle(
                R.drawable.ic_bpp_book_a_table,
                "Book a Table"
            )
            binding.bppBookATable.setOnClickListener(onClickListener)
            binding.bppBookATable.visibility = View.VISIBLE
        } else {
            binding.bppBookATable.visibility = View.GONE
        }

        // Order Online option
        if (business.features != null && business.features!!.actions!!.orderOnline) {
            binding.bppOrderOnline.setDrawableAndTitle(
                R.drawable.ic_bpp_order_online,
                "Order Online"
            )
            binding.bppOrderOnline.setOnClickListener(onClickListener)
            binding.bppOrderOnline.visibility = View.VISIBLE
        } else {
            binding.bppOrderOnline.visibility = View.GONE
        }

        // Show Times option
        // ticketing
        if (business.features != null && business.features!!.actions!!
                .hasMovieTimes && business.features!!.actions!!.isMovieTicketing
        ) {
            // Ticketing wins over plain show times; both branches use the same icon and click
            // handler and differ only in title.
            binding.bppShowTimes.setDrawableAndTitle(
                R.drawable.ic_bpp_showtimes_tickets,
                "Showtimes & Tickets"
            )
            binding.bppShowTimes.setOnClickListener(onClickListener)
            binding.bppShowTimes.visibility = View.VISIBLE
        } // non ticketing ( no schedule / user link )
        else if (business.features != null && business.features!!.actions!!.hasMovieTimes) {
            binding.bppShowTimes.setDrawableAndTitle(
                R.drawable.ic_bpp_showtimes_tickets,
                "Show Times"
            )
            binding.bppShowTimes.setOnClickListener(onClickListener)
            binding.bppShowTimes.visibility = View.VISIBLE
        } else {
            binding.bppShowTimes.visibility = View.GONE
        }

        // Schedule appointment option
        if (business.features != null && business.features!!.actions!!.hasScheduling) {
            // The title comes from the same string resource used as the web view title in onClick.
            binding.bppBookAppointment.setDrawableAndTitle(
                R.drawable.ic_bpp_make_appointment,
                getString(R.string.book_appointment_one_line)
            )
            binding.bppBookAppointment.setOnClickListener(onClickListener)
            binding.bppBookAppointment.visibility = View.VISIBLE
        } else {
            binding.bppBookAppointment.visibility = View.GONE
        }

        // rich media CTA as of now
        val ctaList = business.features?.business_cta

        // Stays false unless a CTA of type "Mobile" is found, which hides the whole CTA layout
        // below.
        var showCta = false
        if (ctaList != null && ctaList.isNotEmpty()) {
            // The first entry whose ctaType is "Mobile" is used; indexOfFirst gives -1 when none
            // matches, and a null entry throws at the !!.
            val index = ctaList.indexOfFirst { it!!.ctaType == "Mobile" }
            if (index > -1) {
                binding.bppProfilePlusCtaLayout.visibility = View.VISIBLE
                binding.bppCtaDescription.text = ctaList[index]!!.description

                binding.bppCtaText.text = ctaList[index]!!.text
                // Integer arithmetic: a screen width of 1081 gives 1081 * 75 / 100 = 81075 / 100 =
                // 810.
                binding.bppCtaActionLayout.minimumWidth = (ViewUtil.getScreenWidth() * 75 / 100)
                binding.bppCtaActionLayout.setOnClickListener(onClickListener)
                // The URL stored here is read back as the tag when the layout is clicked.
                binding.bppCtaActionLayout.tag = ctaList[index]!!.url
                showCta = true
            }
        }

        // else part of profile plus cta description
        if (!showCta) {
            binding.bppProfilePlusCtaLayout.visibility = View.GONE
        }

        // Custom Link option
        if (business.customLabel != null && business.customLink != null) {
            binding.bppCustomLink.setDrawableAndTitle(
                R.drawable.ic_bpp_custom_link,
                business.customLabel
            )
            binding.bppCustomLink.setOnClickListener(onClickListener)
        } else {
            binding.bppCustomLink.visibility = View.GONE
        }

        // Notes option
        binding.bppNotes.setOnClickListener(onClickListener)
        checkAndShowNotes(business)

        // more info
        //Hide More Info button based on calling
        val isFromSnap = BPPUtil.showMoreInfoActionButton(context)
        // Whether the more-info button appears is decided from the context by BPPUtil, not from
        // the business.
        if (isFromSnap) {
            binding.bppMoreInfo.setDrawableAndTitle(
                R.drawable.ic_bpp_more_info,
                "More Info"
            )
            binding.bppMoreInfo.setOnClickListener(onClickListener)
        } else {
            binding.bppMoreInfo.visibility = View.GONE
        }
        // TextUtils.isEmpty treats null and "" alike, so either hides the button.
        if (!TextUtils.isEmpty(business.yextMessage)) {
            binding.bppYext.setDrawableAndTitle(
                R.drawable.ic_bpp_yext,
                business.yextMessage
            )
            // With a message but no URL the button is shown yet made non-clickable.
            if (!TextUtils.isEmpty(business.yextUrl)) {
                binding.bppYext.setOnClickListener(onClickListener)
            } else {
                binding.bppYext.isClickable = false
            }
            binding.bppYext.visibility = View.VISIBLE
            // Drawn only when the button is shown.
            binding.bppYext.showBottomBoarderLine()
        } else {
            binding.bppYext.visibility = View.GONE
        }

        val root: LinearLayout = binding.root
        // Margins are adjusted over the whole root after every visibility change above.
        ViewUtil.adjustTextViewMargins(root)
    }

    /**
     * [BPPActivity] subscribes to this callback to receive events from
     * the fragments on this activity.
     *
     */
    interface OnDetailFragmentListener {
        /**
         * The Boolean result is ignored by every call in this fragment.
         */
        fun showHideMyBookViewOnMap(show: Boolean): Boolean
        fun showMapInExpandState()
        fun onDetailsDownloaded()
        fun onMapZoomToServingLocation()
    }

    /**
     * Always downloads notes; the result comes back through onDownloadSuccessful.
     */
    fun refreshNotes() {
        mBgNetworkCalls!!.downloadNotes()
    }

    // downloads notes only when callNetwork is true
    fun updateMyBookIconAndNotes(callNetwork: Boolean) {
        // With false nothing happens, which is how both My Book handlers call it.
        if (callNetwork) mBgNetworkCalls!!.downloadNotes()
    }

    private fun zoomMapToServingLocation() {
        // Does nothing when no callback is attached.
        mCallback?.onMapZoomToServingLocation()
    }

    /**
     * Background loader for the business details; its own result is what the view model holds
     * after an optional download, so the fragment and loader agree through the view model rather
     * than through the delivered value.
     */
    private class BusinessDetailsLoader(context: Context?, args: Bundle?) :
        AsyncTaskLoader<Business?>(context!!) {
        /**
         * The four fields are filled only from the arguments bundle in init; without a bundle they
         * stay null and false.
         */
        private var mListingId: String? = null
        private var mYpId: String? = null
        private var mListingType: String? = null
        private val mContext: Context? = context
        private var mDownloadRequired = false
        override fun deliverResult(data: Business?) {
            // A reset loader drops results, and a stopped one keeps them from the callbacks by not
            // calling the superclass.
            if (isReset) {
                return
            }
            if (isStarted) {
                super.deliverResult(data)
            }
        }

        /**
         * When a download is required, the cached business is cleared first, on the thread that
         * asks for the load, so onStartLoading can't deliver it while the download runs.
         */
        override fun onForceLoad() {
            if (mDownloadRequired) {
                BPPViewModel.getInstance((mContext as BPPActivity?)!!.tabId).business = null
            }
            super.onForceLoad()
        }

        /**
         * What is returned is whatever the view model holds once downloadBusinessDetails returns,
         * which may be null.
         */
        override fun loadInBackground(): Business? {
            // Without a required download the loader only returns what the view model already
            // holds.
            if (mDownloadRequired) {
                BPPNetworkCalls.getInstance()
                    .downloadBusinessDetails(mContext!!, mYpId, mListingId, mListingType)
            }
            return if ((mContext as BPPActivity?) != null) {
                BPPViewModel.getInstance(
                    (mContext as BPPActivity?)!!.tabId
                ).business
            } else null
        }

        override fun onReset() {
            // Reset only cancels any running load; no cached data is held in the loader to
            // release.
            onStopLoading()
        }

        override fun onStartLoading() {
            // A business already in the view model is delivered at once on start, without a
            // background load.
            if (BPPViewModel.getInstance(
                    (mContext as BPPActivity).tabId
                ).business != null
            ) {
                deliverResult(
                    BPPViewModel.getInstance(
                        (mContext as BPPActivity).tabId
                    ).business
                )
            }
            // takeContentChanged is true only when onContentChanged was called, so a restart
            // re-fetches only after such a change.
            if (takeContentChanged()) {
                forceLoad()
            }
        }

        override fun onStopLoading() {
            // Stopping cancels the running background load, so a load started before a stop does
            // not deliver.
            cancelLoad()
        }

        /**
         * Ctor
         *
         */
        init {
            // These literal keys match the ARGS constants in the companion object; a missing key
            // leaves its field null or false.
            if (args != null) {
                mListingId = args.getString("listingId")
                mDownloadRequired = args.getBoolean("downloadRequired")
                mYpId = args.getString("ypId")
                mListingType = args.getString("listingType")
            }
        }
    }

    companion object {
        // fragment arguments
        private const val ARGS_LISTING_ID: String = "listingId"
        private const val ARGS_DOWNLOAD_REQUIRED: String = "downloadRequired"
        private const val ARGS_YP_ID: String = "ypId"
        private const val ARGS_LISTING_TYPE: String = "listingType"

        // loader ids
        private const val BUSINESS_DETAILS_LOADER_ID: Int = 1


        /**
         * Use this factory method to create a new instance of this fragment using the provided parameters.
         *
         * @param listingId       Business listing id.
         * @param downloadRequired Boolean value to determine if calling BG service to fetch latest business or not
         * @param ypId             yp id
         * @param listingType      listing type
         * @return A new instance of fragment BPPDetailsFragment.
         */
        fun newInstance(
            listingId: String?,
            downloadRequired: Boolean,
            ypId: String?,
            listingType: String?
        ): BPPDetailsFragment {
            // Arguments stored here survive recreation and are re-read in onCreate whenever a new
            // load is needed.
            val fragment = BPPDetailsFragment()
            val args = Bundle()
            args.putString(ARGS_LISTING_ID, listingId)
            args.putBoolean(ARGS_DOWNLOAD_REQUIRED, downloadRequired)
            args.putString(ARGS_YP_ID, ypId)
            args.putString(ARGS_LISTING_TYPE, listingType)
            fragment.setArguments(args)
            return fragment
        }
    }
}
