/*
 * Exercises the app's HTTP tasks against a local stub server that setUp starts before each test
 * and tearDown stops after it. setUp gives Data the Robolectric application, stores a generated
 * unique app id, and points the debug syndication and login URLs at the server, so every task
 * built afterwards sends its requests there. signIn posts a password-grant form to the login
 * server and parses the token. signedIn feeds that token to the profile call and stores the
 * resulting user in the app session, which the favorite, review and price tests call first. search
 * sends a syndication search built from name/value pairs and returns business names in response
 * order.
 */
package com.pelnonix.android.ypmobile.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.pelnonix.android.task.HttpTask;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.ypmobile.data.AccessToken;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessNote;
import com.pelnonix.android.ypmobile.data.BusinessSearchResult;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException;
import com.pelnonix.android.ypmobile.task.favorite.FavoriteBusinessesGetTask;
import com.pelnonix.android.ypmobile.task.favorite.FavoriteCollectionGetTask;
import com.pelnonix.android.ypmobile.task.favorite.FavoriteCollectionsAddTask;
import com.pelnonix.android.ypmobile.task.favorite.FavoriteNotesAddTask;
import com.pelnonix.android.ypmobile.task.favorite.FavoriteNotesGetTask;
import com.pelnonix.android.ypmobile.util.LoginUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.StubServer;

