package com.pelnonix.android.ypmobile.gen1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.MIPActivity;
import com.pelnonix.android.ypmobile.MultipleBusinessCouponsActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.SingleBusinessCouponsActivity;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.dotd.DotdSERPActivity;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.search.SearchServerRule;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** The older coupon lists: the deals near the place, from the stand-in server's coupons. */
@RunWith(RobolectricTestRunner.class)
public class OlderCouponListsTest extends Gen1TestBase {
    private static final List<String> NEAR_PASADENA = List.of("$5 off any large pizza", "Free horchata with two tacos",
            "$25 off drain cleaning", "Oil change $29.99");

    private static void assertListsTheDealsNearby(List<String> rows) {
        for (String deal : NEAR_PASADENA) assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.contains(deal)));
        assertTrue(rows.toString(), rows.stream().noneMatch(row -> row.contains("Free garlic bread")));
    }

    /** From My Stuff's "find coupons" (no category): the All tab searches coupons with no term; a coupon opens, shows its listing and saves. */
    @Test
    public void multipleBusinessCouponsListsEveryCouponNearby() throws Exception {
        MultipleBusinessCouponsActivity screen = child(MultipleBusinessCouponsActivity.class,
                new Intent(context, MultipleBusinessCouponsActivity.class));
        settle();
        List<String> rows = rows((ListView) screen.findViewById(R.id.coupongroup_list));
        assertListsTheDealsNearby(rows);
        assertEquals("no View More: every coupon is listed", NEAR_PASADENA.size(), rows.size());
        assertTrue(OnScreen.shows(screen.findViewById(R.id.coupongroup_list)));

        // Tapping a coupon opens it on its own screen; the long press's Save keeps it in the saved
        // deals (whose expiry alert it arms), its More Info opens the older business page, which
        // offers Improve on a free listing.
        ListView list = screen.findViewById(R.id.coupongroup_list);
        View row = list.getAdapter().getView(rows.indexOf(rows.stream().filter(r -> r.contains(NEAR_PASADENA.get(0))).findFirst().get()), null, list);
        row.performClick();
        row.performLongClick();
        Button save = screen.findViewById(R.id.savebutton);
        assertEquals("Call | Map | Info | Save", SearchServerRule.texts((View) save.getParent()));
        save.performClick();
        assertEquals("Saved", save.getText().toString());
        screen.findViewById(R.id.infobutton).performClick();
        settle();
        assertTrue(started(SingleBusinessCouponsActivity.class).getStringExtra("business").contains("Luigi's Pizzeria"));
        assertEquals(1, RecordKeeper.getInstance().getFavorites(2).getJSONArray("businesses").length());
        MIPActivity page = child(MIPActivity.class, started(MIPActivity.class));
        settle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.mip_business_improve_btn).getVisibility());
    }

    /** The last screen of that type the host was asked to start. */
    private Intent started(Class<?> screen) {
        List<Intent> all = host.get().started;
        for (int i = all.size() - 1; i >= 0; i--) if (screen.getName().equals(all.get(i).getComponent().getClassName())) return all.get(i);
        throw new AssertionError("not started: " + screen.getSimpleName());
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
        assertTrue(OnScreen.shows(screen.findViewById(R.id.dotd_listview)));
    }

    /** A place without deals: the last place's deals go and the screen says none were found. */
    @Test
    public void aPlaceWithoutDealsClearsTheList() throws Exception {
        YPLocation here = pasadena();
        here.setTime(System.currentTimeMillis());
        YPApplication.getApplication().setYPLocation(here);
        DotdSERPActivity screen = child(DotdSERPActivity.class, new Intent(context, DotdSERPActivity.class));
        settle();
        // A new search starts, and its answer (delivered before the stand-in server's) holds no deals.
        screen.onLocationObtained(here);
        Bundle answer = new Bundle();
        answer.putString("response", "{\"deals\": []}");
        screen.onTaskFinished(19, answer);

        assertTrue(rows((ListView) screen.findViewById(R.id.dotd_listview)).stream().noneMatch(row -> row.contains(NEAR_PASADENA.get(0))));
        assertEquals(context.getString(R.string.coupon_syndication_error),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
