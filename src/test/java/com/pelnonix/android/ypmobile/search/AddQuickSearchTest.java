/*
 * Exercises the quick searches editor through a server rule that signs a user in and supplies the
 * context. Typing a prefix fills the list with category suggestions. The test waits for the wanted
 * row, checks that it is on screen, clicks it and presses the toolbar's right item. It then reads
 * the user's shortcut preferences back from the server and expects exactly that one category.
 */
package com.pelnonix.android.ypmobile.search;

import static com.pelnonix.android.ypmobile.favorite.MyBookServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.pelnonix.android.ypmobile.AddQuickSearchActivity;
import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.favorite.MyBookServerRule;
import com.pelnonix.android.ypmobile.intent.AddQuickSearchIntent;
import com.pelnonix.android.ypmobile.task.favorite.FavoritePreferencesGetTask;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The quick searches editor (AddQuickSearchActivity) the older search screen opens from its quick search row. */
@RunWith(RobolectricTestRunner.class)
public class AddQuickSearchTest {
    @Rule
    public MyBookServerRule server = new MyBookServerRule();

    /**
     * Scans the adapter's items by equality and returns the first match, or -1 when the text is
     * absent, which keeps await polling.
     */
    private static int rowOf(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (text.equals(list.getAdapter().getItem(i))) return i;
        return -1;
    }

    @Test
    public void aPickedCategoryIsSavedToTheUsersQuickSearches() throws Exception {
        server.signIn();
        AddQuickSearchActivity screen = Robolectric.buildActivity(AddQuickSearchActivity.class, new AddQuickSearchIntent(server.context)).setup().get();
        ListView list = screen.findViewById(R.id.addqs_list);
        ((EditText) screen.findViewById(R.id.addqs_search_field)).setText("Plu");
        // Suggestions arrive after the text changes, so await polls until the row exists.
        await(() -> rowOf(list, "Plumbers") >= 0);
        int row = rowOf(list, "Plumbers");
        OnScreen.bounds(list);
        // Child views are indexed from the first visible row, so the adapter row is shifted. Row 7
        // with the first visible row at 5 is child 2.
        OnScreen.assertOnScreen(list.getChildAt(row - list.getFirstVisiblePosition()));
        // The row's view comes from the adapter and is passed with its position, as a real tap
        // would report it.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        screen.findViewById(R.id.toolbar_right_menu_item).performClick();

        await(screen::isFinishing);
        // A saved pick closes the editor with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        FavoritePreferencesGetTask saved = new FavoritePreferencesGetTask(server.context);
        saved.setTypeShortcuts();
        JSONArray shortcuts = saved.execute().getJSONArray("shortcuts");
        // Exactly one shortcut shows that the pick was saved once and nothing else was added.
        assertEquals(1, shortcuts.length());
        assertEquals("Plumbers", shortcuts.getJSONObject(0).getString("name"));
    }
}
