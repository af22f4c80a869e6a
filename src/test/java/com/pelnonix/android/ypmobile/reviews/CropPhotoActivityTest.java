/*
 * Checks the crop step that follows picking a profile photo, and that cancelling the crop writes
 * nothing. Each test writes a real JPEG into the cache directory with photo. The first test
 * registers that JPEG as the only media-store photo and drives the picker with cropping switched
 * on. It confirms the picked photo and presses done on the crop screen the picker starts, then
 * decodes the file named in the picker's result to check its size. The second test opens the crop
 * screen directly with a source and destination path and presses cancel.
 */
package com.pelnonix.android.ypmobile.reviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelnonix.android.ypmobile.CropPhotoActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.intent.CropPhotoIntent;
import com.pelnonix.android.ypmobile.intent.PhotoPickerIntent;
import com.pelnonix.android.ypmobile.localphotopicker.LocalPhotoPickerActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Cropping the photo picked for a profile picture to the 150 by 150 square the profile shows. */
@RunWith(RobolectricTestRunner.class)
public class CropPhotoActivityTest extends PhotosAndTrackingTestBase {

    /**
     * Compresses a blank ARGB bitmap of the given size as a JPEG at quality 90. Every call writes
     * the same me.jpg, so a test has just one such photo at a time.
     */
    private File photo(int width, int height) throws Exception {
        File file = new File(context.getCacheDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void theProfilePhotoIsCroppedToASquare() throws Exception {
        // 640 by 480 is wider than tall, so a square crop must cut the width; the asserted 150 by
        // 150 is the size the crop produces, not a factor of these numbers.
        LocalPhotoPickerActivityTest.mediaStore(photo(640, 480).getPath());
        // As the profile editor opens the picker.
        PhotoPickerIntent intent = new PhotoPickerIntent(context, false);
        intent.skipVerify(true);
        intent.setIsProfilePicture(true);
        intent.cropImage(true);
        // The profile and crop flags must be set before building, because the intent is read at
        // setup.
        LocalPhotoPickerActivity picker = Robolectric.buildActivity(LocalPhotoPickerActivity.class, intent).setup().get();
        // Tiles can only be tapped once the picker has loaded its key list, which stays null until
        // then.
        waitFor(() -> picker.getKeyList() != null);
        // Position 0 of the grid is the camera tile, so position 1 is the single registered photo.
        LocalPhotoPickerActivityTest.tap(picker, 1);
        picker.findViewById(R.id.toolbar_right_menu_item).performClick();
        // The crop screen the picker starts is handed to answer, which presses done so a result
        // reaches the picker.
        answer(picker, crop -> crop.findViewById(R.id.crop_photo_done).performClick());
        // With cropping on, the picker finishes only after the crop result has come back.
        waitFor(picker::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Bitmap cropped = BitmapFactory.decodeFile(shadowOf(picker).getResultIntent().getStringExtra("photo_path"));
        assertEquals(150, cropped.getWidth());
        assertEquals(150, cropped.getHeight());
    }

    @Test
    public void cancelWritesNothing() throws Exception {
        // out.jpg is never created beforehand, so its absence after cancel shows the crop screen
        // wrote nothing.
        File out = new File(context.getCacheDir(), "out.jpg");
        CropPhotoIntent intent = new CropPhotoIntent(context);
        intent.setSourcePath(photo(64, 48).getPath());
        intent.setDestinationPath(out.getPath());
        CropPhotoActivity crop = Robolectric.buildActivity(CropPhotoActivity.class, intent).setup().get();
        crop.findViewById(R.id.crop_photo_cancel).performClick();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        assertTrue(crop.isFinishing());
        assertFalse(out.exists());
    }
}
