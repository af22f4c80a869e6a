package com.pelnonix.android.ypmobile.shell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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
