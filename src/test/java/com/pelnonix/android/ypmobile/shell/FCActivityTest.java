/*
 * Starts StubServerApp and puts the session in Los Angeles with source 1 before each test, then
 * stops the server after. The tests follow the featured collections features: the menu opening
 * FCActivity and its filter header, a collection's business list, a swipe that reveals Add to My
 * Book and saves on the server, a touch on FOLLOW, the filter screen's result, and the My Book
 * tabs. Screens that load from the server are polled: sleep 50 ms and idle the main looper, up to
 * 100 times, about five seconds. The assertion after the poll is what reports a timeout.
 */
package com.pelnonix.android.ypmobile.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.FCActivity;
import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.StubServerApp;
import com.pelnonix.android.ypmobile.WebViewMenuActivity;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.FeaturedCollection;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.favorite.MyBookServerRule;
import com.pelnonix.android.ypmobile.task.BusinessDetailsTask;
import com.pelnonix.android.ypmobile.task.mybooksocial.SocialCollectionGetTask;
import com.pelnonix.android.ypmobile.view.FCBusinessListItem;
import com.pelnonix.android.ypmobile.intent.WebViewMenuIntent;

import android.app.Activity;
import com.pelnonix.android.ypmobile.FCBusinessesActivity;
import com.pelnonix.android.ypmobile.FCFilterActivity;
import com.pelnonix.android.ypmobile.intent.FCBusinessesIntent;
import com.pelnonix.android.ypmobile.intent.FCFilterIntent;
import org.robolectric.shadows.ShadowActivity;
import androidx.viewpager.widget.ViewPager;
import com.pelnonix.android.ypmobile.intent.MyBookTabsIntent;
import com.pelnonix.android.ypmobile.mystuff.mybook.MyBookOrganizeActivity;
import com.pelnonix.android.ypmobile.mybook.MyBookTabsActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.StubServer;

/** The featured collections grid the menu opens, filled from the server. */
@RunWith(RobolectricTestRunner.class)
public class FCActivityTest {

