/*
 * Feeds a RecyclerView of search results held as DataBlob items. Each item's class picks a numeric
 * view type, onCreateViewHolder inflates the layout for that type and onBindViewHolder fills it. A
 * scroll listener set up in init watches for the end of the list and appends either a progress
 * row, asking the view model for the next page, or an add-business row once everything has been
 * downloaded. addSrpListItems later swaps that trailing row for the new page. A non-zero error
 * state shrinks the list to one error row, and a local broadcast receiver, registered by
 * setSrpListItems, updates a business's favorite state in place.
 */
package com.pelnonix.android.ypmobile.srp

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Parcelable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.libhelper.firebaseanalytics.FirebaseAnalyticsHelper
import com.pelnonix.android.libhelper.google.AndroidPermissionManager
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPBroadcast
import com.pelnonix.android.ypmobile.bpp.BPPUtil
import com.pelnonix.android.ypmobile.data.AdMPL
import com.pelnonix.android.ypmobile.data.AdPMP
import com.pelnonix.android.ypmobile.data.AdPPC
import com.pelnonix.android.ypmobile.data.AdSense
import com.pelnonix.android.ypmobile.data.AddBusiness
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessLegal
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.GasStation
import com.pelnonix.android.ypmobile.data.ListProgressBar
import com.pelnonix.android.ypmobile.gas.GasSrpFooter
import com.pelnonix.android.ypmobile.intent.AddBusinessIntent
import com.pelnonix.android.ypmobile.intent.SearchIntent
import com.pelnonix.android.ypmobile.log.SRPLogging
import com.pelnonix.android.ypmobile.view.AdSenseListItem
import com.pelnonix.android.ypmobile.view.AddBusinessListItem
import com.pelnonix.android.ypmobile.view.BusinessLegalItem
import com.pelnonix.android.ypmobile.view.GasStationListItem
import com.pelnonix.android.ypmobile.view.PMPListItem
import com.pelnonix.android.ypmobile.view.PPCListItem
import com.pelnonix.android.ypmobile.view.SRPBusinessSwipeListItem
import com.pelnonix.android.ypmobile.view.SRPErrorStatesView
import com.pelnonix.android.ypmobile.view.SRPGasAdSwipeListItem
import com.pelnonix.android.ypmobile.view.SwipeOptionsView

import java.util.ArrayList
import java.util.HashMap

/**
 * Implements both the click and swipe listener interfaces, so one instance handles error-view and
 * add-business clicks as well as swipe events from business and gas-ad rows. The constructor
 * arguments are only stored in init.
 */
class SRPListAdapter(activity: Activity, mRecyclerView: RecyclerView, mSrpViewModel: SRPViewModel, fragmentManager: FragmentManager) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener, SwipeOptionsView.OnSwipeListener {

    /**
     * Starts empty and is passed to business and gas-ad rows when they are bound; setActionType
     * does not notify, so only rows bound afterwards see a new value.
     */
    private var mActionType: String
    private val mSupportFragmentManager: FragmentManager
    /**
     * True from the moment the scroll listener posts a trailing row until addSrpListItems removes
     * it or setSrpListItems resets it; while true, further scroll events cannot trigger another
     * load.
     */
    private var reachListEnd: Boolean = false
    private var lastVisibleItem: Int = 0
    private var totalItemCount: Int = 0
    /**
     * With 20 rows the load triggers once the last visible position is 19 or more, since 20 <= 19
     * + 1, which means the final row is on screen.
     */
    private val visibleThreshold = 1
    /**
     * Set to the business whose row options were opened last. onContactPermissionGranted reads it
     * back.
     */
    private var mSelectedBusiness: Business? = null
    /**
     * Backing list whose indexes are the adapter positions while mErrorState is 0; it also holds
     * the trailing progress or add-business row appended while paging.
     */
    private val mSrpListItems: MutableList<DataBlob> = ArrayList()
    private val adSenseViewItemHashMap = HashMap<Any, Any>()
    private val mSrpViewModel: SRPViewModel
    private var mRecyclerView: RecyclerView
    private val activity: Activity
    /**
     * Gas stations at positions 6, 13, 20 and so on satisfy (position + 1) % 7 == 0 and get view
     * type 12.
     */
    private val AD_POSITION = 7
    /**
     * Zero means the normal list. Any other value makes getItemCount return 1, makes every
     * position type 10 and stops scroll paging; the values 1, 3 and 4 each pick an error view when
     * bound.
     */
    private var mErrorState = 0
    /**
     * One shared instance is appended as the loading row each time; addSrpListItems removes it by
     * position, not by identity.
     */
    private val mListProgressBar = ListProgressBar()
    /**
     * Registered and unregistered through LocalBroadcastManager by the register/unregister helpers
     * below.
     */
    private val mBroadcastReceiver: BusinessUpdateBroadcastReceiver

