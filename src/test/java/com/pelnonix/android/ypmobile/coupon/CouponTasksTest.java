/*
 * Runs the coupon tasks and one date helper directly, calling each task's execute on the test
 * thread against the stub server from StubServerTest. couponTitles builds a deals search as the
 * deals tab does and reduces its result to coupon titles, which the search tests compare with the
 * expected titles for the given coordinates. The favorite test signs in first, then reads the
 * saved coupons back with a second task. The countdown test builds coupons whose expiry dates are
 * offsets from today.
 */
package com.pelnonix.android.ypmobile.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelnonix.android.ypmobile.data.BusinessCoupon;
import com.pelnonix.android.ypmobile.data.CouponFeaturesGroup;
import com.pelnonix.android.ypmobile.data.CouponsSearchResult;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.task.CouponFeaturesDealsTask;
import com.pelnonix.android.ypmobile.task.CouponsSearchTask;
import com.pelnonix.android.ypmobile.task.favorite.FavoriteCouponsAddTask;
import com.pelnonix.android.ypmobile.task.favorite.FavoriteCouponsGetTask;
import com.pelnonix.android.ypmobile.util.UIUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The deals tabs' searches, the nearby deals, saving a coupon, and the expiry countdown. */
@RunWith(RobolectricTestRunner.class)
public class CouponTasksTest extends StubServerTest {

    /** The deals tab as CouponFragment asks for it: a term near a place, one page. */
    private List<String> couponTitles(String term, boolean category, double lat, double lon) throws Exception {
        CouponsSearchTask task = new CouponsSearchTask(context);
        task.setSearchTerm(term, category);
        task.setLatitude(lat);
        task.setLongitude(lon);
        task.setLimit(10);
        task.setOffset(0);
        CouponsSearchResult result = task.execute();
        List<String> titles = new ArrayList<>();
        // A null coupons array gives an empty list rather than a failure.
        if (result.coupons != null) {
            for (BusinessCoupon coupon : result.coupons) titles.add(coupon.title);
        }
        return titles;
    }

    @Test
    public void aDealsSearchListsTheCouponsOfTheBusinessesFound() throws Exception {
        assertEquals(List.of("Free garlic bread"), couponTitles("pizza", false, 41.8857, -87.6270));
    }

    @Test
    public void aCategoryTabKeepsToItsCategory() throws Exception {
        assertEquals(List.of("$25 off drain cleaning"), couponTitles("Plumbers", true, 34.0522, -118.2437));
    }

    @Test
    public void theNearbyDealsAreTheCouponsGroupOnly() throws Exception {
        CouponFeaturesDealsTask task = new CouponFeaturesDealsTask(context);
        Location here = new Location();
        here.latitude = 34.0522;
        here.longitude = -118.2437;
        task.setLocation(here);
        CouponFeaturesGroup deals = task.execute();
        assertTrue(deals.coupons.length > 0);
        // Every returned id must start with "c", as the coupon ids here do.
        for (BusinessCoupon coupon : deals.coupons) assertTrue(coupon.id.startsWith("c"));
    }

    @Test
    public void aSavedCouponIsInTheUsersCoupons() throws Exception {
        signIn();
        FavoriteCouponsAddTask add = new FavoriteCouponsAddTask(context);
        add.setYpid("460016");
        add.setCouponId("c460016a");
        add.execute();
        JSONArray saved = new FavoriteCouponsGetTask(context).execute().getJSONArray("coupons");
        assertEquals(1, saved.length());
        assertEquals("c460016a", saved.getJSONObject(0).getString("id"));
    }

    private static int daysToExpire(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        BusinessCoupon coupon = new BusinessCoupon();
        // Locale.US keeps the yyyy-MM-dd text in ASCII digits whatever the default locale is.
        coupon.expirationDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
        return UIUtil.getNumDaysToExpire(coupon);
    }

    @Test
    public void theCountdownSaysExpiredTodayOrTheDaysLeft() {
        // Yesterday gives -1, today 0 and three days ahead 3; a coupon with no expiration date
        // gives -2.
        assertEquals(-1, daysToExpire(-1));
        assertEquals(0, daysToExpire(0));
        assertEquals(3, daysToExpire(3));
        assertEquals(-2, UIUtil.getNumDaysToExpire(new BusinessCoupon()));
    }
}
