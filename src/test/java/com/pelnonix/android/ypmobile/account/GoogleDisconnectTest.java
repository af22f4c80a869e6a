package com.pelnonix.android.ypmobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.pelnonix.android.app.DialogActivity;
import com.pelnonix.android.app.ResultActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.SettingsActivity;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.intent.SettingsIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings' "disconnect Google" row for a user signed in with Google (RevokeGoogleUserDialog). */
@RunWith(RobolectricTestRunner.class)
public class GoogleDisconnectTest extends AccountTestBase {

    /**
     * Ann as a Google sign-in leaves her (UserFromGoogleLoginTask names her Google account, the
     * sign-in screen puts her in the session); the row asks, "Yes" disconnects and signs her out.
     */
    @Test
    public void disconnectingGoogleFromSettingsSignsTheUserOut() throws Exception {
        User ann = signIn(ANN, ANN_PASSWORD);
        ann.googleUserName = ANN;
        Data.appSession().setUser(ann);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, new SettingsIntent(context)).setup().get();
        View row = settings.findViewById(R.id.settings_google_revoke);
        assertEquals(View.VISIBLE, row.getVisibility());

        row.performClick();
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(settings).getNextStartedActivity()) != null);
        ResultActivity proxy = Robolectric.buildActivity(ResultActivity.class, started[0]).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(proxy).getNextStartedActivityForResult();
        Activity host = Robolectric.buildActivity(DialogActivity.class, ask.intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Are you sure you want to disconnect your YP Account from your Google account?",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(proxy).receiveResult(ask.intent, shadowOf(host).getResultCode(), shadowOf(host).getResultIntent());

        // The session is cleared only after the stand-in's auth/gplus/disconnect has answered OK
        // (an error answer throws in GoogleUserDisconnectTask and leaves Ann signed in).
        await(() -> Data.appSession().getUser() == null);
        assertNull(Data.appSettings().googleUserName().get());
        assertEquals(View.GONE, row.getVisibility());
    }
}
