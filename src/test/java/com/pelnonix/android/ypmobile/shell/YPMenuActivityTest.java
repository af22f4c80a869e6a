/*
 * Exercises the menu of WebViewMenuActivity, using the session and context fields and the signIn,
 * waitFor, started and answer helpers this class inherits from PhotosAndTrackingTestBase. Most
 * tests open the screen with open(), click a menu entry and check which activity it starts or
 * which dialog it shows. The PTA and top-rated tests sign a member in, then either read the
 * dashboard page or wait until Data.appSession() holds top-rated categories. One of them first
 * forces a failed request by pointing the syndication URL at localhost port 1. The gas test
 * answers the location picker that the menu starts and checks that the gas results open at the
 * picked place.
 */
package com.pelnonix.android.ypmobile.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.HomeActivity;
import com.pelnonix.android.ypmobile.JoinLandingActivity;
import com.pelnonix.android.ypmobile.SignInActivity;
import com.pelnonix.android.ypmobile.me.UserProfileActivity;
import com.pelnonix.android.ypmobile.mystuff.mybook.MyBookOnboardingActivity;
import com.pelnonix.android.ypmobile.LocationActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.SettingsActivity;
import com.pelnonix.android.ypmobile.WebViewActivity;
import com.pelnonix.android.ypmobile.coupon.CouponSRPActivity;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.session.AppSession;
import com.pelnonix.android.ypmobile.history.HistoryAllBusinessActivity;
import com.pelnonix.android.ypmobile.reviews.PhotosAndTrackingTestBase;
import com.pelnonix.android.ypmobile.search.SearchActivity;
import com.pelnonix.android.ypmobile.srp.SRPActivity;
import com.pelnonix.android.ypmobile.ShareAppActivity;
import com.pelnonix.android.ypmobile.TopRatedActivity;
import com.pelnonix.android.ypmobile.util.TopCategoryUtils;
import com.pelnonix.android.ypmobile.data.TopRatedCategory;
import com.pelnonix.android.ypmobile.intent.TopRatedIntent;
import com.pelnonix.android.ypmobile.pta.PTADashboardActivity;
import com.pelnonix.android.ypmobile.WebViewMenuActivity;
import com.pelnonix.android.ypmobile.intent.WebViewMenuIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/**
 * The older screens' options menu (YPMenuActivity), shown here on the web page screen built on it.
 */
@RunWith(RobolectricTestRunner.class)
public class YPMenuActivityTest extends PhotosAndTrackingTestBase {

    /**
     * about:blank gives the screen a page that loads nothing, so only the menu is under test.
     */
    private static WebViewMenuActivity open() {
        WebViewMenuIntent intent = new WebViewMenuIntent(RuntimeEnvironment.getApplication());
        intent.setUrl("about:blank");
        return Robolectric.buildActivity(WebViewMenuActivity.class, intent).setup().get();
    }

    /** Los Angeles as a resolved place. */
    private static Location losAngeles() {
        Location la = new Location();
        la.fullName = "Los Angeles, CA";
        la.latitude = 34.0522;
        la.longitude = -118.2437;
        la.accurate = true;
        return la;
    }

    @Test
    public void webPageScreenShowsTheTitleAndPageItIsGiven() {
        WebViewMenuIntent intent = new WebViewMenuIntent(RuntimeEnvironment.getApplication());
        intent.setTitle("Terms of use");
        intent.setUrl("http://localhost/terms");
        WebViewMenuActivity screen = Robolectric.buildActivity(WebViewMenuActivity.class, intent).setup().get();

        assertEquals("Terms of use", ((TextView) screen.findViewById(R.id.webview_menu_title)).getText().toString());
        assertEquals("http://localhost/terms", shadowOf((WebView) screen.findViewById(R.id.webview_menu_main)).getLastLoadedUrl());
    }

    @Test
    public void shareAppItemStartsTheShareScreen() {
        WebViewMenuIntent intent = new WebViewMenuIntent(RuntimeEnvironment.getApplication());
        intent.setTitle("Help");
        intent.setUrl("about:blank");
        WebViewMenuActivity screen = Robolectric.buildActivity(WebViewMenuActivity.class, intent).setup().get();

        screen.findViewById(R.id.menu_share_app).performClick();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShareAppActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Each drawer entry opens its screen, as a user with a place set taps it; sign-out asks first. */
    @Test
    public void eachDrawerEntryOpensItsScreen() {
        // A non-null Location, even an empty one, counts as a place being set. In the gas test
        // below, a null location makes gas start the picker first.
        Data.appSession().setLocation(new Location());
        WebViewMenuActivity screen = open();
        // Pairs of a menu view id and the activity its click must start. Top rated and gas both
        // land on SRPActivity, and insider and advertise both land on WebViewActivity.
        Object[][] entries = {
                {R.id.menu_home, HomeActivity.class}, {R.id.menu_top_rated, SRPActivity.class},
                {R.id.menu_insider, WebViewActivity.class}, {R.id.menu_businesses, SearchActivity.class},
                {R.id.menu_gas, SRPActivity.class}, {R.id.menu_coupons, CouponSRPActivity.class},
                {R.id.menu_my_book, MyBookOnboardingActivity.class}, {R.id.menu_history, HistoryAllBusinessActivity.class},
                {R.id.menu_profile, UserProfileActivity.class}, {R.id.menu_settings, SettingsActivity.class},
                {R.id.menu_jon_yp, JoinLandingActivity.class}, {R.id.menu_sign_in, SignInActivity.class},
                {R.id.menu_advertise, WebViewActivity.class}};
        for (Object[] entry : entries) {
            screen.findViewById((int) entry[0]).performClick();
            // Each click pushes one started intent, and it is popped here so the next entry reads
            // its own intent.
            Intent next = shadowOf(screen).getNextStartedActivity();
            // The id's resource entry name is the failure message, so a mismatch names the menu
            // entry.
            assertEquals(screen.getResources().getResourceEntryName((int) entry[0]),
                    ((Class<?>) entry[1]).getName(), next.getComponent().getClassName());
        }
        screen.findViewById(R.id.menu_rate_app).performClick();
        // Rate app starts a plain ACTION_VIEW intent rather than one of the app's screens.
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
        screen.findViewById(R.id.menu_sign_out).performClick();
        // The sign-out confirmation is a fragment tagged "signout", added only once the looper has
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("signout"));
    }

