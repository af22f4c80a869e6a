/*
 * Tests the About, Improve, Weather, sign-in and My Stuff screens. Each is started with child().
 * Where a screen sends something, the test submits and calls settle(), then checks the result in
 * StubServer.listingChanges() or in RecordKeeper's stored user. The other tests check only that
 * the expected views are filled or that the expected screen was started.
 */
package com.pelnonix.android.ypmobile.gen1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.About;
import com.pelnonix.android.ypmobile.ImproveActivity;
import com.pelnonix.android.ypmobile.MyStuffActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.UserLoginActivity;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.WeatherActivity;
import com.pelnonix.android.ypmobile.ui.QuickStart;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/** The older launcher bar's other screens: About, Improve this listing, Weather, sign-in, My Stuff. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest extends Gen1TestBase {

    @Test
    public void aboutShowsTheVersionTheGuideAndTheAttributions() throws Exception {
        About about = child(About.class, new Intent(context, About.class));
        // Only the "Version " prefix is fixed; the version itself is not checked.
        assertTrue(((TextView) about.findViewById(R.id.about_version)).getText().toString().startsWith("Version "));

        about.findViewById(R.id.about_quickstart_guide).performClick();
        // The guide link must start QuickStart as the first recorded intent.
        assertEquals(QuickStart.class.getName(), host.get().started.get(0).getComponent().getClassName());

        about.findViewById(R.id.about_attributions).performClick();
        // Attributions are shown inside the same About activity: its page title changes and the
        // attribution text is filled.
        assertEquals("Attributions", ((TextView) about.findViewById(R.id.pageName)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.attribution_text)).getText().length() > 0);
    }

    @Test
    public void improveSendsTheCorrectionForReview() throws Exception {
        Intent intent = new Intent(context, ImproveActivity.class).putExtra("businessId", "1001").putExtra("businessName", "Trattoria Roma");
        ImproveActivity improve = child(ImproveActivity.class, intent);
        ((EditText) improve.findViewById(R.id.improve_business_phone)).setText("626-555-0199");
        improve.findViewById(R.id.improve_business_submit).performClick();
        settle();
        // Takes the first listing change the server received after the submit.
        Map<String, Object> change = StubServer.listingChanges().get(0);
        assertEquals("1001", change.get("listing_id"));
        // The phone is expected in "phones" exactly as typed, dashes included.
        assertEquals("626-555-0199", change.get("phones"));
        // The submit button is enabled again once the send has finished.
        assertTrue(improve.findViewById(R.id.improve_business_submit).isEnabled());
    }

    @Test
    public void weatherShowsTodayAndTheNextDaysForThePlace() throws Exception {
        WeatherActivity weather = child(WeatherActivity.class, new Intent(context, WeatherActivity.class));
        settle();
        // Weather is checked only for non-empty text and at least one forecast row, not for
        // specific values.
        assertTrue(((TextView) weather.findViewById(R.id.weather_today_weathertext)).getText().length() > 0);
        assertTrue(((LinearLayout) weather.findViewById(R.id.weather_df_list)).getChildCount() > 0);
    }

    @Test
    public void userLoginSignsInAndKeepsTheUser() throws Exception {
        UserLoginActivity login = child(UserLoginActivity.class, new Intent(context, UserLoginActivity.class));
        ((EditText) login.findViewById(R.id.user_login_username)).setText("ann.lee@example.com");
        ((EditText) login.findViewById(R.id.user_login_password)).setText("sunny-day-1");
        login.findViewById(R.id.user_login_submit).performClick();
        settle();
        // After a successful login, RecordKeeper reports a signed-in user.
        assertTrue(RecordKeeper.getInstance().isUserLoggedIn());
        assertEquals("ann.lee@example.com", RecordKeeper.getInstance().getUserInfo().getString("username"));
        // The stored user info keeps the username but has no "password" key.
        assertFalse(RecordKeeper.getInstance().getUserInfo().has("password"));
    }

    @Test
    public void myStuffShowsItsListsByCategory() throws Exception {
        MyStuffActivity myStuff = child(MyStuffActivity.class, new Intent(context, MyStuffActivity.class));
        settle();
        // texts() joins the view texts with " | ", so this fixes the four category labels and
        // their order.
        assertTrue(texts(myStuff).contains("Deals | Businesses | Events | History"));
    }
}
