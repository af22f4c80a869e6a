/*
 * Shows one history page, businesses on page 0 or past searches on page 1, in a list that is
 * filled ten rows at a time. onCreate queues the first fetch, and runTask maps each task id to
 * either a fetch step or a UI step. Each fetch hands its slice to the matching UI step, which
 * feeds the adapter and switches to the search prompt when the adapter has no rows. Scrolling to
 * the end asks for another slice only while the last one came back full. Tapping a business opens
 * it through BPPIntent, and tapping a search replays it, geocoding the saved address first when
 * the entry has no coordinates.
 */
package com.pelnonix.android.ypmobile.history;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.bpp.BPPUtil;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.MyHistoryActivitiesResult;
import com.pelnonix.android.ypmobile.data.MyHistoryBusiness;
import com.pelnonix.android.ypmobile.data.MyHistorySearches;
import com.pelnonix.android.ypmobile.data.MyHistorySearchesResult;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.session.AppSession;
import com.pelnonix.android.ypmobile.fragments.YPFragment;
import com.pelnonix.android.ypmobile.intent.BPPIntent;
import com.pelnonix.android.ypmobile.intent.SRPIntent;
import com.pelnonix.android.ypmobile.intent.SearchIntent;
import com.pelnonix.android.ypmobile.task.GoogleGeoTask;
import com.pelnonix.android.ypmobile.task.MyHistoryBusinessesTask;
import com.pelnonix.android.ypmobile.task.MyHistorySearchesTask;
import com.pelnonix.android.ypmobile.task.TripAdvisorTrackingTask;
import com.pelnonix.android.ypmobile.util.BitmapCache;
import com.pelnonix.android.ypmobile.view.InfiniteListView;

public class HistoryFragment extends YPFragment implements AdapterView.OnItemClickListener, Session.Listener {

    /**
     * Ids dispatched in runTask: 1 and 2 fetch a slice, 3 and 4 apply a slice to the list, 9 and
     * 10 geocode a saved search and act on the result, and 11 sends the tracking pixel.
     */
    private static final int TASK_BUSINESSES = 1;
    private static final int TASK_SEARCHES = 2;

    private static final int TASK_UPDATE_BUSINESS_UI = 3;
    private static final int TASK_UPDATE_SEARCHES_UI = 4;

    private static final int TASK_EMPTY = 9;
    private static final int TASK_UPDATE_EMPTY = 10;

    private static final int TASK_TRACKING_PIXEL_LOAD = 11;
    /**
     * Static, so it is shared by every instance: once one businesses page queues the pixel, no
     * instance queues it again until newInstance(0) resets the flag.
     */
    private static boolean m_taTrackingPixelSent = false;

    private static final String ARG_PAGE = "page";

    /**
     * Page index read from ARG_PAGE. Every branch in this class tests only for 0 or 1, so any
     * other value fetches nothing and ignores taps and scrolling.
     */
    private int mSelectedPage;
    private BitmapCache mCache;
    private InfiniteListView mListView;
    private TextView mNoHistoryText;
    private RelativeLayout mSearchLayout;
    private Button mSearchField;
    private ProgressBar mProgressBar;
    /**
     * Set for the span of one fetch, so a second fetch request that arrives meanwhile, such as
     * from a repeated scroll to the end, returns without fetching.
     */
    private boolean mIsDownloading;
    /**
     * Most recent non-null business slice, not the whole list. Its itemCount decides whether
     * scrolling may ask for more.
     */
    private MyHistoryActivitiesResult mBusinessesList;
    private MyHistorySearches mSearchesList;
    private HistoryAdapter mHistoryAdapter;
    private Context mContext;
    /**
     * Limits the business impression log to one call per fragment instance.
     */
    private boolean mHistoryImpressionShown;
    /**
     * Search term kept by performSearch for the geocode path, because updateLocationUI runs later
     * and no longer has the tapped item.
     */
    private String mSearchTerm;
    private OnHistoryActionsListener mOnHistoryActionListener;
    /**
     * Geocode result passed from runTaskGeoLocation to updateLocationUI. It is set to null when
     * the lookup throws.
     */
    private Location[] mLocations;