    /** A school (PTA) member signs in: the drawer offers My school, which opens the school's dashboard page. */
    @Test
    public void aSchoolMemberOpensMySchoolsDashboard() throws Exception {
        // Points the PTA web URL at the running server's /pta/ path, so the dashboard page below
        // is served by it.
        Data.debugSettings().PTAnInsiderWebUrl().set(StubServer.url() + "/pta/");
        WebViewMenuActivity screen = open();
        // The user signs in after the screen is open, and the PTA entry must then be visible.
        session.setUser(signIn("lia.ortiz@example.com", "lincoln-pta-4"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.menu_pta).getVisibility());
        screen.findViewById(R.id.menu_pta).performClick();
        PTADashboardActivity dashboard = Robolectric.buildActivity(PTADashboardActivity.class, started(screen, PTADashboardActivity.class)).setup().get();
        String page = shadowOf((WebView) dashboard.findViewById(R.id.webview_main)).getLastLoadedUrl();
        // Robolectric's WebView does not fetch pages, so the loaded URL is opened with java.net,
        // and the body must contain the school's heading.
        try (java.io.InputStream in = new java.net.URL(page).openStream()) {
            assertTrue(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).contains("<h1>Lincoln Elementary</h1>"));
        }
    }

    /** Signed in, a school member's top-rated categories nearby load; Top Rated opens on the one searched. */
    @Test
    public void aSchoolMembersTopRatedCategoriesOpenOnTheOneSearched() throws Exception {
        Data.appSession().setLocation(losAngeles());
        open();
        session.setUser(signIn("lia.ortiz@example.com", "lincoln-pta-4"));
        // The categories arrive after sign-in without the test triggering them; waitFor polls
        // until the session has them.
        waitFor(() -> Data.appSession().getTopRatedCategories() != null);
        TopRatedIntent intent = new TopRatedIntent(context);
        // With Pizza as the current category, the first group must be Restaurants and must be
        // expanded.
        intent.setCurrentCategory("Pizza");
        ExpandableListView list = Robolectric.buildActivity(TopRatedActivity.class, intent).setup().get().findViewById(R.id.categories_list_view);
        assertEquals("Restaurants", ((TopRatedCategory) list.getExpandableListAdapter().getGroup(0)).categoryName);
        assertTrue(list.isGroupExpanded(0));
    }

    /** A top-rated request that failed (no network) is made again when the same place is set anew. */
    @Test
    public void topRatedCategoriesLoadForThePlaceAfterAFailedRequest() throws Exception {
        Location la = losAngeles();
        Data.appSession().setLocation(la);
        session.setUser(signIn("lia.ortiz@example.com", "lincoln-pta-4"));
        // The working URL is kept so it can be restored right after the request meant to fail.
        String api = Data.debugSettings().syndicationUrl().get();
        // Nothing usually listens on localhost port 1, so the request cannot connect.
        Data.debugSettings().syndicationUrl().set("http://localhost:1/");
        new TopCategoryUtils(context, 1, AppSession.USER).execute();
        // Restored before open() and the second setLocation, so the retried request uses the
        // working URL.
        Data.debugSettings().syndicationUrl().set(api);
        open();
        // Sets the same place object again. The test passes only once waitFor sees categories in
        // the session after this.
        Data.appSession().setLocation(la);
        waitFor(() -> Data.appSession().getTopRatedCategories() != null);
    }

    /** A signed-in member's name (as the avatar and arrow) turns the drawer to Profile and Sign out. */
    @Test
    public void theMembersNameShowsProfileAndSignOut() throws Exception {
        signInAnn();
        WebViewMenuActivity screen = open();
        // Clicking the member's name switches the drawer to its signed-in section before Profile
        // is clicked.
        screen.findViewById(R.id.txt_menu_username).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.menu_main_signed_user).getVisibility());
        screen.findViewById(R.id.menu_profile).performClick();
        assertEquals(UserProfileActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Gas without a place asks for one first and opens the gas results at the place picked. */
    @Test
    public void gasWithoutAPlaceOpensTheGasResultsAtThePlacePicked() throws Exception {
        // With no place set, the gas entry has to ask for one before showing results.
        Data.appSession().setLocation(null);
        WebViewMenuActivity screen = open();
        screen.findViewById(R.id.menu_gas).performClick();
        Location picked = new Location();
        picked.city = "Pasadena";
        // The lambda plays the started screen: it must be LocationActivity, and it returns
        // RESULT_OK with the picked place under "location".
        answer(screen, location -> {
            assertEquals(LocationActivity.class, location.getClass());
            // The cast selects putExtra's Parcelable overload.
            location.setResult(Activity.RESULT_OK, new Intent().putExtra("location", (android.os.Parcelable) picked));
        });
        Intent gas = started(screen, SRPActivity.class);
        // The gas results must start with srpType 2; the default of -1 would mean the extra was
        // missing.
        assertEquals(2, gas.getIntExtra("srpType", -1));
        // The picked place also becomes the session's location.
        assertEquals("Pasadena", Data.appSession().getLocation().city);
    }
}
