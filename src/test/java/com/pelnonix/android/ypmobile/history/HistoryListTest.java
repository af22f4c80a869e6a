/*
 * Checks the viewed-businesses history against the MyBookServerRule server. Views are recorded for
 * a signed-in user through server.view. The history is read back either through the
 * HistoryAllBusinessActivity screen or page by page with MyHistoryBusinessesTask. The expected
 * rules are: newest first, paging by offset and limit, a repeat view moving a business to the top,
 * deleting one entry by its timestamp, and clearing leaving businesses null. Only the last test
 * skips signing in, and it expects the server to refuse with HTTP 401.
 */
package com.pelnonix.android.ypmobile.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.MyHistoryActivitiesResult;
import com.pelnonix.android.ypmobile.data.MyHistoryBusiness;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException;
import com.pelnonix.android.ypmobile.favorite.MyBookServerRule;
import com.pelnonix.android.ypmobile.task.DeleteMyHistoryItemTask;
import com.pelnonix.android.ypmobile.task.DeleteMyHistoryTask;
import com.pelnonix.android.ypmobile.intent.MyHistoryIntent;
import com.pelnonix.android.ypmobile.reviews.PhotosAndTrackingTestBase;
import com.pelnonix.android.ypmobile.task.MyHistoryBusinessesTask;
import com.pelnonix.android.ypmobile.view.InfiniteListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The history screen, and the history list's rules through the tasks it runs. */
@RunWith(RobolectricTestRunner.class)
public class HistoryListTest {
    @Rule public MyBookServerRule server = new MyBookServerRule();

    private void view(User user, String ypid) throws Exception {
        server.view(user, ypid);
    }

    /**
     * Fetches one page, skipping offset entries and returning at most limit; with three views,
     * offset 2 and limit 2 returns only the oldest.
     */
    private MyHistoryActivitiesResult page(int offset, int limit) throws Exception {
        MyHistoryBusinessesTask task = new MyHistoryBusinessesTask(server.context);
        task.setOffset(offset);
        task.setLimit(limit);
        return task.execute();
    }

    /**
     * Maps a page to its ypIds in list order; a null businesses array would throw here, so empty
     * history is checked with assertNull instead.
     */
    private static List<String> ypids(MyHistoryActivitiesResult result) {
        List<String> out = new ArrayList<>();
        for (MyHistoryBusiness b : result.businesses) out.add(b.business.impression.ypId);
        return out;
    }

    @Test
    public void theHistoryScreenListsTheViewedBusinessesNewestFirstAndClearAllEmptiesIt() throws Exception {
        User user = server.signIn();
        view(user, "460001");
        view(user, "460002");
        HistoryAllBusinessActivity screen = Robolectric.buildActivity(HistoryAllBusinessActivity.class,
                new MyHistoryIntent(server.context)).setup().get();
        ListView list = screen.findViewById(R.id.myhistory_list);
        // The list fills asynchronously, so the wait lasts until the adapter holds both viewed
        // businesses.
        MyBookServerRule.await(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        ListAdapter rows = list.getAdapter();
        assertEquals("460002", ((MyHistoryBusiness) rows.getItem(0)).business.impression.ypId);
        assertEquals("460001", ((MyHistoryBusiness) rows.getItem(1)).business.impression.ypId);
        OnScreen.bounds(list);
        OnScreen.assertOnScreen(list.getChildAt(0));
        // Loading must be finished before clear-all is pressed, so no page arrives after the
        // clear.
        MyBookServerRule.await(((InfiniteListView) list)::finishedLoading);
        View clearAll = screen.findViewById(R.id.menu_item_primary);
        OnScreen.assertOnScreen(clearAll);
        clearAll.performClick();
        // Clearing asks for confirmation; answering OK sends the request, after which the screen
        // finishes.
        PhotosAndTrackingTestBase.answer(screen, PhotosAndTrackingTestBase::ok);
        MyBookServerRule.await(screen::isFinishing);
        // The server now returns no businesses array at all, rather than an empty one.
        assertNull(page(0, 10).businesses);
    }

    @Test
    public void viewedBusinessesComeNewestFirstAPageAtATimeAndAgainViewedMovesToTheTop() throws Exception {
        User user = server.signIn();
        view(user, "460001");
        view(user, "460002");
        view(user, "460003");
        // Three views in the order 1, 2, 3: the first page of two holds 3 and 2, and the second
        // page holds only 1.
        assertEquals(List.of("460003", "460002"), ypids(page(0, 2)));
        assertEquals(List.of("460001"), ypids(page(2, 2)));

        // Viewing 460001 again moves it to the front without adding a duplicate, so there are
        // still three entries.
        view(user, "460001");
        assertEquals(List.of("460001", "460003", "460002"), ypids(page(0, 10)));
    }

    @Test
    public void oneEntryIsDeletedByItsTimeAndClearingEmptiesTheList() throws Exception {
        User user = server.signIn();
        view(user, "460001");
        view(user, "460002");
        // The newest entry's timestamp is what identifies it for deletion; 460002 goes and 460001
        // stays.
        MyHistoryBusiness newest = page(0, 10).businesses[0];
        new DeleteMyHistoryItemTask(server.context, newest.timestamp).execute();
        assertEquals(List.of("460001"), ypids(page(0, 10)));

        new DeleteMyHistoryTask(server.context).execute();
        assertNull(page(0, 10).businesses);
    }

    @Test
    public void signedOutTheListIsRefused() throws Exception {
        // No sign-in here, so the task throws HttpTaskResponseException instead of returning;
        // reaching fail() means the list was served.
        try {
            page(0, 10);
            fail();
        } catch (HttpTaskResponseException e) {
            assertEquals(401, e.getStatusCode());
        }
    }
}
