/*
 * Checks FragmentHome on its own. A fresh GPS location with the address "Pasadena, CA" is stored
 * on the application, and the fragment is added to a bare FragmentActivity. The header must then
 * show that address, and the restaurants category must be on screen.
 */
package com.pelnonix.android.ypmobile.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.FragmentHome;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.YPListingActivity;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.start.StartTestBase;
import com.pelnonix.android.ypmobile.search.SearchServerRule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older home's home tab (FragmentHome, the first tab of YPListingActivity). */
@RunWith(RobolectricTestRunner.class)
public class FragmentHomeTest extends StartTestBase {

    @Test
    public void theHomeTabShowsWhereTheUserIs() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled so the stored fix is treated as coming from working location
        // services.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        android.text.format.Time now = new android.text.format.Time();
        now.setToNow();
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(34.1478);
        gps.setLongitude(-118.1445);
        // The fix is timed at now, so it counts as current rather than stale.
        gps.setTime(now.toMillis(true));
        YPLocation here = new YPLocation(gps);
        here.setAddress("Pasadena, CA");
        YPApplication.getApplication().setYPLocation(here);

        // The tab alone, in a plain host (gen1/ListingTabsTest starts it inside YPListingActivity).
        androidx.fragment.app.FragmentActivity host = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup().get();
        FragmentHome tab = new FragmentHome();
        // commitNow attaches the fragment synchronously; idling then runs the work it posted
        // before the header is read.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab, "0").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pasadena, CA", ((TextView) tab.getView().findViewById(R.id.home_header_location)).getText().toString());
        assertTrue(OnScreen.shows(tab.getView().findViewById(R.id.category_restaurants)));
    }
}
