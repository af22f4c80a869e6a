package com.pelnonix.android.ypmobile.reviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.AddPhotoActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.BusinessPhoto;
import com.pelnonix.android.ypmobile.data.LocalImage;
import com.pelnonix.android.ypmobile.intent.AddPhotoIntent;
import com.pelnonix.android.ypmobile.task.BusinessPhotosTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Adding a photo of a business: a caption typed under it, then the upload. */
@RunWith(RobolectricTestRunner.class)
public class AddPhotoActivityTest extends P9TestBase {

    /** The screen as the photo picker opens it, with one picked photo. */
    private AddPhotoActivity open() throws Exception {
        signInAnn();
        File file = new File(context.getCacheDir(), "latte.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        LocalImage photo = new LocalImage();
        photo.localImagePath = file.getPath();
        ArrayList<LocalImage> photos = new ArrayList<>();
        photos.add(photo);
        AddPhotoIntent intent = new AddPhotoIntent(context);
        intent.setBusiness(business("460003"));
        intent.setPhotos(photos);
        return Robolectric.buildActivity(AddPhotoActivity.class, intent).setup().get();
    }

    @Test
    public void aCaptionedPhotoIsUploadedToTheBusiness() throws Exception {
        AddPhotoActivity activity = open();
        ((EditText) activity.findViewById(R.id.photo_upload_caption)).setText("Latte art");
        activity.findViewById(R.id.submit_btn).performClick();
        waitFor(activity::isFinishing);

        BusinessPhotosTask photos = new BusinessPhotosTask(context);
        photos.setYpid("460003");
        BusinessPhoto first = photos.execute()[0];
        assertEquals("Latte art", first.caption);
    }

    @Test
    public void aRefusedUploadKeepsThePhotoWithTheErrorBar() throws Exception {
        AddPhotoActivity activity = open();
        session.getUser().accessToken.token = "expired";
        activity.findViewById(R.id.submit_btn).performClick();
        waitFor(() -> activity.findViewById(R.id.error_messaging_bar).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.error_bar_text), ((TextView) activity.findViewById(R.id.err_message_text)).getText().toString());
        assertEquals(1, ((android.view.ViewGroup) activity.findViewById(R.id.photo_list_container)).getChildCount());
        assertFalse(activity.isFinishing());
    }
}