    @Before
    public void startServer() throws Exception {
        StubServerApp.start(RuntimeEnvironment.getApplication());
        Location here = new Location();
        here.city = "Los Angeles";
        here.state = "CA";
        here.latitude = 34.0522;
        here.longitude = -118.2437;
        // Source 1 marks a place picked by name, as opposed to a device location.
        here.source = 1;
        Data.appSession().setLocation(here);
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void menuOpensTheCollectionsListedByTheServer() throws Exception {
        WebViewMenuIntent help = new WebViewMenuIntent(RuntimeEnvironment.getApplication());
        // The menu's page is about:blank, so the web view loads nothing and only the menu items
        // matter.
        help.setUrl("about:blank");
        WebViewMenuActivity menuScreen = Robolectric.buildActivity(WebViewMenuActivity.class, help).setup().get();
        menuScreen.findViewById(R.id.menu_featured_collections).performClick();
        Intent next = shadowOf(menuScreen).getNextStartedActivity();
        assertEquals(FCActivity.class.getName(), next.getComponent().getClassName());

        FCActivity screen = Robolectric.buildActivity(FCActivity.class, next).setup().get();
        ListView grid = screen.findViewById(R.id.lv_collections);
        // The same poll as waitFor, written out inline, ending when the screen counts at least one
        // collection.
        for (int tries = 0; tries < 100 && screen.getCount() == 0; tries++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(screen.getCount() > 0);
        // the grid's rows drawn from them
        assertTrue(grid.getAdapter().getCount() > screen.getCount());
        // no place picked yet: the header names the one the request used
        assertEquals("Filtered by: Current location", ((android.widget.TextView) screen.findViewById(R.id.tv_filtered_location)).getText().toString());
        // the filter header above them picks the place
        screen.findViewById(R.id.fr_header).performClick();
        // The header opens the filter for a result, which is how the picked place comes back to
        // this screen.
        assertEquals(FCFilterActivity.class.getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        // The loop returns quietly when time runs out, and the caller's assertion decides pass or
        // fail.
        for (int tries = 0; tries < 100 && !done.getAsBoolean(); tries++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void collectionScreenListsItsBusinesses() throws Exception {
        FCBusinessesIntent open = new FCBusinessesIntent(RuntimeEnvironment.getApplication());
        open.setUniqueCollectionId("fc-chicago-pizza");
        open.setTitle("Chicago pizza crawl");
        FCBusinessesActivity screen = Robolectric.buildActivity(FCBusinessesActivity.class, open).setup().get();
        waitFor(() -> screen.getCount() > 0);
        // the collection header and its two businesses
        assertEquals(3, screen.getCount());
        // the title bar and a business row drawn on the screen, and the row's add-to-My-Book option
        OnScreen.assertOnScreen(screen.findViewById(R.id.toolbar));
        // Child 0 is the collection header, so child 1 is the first business row.
        View row = ((ListView) screen.findViewById(R.id.fcbusinesses_list)).getChildAt(1);
        OnScreen.assertOnScreen(row);
        row.findViewById(R.id.twb_biz_add2mybook_button).performClick();
        // Add to My Book opens MyBookOrganizeActivity for a result when the user has not yet
        // passed the conditions the next test sets.
        assertEquals(MyBookOrganizeActivity.class.getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // no coach screen is up, so back leaves
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    /** A row shows its business over its options; a swipe to the left reveals Add to My Book, which adds the business. */
    @Test
    public void swipedRowAddsItsBusinessToMyBook() throws Exception {
        // The rule is used by hand, with no @Rule, so JUnit never runs its before or after. Its
        // context has to be set before signIn.
        MyBookServerRule account = new MyBookServerRule();
        account.context = RuntimeEnvironment.getApplication();
        User ann = account.signIn();
        // a user who has had the swipe hint and the My Book coach screen: Add to My Book saves at once
        Data.appSettings().myBookSwipeOptionsCounter().set(3);
        Data.appSettings().coachscreenMyBookSRP().set(false);
        FCBusinessesIntent open = new FCBusinessesIntent(RuntimeEnvironment.getApplication());
        open.setUniqueCollectionId("fc-chicago-pizza");
        FCBusinessesActivity screen = Robolectric.buildActivity(FCBusinessesActivity.class, open).setup().get();
        waitFor(() -> screen.getCount() > 0);
        ListView list = screen.findViewById(R.id.fcbusinesses_list);
        // Called before the row is read, so the list has its bounds when the row checks run.
        OnScreen.bounds(list);
        FCBusinessListItem row = (FCBusinessListItem) list.getChildAt(1);
        OnScreen.assertOnScreen(row);
        TextView name = row.findViewById(R.id.fc_business_item_name);
        assertEquals("Windy City Pizza", name.getText().toString());
        assertTrue(OnScreen.shows(name));
        // at its full line height, not a sliver
        assertTrue(name.getHeight() + " < " + name.getLineHeight(), name.getHeight() >= name.getLineHeight());
        // the opaque swipe view lies over the options, Add to My Book among them
        View swipe = row.getSwipeView();
        Button add = row.findViewById(R.id.twb_biz_add2mybook_button);
        assertEquals(screen.getString(R.string.add_to_my_book), add.getText().toString());
        // An opaque background on the swipe view hides the options completely, and a higher child
        // index means it is drawn above them.
        assertTrue(swipe.getBackground() != null && swipe.getBackground().getOpacity() == PixelFormat.OPAQUE);
        assertTrue(row.indexOfChild(row.getOptionsView()) < row.indexOfChild(swipe));
        // Before any swipe, the swipe view's window rectangle fully contains the options, so Add
        // to My Book cannot yet be seen.
        assertTrue(OnScreen.inWindow(swipe).contains(OnScreen.inWindow(row.getOptionsView())));

        // a finger drags the row to the left
        long down = SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f;
        // The drag runs from x 440 to x 40 at mid-height, 400 px to the left. The events are 20 ms
        // apart, the first is DOWN, the last is UP and the rest are MOVE.
        float[] xs = {440, 400, 320, 200, 80, 40};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + 20 * i, action, xs[i], y, 0);
            row.dispatchTouchEvent(event);
            event.recycle();
        }
        // The idle lets the row finish settling after the finger lifts, and drawing onto a bitmap
        // runs a draw pass so the positions read below are current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.draw(new Canvas(Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888)));
        assertTrue(add.isShown());
        // Once the swipe view no longer overlaps the button, Add to My Book is exposed.
        assertFalse(Rect.intersects(OnScreen.inWindow(swipe), OnScreen.inWindow(add)));

        add.performClick();
        BusinessDetailsTask page = new BusinessDetailsTask(RuntimeEnvironment.getApplication(), "460016");
        // The details request carries the signed-in user's token, so inMyBook reports that user's
        // My Book.
        page.setAccessToken(ann.accessToken);
        // The save reaches the server asynchronously, so the details are fetched again until
        // inMyBook is true. Checked exceptions are wrapped because the lambda cannot throw them.
        MyBookServerRule.await(() -> {
            try {
                return page.execute().inMyBook;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Signed in, a finger on a featured collection's FOLLOW follows it: the button reads UNFOLLOW and the server has the follow. */
    @Test
    public void touchOnFollowFollowsTheCollection() throws Exception {
        MyBookServerRule account = new MyBookServerRule();
        account.context = RuntimeEnvironment.getApplication();
        account.signIn();
        FCBusinessesIntent open = new FCBusinessesIntent(RuntimeEnvironment.getApplication());
        open.setUniqueCollectionId("fc-chicago-pizza");
        FCBusinessesActivity screen = Robolectric.buildActivity(FCBusinessesActivity.class, open).setup().get();
        waitFor(() -> screen.getCount() > 0);
        ListView list = screen.findViewById(R.id.fcbusinesses_list);
        // FOLLOW sits in the list's header row, so it is looked up through the list.
        Button follow = list.findViewById(R.id.fcHeaderFollowButton);
        assertEquals("FOLLOW", follow.getText().toString());
        OnScreen.assertOnScreen(follow);

        // A real touch sequence is sent, not performClick, so the button's touch handling is
        // exercised.
        OnScreen.touch(follow);
        // The header may be rebuilt after the follow, so the button is looked up again on each
        // poll.
        waitFor(() -> "UNFOLLOW".equals(((Button) list.findViewById(R.id.fcHeaderFollowButton)).getText().toString()));
        assertEquals("UNFOLLOW", ((Button) list.findViewById(R.id.fcHeaderFollowButton)).getText().toString());
        SocialCollectionGetTask collection = new SocialCollectionGetTask(RuntimeEnvironment.getApplication());
        collection.setUniqueCollectionId("fc-chicago-pizza");
        // The follow is confirmed from the server's copy of the collection, not from the button
        // text.
        assertTrue(FeaturedCollection.parse(collection.execute().optJSONObject("collection")).amIFollowingCollection());
    }

    @Test
    public void filterReturnsThePickedRow() throws Exception {
        FCFilterIntent open = new FCFilterIntent(RuntimeEnvironment.getApplication());
        // Row 0 starts out selected, so the row picked below is a different one.
        open.setSelected(0);
        FCFilterActivity screen = Robolectric.buildActivity(FCFilterActivity.class, open).setup().get();
        waitFor(() -> screen.getCount() > 1);
        assertTrue(screen.getCount() > 1);

        ListView list = screen.findViewById(R.id.listview);
        // Clicking position 1 must finish the screen with RESULT_OK and selectedGeo set to 1.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        ShadowActivity shadow = shadowOf(screen);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(1, shadow.getResultIntent().getIntExtra("selectedGeo", -1));
    }

    @Test
    public void myBookOpensOnItsFiveTabs() {
        MyBookTabsIntent open = new MyBookTabsIntent(RuntimeEnvironment.getApplication());
        // Back is enabled on the intent. The pager must hold five pages and the toolbar must show
        // the My Book title.
        open.setBackEnabled(true);
        MyBookTabsActivity screen = Robolectric.buildActivity(MyBookTabsActivity.class, open).setup().get();
        ViewPager pager = screen.findViewById(R.id.vp_mybook_pager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(screen.getString(R.string.view_my_book), screen.getActionBarToolbar().getTitle().toString());
    }
}
