/*
 * Opens ShareAppActivity through its intent, with the stub server running around each test, and
 * clicks the share buttons. The email button must start an ACTION_SENDTO mailto intent carrying
 * the subject and the download link as its text. The other button must start an intent whose data
 * begins with a localhost share URL holding the percent-encoded message. When Robolectric is told
 * to check that started activities resolve, the email click finds no mail app and the screen shows
 * a message dialog instead.
 */
package com.pelnonix.android.ypmobile.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.StubServerApp;
import com.pelnonix.android.ypmobile.ShareAppActivity;
import com.pelnonix.android.ypmobile.intent.ShareAppIntent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/**
 * The share-the-app screen that the menu opens: each button hands the app's download link to a
 * mail or social app.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAppActivityTest {

    @Before
    public void startServer() throws Exception {
        // the clicks are tracked, as on a device, against the stand-in server
        StubServerApp.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        // Pairs with startServer, so every test gets its own server.
        StubServer.stop();
    }

    private ShareAppActivity open() {
        Application app = RuntimeEnvironment.getApplication();
        // Built through ShareAppIntent, the same way callers open the screen.
        return Robolectric.buildActivity(ShareAppActivity.class, new ShareAppIntent(app)).setup().get();
    }

    @Test
    public void emailButtonSendsTheDownloadLinkByMail() {
        ShareAppActivity screen = open();
        // Confirms that the email button is really shown on screen before it is clicked.
        OnScreen.assertOnScreen(screen.findViewById(R.id.btn_email));

        screen.findViewById(R.id.btn_email).performClick();

        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Try the YP app", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the ending of the text is checked, so the part before the download path may vary.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("downloadtheapp?from=soc-app-android-email"));
    }

    @Test
    public void twitterButtonOpensTheShareLinkWithTheEncodedText() {
        ShareAppActivity screen = open();

        screen.findViewById(R.id.btn_twitter).performClick();

        String link = shadowOf(screen).getNextStartedActivity().getDataString();
        // In the expected prefix, %20 encodes a space and %40 encodes @. The link is the failure
        // message, so a mismatch prints it.
        assertTrue(link, link.startsWith("http://localhost/twitter/share?p1=I%20love%20the%20%40YP%20app!"));
    }

    @Test
    public void withNoMailAppTheScreenSaysSo() {
        // With checkActivities(true), Robolectric throws on startActivity when nothing resolves
        // the intent, and no mail app is installed here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShareAppActivity screen = open();

        screen.findViewById(R.id.btn_email).performClick();
        // The dialog is added through the fragment manager, so the main looper is idled before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("message"));
    }
}
