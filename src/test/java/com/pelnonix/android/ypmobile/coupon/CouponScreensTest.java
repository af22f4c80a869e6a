package com.pelnonix.android.ypmobile.coupon;

import android.app.Activity;

import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.intent.CouponSRPIntent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The coupon screens as the program starts them, on the stand-in server's deals. */
@RunWith(RobolectricTestRunner.class)
public class CouponScreensTest extends StubServerTest {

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
        Activity screen = Robolectric.buildActivity(CouponSRPActivity.class, intent).setup().get();
        await(() -> texts(screen.getWindow().getDecorView()).containsAll(java.util.List.of("$25 off drain cleaning", "Oil change $29.99")));
    }
}
