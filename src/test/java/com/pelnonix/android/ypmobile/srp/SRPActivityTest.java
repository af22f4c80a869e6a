package com.pelnonix.android.ypmobile.srp;

import static org.junit.Assert.assertEquals;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.intent.SRPIntent;
import com.pelnonix.android.ypmobile.search.SearchServerRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The results screen (srp/SRPActivity with SRPViewModel) on the stand-in search API. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.pelnonix.android.ypmobile.YPApplication.class)
public class SRPActivityTest {
    @Rule
    public SearchServerRule server = new SearchServerRule();

    /** Starts the screen as the search screen does and returns the first word(s) of each row. */
    private List<String> results(SRPIntent intent) throws Exception {
        intent.setBottomSheetExpanded();
        activity = Robolectric.buildActivity(SRPActivity.class, intent).setup().get();
        SearchServerRule.settle(activity.getExecutor());
        List<String> rows = SearchServerRule.rows(activity.findViewById(R.id.list_container));
        List<String> firsts = new ArrayList<>();
        for (String row : rows) firsts.add(row.split(" \\| ")[0]);
        return firsts;
    }

    private SRPActivity activity;

    private SRPIntent search(String term) {
        SRPIntent intent = new SRPIntent(server.context);
        intent.setSearchTerm(term);
        return intent;
    }

    @Test
    public void termListsTheBusinessesFound() throws Exception {
        assertEquals(Arrays.asList("Luigi's Pizzeria", "Ocean Pizza Co"), results(search("pizza")));
    }
}
