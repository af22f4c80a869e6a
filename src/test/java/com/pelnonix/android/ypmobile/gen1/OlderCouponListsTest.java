package com.pelnonix.android.ypmobile.gen1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.pelnonix.android.ypmobile.MultipleBusinessCouponsActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.dotd.DotdSERPActivity;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.search.SearchServerRule;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The older coupon lists: the deals near the place, from the stand-in server's coupons. */
@RunWith(RobolectricTestRunner.class)
public class OlderCouponListsTest extends Gen1TestBase {
    private static final List<String> NEAR_PASADENA = List.of("$5 off any large pizza", "Free horchata with two tacos",
            "$25 off drain cleaning", "Oil change $29.99");

    private static void assertListsTheDealsNearby(List<String> rows) {
        for (String deal : NEAR_PASADENA) assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.contains(deal)));
        assertTrue(rows.toString(), rows.stream().noneMatch(row -> row.contains("Free garlic bread")));
    }

    /** From My Stuff's "find coupons" (no category): the All tab searches coupons with no term. */
    @Test
    public void multipleBusinessCouponsListsEveryCouponNearby() throws Exception {
        MultipleBusinessCouponsActivity screen = child(MultipleBusinessCouponsActivity.class,
                new Intent(context, MultipleBusinessCouponsActivity.class));
        settle();
        List<String> rows = rows((ListView) screen.findViewById(R.id.coupongroup_list));
        assertListsTheDealsNearby(rows);
        assertEquals("no View More: every coupon is listed", NEAR_PASADENA.size(), rows.size());
        assertTrue(SearchServerRule.onScreen(screen.findViewById(R.id.coupongroup_list)));
    }

    /** From the home deal-of-the-day widget's tap, at the application's location. */
    @Test
    public void dealsOfTheDayListsTheDealsNearby() throws Exception {
        YPLocation here = pasadena();
        here.setTime(System.currentTimeMillis());
        YPApplication.getApplication().setYPLocation(here);
        DotdSERPActivity screen = child(DotdSERPActivity.class, new Intent(context, DotdSERPActivity.class));
        settle();
        assertListsTheDealsNearby(rows((ListView) screen.findViewById(R.id.dotd_listview)));
        assertTrue(SearchServerRule.onScreen(screen.findViewById(R.id.dotd_listview)));
    }
}
