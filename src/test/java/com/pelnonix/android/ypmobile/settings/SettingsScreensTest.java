/*
 * Opens SettingsActivity from a SettingsIntent and checks the screens its items start. Each target
 * activity is built from the very intent settings started. The tests check that the notifications
 * toggle writes the user setting, that attributions load into a WebView, that the terms URL is
 * loaded, and that the debug screen stores the chosen endpoint in RecordKeeper. await and texts
 * come from StubServerTest, along with context.
 */
package com.pelnonix.android.ypmobile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Spinner;

import com.pelnonix.android.ypmobile.AttributionActivity;
import com.pelnonix.android.ypmobile.DebugSetting;
import com.pelnonix.android.ypmobile.NotificationsActivity;
import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.SettingsActivity;
import com.pelnonix.android.ypmobile.WebViewActivity;
import com.pelnonix.android.ypmobile.coupon.StubServerTest;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.intent.SettingsIntent;
import com.pelnonix.android.ypmobile.util.RecordKeeper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen and the screens it opens, as the program starts them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest extends StubServerTest {

    /** Opens settings, taps the item, and returns the screen it starts. */
    private Intent tap(int item) {
        // Each call builds a new settings screen, so the first test works with two separate
        // instances.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, new SettingsIntent(context)).setup().get();
        settings.findViewById(item).performClick();
        // Reads the start that the tap made on this settings instance.
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void theNotificationsSwitchIsKeptInTheUserSettings() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, new SettingsIntent(context)).setup().get();
        OnScreen.assertOnScreen(settings.findViewById(R.id.settings_receive_push_notifications));
        Intent intent = tap(R.id.settings_receive_push_notifications);
        assertEquals(NotificationsActivity.class.getName(), intent.getComponent().getClassName());
        // The setting is set to true before the notifications screen starts, so the toggle tap
        // must turn it to false.
        Data.userSettings().receivePushNotification().set(true);
        Activity screen = Robolectric.buildActivity(NotificationsActivity.class, intent).setup().get();
        screen.findViewById(R.id.notifications_deals_n_tips_toggle).performClick();
        assertFalse(Data.userSettings().receivePushNotification().get());
    }

    @Test
    public void theAttributionsScreenOpensFromSettings() throws Exception {
        Intent intent = tap(R.id.settings_attribution);
        assertEquals(AttributionActivity.class.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(AttributionActivity.class, intent).setup().get();
        assertFalse(texts(screen.getWindow().getDecorView()).isEmpty());
        WebView body = screen.findViewById(R.id.attribution_body);
        // The attribution page is loaded asynchronously with a base URL. The test waits until the
        // shadow records that call and then looks for the Glide credit in the data.
        await(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Glide"));
    }

    @Test
    public void theTermsOpenInTheAppsBrowser() {
        Intent intent = tap(R.id.settings_terms);
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        String url = intent.getStringExtra("url");
        // The URL is passed as the failure message, and a null extra fails the check instead of
        // throwing.
        assertTrue(url, url != null && url.equals(shadowOf(findWebView(screen.getWindow().getDecorView())).getLastLoadedUrl()));
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null if there
     * is none.
     */
    private static WebView findWebView(android.view.View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((android.view.ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    @Test
    public void theDebugScreenKeepsTheChosenEndpoint() {
        DebugSetting screen = Robolectric.buildActivity(DebugSetting.class).setup().get();
        Spinner endpoints = screen.findViewById(R.id.endpoint_switch);
        assertEquals("localhost:8080", endpoints.getSelectedItem());
        // The selection is set by index, and the idle lets the spinner's listener run before the
        // stored value is read.
        endpoints.setSelection(DebugSetting.ENDPOINT_ALPHA);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DebugSetting.ENDPOINT_ALPHA, RecordKeeper.getInstance().getInt(DebugSetting.CHOSEN_ENDPOINT));
    }
}
