/*
 * Drives two forms that send listing changes to the server, and reads what StubServer received.
 * The edit tests start EditBusinessActivity signed in as ANN on listing 460004, fill in fields or
 * pick hours through the day buttons and two time spinners, then submit. submit waits first for
 * the change to reach the server, then for a showing dialog with the thanks text, and returns the
 * single change. day digs one hours group's weekday ranges out of that nested map, and refused
 * forms are checked right after the click with the server's change list still empty.
 */
package com.pelnonix.android.ypmobile.bpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.AddBusinessActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.intent.AddBusinessIntent;
import com.pelnonix.android.ypmobile.intent.EditBusinessIntent;
import com.pelnonix.android.ypmobile.util.CustomSpinner;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

/**
 * The forms that send a listing for review: the owner's edit of a listing (EditBusinessActivity)
 * and the add-business form of the results (AddBusinessActivity); the rules of the edit's hours.
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessFormsTest extends BusinessPageTestBase {
    /**
     * The text that the edit form's thanks dialog must contain once the server has the change.
     */
    private static final String REVIEWED = "Our team will review your changes";

    /** Ann, signed in, editing Trattoria Roma's listing. */
    private EditBusinessActivity edit() throws Exception {
        // The edit is made by the signed-in ANN, so signing in comes before the form starts.
        signIn(ANN, ANN_PASSWORD);
        EditBusinessIntent intent = new EditBusinessIntent(context);
        intent.setBusiness(business("460004"));
        return start(intent);
    }

    private static void type(Activity form, int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
    }

    /** Picks the days and the times from the pickers (position 0 blank, 1 "Closed", 2 + n: the n-th half hour) and adds them. */
    private static void hours(EditBusinessActivity form, int start, int end, String... days) {
        // Clicks each day button whose label equals one of the given names. Buttons that match no
        // name are left alone, and a name no button shows is ignored.
        ViewGroup buttons = form.findViewById(R.id.daysContainer);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            for (String day : days) {
                if (((TextView) buttons.getChildAt(i)).getText().toString().equals(day)) buttons.getChildAt(i).performClick();
            }
        }
        ((CustomSpinner) form.findViewById(R.id.spnStartTime)).setSelection(start);
        ((CustomSpinner) form.findViewById(R.id.spnEndTime)).setSelection(end);
        // Adding turns the picked days and times into one row. For example, start 20 is 2 + 18,
        // the 18th half hour, 09:00, and end 36 is 2 + 34, 17:00; these are sent as 0900 and 1700.
        form.findViewById(R.id.addHoursBtn).performClick();
    }

    /** Submits, waits for the thanks and returns the listing the server keeps for review. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> submit(Activity form, int button, String thanks) {
        // The change at the server is awaited before the dialog. The isShowing check skips dialogs
        // that were shown and then closed.
        form.findViewById(button).performClick();
        await("the listing at the server", () -> !StubServer.listingChanges().isEmpty());
        await("the thanks", () -> ShadowDialog.getShownDialogs().stream()
                .anyMatch(dialog -> dialog.isShowing() && shows(dialog.getWindow().getDecorView(), thanks)));
        List<Map<String, Object>> changes = StubServer.listingChanges();
        // Exactly one change is expected, so a second or repeated submission fails here.
        assertEquals(1, changes.size());
        return changes.get(0);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> day(Map<String, Object> change, String hours, String day) {
        // Casts down the path listing, then all_hours, then the group, then standard_hours. A
        // missing group throws a NullPointerException, while a missing weekday makes day return
        // null.
        Map<String, Object> all = (Map<String, Object>) ((Map<String, Object>) change.get("listing")).get("all_hours");
        return (List<Object>) ((Map<String, Object>) ((Map<String, Object>) all.get(hours)).get("standard_hours")).get(day);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theOwnersEditOfTheListingGoesForReview() throws Exception {
        EditBusinessActivity form = edit();
        assertEquals("Trattoria Roma", ((TextView) form.findViewById(R.id.titleBusiness)).getText().toString());
        assertEquals("California", ((TextView) form.findViewById(R.id.state)).getText().toString());
        type(form, R.id.phone, "6265550199");
        // Monday and Tuesday, 09:00 to 17:00.
        hours(form, 20, 36, "Mon", "Tue");

        Map<String, Object> change = submit(form, R.id.btnSubmit, REVIEWED);
        // The change carries the listing's own id, which differs from the ypid 460004 the form was
        // opened with.
        assertEquals("9100004", change.get("listing_id"));
        Map<String, Object> listing = (Map<String, Object>) change.get("listing");
        assertEquals("45 E Colorado Blvd", listing.get("street_address"));
        // The form shows the state's full name but sends its two-letter code.
        assertEquals("CA", listing.get("state"));
        // The ten digits typed are sent as the area code, a space, then the other seven digits.
        assertEquals("626 5550199", ((Map<String, Object>) ((List<Object>) listing.get("phones")).get(0)).get("phone"));
        assertEquals(List.of(List.of("0900", "1700")), day(change, "default", "monday"));
        assertEquals(List.of(List.of("0900", "1700")), day(change, "default", "tuesday"));
        // Wednesday was never picked, so it has no entry at all.
        assertNull(day(change, "default", "wednesday"));
    }

    @Test
    public void aDayGivenNewHoursLeavesItsOldGroupAndClosedIsSentAsMidnight() throws Exception {
        EditBusinessActivity form = edit();
        hours(form, 20, 36, "Mon", "Tue");
        // Position 1 is Closed, for both times. Tuesday leaves the Monday and Tuesday row for a
        // row of its own, which leaves two rows.
        hours(form, 1, 1, "Tue");
        ViewGroup rows = form.findViewById(R.id.dayHoursContainer);
        assertEquals(2, rows.getChildCount());

        Map<String, Object> change = submit(form, R.id.btnSubmit, REVIEWED);
        assertEquals(List.of(List.of("0900", "1700")), day(change, "default", "monday"));
        // Closed is sent as a range from 0000 to 0000.
        assertEquals(List.of(List.of("0000", "0000")), day(change, "default", "tuesday"));
    }

    @Test
    public void closedOnAllHolidaysIsSentForEveryHoliday() throws Exception {
        EditBusinessActivity form = edit();
        // Ticking the box and then adding fills every holiday group with closed hours; two of the
        // groups are checked below.
        form.findViewById(R.id.chkClosedOnAllHolidays).performClick();
        form.findViewById(R.id.btnAddHolidayHours).performClick();

        Map<String, Object> change = submit(form, R.id.btnSubmit, REVIEWED);
        assertEquals(List.of(List.of("0000", "0000")), day(change, "thanksgiving_day", "monday"));
        // The group keys are holiday names in snake case, with the apostrophe kept.
        assertEquals(List.of(List.of("0000", "0000")), day(change, "new_year's_day", "sunday"));
    }

    @Test
    public void aShortZipIsRefusedBeforeAnythingIsSent() throws Exception {
        EditBusinessActivity form = edit();
        // Four digits: the error shows at once, and the form neither finishes nor sends anything.
        type(form, R.id.zip, "9110");
        form.findViewById(R.id.btnSubmit).performClick();
        assertTrue(shows(form.getWindow().getDecorView(), "Please enter correct ZIP code"));
        assertFalse(form.isFinishing());
        assertTrue(StubServer.listingChanges().isEmpty());
    }

    @Test
    public void addBusinessSendsTheMissingListingForReview() {
        AddBusinessIntent intent = new AddBusinessIntent(context);
        // City and state come in on the intent and are sent joined together as the address.
        intent.setCity("Pasadena");
        intent.setState("CA");
        AddBusinessActivity form = start(intent);
        type(form, R.id.add_business_edit_name, "Colorado Noodle Bar");
        type(form, R.id.add_business_edit_phone_number, "(626) 555-0177");

        // The add form submits from its toolbar button and thanks the user with the
        // add_business_thanks string.
        Map<String, Object> change = submit(form, R.id.toolbar_right_menu_item, context.getString(R.string.add_business_thanks));
        assertEquals("Colorado Noodle Bar", change.get("name"));
        // Unlike the edit form, this form sends the phone exactly as typed, as a plain string.
        assertEquals("(626) 555-0177", change.get("phones"));
        assertEquals("Pasadena, CA", change.get("address"));
        assertEquals("YPMOBILE", change.get("source"));
    }

    @Test
    public void addBusinessWithoutANameAsksForIt() {
        AddBusinessActivity form = start(new AddBusinessIntent(context));
        // With no name, the name field gets its error and no change reaches the server.
        form.findViewById(R.id.toolbar_right_menu_item).performClick();
        assertEquals(context.getString(R.string.add_business_name_required),
                String.valueOf(((EditText) form.findViewById(R.id.add_business_edit_name)).getError()));
        assertTrue(StubServer.listingChanges().isEmpty());
    }
}
