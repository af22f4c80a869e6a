/*
 * Opens the search results for pizza around Pasadena through results, then drives each search
 * dialog as a user would. It checks what follows: a new search in the chosen place, an e-mail
 * draft, or the host of a repeated quick search finishing. The results screen loads on its own
 * executor, which settle lets finish before any rows are read.
 */
package com.pelnonix.android.ypmobile.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.EditText;

import com.pelnonix.android.app.DialogActivity;
import com.pelnonix.android.ypmobile.AddQuickSearchActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.intent.AddQuickSearchIntent;
import com.pelnonix.android.ypmobile.intent.SRPIntent;
import com.pelnonix.android.ypmobile.reviews.PhotosAndTrackingTestBase;
import com.pelnonix.android.ypmobile.search.SearchServerRule;
import com.pelnonix.android.ypmobile.srp.SRPActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The dialogs of the search screens: asking for a place, the listings disclosure, a repeated quick search. */
@RunWith(RobolectricTestRunner.class)
public class SearchDialogsTest extends PhotosAndTrackingTestBase {

    private SRPActivity results() throws Exception {
        Data.appSession().setLocation(SearchServerRule.pasadena());
        SRPIntent intent = new SRPIntent(context);
        intent.setSearchTerm("pizza");
        SRPActivity screen = Robolectric.buildActivity(SRPActivity.class, intent).setup().get();
        SearchServerRule.settle(screen.getExecutor());
        return screen;
    }

    /** The place is lost: the results ask for one, open the place search and search again there. */
    @Test
    public void withThePlaceLostTheResultsAskForOneAndSearchThere() throws Exception {
        SRPActivity screen = results();
        // The place is cleared only after the first results have loaded.
        Data.appSession().setLocation(null);
        answer(screen, host -> {
            AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("Please enter a location.", shadowOf(ask).getMessage().toString());
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });
        // The second answer plays the place search: it returns RESULT_OK with Pasadena under the
        // location extra, and the Parcelable cast picks that overload of putExtra.
        answer(screen, search -> search.setResult(Activity.RESULT_OK,
                new Intent().putExtra("location", (Parcelable) SearchServerRule.pasadena())));
        // The returned place must reach the app session before the second search is settled and
        // its rows are read.
        waitFor(() -> Data.appSession().getLocation() != null);
        SearchServerRule.settle(screen.getExecutor());
        assertTrue(SearchServerRule.rows(screen.findViewById(R.id.list_container)).toString().contains("Luigi's Pizzeria"));
    }

    /** "About our listings" opens the disclosure; its link drafts an e-mail to the feedback address. */
    @Test
    public void theListingsDisclosureDraftsFeedback() throws Exception {
        SRPActivity screen = results();
        screen.findViewById(R.id.about_our_listings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This disclosure uses the platform DialogFragment and fragment manager, not androidx. Its
        // tag is FullScreenDialog's class string, which is "class " followed by the full class
        // name.
        DialogFragment disclosure = (DialogFragment) screen.getFragmentManager().findFragmentByTag(FullScreenDialog.class.toString());
        disclosure.getView().findViewById(R.id.let_us_know).performClick();
        Intent email = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The scheme-specific part of the draft's data URI, the text after the scheme, must be the
        // feedback address.
        assertEquals(screen.getString(R.string.feedback_email), email.getData().getSchemeSpecificPart());
    }

    /** Saving a quick search that is there already says so. */
    @Test
    public void aQuickSearchAlreadyThereIsNotAddedTwice() throws Exception {
        signInAnn();
        AddQuickSearchActivity screen = Robolectric.buildActivity(AddQuickSearchActivity.class, new AddQuickSearchIntent(context)).setup().get();
        ((EditText) screen.findViewById(R.id.addqs_search_field)).setText(screen.getString(R.string.pizza));
        screen.findViewById(R.id.toolbar_right_menu_item).performClick();
        // Saving starts a DialogActivity for the warning, and building it from that intent shows
        // the dialog in the test.
        Intent shown = shadowOf(screen).getNextStartedActivity();
        DialogActivity host = Robolectric.buildActivity(DialogActivity.class, shown).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog sits in an androidx DialogFragment tagged "dialog". The full name is needed
        // because this file imports the platform DialogFragment.
        AlertDialog dialog = (AlertDialog) ((androidx.fragment.app.DialogFragment) host.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertEquals("You already have a quick search for \"" + screen.getString(R.string.pizza) + "\".",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing the neutral button must finish the host activity.
        assertTrue(host.isFinishing());
    }
}
