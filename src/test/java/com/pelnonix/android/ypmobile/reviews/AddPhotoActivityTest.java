/*
 * Opens AddPhotoActivity through the base class's openAddPhoto, then submits it in two ways. With
 * a caption, the test waits for the activity to finish and reads the business's photos back from
 * the server. With an invalid token, it waits for the error bar and checks that the picked photo
 * stays and the activity stays open.
 */
package com.pelnonix.android.ypmobile.reviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.AddPhotoActivity;
import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.BusinessPhoto;
import com.pelnonix.android.ypmobile.task.BusinessPhotosTask;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Adding a photo of a business: a caption typed under it, then the upload. */
@RunWith(RobolectricTestRunner.class)
public class AddPhotoActivityTest extends PhotosAndTrackingTestBase {

    @Test
    public void aCaptionedPhotoIsUploadedToTheBusiness() throws Exception {
        AddPhotoActivity activity = openAddPhoto();
        // Both controls must be on screen, not merely present in the layout, before they are used.
        OnScreen.assertOnScreen(activity.findViewById(R.id.photo_upload_caption));
        OnScreen.assertOnScreen(activity.findViewById(R.id.submit_btn));
        ((EditText) activity.findViewById(R.id.photo_upload_caption)).setText("Latte art");
        activity.findViewById(R.id.submit_btn).performClick();
        // The server is only queried after the activity has finished.
        waitFor(activity::isFinishing);

        BusinessPhotosTask photos = new BusinessPhotosTask(context);
        photos.setYpid("460003");
        // The first photo returned for business 460003 is expected to be the one just uploaded.
        BusinessPhoto first = photos.execute()[0];
        assertEquals("Latte art", first.caption);
    }

    @Test
    public void aRefusedUploadKeepsThePhotoWithTheErrorBar() throws Exception {
        AddPhotoActivity activity = openAddPhoto();
        // The token is replaced after the activity has opened, so the upload request itself is the
        // step that fails.
        session.getUser().accessToken.token = "expired";
        activity.findViewById(R.id.submit_btn).performClick();
        waitFor(() -> activity.findViewById(R.id.error_messaging_bar).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.error_bar_text), ((TextView) activity.findViewById(R.id.err_message_text)).getText().toString());
        // The picked photo is still listed, as the single child of the photo list container.
        assertEquals(1, ((android.view.ViewGroup) activity.findViewById(R.id.photo_list_container)).getChildCount());
        assertFalse(activity.isFinishing());
    }
}
