/*
 * Runs the My Book add flows against the rule's server with a signed-in user. A host collection
 * screen's add button starts an add screen for result. The test then searches or types into that
 * screen, picks a business, answers the confirmation dialog with OK, and hands the add screen's
 * result back to the host through receiveResult. Success is judged by polling the collection's
 * contents through MyBookCollectionGetTask with waitFor, rather than reading it once. Two further
 * tests open the all-saved-businesses list, one with two saved entries and one with none.
 */
package com.pelnonix.android.ypmobile.mybook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.intent.MyBookAddIntent;
import com.pelnonix.android.ypmobile.reviews.PhotosAndTrackingTestBase;
import com.pelnonix.android.ypmobile.search.SearchServerRule;
import com.pelnonix.android.ypmobile.data.AutoSuggestBusiness;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCollectionGetTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCollectionsAddTask;

import org.json.JSONArray;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelnonix.android.ypmobile.view.MyBookFragmentHeaderBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The My Book add screens: a business searched for, picked, confirmed and saved into a collection on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyBookAddScreensTest extends PhotosAndTrackingTestBase {

    @After
    public void forgetLocation() {
        // Some tests put a location into the shared app session; clearing it after each test means
        // the next one starts without a location.
        Data.appSession().setLocation(null);
    }

    private JSONArray businessesIn(String code) throws Exception {
        // A fresh task per call is pointed at the collection code. Its execute() returns the JSON
        // reply, of which only the "businesses" array is kept.
        MyBookCollectionGetTask task = new MyBookCollectionGetTask(context);
        task.setCollection(code);
        return task.execute().getJSONArray("businesses");
    }

    private FavoriteCategory collection(String code) throws Exception {
        MyBookCollectionGetTask task = new MyBookCollectionGetTask(context);
        task.setCollection(code);
        // Makes the same request as businessesIn, but parses the reply's "collection" object into
        // the FavoriteCategory that a screen's intent carries.
        return FavoriteCategory.parse(task.execute().getJSONObject("collection"));
    }

    /** Types what into the add screen's search box, sends it, and clicks the first business row. */
    private static void searchAndPick(Activity add, String what) throws Exception {
        EditText box = add.findViewById(R.id.search_textbox);
        ListView list = add.findViewById(R.id.syndicationSearchResultsListView);
        // Setting the text starts suggestions; the full search is only sent once a suggestion row
        // has appeared.
        box.setText(what);
        // The typed text's suggestions show first, as for a user; a late answer would replace the results.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && list.getAdapter().getView(0, null, list).getTag() instanceof AutoSuggestBusiness);
        // The search editor action submits the typed text as a full search.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A one-element array lets the lambda record the matching row index, since a lambda cannot
        // assign a captured local.
        int[] row = {-1};
        waitFor(() -> {
            if (list.getAdapter() == null) return false;
            // Rows with other tags are skipped. If only row 2 holds a Business, for example,
            // row[0] becomes 2 and waitFor stops.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getView(i, null, list).getTag() instanceof Business) { row[0] = i; return true; }
            }
            return false;
        });
        View v = list.getAdapter().getView(row[0], null, list);
        // The listener is called directly with a row view built for that index, and the index is
        // passed as both position and id.
        list.getOnItemClickListener().onItemClick(list, v, row[0], row[0]);
    }

    @Test
    public void aPickedBusinessIsSavedIntoTheCollectionTheAddButtonWasPressedIn() throws Exception {
        signInAnn();
        Data.appSession().setLocation(SearchServerRule.pasadena());
        // The host is the newer collection screen, opened on the favorites collection as fetched
        // from the server.
        Intent open = new Intent(context, com.pelnonix.android.ypmobile.mystuff.mybook.MyBookBusinessesActivity.class)
                .putExtra("category", collection("favorites"));
        Activity host = Robolectric.buildActivity(com.pelnonix.android.ypmobile.mystuff.mybook.MyBookBusinessesActivity.class, open).setup().get();
        Fragment list = ((FragmentActivity) host).getSupportFragmentManager().findFragmentById(R.id.fragment_container_layout);
        // The header bar is a private field of the list fragment, read by reflection to reach its
        // add button.
        MyBookFragmentHeaderBar bar = ReflectionHelpers.getField(list, "m_listHeaderBar");
        bar.getAddButton().performClick();
        // The add click records a for-result start. That intent both builds the add screen and is
        // matched again in receiveResult.
        Intent addIntent = shadowOf(host).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(com.pelnonix.android.ypmobile.mystuff.mybook.MyBookAddActivity.class, addIntent).setup().get();

        searchAndPick(screen, "pizza");
        // OK is given to the question the pick raises; the screen must then finish with RESULT_OK
        // and a "business" parcel.
        answer(screen, PhotosAndTrackingTestBase::ok);
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Business picked = shadowOf(screen).getResultIntent().getParcelableExtra("business");

        // The add screen's result is delivered to the host as the system would deliver it. The
        // test then polls until the favorites collection holds the picked name.
        shadowOf(host).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // A failing request counts as not done yet, so waitFor keeps polling instead of stopping
        // on the exception.
        waitFor(() -> { try { return businessesIn("favorites").toString().contains(picked.name); } catch (Exception e) { return false; } });
    }

    /** All saved businesses, as the profile's My Book row starts it: listed from the stand-in. */
    @Test
    public void allSavedBusinessesAreListed() throws Exception {
        signInAnn();
        // Both businesses are saved through the favorites task before the screen opens, so the
        // list should reach at least two items.
        for (String ypid : new String[] {"460001", "460002"}) {
            com.pelnonix.android.ypmobile.task.favorite.FavoriteBusinessesAddTask save = new com.pelnonix.android.ypmobile.task.favorite.FavoriteBusinessesAddTask(context);
            save.setBusiness(business(ypid));
            save.execute();
        }
        Intent next = new com.pelnonix.android.ypmobile.intent.MyBookAllBusinessIntent(context);
        Activity all = Robolectric.buildActivity(com.pelnonix.android.ypmobile.mystuff.mybook.MyBookAllBusinessActivity.class, next).setup().get();
        androidx.recyclerview.widget.RecyclerView list = all.findViewById(R.id.user_mybook_list);
        waitFor(() -> list.getAdapter().getItemCount() >= 2);
    }

    /** All saved businesses with nothing saved: once loaded, the empty text shows. */
    @Test
    public void allSavedBusinessesShowTheEmptyTextWhenNoneAreSaved() throws Exception {
        signInAnn();
        Intent next = new com.pelnonix.android.ypmobile.intent.MyBookAllBusinessIntent(context);
        Activity all = Robolectric.buildActivity(com.pelnonix.android.ypmobile.mystuff.mybook.MyBookAllBusinessActivity.class, next).setup().get();
        // The progress overlay going GONE marks the load as finished; only then is the empty
        // state's visibility meaningful.
        View spinner = all.findViewById(R.id.progress_overlay);
        waitFor(() -> spinner.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, all.findViewById(R.id.empty_mybook_state).getVisibility());
    }

    /** A new collection of Ann's, made as the add-collection screen does. */
    private FavoriteCategory newCollection(String name) throws Exception {
        // The collection is created straight through the task, and its server code later says
        // where the pick must land.
        MyBookCollectionsAddTask task = new MyBookCollectionsAddTask(context);
        task.setName(name);
        return FavoriteCategory.parse(task.execute().getJSONObject("collection"));
    }

    /** Types what into the field and clicks the first suggested business in the list. */
    private static void pickSuggestion(EditText field, ListView list, String what) throws Exception {
        // The field is focused before the text is set, as it would be when a user types.
        field.requestFocus();
        field.setText(what);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && list.getAdapter().getView(0, null, list).getTag() instanceof AutoSuggestBusiness);
        // The first row must be a suggestion, per the wait above; it is clicked through the
        // listener directly.
        View row = list.getAdapter().getView(0, null, list);
        list.getOnItemClickListener().onItemClick(list, row, 0, 0);
    }

    /** Starts the add screen of that type with the intent host's add button started, picks Luigi's and confirms it. */
    private void addLuigis(Activity host, Class<? extends Activity> type, int what, int list) throws Exception {
        // This must follow the host's add click, because it takes the for-result start that the
        // click recorded.
        Intent addIntent = shadowOf(host).getNextStartedActivityForResult().intent;
        // A copy of the intent with its class set to the given type keeps the extras while the
        // caller picks the screen; the original intent is left as it was for receiveResult.
        Activity screen = Robolectric.buildActivity(type, new Intent(addIntent).setClass(context, type)).setup().get();
        pickSuggestion(screen.findViewById(what), screen.findViewById(list), "Luigi");
        answer(screen, PhotosAndTrackingTestBase::ok);
        waitFor(screen::isFinishing);
        // Whatever result code and intent the add screen set are passed back to the host
        // unchanged.
        shadowOf(host).receiveResult(addIntent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The root (older) add screen, as the older collection screen's add button starts it: the picked business goes into that collection. */
    @Test
    public void olderAddScreenAddsTheSuggestedBusinessToTheCollection() throws Exception {
        signInAnn();
        Data.appSession().setLocation(SearchServerRule.pasadena());
        // A new collection gives a code that only this test's pick can fill.
        FavoriteCategory dateNight = newCollection("Date night");
        // The swipe hint, already shown its three times: its thread would post into a later test.
        Data.appSettings().myBookSwipeOptionsCounter().set(3);
        Intent open = new Intent(context, com.pelnonix.android.ypmobile.MyBookBusinessesActivity.class).putExtra("category", dateNight);
        Activity host = Robolectric.buildActivity(com.pelnonix.android.ypmobile.MyBookBusinessesActivity.class, open).setup().get();
        // The older host's add control is a plain view found by id, not a header bar button.
        host.findViewById(R.id.mybook_businesses_add).performClick();
        addLuigis(host, com.pelnonix.android.ypmobile.MyBookAddActivity.class, R.id.mybook_add_field_what, R.id.mybook_add_list);
        // Contents are polled through the new collection's code until the suggested business
        // appears.
        waitFor(() -> { try { return businessesIn(dateNight.code).toString().contains("Luigi's Pizzeria"); } catch (Exception e) { return false; } });
        // The screen's reload and its toast, so none of its work is left for the next test.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("has been added"));
    }

    /** mybook/MyBookAddActivity, as a collection's list header add button starts it: the picked business goes into that collection. */
    @Test
    public void myBookAddScreenAddsTheSuggestedBusinessToTheCollection() throws Exception {
        signInAnn();
        Data.appSession().setLocation(SearchServerRule.pasadena());
        FavoriteCategory dateNight = newCollection("Date night");
        Class<? extends Activity> hostType = com.pelnonix.android.ypmobile.mystuff.mybook.MyBookBusinessesActivity.class;
        // The flow is the same as the older test, but it goes through the newer host and the
        // mybook add screen, whose field and list ids differ.
        Activity host = Robolectric.buildActivity(hostType, new Intent(context, hostType).putExtra("category", dateNight)).setup().get();
        Fragment list = ((FragmentActivity) host).getSupportFragmentManager().findFragmentById(R.id.fragment_container_layout);
        ((MyBookFragmentHeaderBar) ReflectionHelpers.getField(list, "m_listHeaderBar")).getAddButton().performClick();
        addLuigis(host, MyBookAddActivity.class, R.id.toolbar_what, R.id.add_list);
        waitFor(() -> { try { return businessesIn(dateNight.code).toString().contains("Luigi's Pizzeria"); } catch (Exception e) { return false; } });
    }
}
