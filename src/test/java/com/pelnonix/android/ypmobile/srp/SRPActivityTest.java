package com.pelnonix.android.ypmobile.srp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;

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

    @Test
    public void gasTermListsStationsByPrice() throws Exception {
        SRPIntent intent = search("gas stations");
        intent.setSrpTypeGas();
        results(intent);
        List<String> rows = SearchServerRule.rows(activity.findViewById(R.id.list_container));
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("4.65 | $ | Chevron"));
        assertTrue(rows.get(1), rows.get(1).startsWith("4.79 | $ | Shell"));
    }

    @Test
    public void nothingFoundShowsTheZeroState() throws Exception {
        assertEquals(Arrays.asList("Sorry SRP found no results"), results(search("zebra grooming")));
    }

    @Test
    public void filtersChipOpensTheFilterScreenWithTheResultsFilters() throws Exception {
        results(search("restaurants"));
        LinearLayout bar = activity.findViewById(R.id.srp_filter_bar_group);
        assertEquals("Filters", bar.getChildAt(0).getTag(R.id.srp_slim_filter_label));
        bar.getChildAt(0).performClick();
        Intent filter = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SRPFilterActivity.class.getName(), filter.getComponent().getClassName());

        SRPFilterActivity screen = Robolectric.buildActivity(SRPFilterActivity.class, filter).setup().get();
        assertEquals("Sort | Best Match | Distance | Name", SearchServerRule.texts(screen.findViewById(R.id.filter_group_line_1)));
    }
}
