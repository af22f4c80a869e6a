/*
 * Checks EPLEdit against two quick searches written to RecordKeeper before the activity starts.
 * Deleting rows changes only the screen until done is pressed. Done saves the remaining entries
 * and returns RESULT_OK, while cancel leaves the stored JSON as it was and returns
 * RESULT_CANCELED.
 */
package com.pelnonix.android.ypmobile.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.EPLEdit;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.start.StartTestBase;
import com.pelnonix.android.ypmobile.util.RecordKeeper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older home's edit mode (EPLEdit): the quick searches kept for the home, removed and saved. */
@RunWith(RobolectricTestRunner.class)
public class EPLEditTest extends StartTestBase {
    /**
     * Two shown searches, Pizza then Tacos, with rows expected in this order.
     */
    private static final String SAVED = "[{\"type\":\"Search\",\"value\":\"Pizza\",\"show\":true},"
            + "{\"type\":\"Search\",\"value\":\"Tacos\",\"show\":true}]";

    private EPLEdit open() {
        // Storing before the activity is built makes its rows come from SAVED rather than from
        // whatever an earlier step left.
        RecordKeeper.getInstance().storeEPLMiniWidgetList(SAVED);
        return Robolectric.buildActivity(EPLEdit.class, new Intent(context, EPLEdit.class)).setup().get();
    }

    @Test
    public void aRemovedSearchIsGoneFromTheSavedHomeOnDone() throws Exception {
        EPLEdit edit = open();
        ViewGroup items = edit.findViewById(R.id.epl_edit_item_list);
        assertEquals(2, items.getChildCount());
        assertEquals("Pizza", ((TextView) items.getChildAt(0).findViewById(R.id.epl_edit_item_text)).getText().toString());
        // Removes the first row, Pizza, so only Tacos should be saved.
        items.getChildAt(0).findViewById(R.id.epl_delete_item_button).performClick();
        edit.findViewById(R.id.epl_edit_done).performClick();

        JSONArray saved = new JSONArray(RecordKeeper.getInstance().getEPLMinWidgetList());
        assertEquals(1, saved.length());
        assertEquals("Tacos", saved.getJSONObject(0).getString("value"));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void cancelKeepsTheSavedHome() throws Exception {
        EPLEdit edit = open();
        ViewGroup items = edit.findViewById(R.id.epl_edit_item_list);
        // Removes Tacos on screen, but cancel must leave both stored entries.
        items.getChildAt(1).findViewById(R.id.epl_delete_item_button).performClick();
        edit.findViewById(R.id.epl_edit_cancel).performClick();
        assertEquals(2, new JSONArray(RecordKeeper.getInstance().getEPLMinWidgetList()).length());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
    }
}
