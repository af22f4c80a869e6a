/*
 * Shows the coupons saved in the user's book as a vertical list, loading them through execBG and
 * posting results back through execUI. onResume clears the list, shows a spinner and queues task
 * 8, and runTask routes each numeric task id to its handler, so the ids passed to execBG and
 * execUI here must match its cases. The first load fetches every saved coupon, wraps each one in
 * its Business and hands the array to task 9, which fills the adapter or shows the empty view.
 * Paging (task 1) and deletion (task 7) also update the shared myBookSession state.
 */
package com.pelnonix.android.ypmobile.mystuff.coupon;

import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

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
import com.pelnonix.android.ypmobile.task.mybook.MyBookCouponsDeleteTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCouponsGetTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponActivity extends YPContainerActivity implements View.OnClickListener
{
    private RecyclerView recyclerView;
    /**
     * Receives parsed coupons by appending through addAll, so a fresh load must clear it first.
     */
    private AllCouponAdapter adapter;


    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_layout);
        recyclerView = (RecyclerView) findViewById(R.id.allCoupons_recyclerView);


        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(llm);

        adapter = new AllCouponAdapter(this, recyclerView);

        // Animated spinner that stays visible until runTaskCouponsUpdate hides it after a load.
        Glide.with(this)
                .asGif()
                .load(R.raw.book_progress)
                .into((ImageView) findViewById(R.id.spinner));

        recyclerView.setAdapter(adapter);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.slide_out_icon);
        findViewById(R.id.allCoupons_addBtn).setOnClickListener(this);
    }

    protected void onPause()
    {
        // Drops the adapter's progress row on pause; task 2 does the same after a page fetch that
        // brings back no coupons.
        if(adapter != null)
            adapter.removeProgressView();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Toolbar mToolbar = getActionBarToolbar();
        mToolbar.setTitle(getResources().getString(R.string.my_book_coupon_toolbar_title));
        mToolbar.setTag(ToolbarMenuItem.MENU_ITEM_ADD_ICON);
        enableToolbarBackButton();
        // Cleared before every reload because runTaskCouponsUpdate appends; without this,
        // returning to the screen would list each coupon twice.
        if(adapter != null)
            adapter.clear();
        findViewById(R.id.spinner).setVisibility(View.VISIBLE);
        // Task 8 with no extra params, so runTaskCouponsRequestNew keeps fromCache true and
        // restarts from page 0.
        execBG(8);
    }


    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            // The toolbar add item opens the same coupon search as the on-screen add button.
            case R.id.menu_add_button:
                onClickAdd();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }


    /**
     * Task ids: 8 full reload, 1 next page, 9 append results to the list, 7 delete, 23 toast, 6
     * replace the list, 2 drop the progress row. Unknown ids do nothing, and any exception thrown
     * by a handler is printed and swallowed, so a failed step leaves the screen as it was.
     */
    public void runTask(int taskId, Object... params)
    {
        try
        {
            switch (taskId)
            {
                case 8:
                    runTaskCouponsRequestNew(params);
                    break;
                case 1:
                    runTaskCouponsRequestPage(params);
                    break;
                case 9:
                    runTaskCouponsUpdate(params);
                    break;
                case 7:
                    deleteCouponToMyBook(params);
                    break;
                case 23:
                    runTaskShowToast(params);
                    break;
                case 6:
                    runTaskSetCoupon(params);
                    break;
                case 2:
                    if(adapter != null)
                        adapter.removeProgressView();
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Task 9 handler. It hides the spinner; a null or empty array hides the list and shows the
     * no-coupons message, otherwise the coupons are appended to what the adapter already holds.
     * Only params[0] is read.
     */
    private void runTaskCouponsUpdate(Object... params)
    {
        adapter.removeProgressView();
        Business[] coupons = (Business[])params[0];
        findViewById(R.id.spinner).setVisibility(View.GONE);
        if(coupons == null || coupons.length == 0)
        {
            findViewById(R.id.allCoupons_recyclerView).setVisibility(View.GONE);
            findViewById(R.id.allCoupons_noCoupons).setVisibility(View.VISIBLE);
            return;
        }

        findViewById(R.id.allCoupons_noCoupons).setVisibility(View.GONE);
        findViewById(R.id.allCoupons_recyclerView).setVisibility(View.VISIBLE);
        ArrayList<Business> businesses = new ArrayList<>();
        for(Business business : coupons)
        {
            businesses.add(business);
        }

        adapter.addAll(businesses);

    }






    /**
     * Opens the coupon search with the term "All" and launch source 1.
     */
    private void onClickAdd()
    {
        CouponSRPIntent IntentSRP = new CouponSRPIntent(this);
        IntentSRP.setSearchTerm("All");
        IntentSRP.setLaunchedFrom(1);
        startActivity(IntentSRP);
    }



    /**
     * Queues task 7 with this business; its handler deletes the coupon held in coupons[0].
     */
    void runTaskCouponsDelete(Business couponBusiness)
    {
        execBG(7, couponBusiness);
    }


    /**
     * Task 6 handler: clears the adapter and replaces its contents, then sets the adapter again;
     * an empty array shows the no-coupons message instead.
     */
    private void runTaskSetCoupon(Object... params)
    {
        adapter.clear();
        Business[] couponList = (Business[])(params[0]);
        if(couponList.length > 0)
        {
            recyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.allCoupons_noCoupons).setVisibility(View.GONE);
            ArrayList<Business> businesses = new ArrayList<>();
            for(Business business : couponList)
            {
                businesses.add(business);
            }
            adapter.addAll(businesses);

            recyclerView.setAdapter(adapter);
        }
        else
        {
            findViewById(R.id.allCoupons_noCoupons).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the empty state without touching the adapter's contents.
     */
    public void setToEmptyContent()
    {
            findViewById(R.id.allCoupons_noCoupons).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

    }

    /**
     * Task 8 handler. params[1], when given, is a Boolean; without it fromCache is true and the
     * session page resets to 0, so page becomes 1 and limit 10. The request itself always starts
     * at offset 0 with no cap, so every saved coupon comes back in one response.
     */
    private void runTaskCouponsRequestNew(Object[] params)
    {
        int totalCount = 0;
        Business[] couponsNew = null, couponsTemp;
        JSONObject json;
        JSONArray jsonCoupons;
        JSONObject jsonCoupon, jsonBusiness;
        Business business;
        BusinessCoupon coupon;

        boolean fromCache = true;
        if(params != null && params.length > 1)
            fromCache = (Boolean)params[1];

        if(fromCache)
            Data.myBookSession().setCurrentPage(0);
        final int currentPage = Data.myBookSession().getCurrentPage();
        final int page = currentPage + 1;


        try
        {
            int limit = page * 10;
            try
            {
                MyBookCouponsGetTask cgt = new MyBookCouponsGetTask(getApplicationContext());
                cgt.setSort("created_at");
                cgt.setOffset(0);
                cgt.setLimit(Integer.MAX_VALUE);

                // The response is cached only when the session page was 0 (limit 10), under the
                // page-0 name, e.g. "mybook_coupon_0" or "mybook_coupon_0_user".
                if(limit == 10)
                    cgt.setCacheFile(new File(getExternalCacheDir(), getCacheFilename("coupon", 0)));

                json = cgt.execute();

                // These early returns still run the finally block, which posts a null array, so
                // the UI ends on the empty view.
                if(json == null)
                {
                    return;
                }

                // Defaults to -1 when the field is absent; passed along to task 9, which does not
                // read it.
                totalCount = json.optInt("total_count", -1);

                jsonCoupons = json.optJSONArray("coupons");

                if(jsonCoupons == null || jsonCoupons.length() == 0)
                    return;

                couponsTemp = new Business[jsonCoupons.length()];

                for(int i = 0, size = jsonCoupons.length(); i < size; i++)
                {
                    jsonCoupon = jsonCoupons.getJSONObject(i);
                    jsonBusiness = jsonCoupon.getJSONObject("business");
                    coupon = BusinessCoupon.parse(jsonCoupon);
                    business = Business.parse(jsonBusiness);
                    // Each business carries only its own coupon, as coupons[0], which
                    // CouponSwipeView and deleteCouponToMyBook both read.
                    business.coupons = new BusinessCoupon[] { coupon };
                    // When Business.parse gave no impression, one is built from the business's
                    // ypid and listing_id with an empty impression id.
                    if(business.impression == null)
                    {
                        business.impression = new BusinessImpression();
                        business.impression.ypId = JSONUtil.optString(jsonBusiness, "ypid");
                        business.impression.listingId = JSONUtil.optString(jsonBusiness, "listing_id");
                        business.impression.impressionId = "";
                    }
                    // Everything returned by this endpoint is already saved, so each coupon is
                    // flagged inMyBook.
                    coupon.inMyBook = true;
                    couponsTemp[i] = business;
                }

                couponsNew = new Business[couponsTemp.length];
                System.arraycopy(couponsTemp, 0, couponsNew, 0, couponsTemp.length);
            }
            catch (IOException e)
            {
                // A network failure shows a dialog; couponsNew stays null, so the finally step
                // leads to the empty view.
                showMessageDialog("Uh oh. Minor network issue.");
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        finally
        {
            // Runs on success, early return and exception alike, so task 9 always hides the
            // spinner.
            execUI(9, couponsNew, totalCount);

        }
    }


    /**
     * Builds "mybook_" + category + "_" + page, plus "_user" for a signed-in user. E.g. ("coupon",
     * 2) signed out gives "mybook_coupon_2", and signed in gives "mybook_coupon_2_user", so the
     * two cases never share a cache file.
     */
    private String getCacheFilename(String category, int page)
    {
        StringBuilder cacheFile = new StringBuilder("mybook_");

        cacheFile.append(category);
        cacheFile.append("_");
        cacheFile.append(page);

        User user = Data.appSession().getUser();
        if(user != null && user.isSignedInToYP())
            cacheFile.append("_user");

        return cacheFile.toString();
    }


    /**
     * Shown through task 23 via execUI; true picks the added text and false the deleted text.
     */
    private void showMyBookCouponToast(boolean add)
    {
        execUI(23,
                add ? getResources().getString(R.string.my_book_toast_coupon_added) : getResources().getString(R.string.my_book_toast_coupon_deleted));
    }


    /**
     * Task 7 handler. The server delete runs first; only if it returns without throwing are the
     * coupon flag, the mip and myBook sessions, the broadcasts and the toast updated. Any
     * exception shows the network dialog and leaves local state unchanged.
     */
    private void deleteCouponToMyBook(Object... params)
    {
        Business business = (Business)params[0];
        BusinessCoupon coupon = business.coupons[0];
        try
        {
            Bundle args = new Bundle();
            args.putString("business", coupon.title);
            args.putString("category", "Coupon");

            MyBookCouponsDeleteTask mbdt = new MyBookCouponsDeleteTask(this);
            mbdt.setCouponId(coupon.id);
            mbdt.execute();

            coupon.inMyBook = false;
            Data.mipSession().setMyBookCouponDeleted(coupon.id);
            Data.myBookSession().deleteCoupon(coupon.id);

            YPBroadcast.myBookCouponRemoved(this, coupon);

            showMyBookCouponToast(false);
            YPBroadcast.myBookChanged(this);

        }
        catch (Exception e)
        {
            showMessageDialog("Uh oh. Minor network issue.");
            e.printStackTrace();
        }

    }


    private void runTaskShowToast(Object... params)
    {
        CharSequence message = (CharSequence)params[0];
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Task 1 handler: fetches the 10 coupons after the session's current page. E.g. current page 0
     * gives page 1, offset 10, limit 10, cached as "mybook_coupon_1". The total comes from the
     * session, not from the response.
     */
    private void runTaskCouponsRequestPage(Object... params)
    {
        JSONObject json;
        JSONArray jsonCoupons;
        JSONObject jsonCoupon, jsonBusiness;
        BusinessCoupon coupon;
        Business business;
        Business[] couponsNew = null;

        final int currentPage = Data.myBookSession().getCurrentPage();
        final int page = currentPage + 1;

        final int totalCount = Data.myBookSession().getTotalCouponsCount();

        try
        {
            MyBookCouponsGetTask cgt = new MyBookCouponsGetTask(getApplicationContext());
            cgt.setSort("created_at");
            cgt.setOffset(page * 10);
            cgt.setLimit(10);
            cgt.setCacheFile(new File(getExternalCacheDir(), getCacheFilename("coupon", page)));


            json = cgt.execute();
            jsonCoupons = json.optJSONArray("coupons");

            if(jsonCoupons == null || jsonCoupons.length() == 0)
                return;

            Business[] parsed = new Business[jsonCoupons.length()];

            for(int i = 0, size = jsonCoupons.length(); i < size; i++)
            {
                jsonCoupon = jsonCoupons.getJSONObject(i);
                jsonBusiness = jsonCoupon.getJSONObject("business");
                coupon = BusinessCoupon.parse(jsonCoupon);


                business = Business.parse(jsonBusiness);

                business.coupons = new BusinessCoupon[] { coupon };

                if(business.impression == null)
                {
                    business.impression = new BusinessImpression();
                    business.impression.ypId = JSONUtil.optString(jsonBusiness, "ypid");
                    business.impression.listingId = JSONUtil.optString(jsonBusiness, "listing_id");
                    business.impression.impressionId = "";
                }

                coupon.inMyBook = true;
                parsed[i] = business;
            }
            couponsNew = parsed;
        }
        catch (IOException e)
        {
            showMessageDialog("Uh oh. Minor network issue.");
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs in every outcome: the new page is appended after the session's existing
            // coupons, and the page number advances even when nothing arrived.
            Business[] existingCoupons = Data.myBookSession().getCoupons();
            int allCount = existingCoupons != null ? existingCoupons.length : 0;
            int newCount = couponsNew != null ? couponsNew.length : 0;

            Business[] allCoupons = new Business[allCount + newCount];
            if(existingCoupons != null)
            {
                System.arraycopy(existingCoupons, 0, allCoupons, 0, allCount);
            }
            if(newCount != 0)
            {
                System.arraycopy(couponsNew, 0, allCoupons, 0 + allCount, newCount);
            }

            Data.myBookSession().setCurrentPage(page);
            // E.g. page 1 with a total of 25 gives 20 < 25, so there are more pages; with a total
            // of 20 there are none.
            Data.myBookSession().setHasNextPage((page + 1) * 10 < totalCount); // 10 is the page size used in the query
            Data.myBookSession().setCoupons(allCoupons);


            // Only the new page goes to task 9, because the adapter already holds the earlier
            // ones; an empty page just removes the progress row through task 2.
            if(newCount > 0)
                execUI(9, couponsNew, 0);
            else
                execUI(2);

        }

    }


    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.allCoupons_addBtn:
            {
                onClickAdd();
                break;
            }
        }
    }
}
