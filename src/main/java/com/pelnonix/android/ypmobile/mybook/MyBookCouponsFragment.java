/*
 * Shows the user's saved coupons in a paged list, with the fragment acting as its own list
 * adapter. Work is split into numbered tasks that runTask dispatches, queued through execBG and
 * execUI. Coupon request tasks store their results in the shared MyBook session. A "coupons"
 * session change then rebuilds the list and requests tab counts, and the later "tabInfo" change
 * updates the header count. Adding or deleting a coupon broadcasts the change and reloads every
 * loaded page, and a local broadcast receiver keeps the coupon flags cached in the session in step
 * with changes made on other screens.
 */
package com.pelnonix.android.ypmobile.mybook;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnonix.android.task.DialogTask;
import com.pelnonix.android.util.JSONUtil;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPBroadcast;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessCoupon;
import com.pelnonix.android.ypmobile.data.BusinessImpression;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.session.MyBookSession;
import com.pelnonix.android.ypmobile.dialog.MyBookDeleteBusinessDialog;
import com.pelnonix.android.ypmobile.fragments.YPFragment;
import com.pelnonix.android.ypmobile.intent.CouponMIPIntent;
import com.pelnonix.android.ypmobile.intent.MyBookAddIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCouponsAddTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCouponsDeleteTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCouponsGetTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookTabsGetTask;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.view.InfiniteListView;
import com.pelnonix.android.ypmobile.view.MyBookCouponListItem;
import com.pelnonix.android.ypmobile.view.MyBookFragmentHeaderBar;
import com.pelnonix.android.ypmobile.view.SwipeOptionsView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves rows from m_list, which is rebuilt from the session's coupon array on each update; every
 * Business in it carries exactly one coupon at coupons[0].
 */
