/*
 * Checks HistoryFragmentActivity, started with a plain explicit Intent. Its YPViewPager holds a
 * businesses page at position 0 and a searches page at position 1. Data is put on the server rule
 * first: business views, plus a search run through BusinessSearchTask with the user's token. The
 * screen is then opened, and each page's list is found by waiting until a filled list of the right
 * item type appears. The second test clears the shown tab through the menu button and its
 * confirmation dialog.
 */
package com.pelnonix.android.ypmobile.history;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.MyHistoryBusiness;
import com.pelnonix.android.ypmobile.data.MyHistorySearchesResult;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.favorite.MyBookServerRule;
import com.pelnonix.android.ypmobile.reviews.PhotosAndTrackingTestBase;
import com.pelnonix.android.ypmobile.task.BusinessSearchTask;
import com.pelnonix.android.ypmobile.view.YPViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older two-tab history screen (HistoryFragmentActivity), started as Android would. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTabsTest {
    @Rule public MyBookServerRule server = new MyBookServerRule();

    private HistoryFragmentActivity open() {
        return Robolectric.buildActivity(HistoryFragmentActivity.class,
                new Intent(server.context, HistoryFragmentActivity.class)).setup().get();
    }

    /** The list of the pager's page at position. */
    private static ListView page(HistoryFragmentActivity screen, int position) throws InterruptedException {
        // Selects the page and waits for the pager to create at least position + 1 children.
        YPViewPager pager = screen.findViewById(R.id.pager);
        pager.setCurrentItem(position);
        MyBookServerRule.await(() -> pager.getChildCount() > position);
        // One-element array so the lambda below can hand the found list back out.
        View[] found = new View[1];
        MyBookServerRule.await(() -> {
            // Children are scanned because their order is not taken to match page position. A list
            // counts only if it has rows and its first item is a MyHistoryBusiness exactly when
            // position is 0, so an empty tab is never returned.
            for (int i = 0; i < pager.getChildCount(); i++) {
                ListView list = pager.getChildAt(i).findViewById(R.id.pageitems);
                if (list.getAdapter() != null && list.getAdapter().getCount() > 0
                        && (position == 0) == (list.getAdapter().getItem(0) instanceof MyHistoryBusiness)) found[0] = list;
            }
            return found[0] != null;
        });
        return (ListView) found[0];
    }

    @Test
    public void theBusinessesTabListsTheViewedBusinessesAndTheSearchesTabThePastSearches() throws Exception {
        User user = server.signIn();
        server.view(user, "460001");
        server.view(user, "460002");
        // The search carries the user's access token so it is recorded in that user's search
        // history.
        BusinessSearchTask search = new BusinessSearchTask(server.context, false, true, false, false);
        search.setAccessToken(user.accessToken);
        search.setSearchTerm("Plumbers");
        search.setLocation("Los Angeles, CA");
        search.execute();

        HistoryFragmentActivity screen = open();
        ListAdapter businesses = page(screen, 0).getAdapter();
        assertEquals(2, businesses.getCount());
        // The businesses tab puts the newest view first.
        assertEquals("460002", ((MyHistoryBusiness) businesses.getItem(0)).business.impression.ypId);
        assertEquals("460001", ((MyHistoryBusiness) businesses.getItem(1)).business.impression.ypId);

        ListAdapter searches = page(screen, 1).getAdapter();
        // The first searches row carries the term that was searched.
        assertEquals("Plumbers", ((MyHistorySearchesResult) searches.getItem(0)).businessName);
    }

    @Test
    public void clearAllEmptiesTheShownTab() throws Exception {
        User user = server.signIn();
        server.view(user, "460001");
        HistoryFragmentActivity screen = open();
        ListView list = page(screen, 0);
        OnScreen.bounds(list);
        OnScreen.assertOnScreen(list.getChildAt(0));
        View clearAll = screen.findViewById(R.id.menu_item_primary);
        OnScreen.assertOnScreen(clearAll);
        clearAll.performClick();
        PhotosAndTrackingTestBase.answer(screen, PhotosAndTrackingTestBase::ok);
        // The list empties asynchronously once the clear is confirmed; an empty list is then
        // hidden with GONE.
        MyBookServerRule.await(() -> list.getAdapter().getCount() == 0);
        assertEquals(View.GONE, list.getVisibility());
    }
}
