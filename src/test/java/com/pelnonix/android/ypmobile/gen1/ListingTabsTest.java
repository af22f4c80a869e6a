package com.pelnonix.android.ypmobile.gen1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import android.os.Bundle;
import android.widget.ListView;

import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.FragmentBusiness;
import com.pelnonix.android.ypmobile.FragmentHome;
import com.pelnonix.android.ypmobile.FragmentMyStuff;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.SingleBusinessCouponsActivity;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.favorite.MyBookServerRule;
import com.pelnonix.android.ypmobile.mip.MIPActivity;
import com.pelnonix.android.ypmobile.search.SearchServerRule;
import com.pelnonix.android.ypmobile.YPListingActivity;
import com.pelnonix.android.ypmobile.util.RecordKeeper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** The older tabbed home (YPListingActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ListingTabsTest.PlatformTabHost.class, ListingTabsTest.PlatformTabSpec.class})
public class ListingTabsTest extends Gen1TestBase {

    /**
     * Robolectric's own TabHost shadow adds each tab's indicator to the TabHost instead of its
     * TabWidget and never fills the tab content; the screen reads the TabWidget's children. This
     * shadow and the next take the place of Robolectric's and shadow no method, so the
     * platform's TabHost and TabSpec run.
     */
    @Implements(android.widget.TabHost.class)
    public static class PlatformTabHost extends ShadowViewGroup {}

    @Implements(android.widget.TabHost.TabSpec.class)
    public static class PlatformTabSpec {}

    @Test
    public void opensOnTheHomeTabTheBusinessTabListsASearchAndTheDealsTabItsDeals() throws Exception {
        // The device clock at today (Robolectric starts it in 1970): the events tab asks for the next ten days.
        android.os.SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
        YPApplication.getApplication().setYPLocation(pasadena());
        ActivityController<YPListingActivity> controller =
                Robolectric.buildActivity(YPListingActivity.class, new Intent(context, YPListingActivity.class)).setup();
        YPListingActivity screen = controller.get();
        settle();
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("0") instanceof FragmentHome);

