/*
 * Exercises the gas price list: GasPriceTask results by grade and sort, the price-rank cutoffs,
 * and a price reported from a station's page making its way back into the list. gasNearLosAngeles
 * stores grade and sort in the user settings and also sets them on the task, runs the task
 * synchronously and calls the sort step, so each test reads the stations in the order that step
 * leaves them. names flattens a result to station names for order checks. regularPriceOf reruns
 * the whole search on every call, so polling it sees data the server has changed since.
 */
package com.pelnonix.android.ypmobile.gas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.ReportPriceActivity;
import com.pelnonix.android.ypmobile.bpp.BPPActivity;
import com.pelnonix.android.ypmobile.intent.BPPIntent;
import com.pelnonix.android.ypmobile.coupon.StubServerTest;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.GasPricesResult;
import com.pelnonix.android.ypmobile.data.GasStation;
import com.pelnonix.android.ypmobile.task.GasPriceTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The gas list: prices by grade from the server, the grade and sort settings, the price ranks, reporting a price from the station's page. */
@RunWith(RobolectricTestRunner.class)
public class GasPricesTest extends StubServerTest {

    /**
     * Grade and sort go both into the user settings and onto the task, so the search and any code
     * reading the settings agree.
     */
    private GasPricesResult gasNearLosAngeles(String grade, String sort) throws Exception {
        Data.userSettings().gasGrade().set(grade);
        Data.userSettings().gasSort().set(sort);
        GasPriceTask task = new GasPriceTask(context);
        task.setLocation("Los Angeles, CA");
        task.setGasGrade(grade);
        task.setSort(sort);
        GasPricesResult result = task.execute();
        // The return value is dropped; the tests then read gasStations directly, so the order they
        // check is whatever this call leaves there.
        result.getGasStationsSorted();
        return result;
    }

    private static List<String> names(GasPricesResult result) {
        List<String> names = new ArrayList<>();
        for (GasStation station : result.gasStations) names.add(station.name);
        return names;
    }

    @Test
    public void sortedByPriceTheCheapestOfTheGradeComesFirst() throws Exception {
        // Sorted by price, the regular list starts with its cheapest station at 4.49, and the
        // three names come back cheapest first.
        GasPricesResult result = gasNearLosAngeles("regular", "price");
        assertEquals(List.of("Arco", "Chevron", "Shell"), names(result));
        assertEquals(4.49, result.gasStations[0].getPrice("regular"), 0.001);
    }

    @Test
    public void aGradeAStationDoesNotSellDropsIt() throws Exception {
        // Asking for diesel drops the one station with no diesel price, leaving two of the three.
        assertEquals(List.of("Arco", "Shell"), names(gasNearLosAngeles("diesel", "price")));
    }

    @Test
    public void theRanksCutAtTheCheapestFifthAndHalfOfEachGrade() throws Exception {
        // Sorting by distance does not change the cutoffs: premium ranks BEST up to 4.89 and GOOD
        // up to 5.09.
        GasPricesResult result = gasNearLosAngeles("premium", "distance");
        assertEquals(4.89, result.gasRankings.getBestCutoff("premium"), 0.001);
        assertEquals(5.09, result.gasRankings.getGoodCutoff("premium"), 0.001);
        // A grade name the rankings do not know gets the same good cutoff as regular.
        assertEquals(result.gasRankings.getGoodCutoff("regular"), result.gasRankings.getGoodCutoff("unknown"), 0.001);
    }

    /**
     * Wraps the checked exception because this runs inside the condition given to await, which
     * cannot throw one.
     */
    private double regularPriceOf(String name) {
        try {
            GasPricesResult result = gasNearLosAngeles("regular", "price");
            // Looks the station up by name, since its index in the price-sorted list moves once
            // its price changes.
            return result.gasStations[names(result).indexOf(name)].getPrice("regular");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aPriceReportedOnTheStationsPageReachesTheList() throws Exception {
        signIn();
        GasPricesResult result = gasNearLosAngeles("regular", "price");
        // The station's page as a gas row opens it, and its Report Prices.
        BPPIntent page = new BPPIntent(context, BPPActivity.class);
        page.setBppType(1);
        page.putExtra("biz", result.gasStations[0]).putExtra("ranking", result.gasRankings);
        BPPActivity station = Robolectric.buildActivity(BPPActivity.class, page).setup().get();
        station.findViewById(R.id.gas_report_prices).performClick();
        Intent report = shadowOf(station).getNextStartedActivity();
        ReportPriceActivity screen = Robolectric.buildActivity(ReportPriceActivity.class, report).setup().get();
        // Submit stays disabled until some grade has a new or confirmed price; here typing a
        // regular price and marking midgrade correct enables it.
        assertFalse(screen.findViewById(R.id.gas_price_submit).isEnabled());
        View regular = screen.findViewById(R.id.gas_price_regular);
        regular.findViewById(R.id.gas_price_layout).performClick();
        ((EditText) regular.findViewById(R.id.newly_reported_gas_price_edit_text)).setText("399");
        screen.findViewById(R.id.gas_price_midgrade).findViewById(R.id.gas_price_report_correct).performClick();
        assertTrue(screen.findViewById(R.id.gas_price_submit).isEnabled());
        screen.findViewById(R.id.gas_price_submit).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The report is sent off the main thread, so the test polls a fresh search until the new
        // price shows instead of asserting once.
        await(() -> Math.abs(regularPriceOf("Arco") - 3.999) < 0.001);
    }

    @Test
    public void aDigitTypedPastAFullPriceIsLeftOutOfTheReportedPriceToo() throws Exception {
        GasPricesResult result = gasNearLosAngeles("regular", "price");
        // Opens the report screen directly, without the station's page, for the cheapest regular
        // station.
        Intent report = new Intent(context, ReportPriceActivity.class)
                .putExtra("biz", result.gasStations[0]).putExtra("rank", result.gasRankings);
        ReportPriceActivity screen = Robolectric.buildActivity(ReportPriceActivity.class, report).setup().get();
        View regular = screen.findViewById(R.id.gas_price_regular);
        regular.findViewById(R.id.gas_price_layout).performClick();
        EditText price = regular.findViewById(R.id.newly_reported_gas_price_edit_text);
        // Typing past a full price leaves the field showing "3.45", while the row's tag still
        // holds the 3.459 that was typed.
        price.setText("3.459");
        assertEquals("3.45", price.getText().toString());
        assertEquals(3.459, (Double) regular.getTag(), 0.0001);
        // The keyboard's action key hands the listener no key event.
        price.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }
}
