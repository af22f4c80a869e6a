/*
 * Drives search/SearchActivity in both of its modes against the server started by
 * SearchServerRule. A plain SearchIntent gives the business term mode, and setSearchTypeLocation
 * gives the location picker. Each check first calls rows(), which runs the activity's executor and
 * main looper until they settle, then lays out the RecyclerView and reads each row's visible texts
 * joined by " | ". The tests cover suggestions for a typed term, history for an empty term,
 * picking a place, current location with a fix, without a fix and with the permission refused, and
 * the alert for an empty term. One test calls SearchViewModel's location history directly.
 */
package com.pelnonix.android.ypmobile.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.AutoSuggestLocation;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.intent.SearchIntent;
import com.pelnonix.android.ypmobile.srp.SRPActivity;
import com.pelnonix.android.ypmobile.util.SearchHistoryStorageUtil;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The search screen (search/SearchActivity with SearchViewModel) on the stand-in suggestion API. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /**
     * Sets the session location to Pasadena with source 0 before each test, which is the baseline
     * the picker tests compare against.
     */
    @Rule
    public SearchServerRule server = new SearchServerRule();

    /**
     * setup() runs create, start and resume, so the screen's fields and list exist when the test
     * types.
     */
    private SearchActivity start(Intent intent) {
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    private static List<String> rows(SearchActivity activity) throws Exception {
        // Suggestions are produced on the activity's executor and delivered through the main
        // looper, so reading the list before settling would see stale rows.
        SearchServerRule.settle(activity.getExecutor());
        RecyclerView list = activity.findViewById(R.id.search_list);
        return SearchServerRule.rows(list);
    }

    @Test
    public void typedTermListsHeadingsAndNearbyBusinesses() throws Exception {
        SearchActivity activity = start(new SearchIntent(server.context));
        activity.mSearchTextField.setText("piz");
        // The first row is a heading, and each row after it is one business, its name, address and
        // distance joined by " | ".
        assertEquals(Arrays.asList("Pizza",
                "Luigi's Pizzeria | 312 W 5th St, Los Angeles | 9.1 mi",
                "Ocean Pizza Co | 1420 Ocean Ave, Santa Monica | 22.2 mi"), rows(activity));
        OnScreen.assertOnScreen(activity.findViewById(R.id.search_list));
    }

    @Test
    public void emptyTermListsHistoryAndAPickOpensItsResults() throws Exception {
        // The history entry is written before the screen starts, so the empty-term list the screen
        // opens with already holds it.
        SearchHistoryStorageUtil.Companion.getInstance().addBusinessHistory("Plumbers", null, server.appSession.getLocation(), false);
        SearchActivity activity = start(new SearchIntent(server.context));
        // history is newest first, so the term just searched heads it
        assertEquals(Arrays.asList("Recent", "Plumbers"), rows(activity).subList(0, 2));
        RecyclerView list = activity.findViewById(R.id.search_list);
        // getChildAt counts only the laid-out children, which rows() has just created. Child 0 is
        // the "Recent" heading and child 1 is the Plumbers row.
        list.getChildAt(1).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SRPActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Plumbers", next.getStringExtra("searchTerm"));
    }

    @Test
    public void locationPickerReturnsThePickedPlace() throws Exception {
        SearchIntent intent = new SearchIntent(server.context);
        // Switches the intent to the location picker, whose field is mSearchLocationField.
        intent.setSearchTypeLocation();
        SearchActivity activity = start(intent);
        activity.mSearchLocationField.setText("Pas");
        // "Current location" heads the picker's list, ahead of the place that matches "Pas".
        assertEquals(Arrays.asList("Current location", "Pasadena, CA"), rows(activity));
        RecyclerView list = activity.findViewById(R.id.search_list);
        list.getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
        Location picked = shadowOf(activity).getResultIntent().getParcelableExtra("location");
        // The expected state carries a leading space, as the text after the comma in "Pasadena,
        // CA" does.
        assertEquals(" CA", picked.state);
        // The place returned in the result also becomes the session location, so both checks read
        // the same value.
        assertEquals(picked, server.appSession.getLocation());
    }

    private SearchActivity pickerWithLocationAllowed() {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted on the application's shadow before the screen
        // starts, so tapping Current location uses the fix and does not ask for permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SearchIntent intent = new SearchIntent(server.context);
        intent.setSearchTypeLocation();
        return start(intent);
    }

    @Test
    public void currentLocationReturnsTheDevicesFix() throws Exception {
        // the fix the fused provider last gave the app (GoogleHelper keeps it in the session)
        android.location.Location fix = new android.location.Location("fused");
        fix.setLatitude(34.0496);
        fix.setLongitude(-118.2509);
        fix.setAccuracy(20f);
        // The fix is put into the session by hand. Its coordinates are what the picked Location
        // must carry, and accuracy 20 keeps it a usable fix.
        server.appSession.setLastDeviceLocation(fix);
        SearchActivity activity = pickerWithLocationAllowed();
        RecyclerView list = activity.findViewById(R.id.search_list);
        assertEquals("Current location", rows(activity).get(0));
        list.getChildAt(0).performClick();
        // The tap's work runs on the executor, so the list is settled again before the test checks
        // whether the screen finished.
        rows(activity);
        assertTrue(activity.isFinishing());
        Location picked = shadowOf(activity).getResultIntent().getParcelableExtra("location");
        assertEquals(34.0496, picked.latitude, 1e-9);
        assertEquals(-118.2509, picked.longitude, 1e-9);
        // Source 0 marks a place taken from the device location, the same value the rule gives its
        // Pasadena.
        assertEquals(0, picked.source);
        assertEquals(picked, server.appSession.getLocation());
    }

    @Test
    public void currentLocationWithoutAFixKeepsThePickerOpen() throws Exception {
        server.appSession.setLastDeviceLocation(null);
        SearchActivity activity = pickerWithLocationAllowed();
        rows(activity);
        ((RecyclerView) activity.findViewById(R.id.search_list)).getChildAt(0).performClick();
        rows(activity);
        assertFalse(activity.isFinishing());
        // With no fix, nothing is picked, so the session still holds the rule's Pasadena and the
        // picker stays open.
        assertEquals("Pasadena", server.appSession.getLocation().city);
    }

    @Test
    public void unknownPlaceListsOnlyCurrentLocation() throws Exception {
        SearchActivity activity = pickerWithLocationAllowed();
        // "Xyzzyville" matches no known place, leaving only the row that is always offered.
        activity.mSearchLocationField.setText("Xyzzyville");
        assertEquals(Arrays.asList("Current location"), rows(activity));
    }

    @Test
    public void refusedLocationPermissionSaysSoAndLeavesThePlaceToType() throws Exception {
        SearchIntent intent = new SearchIntent(server.context);
        intent.setSearchTypeLocation();
        SearchActivity activity = start(intent);
        // No permission is granted here. The field holds the current-location text, so the row
        // tapped below is Current location.
        activity.mSearchLocationField.setText(activity.getString(R.string.current_location));
        rows(activity);
        // Current location without the permission asks for it; the user refuses.
        ((RecyclerView) activity.findViewById(R.id.search_list)).getChildAt(0).performClick();
        // The permission callback is called directly with a denial, standing for the user refusing
        // the system dialog. The request code has to be the one the activity checks.
        activity.onRequestPermissionsResult(4, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.location_permission_denied),
                ((TextView) activity.findViewById(R.id.toast_text)).getText().toString());
        // After the refusal, the field is emptied so the user can type a place instead.
        assertEquals("", activity.mSearchLocationField.getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void removingASavedPlaceKeepsTheOthers() throws Exception {
        // The view model is built on the application alone, with no activity, so only the history
        // lists are tested.
        SearchViewModel model = new SearchViewModel(RuntimeEnvironment.getApplication());
        AutoSuggestLocation pasadena = new AutoSuggestLocation();
        pasadena.address = "Pasadena, CA";
        pasadena.centroid = "34.1478,-118.1445";
        AutoSuggestLocation glendale = new AutoSuggestLocation();
        glendale.address = "Glendale, CA";
        glendale.centroid = "34.1425,-118.2551";
        model.addLocationHistoryItem(pasadena);
        model.addLocationHistoryItem(glendale);

        // Removing Glendale must leave Pasadena with both its address and its centroid intact.
        model.removeLocationHistoryItem(glendale);

        List<AutoSuggestLocation> saved = model.getLocationHistoryList();
        assertEquals(1, saved.size());
        assertEquals("Pasadena, CA", saved.get(0).address);
        assertEquals("34.1478,-118.1445", saved.get(0).centroid);
    }

    @Test
    public void emptyTermIsRefusedWithAnAlert() throws Exception {
        SearchActivity activity = start(new SearchIntent(server.context));
        // The search action is sent on the term field while it is still empty.
        activity.mSearchTextField.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        rows(activity);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // ShadowAlertDialog keeps the last alert shown, which is how the test reaches the dialog
        // the screen raised.
        android.app.AlertDialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.we_need_a_what), shadowOf(alert).getTitle().toString());
        assertTrue(alert.isShowing());
    }
}
