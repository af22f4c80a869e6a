/*
 * Covers instant star ratings: how they are stored locally, sent to the server, retried, cleared
 * and listed. rate and tapStars open InstantRatingsActivity with one listing and step its stars as
 * a key press would. Each check then looks in two places: storedRating queries the ratings content
 * provider, and serverRatings asks the StubServer what it holds for this install's visitor id.
 * Other tests write straight into the provider to check how the screen orders ratings and which
 * rows the provider refuses.
 */
package com.pelnonix.android.ypmobile.reviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.InstantRatingsActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPMHost;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.instant_rating.InstantRating;
import com.pelnonix.android.ypmobile.instant_rating.InstantRatingBar;
import com.pelnonix.android.ypmobile.view.RatingBarView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/** Rating businesses at once: the stars kept in the local ratings provider and sent to the server. */
@RunWith(RobolectricTestRunner.class)
public class InstantRatingTest extends PhotosAndTrackingTestBase {

    @Before
    public void startHost() throws Exception {
        // The ratings go out through the gen-1 Syndication, to the host its resources name
        // (HTTPS_HOST, port 8080), with the visitor and request ids of the gen-1 host.
        StubServer.start(8080);
        // The trailing slash matters because request paths are appended to this URL.
        Data.debugSettings().syndicationUrl().set(StubServer.url() + "/");
        // Building the host activity once sets up the gen-1 state the rating sender reads.
        Robolectric.buildActivity(YPMHost.class).setup();
    }

    /** A business record as the old screens hand it over. */
    private JSONObject record(String ypid) throws Exception {
        // 999999 is not a known business, so it gets a fixed name instead of a business lookup.
        return new JSONObject().put("id", ypid).put("name", ypid.equals("999999") ? "Gone" : business(ypid).name);
    }

    private InstantRatingsActivity open(Intent intent) {
        InstantRatingsActivity screen = Robolectric.buildActivity(InstantRatingsActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.instant_ratings_list);
        // Measuring and laying the list out at 1080 by 1920 makes it create its row views; without
        // this getChildAt returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return screen;
    }

    private static InstantRatingBar bar(InstantRatingsActivity screen, int row) {
        // row is a child index among the laid-out rows, which matches the adapter position only
        // while the list is unscrolled.
        return ((ListView) screen.findViewById(R.id.instant_ratings_list)).getChildAt(row).findViewById(R.id.instant_ratings_item_bar);
    }

    /** The ratings the server holds for this install, ypid -> stars. */
    public static JSONObject serverRatings() {
        // Asks the server for this install's ratings using the app's visitor id as vrid. It folds
        // the quick_ratings array into one object keyed by ypid, so [{"ypid":"460003","rating":4}]
        // becomes {"460003":4}.
        try (InputStream in = new URL(StubServer.url() + "/v2/quick_ratings?vrid=" + YPApplication.getApplication().getVisitorId()).openStream()) {
            JSONArray all = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("quick_ratings");
            JSONObject byId = new JSONObject();
            for (int i = 0; i < all.length(); i++) byId.put(all.getJSONObject(i).getString("ypid"), all.getJSONObject(i).getInt("rating"));
            return byId;
        } catch (Exception e) {
            // Checked exceptions are wrapped so the method can be called inside waitFor lambdas.
            throw new IllegalStateException(e);
        }
    }

    private int storedRating(String ypid) {
        try (Cursor c = context.getContentResolver().query(InstantRating.CONTENT_URI, new String[] {InstantRating.USER_RATING},
                InstantRating.LISTING_ID + "=?", new String[] {ypid}, null)) {
            // The stored rating is a double truncated to int. A missing row also gives 0, so 0
            // stands for both "cleared" and "never rated".
            return c.moveToFirst() ? (int) c.getDouble(0) : 0;
        }
    }

    /** Rates the business on the screen as the user does; returns it once the rating is stored. */
    private InstantRatingsActivity rate(String ypid, int stars) throws Exception {
        InstantRatingsActivity screen = tapStars(ypid, stars);
        // Waiting on both stores ensures the local write and the upload have both finished before
        // the test goes on.
        waitFor(() -> storedRating(ypid) == stars && serverRatings().optInt(ypid) == stars);
        return screen;
    }

