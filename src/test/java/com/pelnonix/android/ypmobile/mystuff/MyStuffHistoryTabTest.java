package com.pelnonix.android.ypmobile.mystuff;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.pelnonix.android.ypmobile.BusinessSERPActivity;
import com.pelnonix.android.ypmobile.MIPActivity;
import com.pelnonix.android.ypmobile.MyStuffActivity;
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

/** My Stuff's History, in the older My Stuff screen and in its tab on the older tabbed home (FragmentMyStuff, which reads MyStuffProvider): a business viewed from the older search is listed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ListingTabsTest.PlatformTabHost.class, ListingTabsTest.PlatformTabSpec.class})
public class MyStuffHistoryTabTest extends Gen1TestBase {

    @Test
    public void aBusinessViewedFromTheOlderSearchIsListedInBothHistories() throws Exception {
        BusinessSERPActivity results = child(BusinessSERPActivity.class,
                new Intent(context, BusinessSERPActivity.class).putExtra("biz_serp_what", "dental"));
        settle();
        ListView found = results.findViewById(R.id.list_results_listview);
        int first = found.getHeaderViewsCount();
        found.performItemClick(found.getAdapter().getView(first, null, found), first, first);
        child(MIPActivity.class, host.get().started.get(0));

        MyStuffActivity older = child(MyStuffActivity.class, new Intent(context, MyStuffActivity.class));
        ((RadioGroup) older.findViewById(R.id.categoryitem_list)).check(3);
        ListView olderList = older.findViewById(R.id.mystuff_list_results_listview);
        assertTrue(texts(older), rows(olderList).toString().contains("Little Tokyo Dental"));

        RecordKeeper.getInstance().store("mystuff3.3.checkedid", 4);
        Intent open = new Intent(context, YPListingActivity.class).putExtra("nav_tab", YPListingActivity.NAV_TAB_MYSTUFF);
        YPListingActivity screen = Robolectric.buildActivity(YPListingActivity.class, open).setup().get();
        settle();
        View myStuff = screen.getSupportFragmentManager().findFragmentByTag("4").getView();
        ListView list = myStuff.findViewById(R.id.mystuff_list_results_listview);
        assertTrue(SearchServerRule.texts(myStuff), rows(list).toString().contains("Little Tokyo Dental"));
    }
}