public class MyBookCouponsFragment extends YPFragment
        implements View.OnClickListener, ListAdapter, Session.Listener,
        InfiniteListView.OnInfiniteScrollListener, SwipeOptionsView.OnSwipeListener {

    /**
     * Page name passed to the add screen and placed in the prop8/eVar8 entries of click logs.
     */
    private final String m_admsPageName = "mybook_coupons_collections";

    /**
     * Tracks the tab-count step: it is set to TASK_TAB_REQUEST when tab counts are requested, so a
     * "tabInfo" change is acted on only while that request is outstanding, then set to
     * TASK_TAB_COUNT_UPDATE so further tabInfo changes are ignored until the next coupons load.
     */
    private int task = -1;

    /**
     * Becomes true once the session reports coupons and is saved with the instance state, so a
     * recreated view rebuilds its list only if data already arrived.
     */
    private boolean m_requestFinished;

    private final List<Business> m_list = new ArrayList<>();
    /**
     * Only one observer is held: registering replaces it, and unregistering clears it whatever
     * observer is passed.
     */
    private DataSetObserver m_observer;
    private BroadcastReceiver m_receiver;
    /**
     * Created on the first setupListHeader call and reused after that.
     */
    private MyBookFragmentHeaderBar m_listHeaderBar;

    // ids of coupons being deleted, kept across fragment recreation
    private ArrayList<String> m_deleting = new ArrayList<>();

    public MyBookCouponsFragment() {
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Listening starts before the first request is queued, so the "coupons" change it produces
        // reaches onSessionChanged.
        Data.myBookSession().addListener(this);

        registerBroadcastReceiver();

        // copy mutables from saved state
        if (savedInstanceState != null) {
            m_requestFinished = savedInstanceState.getBoolean("requestFinished");
            m_deleting = savedInstanceState.getStringArrayList("deleting");
        }

        if (savedInstanceState == null) {
            // Only a fresh fragment loads, with logging on and the page reset to 0. A recreated
            // one relies on the coupons still held by the session, which onDestroy clears only
            // when the activity is finishing.
            execBG(TASK_COUPONS_REQUEST_NEW, true, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mybook_coupons_fragment, container, false);

        ViewUtil.addOnClickListeners(v, LogClickListener.get(this));
        ViewUtil.adjustTextViewMargins(v);

        // restore the list when recreated
        if (savedInstanceState != null) {
            // If the request is still running, the later "coupons" session change performs this
            // update instead.
            if (m_requestFinished) execUI(TASK_COUPONS_UPDATE);
        }

        ListView lv = (ListView) v.findViewById(R.id.list);
        // Sort filter hidden, add button shown.
        setupListHeader(lv, false, true);
        lv.setOnItemClickListener(LogClickListener.get(this));
        lv.setAdapter(this);
        lv.setDivider(null);

        ((InfiniteListView) lv).setOnInfiniteScrollListener(this);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // copy mutables to saved state
        outState.putBoolean("requestFinished", m_requestFinished);
        outState.putStringArrayList("deleting", m_deleting);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterBroadcastReceiver();

        Data.myBookSession().removeListener(this);

        // Coupons are dropped only when the activity is really going away, so a configuration
        // change keeps the data that the restore path in onCreate depends on.
        if (getActivity().isFinishing()) {
            Data.myBookSession().setCoupons(null);
        }
    }

    /**
     * The receiver patches flags in the session's coupon array for the four MyBook business and
     * coupon actions.
     */
    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnonix.android.MYBOOK_BUSINESS_ADDED");
        filter.addAction("com.pelnonix.android.MYBOOK_BUSINESS_REMOVED");
        filter.addAction("com.pelnonix.android.MYBOOK_COUPON_ADDED");
        filter.addAction("com.pelnonix.android.MYBOOK_COUPON_REMOVED");
        m_receiver = new MyBroadcastReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(m_receiver, filter);
    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(m_receiver);
    }

    /**
     * Adds the header row to the list, labels it, and wires its add button to this fragment's
     * onClick, which opens the coupon search. It also indents the header by 12dp converted to
     * pixels.
     */
    private void setupListHeader(ListView lv, boolean showSort, boolean showAdd) {

        if (m_listHeaderBar == null) {
            m_listHeaderBar = new MyBookFragmentHeaderBar(getActivity());

        }
        if (m_listHeaderBar != null) {
            lv.addHeaderView(m_listHeaderBar);
        }

        m_listHeaderBar.setLable("Coupons ");
        m_listHeaderBar.showFilter(showSort);

        m_listHeaderBar.showAddButton(showAdd, "Add a Coupon");
        m_listHeaderBar.findViewById(R.id.mybook_button_add).setOnClickListener(this);

        int padding = ViewUtil.convertDp(12, getActivity());
        m_listHeaderBar.setPadding(padding, 0, 0, 0);
    }

    private void updateListHeader() {

        Map<String, Integer> tabInfo = Data.myBookSession().getTabInfo();
        // Reads the "coupons" entry of the tab counts and falls back to 0 when the map or the
        // entry is missing; with {"coupons": 3} the header shows UIUtil.formatItemCount(3).
        int count = tabInfo != null && tabInfo.get("coupons") != null ? tabInfo.get("coupons") : 0;
        String text = UIUtil.formatItemCount(count);

        m_listHeaderBar.setCount(text);
    }

    /**
     * Builds the cache name from the type and page, e.g. "coupon" and page 2 give
     * "mybook_coupon_2" for a guest and "mybook_coupon_2_user" when signed in, so the two kinds of
     * user never share a cached response.
     */
    private String getCacheFilename(String type, int page) {
        StringBuilder sb = new StringBuilder();
        sb.append("mybook_").append(type).append("_").append(page);

        // Differentiate authenticated and guest users.
        User user = Data.appSession().getUser();
        if (user != null && user.isSignedInToYP()) {
            sb.append("_user");
        }
        return sb.toString();
    }

    /**
     * Walks only the rows currently attached to the list and closes every open swipe row except
     * the given one.
     */
    private void closeOtherSwipeViews(View except) {
        ListView lv = (ListView) getView().findViewById(R.id.list);
        int count = lv.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = lv.getChildAt(i);
            if (view == except) continue;

            if (view instanceof SwipeOptionsView) {
                SwipeOptionsView swipeView = (SwipeOptionsView) view;
                if (swipeView.isOptionsOpen()) {
                    swipeView.setOptionsOpen(false, true);
                }
            }
        }
    }

    /**
     * These three methods are synchronized on the fragment because the delete task changes the id
     * list while getView and onClickButtonDelete read it; remove drops only the first matching id.
     */
    private synchronized void addPendingDelete(BusinessCoupon coupon) {
        m_deleting.add(coupon.id);
    }

    private synchronized void removePendingDelete(BusinessCoupon coupon) {
        m_deleting.remove(coupon.id);
    }

    private synchronized boolean isPendingDelete(BusinessCoupon coupon) {
        return m_deleting.contains(coupon.id);
    }

    // region Tasks

    private static final int TASK_COUPONS_REQUEST_NEW = 0;
    /**
     * The task ids are dispatched by runTask. The tab ids 28 and 29 are also stored in the task
     * field.
     */
    private static final int TASK_COUPONS_REQUEST_PAGE = 1;
    private static final int TASK_COUPONS_UPDATE = 2;
    private static final int TASK_COUPONS_DELETE = 3;
    private static final int TASK_COUPONS_ADD = 4;
    private static final int TASK_COUPONS_ADDED_UI = 5;
    private static final int TASK_REFRESH_LIST = 6;
    private static final int TASK_TAB_REQUEST = 28;
    private static final int TASK_TAB_COUNT_UPDATE = 29;

    @Override
    public void runTask(int id, Object... params) {
        // Any id not listed here is ignored.
        switch (id) {
            case TASK_COUPONS_REQUEST_NEW: {
                runTaskCouponsRequestNew(params);
                break;
            }
            case TASK_COUPONS_REQUEST_PAGE: {
                runTaskCouponsRequestPage(params);
                break;
            }
            case TASK_COUPONS_UPDATE: {
                runTaskCouponsUpdate(params);
                break;
            }
            case TASK_COUPONS_DELETE: {
                runTaskCouponsDelete(params);
                break;
            }
            case TASK_COUPONS_ADD: {
                runTaskCouponsAdd(params);
                break;
            }
            case TASK_COUPONS_ADDED_UI: {
                runTaskCouponsAddedUI(params);
                break;
            }
            case TASK_REFRESH_LIST: {
                runTaskRefreshList(params);
                break;
            }
            case TASK_TAB_REQUEST:{
                runTaskTabRequest(params);
                break;
            }
            case TASK_TAB_COUNT_UPDATE:{
                runTaskTabCountUpdate(params);
                break;
            }
        }
    }

    private void runTaskTabCountUpdate(Object[] params) {
        updateListHeader();
    }

    /**
     * Turns each key of the response's "personalization" object into a name-to-count map, with
     * optInt giving 0 for non-numeric values. A missing or empty object stores null. Any failure
     * keeps the counts already in the session. The finally block always stores a value, and
     * updateListHeader reads it.
     */
    private void runTaskTabRequest(Object... params) {
        Map<String,Integer> tabInfo = null;
        try {
            MyBookTabsGetTask task = new MyBookTabsGetTask(getActivity());
            task.setCacheFile(new File(getActivity().getExternalCacheDir(), "mybook_tabs"));
            JSONObject jResponse = task.execute();

            JSONObject personalizationObj = jResponse.optJSONObject("personalization");
            if(personalizationObj != null && personalizationObj.length()!=0){
                tabInfo = new HashMap<>();
                JSONArray names = personalizationObj.names();
                for(int i=0;i<names.length();i++){
                    String key = names.getString(i);
                    tabInfo.put(key,personalizationObj.optInt(key));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            // keep the previous tab info on failure
            tabInfo = Data.myBookSession().getTabInfo();
        }finally {
            Data.myBookSession().setTabInfo(tabInfo);
        }

    }

    /**
     * params[0] turns on page-view logging (default false) and params[1] resets to page 0 (default
     * true). Calling with (false, false) after an add or delete reloads every page loaded so far
     * without losing the scroll depth.
     */
    private void runTaskCouponsRequestNew(Object... params) {
        int total = 0;
        Business[] results = null;

        // params allow log and reset flags
        boolean log = false;
        if (params != null && params.length > 0) {
            log = (Boolean) params[0];
        }
        boolean reset = true;
        if (params != null && params.length > 1) {
            reset = (Boolean) params[1];
        }
        if (reset) {
            Data.myBookSession().setCurrentPage(0);
        }

        // reload every page loaded so far; only the first page is cached
        int page = Data.myBookSession().getCurrentPage();
        // Reloads from offset 0 every page seen so far; e.g. current page 2 gives a limit of 30.
        int limit = (page + 1) * 10;

        try {

            MyBookCouponsGetTask task = new MyBookCouponsGetTask(getActivity());
            task.setSort("created_at");
            task.setOffset(0);
            task.setLimit(limit);
            // Only a first-page-only load is cached, under the same name as page 0.
            if (limit == 10) {
                task.setCacheFile(new File(getActivity().getExternalCacheDir(),
                        getCacheFilename("coupon", 0)));
            }


            JSONObject jResponse = task.execute();

            // An early return still runs the finally block, which stores total 0 and null coupons,
            // so the list shows the no-data panel.
            if (jResponse == null) {
                return;
            }

            // A missing total gives -1, which makes hasNextPage false for any limit.
            total = jResponse.optInt("total_count", -1);
            JSONArray jCoupons = jResponse.optJSONArray("coupons");

            if (jCoupons == null || jCoupons.length() == 0) {
                return;
            }


            // Each coupon is wrapped in its own Business. When the parsed business has no
            // impression, one is built from "ypid" and "listing_id" with an empty impression id,
            // because later code reads impression.ypId and impression.headingCode.
            Business[] resultBiz = new Business[jCoupons.length()];
            for (int i = 0, size = jCoupons.length(); i < size; i++) {
                JSONObject jCoupon = jCoupons.getJSONObject(i);
                JSONObject jBusiness = jCoupon.getJSONObject("business");
                BusinessCoupon coupon = BusinessCoupon.parse(jCoupon);
                Business business = Business.parse(jBusiness);
                business.coupons = new BusinessCoupon[]{coupon};
                if (business.impression == null) {
                    business.impression = new BusinessImpression();
                    business.impression.ypId = JSONUtil.optString(jBusiness, "ypid");
                    business.impression.listingId = JSONUtil.optString(jBusiness, "listing_id");
                    business.impression.impressionId = "";
                }
                // Every entry in this list is, by definition, saved in MyBook.
                coupon.inMyBook = true;

                resultBiz[i] = business;
            }
            results = new Business[resultBiz.length];
            System.arraycopy(resultBiz, 0, results, 0, resultBiz.length);


        } catch (IOException e) {
            // Network errors show a dialog and other errors are only logged; both still reach the
            // finally block with null results.
            showMessageDialog("Uh oh. Minor network issue.");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (log) {
                // Logs how many coupons came back, or the empty-collection marker when none did.
                logADMSPageView(results);
            }

            // Coupons are stored last. The resulting "coupons" change leads to
            // runTaskCouponsUpdate, which reads hasNextPage, so that flag must already be set;
            // e.g. total 25 with limit 20 leaves hasNextPage true.
            Data.myBookSession().setTotalCount(total);
            Data.myBookSession().setHasNextPage(limit < total);
            Data.myBookSession().setCoupons(results);
        }

    }

    /**
     * Loads one page of 10 after the current page and appends it to the session's array, using the
     * total saved by the last full request.
     */
    private void runTaskCouponsRequestPage(Object... params) {
        Business[] results = null;

        int page = Data.myBookSession().getCurrentPage() + 1;
        int total = Data.myBookSession().getTotalCount();

        try {

            MyBookCouponsGetTask task = new MyBookCouponsGetTask(getActivity());
            task.setSort("created_at");
            // E.g. with current page 0 this asks for offset 10 and caches the response as page 1.
            task.setOffset(page * 10);
            task.setLimit(10);
            task.setCacheFile(new File(getActivity().getExternalCacheDir(),
                    getCacheFilename("coupon", page)));
            JSONObject jResponse = task.execute();

            JSONArray jCoupons = jResponse.optJSONArray("coupons");
            if (jCoupons == null || jCoupons.length() == 0) {
                return;
            }

            Business[] resultBiz = new Business[jCoupons.length()];
            for (int i = 0, size = jCoupons.length(); i < size; i++) {
                JSONObject jCoupon = jCoupons.getJSONObject(i);
                JSONObject jBusiness = jCoupon.getJSONObject("business");
                BusinessCoupon coupon = BusinessCoupon.parse(jCoupon);
                Business business = Business.parse(jBusiness);
                business.coupons = new BusinessCoupon[]{coupon};
                if (business.impression == null) {
                    business.impression = new BusinessImpression();
                    business.impression.ypId = JSONUtil.optString(jBusiness, "ypid");
                    business.impression.listingId = JSONUtil.optString(jBusiness, "listing_id");
                    business.impression.impressionId = "";
                }
                coupon.inMyBook = true;

                resultBiz[i] = business;
            }
            results = new Business[resultBiz.length];
            System.arraycopy(resultBiz, 0, results, 0, resultBiz.length);


        } catch (IOException e) {
            showMessageDialog("Uh oh. Minor network issue.");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The merge runs even on failure, so the original array is stored again and the list
            // update re-arms the infinite scroll.
            Business[] orig = Data.myBookSession().getCoupons();
            int lenOrig = (orig != null) ? orig.length : 0;
            int lenNew = (results != null) ? results.length : 0;
            Business[] merged = new Business[lenOrig + lenNew];
            for (int i = 0; i < lenOrig; i++) {
                merged[i] = orig[i];
            }
            for (int i = 0; i < lenNew; i++) {
                merged[i + lenOrig] = results[i];
            }

            // Without results the current page stays, so the next scroll requests this page again.
            if (results == null) {
                // With current page 0 and total 25, a failed request leaves the page at 0, and
                // hasNextPage (10 < 25) stays true.
                page--;
            }
            Data.myBookSession().setCurrentPage(page);
            // After a successful load of page 1 with total 25, 20 < 25 keeps scrolling enabled;
            // after page 2, 30 >= 25 ends it.
            Data.myBookSession().setHasNextPage((page + 1) * 10 < total);
            Data.myBookSession().setCoupons(merged);
        }

    }

    /**
     * Runs from the session callback and rebuilds the whole view from the session: it hides the
     * loader and toggles between the list and the no-data panel. It arms or ends infinite
     * scrolling from hasNextPage, refreshes the header count and copies the coupons into m_list
     * before notifying the list.
     */
    private void runTaskCouponsUpdate(Object... params) {

        Business[] data = Data.myBookSession().getCoupons();
        boolean hasDataNextPage = Data.myBookSession().getHasNextPage();

        // hide loading
        View loading = getView().findViewById(R.id.loading);
        loading.setVisibility(View.GONE);

        // check data
        int count = data == null ? 0 : data.length;

        // Toggle list/no data
        View nodata = getView().findViewById(R.id.nodata_panel);
        nodata.setVisibility(count == 0 ? View.VISIBLE : View.GONE);

        if (count <= 0) {
            View nodataListCoupon = nodata.findViewById(R.id.nodata_message);
            // The no-data message reaches onClick and opens the coupon search, the same as the
            // header's add button.
            nodataListCoupon.setOnClickListener(this);

        }

        View list = getView().findViewById(R.id.list);
        list.setVisibility(count <= 0 ? View.GONE : View.VISIBLE);

        // ready() is called when the session reports a next page, end() otherwise.
        if (hasDataNextPage) {
            ((InfiniteListView) list).ready();
        } else {
            ((InfiniteListView) list).end();
        }

        // Update the list header
        updateListHeader();

        // refresh list
        m_list.clear();
        if (count > 0) {
            Collections.addAll(m_list, data);
        }

        if (m_observer != null) {
            m_observer.onChanged();
        }
    }

    /**
     * params[0] is the coupon and the optional params[1] asks for confirmation, which defaults to
     * true. Only the dialog's positive button continues. Cancelling returns through the finally
     * block, which refreshes the list because the coupon is still in MyBook. An error while
     * showing the dialog is logged and the delete goes ahead.
     */
    private void runTaskCouponsDelete(Object... params) {
        BusinessCoupon coupon = (BusinessCoupon) params[0];
        boolean confirmed = true;
        if (params.length > 1) {
            confirmed = (Boolean) params[1];
        }

        try {

            // show confirmation if asked
            if (confirmed) {
                try {

                    // dialog arguments
                    Bundle args = new Bundle();
                    args.putString("business", coupon.title);
                    args.putString("category", "Coupon");

                    DialogTask dt = new DialogTask(getActivity());
                    dt.setDialog(MyBookDeleteBusinessDialog.class);
                    dt.setArguments(args);

                    if (dt.execute() != Dialog.BUTTON_POSITIVE) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // mark as pending and refresh the list
            addPendingDelete(coupon);
            // Marking the coupon pending before the network call lets getView show a progress
            // spinner on its row.
            execUI(TASK_REFRESH_LIST);

            MyBookCouponsDeleteTask task = new MyBookCouponsDeleteTask(getActivity());
            task.setCouponId(coupon.id);
            // A thrown error here skips the broadcasts and reload, and the catch block shows a
            // dialog instead.
            task.execute();

            // broadcast remove after api response
            coupon.inMyBook = false;
            YPBroadcast.myBookCouponRemoved(getActivity(), coupon);

            // also broadcast a general change
            YPBroadcast.myBookChanged(getActivity());

            // Reloads without logging and without resetting the page; the resulting "coupons"
            // change rebuilds the list without this coupon.
            runTaskCouponsRequestNew(false, false);

        } catch (Exception e) {
            showMessageDialog("Uh oh. Minor network issue.", "We couldn't complete your request.");
            e.printStackTrace();
        } finally {
            // The pending mark is always cleared. An explicit refresh is needed only when the
            // coupon is still flagged as saved, i.e. on cancel or failure, because on success the
            // reload already redraws the list.
            removePendingDelete(coupon);
            if (coupon.inMyBook) {
                execUI(TASK_REFRESH_LIST);
            }
        }

    }

    /**
     * params[0] and params[1] are the business and coupon returned by the add screen, and the
     * server call uses the business's ypId. On success it flags and broadcasts the coupon, reloads
     * every loaded page and then shows a confirmation toast. On failure it shows a dialog and no
     * toast.
     */
    private void runTaskCouponsAdd(Object... params) {
        Business business = (Business) params[0];
        BusinessCoupon coupon = (BusinessCoupon) params[1];

        try {


            MyBookCouponsAddTask task = new MyBookCouponsAddTask(getActivity());
            task.setYpid(business.impression.ypId);
            task.setCouponId(coupon.id);
            task.execute();

            coupon.inMyBook = true;
            YPBroadcast.myBookCouponAdded(getActivity(), coupon);

            // also broadcast a general change
            YPBroadcast.myBookChanged(getActivity());

            runTaskCouponsRequestNew(false, false);
            execUI(TASK_COUPONS_ADDED_UI, business, coupon);
        } catch (Exception e) {
            showMessageDialog("Uh oh. Minor network issue.", "We couldn't complete your request.");
            e.printStackTrace();
        }

    }

    private void runTaskCouponsAddedUI(Object... params) {
        Business business = (Business) params[0];
        BusinessCoupon coupon = (BusinessCoupon) params[1];

        CharSequence msg = UIUtil.formatMybookCouponAdded(business, coupon);
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Only redraws rows from m_list without reading the session, which is enough to show or hide
     * the pending-delete spinners.
     */
    private void runTaskRefreshList(Object... params) {
        if (m_observer != null) {
            m_observer.onChanged();
        }
    }

    // endregion

    // region Callbacks

    @Override
    public void onSessionChanged(Session session, String key) {
        // Changes from other sessions or with other keys are ignored.
        if (session instanceof MyBookSession) {
            if ("coupons".equals(key)) {

                m_requestFinished = true;
                execUI(TASK_COUPONS_UPDATE);
                task = TASK_TAB_REQUEST;
                execBG(TASK_TAB_REQUEST);

            }else if("tabInfo".equals(key) && task == TASK_TAB_REQUEST){
                // The step moves on so that a repeated tabInfo change does not update the header
                // again until the next coupons load.
                task = TASK_TAB_COUNT_UPDATE;
                execUI(TASK_TAB_COUNT_UPDATE);
            }
        }
    }

    @Override
    public void onInfiniteScrolled(final InfiniteListView list) {
        // Fires when the list reaches its end while scrolling is armed by ready().
        execBG(TASK_COUPONS_REQUEST_PAGE);
    }

    @Override
    public void onSwipeCall(View v) {

    }

    @Override
    public void onSwipeOptions(View v, boolean isOpen) {
        // Keeps at most one row's options open by closing the others when one opens.
        if (isOpen) {
            closeOtherSwipeViews(v);
        }
    }

    @Override
    public void onSwipeDismiss(View v) {

    }

    // region Listeners

    @Override
    public void onClick(View v) {
        // coupon_container is the id that getView gives each row's swipe view, so tapping a row
        // lands in that case.
        switch (v.getId()) {
            case R.id.mybook_button_add:
            case R.id.nodata_message: {
                onClickAddCoupon();
                break;
            }
            case R.id.coupon_container: {
                onClickCoupon(v);
                break;
            }
            case R.id.button_delete: {
                onClickButtonDelete(v);
                break;
            }
        }
    }

    private void onClickAddCoupon() {
        MyBookAddIntent intent = new MyBookAddIntent(getActivity());
        intent.setLoggingPageName(m_admsPageName);
        intent.setCouponSearch(true);  // open the coupon search
        // Request code 1 is routed to onActivityResultAdd.
        startActivityForResult(intent, 1);


        Bundle logInfo = new Bundle();
        logInfo.putString("prop6", "671");
        logInfo.putString("eVar6", "671");
        logInfo.putString("prop8", m_admsPageName);
        logInfo.putString("eVar8", m_admsPageName);

        Log.admsClick(getActivity(), logInfo);

        Bundle logData = new Bundle();
        logData.putString("linkType", "671");
        Log.ypcstClick(getActivity(), logData);
    }



    private void onClickCoupon(View v) {
        // The tag set in getView holds the Business; its impression is never null because the
        // parse loops fill one in.
        Business business = (Business) v.getTag();

        CouponMIPIntent intent = new CouponMIPIntent(getActivity());
        intent.setBusiness(business);
        // Request code 0 is routed to onActivityResultMip.
        startActivityForResult(intent, 0);


        Bundle logInfo = new Bundle();
        logInfo.putString("prop6", "4");
        logInfo.putString("eVar6", "4");
        logInfo.putString("prop8", m_admsPageName);
        logInfo.putString("eVar8", m_admsPageName);
        logInfo.putString("prop65", business.impression.headingCode);


        Log.admsClick(getActivity(), logInfo);

        Bundle logData = new Bundle();
        logData.putString("linkType", "4");
        logData.putParcelable("business", business);

        Log.ypcstClick(getActivity(), logData);
    }

    private void onClickButtonDelete(View v) {
        // The delete button carries the row's Business as its tag, and its coupon is always at
        // index 0.
        Business business = (Business) v.getTag();
        BusinessCoupon coupon = business.coupons[0];

        // close swipe view
        View swipeView = (View) v.getParent().getParent();
        ((SwipeOptionsView) swipeView).setOptionsOpen(false, true);

        // keep track of pending deletes
        if (!isPendingDelete(coupon)) {
            // A coupon already pending is not sent twice, e.g. on a double tap. With only the
            // coupon passed, the delete asks for confirmation first.
            execBG(TASK_COUPONS_DELETE, coupon);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0: {
                onActivityResultMip(resultCode, data);
                break;
            }
            case 1: {
                onActivityResultAdd(resultCode, data);
                break;
            }
        }
    }

    /**
     * Runs whatever the result code is. It drops entries whose coupon the broadcast receiver
     * unflagged while the detail screen was open, e.g. 5 coupons with one removed store 4. It
     * stores only when something was dropped, so no needless "coupons" change fires.
     */
    private void onActivityResultMip(int resultCode, Intent data) {

        // drop coupons that were removed from MyBook elsewhere
        Business[] coupons = Data.myBookSession().getCoupons();
        if (coupons != null) {
            List<Business> list = new ArrayList<Business>();
            for (Business biz : coupons) {
                if (biz.coupons[0].inMyBook) {
                    list.add(biz);
                }
            }
            if (list.size() != coupons.length) {
                Business[] results = new Business[list.size()];
                list.toArray(results);
                Data.myBookSession().setCoupons(results);
            }
        }
    }

    private void onActivityResultAdd(int resultCode, Intent data) {
        // Only a confirmed pick, which carries "business" and "coupon" extras, starts an add.
        if (resultCode == Activity.RESULT_OK) {
            Business business = data.getParcelableExtra("business");
            BusinessCoupon coupon = data.getParcelableExtra("coupon");
            execBG(TASK_COUPONS_ADD, business, coupon);
        }
    }


    // endregion

    // region Adapter

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // ListView registers its observer here, and the update and refresh tasks notify it.
        m_observer = observer;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        m_observer = null;
    }

    @Override
    public int getCount() {
        return m_list == null ? 0 : m_list.size();
    }

    @Override
    public Object getItem(int position) {
        return m_list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0 and ids are declared unstable, so the list does not rely on
        // them.
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return m_list == null || m_list.isEmpty();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows keep the swipe listener set when they were created; every other setting is
        // applied again on each bind.
        MyBookCouponListItem container = (MyBookCouponListItem) convertView;
        if (container == null) {
            container = new MyBookCouponListItem(getActivity());
            container.setOnSwipeListener(this);
        }

        // Get the coupon
        Business business = (Business) getItem(position);
        BusinessCoupon coupon = business.coupons[0];

        // pending delete state
        boolean disabled = isPendingDelete(coupon);

        container.setData(coupon, business);
        container.setTag(business);
        // Each of the three logged views gets a logging bundle, created on first use and kept on
        // the view, that carries this row's business.
        Bundle logInfo = getLoggingBundle(container);
        logInfo.putParcelable("business", business);

        // progress
        View progress = container.findViewById(R.id.progress);
        // A row whose coupon is pending deletion shows a spinner.
        progress.setVisibility(disabled ? View.VISIBLE : View.GONE);


        // swipe action listeners
        View tv = container.getSwipeView();
        // The id makes taps on the swipe view route to the coupon_container case in onClick.
        tv.setId(R.id.coupon_container);
        tv.setOnClickListener(LogClickListener.get(this));
        tv.setTag(business);
        logInfo = getLoggingBundle(tv);
        logInfo.putParcelable("business", business);

        // delete button
        tv = container.findViewById(R.id.button_delete);
        tv.setOnClickListener(LogClickListener.get(this));

        tv.setTag(business);
        logInfo = getLoggingBundle(tv);
        logInfo.putParcelable("business", business);

        return container;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }
    // endregion

    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Changes only flags in the session's array in place, without storing it again, so no
            // "coupons" change fires and the list is not redrawn at once.
            String action = intent.getAction();

            // Business changed
            if ("com.pelnonix.android.MYBOOK_BUSINESS_ADDED".equals(action) || "com.pelnonix.android.MYBOOK_BUSINESS_REMOVED".equals(action)) {
                onReceiveBusinessChanged(context, intent);
                return;
            }

            // Coupon changed
            if ("com.pelnonix.android.MYBOOK_COUPON_ADDED".equals(action) || "com.pelnonix.android.MYBOOK_COUPON_REMOVED".equals(action)) {
                onReceiveCouponChanged(context, intent);
                return;
            }
        }

        private void onReceiveBusinessChanged(Context context, Intent intent) {
            Business business = intent.getParcelableExtra("business");
            // Every entry for that business is updated, since the same business can appear once
            // per saved coupon.
            String ypid = business.impression.ypId;

            // Get the current coupons
            Business[] coupons = Data.myBookSession().getCoupons();
            if (coupons == null) return;

            // Update the cached data
            for (int i = 0; i < coupons.length; i++) {
                if (coupons[i].impression.ypId.equals(ypid)) {
                    coupons[i].inMyBook = business.inMyBook;
                    coupons[i].collections = business.collections;
                }
            }


        }

        private void onReceiveCouponChanged(Context context, Intent intent) {
            BusinessCoupon coupon = intent.getParcelableExtra("coupon");

            // Get the current coupons
            Business[] coupons = Data.myBookSession().getCoupons();
            if (coupons == null) return;

            // Update the cached data
            for (int i = 0; i < coupons.length; i++) {
                // Entries are matched by coupon id, and the new saved flag is copied onto them so
                // onActivityResultMip can drop removed coupons.
                if (coupons[i].coupons[0].id.equals(coupon.id)) {
                    coupons[i].coupons[0].inMyBook = coupon.inMyBook;
                }
            }

        }

    }

    /**
     * Records the number of coupons loaded in prop68. An empty or failed load also sets the
     * no-collection marker in prop64 and a count of "0".
     */
    private void logADMSPageView(Business[] businesses) {
        Bundle logInfo = new Bundle();
        logInfo.putString("pageName", "mybook_coupons_collection");
        if (businesses != null && businesses.length > 0) {
            logInfo.putString("prop68", String.valueOf(businesses.length));
        } else {
            logInfo.putString("prop64", "no_collection_added");
            logInfo.putString("prop68", "0");

        }
        Log.admsPageView(MyBookCouponsFragment.this.getActivity(), logInfo);
    }

    /**
     * Creates the bundle once per view and keeps it as a tag, so a recycled row reuses and
     * overwrites the same bundle.
     */
    private Bundle getLoggingBundle(View view) {
        Bundle b = (Bundle) view.getTag(R.id.YPTag_logBundle);
        if (b == null) {
            b = new Bundle();
            view.setTag(R.id.YPTag_logBundle, b);
        }
        return b;
    }

}
