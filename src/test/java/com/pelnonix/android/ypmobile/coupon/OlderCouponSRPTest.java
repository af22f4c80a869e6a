/*
 * Checks the root CouponSRPActivity as an explicit Intent starts it, with the session at fixed
 * coordinates and the stub server from StubServerTest. The first test reads the heading and rows
 * on screen, then watches Data.srpSession fill in as the live screen receives a second Intent. The
 * second test stops the server before the screen opens, so its search fails.
 */
package com.pelnonix.android.ypmobile.coupon;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.CouponSRPActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServer;

/** The older deals results screen (root CouponSRPActivity), started by an explicit Intent as Android would. */
@RunWith(RobolectricTestRunner.class)
public class OlderCouponSRPTest extends StubServerTest {

    @Test
    public void startedWithATermItListsAllDealsNearbyAndACategoryTermOpensItsTab() throws Exception {
        Location here = new Location();
        here.latitude = 34.0522;
        here.longitude = -118.2437;
        appSession.setLocation(here);
        Intent start = new Intent(context, CouponSRPActivity.class).putExtra("searchTerm", "Plumbers");
        ActivityController<CouponSRPActivity> controller = Robolectric.buildActivity(CouponSRPActivity.class, start).setup();
        CouponSRPActivity screen = controller.get();
        // A plain term such as "Plumbers" opens on the all-deals heading, and the rows include
        // deals of other kinds.
        assertEquals("All Coupons", ((TextView) screen.findViewById(R.id.srp_search_term_coupon)).getText().toString());
        await(() -> texts(screen.getWindow().getDecorView()).containsAll(java.util.List.of("Free horchata with two tacos", "Oil change $29.99")));
        await(() -> Data.srpSession().getCouponsSearchResultAll() != null);

        // newIntent reuses the live screen; the term "auto" is stored as "Auto Coupons", and the
        // auto tab's results arrive separately, so they are awaited.
        controller.newIntent(new Intent(context, CouponSRPActivity.class).putExtra("searchTerm", "auto"));
        assertEquals("Auto Coupons", Data.srpSession().getCouponLastSearchTerm());
        await(() -> Data.srpSession().getCouponsSearchResultAuto() != null);
        assertEquals("Figueroa Auto Repair", Data.srpSession().getCouponsSearchResultAuto().businesses[0].name);
    }

    @Test
    public void offlineTheDealsTabShowsTheNetworkError() throws Exception {
        Location here = new Location();
        here.latitude = 34.0522;
        here.longitude = -118.2437;
        appSession.setLocation(here);
        // Stopped before the screen is built, so the screen's first search already fails.
        StubServer.stop();
        CouponSRPActivity screen = Robolectric.buildActivity(CouponSRPActivity.class, new Intent(context, CouponSRPActivity.class)).setup().get();
        await(() -> screen.findViewById(R.id.coupon_error_state_view).isShown());
    }
}
