/*
 * Checks BusinessSearchTask against StubServer, started on a free port before each test and
 * stopped after it. search() builds a task with only a term set. Each test then adds a location, a
 * sort, paging or a refinement, runs execute, and compares the business names in the order
 * returned.
 */
package com.pelnonix.android.ypmobile.task;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessSearchResult;
import com.pelnonix.android.ypmobile.data.Data;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StubServer;

/**
 * The results screen's search request as BusinessSearchTask builds it, against the stand-in API:
 * paging with its total, sort, and the slim-filter refinements.
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessSearchTaskTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        StubServer.start(0);
        context = RuntimeEnvironment.getApplication();
        // Data is given the context before any setting is written.
        Data.setContext(context);
        Data.debugSettings().syndicationUrl().set(StubServer.url() + "/");
        Data.appSettings().uniqueAppId().set(AppUtil.generateUniqueAppId(context));
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    private BusinessSearchTask search(String term) {
        BusinessSearchTask task = new BusinessSearchTask(context, false, false, false, true);
        task.setSearchTerm(term);
        return task;
    }

    private static List<String> names(BusinessSearchResult result) {
        List<String> names = new ArrayList<>();
        // Names keep the server's order, so the assertions also check the ordering.
        for (Business business : result.businesses) names.add(business.name);
        return names;
    }

    @Test
    public void secondPageStartsAtTheOffsetOfTheSortedResults() throws Exception {
        BusinessSearchTask task = search("restaurants");
        task.setLocation(new LatLng(34.05, -118.25));
        task.setSort("distance");
        // With limit 2 and offset 2, the page holds the third and fourth results of the distance
        // sort.
        task.setLimit(2);
        task.setOffset(2);
        BusinessSearchResult result = task.execute();
        assertEquals(Arrays.asList("Taqueria El Sol", "Trattoria Roma"), names(result));
        // totalAvailable reports all five matches, not the two on this page.
        assertEquals(5, result.syndicationExtra.totalAvailable);
    }

    @Test
    public void refinementsFilterTheResults() throws Exception {
        BusinessSearchTask task = search("pizza");
        task.setLocation("60601");
        // The refinement string is passed as given; for location "60601" it must leave only one
        // pizza result.
        task.setFilterRefinements("coupon_flag:Y");
        assertEquals(Arrays.asList("Windy City Pizza"), names(task.execute()));
    }
}
