package com.pelnonix.android.ypmobile.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.pelnonix.android.ypmobile.FCActivity;
import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.StubServerApp;
import com.pelnonix.android.ypmobile.WebViewMenuActivity;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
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
        help.setUrl("about:blank");
        WebViewMenuActivity menuScreen = Robolectric.buildActivity(WebViewMenuActivity.class, help).setup().get();
        menuScreen.findViewById(R.id.menu_featured_collections).performClick();
        Intent next = shadowOf(menuScreen).getNextStartedActivity();
        assertEquals(FCActivity.class.getName(), next.getComponent().getClassName());

        FCActivity screen = Robolectric.buildActivity(FCActivity.class, next).setup().get();
        ListView grid = screen.findViewById(R.id.lv_collections);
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
        assertEquals(FCFilterActivity.class.getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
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
        View row = ((ListView) screen.findViewById(R.id.fcbusinesses_list)).getChildAt(1);
        OnScreen.assertOnScreen(row);
        row.findViewById(R.id.twb_biz_add2mybook_button).performClick();
        assertEquals(MyBookOrganizeActivity.class.getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // no coach screen is up, so back leaves
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void filterReturnsThePickedRow() throws Exception {
        FCFilterIntent open = new FCFilterIntent(RuntimeEnvironment.getApplication());
        open.setSelected(0);
        FCFilterActivity screen = Robolectric.buildActivity(FCFilterActivity.class, open).setup().get();
        waitFor(() -> screen.getCount() > 1);
        assertTrue(screen.getCount() > 1);

        ListView list = screen.findViewById(R.id.listview);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        ShadowActivity shadow = shadowOf(screen);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(1, shadow.getResultIntent().getIntExtra("selectedGeo", -1));
    }

    @Test
    public void myBookOpensOnItsFiveTabs() {
        MyBookTabsIntent open = new MyBookTabsIntent(RuntimeEnvironment.getApplication());
        open.setBackEnabled(true);
        MyBookTabsActivity screen = Robolectric.buildActivity(MyBookTabsActivity.class, open).setup().get();
        ViewPager pager = screen.findViewById(R.id.vp_mybook_pager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(screen.getString(R.string.view_my_book), screen.getActionBarToolbar().getTitle().toString());
    }
}
