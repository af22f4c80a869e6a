/*
 * Drives the home-screen widgets and the shortcut and search screens through Robolectric shadows
 * the way the launcher would, then checks the Intent each one ends up starting. The tap helper
 * places a widget through the AppWidgetManager shadow, clicks a view in its rendered layout, takes
 * the newest broadcast that click sent and hands it to a fresh provider, so the provider's
 * onReceive is what starts the activity. The pizza test first answers WidgetLocationActivity's
 * picker with a location, which must then ride along on the intent the large widget starts. The
 * home-screen test types a query before creating the widget that must show it.
 */
package com.pelnonix.android.ypmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.view.View;

import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.intent.WidgetLocationIntent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The home-screen widgets as the launcher drives them: an update lays out the search bar, a tap
 * broadcasts the widget's own action back to its provider, which opens the app on a yp:// link
 * (with the location picked in WidgetLocationActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * The Robolectric application of the current test, set in setUp and used as the Context for
     * every manager, shadow and provider call below.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Hands Data the application before any test builds a screen or provider, so all of those
        // run after this call.
        Data.setContext(app);
    }

    /** Places the widget, taps the view and hands the broadcast to a new provider, as Android does. */
    private Intent tap(YPWidgetBaseProvider provider, int viewId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Picks the layout for the provider: the small one for YPWidgetSmallProvider, the large
        // one for any other subclass, so a new provider type would be laid out as large.
        int layout = provider instanceof YPWidgetSmallProvider ? R.layout.appwidget_small : R.layout.appwidget_large;
        int widgetId = shadowOf(manager).createWidget(provider.getClass(), layout);
        View view = shadowOf(manager).getViewFor(widgetId);
        // performClick returns true only when a click handler is attached, so this fails if the
        // rendered widget wired no action to that id.
        assertTrue(view.findViewById(viewId).performClick());
        // The click sends a broadcast instead of starting anything; the last recorded one is
        // taken, since any broadcast sent while the widget was placed comes before it.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        // A new provider instance receives it, as Android does for each broadcast, so nothing kept
        // on the instance passed in can affect the result.
        provider.onReceive(app, broadcast);
        // Null if the provider started nothing, in which case the caller's first dereference
        // fails.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void smallWidgetSearchFieldOpensBusinessSearch() {
        Intent started = tap(new YPWidgetSmallProvider(), R.id.appwidget_field_what);
        assertEquals("yp://search/business", started.getDataString());
        // The intent may name the app either through setPackage or through an explicit component,
        // so whichever one is set is compared with the app's package.
        assertEquals(app.getPackageName(), started.getPackage() != null ? started.getPackage() : started.getComponent().getPackageName());
    }

    @Test
    public void largeWidgetPizzaButtonOpensItsSearchAtTheWidgetLocation() {
        ActivityController<WidgetLocationActivity> controller =
                Robolectric.buildActivity(WidgetLocationActivity.class, new WidgetLocationIntent(app)).setup();
        WidgetLocationActivity activity = controller.get();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Location picked = new Location();
        picked.city = "Glendale";
        picked.state = "CA";
        picked.latitude = 34.14;
        picked.longitude = -118.25;
        picked.source = 2;
        // Answers the picker with a fixed location as a Parcelable extra under "location", so the
        // activity can save it for the widget.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("location", (Parcelable) picked));

        Intent started = tap(new YPWidgetLargeProvider(), R.id.appwidget_button_pizza);
        // The button's search term sits in the path, with the category and voice query flags both
        // false.
        assertEquals("yp://srp/business/Pizza?category=false&voice=false", started.getDataString());
        Location location = started.getParcelableExtra("location");
        assertNotNull(location);
        assertEquals("Glendale", location.city);
        // A delta of 0.0 demands the exact latitude saved from the picker result.
        assertEquals(34.14, location.latitude, 0.0);
    }

    @Test
    public void myBookShortcutReturnsTheMyBookLink() {
        // ACTION_CREATE_SHORTCUT is the launcher's request; the activity answers through its
        // result rather than by starting anything.
        MyBookShortcutActivity activity = Robolectric.buildActivity(MyBookShortcutActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The launcher would fire this inner intent when the shortcut is tapped, so its link and
        // target class are what matter.
        Intent shortcut = shadowOf(activity).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("yp://mybook", shortcut.getDataString());
        assertEquals(YPM.class.getName(), shortcut.getComponent().getClassName());
    }

    @Test
    public void homeScreenSearchOpensTheAppAndIsWhatTheWidgetShows() {
        HomeScreenInput input = Robolectric.buildActivity(HomeScreenInput.class).setup().get();
        EditText text = input.findViewById(R.id.homescreen_input_text);
        // With nothing typed yet, the field starts out showing Restaurants.
        assertEquals("Restaurants", text.getText().toString());

        text.setText("tacos");
        // Only a key-up Enter is dispatched, so the screen must act on that event alone to start
        // the app.
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));

        Intent started = shadowOf(input).getNextStartedActivity();
        assertEquals(YPM.class.getName(), started.getComponent().getClassName());
        assertEquals("tacos", started.getStringExtra("INPUT"));
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // The widget is created only after the search, so showing "tacos" proves the query was
        // stored where the widget reads it.
        int widgetId = shadowOf(manager).createWidget(HomeScreenWidget.class, R.layout.homescreen_widget);
        TextView shown = shadowOf(manager).getViewFor(widgetId).findViewById(R.id.homescreen_widget_input);
        assertEquals("tacos", shown.getText().toString());
    }
}
