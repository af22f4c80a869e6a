/*
 * Exercises the photo source sheet, opened with a plain intent after a user is placed in the
 * session. A verified user sees the sheet stay open, taps the gallery button and gets result 2. A
 * newly signed-up user gets a dialog through the result proxy, and cancelling it closes the sheet
 * with RESULT_CANCELED.
 */
package com.pelnonix.android.ypmobile.reviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pelnonix.android.ypmobile.PhotoUploadSelectActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.task.login.UserFromSignUpTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The sheet that asks where a photo comes from: camera (result 1) or gallery (result 2), for verified users only. */
@RunWith(RobolectricTestRunner.class)
public class PhotoUploadSelectActivityTest extends PhotosAndTrackingTestBase {

    private PhotoUploadSelectActivity open() {
        return Robolectric.buildActivity(PhotoUploadSelectActivity.class, new Intent(context, PhotoUploadSelectActivity.class)).setup().get();
    }

    @Test
    public void aVerifiedUserChoosesTheGallery() throws Exception {
        signInAnn();
        PhotoUploadSelectActivity sheet = open();
        // Checked before the tap, so finishing afterwards can only come from the click.
        assertFalse(sheet.isFinishing());
        sheet.findViewById(R.id.gallery).performClick();

        assertTrue(sheet.isFinishing());
        assertEquals(2, shadowOf(sheet).getResultCode());
    }

    @Test
    public void anUnverifiedUserIsAskedToConfirmTheEmailAndTheSheetCloses() throws Exception {
        UserFromSignUpTask join = new UserFromSignUpTask(context);
        join.setAllFields(context, "Dee", "Park", "dee.park@example.com", "garden-44", "90012", "true");
        // Creates the account on the server first, so the sign-in below returns a user who has not
        // confirmed the email.
        join.execute();
        session.setUser(signIn("dee.park@example.com", "garden-44"));
        PhotoUploadSelectActivity sheet = open();
        // The dialog comes through ResultActivity; answer builds that screen and cancels its
        // latest dialog.
        answer(sheet, host -> ShadowDialog.getLatestDialog().cancel());
        waitFor(sheet::isFinishing);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(sheet).getResultCode());
    }
}
