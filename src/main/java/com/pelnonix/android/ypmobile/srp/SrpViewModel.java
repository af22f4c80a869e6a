/*
 * Holds the state of a search results page and turns downloaded results into list and map items.
 * parseIntent fills the search parameters, and downloadSrpData or the location tasks start
 * background work through SrpViewImpl, with this object as the listener.
 * onListingsDownloadSuccessful builds each batch of heading bar, legal note, ads, listings and
 * add-business entries, appends it to the running list, and pushes it to the list and map
 * listeners. mSyndicationExtra is null until the first batch arrives, so it marks the first page;
 * its totalDownloaded count drives the download offset and the page number. clearListAndMapData
 * must run before a fresh search so that the next batch is treated as the first.
 */
package com.pelnonix.android.ypmobile.srp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.maps.model.LatLng;
import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.libhelper.facebook.FacebookHelper;
import com.pelnonix.android.libhelper.localytics.LocalyticsLogging;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.AdMPL;
import com.pelnonix.android.ypmobile.data.AdPMP;
import com.pelnonix.android.ypmobile.data.AdPPC;
import com.pelnonix.android.ypmobile.data.AddBusiness;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessImpression;
import com.pelnonix.android.ypmobile.data.BusinessLegal;
import com.pelnonix.android.ypmobile.data.BusinessSearchResult;
import com.pelnonix.android.ypmobile.data.BusinessSyndicationExtra;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.GasPricesResult;
import com.pelnonix.android.ypmobile.data.GasStation;
import com.pelnonix.android.ypmobile.data.ListProgressBar;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.Promo;
import com.pelnonix.android.ypmobile.data.RestaurantFilter;
import com.pelnonix.android.ypmobile.data.SrpTopRatedBar;
import com.pelnonix.android.ypmobile.log.SRPLogging;
import com.pelnonix.android.ypmobile.srp.listeners.ReverseGeoLocationListener;
import com.pelnonix.android.ypmobile.srp.listeners.SrpDownloadListener;
import com.pelnonix.android.ypmobile.srp.listeners.SrpUpdateListViewListener;
import com.pelnonix.android.ypmobile.srp.listeners.SrpUpdateMapViewListener;
import com.pelnonix.android.ypmobile.srp.listeners.SrpViewModelListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Acts as both the reverse-geocoding listener and the download listener, so every background task
 * started here reports back to this object.
 */
public class SrpViewModel implements Parcelable, ReverseGeoLocationListener, SrpDownloadListener {
    private Context mContext;
    /**
     * Grows across every page in display order; map updates cover the range from 0 to its size.
     */
    public List<DataBlob> mSrpListItems;// total items, ads, promos
    public SearchParameters mSearchParameters;
    public BusinessSyndicationExtra mSyndicationExtra;
    boolean mIsMapExpanded;
    /**
     * When true, a map update starts from position 0 instead of the adapter's first visible item,
     * and an empty result shows the zero state.
     */
    boolean mIsNewSearch = true;

    /**
     * The map is filled once per search from the download callbacks; later pages skip it until
     * clearListAndMapData resets this flag.
     */
    private boolean mInitialMapPopulated;
    private SrpViewModelListener mViewModelListener;
    /**
     * Ad queue taken from the first batch of a search and drawn from for every later page.
     */
    private Queue<Business> mBusinessSRPAds = null;
    private SrpViewImpl mSrpViewImpl;
    /**
     * Holds only the batch being built; it is cleared at the start of each successful download and
     * handed to the list listener so the list appends just the new items.
     */
    private List<DataBlob> mAddMoreListItems; //cluster downloaded items, ads, promos

    private SrpUpdateListViewListener mSrpUpdateListViewListener;
    private SrpUpdateMapViewListener mSrpUpdateMapViewListener;
    private boolean mShowTopRecommendedBar;
    private SrpListAdapter mSrpListAdapter;
    /**
     * The ads and listings of the current batch, kept for impression logging and cleared after
     * each log call; bars, legal and add-business items are never added.
     */
    private ArrayList<DataBlob> mTrackingNewItemList = new ArrayList<>();

    SrpViewModel(Context context, SrpViewModelListener listener) {
        mContext = context;
        mViewModelListener = listener;
        mSrpViewImpl = new SrpViewImpl(mContext);
        mSearchParameters = new SearchParameters();
        mSrpListItems = new ArrayList<>();
        mAddMoreListItems = new ArrayList<>();
        mIsMapExpanded = false;
        mInitialMapPopulated = false;
    }

