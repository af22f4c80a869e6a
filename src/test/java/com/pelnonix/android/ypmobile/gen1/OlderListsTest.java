/*
 * Tests the event results and event details screens. Two tests set the device clock to the current
 * time, open the music category as BrowseCategories would, and call settle(). One checks the order
 * of rows and the events left out, then opens the second row's details. The other loads one row's
 * image and checks that the other row's placeholder bitmap is still intact. A third test builds
 * the details screen with only an event id and expects it to finish during create.
 */
package com.pelnonix.android.ypmobile.gen1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelnonix.android.ypmobile.EventMIPActivity;
import com.pelnonix.android.ypmobile.EventSERPActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.util.ImageLoader;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The older events, deals, quick-search, menu and filter screens. */
@RunWith(RobolectricTestRunner.class)
public class OlderListsTest extends Gen1TestBase {

    @Test
    public void eventsOfACategoryAreListedAndOneOpensItsDetails() throws Exception {
        // The device clock at today (Robolectric starts it in 1970): the screen asks for the next ten days.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // As BrowseCategories starts a search in an event category.
        Intent intent = new Intent(context, EventSERPActivity.class).putExtra("event_what", "Music")
                .putExtra("category", "music").putExtra("from", "BrowseCategories");
        EventSERPActivity screen = child(EventSERPActivity.class, intent);
        settle();
        ListView list = screen.findViewById(R.id.list_results_listview);
        List<String> rows = rows(list);
        // Fixed indexes pin the order: "Jazz on the Plaza" must come before "Arroyo Folk
        // Festival".
        assertTrue(rows.toString(), rows.get(0).contains("Jazz on the Plaza"));
        assertTrue(rows.toString(), rows.get(1).contains("Arroyo Folk Festival"));
        // Two other events in the fixture data must not appear in this category's results at all.
        assertTrue(rows.toString(), rows.stream().noneMatch(r -> r.contains("Paper Moons") || r.contains("Lakefront")));

        // Calls the list's click path directly with a row view built by the adapter for position
        // 1, so no layout pass is needed for the click.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Takes the first intent recorded by the host since the list was started.
        Intent details = host.get().started.get(0);
        assertEquals(EventMIPActivity.class.getName(), details.getComponent().getClassName());
        EventMIPActivity mip = child(EventMIPActivity.class, details);
        settle();
        String page = texts(mip);
        assertTrue(page, page.contains("Arroyo Folk Festival") && page.contains("Two stages of folk"));
    }

    @Test
    public void anEventPageStartedWithoutItsEventCloses() {
        // Only "eventID" is supplied, and none of the event data the page displays.
        Intent intent = new Intent(context, EventMIPActivity.class).putExtra("eventID", "1");
        // Only create() runs, so the screen has to decide to finish inside onCreate for
        // isFinishing() to be true.
        EventMIPActivity mip = Robolectric.buildActivity(EventMIPActivity.class, intent).create().get();
        assertTrue(mip.isFinishing());
    }

    /**
     * The tall-screen qualifier lets the list lay out at least two rows, which getChildAt(0) and
     * getChildAt(1) below depend on.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void anEventsImageLeavesThePlaceholderOfTheOtherRowsDrawable() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        EventSERPActivity screen = child(EventSERPActivity.class, new Intent(context, EventSERPActivity.class)
                .putExtra("event_what", "Music").putExtra("category", "music").putExtra("from", "BrowseCategories"));
        settle();
        // Gives the list one more second of main-looper time, so its rows and their placeholder
        // images are in place.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Two rows the list shows, each with the placeholder; then one row's image loads.
        ListView list = screen.findViewById(R.id.list_results_listview);
        ImageView first = list.getChildAt(0).findViewById(R.id.eventIcon);
        ImageView second = list.getChildAt(1).findViewById(R.id.eventIcon);
        // Captures the placeholder bitmap from the second row, which keeps showing it while the
        // first row's image loads.
        Bitmap placeholder = ((BitmapDrawable) second.getDrawable()).getBitmap();
        // Builds the image url from the application's photo CDN endpoint and loads it into the
        // first row's view with a fresh loader.
        new ImageLoader(screen).DisplayImage(YPApplication.getApplication().getPhotoCDNEndpointString() + "p460001a_128x128.jpg", screen, first);
        // Settles up to 20 times and stops as soon as the first row's bitmap differs from the
        // placeholder.
        for (int i = 0; i < 20 && ((BitmapDrawable) first.getDrawable()).getBitmap() == placeholder; i++) settle();
        assertTrue(((BitmapDrawable) first.getDrawable()).getBitmap() != placeholder);
        // The second row still draws the placeholder, so loading the other image must not have
        // recycled it.
        assertFalse(placeholder.isRecycled());
    }
}