        // As the home's business widget asks for a search on the business tab.
        Bundle args = new Bundle();
        args.putString("biz_serp_what", "pizza");
        args.putString("biz_serp_sort", "distance");
        controller.newIntent(new Intent(context, YPListingActivity.class).putExtra("nav_tab", 1).putExtra("args", args));
        settle();
        FragmentBusiness business = (FragmentBusiness) screen.getSupportFragmentManager().findFragmentByTag("1");
        List<String> rows = rows(business.getView().findViewById(R.id.list_results_listview));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.contains("Luigi's Pizzeria")));
        // The first two results lie on the 480x800 screen.
        ListView results = business.getView().findViewById(R.id.list_results_listview);
        OnScreen.bounds(results);
        OnScreen.assertOnScreen(results.getChildAt(results.getHeaderViewsCount() + 1));

        // The Deals tab, as its indicator is tapped, opens on its category bar.
        ((android.widget.TabWidget) screen.findViewById(android.R.id.tabs)).getChildAt(YPListingActivity.NAV_TAB_COUPON).performClick();
        settle();
        String deals = SearchServerRule.texts(screen.getSupportFragmentManager().findFragmentByTag("2").getView());
        assertTrue(deals, deals.startsWith("All | Restaurants"));
        // It lists the deals near the place, each under its business.
        ListView dealList = screen.getSupportFragmentManager().findFragmentByTag("2").getView().findViewById(R.id.coupongroup_list);
        MyBookServerRule.await(() -> rows(dealList).stream().anyMatch(r -> r.contains("$5 off any large pizza")));
        List<String> dealRows = rows(dealList);
        assertTrue(dealRows.toString(), dealRows.stream().anyMatch(r -> r.contains("Luigi's Pizzeria") && r.contains("$5 off any large pizza")));
        assertTrue(OnScreen.shows(dealList));

        // A deal tapped opens its business's deals.
        dealList.getAdapter().getView(0, null, dealList).performClick();
        settle();
        SingleBusinessCouponsActivity coupons = child(SingleBusinessCouponsActivity.class, Shadows.shadowOf(screen).getNextStartedActivity());
        settle();
        assertTrue(texts(coupons), texts(coupons).contains(dealRows.get(0).split(" \\| ")[0]));

        // The Events tab lists the events near the place in the next ten days; a row tapped opens the event's page.
        ((android.widget.TabWidget) screen.findViewById(android.R.id.tabs)).getChildAt(YPListingActivity.NAV_TAB_EVENT).performClick();
        settle();
        ListView eventList = screen.getSupportFragmentManager().findFragmentByTag("3").getView().findViewById(R.id.list_results_listview);
        List<String> eventRows = rows(eventList);
        assertTrue(eventRows.toString(), eventRows.get(0).contains("Jazz on the Plaza") && eventRows.stream().noneMatch(r -> r.contains("Lakefront")));
        eventList.performItemClick(eventList.getAdapter().getView(0, null, eventList), 0, 0);
        Intent event = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(MIPActivity.class.getName(), event.getComponent().getClassName());
        assertEquals("Jazz on the Plaza", new org.json.JSONArray(event.getStringExtra("data")).getJSONObject(event.getIntExtra("index", -1)).getString("name"));
    }

    @Test
    public void theDealsTabsAutomotiveListsTheOilChange() throws Exception {
        YPApplication.getApplication().setYPLocation(pasadena());
        YPListingActivity screen = Robolectric.buildActivity(YPListingActivity.class, new Intent(context, YPListingActivity.class)).setup().get();
        settle();
        ((android.widget.TabWidget) screen.findViewById(android.R.id.tabs)).getChildAt(YPListingActivity.NAV_TAB_COUPON).performClick();
        settle();
        android.view.View deals = screen.getSupportFragmentManager().findFragmentByTag("2").getView();
        ListView dealList = deals.findViewById(R.id.coupongroup_list);
        MyBookServerRule.await(() -> rows(dealList).stream().anyMatch(r -> r.contains("$5 off any large pizza")));

        // Automotive (the third of the tab's coupon categories) tapped on the category bar.
        String automotive = context.getResources().getStringArray(R.array.coupon_categories)[2];
        android.view.ViewGroup categories = deals.findViewById(R.id.categoryitem_list);
        android.view.View button = null;
        for (int i = 0; i < categories.getChildCount(); i++) {
            if (automotive.equals(((android.widget.TextView) categories.getChildAt(i)).getText().toString())) button = categories.getChildAt(i);
        }
        button.performClick();
        MyBookServerRule.await(() -> rows(dealList).stream().noneMatch(r -> r.contains("$5 off any large pizza")));
        List<String> rows = rows(dealList);
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.contains("Figueroa Auto Repair") && r.contains("Oil change $29.99")));
    }

    @Test
    public void theHomeTabsShortcutsShowTheirResultsNearThePlace() throws Exception {
        // The device clock at today (Robolectric starts it in 1970): the events row asks for the next ten days.
        android.os.SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
        // The shortcuts as the older home's edit mode (EPLEdit) keeps them.
        RecordKeeper.getInstance().storeEPLMiniWidgetList("[{\"type\":\"Search\",\"value\":\"pizza\"},"
                + "{\"type\":\"Coupons\",\"value\":1},{\"type\":\"Events\",\"value\":\"music\"},{\"type\":\"Weather\"}]");
        YPApplication.getApplication().setYPLocation(pasadena());
        YPListingActivity screen = Robolectric.buildActivity(YPListingActivity.class, new Intent(context, YPListingActivity.class)).setup().get();
        settle();
        android.view.ViewGroup shortcuts = screen.findViewById(R.id.home_customsearch_shortcuts_list);
        List<String> shown = new java.util.ArrayList<>();
        for (int i = 0; i < shortcuts.getChildCount(); i++) shown.add(SearchServerRule.texts(shortcuts.getChildAt(i)));
        assertEquals(shown.toString(), 4, shown.size());
        assertTrue(shown.get(0), shown.get(0).startsWith("pizza | Luigi's Pizzeria"));
        // Luigi's is rateable: the average of its two reviews' stars beside the count, no own rating yet.
        android.view.View pizza = shortcuts.getChildAt(0);
        assertEquals(4.5f, ((android.widget.RatingBar) pizza.findViewById(R.id.home_business_rating)).getRating(), 0f);
        assertEquals("2", ((android.widget.TextView) pizza.findViewById(R.id.home_business_rating_label)).getText().toString());
        assertEquals(android.view.View.GONE, pizza.findViewById(R.id.home_business_myrating).getVisibility());
        assertTrue(shown.get(1), shown.get(1).startsWith("Restaurants | Free horchata with two tacos | Taqueria El Sol"));
        assertTrue(shown.get(2), shown.get(2).startsWith("Music | Jazz on the Plaza"));
        assertTrue(shown.get(3), shown.get(3).startsWith("Pasadena, CA | H: "));
    }

    @Test
    public void theExpiryAlertsViewOpensTheMyStuffTab() throws Exception {
        // The intent the coupon-expiry alert's "View" button sends.
        Bundle args = new Bundle();
        args.putString("Category", "Coupon");
        Intent view = new Intent().setClassName(context, "com.pelnonix.android.ypmobile.YPListingActivity")
                .putExtra("nav_tab", 4).putExtra("args", args);
        YPListingActivity screen = Robolectric.buildActivity(YPListingActivity.class, view).setup().get();
        settle();
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("4") instanceof FragmentMyStuff);
    }
}
