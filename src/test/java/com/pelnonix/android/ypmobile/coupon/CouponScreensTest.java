/*
 * Drives the newer coupon activities through Robolectric the way the app starts them, using the
 * stub server and helpers from StubServerTest, with the session placed in Los Angeles before each
 * test. Each test builds a screen from an Intent and lets await run the main looper until
 * background searches have posted their rows. It then reads the texts shown or the next started
 * Intent, and builds the screen that Intent names. openFirstDeal is shared by the two tests that
 * begin on a deal's detail. The action-sheet test runs its task on a second thread because that
 * task blocks until the sheet's result comes back.
 */
package com.pelnonix.android.ypmobile.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelnonix.android.app.ResultActivity;
import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.WebViewActivity;
import com.pelnonix.android.ypmobile.bpp.CouponBPPActivity;
import com.pelnonix.android.ypmobile.data.BusinessCoupon;
import com.pelnonix.android.ypmobile.dotd.DotdLaunchActivity;
import com.pelnonix.android.ypmobile.intent.CouponMIPIntent;
import com.pelnonix.android.ypmobile.intent.CouponSearchIntent;
import com.pelnonix.android.ypmobile.task.CouponMipCustomActionsTask;
import com.pelnonix.android.ypmobile.search.SearchServerRule;

import com.pelnonix.android.ypmobile.R;

import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.intent.CouponSRPIntent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The coupon screens as the program starts them, on the stand-in server's deals. */
@RunWith(RobolectricTestRunner.class)
public class CouponScreensTest extends StubServerTest {

    /**
     * Runs before each test, so every screen starts with the session at these coordinates; the
     * deal titles the tests wait for are the ones the stub server gives near them.
     */
    @Before
    public void inLosAngeles() {
        Location here = new Location();
        here.latitude = 34.0522;
        here.longitude = -118.2437;
        appSession.setLocation(here);
    }

    @Test
    public void theDealsTabsListTheCouponsOfTheTermAndOfTheNextCategory() throws Exception {
        CouponSRPIntent intent = new CouponSRPIntent(context);
        intent.setSearchTerm("Plumbers");
        // setup() runs create, start and resume, so the search is under way; its answer arrives
        // later, which is why the check is left to await.
        Activity screen = Robolectric.buildActivity(CouponSRPActivity.class, intent).setup().get();
        await(() -> texts(screen.getWindow().getDecorView()).containsAll(java.util.List.of("$25 off drain cleaning", "Oil change $29.99")));
    }

