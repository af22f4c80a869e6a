/*
 * Follows the PTA path that starts from the web menu screen. The user signed in before each test
 * has a profile with one promo. Tapping the PTA item opens the dashboard, whose web view loads a
 * URL built from that promo's id and the access token, and the dashboard's bottom button starts
 * PTASearchActivity. The search part then starts the stub server, sets Pasadena as the location,
 * types a name and polls the autocomplete list. A second test clears the user and checks that the
 * contribution link starts nothing.
 */
package com.pelnonix.android.ypmobile.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.StubServerApp;
import com.pelnonix.android.ypmobile.WebViewMenuActivity;
import com.pelnonix.android.ypmobile.data.AccessToken;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Promo;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.UserProfile;
import com.pelnonix.android.ypmobile.intent.WebViewMenuIntent;
import com.pelnonix.android.ypmobile.pta.PTADashboardActivity;
import com.pelnonix.android.ypmobile.pta.PTASearchActivity;
import com.pelnonix.android.ypmobile.search.SearchServerRule;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/**
 * A member's school dashboard, opened from the menu's PTA item: the school's page for the signed-in
 * member, and a button to add another school.
 */
@RunWith(RobolectricTestRunner.class)
public class PTADashboardActivityTest {

    @Before
    public void signIn() {
        Promo lincoln = new Promo();
        lincoln.id = 7;
        lincoln.code = "LINCOLN";
        lincoln.orgName = "Lincoln Elementary";
        UserProfile profile = new UserProfile();
        profile.userId = "41";
        profile.displayName = "Ann";
        profile.promos = new Promo[] {lincoln};
        // The token expires an hour from now, so the session holds an unexpired sign-in for the
        // whole test.
        Data.appSession().setUser(User.create(new AccessToken("t-41", new Date(System.currentTimeMillis() + 3600_000)), profile));
    }

    @After
    public void signOut() {
        Data.appSession().setUser(null);
        // The server is started partway through the first test, so it is stopped here in teardown.
        // This also stops it when an assertion fails before the test ends.
        StubServer.stop();
    }

    @Test
    public void menuOpensTheSchoolsDashboardForTheMember() throws Exception {
        WebViewMenuIntent help = new WebViewMenuIntent(RuntimeEnvironment.getApplication());
        // about:blank gives the menu screen's own web view a page that loads nothing.
        help.setUrl("about:blank");
        WebViewMenuActivity menuScreen = Robolectric.buildActivity(WebViewMenuActivity.class, help).setup().get();
        menuScreen.findViewById(R.id.menu_pta).performClick();
        // getNextStartedActivity pops the intent the menu item started; that activity is not run.
        Intent dashboardIntent = shadowOf(menuScreen).getNextStartedActivity();
        assertEquals(PTADashboardActivity.class.getName(), dashboardIntent.getComponent().getClassName());

        // The dashboard is built from the very intent the menu created, so it sees whatever extras
        // the menu put in.
        PTADashboardActivity dashboard = Robolectric.buildActivity(PTADashboardActivity.class, dashboardIntent).setup().get();

        String page = shadowOf((WebView) dashboard.findViewById(R.id.webview_main)).getLastLoadedUrl();
        // The path holds promo id 7 and token t-41 from signIn. The first argument is the failure
        // message, so a mismatch prints the actual URL.
        assertTrue(page, page.endsWith("/pta/dashboard/7/t-41?&spotlight=T&profile=T&mip=T&avatar_upload=T"));
        dashboard.findViewById(R.id.webview_bottom_button).performClick();
        Intent searchIntent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(PTASearchActivity.class.getName(), searchIntent.getComponent().getClassName());

        // a business typed there is listed with the points a review of it earns the school
        StubServerApp.start(RuntimeEnvironment.getApplication());
        // Both the server and a location are in place before the search activity is built.
        Data.appSession().setLocation(SearchServerRule.pasadena());
        PTASearchActivity search = Robolectric.buildActivity(PTASearchActivity.class, searchIntent).setup().get();
        ((TextView) search.findViewById(R.id.what)).setText("Luigi");
        ListView list = search.findViewById(R.id.auto_list);
        // Waits up to 100 rounds of 50 ms, until the adapter exists and holds two or more rows;
        // the adapter can still be null before results arrive.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() < 2); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Luigi's Pizzeria", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // Only checks that the distance view's text contains "10", not its exact wording.
        assertTrue(((TextView) row.findViewById(R.id.distance)).getText().toString().contains("10"));
    }

    @Test
    public void contributionLinkWithoutASchoolOpensNothing() {
        // Clears the user that signIn set, so the session has neither a member nor that member's
        // promo.
        Data.appSession().setUser(null);
        Data.appSession().setLocation(SearchServerRule.pasadena());
        // Built without an intent, so the activity gets Robolectric's default one.
        PTASearchActivity search = Robolectric.buildActivity(PTASearchActivity.class).setup().get();
        search.findViewById(R.id.category_contribution).performClick();
        assertEquals(null, shadowOf(search).getNextStartedActivity());
    }
}