    /**
     * Setting mSyndicationExtra to null makes the next download start at offset 0 and rebuild the
     * heading bar, legal item and ad queue. The ad queue itself is replaced only when that first
     * batch arrives.
     */
    void clearListAndMapData() {
        mIsNewSearch = true;
        mSrpListItems.clear();
        mAddMoreListItems.clear();
        mInitialMapPopulated = false;
        mSyndicationExtra = null;
    }

    void setUpdateListViewListener(SrpUpdateListViewListener srpUpdateListViewListener) {
        this.mSrpUpdateListViewListener = srpUpdateListViewListener;
    }

    void setUpdateMapViewListener(SrpUpdateMapViewListener srpUpdateMapViewListener) {
        this.mSrpUpdateMapViewListener = srpUpdateMapViewListener;
    }

    void setSrpListAdapter(SrpListAdapter srpListAdapter) {
        this.mSrpListAdapter = srpListAdapter;
    }

    SrpListAdapter getSrpListAdapter() {
        return mSrpListAdapter;
    }

    /**
     * Appends "city-state/" and the search term to the base string, e.g. city Austin, state TX,
     * term pizza gives the base followed by "Austin-TX/pizza". With no location only the term is
     * appended.
     */
    private Uri getAppindexingUrl(Location location) {
        StringBuilder m_url = new StringBuilder(mContext.getString(R.string.app_indexing_url));
        if (location != null) {
            m_url.append(location.city).append("-").append(location.state).append("/");
        }
        m_url.append(mSearchParameters.searchTerm);
        return Uri.parse(m_url.toString());
    }

