/*
 * Tests the gas station list and station details screens. list() sets the application's location
 * to a Pasadena fix stamped with the current time, then starts the list with the child() helper,
 * asking for "Gas Prices" in the unleaded grade. It calls settle() before returning, so the list
 * is filled when a test reads it. Each test starts from that activity. It reads the rows as
 * strings, or takes the intent the list started and opens the details screen from it with child().
 */
package com.pelnonix.android.ypmobile.gen1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.gas.GasStationDetails;
import com.pelnonix.android.ypmobile.gas.GasStationMIPActivity;
import com.pelnonix.android.ypmobile.gas.GasStationSRPActivity;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The oldest gas screens: the station list fetched from the stand-in OPIS service, and a station's details. */
@RunWith(RobolectricTestRunner.class)
public class OlderGasStationScreensTest extends Gen1TestBase {

    /** The list searches near the application's location, a fresh fix in Pasadena. */
    private GasStationSRPActivity list() throws Exception {
        YPLocation here = pasadena();
        // Stamps the fix with the current wall-clock time, so its age is near zero when the screen
        // reads the application's location.
        here.setTime(System.currentTimeMillis());
        YPApplication.getApplication().setYPLocation(here);
        // The grade is sent as the enum's ordinal, so the receiving screen must read it against
        // the same GasTypes order. Reordering the enum changes the number sent.
        Intent intent = new Intent(context, GasStationSRPActivity.class).putExtra("what", "Gas Prices")
                .putExtra("gasgrade", GasStationDetails.GasTypes.Unleaded.ordinal());
        GasStationSRPActivity activity = child(GasStationSRPActivity.class, intent);
        // Runs the pending fetch and list fill before the caller queries any view.
        settle();
        return activity;
    }

    @Test
    public void listsNearbyStationsWithTheirPrices() throws Exception {
        List<String> rows = rows((ListView) list().findViewById(R.id.gas_list_view));
        // Both the brand and its price must appear in the same row, so a price shown on another
        // station's row does not satisfy the check. The message lists every row on failure.
        assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.contains("Arco") && row.contains("4.49")));
        assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.contains("Shell") && row.contains("4.79")));
    }

    @Test
    public void firstVisitShowsTheTipsUntilTheCoverIsTapped() throws Exception {
        GasStationSRPActivity activity = list();
        // Advances the main looper by one second, so work the screen posts with a delay runs
        // before the tips are checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View grade = activity.findViewById(R.id.gas_firstexp_grade), rank = activity.findViewById(R.id.gas_firstexp_rank);
        OnScreen.assertOnScreen(grade);
        OnScreen.assertOnScreen(rank);
        OnScreen.assertOnScreen(activity.findViewById(R.id.gas_list_view));
        activity.findViewById(R.id.gas_srp_popup_cover).performClick();
        // isShown() is false when the view or any ancestor is hidden. All three must be gone after
        // the single tap on the cover.
        assertFalse(grade.isShown() || rank.isShown() || activity.findViewById(R.id.gas_srp_popup_cover).isShown());
    }

    @Test
    public void stationPickedOpensItsDetails() throws Exception {
        GasStationSRPActivity activity = list();
        ListView stations = activity.findViewById(R.id.gas_list_view);
        // The expected station is read at index 0, the same position clicked below. The test
        // therefore relies on row 0 of the list being the first filtered station.
        GasStationDetails first = activity.getFilteredStations().get(0);
        shadowOf(stations).performItemClick(0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        GasStationMIPActivity mip = child(GasStationMIPActivity.class, details);
        assertEquals(first.m_name, ((TextView) mip.findViewById(R.id.gas_mip_business_name)).getText().toString());
        assertEquals(first.m_full_address, ((TextView) mip.findViewById(R.id.gas_mip_business_address)).getText().toString());
    }

    @Test
    public void tappingTheListFooterOpensNoStation() throws Exception {
        GasStationSRPActivity activity = list();
        ListView stations = activity.findViewById(R.id.gas_list_view);
        // The last adapter position (count minus one) is the footer. A click there must leave no
        // started activity to take.
        shadowOf(stations).performItemClick(stations.getCount() - 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void callButtonOfAStationsDetailsOpensTheDialerWithItsNumber() throws Exception {
        GasStationSRPActivity activity = list();
        shadowOf((ListView) activity.findViewById(R.id.gas_list_view)).performItemClick(0);
        GasStationMIPActivity mip = child(GasStationMIPActivity.class, shadowOf(activity).getNextStartedActivity());
        mip.findViewById(R.id.swipe_item_call).performClick();
        // The dial intent is read from host.get()'s shadow, not from mip's. getNextStartedActivity
        // also removes the intent it returns.
        Intent dial = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // For a "tel:" uri, the scheme-specific part is the number itself. It is compared with
        // m_phone unchanged, so the screen must pass the stored number through without
        // reformatting it.
        assertEquals(activity.getFilteredStations().get(0).m_phone, dial.getData().getSchemeSpecificPart());
    }
}
