package com.pelnonix.android.ypmobile.shell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.ShareAppActivity;
import com.pelnonix.android.ypmobile.WebViewMenuActivity;
import com.pelnonix.android.ypmobile.intent.WebViewMenuIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The older screens' options menu (YPMenuActivity), shown here on the web page screen built on it.
 */
@RunWith(RobolectricTestRunner.class)
public class YPMenuActivityTest {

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
}