    /**
     * The title becomes "pizza - Austin, TX", or "pizza - TX" when the city is empty. The same
     * session location feeds the URL so that title and link agree.
     */
    Action getAppindexingAction() {
        StringBuilder m_title = new StringBuilder(mSearchParameters.searchTerm);
        Location location = Data.appSession().getLocation();
        if (location != null) {
            m_title.append(" - ");
            if (!TextUtils.isEmpty(location.city)) {
                m_title.append(location.city);
                m_title.append(", ");
            }
            m_title.append(location.state);
        }
        Thing object = new Thing.Builder()
                .setName(m_title.toString())
                .setDescription(String.format(mContext.getString(R.string.view_business_listing_page), mSearchParameters.searchTerm))
                .setUrl(getAppindexingUrl(location))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    /**
     * Missing boolean extras default to false except downloadAds, which defaults to true.
     * isTopRatedSrp is derived from whether a top-rated category was given rather than read
     * directly.
     */
    void parseIntent(Intent intent) {
        mSearchParameters.searchTerm = intent.getStringExtra("searchTerm");
        mSearchParameters.setVoiceSearch(intent.getBooleanExtra("isVoiceSearch", false));
        mSearchParameters.downloadAds = intent.getBooleanExtra("downloadAds", true);
        mSearchParameters.setChainId(intent.getStringExtra("chainId"));
        mSearchParameters.setChainSearchRadius(intent.getStringExtra("searchRadius"));
        mSearchParameters.setChainMyBookLocation((LatLng) intent.getParcelableExtra("chainMyBookLocation"));
        mSearchParameters.setCategorySearch(intent.getBooleanExtra("isCategorySearch", false));
        mSearchParameters.setChainNearByCategory(intent.getStringExtra("nearbyCategory"));
        mSearchParameters.setRestaurantFilter((RestaurantFilter) intent.getParcelableExtra("restaurantFilter"));
        mSearchParameters.restaurantType = intent.getStringExtra("restaurantType");
        mSearchParameters.isMenuSearch = intent.getBooleanExtra("isMenuSearch", false);
        mSearchParameters.setSearchLocation(intent.getStringExtra("location"));
        mSearchParameters.setTopRatedCategory(intent.getStringExtra("topRatedCategory"));
        mSearchParameters.isTopRatedSrp = !TextUtils.isEmpty(mSearchParameters.getTopRatedCategory());
        mSearchParameters.setSrpType(intent.getIntExtra("srpType", 0));
        mSearchParameters.actionType = intent.getIntExtra("action", 0);
        // An action value of 0 means none; only values 1 to 5 change an action field.
        if (mSearchParameters.actionType != 0)
            setActionType(mSearchParameters.actionType);
        mSearchParameters.setSortType(intent.getStringExtra("sort"));
        mSearchParameters.setSearchTypeId(intent.getStringExtra("searchTypeId"));
        mSearchParameters.isChainFromMybook = intent.getBooleanExtra("chainFromMyBook", false);
        mSearchParameters.setBackEnabled(intent.getBooleanExtra("isBackEnabled", false));
        mSearchParameters.loggingProp7 = intent.getStringExtra("loggingProp7");
        mSearchParameters.setAutoSuggestSearch(intent.getBooleanExtra("IsAutoSuggestSearch", false));

        // Publishes the same parameter object to the logging class, so later logging reads
        // whatever this view model changes.
        SRPLogging.mSearchParameters = mSearchParameters;
    }

    /**
     * Maps each code from 1 to 5 onto one of five action fields and sets that field to 2; any
     * other code leaves them all untouched.
     */
    private void setActionType(int actionType) {
        switch (actionType) {
            case 1:
                mSearchParameters.m_actionReservation = 2;
                break;
            case 2:
                mSearchParameters.m_actionOrderOnline = 2;
                break;
            case 3:
                mSearchParameters.m_actionMovieTicketing = 2;
                break;
            case 4:
                mSearchParameters.m_actionScheduling = 2;
                break;
            case 5:
                mSearchParameters.m_actionShowTimes = 2;
                break;
        }
    }

    /**
     * The offset is the number of listings already received, so a first page requests from 0. An
     * offset of exactly 10 means the second page is being requested, which is logged as the first
     * infinite-scroll load.
     */
    public void downloadSrpData(boolean getAds, boolean initialLoad) {
        int downloadOffset = 0;
        if (mSyndicationExtra != null) {
            downloadOffset = mSyndicationExtra.totalDownloaded;
            if (downloadOffset == 10) {
                SRPLogging.loggingFirstInfiniteScrollClick(mContext);
            }
        }
        mSrpViewImpl.runTaskSrpDownload(mSearchParameters, getAds, this, downloadOffset);
        if (initialLoad)
            mViewModelListener.onStartLoading();
    }

    /**
     * Always starts at offset 0, whatever pages were loaded before.
     */
    void getLocationAndDownloadSrpData(boolean getAds, boolean initialLoad) {
        mSrpViewImpl.runTaskEnterManualLocation(mSearchParameters, getAds, this, 0);
        if (initialLoad)
            mViewModelListener.onStartLoading();
    }

    /**
     * Marks a new search before reverse geocoding; when a location is found,
     * onReverseGeoLocationFound clears the list and downloads a fresh first page with ads.
     */
    void redoSearchOnMap(LatLng position) {
        mIsNewSearch = true;
        mSrpViewImpl.runTaskReverseGeoLocation(position, this);
    }

    /**
     * Divides totalDownloaded by 10 and adds one when the final partial page has arrived. For 25
     * downloaded of 25 available this gives 2 + 1 = 3, while 20 of 50 gives 2. It relies on
     * mSyndicationExtra being set whenever the list has items.
     */
    public int getCurrentPageNumber() {
        int pageNumber = 0;
        if (mSrpListItems.size() > 0) {
            pageNumber = mSyndicationExtra.totalDownloaded / 10;
            if (mSyndicationExtra.totalDownloaded == mSyndicationExtra.totalAvailable && mSyndicationExtra.totalDownloaded % 10 > 0)
                pageNumber++;
        }
        return pageNumber;
    }

    public int getPTATopReviewBusinessPromoId() {
        // Integer.MIN_VALUE stands for no promo, so the greater-than-zero check for the top-rated
        // bar fails.
        int promoId = Integer.MIN_VALUE;
        Promo promo = Data.appSession().getPromo();
        if (promo != null) {
            promoId = promo.id;
        }
        return promoId;
    }

    private Business getBusinessSRPAds() {
        Business blob = null;
        if (mBusinessSRPAds != null && mBusinessSRPAds.size() > 0) {
            // Polls while more than one ad remains but only peeks at the last, so the last ad
            // stays and repeats. A queue [A, B] yields A, then B, then B on every later call.
            blob = mBusinessSRPAds.size() > 1 ? mBusinessSRPAds.poll() : mBusinessSRPAds.peek();
        }
        return blob;
    }

    /**
     * Returns a copy of the next queued ad with a cloned impression. It returns null for an empty
     * batch, an empty or null queue, or a failed clone.
     */
    private Business appendAd(BusinessSearchResult businessSearchResult) {
        Business result = null;
        if (businessSearchResult != null && businessSearchResult.businesses != null && businessSearchResult.businesses.length > 0) {
            Business adObject = getBusinessSRPAds();
            if (adObject != null) {
                try {
                    Business adBusiness = (Business) adObject.clone();
                    // A fresh random impression id lets each inserted copy be counted as its own
                    // impression, even when the same ad repeats.
                    String impressionId = UUID.randomUUID().toString();
                    BusinessImpression adImpression = (BusinessImpression) adObject.impression.clone();
                    adImpression.impressionId = impressionId;
                    adBusiness.impression = adImpression;
                    result = adBusiness;
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    @Override
    public void onListingsDownloadSuccessful(BusinessSearchResult businessSearchResult) {
        // A null or empty batch skips all list building and falls through to the zero-state branch
        // below.
        if (businessSearchResult != null && businessSearchResult.businesses != null && businessSearchResult.businesses.length > 0) {
            int numberOfAdsAdded = 0;
            SRPLogging.mListItemSize = businessSearchResult.businesses.length;
            mViewModelListener.onFinishLoading();
            mAddMoreListItems.clear();
            boolean newSearch = false;

            // A null extra means this is the first batch of the search, so the page-level items
            // are set up once here.
            if (mSyndicationExtra == null) {
                //FIRST BATCH JUST DOWNLOADED - add Top Recommendation Bar and ad
                mSyndicationExtra = businessSearchResult.syndicationExtra;
                mShowTopRecommendedBar = businessSearchResult.showTopRecommended;
                newSearch = true;

                if (mSyndicationExtra != null) {
                    logFacebookEvent("Searches_Performed");
                }
                // The heading bar needs three things: a search that is not top-rated, the server's
                // showTopRecommended flag, and a positive promo id. Its text falls back to
                // "Businesses" when the first heading entry is missing or empty.
                if (!mSearchParameters.isTopRatedSrp && mShowTopRecommendedBar && getPTATopReviewBusinessPromoId() > 0) {
                    //ADD SRP TOP RATED BAR
                    String srpHeadingBarText = "Businesses";
                    if (mSyndicationExtra.headingText != null && mSyndicationExtra.headingText.length > 0 && !TextUtils.isEmpty(mSyndicationExtra.headingText[0])) {
                        srpHeadingBarText = mSyndicationExtra.headingText[0];
                    }
                    SrpTopRatedBar srpTopRatedBar = new SrpTopRatedBar();
                    srpTopRatedBar.setDisplayText(mContext, srpHeadingBarText);
                    mAddMoreListItems.add(srpTopRatedBar);
                }
                if (mSyndicationExtra != null && mSyndicationExtra.showSearchDisclaimer) {
                    //ADD SRP LEGAL ITEM
                    BusinessLegal businessLegal = new BusinessLegal();
                    mAddMoreListItems.add(businessLegal);
                }
                if (mSyndicationExtra != null && !TextUtils.isEmpty(mSyndicationExtra.didYouMean)) {
                    mSrpViewImpl.runTaskShowDidYouMean(mSyndicationExtra.didYouMean, mViewModelListener);
                }
                // The ad queue is replaced on every first batch, and set to null when the result
                // carries no ads.
                if (businessSearchResult.m_businessSRPAds != null && businessSearchResult.m_businessSRPAds.size() > 0) {
                    mBusinessSRPAds = businessSearchResult.m_businessSRPAds;
                } else {
                    mBusinessSRPAds = null;
                }
                // On the first page an ad, when available, is placed ahead of the listings.
                Business addAd = appendAd(businessSearchResult);
                if (addAd != null) {
                    //ADD SRP AD ITEM
                    mAddMoreListItems.add(addAd);
                    mTrackingNewItemList.add(addAd);
                    numberOfAdsAdded++;
                }
            }
            //ADD SRP LISTING ITEMS
            mAddMoreListItems.addAll(Arrays.asList(businessSearchResult.businesses));
            mTrackingNewItemList.addAll(Arrays.asList(businessSearchResult.businesses));
            int numLastDownload = businessSearchResult.businesses.length;
            mSyndicationExtra.totalDownloaded += numLastDownload;
            // A batch of fewer than 10 marks the end, so totalAvailable is pinned to the
            // downloaded total. Batches of 10, 10 and 5 give 25 and 25, which getCurrentPageNumber
            // then counts as 3 pages.
            if (numLastDownload < 10) {
                mSyndicationExtra.totalAvailable = mSyndicationExtra.totalDownloaded;
            }

            // Runs each time the total reaches a multiple of 40. With 10-item pages that is after
            // the 4th and 8th pages, and the entry goes before this batch's trailing ad.
            if ((mSyndicationExtra.totalDownloaded % 40) == 0) {
                //ADD SRP ADD BUSINESS ITEM
                mSrpViewImpl.appendAddBusiness(businessSearchResult, mAddMoreListItems, mSearchParameters.isTopRatedSrp);
            }
            // A trailing ad is added only when the batch has more than two listings.
            if (businessSearchResult.businesses.length > 2) {
                Business addAd = appendAd(businessSearchResult);
                if (addAd != null) {
                    //ADD SRP AD ITEM
                    mAddMoreListItems.add(addAd);
                    mTrackingNewItemList.add(addAd);
                    numberOfAdsAdded++;
                }
            }
            // The running list is extended before the list and map updates, so map ranges computed
            // from its size include this batch.
            mSrpListItems.addAll(mAddMoreListItems);
            if (mSrpUpdateListViewListener != null) {
                mSrpViewImpl.runTaskUpdateList(mSrpUpdateListViewListener, mAddMoreListItems);
            }
            // The map is filled only on the first successful batch after a reset; new searches
            // start it at position 0. The search analytics event is sent at the same point, once
            // per search.
            if (mSrpUpdateMapViewListener != null && !mInitialMapPopulated) {
                int firstVisiblePosition = 0;
                if (mSrpListAdapter != null && !mIsNewSearch)
                    firstVisiblePosition = mSrpListAdapter.getFirstVisibleItemPosition();
                mSrpViewImpl.runTaskUpdateMap(mSrpUpdateMapViewListener, 0, mSrpListItems.size(), firstVisiblePosition);
                mInitialMapPopulated = true;
                LocalyticsLogging.getInstance().eventPerformSearch(businessSearchResult, mSearchParameters.searchTerm, mSearchParameters.isAutoSuggestSearch());
            }
            SRPLogging.loggingPageViews(mContext, this, businessSearchResult.requestId, newSearch);
            // Impressions are logged from the tracking list, which holds only this batch's ads and
            // listings; clearing it keeps the next batch from logging them again.
            SRPLogging.loggingImpression(mContext, mTrackingNewItemList, numberOfAdsAdded, businessSearchResult.requestId, getCurrentPageNumber());
            mTrackingNewItemList.clear();
        } else {
            // An empty result on a later page changes nothing and does not call onFinishLoading;
            // only a new search shows the zero state.
            if (mIsNewSearch)
                mViewModelListener.onZeroState(4);
        }

    }

    @Override
    public void onGasPricesDownloadSuccessful(GasPricesResult gasPricesResult) {
        // Gas results are ordered or filtered by the user's grade and sort settings. They set no
        // syndication extra and get no ads, and the list listener receives the whole running list
        // rather than just the new stations.
        if (gasPricesResult != null && gasPricesResult.gasStations != null && gasPricesResult.gasStations.length > 0) {
            mViewModelListener.onFinishLoading();
            GasStation[] gasPrices = gasPricesResult.getGasStations(Data.userSettings().gasGrade().get(), Data.userSettings().gasSort().get());
            mSrpListItems.addAll(Arrays.asList(gasPrices));

            //update list view
            if (mSrpUpdateListViewListener != null) {
                mSrpViewImpl.runTaskUpdateList(mSrpUpdateListViewListener, mSrpListItems);
            }

            //update map view
            if (mSrpUpdateMapViewListener != null && !mInitialMapPopulated) {
                int firstVisiblePosition = 0;
                if (mSrpListAdapter != null && !mIsNewSearch)
                    firstVisiblePosition = mSrpListAdapter.getFirstVisibleItemPosition();
                mSrpViewImpl.runTaskUpdateMap(mSrpUpdateMapViewListener, 0, mSrpListItems.size(), firstVisiblePosition);
                mInitialMapPopulated = true;
            }

        }

    }

    /**
     * Redraws the map for the whole running list, starting from the given first visible item,
     * regardless of mInitialMapPopulated.
     */
    void updateMapMarkers(int firstVisibleItem) {
        mSrpViewImpl.runTaskUpdateMap(mSrpUpdateMapViewListener, 0, mSrpListItems.size(), firstVisibleItem);
    }

    @Override
    public void onListingsDownloadFailed(int message) {
        // The failure code is passed through unchanged as the zero-state code.
        mViewModelListener.onZeroState(message);
        switch (message) {
            case 1: {
                mViewModelListener.onZeroState(message);
                break;
            }
        }
    }

    /**
     * Uses the current search parameters as they stand, clearing old results and requesting a
     * first page with ads and the loading indicator.
     */
    @Override
    public void onReverseGeoLocationFound(Location location) {
        clearListAndMapData();
        downloadSrpData(true, true);
    }

    /**
     * These feature checks and the ones below all return false before the first batch arrives and
     * after clearListAndMapData.
     */
    boolean isResultRestaurant() {
        return (mSyndicationExtra != null && mSyndicationExtra.isRestaurant);
    }

    boolean hasMovieTicketing() {
        return (mSyndicationExtra != null && mSyndicationExtra.isMovie);
    }

    boolean hasShowtimes() {
        return (mSyndicationExtra != null && mSyndicationExtra.hasShowtimes);
    }

    boolean hasSchedulingAction() {
        return (mSyndicationExtra != null && mSyndicationExtra.isScheduling);
    }

    boolean hasReservationAction() {
        return (mSyndicationExtra != null && mSyndicationExtra.isReservation);
    }

    boolean hasOrderOnlineAction() {
        return (mSyndicationExtra != null && mSyndicationExtra.isOrderOnline);
    }

    boolean hasBBBAction() {
        return (mSyndicationExtra != null && mSyndicationExtra.bbbDisplayRatingsCount > 0);
    }

    /**
     * A blob counts as a listing when it is none of the eight helper or ad types named here; any
     * other DataBlob subtype passes.
     */
    boolean isBusinessListing(DataBlob blob) {
        return !(blob instanceof AdMPL)
                && !(blob instanceof AdPPC)
                && !(blob instanceof AdPMP)
                && !(blob instanceof AddBusiness)
                && !(blob instanceof SrpTopRatedBar)
                && !(blob instanceof ListProgressBar)
                && !(blob instanceof BusinessLegal)
                && !(blob instanceof GasStation);
    }

    private void logFacebookEvent(String eventName) {
        // Reads mSyndicationExtra.code, so it is only called after a non-null extra has been
        // stored.
        FacebookHelper.getInstance(mContext).facebookEventLog(mContext, eventName, mSyndicationExtra.code);
    }

    //**********************************Parcelable start******************************************************************
    private SrpViewModel(Parcel in) {
        // Reads in the same order writeToParcel writes: the extra, the top-bar flag byte, a
        // list-presence byte, then the list. All other fields keep their initializers or Java
        // defaults.
        mSyndicationExtra = (BusinessSyndicationExtra) in.readValue(BusinessSyndicationExtra.class.getClassLoader());
        mShowTopRecommendedBar = in.readByte() != 0x00;
        // A byte of 0x01 means a list follows, and 0x00 restores a null list.
        if (in.readByte() == 0x01) {
            mSrpListItems = new ArrayList<>();
            in.readList(mSrpListItems, DataBlob.class.getClassLoader());
        } else {
            mSrpListItems = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The write order must match the parcel constructor's reads exactly, or later fields would
        // be read from the wrong bytes.
        dest.writeValue(mSyndicationExtra);
        dest.writeByte((byte) (mShowTopRecommendedBar ? 0x01 : 0x00));
        if (mSrpListItems == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(mSrpListItems);
        }
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<SrpViewModel> CREATOR = new Parcelable.Creator<SrpViewModel>() {
        @Override
        public SrpViewModel createFromParcel(Parcel in) {
            return new SrpViewModel(in);
        }

        @Override
        public SrpViewModel[] newArray(int size) {
            return new SrpViewModel[size];
        }
    };

}
