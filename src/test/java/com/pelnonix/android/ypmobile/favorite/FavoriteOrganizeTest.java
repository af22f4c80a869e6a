/*
 * Drives FavoriteOrganizeTasks against the server started by MyBookServerRule, with the test
 * itself acting as both the progress listener and the activity that the tasks report to.
 * requestCategories fills the session's organize list in the background. sendCategories posts the
 * chosen collections and ends in toastAndFinish. The test waits on each step with await and then
 * checks the totals through the collection get tasks. Each test signs in before any My Book task
 * runs.
 */
package com.pelnonix.android.ypmobile.favorite;

import static com.pelnonix.android.ypmobile.favorite.MyBookServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.task.favorite.FavoriteBusinessesGetTask;
import com.pelnonix.android.ypmobile.task.favorite.FavoriteCollectionGetTask;
import com.pelnonix.android.ypmobile.task.favorite.FavoriteCollectionsAddTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Moving a saved business between collections and removing it, through the organise sheet's tasks. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteOrganizeTest implements FavoriteOrganizeTasks.OnShowProgressListener,
        FavoriteOrganizeTasks.ActivityInterface {
    @Rule public MyBookServerRule server = new MyBookServerRule();

    /**
     * Only toastAndFinish sets this, so a non-null value is the signal that sendCategories has
     * finished, and the awaits poll on it.
     */
    private CharSequence toast;

    @Override public void showProgressBar(boolean show) {}

    @Override public void toastAndFinish(CharSequence toastText, Intent intent, int resultCode) {
        toast = toastText;
    }

    @Override public void startMyBookActivity(Intent intent, int resultCode) {}

    /**
     * Returns the collection's total_count from the server, and optInt gives 0 when that field is
     * absent.
     */
    private int count(String collection) throws Exception {
        FavoriteCollectionGetTask task = new FavoriteCollectionGetTask(server.context);
        task.setCollection(collection);
        return task.execute().optInt("total_count");
    }

    @Test
    public void aBusinessMovesIntoExactlyTheChosenCollections() throws Exception {
        server.signIn();
        FavoriteCollectionsAddTask make = new FavoriteCollectionsAddTask(server.context);
        make.setName("Pizza");
        String pizza = FavoriteCategory.parse(make.execute().getJSONObject("collection")).code;
        Business business = server.save("460001");
        assertEquals(1, count("favorites"));

        FavoriteOrganizeTasks organize = new FavoriteOrganizeTasks(server.context, this, this);
        // Cleared first so the await below can tell the fresh answer apart from any list already
        // held in the session.
        Data.myBookSession().setOrganize(null);
        organize.requestCategories();
        await(() -> Data.myBookSession().getOrganize() != null);
        List<String> codes = new ArrayList<>();
        FavoriteCategory chosen = null;
        for (FavoriteCategory c : Data.myBookSession().getOrganize()) {
            codes.add(c.code);
            if (c.code.equals(pizza)) chosen = c;
        }
        // Exactly two collections are expected: the default "favorites" and the one made above.
        // Comparing them as sets ignores their order.
        assertEquals(2, codes.size());
        assertEquals(Set.of("favorites", pizza), Set.copyOf(codes));

        // Choosing only Pizza moves the business there, so afterwards Pizza counts 1, favorites
        // counts 0, and the toast names the collection in quotes.
        organize.sendCategories(new FavoriteCategory[] {chosen}, business, 0);
        await(() -> toast != null);
        assertEquals(1, count(pizza));
        assertEquals(0, count("favorites"));
        assertTrue(toast.toString().contains("\"Pizza\""));
    }

    @Test
    public void noCollectionChosenRemovesTheBusinessFromFavourites() throws Exception {
        server.signIn();
        Business business = server.save("460002");
        // An empty selection removes the business from favourites instead of moving it.
        new FavoriteOrganizeTasks(server.context, this, this).sendCategories(new FavoriteCategory[0], business, 0);
        await(() -> toast != null);
        assertEquals(business.name + " is now removed from Favorites.", toast.toString());
        assertEquals(0, new FavoriteBusinessesGetTask(server.context).execute().optInt("total_count"));
    }
}
