/*
 * Runs HomeNearbyTask against the StubServerTest server for latitude 34.0522, longitude -118.2437.
 * It checks that the last returned group is the top-rated one, with its moi key and at least one
 * listing.
 */
package com.pelnonix.android.ypmobile.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelnonix.android.ypmobile.coupon.StubServerTest;
import com.pelnonix.android.ypmobile.data.HomeNearbyGroup;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.task.HomeNearbyTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The older home page's nearby groups, read from the stand-in server around a place. */
@RunWith(RobolectricTestRunner.class)
public class HomeNearbyTaskTest extends StubServerTest {

    @Test
    public void theGroupsNearAPlaceComeWithTheirListingsAndMoi() throws Exception {
        Location here = new Location();
        here.latitude = 34.0522;
        here.longitude = -118.2437;
        HomeNearbyTask task = new HomeNearbyTask(context);
        task.setLocation(here);
        HomeNearbyGroup[] groups = task.execute();
        // The top-rated group is expected last; an empty array would throw here rather than fail
        // an assertion.
        HomeNearbyGroup top = groups[groups.length - 1];
        assertEquals("Top Rated Nearby", top.name);
        assertEquals("top_rated", top.moi);
        assertTrue(top.listings.length > 0);
    }
}
