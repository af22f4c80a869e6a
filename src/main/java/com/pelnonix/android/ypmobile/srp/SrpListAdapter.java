/*
 * Shows a paged list of search results in a RecyclerView, mixing business rows, several ad kinds,
 * gas stations and footer rows, each mapped to an integer view type that picks both the layout and
 * the binding. The owning view model supplies the data: setSrpListItems replaces the list, a
 * scroll listener asks the view model for the next page near the end and appends a footer row, and
 * addSrpListItems drops that footer before appending the new page. A local broadcast receiver,
 * registered whenever the list is replaced and unregistered by clearSrpItems or
 * unRegisterSrpListAdapterBroadcastListeners, updates the MyBook state of matching business rows.
 * Swipe callbacks from business rows place calls and close other on-screen rows' options when one
 * opens.
 */
package com.pelnonix.android.ypmobile.srp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.search.DynamicHeightSearchAdRequest;
import com.google.android.gms.ads.search.SearchAdView;
import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.libhelper.localytics.LocalyticsLogging;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.AdMPL;
import com.pelnonix.android.ypmobile.data.AdPMP;
import com.pelnonix.android.ypmobile.data.AdPPC;
import com.pelnonix.android.ypmobile.data.AdSense;
import com.pelnonix.android.ypmobile.data.AddBusiness;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessLegal;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.GasStation;
import com.pelnonix.android.ypmobile.data.ListProgressBar;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.SrpTopRatedBar;
import com.pelnonix.android.ypmobile.intent.AddBusinessIntent;
import com.pelnonix.android.ypmobile.intent.SRPIntent;
import com.pelnonix.android.ypmobile.log.SRPLogging;
import com.pelnonix.android.ypmobile.view.AdSenseListItem;
import com.pelnonix.android.ypmobile.view.AddBusinessListItem;
import com.pelnonix.android.ypmobile.view.BusinessLegalItem;
import com.pelnonix.android.ypmobile.view.GasStationListItem;
import com.pelnonix.android.ypmobile.view.NewBusinessSwipeListItem;
import com.pelnonix.android.ypmobile.view.PMPListItem;
import com.pelnonix.android.ypmobile.view.PPCListItem;
import com.pelnonix.android.ypmobile.view.SwipeOptionsView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SrpListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener,
        SwipeOptionsView.OnSwipeListener {
    /**
     * Backing list for every row; after the scroll listener appends a footer row, reachListEnd is
     * set so addSrpListItems knows the last element is that footer.
     */
    protected List<DataBlob> mSrpListItems = new ArrayList<>();
    /**
     * Search ad views keyed by adapter position, so rebinding a position reuses the already-loaded
     * ad instead of requesting a new one; cleared when the list is replaced.
     */
    protected Map<Integer, SearchAdView> adSenseListItemHashMap = new HashMap<>();
    /**
     * Passed to every business row in onBindViewHolder.
     */
    protected int mActionType;
    private Context mContext;
    private SrpViewModel mSrpViewModel;
    private RecyclerView mRecyclerView;
    /**
     * One shared progress item, appended as the footer while more results remain.
     */
    private ListProgressBar mListProgressBar;
    /**
     * Refreshed from the layout manager on each scroll event and compared in the end-of-list
     * check.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * Set once a footer row has been appended, which stops further page requests from scrolling
     * until addSrpListItems or setSrpListItems clears it.
     */
    private boolean reachListEnd;
    /**
     * How many rows from the end the last visible row may be before the next page is requested.
     */
    private int visibleThreshold = 1;
    private androidx.fragment.app.FragmentManager mSupportFragmentManager;
    private BusinessUpdateBroadcastReceiver mBroadcastReceiver;

    public SrpListAdapter(Context context, RecyclerView recyclerView,
                          SrpViewModel srpViewModel, androidx.fragment.app.FragmentManager
                                  mSupportFragmentManager) {
        mContext = context;
        mRecyclerView = recyclerView;
        mSrpViewModel = srpViewModel;
        mListProgressBar = new ListProgressBar();
        this.mSupportFragmentManager = mSupportFragmentManager;
        // Paging needs a LinearLayoutManager; with any other layout manager no scroll listener is
        // added and no further pages load from scrolling.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Example: with 20 rows and last visible position 19, 20 <= 19 + 1 holds and a
                    // page is requested; at position 18, 20 <= 19 fails. Gas searches never page,
                    // and an empty list never triggers.
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // Load the next page once the end of the list comes into view
                    if (!mSrpViewModel.mSearchParameters.isGasSrp() && !reachListEnd && totalItemCount !=
                            0
                            && (totalItemCount <= (lastVisibleItem + visibleThreshold))) {
                        mSrpViewModel.downloadSrpData(false, false);
                        // Totals are compared right after the request is issued; when everything
                        // available is already downloaded, no progress footer is added.
                        if (mSrpViewModel.mSyndicationExtra.totalDownloaded ==
                                mSrpViewModel.mSyndicationExtra.totalAvailable) {
                            // Example: 37 downloaded of 37 available gives 37 % 40 = 5, so an
                            // add-business row is appended. At 40 of 40, or on a top-rated search,
                            // nothing is appended and reachListEnd stays false, so later scrolls
                            // keep reaching this branch.
                            if (!mSrpViewModel.mSearchParameters.isTopRatedSrp && mSrpViewModel.mSyndicationExtra
                                    .totalDownloaded % 40 != 0) {
                                DataBlob addBusiness = new AddBusiness();
                                mSrpListItems.add(addBusiness);
                                notifyItemInserted(mSrpListItems.size() - 1);
                                reachListEnd = true;
                            }
                        } else {
                            // More results remain, so the shared progress item is shown as the
                            // footer until addSrpListItems removes it.
                            mSrpListItems.add(mListProgressBar);
                            notifyItemInserted(mSrpListItems.size() - 1);
                            reachListEnd = true;
                        }
                    }
                }
            });
        }
        // Created here but only registered once setSrpListItems runs.
        mBroadcastReceiver = new BusinessUpdateBroadcastReceiver();
    }

    /**
     * Lets the owner stop receiving MyBook broadcasts without clearing the list.
     */
    public void unRegisterSrpListAdapterBroadcastListeners() {
        unregisterBroadcastListeners();
    }

    /**
     * Casts the layout manager, so this needs a LinearLayoutManager.
     */
    public int getFirstVisibleItemPosition() {
        LinearLayoutManager linearLayoutManager = ((LinearLayoutManager) mRecyclerView.getLayoutManager());
        return linearLayoutManager.findFirstVisibleItemPosition();
    }

    /**
     * Replaces all rows and cached ad views and re-arms paging, without notifying the RecyclerView
     * itself; it also registers the MyBook receiver each time it runs.
     */
    public void setSrpListItems(List<DataBlob> srpListItems) {
        mSrpListItems.clear();
        mSrpListItems.addAll(srpListItems);
        adSenseListItemHashMap.clear();
        registerBroadcastListeners();
        reachListEnd = false;
    }

    /**
     * When a footer was appended, the last row is that footer, so it is removed and its removal
     * announced before the new page is added; the added items are not announced here.
     */
    public void addSrpListItems(List<DataBlob> srpListItems) {
        if (reachListEnd) {
            mSrpListItems.remove(mSrpListItems.size() - 1);
            notifyItemRemoved(mSrpListItems.size());
            reachListEnd = false;
        }
        mSrpListItems.addAll(srpListItems);
    }

    /**
     * Stops MyBook updates first, then empties the list with a full refresh.
     */
    public void clearSrpItems() {
        unregisterBroadcastListeners();
        mSrpListItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the backing list itself, so changes made by callers act directly on the adapter's
     * rows.
     */
    public List<DataBlob> getAdapterList() {
        return mSrpListItems;
    }

    public void setActionType(int actionType) {
        mActionType = actionType;
    }

    @Override
    public void onClick(View v) {
        // Clicks come from the add-business row and the top-rated bar, both of which set this
        // adapter as their listener in onBindViewHolder.
        switch (v.getId()) {
            case R.id.add_business_item:
                AddBusinessIntent intent = new AddBusinessIntent(mContext);
                // The session location, when known, fills the city and state of the add-business
                // intent; otherwise both are left unset.
                Location location = Data.appSession().getLocation();
                if (location != null) {
                    intent.setCity(location.city);
                    intent.setState(location.state);
                }
                mContext.startActivity(intent);
                SRPLogging.loggingAddBusinessClick(mContext);
                break;
            case R.id.top_rated_text:
                SRPLogging.loggingPTATopBuinsessFilterClick(mContext);
                // The tag holds the adapter position set in onBindViewHolder, used to fetch this
                // bar's item.
                SrpTopRatedBar srpTopRatedBar = (SrpTopRatedBar) mSrpListItems.get((int) v.getTag());
                startTopRatedSrp(srpTopRatedBar);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        int result;
        // Out-of-range positions yield -1, which onCreateViewHolder and onBindViewHolder treat as
        // the business type through their final else.
        if (mSrpListItems == null || mSrpListItems.size() <= position || position < 0) {
            result = -1;
        } else {
            DataBlob item = mSrpListItems.get(position);
            // Checks run in order and the first match wins; anything unmatched is 0, a plain
            // business. AdMPL gets its own type 1 but shares the business layout and binding,
            // where it is cast to Business and type 1 only turns off the swipe options.
            result = item instanceof SrpTopRatedBar ? 7 : item instanceof ListProgressBar ? 6 : item instanceof
                    AdMPL ? 1 : item instanceof AdPMP ? 3 : item instanceof AdPPC ? 2 : item instanceof AdSense ?
                    4 : item instanceof AddBusiness ? 5 : item instanceof BusinessLegal ? 8 : item instanceof
                    GasStation ? 9 : 0;
        }
        return result;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Each type from getItemViewType picks a layout and holder; 0, 1 and any other value fall
        // through to the business layout.
        if (viewType == 7) {
            View topRatedBarView = inflateView(parent, R.layout.file_info_view_item);
            holder = new TopRatedViewHolder(topRatedBarView);
        } else if (viewType == 6) {
            View progressBarView = inflateView(parent, R.layout.list_progress_bar_item);
            ProgressViewHolder progressViewHolder = new ProgressViewHolder(progressBarView);
            // The footer spinner shows no measurable progress, so it runs indeterminate.
            progressViewHolder.progressBar.setIndeterminate(true);
            holder = progressViewHolder;
        } else if (viewType == 3) {
            View pmpView = inflateView(parent, R.layout.ad_pmp);
            PmpViewHolder pmpViewHolder = new PmpViewHolder(pmpView);
            holder = pmpViewHolder;
        } else if (viewType == 2) {
            View ppcView = inflateView(parent, R.layout.ad_ppc);
            PpcViewHolder ppcViewHolder = new PpcViewHolder(ppcView);
            holder = ppcViewHolder;
        } else if (viewType == 4) {
            View adSenseView = inflateView(parent, R.layout.ad_sense);
            AdSenseViewHolder adSenseViewHolder = new AdSenseViewHolder(adSenseView);
            holder = adSenseViewHolder;
        } else if (viewType == 5) {
            View addBusinessView = inflateView(parent, R.layout.add_your_business_item);
            AddBusinessViewHolder addBusinessViewHolder = new AddBusinessViewHolder(addBusinessView);
            holder = addBusinessViewHolder;
        } else if (viewType == 8) {
            View businessLegalView = inflateView(parent,
                    R.layout.bus_legall_item);
            LegalBusinessViewHolder legalBusinessViewHolder = new LegalBusinessViewHolder(businessLegalView);
            holder = legalBusinessViewHolder;
        } else if (viewType == 9) {
            View gasStationView = inflateView(parent, R.layout.gas_station_item);
            GasViewHolder gasViewHolder = new GasViewHolder(gasStationView);
            holder = gasViewHolder;
        } else {
            View businessView = LayoutInflater.from(parent.getContext()).inflate(R.layout.business_item, parent,
                    false);
            BusinessViewHolder businessViewHolder = new BusinessViewHolder(businessView);
            holder = businessViewHolder;
        }
        return holder;
    }

    private View inflateView(ViewGroup parent, int resourceId) {
        return LayoutInflater.from(parent.getContext()).inflate(resourceId, parent, false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed from the list, so each branch casts the holder and item to match
        // the current row.
        int viewType = getItemViewType(position);
        if (viewType == 7) {
            TopRatedViewHolder topRatedViewHolder = (TopRatedViewHolder) holder;
            SrpTopRatedBar srpTopRatedBar = (SrpTopRatedBar) mSrpListItems.get(position);
            // Position stored as the tag so onClick can look up this bar's item.
            topRatedViewHolder.topRatedTextItem.setTag(position);
            topRatedViewHolder.topRatedTextItem.setText(srpTopRatedBar.displayText);
            topRatedViewHolder.topRatedTextItem.setOnClickListener(this);
        } else if (viewType == 6) {
            ProgressViewHolder progressBarHolder = (ProgressViewHolder) holder;
            progressBarHolder.progressBar.setVisibility(View.VISIBLE);
        } else if (viewType == 3) {
            PmpViewHolder pmpViewHolder = (PmpViewHolder) holder;
            pmpViewHolder.pmpListItem.setData((AdPMP) mSrpListItems.get(position));
        } else if (viewType == 2) {
            PpcViewHolder ppcViewHolder = (PpcViewHolder) holder;
            ppcViewHolder.ppcListItem.setData((AdPPC) mSrpListItems.get(position), position);
        } else if (viewType == 4) {
            AdSenseViewHolder adSenseViewHolder = (AdSenseViewHolder) holder;
            SearchAdView searchAdView;
            AdSense adSense = (AdSense) mSrpListItems.get(position);
            // Reuse the ad view already loaded for this position
            if (adSenseListItemHashMap.size() > 0 && adSenseListItemHashMap.containsKey(position)) {
                searchAdView = adSenseListItemHashMap.get(position);
            } else {
                // A new ad view is built and its request started; the AdSense item is kept as its
                // tag so later reuse can read it back, and the view is cached under this position.
                searchAdView = new SearchAdView(mContext);
                searchAdView.setAdSize(AdSize.SEARCH);
                searchAdView.setAdUnitId("YOUR_AD_UNIT_ID");
                searchAdView.loadAd(loadAdView(adSense, position, adSenseViewHolder.adSenseListItem
                        .getAdCellWidth()));
                searchAdView.setTag(adSense);
                searchAdView.setAdListener(adSenseViewHolder.adSenseListItem.adListener);
                adSenseListItemHashMap.put(position, searchAdView);
            }
            // The holder may be recycled from another ad position, so any old ad view is removed
            // before this one is added.
            if (adSenseViewHolder.adSenseListItem.getBaseLayout().getChildCount() > 0) {
                adSenseViewHolder.adSenseListItem.getBaseLayout().removeAllViews();
            }
            // The page number and syndication data are read from the view model at bind time.
            adSenseViewHolder.adSenseListItem.setAd((AdSense) searchAdView.getTag(), mSrpViewModel
                    .getCurrentPageNumber(), position, mSrpViewModel.mSyndicationExtra);
            adSenseViewHolder.adSenseListItem.getBaseLayout().addView(searchAdView);
        } else if (viewType == 8) {
            LegalBusinessViewHolder legalBusinessViewHolder = (LegalBusinessViewHolder) holder;
            // The legal row is filled from the current search term, not from its list item.
            legalBusinessViewHolder.businessLegalItem.setData(mSrpViewModel.mSearchParameters.searchTerm);
        } else if (viewType == 5) {
            AddBusinessViewHolder addBizHolder = (AddBusinessViewHolder) holder;
            // The row only needs a click listener; onClick opens the add-business screen.
            addBizHolder.addBusinessListItem.setOnClickListener(this);
        } else if (viewType == 9) {
            GasViewHolder gasViewHolder = (GasViewHolder) holder;
            GasStation gasStation = (GasStation) mSrpListItems.get(position);
            // A gas row combines the session's gas result and the user's chosen gas grade with its
            // station item.
            gasViewHolder.gasStationListItem.setData(Data.srpSession().getGasResult(), gasStation, Data
                    .userSettings().gasGrade().get());
        } else {
            BusinessViewHolder businessViewHolder = (BusinessViewHolder) holder;
            Business biz = (Business) mSrpListItems.get(position);
            businessViewHolder.businessSwipeListItem.setData(biz, mActionType, position);
            // Type 1 rows have swipe options turned off; other business rows have them on.
            businessViewHolder.businessSwipeListItem.setOptionsEnabled(viewType != 1);
            // The call action needs both a phone number and a device that can place calls.
            businessViewHolder.businessSwipeListItem.setCallEnabled(biz.phone != null && AppUtil
                    .isTelephonyServiceEnabled(mContext));
            businessViewHolder.businessSwipeListItem.setSupportFragmentManager(mSupportFragmentManager);
            businessViewHolder.businessSwipeListItem.setOnSwipeListener(this);
            // The tag holds the position that onSwipeCall uses to find the business.
            businessViewHolder.businessSwipeListItem.setTag(position);
            // A recycled row may still be swiped open from its previous item, so it is reset.
            businessViewHolder.businessSwipeListItem.resetSwipedOpen();
        }
    }

    /**
     * Builds a request for one search ad on the item's query. The channel suffix depends on
     * position: 0 to 2 get the top suffix and later positions the bottom one, so position 2 is top
     * and position 3 is bottom. Title and domain colours and a left-side icon are set through
     * builder and advanced options. The Context is cast to Activity, so the adapter needs an
     * Activity context.
     */
    public DynamicHeightSearchAdRequest loadAdView(AdSense ad, int position, int adCellWidth) {
        Activity mContext = (Activity) this.mContext;
        DynamicHeightSearchAdRequest.Builder builder = new DynamicHeightSearchAdRequest.Builder();
        builder.setQuery(ad.getGoogleQueryTerm());
        String channel = ad.getChannel();
        if (position > 2) {
            channel = channel + "+android+mobapp-serp-bottom";
        } else {
            channel = channel + "+android+mobapp-serp-top";
        }
        builder.setChannel(channel);
        builder.setNumber(1);
        builder.setColorTitleLink("#000000");
        builder.setColorDomainLink("#000000");
        builder.setIsTitleUnderlined(false);
        builder.setIsClickToCallEnabled(true);
        builder.setIsTitleBold(true);
        builder.setAdvancedOptionValue("csa_adIconUrl", "https://afs.googleusercontent" +
                ".com/yp/icon-100-v2.png");
        builder.setAdvancedOptionValue("csa_adIconWidth", "50");
        builder.setAdvancedOptionValue("csa_adIconHeight", "50");
        builder.setAdvancedOptionValue("csa_adIconLocation", "ad-left");
        builder.setAdvancedOptionValue("csa_adIconSpacingAfter", "10");
        return builder.build();
    }

    @Override
    public int getItemCount() {
        return mSrpListItems.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Keeps the recycler reference current if the adapter is attached to a different
        // RecyclerView than the one the constructor received.
        mRecyclerView = recyclerView;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public void onSwipeCall(View view) {
        // The tag set in onBindViewHolder gives the position of the swiped business.
        Business biz = (Business) mSrpListItems.get((int) view.getTag());
        mContext.startActivity(AppUtil.getPhoneCallIntent(biz.phone));
        ((NewBusinessSwipeListItem) view).getSrpViewImpl().runTaskUploadCallTracking(biz);
        SRPLogging.loggingSwipeToCall(mContext, biz);
        // The last argument records the call as made by swipe.
        LocalyticsLogging.getInstance().eventCallBusiness(biz, biz.distance, "Swipe");
    }

    @Override
    public void onSwipeOptions(View view, boolean open) {
        if (open) {
            closeOtherSwipeViews(view);
        }
    }

    @Override
    public void onSwipeDismiss(View view) {

    }

    /**
     * Walks only the RecyclerView's attached child views, so rows scrolled off screen are left
     * alone; every other business row found there has open options and an open call demo closed,
     * while the row passed in is skipped.
     */
    public void closeOtherSwipeViews(View view) {
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            if (mRecyclerView.findContainingViewHolder(mRecyclerView.getChildAt(i)) != null && mRecyclerView
                    .findContainingViewHolder(mRecyclerView.getChildAt(i)) instanceof BusinessViewHolder) {
                BusinessViewHolder holder = (BusinessViewHolder) mRecyclerView.findContainingViewHolder
                        (mRecyclerView.getChildAt(i));
                SwipeOptionsView item = (SwipeOptionsView) holder.businessSwipeListItem;
                if (item != view) {
                    if (item.isOptionsOpen()) {
                        item.setOptionsOpen(false, true);
                    }
                    if (item.isCallOpenForDemo()) {
                        item.setCallDemoOpen(false);
                    }
                }
            }
        }
    }

    /**
     * Starts a new search for the same term narrowed to the bar's category, keeping the current
     * sort and any restaurant filter, with back navigation enabled.
     */
    private void startTopRatedSrp(SrpTopRatedBar srpTopRatedBar) {
        SRPIntent intent = new SRPIntent(mContext);
        intent.setSearchTerm(mSrpViewModel.mSearchParameters.searchTerm);
        intent.setBackEnabled(true);
        intent.setTopRatedSrpData(srpTopRatedBar.category, true);
        intent.setSearchSort(mSrpViewModel.mSearchParameters.sortType);
        if (mSrpViewModel.mSearchParameters.getRestaurantFilter() != null) {
            intent.setRestaurantSearch(mSrpViewModel.mSearchParameters.getRestaurantFilter(), mSrpViewModel
                    .mSearchParameters.restaurantType);
        }
        mContext.startActivity(intent);
    }

    /**
     * Registers for the MyBook added and removed actions through LocalBroadcastManager, so only
     * broadcasts sent inside this app reach the receiver.
     */
    private void registerBroadcastListeners() {
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.pelnonix.android.MYBOOK_BUSINESS_ADDED");

        filter.addAction("com.pelnonix.android.MYBOOK_BUSINESS_REMOVED");

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
        lbm.registerReceiver(mBroadcastReceiver, filter);

    }

    private void unregisterBroadcastListeners() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
        lbm.unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * A valid position, not -1 and below the list size, is checked on its own: the row there is
     * returned only if it is a Business, with no ypId fallback. Otherwise, if the update carries a
     * ypId, the first business listing with the same ypId is returned. Example: with 10 rows,
     * position 4 checks row 4 only, while position 12 or -1 searches by ypId. Rows are read
     * through the view model's adapter reference; null means no match.
     */
    private Business getMatchingBusinessFromPosition(Business updateBusiness, int businessPosition) {
        Business biz = null;
        if (businessPosition != -1 && businessPosition < mSrpViewModel.getSrpListAdapter().getAdapterList().size()) {
            DataBlob dBlob = mSrpViewModel.getSrpListAdapter().getAdapterList().get
                    (businessPosition);
            if (dBlob instanceof Business) {
                biz = (Business) dBlob;
                return biz;
            }
        } else if (updateBusiness != null && updateBusiness.impression != null && !TextUtils.isEmpty
                (updateBusiness.impression.ypId)) {
            // No usable position, so match the business by its ypId
            for (DataBlob dBlob : mSrpViewModel.getSrpListAdapter().getAdapterList()) {
                if (mSrpViewModel.isBusinessListing(dBlob)) {
                    biz = (Business) dBlob;
                    if (biz != null && biz.impression != null && updateBusiness.impression.ypId
                            .equals(biz.impression.ypId)) {
                        return biz;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Copies the MyBook flag and collections onto the matched row in place; without a match
     * nothing changes.
     */
    private void updateBusiness(Business updateBusiness, int businessPosition, boolean myBookStatus) {
        Business biz = getMatchingBusinessFromPosition(updateBusiness, businessPosition);
        if (biz != null) {
            biz.inMyBook = myBookStatus;
            biz.collections = updateBusiness.collections;
            // With an in-range position only that row is refreshed. Otherwise the matched row's index
            // is unknown, so the whole list is refreshed.
            if (businessPosition != -1 && businessPosition < mSrpViewModel.getSrpListAdapter().getAdapterList()
                    .size()) {
                mSrpViewModel.getSrpListAdapter().notifyItemChanged(businessPosition);
            } else {
                mSrpViewModel.getSrpListAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * The business extra carries the changed business and businessPosition its row, defaulting to
     * -1 when absent, which sends matching down the ypId path. The update is posted to the UI
     * thread because it changes adapter data and notifies the RecyclerView; posting casts the
     * Context to Activity.
     */
    private class BusinessUpdateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final Business updateBusiness = intent.getParcelableExtra("business");
            final int businessPosition = intent.getIntExtra("businessPosition", -1);
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ("com.pelnonix.android.MYBOOK_BUSINESS_ADDED".equals(action)) {
                        updateBusiness(updateBusiness, businessPosition, true);
                    } else if ("com.pelnonix.android.MYBOOK_BUSINESS_REMOVED".equals(action)) {
                        updateBusiness(updateBusiness, businessPosition, false);
                    }
                }
            });
        }
    }

    /**
     * Holds the top-rated bar's text view, which also carries the row position as its tag.
     */
    public static class TopRatedViewHolder extends RecyclerView.ViewHolder {
        TextView topRatedTextItem;

        public TopRatedViewHolder(View itemView) {
            super(itemView);
            topRatedTextItem = (TextView) itemView.findViewById(R.id.top_rated_text);
        }
    }

    /**
     * Holds the footer spinner, set indeterminate in onCreateViewHolder and made visible at bind
     * time.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }

    public static class LegalBusinessViewHolder extends RecyclerView.ViewHolder {
        BusinessLegalItem businessLegalItem;

        LegalBusinessViewHolder(View itemView) {
            super(itemView);
            businessLegalItem = (BusinessLegalItem) itemView.findViewById(R.id.business_legal_item);
        }
    }

    public static class AddBusinessViewHolder extends RecyclerView.ViewHolder {
        AddBusinessListItem addBusinessListItem;

        AddBusinessViewHolder(View itemView) {
            super(itemView);
            addBusinessListItem = (AddBusinessListItem) itemView.findViewById(R.id.add_business_item);
        }
    }

    public static class PpcViewHolder extends RecyclerView.ViewHolder {
        PPCListItem ppcListItem;

        PpcViewHolder(View itemView) {
            super(itemView);
            ppcListItem = (PPCListItem) itemView.findViewById(R.id.ad_ppc_item);
        }
    }

    /**
     * Holds the ad row whose base layout receives a cached or new search ad view at bind time.
     */
    public static class AdSenseViewHolder extends RecyclerView.ViewHolder {
        AdSenseListItem adSenseListItem;

        AdSenseViewHolder(View itemView) {
            super(itemView);
            adSenseListItem = (AdSenseListItem) itemView.findViewById(R.id.ad_sense_item);
        }
    }

    public static class PmpViewHolder extends RecyclerView.ViewHolder {
        PMPListItem pmpListItem;

        PmpViewHolder(View itemView) {
            super(itemView);
            pmpListItem = (PMPListItem) itemView.findViewById(R.id.ad_pmp_item);
        }
    }

    /**
     * Holds the swipeable row used for types 0, 1 and any unknown type; closeOtherSwipeViews finds
     * rows by this holder type.
     */
    public static class BusinessViewHolder extends RecyclerView.ViewHolder {
        NewBusinessSwipeListItem businessSwipeListItem;

        BusinessViewHolder(View itemView) {
            super(itemView);
            businessSwipeListItem = (NewBusinessSwipeListItem) itemView.findViewById(R
                    .id.business_item);
        }
    }

    /**
     * Holds the gas station row filled from the session gas result and the user's gas grade.
     */
    public static class GasViewHolder extends RecyclerView.ViewHolder {
        GasStationListItem gasStationListItem;

        public GasViewHolder(View itemView) {
            super(itemView);
            gasStationListItem = (GasStationListItem) itemView.findViewById(R.id.gas_item);
        }
    }
}
