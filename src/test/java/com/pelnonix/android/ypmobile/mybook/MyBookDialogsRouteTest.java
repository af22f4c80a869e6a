/*
 * Drives the older My Book screens to the confirmation questions they raise. Each question is
 * answered with OK through the base class's answer helper, and the outcome is checked on the
 * server by polling with waitFor. Setup data (saved coupons, businesses and collections) is
 * written straight through the My Book tasks as the signed-in test user, so each screen opens on
 * known content. The coupon tests start from the tabs screen's coupons page, the sharing test from
 * a collection's edit screen, and the last test from the all-businesses screen's category sheet.
 */
package com.pelnonix.android.ypmobile.mybook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.intent.MyBookAllBusinessIntent;
import com.pelnonix.android.ypmobile.intent.MyBookTabsIntent;
import com.pelnonix.android.ypmobile.mystuff.mybook.MyBookAllBusinessActivity;
import com.pelnonix.android.ypmobile.mystuff.mybook.MyBookCustomizeActivity;
import com.pelnonix.android.ypmobile.reviews.PhotosAndTrackingTestBase;
import com.pelnonix.android.ypmobile.search.SearchServerRule;
import com.pelnonix.android.ypmobile.task.mybook.MyBookBusinessesAddTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCollectionsAddTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCollectionsGetTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCouponsAddTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCouponsGetTask;
import com.pelnonix.android.ypmobile.view.MyBookFragmentHeaderBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The older My Book screens' questions, each brought up as its screen brings it up, and what OK does. */
@RunWith(RobolectricTestRunner.class)
public class MyBookDialogsRouteTest extends PhotosAndTrackingTestBase {

    @After
    public void forgetLocation() {
        Data.appSession().setLocation(null);
    }

