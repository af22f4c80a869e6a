package com.pelnonix.android.ypmobile.mystuff;

import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.pelnonix.android.ypmobile.YPListingActivity;
import com.pelnonix.android.ypmobile.gen1.ListingTabsTest;
import com.pelnonix.android.ypmobile.search.SearchServerRule;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.gen1.Gen1TestBase;
import com.pelnonix.android.ypmobile.util.RecordKeeper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** My Stuff's History tab (FragmentMyStuff on the older tabbed home), the app's reader of MyStuffProvider: a viewed business kept there is listed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ListingTabsTest.PlatformTabHost.class, ListingTabsTest.PlatformTabSpec.class})
public class MyStuffHistoryTabTest extends Gen1TestBase {

    @Test
    public void historyTabListsTheViewedBusinessesKeptByTheProvider() throws Exception {
        ContentValues values = new ContentValues();
        values.put(MyStuffColum.DATA_ID, "460001");
        values.put(MyStuffColum.BUSINESS_JSON, "{\"listing_id\":\"460001\",\"name\":\"Luigi's Pizzeria\"}");
        context.getContentResolver().insert(MyStuffColum.CONTENT_URI_HISTORY, values);
        RecordKeeper.getInstance().store("mystuff3.3.checkedid", 4);
        Intent open = new Intent(context, YPListingActivity.class).putExtra("nav_tab", YPListingActivity.NAV_TAB_MYSTUFF);
        YPListingActivity screen = Robolectric.buildActivity(YPListingActivity.class, open).setup().get();
        settle();
        View myStuff = screen.getSupportFragmentManager().findFragmentByTag("4").getView();
        ListView list = myStuff.findViewById(R.id.mystuff_list_results_listview);
        assertTrue(SearchServerRule.texts(myStuff), rows(list).toString().contains("Luigi's Pizzeria"));
    }
}
