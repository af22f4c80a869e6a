package com.pelnonix.android.ypmobile.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;

import com.pelnonix.android.app.ChainActivity;
import com.pelnonix.android.ypmobile.HomeActivity;
import com.pelnonix.android.ypmobile.HomeScreenInput;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.c2dm.C2DMReceiver;
import com.pelnonix.android.ypmobile.YPM;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.oobe.OOBEActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The splash screen's routes: first run, later runs, yp:// links and the web links it rewrites. */
@RunWith(RobolectricTestRunner.class)
public class YPMTest extends StartTestBase {

    /** The screen YPM opens for intent. */
    private static Intent route(Intent intent) throws Exception {
        // Each call builds a new YPM, so one test can route several links, with settings changed
        // in between.
        YPM ypm = Robolectric.buildActivity(YPM.class, intent).setup().get();
        return nextStarted(ypm);
    }

    private static Intent route(String link) throws Exception {
        // Links arrive as ACTION_VIEW intents carrying the parsed URI.
        return route(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /** A later run (the intro seen) with the session placed in Chicago. */
    private static void laterRunInChicago() {
        // Clearing oobeFirstTime skips the chain to the intro.
        Data.appSettings().oobeFirstTime().set(false);
        Location here = new Location();
        here.fullName = "Chicago, IL";
        // A location with only fullName set is enough for the result routes that need a place.
        Data.appSession().setLocation(here);
    }

    private static String screen(Intent intent) {
        // getShortClassName drops the package prefix, giving names such as
        // ".search.SearchActivity" to compare.
        return intent.getComponent().getShortClassName();
    }

    @Test
    public void firstRunChainsTheIntroThenHome() throws Exception {
        // With no setting changed in this test, the splash hands back a ChainActivity rather than
        // the intro itself.
        Intent chain = route(new Intent(Intent.ACTION_MAIN));
        assertEquals(ChainActivity.class.getName(), chain.getComponent().getClassName());

        // The chain is driven by hand: it starts the intro for a result, and an OK result makes it
        // start HomeActivity and finish.
        ChainActivity chainActivity = Robolectric.buildActivity(ChainActivity.class, chain).setup().get();
        ShadowActivity shadow = shadowOf(chainActivity);
        ShadowActivity.IntentForResult intro = shadow.getNextStartedActivityForResult();
        assertEquals(OOBEActivity.class.getName(), intro.intent.getComponent().getClassName());

        shadow.receiveResult(intro.intent, Activity.RESULT_OK, null);
        assertEquals(HomeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(chainActivity.isFinishing());
    }

    @Test
    public void aFirstRunFromACollectionLinkOpensTheBook() throws Exception {
        // As the store hands it over: the link inside is encoded twice.
        Data.appSettings().installReferrer().set("utm_source%3Dshare%26deeplink%3Dhttp%253A%252F%252Fwww.listings.example%252Fcollection%252Fdate-night");
        // The referrer's doubly encoded deep link sends the first run to the collection book
        // instead of the chain.
        Intent book = route(new Intent(Intent.ACTION_MAIN));
        assertEquals(".favorite.FavoriteAllBusinessActivity", screen(book));
        // Once used, the stored referrer is cleared.
        assertNull(Data.appSettings().installReferrer().get());
    }

    @Test
    public void laterRunsOpenHome() throws Exception {
        Data.appSettings().oobeFirstTime().set(false);
        assertEquals(HomeActivity.class.getName(), route(new Intent(Intent.ACTION_MAIN)).getComponent().getClassName());
    }

    @Test
    public void ypLinksOpenTheScreensTheyName() throws Exception {
        Data.appSettings().oobeFirstTime().set(false);
        assertEquals(".search.SearchActivity", screen(route("yp://search/business")));
        assertEquals(".history.HistoryAllBusinessActivity", screen(route("yp://history")));
        assertEquals(".favorite.FavoriteAllBusinessActivity", screen(route("yp://mybook")));
        assertEquals(".coupon.CouponSRPActivity", screen(route("yp://coupons")));
        assertEquals(".ugc.UGCSearchActivity", screen(route("yp://ugc/addreview")));
        assertEquals(".WidgetLocationActivity", screen(route("yp://location")));
        // The user id is taken from the path's last segment, here "u-42".
        Intent user = route("yp://user/u-42");
        assertEquals(".me.UserProfileActivity", screen(user));
        assertEquals("u-42", user.getStringExtra("userId"));
        Intent mip = route("yp://mip/business/joes-pizza-123-456");
        // The slug "joes-pizza-123-456" splits on its last two dashes: "456" becomes ypid and
        // "123" becomes listingId.
        assertEquals("456", mip.getStringExtra("ypid"));
        assertEquals("123", mip.getStringExtra("listingId"));
    }

    @Test
    public void webLinksAreRewrittenIntoTheScreenTheyName() throws Exception {
        laterRunInChicago();
        Intent srp = route("https://www.listings.example/search-app/pizza-delivery");
        assertEquals(".srp.SRPActivity", screen(srp));
        // The web path's slug "pizza-delivery" becomes the search term "pizza delivery", with
        // hyphens turned into spaces.
        assertEquals("pizza delivery", srp.getStringExtra("searchTerm"));
    }

    @Test
    public void aSortSegmentSortsTheResultsAndIsNotTakenForAPlace() throws Exception {
        laterRunInChicago();
        Intent srp = route("yp://srp/business/pizza/s=distance");
        assertEquals(".srp.SRPActivity", screen(srp));
        // The "s=distance" segment becomes the sort extra.
        assertEquals("distance", srp.getStringExtra("sort"));
        // The session place is still Chicago, so the sort segment was not read as a location.
        assertEquals("Chicago, IL", Data.appSession().getLocation().fullName);
    }

    @Test
    public void aResultsLinkWithNoLocationOpensTheSearchScreen() throws Exception {
        Data.appSettings().oobeFirstTime().set(false);
        // With no place in the session, a results link falls back to the search screen.
        Data.appSession().setLocation(null);
        assertEquals(".search.SearchActivity", screen(route("yp://srp/business/pizza")));
    }

    @Test
    public void anOlderSearchPushOpensItsResults() throws Exception {
        laterRunInChicago();
        // The receive intent goes straight to the receiver. Its "cd" extra carries JSON with
        // alert_type srp and search_term pizza, and "m" carries the message text.
        new C2DMReceiver().onReceive(context, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("m", "Pizza tonight")
                .putExtra("cd", "{\"alert_type\":\"srp\",\"alert_id\":\"a-2\",\"category\":\"business\",\"search_term\":\"pizza\"}"));
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Only one notification is posted here. Its content PendingIntent's saved intent is routed
        // through YPM as a tap would be.
        Intent srp = route(shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent());
        assertEquals(".srp.SRPActivity", screen(srp));
        assertEquals("pizza", srp.getStringExtra("searchTerm"));
    }

    @Test
    public void theHomeScreenInputsTermIsSearched() throws Exception {
        laterRunInChicago();
        HomeScreenInput input = Robolectric.buildActivity(HomeScreenInput.class).setup().get();
        EditText text = input.findViewById(R.id.homescreen_input_text);
        text.setText("tacos");
        // Enter released in the text field submits the term, and the screen it starts is then
        // routed through YPM.
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Intent srp = route(shadowOf(input).getNextStartedActivity());
        assertEquals(".srp.SRPActivity", screen(srp));
        assertEquals("tacos", srp.getStringExtra("searchTerm"));
    }

    @Test
    public void anUnknownOrEmptyHostOpensHome() throws Exception {
        Data.appSettings().oobeFirstTime().set(false);
        assertEquals(".HomeActivity", screen(route("yp://nowhere/at/all")));
        assertEquals(".HomeActivity", screen(route("yp:///business")));
    }
}