    private String savedCoupons() {
        try {
            // The reply is turned into JSON text for substring checks on a coupon id. Checked
            // exceptions are rethrown unchecked, so the call fits inside a waitFor lambda without
            // a try block.
            return new MyBookCouponsGetTask(context).execute().toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ann's Favorites collection, the first one the server lists. */
    private FavoriteCategory favorites() throws Exception {
        // Index 0 of the parsed collections is taken, so an empty collections array would throw
        // ArrayIndexOutOfBoundsException.
        return FavoriteCategory.parseArray(new MyBookCollectionsGetTask(context).execute().getJSONArray("collections"))[0];
    }

    /** My Book as the menu opens it, on its Coupons tab. */
    private MyBookCouponsFragment couponsTab(FragmentActivity host) {
        ((ViewPager) host.findViewById(R.id.vp_mybook_pager)).setCurrentItem(4);
        // Idling the main looper after moving the pager to page 4 lets the pager create that
        // page's fragment before the fragment list is searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyBookCouponsFragment) return (MyBookCouponsFragment) f;
        }
        // If no coupons fragment was created, the test fails here with a clear message instead of
        // a later null.
        throw new AssertionError("no coupons tab");
    }

    /** Coupons tab, Add a Coupon: the coupon searched for and picked is saved once the question is answered OK. */
    @Test
    public void aCouponPickedOnTheAddScreenIsSavedOnceAnsweredOk() throws Exception {
        signInAnn();
        Data.appSession().setLocation(SearchServerRule.pasadena());
        FragmentActivity host = Robolectric.buildActivity(MyBookTabsActivity.class, new MyBookTabsIntent(context)).setup().get();
        MyBookCouponsFragment tab = couponsTab(host);
        ((MyBookFragmentHeaderBar) ReflectionHelpers.getField(tab, "m_listHeaderBar")).findViewById(R.id.mybook_button_add).performClick();
        // The header add button starts the add screen for result; the same intent is reused for
        // receiveResult below.
        Intent addIntent = shadowOf(host).getNextStartedActivityForResult().intent;
        Activity add = Robolectric.buildActivity(com.pelnonix.android.ypmobile.mystuff.mybook.MyBookAddActivity.class, addIntent).setup().get();

        EditText box = add.findViewById(R.id.search_textbox);
        box.setText("pizza");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = add.findViewById(R.id.syndicationSearchResultsListView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && list.getAdapter().getView(0, null, list).getTag() instanceof Integer);
        View row = list.getAdapter().getView(0, null, list);
        // The first row's second text line holds the coupon's offer.
        assertEquals("$5 off any large pizza", ((TextView) row.findViewById(R.id.textLine2)).getText().toString());
        list.getOnItemClickListener().onItemClick(list, row, 0, 0);
        answer(add, PhotosAndTrackingTestBase::ok);
        waitFor(add::isFinishing);

        // After the add screen's result reaches the host, the server must hold coupon c460001a and
        // the tab must count one entry.
        shadowOf(host).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        waitFor(() -> savedCoupons().contains("c460001a"));
        waitFor(() -> tab.getCount() == 1);
    }

    /** Coupons tab, a saved coupon's delete button: OK takes it out of My Book. */
    @Test
    public void aSavedCouponIsDeletedOnceAnsweredOk() throws Exception {
        signInAnn();
        // The coupon is saved through the task before the tabs screen opens, so the tab loads
        // exactly one entry.
        MyBookCouponsAddTask save = new MyBookCouponsAddTask(context);
        save.setYpid("460001");
        save.setCouponId("c460001a");
        save.execute();
        FragmentActivity host = Robolectric.buildActivity(MyBookTabsActivity.class, new MyBookTabsIntent(context)).setup().get();
        MyBookCouponsFragment tab = couponsTab(host);
        waitFor(() -> tab.getCount() == 1);
        ListView list = tab.getView().findViewById(R.id.list);

        // The fragment itself builds row views through getView(position, ...), so the delete
        // button is taken from row 0 built that way.
        tab.getView(0, null, list).findViewById(R.id.button_delete).performClick();
        // The question is answered on the tabs activity, which hosts the coupons fragment.
        answer(host, PhotosAndTrackingTestBase::ok);
        waitFor(() -> !savedCoupons().contains("c460001a"));
        waitFor(() -> tab.getCount() == 0);
    }

    /** A saved-to collection's edit, then share as a link: OK makes the collection public. */
    @Test
    public void sharingACollectionMakesItPublicOnceAnsweredOk() throws Exception {
        signInAnn();
        // No collection is set for this save; the last test's "Favorites (1)" row shows such a
        // business landing in Favorites.
        MyBookBusinessesAddTask save = new MyBookBusinessesAddTask(context);
        save.setYpid("460001");
        save.execute();
        Class<? extends Activity> hostType = com.pelnonix.android.ypmobile.mystuff.mybook.MyBookBusinessesActivity.class;
        Activity host = Robolectric.buildActivity(hostType, new Intent(context, hostType).putExtra("category", favorites())).setup().get();
        // Edit is a toolbar menu item; clicking it starts the customize screen for result.
        shadowOf(host).clickMenuItem(R.id.fragment_bpp_details_toolbar_edit_button);
        Intent edit = shadowOf(host).getNextStartedActivityForResult().intent;
        MyBookCustomizeActivity customize = Robolectric.buildActivity(MyBookCustomizeActivity.class, edit).setup().get();

        // Share as link raises the question. After OK, favorites() is fetched again until its
        // scope reads "PUBLIC".
        customize.findViewById(R.id.button_share_link).performClick();
        answer(customize, PhotosAndTrackingTestBase::ok);
        waitFor(() -> { try { return "PUBLIC".equals(favorites().scope); } catch (Exception e) { return false; } });
    }

    /** All saved businesses, the category filter: the collection picked in the sheet is what the list shows. */
    @Test
    public void theCollectionPickedInTheSheetIsListed() throws Exception {
        signInAnn();
        MyBookCollectionsAddTask make = new MyBookCollectionsAddTask(context);
        make.setName("Date night");
        // The new collection's code is kept so that one business can be saved into it.
        String dateNight = FavoriteCategory.parse(make.execute().getJSONObject("collection")).code;
        for (String ypid : new String[] {"460001", "460002"}) {
            MyBookBusinessesAddTask save = new MyBookBusinessesAddTask(context);
            save.setYpid(ypid);
            // Only 460002 goes to the new collection, and 460001 to the default one, which gives
            // each collection one business.
            if (ypid.equals("460002")) save.setCollection(dateNight);
            save.execute();
        }
        MyBookAllBusinessActivity all = Robolectric.buildActivity(MyBookAllBusinessActivity.class, new MyBookAllBusinessIntent(context)).setup().get();
        RecyclerView list = all.findViewById(R.id.user_mybook_list);
        // Both saved businesses must be listed before the category filter is used.
        waitFor(() -> list.getAdapter().getItemCount() >= 2);

        all.findViewById(R.id.current_category).performClick();
        // Idling lets the category sheet fragment be added before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) all.getSupportFragmentManager().findFragmentByTag("category_fragment");
        RecyclerView categories = sheet.getDialog().findViewById(R.id.mybook_categories_list);
        java.util.List<String> rows = SearchServerRule.rows(categories);
        // Each row reads "name (count)"; with one business in each collection the expected list is
        // Favorites then Date night.
        assertEquals("[Favorites (1), Date night (1)]", rows.toString());
        // The label's index in rows() is used as the child index in the sheet's list.
        categories.getChildAt(rows.indexOf("Date night (1)")).performClick();
        // After the pick, the list must show only the business saved into the chosen collection
        // and not the other one.
        waitFor(() -> SearchServerRule.rows(list).toString().contains("Taqueria El Sol")
                && !SearchServerRule.rows(list).toString().contains("Luigi's Pizzeria"));
    }
}
