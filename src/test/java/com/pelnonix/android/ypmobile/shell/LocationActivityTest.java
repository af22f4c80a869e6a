/*
 * Drives LocationActivity under Robolectric. Before each test a stub server is started and a Los
 * Angeles location is set in Data.appSession(), and after each test the server is stopped. Two
 * tests type a fragment into the search box, poll the list with waitForSuggestion until a
 * suggestion row appears, click that row and read the result intent the activity set. The third
 * test presses Done on an empty box and expects a message dialog, with the screen left open. The
 * session state is shared, so the setup must run before each activity is built.
 */
package com.pelnonix.android.ypmobile.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.pelnonix.android.ypmobile.LocationActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.StubServerApp;
import com.pelnonix.android.ypmobile.data.AutoSuggestLocation;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.intent.LocationIntent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.StubServer;

/**
 * The older screens' location picker: typed text is matched against the places the server
 * suggests, and the picked place goes back to the caller with the business it was asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {

    @Before
    public void startServer() throws Exception {
        // Started before the session location is set and before any test builds an activity.
        StubServerApp.start(RuntimeEnvironment.getApplication());
        Location here = new Location();
        here.city = "Los Angeles";
        here.state = "CA";
        here.source = 1;
        Data.appSession().setLocation(here);
    }

    @After
    public void stopServer() {
        // Pairs with startServer, so each test runs against a server it started itself.
        StubServer.stop();
    }

    @Test
    public void pickedSuggestionGoesBackWithTheBusiness() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocationIntent intent = new LocationIntent(app);
        Business business = new Business();
        business.name = "Grand Central Market";
        intent.setBusiness(business);
        // setup() takes the activity through create, start and resume, so its views can be looked
        // up and edited right away.
        LocationActivity screen = Robolectric.buildActivity(LocationActivity.class, intent).setup().get();

        ((EditText) screen.findViewById(R.id.searchbox_search_text)).setText("pasa");
        ListView list = screen.findViewById(R.id.activity_location_list);
        // Setting the text does not fill the list at once, so the row to click is polled for
        // rather than assumed.
        int row = waitForSuggestion(list);
        // performItemClick needs a row view; getView with a null convertView builds one from the
        // adapter, and the id passed is 0.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);

        ShadowActivity shadow = shadowOf(screen);
        // Picking a place must finish the screen with RESULT_OK. The place goes under the
        // "location" extra, and the business from the starting intent comes back under "business".
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        Location picked = result.getParcelableExtra("location");
        assertEquals("Pasadena, CA", picked.fullName);
        // The 1e-6 tolerance allows for floating-point rounding of the coordinate.
        assertEquals(34.1478, picked.latitude, 1e-6);
        assertEquals("Grand Central Market", ((Business) result.getParcelableExtra("business")).name);
    }

    @Test
    public void aSavedPlaceWithoutACommaGoesBackWhole() throws Exception {
        // The location history is stored as one JSON object per line, and this single entry is the
        // saved place that typing "tex" should match. The first number of its centroid is what is
        // later read back as latitude 31.0.
        Data.appSettings().locationHistory().set("{\"suggestion\":\"Texas\",\"centroid\":\"31.0,-100.0\"}\n");
        LocationActivity screen = Robolectric.buildActivity(LocationActivity.class,
                new LocationIntent(RuntimeEnvironment.getApplication())).setup().get();

        ((EditText) screen.findViewById(R.id.searchbox_search_text)).setText("tex");
        ListView list = screen.findViewById(R.id.activity_location_list);
        int row = waitForSuggestion(list);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);

        Location picked = shadowOf(screen).getResultIntent().getParcelableExtra("location");
        // The suggestion has no comma, so the whole text becomes the full name unchanged.
        assertEquals("Texas", picked.fullName);
        assertEquals(31.0, picked.latitude, 1e-6);
    }

    @Test
    public void doneWithNoPlaceTypedAsksForOne() {
        LocationActivity screen = Robolectric.buildActivity(LocationActivity.class,
                new LocationIntent(RuntimeEnvironment.getApplication())).setup().get();
        EditText box = screen.findViewById(R.id.searchbox_search_text);
        box.setText("");

        // Calls onEditorAction directly with IME_ACTION_DONE, as the keyboard's Done key would;
        // the KeyEvent argument is null here.
        screen.onEditorAction(box, EditorInfo.IME_ACTION_DONE, null);
        // Fragment transactions commit on the main looper, so the looper is idled before the
        // dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(screen.isFinishing());
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("message") != null);
    }

    /** The suggestions come from the filter's worker thread; waits for the first one listed. */
    private static int waitForSuggestion(ListView list) throws InterruptedException {
        // Up to 100 tries 50 ms apart, about five seconds in all, before the test fails.
        for (int tries = 0; tries < 100; tries++) {
            // Idling the main looper runs whatever the filter's worker has posted back, so the
            // adapter reflects the latest results.
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Returns the position of the first AutoSuggestLocation item; items of any other
                // type in the adapter are passed over.
                if (list.getAdapter().getItem(i) instanceof AutoSuggestLocation) return i;
            }
            Thread.sleep(50);
        }
        // Reached only after every try has found no suggestion.
        throw new AssertionError("no place was suggested");
    }
}