    @Test
    public void aClosedDealsScreenIsNoLongerToldOfANewPlace() throws Exception {
        CouponSRPIntent intent = new CouponSRPIntent(context);
        intent.setSearchTerm("Plumbers");
        ActivityController<CouponSRPActivity> controller = Robolectric.buildActivity(CouponSRPActivity.class, intent).setup();
        Activity screen = controller.get();
        await(() -> texts(screen.getWindow().getDecorView()).contains("$25 off drain cleaning"));
        // A one-element array lets the anonymous observer record a notice; it is registered only
        // after the first results are shown, so earlier loads cannot set it.
        boolean[] told = {false};
        ((ViewPager) screen.findViewById(R.id.coupons_tabs_view_pager)).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override public void onChanged() { told[0] = true; }
        });
        // The screen is destroyed first and the session place changed afterwards, so any notice
        // the pager adapter gets would come from a screen that is already gone.
        controller.pause().stop().destroy();
        Location there = new Location();
        there.latitude = 40.7128;
        there.longitude = -74.0060;
        appSession.setLocation(there);
        assertFalse(told[0]);
    }

    /** Taps the first deal of the plumbers' list and opens the detail it starts. */
    private Activity openFirstDeal() throws Exception {
        CouponSRPIntent intent = new CouponSRPIntent(context);
        intent.setSearchTerm("Plumbers");
        Activity screen = Robolectric.buildActivity(CouponSRPActivity.class, intent).setup().get();
        // Waiting for coupon_view means at least one row is laid out; findViewById returns the
        // first match, so the click lands on the first deal.
        await(() -> screen.findViewById(R.id.coupon_view) != null);
        screen.findViewById(R.id.coupon_view).performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        // Fails at once if the tap started anything other than the detail screen.
        assertEquals(CouponDetailActivity.class.getName(), detail.getComponent().getClassName());
        return Robolectric.buildActivity(CouponDetailActivity.class, detail).setup().get();
    }

    @Test
    public void aCouponTappedInTheListOpensItsDetail() throws Exception {
        Activity page = openFirstDeal();
        await(() -> texts(page.getWindow().getDecorView()).contains("$25 off drain cleaning"));
    }

    @Test
    @Config(qualifiers = "land")
    public void aCouponTappedWhileMoreAreLoadingLeavesTheListAsItWasTold() throws Exception {
        // One plumber near by has a deal and another has none, so the end of the list asks for more.
        CouponSRPIntent intent = new CouponSRPIntent(context);
        intent.setSearchTerm("Plumbers");
        Activity screen = Robolectric.buildActivity(CouponSRPActivity.class, intent).setup().get();
        // Waits for exactly one row, the single deal, before scrolling, so a later count of 2 can
        // only come from the loading row.
        await(() -> screen.findViewById(R.id.coupon_view) != null
                && ((RecyclerView) screen.findViewById(R.id.coupon_view).getParent().getParent()).getAdapter().getItemCount() == 1);
        // The RecyclerView holding the rows is coupon_view's grandparent.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.coupon_view).getParent().getParent();
        // Scrolled to its end on a phone held sideways, the list adds its loading row. One
        // main-thread task at a time, the next page's answer, posted after that row, waits.
        list.scrollBy(0, 500);
        // Runs at most 100 main-thread tasks and stops as soon as the loading row makes the count
        // 2.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() < 2; i++) {
            shadowOf(Looper.getMainLooper()).runToNextTask();
        }
        assertEquals(2, list.getAdapter().getItemCount());
        // The rows the list has been told of, as RecyclerView counts them.
        int[] told = {2};
        // Each notice moves told the way RecyclerView tracks it: a full change resets it to the
        // current count, an insert adds and a removal subtracts.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { told[0] = list.getAdapter().getItemCount(); }
            @Override public void onItemRangeInserted(int start, int count) { told[0] += count; }
            @Override public void onItemRangeRemoved(int start, int count) { told[0] -= count; }
        });

        screen.findViewById(R.id.coupon_view).performClick();
        // told must equal the count after the click; any change to the rows made without notifying
        // observers would leave the two apart.
        assertEquals(told[0], list.getAdapter().getItemCount());
    }

    @Test
    public void aDealsBulletsShowAsRowsOfItsDetail() throws Exception {
        // A deal with a site but no source code, a description and two bullets.
        BusinessCoupon coupon = BusinessCoupon.parse(new JSONObject("{\"id\": \"c1\", \"coupon_title\": \"$25 off drain cleaning\","
                + " \"coupon_url\": \"http://localhost:8080/deals/1\", \"coupon_description\": \"Residential customers.\","
                + " \"coupon_attributes\": {\"coupon_desc_bullets\": \"Weekdays only|One per household\"}}"));
        CouponMIPIntent intent = new CouponMIPIntent(context);
        intent.setCoupons(new BusinessCoupon[] {coupon});
        Activity detail = Robolectric.buildActivity(CouponDetailActivity.class, intent).setup().get();
        await(() -> detail.findViewById(R.id.view_coupon_offer_details_table) != null);
        // The bullets string is split at '|' into one row per bullet, in order; the description is
        // not among the table's texts.
        assertEquals(java.util.List.of("Weekdays only", "One per household"), texts(detail.findViewById(R.id.view_coupon_offer_details_table)));
    }

    @Test
    public void theSearchScreenListsTheDealsOfTheTermTypedNearTheSessionsPlace() throws Exception {
        // Set before the search screen is built, so the screen opens with the session's place
        // already named.
        appSession.getLocation().fullName = "Los Angeles, CA";
        Activity search = Robolectric.buildActivity(CouponSearchActivity.class, new CouponSearchIntent(context)).setup().get();
        EditText what = search.findViewById(R.id.toolbar_search_field);
        what.setText("Plumbers");
        // The keyboard's search action starts the results screen; its Intent is read back and
        // built into a live screen that must load the term's deals.
        what.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent results = shadowOf(search).getNextStartedActivity();
        assertEquals(CouponSRPActivity.class.getName(), results.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(CouponSRPActivity.class, results).setup().get();
        await(() -> texts(list.getWindow().getDecorView()).contains("$25 off drain cleaning"));
    }

    @Test
    public void theBusinessOfADealOpensItsPageInTheDealsTab() throws Exception {
        Activity detail = openFirstDeal();
        await(() -> detail.findViewById(R.id.view_coupon_business_name) != null);
        // On the detail screen, the business name is the link to that business's page.
        detail.findViewById(R.id.view_coupon_business_name).performClick();
        Intent page = shadowOf(detail).getNextStartedActivity();
        assertEquals(CouponBPPActivity.class.getName(), page.getComponent().getClassName());
        Activity business = Robolectric.buildActivity(CouponBPPActivity.class, page).setup().get();
        // The business page fills in its details after it opens, hence the wait for the name.
        await(() -> texts(business.getWindow().getDecorView()).contains("Rapid Rooter Plumbing"));
    }

    @Test
    public void theActionSheetHandsTheChosenActionToTheTaskThatOpenedIt() throws Exception {
        // Built but not created: the task only needs an Activity to start its screens from.
        Activity coupon = Robolectric.buildActivity(CouponDetailActivity.class).get();
        Integer[] chosen = new Integer[1];
        // execute blocks until the sheet answers, so it runs on its own thread while this thread
        // drives the screens. A failure there is rethrown unchecked, which ends that thread and
        // leaves chosen null.
        Thread caller = new Thread(() -> {
            try {
                chosen[0] = new CouponMipCustomActionsTask(coupon).execute();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        caller.start();
        await(() -> shadowOf(coupon).peekNextStartedActivity() != null);
        // The task starts a ResultActivity, which in turn starts the action sheet for a result.
        Intent waiting = shadowOf(coupon).getNextStartedActivity();
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, waiting).setup().get();
        Intent sheetIntent = shadowOf(result).getNextStartedActivityForResult().intent;
        Activity sheet = Robolectric.buildActivity(CouponMipCustomActionsActivity.class, sheetIntent).setup().get();
        assertTrue(OnScreen.shows(sheet.findViewById(R.id.btnCustomEmail)));
        sheet.findViewById(R.id.btnCustomEmail).performClick();
        // Hands the sheet's result code and Intent back to the ResultActivity, as Android does
        // when the sheet finishes; idle then runs what that posts, so the waiting task can return.
        shadowOf(result).receiveResult(sheetIntent, shadowOf(sheet).getResultCode(), shadowOf(sheet).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // Waits at most five seconds for the task's thread before checking what it chose.
        caller.join(5000);
        assertEquals(Integer.valueOf(R.id.btnCustomEmail), chosen[0]);
    }

    @Test
    public void theDealPageOpensInTheAppsBrowser() {
        // No server answer is involved, so the forwarded Intent is checked right after setup; the
        // launch screen passes the url on and finishes itself.
        Intent launch = new Intent(context, DotdLaunchActivity.class).putExtra("url", "http://localhost:8080/deals/1");
        Activity screen = Robolectric.buildActivity(DotdLaunchActivity.class, launch).setup().get();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://localhost:8080/deals/1", page.getStringExtra("url"));
        assertTrue(screen.isFinishing());
    }
}
