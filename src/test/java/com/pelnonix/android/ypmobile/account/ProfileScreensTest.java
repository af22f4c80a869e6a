package com.pelnonix.android.ypmobile.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.intent.ProfileIntent;
import com.pelnonix.android.ypmobile.me.UserProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The profile and account screens as the program starts them, for Ann signed in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest extends AccountTestBase {

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The bottom navigation's "me": Ann's own profile, with her settings and edit buttons. */
    @Test
    public void ownProfileShowsAnnWithSettingsAndEdit() throws Exception {
        Data.appSession().setUser(signIn(ANN, ANN_PASSWORD));
        ProfileIntent intent = new ProfileIntent(context);
        intent.setProfilePrivate();
        Activity screen = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        await(() -> "Ann L.".equals(text(screen, R.id.profile_name)));
        assertEquals("Los Angeles,CA", text(screen, R.id.profile_member_city_state));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.profile_settings).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.profile_edit).getVisibility());
    }

    /** Another user's profile by id, as a review's author opens it: no settings, no edit. */
    @Test
    public void publicProfileShowsBoWithoutSettingsOrEdit() throws Exception {
        Data.appSession().setUser(signIn(ANN, ANN_PASSWORD));
        ProfileIntent intent = new ProfileIntent(context);
        intent.setProfilePublic();
        intent.setUserId("7002");
        Activity screen = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        await(() -> "Bo M.".equals(text(screen, R.id.profile_name)));
        assertEquals(View.GONE, screen.findViewById(R.id.profile_settings).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.profile_edit).getVisibility());
    }
}
