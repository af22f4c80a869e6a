/*
 * Checks AddSearchTermActivity. typed() starts the screen, types into the search field, and polls
 * until the suggestion list shows a CategoryIcon first. Each test then presses done and reads the
 * result intent. A category picked from the list comes back as a JSON string under
 * CATEGORY_SEARCHTERM, holding the term and its home page icon. Free text comes back trimmed under
 * SEARCHTERM.
 */
package com.pelnonix.android.ypmobile.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.pelnonix.android.ypmobile.AddSearchTermActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.util.ParseBusinessCategories.CategoryIcon;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older add-a-home-search screen, started for a result as the home page editor starts it. */
@RunWith(RobolectricTestRunner.class)
public class AddSearchTermActivityTest {

    private AddSearchTermActivity typed(String text) throws InterruptedException {
        AddSearchTermActivity screen = Robolectric.buildActivity(AddSearchTermActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddSearchTermActivity.class)).setup().get();
        AutoCompleteTextView field = screen.findViewById(R.id.SearchTermField);
        field.requestFocus();
        field.setText(text);
        ListView list = screen.findViewById(R.id.searchTermList);
        // Polls up to 100 times at 20 ms apart, about two seconds, idling the main looper each
        // time so filter results reach the list. The loop stops early once a category leads the
        // list; if none ever does, it returns anyway and the assertions fail.
        for (int i = 0; i < 100 && !(list.getCount() > 0 && list.getItemAtPosition(0) instanceof CategoryIcon); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen;
    }

    @Test
    public void aCategoryPickedFromTheListIsReturnedWithItsHomePageIcon() throws Exception {
        AddSearchTermActivity screen = typed("Pizz");
        ListView list = screen.findViewById(R.id.searchTermList);
        assertEquals("Pizza", ((CategoryIcon) list.getItemAtPosition(0)).category);
        // Clicking the first suggestion fills the field with the category's name.
        shadowOf(list).performItemClick(0);
        assertEquals("Pizza", ((AutoCompleteTextView) screen.findViewById(R.id.SearchTermField)).getText().toString());

        screen.findViewById(R.id.epl_edit_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        JSONObject picked = new JSONObject(shadowOf(screen).getResultIntent().getStringExtra(AddSearchTermActivity.CATEGORY_SEARCHTERM));
        assertEquals("Pizza", picked.getString(AddSearchTermActivity.SEARCHTERM));
        // The Pizza category carries the restaurants icon.
        assertEquals("category_all_restaurants.png", picked.getString(AddSearchTermActivity.HOMEPAGEICON));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTermOfTheUsersOwnIsReturnedAsPlainText() throws Exception {
        // The typed text ends with a space and matches no picked category, so it returns trimmed
        // as plain text under SEARCHTERM.
        AddSearchTermActivity screen = typed("Pizza by the slice ");
        screen.findViewById(R.id.epl_edit_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Pizza by the slice", shadowOf(screen).getResultIntent().getStringExtra(AddSearchTermActivity.SEARCHTERM));
    }
}
