/*
 * Starts the older My Book, history and onboarding activities against the server run by
 * MyBookServerRule and checks what they show or save. Tests seed data through the rule's helpers
 * or My Book tasks, then build the screen with Robolectric. They poll with await until the
 * background load shows up in the views. Private helpers open the landing screen, read state back
 * from the server, and inspect a ListView's adapter. collectionsSignedOutShowTheError is the only
 * test that skips signIn.
 */
package com.pelnonix.android.ypmobile.favorite;

import static com.pelnonix.android.ypmobile.favorite.MyBookServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.pelnonix.android.ypmobile.MyBookBusinessesActivity;
import com.pelnonix.android.ypmobile.MyBookCategoryActivity;
import com.pelnonix.android.ypmobile.MyBookCouponsActivity;
import com.pelnonix.android.ypmobile.MyBookLandingActivity;
import com.pelnonix.android.ypmobile.MyHistoryActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.intent.MyBookCategoryIntent;
import com.pelnonix.android.ypmobile.intent.MyBookCouponsIntent;
import com.pelnonix.android.ypmobile.intent.MyBookLandingIntent;
import com.pelnonix.android.ypmobile.intent.MyBookOnboardingIntent;
import com.pelnonix.android.ypmobile.mystuff.mybook.MyBookAllBusinessActivity;
import com.pelnonix.android.ypmobile.mystuff.mybook.MyBookOnboardingActivity;
import com.pelnonix.android.ypmobile.mybook.MyBookCollectionsFragment;
import com.pelnonix.android.ypmobile.mybook.MyBooksFragmentActivity;
import com.pelnonix.android.ypmobile.search.SearchServerRule;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCollectionGetTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCollectionsAddTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookPreferencesGetTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookPreferencesSetTask;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older My Book and history screens (YPMenuActivity's generation), started by their intents, on the stub server's data. */
@RunWith(RobolectricTestRunner.class)
public class OlderMyBookScreensTest {
    @Rule public MyBookServerRule server = new MyBookServerRule();

    /**
     * Returns once the spinner is hidden, so callers find the landing screen past its loading
     * state.
     */
    private Activity landing() throws InterruptedException {
        Activity screen = Robolectric.buildActivity(MyBookLandingActivity.class, new MyBookLandingIntent(server.context)).setup().get();
        View spinner = screen.findViewById(R.id.mybook_landing_spinner);
        await(() -> spinner.getVisibility() == View.GONE);
        return screen;
    }

    /**
     * Reads the interests saved on the server and returns the first one's code, or "" when none
     * are saved. When several are saved, only the first is seen.
     */
    private String savedInterests() throws Exception {
        MyBookPreferencesGetTask task = new MyBookPreferencesGetTask(server.context);
        task.setTypeInterests();
        JSONArray interests = task.execute().getJSONArray("interests");
        return interests.length() == 0 ? "" : interests.getJSONObject(0).getString("code");
    }

    @Test
    public void landingSavesTheCheckedInterestAndOpensTheCollections() throws Exception {
        server.signIn();
        Activity screen = landing();
        ((CheckBox) screen.findViewById(R.id.mybook_interest_pets)).setChecked(true);
        screen.findViewById(R.id.mybook_landing_done).performClick();
        // The started activity is read right after the click, so the start is expected at once.
        // The save, by contrast, is awaited.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MyBookCategoryActivity.class.getName(), next.getComponent().getClassName());
        // Exceptions count as not yet saved, so the poll keeps going.
        await(() -> { try { return "pets".equals(savedInterests()); } catch (Exception e) { return false; } });

        // A fresh landing screen shows the saved interest ticked again.
        CheckBox pets = landing().findViewById(R.id.mybook_interest_pets);
        assertEquals(true, pets.isChecked());
    }

    @Test
    public void landingTicksTheKnownInterestsBesideAnUnlistedOne() throws Exception {
        server.signIn();
        MyBookPreferencesSetTask task = new MyBookPreferencesSetTask(server.context);
        // The test name treats "foodie" as an interest with no box on the screen. Pets must still
        // be ticked beside it.
        task.setInterests(new String[] {"foodie", "pets"});
        task.execute();
        CheckBox pets = landing().findViewById(R.id.mybook_interest_pets);
        assertTrue(pets.isChecked());
    }

    @Test
    public void landingWithNothingCheckedStaysOpen() throws Exception {
        server.signIn();
        Activity screen = landing();
        // With no box checked, done neither finishes the screen nor starts another one.
        screen.findViewById(R.id.mybook_landing_done).performClick();
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void collectionsListTheUsersCollections() throws Exception {
        server.signIn();
        server.save("460001");
        Activity screen = Robolectric.buildActivity(MyBookCategoryActivity.class, new MyBookCategoryIntent(server.context)).setup().get();
        ListView list = screen.findViewById(R.id.mybook_category_list);
        // Waits for the adapter to hold more than two entries after one business has been saved.
        await(() -> list.getAdapter().getCount() > 2);
        assertEquals(View.GONE, screen.findViewById(R.id.mybook_category_error).getVisibility());
    }

    @Test
    public void collectionsSignedOutShowTheError() throws Exception {
        // There is no signIn here, so the session has no user and the screen is expected to show
        // its error view.
        Activity screen = Robolectric.buildActivity(MyBookCategoryActivity.class, new MyBookCategoryIntent(server.context)).setup().get();
        View error = screen.findViewById(R.id.mybook_category_error);
        await(() -> error.getVisibility() == View.VISIBLE);
    }

    @Test
    public void allListingsListEverySavedBusiness() throws Exception {
        server.signIn();
        server.save("460001");
        server.save("460002");
        Activity screen = Robolectric.buildActivity(MyBookBusinessesActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.mybook_businesses_list);
        await(() -> {
            int businesses = 0;
            // Counts only Business items, so headers or other entries in the adapter do not affect
            // the total of two.
            for (int i = 0; i < list.getAdapter().getCount(); i++) if (list.getAdapter().getItem(i) instanceof Business) businesses++;
            return businesses == 2;
        });
    }

    @Test
    public void couponsListTheSavedCoupons() throws Exception {
        server.signIn();
        server.saveCoupon("460001", "c460001a");
        Activity screen = Robolectric.buildActivity(MyBookCouponsActivity.class, new MyBookCouponsIntent(server.context)).setup().get();
        ListView list = screen.findViewById(R.id.mybook_coupons_list);
        // Header and footer views are subtracted so only coupon rows are counted. That gives one
        // for the single saved coupon.
        await(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
    }

    @Test
    public void historyListsTheViewedBusinesses() throws Exception {
        User user = server.signIn();
        // The rule's view helper opens each business page with the user's token. Two views are
        // expected to appear as two history rows.
        server.view(user, "460001");
        server.view(user, "460002");
        Activity screen = Robolectric.buildActivity(MyHistoryActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.myhistory_list);
        await(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void withNoViewedBusinessesHistoryOpensOnTheSearchesTab() throws Exception {
        server.signIn();
        Activity screen = Robolectric.buildActivity(MyHistoryActivity.class).setup().get();
        RadioGroup tabs = screen.findViewById(R.id.myhistory_tabs);
        // With no viewed businesses, the screen is expected to switch to the searches tab. The
        // list then holds nothing beyond headers and footers.
        await(() -> tabs.getCheckedRadioButtonId() == R.id.myhistory_tab_search);
        ListView list = screen.findViewById(R.id.myhistory_list);
        assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
    }

    /**
     * Fetches one collection by code and parses it, so tests can pass it in an intent or compare
     * its scope.
     */
    private FavoriteCategory collection(String code) throws Exception {
        MyBookCollectionGetTask task = new MyBookCollectionGetTask(server.context);
        task.setCollection(code);
        return FavoriteCategory.parse(task.execute().getJSONObject("collection"));
    }

    /**
     * Builds each row's view with getView and joins what SearchServerRule.texts returns for it,
     * one row per line, so tests can search the result by name.
     */
    private static String rows(ListView list) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) all.append(SearchServerRule.texts(list.getAdapter().getView(i, null, list))).append('\n');
        return all.toString();
    }

    /**
     * Counts the adapter items that are Business instances.
     */
    private static int businesses(ListView list) {
        int n = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (list.getAdapter().getItem(i) instanceof Business) n++;
        return n;
    }

    /** mybook/MyBookBusinessesActivity, as a collection row starts it: that collection's businesses listed. */
    @Test
    public void collectionScreenListsTheCollectionsBusinesses() throws Exception {
        server.signIn();
        server.save("460001");
        server.save("460002");
        // The fully qualified name selects the mybook package's MyBookBusinessesActivity, not the
        // imported class with the same simple name.
        Class<? extends Activity> type = com.pelnonix.android.ypmobile.mybook.MyBookBusinessesActivity.class;
        // The screen receives the parsed collection under "category" together with the
        // hasMyBookParent flag.
        Intent intent = new Intent(server.context, type).putExtra("category", collection("favorites")).putExtra("hasMyBookParent", true);
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        ListView list = ((com.pelnonix.android.ypmobile.view.MapListView) screen.findViewById(R.id.map_list_view)).getList();
        // The adapter may not be set yet when the wait starts, which is why it is checked for null
        // before counting.
        await(() -> list.getAdapter() != null && businesses(list) == 2);
    }

    /** mybook/MyBookEditDefaultCategoryActivity: the share toggle makes the collection public on the server and in the result. */
    @Test
    public void editDefaultCollectionSharesItFromTheToggle() throws Exception {
        server.signIn();
        // The share prompt setting is turned off before the screen opens, so the toggle below is
        // exercised without it.
        Data.appSettings().myBookSharePrompt().set(false);
        Class<? extends Activity> type = com.pelnonix.android.ypmobile.mybook.MyBookEditDefaultCategoryActivity.class;
        Activity screen = Robolectric.buildActivity(type, new Intent(server.context, type).putExtra("category", collection("favorites"))).setup().get();
        ((CompoundButton) screen.findViewById(R.id.share_toggle)).setChecked(true);
        // The scope is checked on the server first, and then the result intent is awaited, since
        // both must show PUBLIC.
        await(() -> { try { return "PUBLIC".equals(collection("favorites").scope); } catch (Exception e) { return false; } });
        await(() -> shadowOf(screen).getResultIntent().getParcelableExtra("category") != null);
        FavoriteCategory result = shadowOf(screen).getResultIntent().getParcelableExtra("category");
        assertEquals("PUBLIC", result.scope);
    }

    /** Onboarding, as the menu's My Book item starts it before it was seen: Get started opens the questions, Close My Book. */
    @Test
    public void onboardingGetStartedShowsTheQuestionsAndCloseOpensMyBook() throws Exception {
        server.signIn();
        // Get started must hide the intro and show the questions. Close is tested on a second,
        // fresh instance below.
        Activity start = Robolectric.buildActivity(MyBookOnboardingActivity.class, new MyBookOnboardingIntent(server.context)).setup().get();
        start.findViewById(R.id.get_started_button).performClick();
        View questions = start.findViewById(R.id.explanation_view);
        await(() -> questions.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, start.findViewById(R.id.intro_view).getVisibility());

        Activity close = Robolectric.buildActivity(MyBookOnboardingActivity.class, new MyBookOnboardingIntent(server.context)).setup().get();
        close.findViewById(R.id.close_button).performClick();
        assertEquals(MyBookAllBusinessActivity.class.getName(), shadowOf(close).getNextStartedActivity().getComponent().getClassName());
        assertTrue(close.isFinishing());
        // Closing also records in app settings that the onboarding has been seen.
        assertEquals(true, Data.appSettings().myBookOnboardingSeen().get());
    }

    /** mybook/MyBooksFragmentActivity, started as Android would: its Collections tab lists the user's collections and counts them. */
    @Test
    public void myBookTabsListTheUsersCollections() throws Exception {
        server.signIn();
        // A second collection is added on the server before the screen opens, so the tab must list
        // it beside the default Favorites.
        MyBookCollectionsAddTask add = new MyBookCollectionsAddTask(server.context);
        add.setName("Date night");
        add.execute();
        Intent intent = new Intent(server.context, MyBooksFragmentActivity.class);
        FragmentActivity screen = Robolectric.buildActivity(MyBooksFragmentActivity.class, intent).setup().get();
        Fragment tab = null;
        // The tab is found by type among the manager's fragments. If several match, the last one
        // wins.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) if (f instanceof MyBookCollectionsFragment) tab = f;
        ListView list = tab.getView().findViewById(R.id.listview);
        // Waits on the texts of the built rows rather than on the adapter count, so the check
        // reads what the rows would display.
        await(() -> rows(list).contains("Date night"));
        assertTrue(rows(list).contains("Favorites"));
    }
}
