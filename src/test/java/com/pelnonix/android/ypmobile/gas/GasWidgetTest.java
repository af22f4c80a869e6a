/*
 * Drives the gas widget the way a launcher would. setUp grants location permissions and fixes the
 * installed versionCode, and placeWidgetAt plants a last-known GPS fix, creates the widget, fires
 * the provider's onEnabled and runs the service it starts until price data is saved and the
 * loading text is gone. tap clicks the widget and returns the activity the resulting broadcast
 * starts, which the launch tests follow through IntentChainActivity, EULAActivity and YPM. Further
 * tests call the station request manager, the grade dialog and the error path directly, and
 * widgetTexts gathers the visible texts of a view tree for assertions.
 */
package com.pelnonix.android.ypmobile.gas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.EULAActivity;
import com.pelnonix.android.ypmobile.GasWidgetProvider;
import com.pelnonix.android.ypmobile.GasWidgetService;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPM;
import com.pelnonix.android.ypmobile.coupon.StubServerTest;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.srp.SRPActivity;
import com.pelnonix.android.ypmobile.task.GetAdvertisingIdTask;
import com.pelnonix.android.ypmobile.util.IntentChainActivity;
import com.pelnonix.android.ypmobile.util.RecordKeeper;

import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubs.StubServer;

/**
 * The gas widget as the launcher drives it: placed, its service fetches the prices near the device
 * from the OPIS stand-in and the widget shows the station it picks; a tap opens the app's gas map
 * launch (the gas results), behind the EULA while the installed version's EULA is not accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class GasWidgetTest extends StubServerTest {
    /**
     * The EULA check compares against this number: accepting the EULA stores it, and storing it
     * beforehand makes a tap skip the EULA.
     */
    private static final int INSTALLED_VERSION = 1080;

    private Application app;
    private AppWidgetManager manager;
    private ServiceController<GasWidgetService> service;

    @Before
    public void setUp() {
        // The context the base test class provides is the application, whose shadow can grant
        // permissions and record started services and activities.
        app = (Application) context;
        manager = AppWidgetManager.getInstance(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Writing the versionCode into the shadow package manager gives the EULA check a known
        // installed version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = INSTALLED_VERSION;
    }

    /** Places the widget with the device at lat/lon and runs the service that its provider starts. */
    private View placeWidgetAt(double lat, double lon) throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setTime(System.currentTimeMillis());
        // The widget's position comes from this last-known GPS fix; the test sends no location
        // updates.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // The widget starts with the loading layout, so before the service runs its only visible
        // text is the loading message.
        int widgetId = shadowOf(manager).createWidget(GasWidgetProvider.class, R.layout.gaswidget_loading);
        assertEquals(List.of("Finding gas prices near you"), widgetTexts(shadowOf(manager).getViewFor(widgetId)));
        // Calling onEnabled by hand is what starts the service here; the test then takes that
        // start request from the shadow application and builds the service from it.
        new GasWidgetProvider().onEnabled(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GasWidgetService.class.getName(), started.getComponent().getClassName());
        // Start id 1 is used here; later calls in the error test use 2 and up so every start
        // command gets a new id.
        service = Robolectric.buildService(GasWidgetService.class, started).create().startCommand(0, 1);
        // Both conditions are needed: saved price data alone does not mean the widget's views have
        // been replaced yet.
        await(() -> GasWidgetService.loadGasPriceData(app) != null
                && !widgetTexts(shadowOf(manager).getViewFor(widgetId)).contains("Finding gas prices near you"));
        return shadowOf(manager).getViewFor(widgetId);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** Taps the widget; the broadcast goes to the provider the manifest declares. Returns what it starts. */
    private Intent tap(View widget) {
        // performClick returns true only if the click was handled; the main looper is then idled
        // so the broadcast reaches the provider and its started activity is recorded.
        assertTrue(widget.findViewById(R.id.gaswidget).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void updateShowsTheNearestStationInTheCheapestFifth() throws Exception {
        // Downtown Los Angeles: Chevron 0.7 mi ($4.65), Shell 0.9 mi ($4.79), Arco 12.6 mi ($4.49).
        View widget = placeWidgetAt(34.05, -118.25);
        // Of the three regular prices 4.49, 4.65 and 4.79, only 4.49 ranks BEST, so the widget
        // shows that station even though it is the farthest at 12.66 miles.
        assertEquals("$4.49", text(widget, R.id.price));
        assertEquals("Regular", text(widget, R.id.grade));
        assertEquals("BEST", text(widget, R.id.rank));
        assertEquals("12.66mi", text(widget, R.id.distance));
    }

    @Test
    public void tapShowsTheEulaThenOpensTheAppOnTheStationsMap() throws Exception {
        // No EULA version has been accepted in this test, so the tap starts the intent chain
        // rather than the app.
        Intent chain = tap(placeWidgetAt(34.05, -118.25));
        assertEquals(IntentChainActivity.class.getName(), chain.getComponent().getClassName());

        IntentChainActivity chainActivity = Robolectric.buildActivity(IntentChainActivity.class, chain).setup().get();
        Intent eula = shadowOf(chainActivity).getNextStartedActivityForResult().intent;
        assertEquals(EULAActivity.class.getName(), eula.getComponent().getClassName());
        EULAActivity eulaActivity = Robolectric.buildActivity(EULAActivity.class, eula).setup().get();
        TextView eulaText = eulaActivity.findViewById(R.id.eula_text);
        assertTrue(eulaText.getText().toString().contains("Version v" + YPM.VERSION_NAME));
        eulaActivity.findViewById(R.id.acceptbutton).performClick();
        assertEquals(INSTALLED_VERSION, RecordKeeper.getInstance().getAcceptedEULAVersion());
        // The EULA result is fed back to the chain activity by hand, since separately built
        // activities do not pass results to each other.
        shadowOf(chainActivity).receiveResult(eula, shadowOf(eulaActivity).getResultCode(), null);

        Intent launch = shadowOf(chainActivity).getNextStartedActivity();
        assertEquals(YPM.class.getName(), launch.getComponent().getClassName());
        assertEquals("com.pelnonix.android.ypmobile.ACTION_GAS_MAP_ACTIVITY", launch.getStringExtra("launch"));
        // The Arco station is third in the regular grade's list, which is in distance order.
        assertEquals(2, launch.getIntExtra("station_id", -1));
        // The launch intent carries the raw price XML under "data", parsed here with the same root
        // element name.
        List<GasStationDetails> stations = GasStationResults.parseFromXml(launch.getStringExtra("data"), "StationPricesByLatLong")
                .getStationList(GasStationDetails.GasTypes.Unleaded);
        assertEquals("Arco", stations.get(2).m_name);
    }

    @Test
    public void onceTheEulaIsAcceptedTheTapOpensTheGasResults() throws Exception {
        // Storing the installed version as accepted makes the tap start YPM directly.
        RecordKeeper.getInstance().setAcceptedEULAVersion(INSTALLED_VERSION);
        Intent started = tap(placeWidgetAt(34.05, -118.25));
        assertEquals(YPM.class.getName(), started.getComponent().getClassName());

        Data.appSettings().oobeFirstTime().set(false);
        // As the start tests do: the device's ANDROID_ID, which the advertising-id task falls back on.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        new GetAdvertisingIdTask(app, false);
        com.pelnonix.android.ypmobile.data.Location session = new com.pelnonix.android.ypmobile.data.Location();
        session.fullName = "Los Angeles, CA";
        session.latitude = 34.05;
        session.longitude = -118.25;
        Data.appSession().setLocation(session);
        YPM ypm = Robolectric.buildActivity(YPM.class, started).setup().get();
        // A one-element array lets the await lambda record the intent it finds.
        Intent[] results = new Intent[1];
        // The route is found in the background while the splash fades (a second on the clock);
        // a splash that ends first restarts YPM, which on a device is gone by then.
        for (int i = 0; i < 20; i++) {
            // Twenty rounds of idling plus 50 ms sleeps give about one second of wall time for the
            // background work before polling starts.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        await(() -> {
            // Drains every started activity, skips any equal under filterEquals to YPM's own
            // intent, which is the restart, and keeps the last other one.
            for (Intent next; (next = shadowOf(ypm).getNextStartedActivity()) != null; ) {
                if (!next.filterEquals(ypm.getIntent())) results[0] = next;
            }
            return results[0] != null;
        });
        assertEquals(SRPActivity.class.getName(), results[0].getComponent().getClassName());
        assertEquals(2, results[0].getIntExtra("srpType", 0));
    }

    @Test
    public void anErrorAnswerFromThePriceServerKeepsTheLastPrices() throws Exception {
        placeWidgetAt(34.05, -118.25);
        String prices = GasWidgetService.loadGasPriceData(app);
        // The next alarm reaches a server that answers 404 to the ticket the service holds.
        Data.debugSettings().opisUrl().set(StubServer.url() + "/gone");
        // Up to 40 further start commands, 50 ms apart, about two seconds in all; the loop stops
        // early if the saved data changes, which then fails the assertion below.
        for (int i = 0; i < 40 && prices.equals(GasWidgetService.loadGasPriceData(app)); i++) {
            service.startCommand(0, 2 + i);
            Thread.sleep(50);
        }
        assertEquals(prices, GasWidgetService.loadGasPriceData(app));
    }

    @Test
    public void withNoStationNearTheWidgetSaysSo() throws Exception {
        // A position far from all three stations near Los Angeles, so the search finds none.
        View widget = placeWidgetAt(47.61, -122.33);
        assertEquals(List.of("No gas prices nearby"), widgetTexts(widget));
        // The no-prices layout has no price view at all.
        assertNull(widget.findViewById(R.id.price));
    }

    /** The unleaded stations within 50 miles of Los Angeles, as the manager hands them to its caller. */
    private GasStationResults stationsNearLosAngeles() throws Exception {
        // A bare Activity serves as the caller, since the request manager only needs one to answer
        // to.
        android.app.Activity caller = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        GasStationResults[] found = new GasStationResults[1];
        // Only the lat/long callback stores a result; an error leaves found empty and the await
        // then fails on its own assertion.
        GasStationRequestManager.getInstance().getLatLongRadiusSorted(caller, new GasStationRequestManager.ResponseHandler() {
            public void onError() {
            }

            public void onCityStateSortedResults(GasStationResults results) {
            }

            public void onLatLongRadiusSortedResults(GasStationResults results) {
                found[0] = results;
            }
        }, 34.05, -118.25, 50.0, GasStationDetails.GasTypes.Unleaded);
        await(() -> found[0] != null);
        return found[0];
    }

    @Test
    public void eachGradeListsOnlyTheStationsSellingIt() throws Exception {
        GasStationResults found = stationsNearLosAngeles();
        // Chevron sells no diesel, so of the three stations near only Shell and Arco list under it.
        assertEquals(3, found.getStationList(GasStationDetails.GasTypes.Unleaded).size());
        List<GasStationDetails> diesel = found.getStationList(GasStationDetails.GasTypes.Diesel);
        assertEquals(2, diesel.size());
        assertEquals(List.of("Shell", "Arco"), List.of(diesel.get(0).m_name, diesel.get(1).m_name));
        // getTopPriceForGrade gives the cheapest price of the grade: 4.49 for unleaded and 5.09
        // for diesel.
        assertEquals(4.49, found.getTopPriceForGrade(GasStationDetails.GasTypes.Unleaded), 0.001);
        assertEquals(5.09, found.getTopPriceForGrade(GasStationDetails.GasTypes.Diesel), 0.001);
    }

    @Test
    public void aSearchOnADeviceWithADecimalCommaFindsTheStations() throws Exception {
        GasStationResults found;
        Locale before = Locale.getDefault();
        // The German locale formats numbers with a decimal comma, so this checks the coordinates
        // and radius survive that formatting; the finally block restores the old default for later
        // tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            found = stationsNearLosAngeles();
        } finally {
            Locale.setDefault(before);
        }
        assertEquals(3, found.getStationList(GasStationDetails.GasTypes.Unleaded).size());
    }

    @Test
    public void theGradeDialogTakesTheTappedGradeAndCloses() {
        android.app.Activity owner = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        GasGradeDialog dialog = new GasGradeDialog(owner, GasStationDetails.GasTypes.Unleaded);
        dialog.show();
        // The dialog opens with the toggle for the grade it was given already checked.
        assertTrue(((android.widget.ToggleButton) dialog.findViewById(R.id.gas_grade_chooser_regular)).isChecked());
        dialog.findViewById(R.id.gas_grade_chooser_diesel).performClick();
        // One tap both sets m_gasType and dismisses the dialog.
        assertEquals(GasStationDetails.GasTypes.Diesel, dialog.m_gasType);
        assertTrue(!dialog.isShowing());
        assertEquals("Diesel", GasGradeDialog.getGasGradeButtonLabel(dialog.m_gasType));
    }

    private static List<String> widgetTexts(View view) {
        List<String> out = new java.util.ArrayList<>();
        // Only visible TextViews count, so views hidden in a layout do not show up in the texts
        // compared.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) out.addAll(widgetTexts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