/** The app's tasks against the stand-in servers, pointed at them through DebugSettings. */
@RunWith(RobolectricTestRunner.class)
public class StubServerTasksTest {
    /**
     * The Robolectric application, handed to Data and to every task constructor.
     */
    private Context context;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // The settings read and written below all go through Data, so its context is set first.
        Data.setContext(context);
        Data.appSettings().uniqueAppId().set(AppUtil.generateUniqueAppId(context));
        // The URL is built from what StubServer.start returns, so the tasks reach whichever port
        // this run's server listens on.
        String base = "http://localhost:" + StubServer.start(0);
        // Both bases end in '/', while the paths used below, such as oauth/access_token and
        // v2/consumer/search, carry no leading slash.
        Data.debugSettings().syndicationUrl().set(base + "/");
        Data.debugSettings().loginUrl().set(base + "/login/");
    }

    @After
    public void tearDown() {
        // Paired with the start in setUp, so each test talks to a server started for it.
        StubServer.stop();
    }

    /** The request UserFromEmailAndPasswordTask sends to the sign-in server. */
    private AccessToken signIn(String email, String password) throws Exception {
        // The login URL comes from the debug settings that setUp pointed at the stub server.
        HttpTask task = new HttpTask(Data.debugSettings().loginUrl().get(), "oauth/access_token");
        Map<String, String> params = new HashMap<>();
        params.put("client_id", Data.debugSettings().loginClientId().get());
        params.put("client_secret", Data.debugSettings().loginClientSecret().get());
        params.put("grant_type", "password");
        params.put("username", email);
        params.put("password", password);
        // The body is the URI-encoded form as bytes in the platform default charset, matching the
        // form Content-Type set on the next line.
        task.setData(LoginUtil.uriEncodeParams(params).getBytes());
        task.setHeader("Content-Type", "application/x-www-form-urlencoded");
        // execute returns the raw response body; an error status comes out as
        // HttpTaskResponseException, which the wrong-password test relies on.
        return AccessToken.Companion.parseJSON(new JSONObject(new String(task.execute())));
    }

    private User signedIn() throws Exception {
        AccessToken token = signIn("ann.lee@example.com", "sunny-day-1");
        UserProfileTask profile = new UserProfileTask(context);
        // The profile call is authorized with the token from signIn, and User.create pairs the
        // token with the profile it returns.
        profile.setAccessToken(token);
        User user = User.create(token, profile.execute());
        // The favorite and review tasks in later tests run after this call and read the user from
        // the session.
        Data.appSession().setUser(user);
        return user;
    }

    @Test
    public void signInGivesATokenTheProfileCallAccepts() throws Exception {
        User user = signedIn();
        assertEquals("7001", user.profile.userId);
        assertEquals("Ann", user.profile.firstName);
    }

    @Test
    public void aWrongPasswordIsA400WithTheReasonTheSignInScreenReads() throws Exception {
        try {
            signIn("ann.lee@example.com", "nope");
            // fail() throws an AssertionError, which this catch does not take, so a sign-in that
            // succeeds fails the test.
            fail();
        } catch (HttpTaskResponseException e) {
            assertEquals(400, e.getStatusCode());
            // getError() holds the response body as JSON text, and error_reason is read out of it.
            assertEquals("not_authenticated", new JSONObject(e.getError()).getString("error_reason"));
        }
    }

    @Test
    public void nearbyBusinessesComeNearestFirst() throws Exception {
        NearByBusinessesTask task = new NearByBusinessesTask(context);
        task.setLocation(41.8857, -87.6270);
        // businesses[0] is the first entry in response order, which the test expects to be the
        // nearest to the given point.
        Business nearest = task.execute().businesses[0];
        assertEquals("Windy City Pizza", nearest.name);
        assertEquals("460016", nearest.impression.ypId);
    }

    /** A search as BusinessSearchTask sends it: name/value pairs, f[] as its filter array. */
    private List<String> search(String... params) throws Exception {
        SyndicationTask task = new SyndicationTask(context);
        task.setPath("v2/consumer/search");
        // params must have an even length, since each name at i reads its value at i + 1; for
        // example {"q","pizza","f[]","coupon_flag:Y"} sets q to "pizza" and f[] to the one-element
        // array {"coupon_flag:Y"}.
        for (int i = 0; i < params.length; i += 2) {
            task.setParam(params[i], params[i].equals("f[]") ? new String[] {params[i + 1]} : params[i + 1]);
        }
        Business[] found = BusinessSearchResult.parse(task.execute()).businesses;
        List<String> names = new ArrayList<>();
        // A result with no businesses array counts as no matches, so the empty-search test sees an
        // empty list rather than a NullPointerException.
        for (Business b : found == null ? new Business[0] : found) names.add(b.name);
        return names;
    }

    @Test
    public void searchFiltersByTermPlaceAndDealsSortsAndPages() throws Exception {
        assertEquals(List.of("Windy City Pizza", "Evanston Pizza Kitchen"), search("q", "pizza", "g", "Chicago, IL", "sort", "distance"));
        // The same pizza term with a postal-code place and the f[] coupon filter is expected to
        // leave one business.
        assertEquals(List.of("Windy City Pizza"), search("q", "pizza", "g", "60601", "f[]", "coupon_flag:Y"));
        assertEquals(List.of("Taqueria El Sol", "Trattoria Roma"),
                search("q", "restaurants", "lat", "34.05", "lon", "-118.25", "sort", "distance", "h", "2", "o", "2"));
    }

    @Test
    public void aSearchThatMatchesNothingHasNoBusinesses() throws Exception {
        assertTrue(search("q", "zebra", "g", "Chicago, IL").isEmpty());
    }

    @Test
    public void aSearchInAnUnknownPlaceIsA400() throws Exception {
        try {
            // A place the server cannot resolve is an error status, unlike the unmatched term in
            // the test above, which still returns normally.
            search("q", "pizza", "g", "Atlantis");
            fail();
        } catch (HttpTaskResponseException e) {
            assertEquals(400, e.getStatusCode());
        }
    }

    @Test
    public void collectionsAndNotesAreKeptForTheSignedInUser() throws Exception {
        signedIn();
        FavoriteCollectionsAddTask add = new FavoriteCollectionsAddTask(context);
        add.setName("Date night");
        // The created collection's code is the key the get task uses to look it up.
        FavoriteCategory created = FavoriteCategory.parse(add.execute().getJSONObject("collection"));
        FavoriteCollectionGetTask get = new FavoriteCollectionGetTask(context);
        get.setCollection(created.code);
        assertEquals("Date night", get.execute().getJSONObject("collection").getString("name"));

        FavoriteNotesAddTask note = new FavoriteNotesAddTask(context);
        note.setYpid("460001");
        note.setNote("Ask for the patio");
        // execute returns only after the response arrives, so the read below already sees the
        // note.
        note.execute();
        FavoriteNotesGetTask notes = new FavoriteNotesGetTask(context);
        notes.setYpid("460001");
        BusinessNote[] read = BusinessNote.Companion.parseArray(notes.execute().getJSONArray("notes"));
        assertEquals("Ask for the patio", read[0].notes);
    }

    @Test
    public void myBookWithoutSignInIsA401() throws Exception {
        try {
            // Nothing in this test signs in, and the server is expected to refuse the favorite
            // list with 401.
            new FavoriteBusinessesGetTask(context).execute();
            fail();
        } catch (HttpTaskResponseException e) {
            assertEquals(401, e.getStatusCode());
        }
    }

    @Test
    public void aSubmittedReviewIsFirstInTheUsersReviews() throws Exception {
        User user = signedIn();
        Map<String, Object> review = new HashMap<>();
        review.put("ypid", "460017");
        review.put("value", "4");
        review.put("body", "Good cortado");
        // The review carries the user's token among its post params as oauth_token, while the user
        // id is set on the task itself.
        review.put("oauth_token", user.accessToken.token);
        SubmitReviewTask submit = new SubmitReviewTask(context);
        submit.setUserId(user.profile.userId);
        submit.setPostParams(review);
        // The rating_id from the submit answer must match the first of the user's reviews, so the
        // newest review has to come first.
        String id = submit.execute().getJSONObject("ratings").getString("rating_id");

        UserReviewsTask mine = new UserReviewsTask(context);
        mine.setAccessToken(user.accessToken);
        assertEquals(id, mine.execute().getReviews()[0].id);
    }

    @Test
    public void aReportedGasPriceIsTheOneNearbyListingsShow() throws Exception {
        User user = signedIn();
        ReportPriceTask report = new ReportPriceTask(context);
        report.setAccessToken(user.accessToken);
        report.setYPId("460019");
        // Only the first price is non-zero, and the test later reads it back as the station's
        // unleadedPrice.
        report.setPrices("user", 3.59, 0, 0, 0);
        report.execute();

        NearByBusinessesTask nearby = new NearByBusinessesTask(context);
        nearby.setLocation(41.8932, -87.6280);
        // These coordinates are expected to put the reported station first in the nearby list.
        Business station = nearby.execute().businesses[0];
        assertEquals("460019", station.impression.ypId);
        // The 0.001 tolerance compares the double without demanding exact binary equality.
        assertEquals(3.59, station.features.unleadedPrice, 0.001);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void aPriceReportedOnADeviceWithADecimalCommaIsTheSame() throws Exception {
        aReportedGasPriceIsTheOneNearbyListingsShow();
    }

    @Test
    public void withTheServerDownATaskFailsWithAnIOException() throws Exception {
        // Stopping the server before the call leaves nothing answering at the configured URL, so
        // the request cannot get an HTTP status at all.
        StubServer.stop();
        NearByBusinessesTask task = new NearByBusinessesTask(context);
        task.setLocation(41.8857, -87.6270);
        try {
            task.execute();
            fail();
        } catch (Exception e) {
            // fail() throws an AssertionError, which is an Error and not an Exception, so it
            // passes this catch and still fails the test.
            assertTrue(e instanceof IOException);
        }
    }
}
