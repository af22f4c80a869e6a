/*
 * Each test signs in, creates on the server the item to be removed or changed, opens the screen
 * that shows it and sets off the question, which is confirmed with ok through answer. Results are
 * then read back from the server with a fresh task and polled with waitFor, because the screens'
 * requests finish after the click. The collection helper fetches one collection by code and parses
 * it. The last test uses it both to open its screen and to watch the collection's scope change.
 */
package com.pelnonix.android.ypmobile.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnonix.android.ypmobile.NotesActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.favorite.FavoriteAllBusinessActivity;
import com.pelnonix.android.ypmobile.intent.FavoriteAllBusinessIntent;
import com.pelnonix.android.ypmobile.intent.MyBookEditDefaultCategoryIntent;
import com.pelnonix.android.ypmobile.intent.NotesIntent;
import com.pelnonix.android.ypmobile.intent.SRPIntent;
import com.pelnonix.android.ypmobile.mystuff.mybook.MyBookEditDefaultCategoryActivity;
import com.pelnonix.android.ypmobile.reviews.PhotosAndTrackingTestBase;
import com.pelnonix.android.ypmobile.search.SearchServerRule;
import com.pelnonix.android.ypmobile.srp.SRPActivity;
import com.pelnonix.android.ypmobile.task.BusinessDetailsTask;
import com.pelnonix.android.ypmobile.task.favorite.FavoriteBusinessesAddTask;
import com.pelnonix.android.ypmobile.task.favorite.FavoriteCollectionsAddTask;
import com.pelnonix.android.ypmobile.task.favorite.FavoriteCollectionsGetTask;
import com.pelnonix.android.ypmobile.task.favorite.FavoriteNotesAddTask;
import com.pelnonix.android.ypmobile.task.favorite.FavoriteNotesGetTask;
import com.pelnonix.android.ypmobile.task.favorite.MyBookCollectionGetTask;
import com.pelnonix.android.ypmobile.task.favorite.MyBookCollectionsShareTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * My Book's questions: delete, asked by the collection screen's options, the note screen and the
 * results; and the one before a shared collection is made private again.
 */
@RunWith(RobolectricTestRunner.class)
public class MyBookDialogsTest extends PhotosAndTrackingTestBase {

