/*
 * Shows the coupons saved in the user's book as a vertical list, with an empty-state panel when
 * there are none. Each time the activity resumes, the list is cleared and all saved coupons are
 * reloaded off the UI thread through TASK_COUPONS_REQUEST_NEW. A separate page request fetches ten
 * more items and appends them to the coupon array held in Data.myBookSession(), which also stores
 * the current page and whether a next page exists. Work moves between threads by task id: execBG
 * and execUI are given an id and parameters, and runTask dispatches each id to its handler.
 * Results reach the screen through TASK_COUPONS_UPDATE, which appends to the adapter, and the
 * adapter can ask for deletion through couponsDeleted.
 */
package com.pelnonix.android.ypmobile.favorite.coupon;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelnonix.android.util.JSONUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPBroadcast;
import com.pelnonix.android.ypmobile.YPContainerActivity;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessCoupon;
import com.pelnonix.android.ypmobile.data.BusinessImpression;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.enums.ToolbarMenuItem;
import com.pelnonix.android.ypmobile.intent.CouponSRPIntent;
import com.pelnonix.android.ypmobile.task.favorite.MyBookCouponsDeleteTask;
import com.pelnonix.android.ypmobile.task.favorite.MyBookCouponsGetTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponActivity extends YPContainerActivity {

    /**
     * Task ids used as switch keys in runTask; each value must stay distinct from the others, or
     * two tasks would share one handler.
     */
    private static final int TASK_COUPONS_REQUEST_PAGE = 1;
    private static final int TASK_REMOVE_PROGRESS_FOOTER_VIEW = 2;
    private static final int TASK_ACTIVITY_COUPONS_DELETE = 6;
    private static final int TASK_COUPON_DELETE = 7;
    private static final int TASK_COUPONS_REQUEST_NEW = 8;
    private static final int TASK_COUPONS_UPDATE = 9;
    private static final int TASK_SHOW_TOAST = 23;

    /**
     * Kept as a field because runTaskSetCoupon and setToEmptyContent toggle its visibility and
     * reattach the adapter.
     */
    private RecyclerView recyclerView;
    private AllCouponAdapter adapter;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);
        recyclerView = findViewById(R.id.coupon_recycler_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is created once here; onResume, onPause and the task handlers all rely on it
        // being non-null afterwards.
        adapter = new AllCouponAdapter(this,recyclerView);
        ImageView loader = (ImageView) findViewById(R.id.book_progress_view);
        // Plays the animated book_progress resource as a GIF in the loader view.
        Glide.with(this).asGif().load(R.raw.book_progress).into(loader);
        recyclerView.setAdapter(adapter);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        setUpToolbar();
    }

    @Override
    protected void onPause() {
        // Drops the adapter's progress footer so that a page load still pending does not leave a
        // spinner behind.
        if (adapter != null) {
            adapter.removeProgressView();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getActionBarToolbar().setTitle(null);
        // Clearing the adapter before reloading stops the full list that TASK_COUPONS_UPDATE
        // appends from being added on top of the old rows.
        if (adapter != null) {
            adapter.clear();
        }
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        // Called with no extra parameters, so runTaskCouponsRequestNew keeps shouldReplaceCache
        // true and resets the session to page 0.
        execBG(TASK_COUPONS_REQUEST_NEW);
    }


    private void setUpToolbar() {
        ViewGroup toolbarView = getActionBarToolbar();
        View ll = getLayoutInflater().inflate(R.layout.toolbar_actionbar, null);
        enableToolbarSearchBackButton(ll);
        reformToolbarTitle(getString(R.string.coupon), ll, false);
        // The tag marks the toolbar for the add icon, whose primary menu item
        // onOptionsItemSelected handles.
        toolbarView.setTag(ToolbarMenuItem.MENU_ITEM_ADD_ICON);
        toolbarView.addView(ll);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menu_item_primary) {
            onClickAdd();


            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void runTask(int tid, Object ... params) {
        // Every handler is wrapped so that any exception it throws is printed and swallowed, and
        // runTask never throws to its caller.
        switch (tid) {

            case TASK_COUPONS_REQUEST_NEW:
                try {
                    runTaskCouponsRequestNew(params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case TASK_COUPONS_REQUEST_PAGE:
                try {
                    runTaskCouponsRequestPage(params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case TASK_COUPONS_UPDATE:
                try {
                    runTaskCouponsUpdate(params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case TASK_COUPON_DELETE:
                try {
                    deleteCouponToMyBook(params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case TASK_SHOW_TOAST:
                try {
                    runTaskShowToast(params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case TASK_ACTIVITY_COUPONS_DELETE:
                try {
                    runTaskSetCoupon(params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case TASK_REMOVE_PROGRESS_FOOTER_VIEW:
                try {
                    if (adapter != null) {
                        adapter.removeProgressView();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private void runTaskCouponsUpdate(final Object... params) {
        // Removes the loading footer first, because this handler runs both after a full reload and
        // after a page request.
        adapter.removeProgressView();
        Business[] updatedCoupons = (Business[]) params[0];
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        // A null array means nothing was loaded, which can follow a network or parse failure; in
        // that case the empty-state panel is shown.
        if ((updatedCoupons == null) || (updatedCoupons.length == 0)) {
            findViewById(R.id.coupon_recycler_view).setVisibility(View.GONE);
            findViewById(R.id.relatoveLayoutContentBody).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.relatoveLayoutContentBody).setVisibility(View.GONE);
            findViewById(R.id.coupon_recycler_view).setVisibility(View.VISIBLE);
            ArrayList<Business> bookList = new ArrayList<>();
            for (Business updatedCoupon : updatedCoupons) {
                bookList.add(updatedCoupon);
            }
            // addAll appends rather than replaces. After a page request this adds only the new
            // page's ten or fewer items, since the page handler passes just those.
            adapter.addAll(bookList);
        }
    }

    private void onClickAdd() {
        CouponSRPIntent i = new CouponSRPIntent(this);
        // Opens coupon search with the term "All" so the user can pick coupons to add.
        i.setSearchTerm("All");
        i.setLaunchedFrom(1);
        startActivity(i);
    }

    void couponsDeleted(Business coupons) {
        // Deletion runs as a background task; the Business passed in must carry the coupon at
        // coupons[0], which deleteCouponToMyBook reads.
        execBG(TASK_COUPON_DELETE, coupons);
    }

    private void runTaskSetCoupon(Object... params) {
        // Replaces the list outright, unlike runTaskCouponsUpdate, which appends.
        adapter.clear();
        Business[] businesses = (Business[]) params[0];
        if (businesses.length > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.relatoveLayoutContentBody).setVisibility(View.GONE);
            ArrayList<Business> bookList = new ArrayList<>();
            for (Business updatedCoupon : businesses) {
                bookList.add(updatedCoupon);
            }
            adapter.addAll(bookList);
            // Setting the adapter again makes the RecyclerView rebind every row from the refreshed
            // data.
            recyclerView.setAdapter(adapter);
        } else {
            findViewById(R.id.relatoveLayoutContentBody).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

    }

    /**
     * Switches to the empty-state panel without touching the adapter's data.
     */
    public void setToEmptyContent() {
        findViewById(R.id.relatoveLayoutContentBody).setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    private void runTaskCouponsRequestNew(final Object ... params) {
        // A second parameter of false keeps the stored page. The limit below then grows to (page +
        // 1) * 10, and the first-page cache file is skipped.
        boolean shouldReplaceCache = true;
        if ((params != null) && (params.length > 1)) {
            shouldReplaceCache = (Boolean) params[1];
        }
        if (shouldReplaceCache) {
            Data.myBookSession().setCurrentPage(0);
        }
        // With page 0 this gives 10, the only value for which a cache file is attached; for
        // example, page 2 gives 30 and no cache is used.
        int newCount = (Data.myBookSession().getCurrentPage() + 1) * 10;

        JSONArray jsonCoupons;
        int totalCount = 0;
        Business[] coupons2 = null;
        try {
            MyBookCouponsGetTask task = new MyBookCouponsGetTask(getApplicationContext());
            task.setSort("created_at");
            task.setOffset(0);
            // Offset 0 with an unbounded limit asks for every saved coupon in one request, not
            // just the first page.
            task.setLimit(Integer.MAX_VALUE);

            if (newCount == 10) {
                File cf = new File(getExternalCacheDir(), getCacheFilename("coupon", 0));
                task.setCacheFile(cf);
            }
            JSONObject jsonObject = task.execute();
            if (jsonObject != null) {
                // total_count defaults to -1 when the response lacks it, and that value is passed
                // on to the UI task.
                totalCount = jsonObject.optInt("total_count", -1);
                jsonCoupons = jsonObject.optJSONArray("coupons");
                if ((jsonCoupons != null) && (jsonCoupons.length() != 0)) {
                    Business[] coupons = new Business[jsonCoupons.length()];
                    for (int index = 0, len = jsonCoupons.length(); index < len; ++index) {
                        JSONObject jsonBundle = jsonCoupons.getJSONObject(index);
                        // Each array entry holds the coupon fields at its top level and the owning
                        // business under "business". The coupon is then attached to the business
                        // as its only coupon.
                        JSONObject jsonBusiness = jsonBundle.getJSONObject("business");
                        BusinessCoupon coupon = BusinessCoupon.parse(jsonBundle);
                        Business biz = Business.parse(jsonBusiness);
                        biz.coupons = new BusinessCoupon [] { coupon };
                        // If the business JSON carried no impression, one is built from its ypid
                        // and listing_id with an empty impression id.
                        if (biz.impression == null) {
                            BusinessImpression impression;
                            biz.impression = impression = new BusinessImpression();
                            impression.ypId = JSONUtil.optString(jsonBusiness, "ypid");
                            impression.listingId = JSONUtil.optString(jsonBusiness, "listing_id");
                            impression.impressionId = "";
                        }

                        // Every coupon returned by this request is in the user's book, so the flag
                        // is set directly instead of being parsed.
                        coupon.inMyBook = true;
                        coupons[index] = biz;
                    }
                    // coupons2 is only set after the whole loop succeeds. If one entry fails to
                    // parse, coupons2 stays null and the UI shows the empty state.
                    coupons2 = new Business[coupons.length];
                    System.arraycopy(coupons, 0, coupons2, 0, coupons.length);
                }
            }

        } catch (IOException ie) {
            // Only IOException gets a user-facing dialog; any other exception is printed.
            showMessageDialog("Uh oh. Minor network issue.");
            ie.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The UI is always updated once, with whatever was loaded (possibly nothing)
            execUI(TASK_COUPONS_UPDATE, coupons2, totalCount);
        }

    }

    /**
     * Builds names such as "mybook_coupon_0", with "_user" appended when the user is signed in, so
     * guest and signed-in responses are cached in separate files.
     */
    private String getCacheFilename(String type, int page) {
        StringBuilder sb = new StringBuilder();
        sb.append("mybook_").append(type).append("_").append(page);
        User user = Data.appSession().getUser();
        if ((user != null) && (user.isSignedInToYP())) {
            sb.append("_user");
        }
        return sb.toString();
    }

    private void showMyBookCouponToast(boolean added) {
        // A single method covers both messages. The toast is posted through execUI because callers
        // may run in the background.
        String msg = added ? getResources().getString(R.string.coupon_added_in_mybook) : getResources().getString(R.string.coupon_removed_from_mybook);
        execUI(TASK_SHOW_TOAST, msg);
    }

    /**
     * Runs the server delete first. If it throws, the local flag, session record, toast and
     * broadcast after it are all skipped, and the exception is only printed.
     */
    private void deleteCouponToMyBook(Object ... params) {
        Business coupons = (Business) params[0];
        BusinessCoupon coupon = coupons.coupons[0];
        try {
            Bundle bundle = new Bundle();
            bundle.putString("business", coupon.title);
            bundle.putString("category", "Coupon");
            MyBookCouponsDeleteTask task = new MyBookCouponsDeleteTask(this);
            task.setCouponId(coupon.id);
            task.execute();
            coupon.inMyBook = false;
            // Records the deleted coupon id in the session and broadcasts the removal, so that
            // other screens holding this coupon can update it.
            Data.mipSession().setMyBookCouponDeleted(coupon.id);
            showMyBookCouponToast(false);
            YPBroadcast.myBookCouponRemoved(this, coupon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void runTaskShowToast(Object... params) {
        CharSequence msg = (CharSequence) params[0];
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }


    private void runTaskCouponsRequestPage(final Object ... params) {

        // Requests the page after the stored one; for example, stored page 0 gives page 1, offset
        // 10 and limit 10, which is items 10 to 19.
        int page = Data.myBookSession().getCurrentPage();
        page += 1;
        Business[] coupons2 = null;
        int totalCount = 0;
        // The total comes from the session, not from this response, and decides below whether a
        // further page exists.
        totalCount = Data.myBookSession().getTotalCouponsCount();
        try

        {
            MyBookCouponsGetTask task = new MyBookCouponsGetTask(getApplicationContext());
            task.setSort("created_at");
            task.setOffset(page * 10);
            task.setLimit(10);
            File cf = new File(getExternalCacheDir(), getCacheFilename("coupon", page));
            task.setCacheFile(cf);
            JSONObject jsonObject = task.execute();
            // A null response makes this line throw. The generic catch takes it, and the finally
            // block still runs, so the page number advances with no items added.
            JSONArray jsonCoupons = jsonObject.optJSONArray("coupons");
            if ((jsonCoupons != null) && (jsonCoupons.length() != 0)) {
                Business[] parsed = new Business[jsonCoupons.length()];
                for (int index = 0, len = jsonCoupons.length(); index < len; ++index) {
                    JSONObject jsonBundle = jsonCoupons.getJSONObject(index);
                    JSONObject jsonBusiness = jsonBundle.getJSONObject("business");
                    BusinessCoupon coupon = BusinessCoupon.parse(jsonBundle);
                    Business biz = Business.parse(jsonBusiness);
                    biz.coupons = new BusinessCoupon [] { coupon };
                    if (biz.impression == null) {
                        BusinessImpression impression;
                        biz.impression = impression = new BusinessImpression();
                        impression.ypId = JSONUtil.optString(jsonBusiness, "ypid");
                        impression.listingId = JSONUtil.optString(jsonBusiness, "listing_id");
                        impression.impressionId = "";
                    }

                    coupon.inMyBook = true;
                    parsed[index] = biz;
                }
                coupons2 = parsed;
            }
        } catch (IOException ie) {
            showMessageDialog("Uh oh. Minor network issue.");
            ie.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            // Append the new page to the coupons already held in the session
            Business[] prevCoupons = Data.myBookSession().getCoupons();
            // Concatenates the coupons already held in the session with this page's coupons,
            // treating a missing array as length 0.
            int prevLen = prevCoupons != null ? prevCoupons.length : 0;
            int currLen = coupons2 != null ? coupons2.length : 0;
            Business[] coupons = new Business[prevLen + currLen];
            if (prevCoupons != null) {
                System.arraycopy(prevCoupons, 0, coupons, 0, prevLen);
            }
            if (coupons2 != null) {
                System.arraycopy(coupons2, 0, coupons, prevLen + 0, currLen);
            }
            // The page is stored even when this fetch returned nothing, so the next request moves
            // on to the page after it.
            Data.myBookSession().setCurrentPage(page);
            // With page 1 and a total of 25, 20 < 25 gives true; with a total of 20 it gives
            // false.
            boolean hasNextPage = ((page + 1) * 10 < totalCount);
            Data.myBookSession().setHasNextPage(hasNextPage);
            Data.myBookSession().setCoupons(coupons);

            if (currLen > 0) {
                // Only the new page is sent, because TASK_COUPONS_UPDATE appends to what the
                // adapter already shows. The count argument is 0 here.
                execUI(TASK_COUPONS_UPDATE, coupons2, 0);
            } else {
                // With nothing new to show, only the loading footer is removed, and the list stays
                // as it was.
                execUI(TASK_REMOVE_PROGRESS_FOOTER_VIEW);
            }
        }
    }

}
