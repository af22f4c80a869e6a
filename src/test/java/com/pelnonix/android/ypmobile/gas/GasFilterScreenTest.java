/*
 * Checks that the amenities ticked on the gas filter screen come back in its result and then
 * narrow a gas price search. The screen is started from a GasFilterIntent, two amenity buttons and
 * apply are clicked, and the GasStationFilters read back from the result are handed through
 * SearchParameters to a GasPriceTask.
 */
package com.pelnonix.android.ypmobile.gas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.coupon.StubServerTest;
import com.pelnonix.android.ypmobile.data.GasStation;
import com.pelnonix.android.ypmobile.intent.GasFilterIntent;
import com.pelnonix.android.ypmobile.srp.SearchParameters;
import com.pelnonix.android.ypmobile.task.GasPriceTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The gas filter screen as the gas list starts it: the chosen amenities come back on apply and narrow the list. */
@RunWith(RobolectricTestRunner.class)
public class GasFilterScreenTest extends StubServerTest {

    @Test
    public void theAmenitiesTickedComeBackToTheList() throws Exception {
        GasFilterIntent intent = new GasFilterIntent(context);
        // Starting from an empty filter means only the two clicked amenities can end up set, which
        // the false cash-discount check confirms.
        intent.setFilter(new GasStationFilters());
        intent.setGrade("regular");
        intent.setSort("price");
        Activity screen = Robolectric.buildActivity(GasFilterActivity.class, intent).setup().get();
        screen.findViewById(R.id.button_atm).performClick();
        screen.findViewById(R.id.button_24hours).performClick();
        screen.findViewById(R.id.filter_apply).performClick();
        // Apply finishes the screen with RESULT_OK and puts the filter into the result intent
        // under the extra "filter".
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        GasStationFilters back = shadowOf(screen).getResultIntent().getParcelableExtra("filter");
        assertTrue(back.isHasAtm());
        assertTrue(back.isOpen247());
        assertFalse(back.isHasCashDiscount());

        // The results list searches with them as SRPViewImpl does: the stations that have them stay.
        SearchParameters params = new SearchParameters();
        // The filters reach the task only through SearchParameters, passed to its constructor.
        params.setGasStationFilters(back);
        GasPriceTask search = new GasPriceTask(context, params);
        search.setLocation("Los Angeles, CA");
        search.setGasGrade("regular");
        GasStation[] found = search.execute().gasStations;
        // With both ATM and 24-hour required, only one station is left out of the regular-grade
        // results.
        assertEquals(1, found.length);
        assertEquals("Shell", found[0].name);
    }
}
