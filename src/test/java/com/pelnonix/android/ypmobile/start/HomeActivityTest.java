/*
 * Starts HomeActivity with the session set near Los Angeles and checks the where box, the quick
 * actions, the bottom sheet, the gas cards, the featured coupons, voice search and the bottom
 * navigation. Several parts load on other threads, so the tests poll in rounds: idle the main
 * looper, sleep 50 ms, at most 100 rounds or five seconds. The @Before method sets the session
 * location and clears the home session's gas result, which start() then waits to see filled.
 * Intents started from the screen are read in order from the activity's shadow queue.
 */
package com.pelnonix.android.ypmobile.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.HomeActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.coupon.CouponSRPActivity;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.intent.HomeIntent;
import com.pelnonix.android.ypmobile.me.UserProfileActivity;
import com.pelnonix.android.ypmobile.search.SearchActivity;
import com.pelnonix.android.ypmobile.srp.SRPActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home screen as YPM opens it, near a place the stand-in server knows, and its bottom navigation. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends StartTestBase {

    @Before
    public void inLosAngeles() {
        // A full location with name, city, state and coordinates marked accurate, so the screen
        // has a place to search around without asking for one.
        Location la = new Location();
        la.fullName = "Los Angeles, CA";
        la.city = "Los Angeles";
        la.stateCode = "CA";
        la.latitude = 34.0522;
        la.longitude = -118.2437;
        la.accurate = true;
        Data.appSession().setLocation(la);
        // Clearing the gas result lets start() tell the new load apart from any value left in the
        // session.
        Data.Companion.homeSession().setGas(null);
    }

    private HomeActivity start() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new HomeIntent(context)).setup().get();
        // Both idling and sleeping are needed: the gas load runs off the main thread, and its
        // result is delivered through the main looper.
        for (int i = 0; i < 100 && Data.Companion.homeSession().getGas() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle lets the views bound from the gas result draw before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void homeShowsTheBarQuickActionsAndCheapGasNearby() throws Exception {
        HomeActivity home = start();
        assertEquals("Los Angeles, CA", ((TextView) home.findViewById(R.id.home_where_srch)).getText().toString());
        // The first quick action row holds nine actions, and the bottom sheet opens half expanded.
        assertEquals(9, ((ViewGroup) home.findViewById(R.id.home_quick_act_1st_row)).getChildCount());
        assertEquals(BottomSheetBehavior.STATE_HALF_EXPANDED, BottomSheetBehavior.from(home.findViewById(R.id.bottom_sheet)).getState());

        assertNotNull(Data.Companion.homeSession().getGas());
        assertTrue(Data.Companion.homeSession().getGas().gasStations.length > 0);
        // Cheap Gas is preselected: the cards are its three stations, not the network error.
        assertEquals(3, ((ViewPager) home.findViewById(R.id.business_pager)).getAdapter().getCount());
        assertFalse(shows(home.findViewById(R.id.business_pager), home.getString(R.string.minor_network_issue)));

        // A new place brings the featured (Groupon) coupons near it into the news feed.
        Data.appSession().setLocation(Data.appSession().getLocation());
        ViewGroup featured = home.findViewById(R.id.featured_coupons_deals);
        for (int i = 0; i < 100 && featured.getChildCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(View.VISIBLE, home.findViewById(R.id.featured_coupons_deals_layout).getVisibility());
        assertEquals("the one Groupon coupon near Los Angeles", 1, featured.getChildCount());
    }

    @Test
    public void aQuickActionShowsTheBusinessesNearby() throws Exception {
        HomeActivity home = start();
        ViewGroup quickActions = home.findViewById(R.id.home_quick_act_1st_row);
        // The quick action at index 2 loads businesses nearby into the card pager, polled until a
        // card shows the expected name.
        quickActions.getChildAt(2).performClick();
        ViewGroup cards = home.findViewById(R.id.business_pager);
        for (int i = 0; i < 100 && !shows(cards, "Luigi's Pizzeria"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(shows(cards, "Luigi's Pizzeria"));

        OnScreen.assertOnScreen(home.findViewById(R.id.btn_view_list_map));
        // The list/map button opens the full results screen.
        home.findViewById(R.id.btn_view_list_map).performClick();
        assertEquals(SRPActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Searches the view and its descendants depth first and returns true as soon as a TextView's
     * text equals text exactly; contentEquals compares with any CharSequence, so styled text
     * matches too. A group with no children, or no match, gives false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theMicStartsVoiceSearch() throws Exception {
        HomeActivity home = start();
        // The mic must be on screen before its tap, which starts the speech recognizer intent.
        OnScreen.assertOnScreen(home.findViewById(R.id.toolbar_mic_icon));
        home.findViewById(R.id.toolbar_mic_icon).performClick();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void withNoLocationTheWhereBoxAsksForOne() {
        Data.appSession().setLocation(null);
        // Without a location start()'s gas wait is skipped; a single idle is enough for the where
        // box to show the enter-location text.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new HomeIntent(context)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.enter_location), ((TextView) home.findViewById(R.id.home_where_srch)).getText().toString());
    }

    @Test
    public void theBottomNavigationReachesSearchDealsAndMe() throws Exception {
        HomeActivity home = start();
        BottomNavigationView nav = home.findViewById(R.id.bottom_navigation);
        // Index 3 of the bounds equals 800, the height of the 480x800 screen, for both this
        // screen's bottom navigation and the coupon screen's below.
        assertEquals(800, OnScreen.bounds(home.findViewById(R.id.bottom_navigation))[3]);

        // Each selection starts its screen; the deals intent is kept so the coupon screen can be
        // built from it.
        nav.setSelectedItemId(R.id.action_search);
        assertEquals(SearchActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        nav.setSelectedItemId(R.id.action_deals);
        Intent deals = shadowOf(home).getNextStartedActivity();
        assertEquals(CouponSRPActivity.class.getName(), deals.getComponent().getClassName());
        nav.setSelectedItemId(R.id.action_me);
        assertEquals(UserProfileActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        CouponSRPActivity coupons = Robolectric.buildActivity(CouponSRPActivity.class, deals).setup().get();
        assertEquals(800, OnScreen.bounds(coupons.findViewById(R.id.bottom_navigation))[3]);
        // The first two deals of the list lie on the 480x800 screen.
        RecyclerView list = coupons.findViewById(R.id.coupon_srp_list_result);
        // The coupon list fills on another thread, so it is polled until it holds at least two
        // deals.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        OnScreen.bounds(list);
        OnScreen.assertOnScreen(list.getChildAt(1));
        // The coupon screen's home item starts HomeActivity again.
        coupons.findViewById(R.id.action_home).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(coupons).getNextStartedActivity().getComponent().getClassName());
    }
}