    /**
     * Shared by the search icon layout and the search button. It logs the current page name, opens
     * the search screen and then asks the host to finish, so the host must already be attached.
     */
    private final View.OnClickListener onSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String lCurrentPageName = HistoryUtils.getPageName(mSelectedPage);
            HistoryLogging.logSearchFieldClick(mContext, lCurrentPageName);
            SearchIntent i = new SearchIntent(mContext);
            startActivity(i);
            mOnHistoryActionListener.finishActivity();
        }
    };

    public static HistoryFragment newInstance(int pPage) {
        // The page index travels in the fragment arguments, and onCreate reads it back.
        HistoryFragment fragment = new HistoryFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pPage);
        fragment.setArguments(args);

        // Creating the first tab allows the TripAdvisor tracking pixel to be sent again.
        boolean resetter = (pPage == 0);
        if (resetter) {
            m_taTrackingPixelSent = false;
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        mContext = this.getActivity();

        // The default of 0 falls back to the businesses page when the argument is absent.
        mSelectedPage = getArguments().getInt(ARG_PAGE, 0);

        // Reuses a cache that the activity kept across a configuration change, or creates a new
        // one if there is none.
        mCache = (BitmapCache) getActivity().getLastCustomNonConfigurationInstance();
        if (mCache == null) {
            mCache = new BitmapCache(512 * 1024);
        }

        // The fetch step calls mListView and the update step uses the adapter and the views. This
        // first fetch therefore depends on the rest of onCreate and on onCreateView having run by
        // the time its steps execute.
        downloadData();

        mHistoryAdapter = new HistoryAdapter(getActivity(), mCache);
        mHistoryAdapter.setPage(mSelectedPage);
    }

    @Override
    public void onAttach(Activity pActivity) {
        // The host must implement OnHistoryActionsListener. The cast is checked here, at attach
        // time, instead of failing later on the first search click or geocode result.
        super.onAttach(pActivity);
        try {
            mOnHistoryActionListener = (OnHistoryActionsListener) pActivity;
        } catch (ClassCastException lException) {
            throw new ClassCastException(pActivity.toString() + "must implement OnHistoryUnavailableListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clear-all broadcasts and session changes are only heard between onResume and onPause.
        // One that arrives while the fragment is paused is not received.
        registerBroadcastReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterBroadcastReceivers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties and drops the cache. onCreate obtains or builds a cache again the next time the
        // fragment is created.
        mCache.clear();
        mCache = null;
    }

    private void downloadData() {
        // Chooses the fetch for this page. For any other page value nothing is fetched, and the
        // progress bar shown in onCreateView stays visible.
        if (mSelectedPage == 0){
            execBG(TASK_BUSINESSES);
        } else if (mSelectedPage == 1) {
            execBG(TASK_SEARCHES);
        }
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        View view = pInflater.inflate(R.layout.fragment_history_list, pContainer, false);

        mListView = (InfiniteListView) view.findViewById(R.id.pageitems);
        mListView.setOnInfiniteScrollListener(getOnInfiniteScrollListener());
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mHistoryAdapter);
        // The list starts in the end state. Only a fetch that returns a full slice of 10 calls
        // ready(), which lets infinite scrolling ask for more.
        mListView.end();

        mNoHistoryText = (TextView) view.findViewById(R.id.no_history_text);
        mSearchLayout = (RelativeLayout) view.findViewById(R.id.search_icon_layout);
        mSearchLayout.setOnClickListener(onSearchClickListener);

        mSearchField = (Button) view.findViewById(R.id.history_search_field);
        mSearchField.setOnClickListener(onSearchClickListener);

        mProgressBar = (ProgressBar) view.findViewById(R.id.my_history_progressbar);
        // Stays visible until the first UI update step hides it, and that step hides it even when
        // the slice is null.
        mProgressBar.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> pAdapterView, View pView, int pI, long pL) {
        // The row is cast by page: MyHistoryBusiness on page 0 and MyHistorySearchesResult on page
        // 1. This only works because onCreate gave the adapter the same page through setPage.
        if (pAdapterView == mListView && mHistoryAdapter.getItem(pI) != null) {
            if (mSelectedPage == 0){
                MyHistoryBusiness lMyHistoryBusiness = (MyHistoryBusiness) mHistoryAdapter.getItem(pI);
                if (lMyHistoryBusiness != null) {
                    HistoryLogging.logBusinessItemClick(lMyHistoryBusiness, mContext, HistoryUtils.getPageName(mSelectedPage));
                    BPPIntent o = new BPPIntent(mContext, BPPUtil.getBPPActivity());
                    // Only the wrapped business is passed to the intent, not the history entry.
                    o.setBusiness(lMyHistoryBusiness.business);
                    startActivity(o);
                }
            }   else if (mSelectedPage == 1) {
                MyHistorySearchesResult lMyHistorySearches = (MyHistorySearchesResult) mHistoryAdapter.getItem(pI);
                if (lMyHistorySearches != null) {
                    performSearch(lMyHistorySearches);
                }
            }
        }
    }

    private InfiniteListView.OnInfiniteScrollListener getOnInfiniteScrollListener() {
        InfiniteListView.OnInfiniteScrollListener lListener = new InfiniteListView.OnInfiniteScrollListener() {
            @Override
            public void onInfiniteScrolled(InfiniteListView listView) {
                // Asks for the next slice only when the last slice held exactly 10 items, the page
                // limit. For example, a slice of 7 is treated as the last one, so further
                // scrolling fetches nothing.
                if (mSelectedPage == 0) {
                    if (mBusinessesList.itemCount == 10)
                        execBG(TASK_BUSINESSES);
                } else if (mSelectedPage == 1) {
                    if (mSearchesList.itemCount == 10)
                        execBG(TASK_SEARCHES);
                }
            }
        };
        return lListener;
    }

    private void registerBroadcastReceiver() {
        // Listens locally for the MYHISTORY_CLEAR_ALL action and joins the app session listeners.
        // Both registrations are undone in unregisterBroadcastReceivers.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnonix.android.MYHISTORY_CLEAR_ALL");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(historyClearReceiver, filter);
        Data.appSession().addListener(this);
    }

    private void unregisterBroadcastReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(historyClearReceiver);
        Data.appSession().removeListener(this);
    }

     private final BroadcastReceiver historyClearReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context pContext, Intent pIntent) {
                clearAll();
            }
        };

    @Override
    public void runTask(int pTask, Object... pParams) {
        // Each case catches and prints its own exception, so a failing step goes no further than
        // here. Ids that are not listed are ignored.
        switch (pTask) {
            case TASK_BUSINESSES:
                try {
                    runTaskBusinesses();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case TASK_UPDATE_BUSINESS_UI:
                try {
                    runTaskUpdateBusinessUI((MyHistoryActivitiesResult) pParams[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case TASK_SEARCHES:
                try {
                    runTaskSearches();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case TASK_UPDATE_SEARCHES_UI:
                try {
                    runTaskUpdateSearchesUI((MyHistorySearches) pParams[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case TASK_TRACKING_PIXEL_LOAD:
                try {
                    runTaskLoadTrackingPixel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case TASK_EMPTY :
                try {
                    runTaskGeoLocation(pParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case TASK_UPDATE_EMPTY :
                try {
                    updateLocationUI();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private void runTaskLoadTrackingPixel() {
        // The pixel address comes from a string resource. Failures are only printed, and
        // m_taTrackingPixelSent was already set when this task was queued, so the pixel is not
        // queued again.
        String adURL = getResources().getString(R.string.ta_android_app_mobile_history);
        try {
            TripAdvisorTrackingTask lTAAdTask = new TripAdvisorTrackingTask(adURL);
            lTAAdTask.execute();
        } catch(Exception e){
            e.printStackTrace();
        }
    }


    private void runTaskBusinesses() {
        if (!mIsDownloading) {
            mIsDownloading = true;
            // Fetches up to 10 businesses starting at the adapter's current row count, or at 0
            // before the first successful fetch. For example, with 20 rows already shown the
            // offset is 20.
            MyHistoryBusinessesTask lMyHistoryBusinessesTask = new MyHistoryBusinessesTask(getActivity());
            lMyHistoryBusinessesTask.setOffset(mBusinessesList == null ? 0 : mHistoryAdapter.getCount());
            lMyHistoryBusinessesTask.setLimit(10);
            try {
                MyHistoryActivitiesResult lResult = lMyHistoryBusinessesTask.execute();
                // A null result keeps the previous slice. The end/ready decision below is then
                // based on the old itemCount, and no rows are added.
                if (lResult != null) {
                    mBusinessesList = lResult;
                }
                // The slice is handed to the UI step even when it is null, so the progress bar
                // still hides and the empty check still runs.
                execUI(TASK_UPDATE_BUSINESS_UI, lResult);

                // A full slice of 10 calls ready() so scrolling can fetch again. Anything less
                // calls end() and stops paging.
                if (mBusinessesList.itemCount < 10) {
                    mListView.end();
                } else {
                    mListView.ready();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared after the catch as well, so a failed fetch does not block later fetches.
            mIsDownloading = false;
        }
    }


    /**
     * This adds the latest slice to the adapter's business data and hides the progress bar.
     * It also sends the one-time impression log and tracking pixel.
     */
    private void runTaskUpdateBusinessUI(MyHistoryActivitiesResult pSlice) {
        mProgressBar.setVisibility(View.GONE);
        if (pSlice != null) {
            mHistoryAdapter.setHistoryBusiness(pSlice);
            mHistoryAdapter.notifyDataSetChanged();
            mListView.invalidate();

            // Logs the first business of the first slice that has rows, at most once for this
            // instance.
            if (!mHistoryImpressionShown && mBusinessesList.itemCount > 0 && mBusinessesList.businesses != null && mBusinessesList.businesses.length > 0) {
                HistoryLogging.logMyHistoryBusinesses(mBusinessesList.businesses[0], mContext, HistoryUtils.getPageName(mSelectedPage));
                mHistoryImpressionShown = true;
            }

            // Scans the slice for the first rateable business whose tripAdvisor rating is above 0
            // and queues a single pixel send. The flag check at the top of the loop stops the scan
            // after that match.
            if (!m_taTrackingPixelSent && mBusinessesList.itemCount > 0 && mBusinessesList.businesses != null && mBusinessesList.businesses.length > 0) {
                MyHistoryActivitiesResult lMyHistoryBusinessesResults = mBusinessesList;
                for (int i = 0; i < lMyHistoryBusinessesResults.businesses.length; i++) {
                    if (m_taTrackingPixelSent)
                        break;

                    Business lBusiness = lMyHistoryBusinessesResults.businesses[i].business;
                    if (lBusiness.rateable && lBusiness.tripAdvisor != null && lBusiness.tripAdvisor.rating > 0) {
                        execBG(TASK_TRACKING_PIXEL_LOAD);
                        m_taTrackingPixelSent = true;
                    }
                }
            }
        }
        // Runs even for a null slice, so a first fetch that fails still brings up the search
        // prompt.
        updateEmptyView();
    }

    /**
     * Same paging, offset and end/ready rules as runTaskBusinesses, applied to searches and
     * mSearchesList.
     */
    private void runTaskSearches() {
        if (!mIsDownloading) {
            mIsDownloading = true;
            MyHistorySearchesTask lMyHistorySearchesTask = new MyHistorySearchesTask(getActivity());
            lMyHistorySearchesTask.setOffset(mSearchesList == null ? 0 : mHistoryAdapter.getCount());
            lMyHistorySearchesTask.setLimit(10);
            try {
                MyHistorySearches lResult = lMyHistorySearchesTask.execute();
                if (lResult != null) {
                    mSearchesList = lResult;
                }
                execUI(TASK_UPDATE_SEARCHES_UI, lResult);
                if (mSearchesList.itemCount < 10) {
                    mListView.end();
                } else {
                    mListView.ready();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mIsDownloading = false;
        }
    }

    private void runTaskUpdateSearchesUI(MyHistorySearches pSlice) {
        mProgressBar.setVisibility(View.GONE);
        if (pSlice != null) {
            mHistoryAdapter.setHistorySearches(pSlice);
            mHistoryAdapter.notifyDataSetChanged();
            mListView.invalidate();
        }
        updateEmptyView();
    }

    private void updateEmptyView() {
        // Switches to the search prompt when the adapter has no rows. No code in this class makes
        // the list visible again afterwards.
        if (mHistoryAdapter.getCount() <= 0) {
            showSearchMessage();
        }
    }

    /**
     * Empties the adapter and shows the search prompt. It is called for the clear-all broadcast
     * and when the session user becomes null or is signed out.
     */
    public void clearAll() {
        mHistoryAdapter.clearAll();
        mHistoryAdapter.notifyDataSetChanged();
        mListView.invalidate();

        updateEmptyView();
    }

    private void showSearchMessage() {
        mListView.setVisibility(View.GONE);
        mSearchLayout.setVisibility(View.VISIBLE);
        mNoHistoryText.setVisibility(View.VISIBLE);
    }

    /**
     * Geocodes the saved address of a search that has no coordinates. If the address is null
     * nothing happens and no UI step follows. Otherwise the UI step runs after both success and
     * failure, reading mLocations.
     */
    private void runTaskGeoLocation(Object... pParams) {
        MyHistorySearchesResult myHistorySearchesResult = (MyHistorySearchesResult) pParams[0];
        String lAddress = myHistorySearchesResult.address;
        if (lAddress != null) {
            GoogleGeoTask task = new GoogleGeoTask(mContext);
            task.setAddress(lAddress);
            try {
                Location[] result = task.execute();
                mLocations = result;
                execUI(TASK_UPDATE_EMPTY);
            } catch (Exception e) {
                e.printStackTrace();
                mLocations = null;
                execUI(TASK_UPDATE_EMPTY);
            }
        }
    }

    private void performSearch(MyHistorySearchesResult pHistorySearchItemResult) {
        Location lAppSessionLocation = new Location();
        // A coordinate of exactly 0.0 on either axis is treated as missing. For example, latitude
        // 34.05 with longitude 0.0 takes the geocode path.
        if(pHistorySearchItemResult.latitude!= 0.00 && pHistorySearchItemResult.longitude!= 0.00) {
            lAppSessionLocation. city = pHistorySearchItemResult.city;
            lAppSessionLocation. state = pHistorySearchItemResult.state;
            lAppSessionLocation.latitude = pHistorySearchItemResult.latitude;
            lAppSessionLocation.longitude = pHistorySearchItemResult.longitude;
            lAppSessionLocation.fullName = pHistorySearchItemResult.address;
            lAppSessionLocation.accurate = true;
            lAppSessionLocation.source = 3;
            // The saved place becomes the session location before the results screen opens with
            // the stored business name as the term.
            Data.appSession().setLocation(lAppSessionLocation);

            SRPIntent o = new SRPIntent(mContext);
            o.setSearchTerm(pHistorySearchItemResult.businessName);
            o.setLoggingProp7("history_search_term");
            o.setLoggingSearchTypeId("87");
            // Unlike the geocode path, this path keeps the history screen open and enables back.
            o.setBackEnabled(true);
            startActivity(o);
        }else {
            // Kept in a field because the geocode step and its UI step run later.
            mSearchTerm = pHistorySearchItemResult.businessName;
            execBG(TASK_EMPTY,pHistorySearchItemResult);
        }
    }

    private void updateLocationUI() {
        // A null or empty result shows the failed-geo alert and leaves the screen open. Otherwise
        // the first location becomes the session location, results open if that entry is not null,
        // and the host is finished.
        if (mLocations == null || mLocations.length == 0) {
            mOnHistoryActionListener.showErrorAlert(mContext.getResources().getString(R.string.failed_geo_message));
        } else {
            int count = mLocations.length;
            if (count > 0) {
                Data.appSession().setLocation(mLocations[0]);
                if (mLocations[0] != null) {
                    Data.appSession().setLocation(mLocations[0]);
                    SRPIntent o = new SRPIntent(mContext);
                    o.setSearchTerm(mSearchTerm);
                    o.setLoggingProp7("history_search_term");
                    o.setLoggingSearchTypeId("87");
                    startActivity(o);
                }
                mOnHistoryActionListener.finishActivity();
            }
        }
    }

    @Override
    public void onSessionChanged(Session pSession, String pPropertyName) {
        // Only USER changes matter here. If the user is null or not signed in, the list is
        // emptied.
        if (AppSession.USER.equals(pPropertyName)) {
            User user = Data.appSession().getUser();
            if (user == null || !user.isSignedInToYP()) {
                clearAll();
            }
        }
    }
}
