/*
 * Starts the newer favourites activities through Robolectric against the server run by
 * MyBookServerRule, after signing in and saving businesses or coupons through its helpers. Each
 * screen loads on background tasks. The tests therefore wait with await, which idles the main
 * looper until its condition holds, before they read views. Some tests also confirm the outcome on
 * the server by running a get task directly after the UI acts.
 */
package com.pelnonix.android.ypmobile.favorite;

import static com.pelnonix.android.ypmobile.favorite.MyBookServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnonix.android.ypmobile.AddFavoriteCategoryActivity;
import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.intent.AddFavoriteCategoryIntent;
import com.pelnonix.android.ypmobile.intent.FavoriteAllBusinessIntent;
import com.pelnonix.android.ypmobile.task.favorite.FavoriteCollectionsGetTask;
import com.pelnonix.android.ypmobile.task.favorite.FavoriteCouponsGetTask;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The favourites screens of the current generation, started as the app starts them, on the stub server's data. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesScreensTest {
    @Rule public MyBookServerRule server = new MyBookServerRule();

    @Test
    public void favoritesShowTheRecentBusinessesAndTheCollections() throws Exception {
        server.signIn();
        server.save("460001");
        server.save("460002");
        // setup() carries the activity through create, start and resume, which begins the load.
        // Views are read only after the await below.
        FavoritesActivity screen = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        TextView count = screen.findViewById(R.id.favorite_businesses_count);
        LinearLayout collections = screen.findViewById(R.id.srp_collection_content);
        // Both conditions are awaited together, so none of the checks below runs on a half-filled
        // screen.
        await(() -> "Businesses (2)".contentEquals(count.getText()) && collections.getChildCount() > 0);
        TextView newest = screen.findViewById(R.id.mybook_recent_v_1).findViewById(R.id.favorite_business_name);
        // Calling save again fetches the business once more, just to read its name. 460002 was
        // saved last and is expected in the first recent slot.
        assertEquals(server.save("460002").name, newest.getText().toString());
        // With only two saved businesses, the third recent slot stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.mybook_recent_v_3).getVisibility());
        // The collections row: the all-favourites tile, the Favorites collection, the "+" tile.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.user_collection_stats_view).getVisibility());
        assertEquals(3, collections.getChildCount());
        // The first tile's label carries the total of both saved businesses.
        assertEquals("All Favorites (2)", ((TextView) collections.getChildAt(0).findViewById(R.id.category_favorite_griditem_label)).getText().toString());
    }

    @Test
    public void savedFavoritesShowTheirSectionInsteadOfTheEmptyState() throws Exception {
        server.signIn();
        server.save("460001");
        FavoritesActivity screen = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        // One saved business is enough for the data container to show and the zero state to hide.
        await(() -> screen.findViewById(R.id.favorites_data_container).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.zero_state_container).getVisibility());
    }

    @Test
    public void allFavoritesListEverySavedBusiness() throws Exception {
        server.signIn();
        server.save("460001");
        server.save("460002");
        server.save("460003");
        Activity screen = Robolectric.buildActivity(FavoriteAllBusinessActivity.class,
                new FavoriteAllBusinessIntent(server.context)).setup().get();
        RecyclerView list = screen.findViewById(R.id.mybook_business_recycler_view);
        // Waits for at least three, so the wait ends as soon as all three saved businesses are in
        // the adapter.
        await(() -> list.getAdapter().getItemCount() >= 3);
        OnScreen.bounds(list);
        // The second row, not only the first, has to be visible on screen.
        OnScreen.assertOnScreen(list.getChildAt(1));
        // The filter label shows the count of all three saved businesses.
        assertEquals("Businesses (3)", ((TextView) screen.findViewById(R.id.mybook_filters)).getText().toString());
    }

    @Test
    public void allCouponsListTheSavedCoupons() throws Exception {
        server.signIn();
        // Before any coupon is saved, this text view holds the screen's empty message. It must be
        // visible and must not be blank.
        TextView none = Robolectric.buildActivity(FavoriteAllCouponsActivity.class).setup().get().findViewById(R.id.relatoveLayoutContentBody);
        await(() -> none.getVisibility() == View.VISIBLE);
        OnScreen.assertOnScreen(none);
        assertTrue(none.getText().length() > 0);
        // The coupon is saved only after the empty check. A new activity instance is then built so
        // its load includes the coupon.
        server.saveCoupon("460001", "c460001a");
        Activity screen = Robolectric.buildActivity(FavoriteAllCouponsActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.coupon_recycler_view);
        await(() -> list.getAdapter().getItemCount() == 1);
        OnScreen.bounds(list);
        OnScreen.assertOnScreen(list.getChildAt(0));
        // Once the row is shown, the progress view must no longer be visible.
        assertFalse(OnScreen.shows(screen.findViewById(R.id.book_progress_view)));
        // The row's swiped-open Delete removes the coupon from the user's My Book.
        list.getChildAt(0).findViewById(R.id.favorites_business_button_delete).performClick();
        // Deleting the only coupon brings the empty message back.
        await(() -> none.getVisibility() == View.VISIBLE);
        // The server is polled as well. Any exception counts as not yet done, so a failed request
        // keeps the wait going instead of ending the test.
        await(() -> { try { return new FavoriteCouponsGetTask(server.context).execute().getJSONArray("coupons").length() == 0; } catch (Exception e) { return false; } });
    }

    @Test
    public void aNewCollectionIsSavedAndHandedBack() throws Exception {
        server.signIn();
        Activity screen = Robolectric.buildActivity(AddFavoriteCategoryActivity.class,
                new AddFavoriteCategoryIntent(server.context)).setup().get();
        ((EditText) screen.findViewById(R.id.mybook_add_name)).setText("  Date night ");
        // Triggers the save the way the toolbar's primary action would.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_primary));
        // Waits until the activity finishes, then reads the result it set.
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The new collection comes back in the result intent under "category".
        FavoriteCategory made = shadowOf(screen).getResultIntent().getParcelableExtra("category");
        assertEquals("Date night", made.name);
        JSONArray all = new FavoriteCollectionsGetTask(server.context).execute().getJSONArray("collections");
        // Confirms the collection also exists on the server by finding its quoted name in the
        // collections JSON.
        assertTrue(all.toString().contains("\"Date night\""));
    }
}
