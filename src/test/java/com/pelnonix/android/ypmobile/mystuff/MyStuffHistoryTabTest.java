package com.pelnonix.android.ypmobile.mystuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.MyStuffActivity;
import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.YPListingActivity;
import com.pelnonix.android.ypmobile.gen1.ListingTabsTest;
import com.pelnonix.android.ypmobile.reviews.InstantRatingTest;
import com.pelnonix.android.ypmobile.search.SearchServerRule;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.gen1.Gen1TestBase;
import com.pelnonix.android.ypmobile.util.RecordKeeper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** My Stuff's History, in the older My Stuff screen and in its tab on the older tabbed home (FragmentMyStuff, which reads MyStuffProvider): a business viewed from the older search is listed, and on the tabbed home rated with a long press. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ListingTabsTest.PlatformTabHost.class, ListingTabsTest.PlatformTabSpec.class})
public class MyStuffHistoryTabTest extends Gen1TestBase {

    /** The History tab's list in My Stuff on the older tabbed home. */
    private ListView tabbedHomeHistory() throws Exception {
        RecordKeeper.getInstance().store("mystuff3.3.checkedid", 4);
        Intent open = new Intent(context, YPListingActivity.class).putExtra("nav_tab", YPListingActivity.NAV_TAB_MYSTUFF);
        YPListingActivity screen = Robolectric.buildActivity(YPListingActivity.class, open).setup().get();
        settle();
        View myStuff = screen.getSupportFragmentManager().findFragmentByTag("4").getView();
        return myStuff.findViewById(R.id.mystuff_list_results_listview);
    }

    @Test
    public void aBusinessViewedFromTheOlderSearchIsListedInBothHistories() throws Exception {
        firstResultPage("dental");

        MyStuffActivity older = child(MyStuffActivity.class, new Intent(context, MyStuffActivity.class));
        ((RadioGroup) older.findViewById(R.id.categoryitem_list)).check(3);
        ListView olderList = older.findViewById(R.id.mystuff_list_results_listview);
        assertTrue(texts(older), rows(olderList).toString().contains("Little Tokyo Dental"));

        ListView list = tabbedHomeHistory();
        assertTrue(SearchServerRule.texts(list.getRootView()), rows(list).toString().contains("Little Tokyo Dental"));
    }

    /** The business row shows its review count; a long press on it opens the instant rating popup, whose stars reach the stand-in. */
    @Test
    public void aLongPressOnABusinessInTheTabbedHomesMyStuffRatesIt() throws Exception {
        firstResultPage("coffee");
        ListView list = tabbedHomeHistory();
        OnScreen.bounds(list);
        View row = list.getChildAt(0);
        String shown = SearchServerRule.texts(row);
        assertTrue(shown, shown.contains("Grand Avenue Coffee") && shown.contains("(1 review)"));

        row.performLongClick();
        View popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        RatingBar stars = popup.findViewById(R.id.instant_rating_bar_ratingbar);
        stars.setRating(3);
        // A step to the right, as the user's touch moves the stars.
        stars.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        settle();
        assertEquals("I like it", ((TextView) popup.findViewById(R.id.instant_rating_bar_leftlabel)).getText().toString());
        assertEquals(4, InstantRatingTest.serverRatings().getInt("460003"));
    }
}
