/*
 * Exercises the older photo upload screen under Robolectric. A shared helper opens the screen for
 * a business with the gallery as its source, answers the gallery pick with a media-store photo and
 * types a caption. Each test then presses submit. The before-hook prepares the media store,
 * empties FileProvider's cached roots and grants storage read access before any screen is built.
 * One test checks the success toast and that the business's photo list starts with the caption.
 * The other corrupts the user's token and checks that the server's message appears in a "message"
 * fragment while the screen stays open.
 */
package com.pelnonix.android.ypmobile.reviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.pelnonix.android.ypmobile.PhotoUploadActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.gen1.OlderPhotoUploadTest;
import com.pelnonix.android.ypmobile.intent.PhotoUploadIntent;
import com.pelnonix.android.ypmobile.task.BusinessPhotosTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The older photo upload: a photo of the device's media store picked from the gallery, captioned
 * and sent to the stand-in photo server.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoUploadActivityTest extends PhotosAndTrackingTestBase {

    @Before
    public void mediaStore() throws Exception {
        // Runs before any screen opens, because pickForBusiness returns
        // OlderPhotoUploadTest.PICKED as the chosen item.
        OlderPhotoUploadTest.mediaStore(context);
        // FileProvider keeps each authority's roots in a static; each test has its own files directory.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // The permission is granted on the application itself, so it is already in place when the
        // activity is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Opened as the business page opens it once the source sheet answers "gallery" (2); the page's
     * add-photo button now opens the newer photo picker, whose answer is not a source.
     */
    private PhotoUploadActivity pickForBusiness() throws Exception {
        // Signs in first so the session holds a user; the refused-upload test later changes that
        // user's token.
        signInAnn();
        PhotoUploadIntent open = new PhotoUploadIntent(context);
        open.setBusiness(business("460001"));
        open.setPageName("mip");
        open.setSource(2);
        PhotoUploadActivity upload = Robolectric.buildActivity(PhotoUploadActivity.class, open).setup().get();
        // By the end of setup the screen has asked for a gallery pick, and the next
        // started-for-result intent is that request.
        ShadowActivity.IntentForResult pick = shadowOf(upload).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Replies as the gallery would, with RESULT_OK and the media-store item as data, on the
        // same request intent.
        shadowOf(upload).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(OlderPhotoUploadTest.PICKED));
        ((EditText) upload.findViewById(R.id.photo_upload_caption)).setText("Wood-fired oven");
        return upload;
    }

    @Test
    public void aPickedPhotoIsUploadedToTheBusiness() throws Exception {
        PhotoUploadActivity upload = pickForBusiness();
        // Submit is a menu item, so it is clicked through the activity's shadow.
        shadowOf(upload).clickMenuItem(R.id.menu_item_submit);
        // The upload completes outside the click, so waitFor idles the main looper until the
        // screen closes, or fails after its retries.
        waitFor(upload::isFinishing);

        assertEquals("Your photo has been submitted.", ShadowToast.getTextOfLatestToast());
        BusinessPhotosTask photos = new BusinessPhotosTask(context);
        photos.setYpid("460001");
        // The list is fetched again from the server, and its first photo must carry the caption
        // typed in pickForBusiness.
        assertEquals("Wood-fired oven", photos.execute()[0].caption);
    }

    @Test
    public void aRefusedUploadShowsTheServersMessage() throws Exception {
        PhotoUploadActivity upload = pickForBusiness();
        // The token changes after the pick, so only the submit request uses the bad token.
        session.getUser().accessToken.token = "expired";
        shadowOf(upload).clickMenuItem(R.id.menu_item_submit);
        // Waits on the fragment, not on finishing, since a refusal leaves the screen open.
        waitFor(() -> upload.getSupportFragmentManager().findFragmentByTag("message") != null);

        Fragment message = upload.getSupportFragmentManager().findFragmentByTag("message");
        assertEquals("Unauthorized: sign in required", message.getArguments().getString("message"));
        assertFalse(upload.isFinishing());
    }
}