    /** The collection screen's options sheet: delete asks, naming the collection; "Yes" deletes it. */
    @Test
    public void aCollectionIsDeletedOnceTheQuestionNamingItIsAnsweredYes() throws Exception {
        signInAnn();
        FavoriteCollectionsAddTask add = new FavoriteCollectionsAddTask(context);
        add.setName("Date night");
        // The server's reply carries the new collection under the collection key, and parsing it
        // gives the category the screen is opened on.
        FavoriteCategory made = FavoriteCategory.parse(add.execute().getJSONObject("collection"));
        FavoriteAllBusinessIntent intent = new FavoriteAllBusinessIntent(context);
        intent.setCategory(made);
        FavoriteAllBusinessActivity screen = Robolectric.buildActivity(FavoriteAllBusinessActivity.class, intent).setup().get();
        // The menu item is selected by hand in place of a toolbar tap. The options sheet it opens
        // is committed on the main looper, hence the idle before the lookup.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_primary));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment options = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("favorite_options");

        options.getDialog().findViewById(R.id.custom_actions_delete_collection_button).performClick();
        answer(screen, host -> {
            // The title quotes the collection's name, so asking about the wrong collection would
            // fail here before anything is deleted.
            assertEquals("Delete \"Date night\"?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            ok(host);
        });
        // After the screen finishes, the server's collection list, read as text, must no longer
        // contain the name.
        waitFor(screen::isFinishing);
        assertFalse(new FavoriteCollectionsGetTask(context).execute().toString().contains("Date night"));
    }

    @Test
    public void theNoteBeingEditedIsDeletedOnceTheQuestionIsAnsweredYes() throws Exception {
        com.pelnonix.android.ypmobile.data.User ann = signInAnn();
        FavoriteNotesAddTask add = new FavoriteNotesAddTask(context);
        add.setYpid("460004");
        add.setNote("Closed Mondays");
        add.execute();
        BusinessDetailsTask page = new BusinessDetailsTask(context, "460004");
        // The access token makes the details carry this user's note, so hasNote and notes[0]
        // describe the note just added.
        page.setAccessToken(ann.accessToken);
        Business business = page.execute();
        NotesIntent intent = new NotesIntent(context);
        intent.setBusiness(business);
        intent.setHasExisting(business.hasNote);
        intent.setEditing(business.notes[0]);
        NotesActivity screen = Robolectric.buildActivity(NotesActivity.class, intent).setup().get();
        EditText field = screen.findViewById(R.id.note_add_field);
        // The field fills in after the screen starts, so the test waits for the note's text before
        // pressing delete.
        waitFor(() -> field.getText().toString().equals("Closed Mondays"));

        screen.findViewById(R.id.note_add_delete).performClick();
        answer(screen, PhotosAndTrackingTestBase::ok);
        FavoriteNotesGetTask notes = new FavoriteNotesGetTask(context);
        notes.setYpid("460004");
        // Polls the business's notes until the list is empty. Exceptions from execute are rethrown
        // unchecked, so a failed request fails the test instead of counting as false.
        waitFor(() -> {
            try {
                return notes.execute().getJSONArray("notes").length() == 0;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void aSavedBusinessIsTakenOutOfMyBookFromTheResults() throws Exception {
        com.pelnonix.android.ypmobile.data.User ann = signInAnn();
        FavoriteBusinessesAddTask save = new FavoriteBusinessesAddTask(context);
        save.setBusiness(business("460001"));
        save.execute();
        Data.appSession().setLocation(SearchServerRule.pasadena());
        SRPIntent intent = new SRPIntent(context);
        intent.setSearchTerm("pizza");
        SRPActivity screen = Robolectric.buildActivity(SRPActivity.class, intent).setup().get();
        // The results load on the screen's executor, and settle is called on it before the rows
        // are read.
        SearchServerRule.settle(screen.getExecutor());
        RecyclerView list = screen.findViewById(R.id.list_container);
        // Each row comes as text with its fields joined by " | ". Because split takes a regex, the
        // pipe is escaped, and field 0 holds the business name.
        assertEquals("Luigi's Pizzeria", SearchServerRule.rows(list).get(0).split(" \\| ")[0]);

        // The first row is the saved business 460001, so its delete button is the one pressed.
        list.getChildAt(0).findViewById(R.id.business_button_delete).performClick();
        answer(screen, PhotosAndTrackingTestBase::ok);
        BusinessDetailsTask page = new BusinessDetailsTask(context, "460001");
        page.setAccessToken(ann.accessToken);
        waitFor(() -> {
            try {
                // The wait ends once the details, read with this user's token, no longer report
                // the business as in My Book.
                return !page.execute().inMyBook;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private FavoriteCategory collection(String code) throws Exception {
        MyBookCollectionGetTask task = new MyBookCollectionGetTask(context);
        task.setCollection(code);
        return FavoriteCategory.parse(task.execute().getJSONObject("collection"));
    }

    @Test
    public void unsharingACollectionAsksFirstAndYesMakesItPrivate() throws Exception {
        signInAnn();
        MyBookCollectionsShareTask share = new MyBookCollectionsShareTask(context);
        share.setCollection("favorites");
        // The favorites collection is made shared first, so the toggle on the screen turns sharing
        // off and raises the question.
        share.setVisibility(true);
        share.execute();
        MyBookEditDefaultCategoryIntent intent = new MyBookEditDefaultCategoryIntent(context);
        intent.setCategory(collection("favorites"));
        MyBookEditDefaultCategoryActivity screen = Robolectric.buildActivity(MyBookEditDefaultCategoryActivity.class, intent).setup().get();

        screen.findViewById(R.id.shared_toggle).performClick();
        answer(screen, PhotosAndTrackingTestBase::ok);
        waitFor(() -> {
            try {
                // Re-reads the collection on each poll until its scope is PRIVATE.
                return "PRIVATE".equals(collection("favorites").scope);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