    init {
        mActionType = ""
        this.mRecyclerView = mRecyclerView
        this.activity = activity
        this.mSrpViewModel = mSrpViewModel
        mSupportFragmentManager = fragmentManager

        // Paging is wired only when a LinearLayoutManager is already set when the adapter is
        // built; any other layout manager gets no end-of-list loading.
        if (this.mRecyclerView.layoutManager is LinearLayoutManager) {
            {
                val linearLayoutManager = this.mRecyclerView.layoutManager as LinearLayoutManager
                this.mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        // Both counts are re-read on every scroll event, so they reflect rows
                        // inserted since the previous event.
                        totalItemCount = linearLayoutManager.itemCount
                        lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                        // The load fires only when no error is shown, the search is not a gas
                        // search, no trailing row is pending, the list is non-empty and its last
                        // row is visible.
                        if (mErrorState == 0 && !this@SRPListAdapter.mSrpViewModel.mSearchParameters.isGasSrp() && !reachListEnd && totalItemCount != 0 && totalItemCount <= lastVisibleItem + visibleThreshold) {
                                val postLoadAction: Runnable
                            // mSyndicationExtra must be non-null here or the !! throws. Equal
                            // downloaded and available counts mean there is no further page to
                            // request.
                            if (this@SRPListAdapter.mSrpViewModel.mSyndicationExtra!!.totalDownloaded == this@SRPListAdapter.mSrpViewModel.mSyndicationExtra!!.totalAvailable) {
                                // Example: 37 of 37 downloaded on a normal search appends the
                                // add-business row; 40 of 40, or any top-rated search, returns
                                // instead.
                                if (!(this@SRPListAdapter.mSrpViewModel.mSearchParameters.isTopRatedSrp || this@SRPListAdapter.mSrpViewModel.mSyndicationExtra!!.totalDownloaded % 40 == 0)) {
                                    postLoadAction = Runnable() {
                                        mSrpListItems.add(AddBusiness())
                                        notifyItemInserted(mSrpListItems.size - 1)
                                    }
                                } else {
                                    // Leaves reachListEnd false, so the same checks run again on
                                    // the next scroll event.
                                    return
                                }
                            } else {
                                // The page is asked for once the progress row is in, since
                                // addSrpListItems removes the last row for it.
                                postLoadAction = Runnable() {
                                    mSrpListItems.add(mListProgressBar)
                                    notifyItemInserted(mSrpListItems.size - 1)
                                    // The first false is passed where onClick's retry passes the
                                    // downloadAds flag, and the second where it passes true.
                                    this@SRPListAdapter.mSrpViewModel.downloadSrpData(false, false)
                                }
                            }
                            // Posting defers the insert until after this scroll callback, where
                            // RecyclerView does not allow its data to be changed.
                            recyclerView.post(postLoadAction)
                            // Set at once, before the posted runnable runs, so scroll events
                            // arriving in between cannot post a second trailing row.
                            reachListEnd = true
                        }

                    }
                })
            }.invoke()
        }

        mBroadcastReceiver = BusinessUpdateBroadcastReceiver()
    }

    /**
     * Walks only the currently attached children, so rows that are off screen are not touched
     * here; those are reset by resetSwipedOpen when they are bound again. Non-business rows are
     * skipped, and the swiped row itself is left open.
     */
    private fun closeOtherSwipeViews(currentSwipeView: View) {
        val size = mRecyclerView.childCount
        for (i in 0 until size) {
            val viewHolder = mRecyclerView.findContainingViewHolder(mRecyclerView.getChildAt(i))
            if (viewHolder != null && viewHolder is SRPListAdapter.BusinessViewHolder) {
                val myViewHolder = viewHolder
                val swipeListItem = myViewHolder.businessSwipeListItem
                if (swipeListItem !== currentSwipeView) {
                    if (swipeListItem.isOptionsOpen) {
                        swipeListItem.setOptionsOpen(false, true)
                    }
                    if (swipeListItem.isCallOpenForDemo) {
                        swipeListItem.setCallDemoOpen(false)
                    }
                }
            }
        }
    }

    /**
     * A usable position wins outright: the item at that index is returned if it is a Business,
     * else null, with no fallback search. Only a position of -1 or one past the end falls through
     * to matching by impression ypId, returning the first listing found. Example: position 3
     * holding an AdPPC gives null, so the broadcast changes nothing.
     */
    private fun getMatchingBusinessFromPosition(business: Business?, position: Int): Business? {
        if (position != -1 && position < adapterList.size) {
            val dataBlob = adapterList[position]

            return if (dataBlob is Business) {
                dataBlob
            } else {
                null
            }
        }

        if (business?.impression != null && !TextUtils.isEmpty(business.impression.ypId)) {
            for (dataBlob in adapterList) {
                // Keeps items the view model counts as business listings, minus the gas footer,
                // before the cast to Business.
                if (!(!mSrpViewModel.isBusinessListing(dataBlob) || dataBlob is GasSrpFooter)) {
                    val b = dataBlob as Business

                    if (b.impression != null && business.impression.ypId == b.impression.ypId) {
                        return b
                    }
                }
            }
        }

        return null
    }

    /**
     * attachToRoot is false because RecyclerView attaches the view itself; parent is passed only
     * so the layout params are built for it.
     */
    private fun inflateView(parent: ViewGroup, layout_id: Int): View {
        return LayoutInflater.from(parent.context).inflate(layout_id, parent, false)
    }

    /**
     * Listens for favorite-added and favorite-removed broadcasts; called from setSrpListItems each
     * time the list is replaced.
     */
    private fun registerBroadcastListeners() {
        val filter = IntentFilter()
        filter.addAction(YPBroadcast.FAVORITE_BUSINESS_ADDED)
        filter.addAction(YPBroadcast.FAVORITE_BUSINESS_REMOVED)
        LocalBroadcastManager.getInstance(activity).registerReceiver(mBroadcastReceiver, filter)
    }

    /**
     * Called from clearSrpItems and from unRegisterSrpListAdapterBroadcastListeners.
     */
    private fun unregisterBroadcastListeners() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mBroadcastReceiver)
    }

    /**
     * Copies the favorite flag and the collections from the broadcast business onto the adapter's
     * own instance. A usable position refreshes just that row; a ypId match refreshes every row
     * because its index is not tracked.
     */
    private fun updateBusiness(business: Business?, position: Int, isInFavoriteBooks: Boolean) {
        val updateBusiness = getMatchingBusinessFromPosition(business, position)
        if (updateBusiness != null) {
            updateBusiness.inMyBook = isInFavoriteBooks
            updateBusiness.collections = business!!.collections
            if (position != -1 && position < adapterList.size) {
                notifyItemChanged(position)
            } else {
                notifyDataSetChanged()
            }
        }
    }

    /**
     * If a trailing row is pending it is removed first. Example: 20 results plus the progress row
     * make 21; removeAt(20) leaves 20, notifyItemRemoved(20) reports the old index, and adding a
     * 20-item page gives 40. The new items are not notified here, and a null argument throws on
     * the !!.
     */
    fun addSrpListItems(srpListItems: List<DataBlob>?){
        if(reachListEnd){
            mSrpListItems.removeAt(mSrpListItems.size - 1)
            notifyItemRemoved(mSrpListItems.size)
            reachListEnd = false
        }
        mSrpListItems.addAll(srpListItems!!)
    }

    /**
     * Unregisters first, so favorite broadcasts are ignored until setSrpListItems registers again.
     */
    fun clearSrpItems(){
        unregisterBroadcastListeners()
        mSrpListItems.clear()
        notifyDataSetChanged()
    }

    /**
     * Returns the backing list itself typed as read-only, so it always shows the current contents.
     */
    val adapterList: List<DataBlob>
        get() = mSrpListItems

    override fun getItemCount(): Int {
        var count: Int
        if (mErrorState != 0) {
            count = 1
        } else {
            count = mSrpListItems.size
        }
        return count
    }

    /**
     * Out-of-range positions give -1, and classes not listed here, such as plain businesses, give
     * 0. Types 0, 1 and -1 all fall into the business branch of onCreateViewHolder and
     * onBindViewHolder. AdMPL must stay type 1, because that is what disables its options.
     */
    override fun getItemViewType(position: Int): Int {
        if(mErrorState != 0) return 10

        if (!(mSrpListItems.size <= position || position < 0)) {
            val itemAtPosition = mSrpListItems[position]

            if(itemAtPosition is ListProgressBar){
                return 6
            }else if (itemAtPosition is AdMPL) {
                return 1
            } else if (itemAtPosition is AdPMP) {
                return 3
            } else if (itemAtPosition is AdPPC) {
                return 2
            } else if(itemAtPosition is AdSense){
                return 4
            } else if(itemAtPosition is AddBusiness){
                return 5
            } else if(itemAtPosition is BusinessLegal){
                return 8
            }else if (itemAtPosition is GasStation) {
                // every AD_POSITION-th gas station is shown as an ad row
                return if ((position + 1) % AD_POSITION == 0) {
                    12
                } else 9
            } else if (itemAtPosition is GasSrpFooter) {
                return 11
            }
        } else {
            return -1
        }
        return 0
    }

    /**
     * Replaces the stored RecyclerView used by closeOtherSwipeViews; the scroll listener stays on
     * the one passed to the constructor.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    /**
     * Recomputes the view type, so the casts below hold only while it matches the type the holder
     * was created for.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            10 -> {
                val errorStateViewHolder = holder as ErrorStateViewHolder
                // Error values other than 1, 4 and 3 return early, leaving the view as it was and
                // setting no click listeners.
                if (mErrorState == 1) {
                    errorStateViewHolder.srpErrorStatesView.showSrpNetworkErrorView(mSrpViewModel, this)
                } else if (mErrorState == 4) {
                    errorStateViewHolder.srpErrorStatesView.showSrpNoResultView(false, mSrpViewModel.mSearchParameters.isGasSrp())
                } else if(mErrorState == 3){
                    errorStateViewHolder.srpErrorStatesView.showSrpNoResultDueToNoLocationView(mSrpViewModel, this)
                } else {
                    return
                }
                // Routes the error view's buttons to onClick below.
                errorStateViewHolder.srpErrorStatesView.setClickListeners(this)
            }
            6 ->{
                val progressViewHolder = holder as ProgressViewHolder
                progressViewHolder.progressBar.visibility = View.VISIBLE
            }
            2 -> {
                val ppcViewHolder = holder as PpcViewHolder
                ppcViewHolder.ppcListItem.setData(mSrpListItems[position] as AdPPC, position)
            }
            3 -> {
                val pmpViewHolder = holder as PmpViewHolder
                pmpViewHolder.pmpListItem.setData(mSrpListItems[position] as AdPMP)
            }
            4 -> {
            }
            8 -> {
                val businessLegalViewHolder = holder as LegalBusinessViewHolder
                // A null search term is shown as an empty string.
                businessLegalViewHolder.businessLegalItem.setData(mSrpViewModel.mSearchParameters.searchTerm ?: "")
            }
            5 -> {
                val addBusinessVH = holder as AddBusinessViewHolder
                addBusinessVH.addBusinessListItem.setOnClickListener(this)

                // Only an add-business row in the last position gets the extra bottom margin.
                if(position == adapterList.size - 1){
                    addBusinessVH.addBusinessListItem.setAddBottomMargin()
                }
            }
            9 -> {
                val gasStationViewHolder = holder as GasViewHolder
                val gasStation = mSrpListItems[position] as GasStation
                // Reads the gas result and the chosen grade from global Data state; gasResult must
                // be non-null or the !! throws.
                gasStationViewHolder.gasStationListItem.setData(Data.srpSession().gasResult!!, gasStation, Data.userSettings().gasGrade().get(), false)
            }
            12 -> {
                val gasAdVH = holder as GasAdViewHolder
                val gasStation = mSrpListItems[position] as GasStation
                gasAdVH.srpGasAdSwipeListItem.setData(gasStation, mActionType, position)
                gasAdVH.srpGasAdSwipeListItem.setOnSwipeListener(this)
                // Recycled holders may still be swiped open from an earlier row, so the open state
                // is reset on every bind.
                gasAdVH.srpGasAdSwipeListItem.resetSwipedOpen()
            }
            11 -> {
                val gasButtonViewHolder = holder as GasFooterViewHolder
                // Builds a legend of four spans, each colored separately, reading GREAT = top 20%
                // | GOOD = top 50%.
                val spanLabel = SpannableStringBuilder()
                var t = SpannableString("GREAT")
                t.setSpan(ForegroundColorSpan(Color.parseColor("#689F38")), 0, t.length, 0)
                spanLabel.append(t)
                t = SpannableString(" = top 20% | ")
                t.setSpan(ForegroundColorSpan(Color.parseColor("#222222")), 0, t.length, 0)
                spanLabel.append(t)
                t = SpannableString("GOOD")
                t.setSpan(ForegroundColorSpan(Color.parseColor("#FFAE00")), 0, t.length, 0)
                spanLabel.append(t)
                t = SpannableString(" = top 50%")
                t.setSpan(ForegroundColorSpan(Color.parseColor("#222222")), 0, t.length, 0)
                spanLabel.append(t)
                gasButtonViewHolder.gasLabelText.setText(spanLabel, TextView.BufferType.SPANNABLE)
            }
            else -> {
                // Reached for types 0, 1 and -1; the item must be a Business or the cast throws.
                val businessViewHolder = holder as BusinessViewHolder
                val business = mSrpListItems[position] as Business
                businessViewHolder.businessSwipeListItem.setData(activity, business, mActionType, position)
                businessViewHolder.businessSwipeListItem.setMenuSearch(mSrpViewModel.mSearchParameters.isMenuSearch)
                businessViewHolder.businessSwipeListItem.setSearchTerm(mSrpViewModel.mSearchParameters.searchTerm)
                // Type 1 is AdMPL, so only those rows get their swipe options disabled.
                businessViewHolder.businessSwipeListItem.setOptionsEnabled(getItemViewType(position) != 1)
                // Calling needs both a phone number and telephony support on the device.
                businessViewHolder.businessSwipeListItem.setCallEnabled(business.phone != null && AppUtil.isTelephonyServiceEnabled(activity))
                businessViewHolder.businessSwipeListItem.setSupportFragmentManager(mSupportFragmentManager)
                businessViewHolder.businessSwipeListItem.setOnSwipeListener(this)
                // onSwipeCall and onSwipeOptions read this tag back to find the row's item.
                businessViewHolder.businessSwipeListItem.tag = position
                businessViewHolder.businessSwipeListItem.resetSwipedOpen()
            }
        }
    }

    /**
     * Change-location starts a location search that keeps the current term; try-again downloads
     * the results again; add-business pre-fills city and state when the app session has a
     * location.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.list_footer_change_loc -> {
                val searchIntent = SearchIntent(activity)
                searchIntent.setSearchTerm(mSrpViewModel.mSearchParameters.searchTerm)
                searchIntent.setSearchTypeLocation()
                activity.startActivity(searchIntent)
            }
            R.id.list_footer_tryagain -> mSrpViewModel.downloadSrpData(mSrpViewModel.mSearchParameters.downloadAds, true)

            R.id.add_business_list_item, R.id.add_business_change_coupon_search_location -> {
                val addBusinessIntent = AddBusinessIntent(activity)
                val location = Data.appSession().location
                if (location != null) {
                    addBusinessIntent.setCity(location.city)
                    addBusinessIntent.setState(location.state)
                }
                activity.startActivity(addBusinessIntent)
                SRPLogging.loggingAddBusinessClick(activity)
            }
        }
    }

    /**
     * Does nothing unless the user setting to save to My Book is on.
     */
    fun onContactPermissionGranted() {
        val saveToMyBookChecked = Data.userSettings().saveToMyBook().get()
        if (saveToMyBookChecked) {
            // Uses the business whose options were opened last, and requires a non-empty phone
            // number and a granted contacts permission.
            val business = mSelectedBusiness
            if (business != null && !TextUtils.isEmpty(business.phone) && AndroidPermissionManager.isContactPermissionEnabled(activity)) {
                BPPUtil.addToContacts(activity, business)
            }
        }
    }

    /**
     * Each type gets its own layout; 0, 1, -1 and any other unknown type get the business layout,
     * which matches the business branch in onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        val view: View
        when (viewType) {
            3 -> {
                viewHolder = PmpViewHolder(inflateView(parent, R.layout.listitem_srp_pmp))
            }
            2 -> {
                viewHolder = PpcViewHolder(inflateView(parent, R.layout.listitem_srp_ppc))
            }
            8 ->{
                viewHolder = LegalBusinessViewHolder(inflateView(parent, R.layout.listitem_srp_legal_disclaimer))
            }
            4 -> {
                viewHolder = AdSenseViewHolder(inflateView(parent, R.layout.listitem_srp_adsense))
            }
            5 -> {
                viewHolder = AddBusinessViewHolder(inflateView(parent, R.layout.listitem_srp_add_business))
            }
            9 -> {
                viewHolder = GasViewHolder(inflateView(parent, R.layout.listitem_srp_gas))
            }
            12 -> {
                viewHolder = GasAdViewHolder(inflateView(parent, R.layout.listitem_srp_gas_ad))
            }
            11 -> {
                viewHolder = GasFooterViewHolder(inflateView(parent, R.layout.listitem_srp_gas_footer))
            }
            10 -> {
                viewHolder = ErrorStateViewHolder(inflateView(parent, R.layout.listitem_srp_error))
            }
            6 ->{
                // The progress row is made indeterminate once, when created; binding only makes it
                // visible.
                viewHolder = ProgressViewHolder(inflateView(parent, R.layout.view_progress_loader))
                (viewHolder as ProgressViewHolder).progressBar.isIndeterminate = true
            }
            else -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.listitem_srp_business, parent, false)
                viewHolder = BusinessViewHolder(view)
            }
        }
        return viewHolder
    }

    /**
     * The tag must hold the position set at bind time, and the item there must be a Business. The
     * method starts the phone-call intent, then uploads call tracking through the row's view
     * implementation if it has one, then logs the call and sends an analytics event labelled
     * Swipe. getInstance must not return null or the !! throws.
     */
    override fun onSwipeCall(view: View) {
        // do call
        val business = mSrpListItems[view?.tag as Int] as Business
        activity.startActivity(AppUtil.getPhoneCallIntent(business.phone))
        val holder = (view as SRPBusinessSwipeListItem).getSrpViewImpl()
        if (holder != null) {
            holder.runTaskUploadCallTracking(business)
        }

        SRPLogging.loggingSwipeToCall(activity, business)
        val firebaseAnalyticsHelper = FirebaseAnalyticsHelper.getInstance(activity)
        firebaseAnalyticsHelper!!.eventCallBusiness(business, business.distance, "Swipe")
    }

    override fun onSwipeDismiss(view: View) {
    }

    /**
     * Acts only when options open. The selected business becomes null if the tag is missing or the
     * item there is not a Business, and every other attached row is then closed.
     */
    override fun onSwipeOptions(view: View, optionsOpen: Boolean) {
        if (optionsOpen) {
            // The row's tag is its index, set when it was bound.
            mSelectedBusiness = (view.tag as? Int)?.let { mSrpListItems.getOrNull(it) } as? Business
            closeOtherSwipeViews(view!!)
        }
    }

    /**
     * Does not notify; rows pick up the new action type when they are next bound.
     */
    fun setActionType(actionType: String){
        mActionType = actionType
    }

    /**
     * Does not notify; the count and view types change once the adapter is next notified.
     */
    fun setErrorState(mErrorState: Int) {
        this.mErrorState = mErrorState
    }

    /**
     * Replaces the contents, registers for favorite broadcasts and clears reachListEnd so paging
     * can trigger again; it does not notify.
     */
    fun setSrpListItems(srpListItems: List<DataBlob>) {
        mSrpListItems.clear()
        mSrpListItems.addAll(srpListItems)
        registerBroadcastListeners()
        reachListEnd = false
    }

    /**
     * Lets code outside the adapter stop favorite updates without clearing the list.
     */
    fun unRegisterSrpListAdapterBroadcastListeners(){
        unregisterBroadcastListeners()
    }

    /**
     * Each holder looks up one child view by id when it is created; the inflated layout must
     * contain that id, or assigning the null result to the non-null property throws.
     */
    internal class BusinessViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val businessSwipeListItem: SRPBusinessSwipeListItem = itemView.findViewById(R.id.business_swipe_view)
    }

    internal class ErrorStateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val srpErrorStatesView: SRPErrorStatesView = itemView.findViewById(R.id.srp_error_state_view)
    }

    internal class GasFooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val gasLabelText: TextView = itemView.findViewById(R.id.label_great_good)

    }

    internal class GasViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val gasStationListItem: GasStationListItem = itemView.findViewById(R.id.gas_list_item)
    }

    internal class GasAdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val srpGasAdSwipeListItem: SRPGasAdSwipeListItem = itemView.findViewById(R.id.gas_ad_swipe_view)
    }

    internal class AddBusinessViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val addBusinessListItem: AddBusinessListItem = itemView.findViewById(R.id.add_business_list_item)
    }

    internal class LegalBusinessViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val businessLegalItem: BusinessLegalItem = itemView.findViewById(R.id.business_legal_list_item)
    }

    internal class AdSenseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val adSenseListItem: AdSenseListItem = itemView.findViewById(R.id.adsense_list_item)

    }

    internal class PpcViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ppcListItem: PPCListItem = itemView.findViewById(R.id.ppc_list_item)
    }

    internal class PmpViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val pmpListItem: PMPListItem = itemView.findViewById(R.id.pmp_list_item)
    }

    internal class ProgressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val progressBar: ProgressBar = itemView.findViewById(R.id.progress_bar_loader)
    }

    /**
     * Requires the "business" extra (the !! throws without it), and reads "businessPosition" with
     * -1 as the default. runOnUiThread runs the update at once when already on the UI thread and
     * otherwise posts it there, since notifying the adapter must happen on that thread.
     */
    private inner class BusinessUpdateBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            val business = intent.getParcelableExtra<Parcelable>("business")!! as Business
            val position = intent.getIntExtra("businessPosition", -1)
            activity.runOnUiThread {
                when (action) {
                    YPBroadcast.FAVORITE_BUSINESS_ADDED -> updateBusiness(business, position, true)
                    YPBroadcast.FAVORITE_BUSINESS_REMOVED -> updateBusiness(business, position, false)
                }
            }
        }
    }

    companion object
}
