package com.pelnonix.android.ypmobile.gas;

import static org.junit.Assert.assertEquals;

import com.pelnonix.android.ypmobile.coupon.StubServerTest;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.GasPricesResult;
import com.pelnonix.android.ypmobile.data.GasStation;
import com.pelnonix.android.ypmobile.task.GasPriceTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gas list: prices by grade from the server, the grade and sort settings, the price ranks. */
@RunWith(RobolectricTestRunner.class)
public class GasPricesTest extends StubServerTest {

    private GasPricesResult gasNearLosAngeles(String grade, String sort) throws Exception {
        Data.userSettings().gasGrade().set(grade);
        Data.userSettings().gasSort().set(sort);
        GasPriceTask task = new GasPriceTask(context);
        task.setLocation("Los Angeles, CA");
        task.setGasGrade(grade);
        task.setSort(sort);
        GasPricesResult result = task.execute();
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
        GasPricesResult result = gasNearLosAngeles("regular", "price");
        assertEquals(List.of("Arco", "Chevron", "Shell"), names(result));
        assertEquals(4.49, result.gasStations[0].getPrice("regular"), 0.001);
    }

    @Test
    public void aGradeAStationDoesNotSellDropsIt() throws Exception {
        assertEquals(List.of("Arco", "Shell"), names(gasNearLosAngeles("diesel", "price")));
    }

    @Test
    public void theRanksCutAtTheCheapestFifthAndHalfOfEachGrade() throws Exception {
        GasPricesResult result = gasNearLosAngeles("premium", "distance");
        assertEquals(4.89, result.gasRankings.getBestCutoff("premium"), 0.001);
        assertEquals(5.09, result.gasRankings.getGoodCutoff("premium"), 0.001);
        assertEquals(result.gasRankings.getGoodCutoff("regular"), result.gasRankings.getGoodCutoff("unknown"), 0.001);
    }
}