    private InstantRatingsActivity tapStars(String ypid, int stars) throws Exception {
        Intent intent = new Intent(context, InstantRatingsActivity.class);
        // The listings extra is a JSON array string holding one record, so the business is always
        // row 0.
        intent.putExtra("listings", new JSONArray().put(record(ypid)).toString());
        InstantRatingsActivity screen = open(intent);
        RatingBar bar = bar(screen, 0).findViewById(R.id.instant_rating_bar_ratingbar);
        // Setting one star below and then pressing right lands on stars as a user change; for 4
        // stars it sets 3, and the key press raises it to 4. A plain setRating reports fromUser
        // false to the listener.
        bar.setRating(stars - 1);
        // A step to the right, as the user's touch moves the stars.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        return screen;
    }

    @Test
    public void aRatedBusinessIsKeptAndSentToTheServer() throws Exception {
        InstantRatingsActivity screen = rate("460003", 4);
        assertEquals("I like it", ((TextView) bar(screen, 0).findViewById(R.id.instant_rating_bar_leftlabel)).getText().toString());
    }

    @Test
    public void theBusinessPagesRatingBarRatesToo() throws Exception {
        // As the business page's reviews tab sets it up.
        RatingBarView view = new RatingBarView(context);
        // The record goes in the view's tag, as the reviews tab hands it over.
        view.setTag(record("460001"));
        view.setPageName("business_details");
        RatingBar stars = view.findViewById(R.id.ratingbar_stars);
        // 2 stars plus one key step gives the 3 stars awaited below.
        stars.setRating(2);
        stars.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        waitFor(() -> storedRating("460001") == 3 && serverRatings().optInt("460001") == 3);
    }

    @Test
    public void aRatingTheServerRefusesIsKeptToSendAgain() throws Exception {
        // tapStars rather than rate, because the server never accepts 999999 and rate's wait would
        // never end.
        tapStars("999999", 3);
        // The pending file holds an int count, then a UTF ypid and an int star count for each
        // entry; here the count is 1.
        File pending = new File(context.getFilesDir(), "ratings_cache");
        waitFor(pending::exists);
        try (DataInputStream in = new DataInputStream(new FileInputStream(pending))) {
            assertEquals(1, in.readInt());
            assertEquals("999999", in.readUTF());
            assertEquals(3, in.readInt());
        }
        assertEquals(3, storedRating("999999"));
        // The refused rating stays in the provider while the server has no entry for it.
        assertFalse(serverRatings().has("999999"));
    }

    @Test
    public void clearingTakesTheRatingBack() throws Exception {
        InstantRatingsActivity screen = rate("460003", 4);
        bar(screen, 0).findViewById(R.id.instant_rating_bar_clearbutton).performClick();
        // has() is used rather than optInt, since optInt also returns 0 for a missing ypid.
        waitFor(() -> storedRating("460003") == 0 && !serverRatings().has("460003"));
    }

    @Test
    public void withoutListingsTheScreenShowsTheUsersRatingsHighestFirst() throws Exception {
        // The 2-star row is inserted before the 5-star one, so seeing 5 first on screen shows the
        // screen sorts rather than keeping insertion order.
        for (String[] row : new String[][] {{"460001", "2"}, {"460002", "5"}}) {
            ContentValues values = new ContentValues();
            values.put(InstantRating.LISTING_ID, row[0]);
            values.put(InstantRating.BUSINESS_JSON, record(row[0]).toString());
            values.put(InstantRating.USER_RATING, Double.valueOf(row[1]));
            context.getContentResolver().insert(InstantRating.CONTENT_URI, values);
        }
        // With no listings extra, the screen lists the user's stored ratings.
        InstantRatingsActivity screen = open(new Intent(context, InstantRatingsActivity.class));

        assertEquals(5, bar(screen, 0).getRating(), 0);
        assertEquals("460002", bar(screen, 0).getListing());
        assertEquals(2, bar(screen, 1).getRating(), 0);
    }

    @Test
    public void theProviderRefusesARatingWithoutStarsAndASecondRowForAListing() throws Exception {
        ContentValues values = new ContentValues();
        values.put(InstantRating.LISTING_ID, "460001");
        values.put(InstantRating.BUSINESS_JSON, record("460001").toString());
        // A row without USER_RATING is refused with IllegalArgumentException before anything is
        // written.
        assertThrows(IllegalArgumentException.class, () -> context.getContentResolver().insert(InstantRating.CONTENT_URI, values));

        values.put(InstantRating.USER_RATING, 3.0);
        context.getContentResolver().insert(InstantRating.CONTENT_URI, values);
        // A second insert for the same LISTING_ID fails with SQLException, and the check below
        // shows the first row still holds 3.
        assertThrows(SQLException.class, () -> context.getContentResolver().insert(InstantRating.CONTENT_URI, values));
        assertEquals(3, storedRating("460001"));
    }
}
