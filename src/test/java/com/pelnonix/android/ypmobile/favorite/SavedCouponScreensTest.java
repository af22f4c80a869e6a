/*
 * Opens the older saved-coupon activities from the favorite/coupon and mystuff/coupon packages
 * against the server run by MyBookServerRule, after saving coupons through its saveCoupon.
 * savedOnServer reads the server's coupon list directly, so a deletion made in the UI can be
 * confirmed there. The reload test counts the adapter's notifications with its own observer. It
 * checks that a pause and resume leaves the list told of exactly the rows it holds.
 */
package com.pelnonix.android.ypmobile.favorite;

import static com.pelnonix.android.ypmobile.favorite.MyBookServerRule.await;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.favorite.coupon.CouponActivity;
import com.pelnonix.android.ypmobile.task.favorite.MyBookCouponsGetTask;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The older saved-coupon lists (favorite/coupon and mystuff/coupon), started by their intents, on the stub server's My Book. */
@RunWith(RobolectricTestRunner.class)
public class SavedCouponScreensTest {
    @Rule public MyBookServerRule server = new MyBookServerRule();

    /**
     * Counts the coupons array in the server's answer. getJSONArray throws when the array is
     * missing, and the poll below treats that as not yet done.
     */
    private int savedOnServer() throws Exception {
        JSONObject json = new MyBookCouponsGetTask(server.context).execute();
        return json.getJSONArray("coupons").length();
    }

    @Test
    public void couponsListsTheSavedCouponsAndRemovesOne() throws Exception {
        server.signIn();
        server.saveCoupon("460001", "c460001a");
        server.saveCoupon("460002", "c460002a");
        Activity screen = Robolectric.buildActivity(CouponActivity.class, new Intent(server.context, CouponActivity.class)).setup().get();
        RecyclerView list = screen.findViewById(R.id.coupon_recycler_view);
        await(() -> list.getAdapter().getItemCount() == 2);

        // Measuring and laying out the list creates its child views, which getChildAt needs before
        // the delete button can be clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        list.getChildAt(0).findViewById(R.id.mybook_business_button_delete).performClick();
        // The row leaves the adapter at once on the click. The server side is awaited separately
        // below.
        assertEquals(1, list.getAdapter().getItemCount());
        await(() -> {
            try { return savedOnServer() == 1; } catch (Exception e) { return false; }
        });
    }

    @Test
    public void couponsReloadedOnReturnReachTheListAsNewRows() throws Exception {
        server.signIn();
        server.saveCoupon("460001", "c460001a");
        server.saveCoupon("460002", "c460002a");
        // Keeps the controller, not only the activity, so the test can drive pause and resume
        // later.
        ActivityController<CouponActivity> screen = Robolectric.buildActivity(CouponActivity.class, new Intent(server.context, CouponActivity.class)).setup();
        RecyclerView list = screen.get().findViewById(R.id.coupon_recycler_view);
        await(() -> list.getAdapter().getItemCount() == 2);
        // The rows the list has been told of, as RecyclerView counts them.
        int[] told = {2};
        // The running count starts at the two rows already loaded. onChanged resets it to the
        // adapter's count, inserts add to it and removals subtract from it. If the reload inserted
        // two rows without first reporting that the list was cleared, told would reach 4.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { told[0] = list.getAdapter().getItemCount(); }
            @Override public void onItemRangeInserted(int start, int count) { told[0] += count; }
            @Override public void onItemRangeRemoved(int start, int count) { told[0] -= count; }
        });

        // Back from another screen, the list is emptied and loaded again.
        screen.pause().resume();
        await(() -> list.getAdapter().getItemCount() == 2);
        // For example, a clear reported as a removal of 2 followed by an insert of 2 leaves told
        // at 2, matching the adapter.
        assertEquals(2, told[0]);
    }

    @Test
    public void myStuffCouponsListsTheSavedCoupons() throws Exception {
        server.signIn();
        server.saveCoupon("460001", "c460001a");
        Activity screen = Robolectric.buildActivity(com.pelnonix.android.ypmobile.mystuff.coupon.CouponActivity.class,
                new Intent(server.context, com.pelnonix.android.ypmobile.mystuff.coupon.CouponActivity.class)).setup().get();
        // This screen's list uses its own view id, unlike the favorite/coupon screen.
        RecyclerView list = screen.findViewById(R.id.allCoupons_recyclerView);
        // One saved coupon should produce exactly one row.
        await(() -> list.getAdapter().getItemCount() == 1);
    }
}
