/*
 * Checks the photo picker the review form opens. MediaRows serves the device's images from static
 * path arrays and is registered under the media store authority before every test, with the
 * gallery permission granted. openFromReview takes the picker intent the review form's add-photo
 * button starts, adds any photos the form already holds, and waits for the gallery to load. tap
 * lays out the grid and clicks a tile. The tests then read the picked list from the picker's
 * result intent, count the grid's tiles, or deny the permission.
 */
package com.pelnonix.android.ypmobile.reviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.WriteReviewActivity;
import com.pelnonix.android.ypmobile.data.LocalImage;
import com.pelnonix.android.ypmobile.intent.PhotoPickerIntent;
import com.pelnonix.android.ypmobile.intent.WriteReviewIntent;
import com.pelnonix.android.ypmobile.localphotopicker.LocalPhotoPickerActivity;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Picking photos of the device for a review: the media store's images by album, the picked ones handed back. */
@RunWith(RobolectricTestRunner.class)
public class LocalPhotoPickerActivityTest extends PhotosAndTrackingTestBase {

    /** The device's media store: the photos on external storage (and in the phone's memory), in Camera or Download by their path. */
    public static class MediaRows extends ContentProvider {
        /**
         * Robolectric creates the provider itself, so the test hands it photos through static
         * fields that mediaStore sets before each test.
         */
        static String[] paths;
        /**
         * Phone-memory photos; empty unless a test fills them after mediaStore has run.
         */
        static String[] memory = {};
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each row fills the requested columns by position with these values: a descending
            // number, the path, an album chosen by whether the path contains Camera, and 100 times
            // the first number. With three paths, the first row is 3, its path, its album, 300.
            MatrixCursor rows = new MatrixCursor(projection);
            // The internal-content URI gets the memory list; any other URI gets the external
            // paths.
            String[] paths = uri.equals(MediaStore.Images.Media.INTERNAL_CONTENT_URI) ? memory : MediaRows.paths;
            for (int i = 0; i < paths.length; i++) {
                rows.addRow(new Object[] {paths.length - i, paths[i], paths[i].contains("Camera") ? "Camera" : "Download", 100 * (paths.length - i)});
            }
            return rows;
        }
        /**
         * Writes are ignored: the picker only reads from this provider.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void mediaStore() {
        // In query order the three photos are c2, d1 and c1.
        mediaStore("/sdcard/DCIM/Camera/c2.jpg", "/sdcard/Download/d1.jpg", "/sdcard/DCIM/Camera/c1.jpg");
    }

    /** Registers the media store with those photos and grants the gallery permission. */
    static void mediaStore(String... paths) {
        MediaRows.paths = paths;
        // Resetting memory keeps a list one test sets from reaching the next.
        MediaRows.memory = new String[0];
        // Registering under MediaStore.AUTHORITY makes the picker's media queries resolve to
        // MediaRows.
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        // With READ_MEDIA_IMAGES granted the picker loads at once;
        // refusingTheGalleryPermissionClosesThePicker takes it away again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    /** The picker as the review form opens it from its add-photo button, with the photos the form holds. */
    private LocalPhotoPickerActivity openFromReview(int held) throws Exception {
        signInAnn();
        WriteReviewIntent intent = new WriteReviewIntent(context);
        intent.setBusiness(business("460003"));
        WriteReviewActivity review = Robolectric.buildActivity(WriteReviewActivity.class, intent).setup().get();
        review.findViewById(R.id.write_review_add_photo_btn).performClick();
        // The intent the add-photo button starts is reused, so the picker sees the review form's
        // own extras.
        Intent pick = shadowOf(review).getNextStartedActivityForResult().intent;
        ArrayList<LocalImage> photos = new ArrayList<>();
        // Held photos get /sdcard/held paths, which do not appear in the media store, so the
        // results can tell them apart from picked ones.
        for (int i = 0; i < held; i++) {
            LocalImage photo = new LocalImage();
            photo.localImagePath = "/sdcard/held" + i + ".jpg";
            photos.add(photo);
        }
        // LocalPhotos tells the picker which photos the form already holds.
        pick.putParcelableArrayListExtra("LocalPhotos", photos);
        LocalPhotoPickerActivity picker = Robolectric.buildActivity(LocalPhotoPickerActivity.class, pick).setup().get();
        waitFor(() -> picker.getKeyList() != null);
        return picker;
    }

    static void tap(Activity picker, int position) {
        RecyclerView grid = picker.findViewById(R.id.gallery_recycler_view);
        grid.measure(0, 0);
        // A 4000-pixel height binds every tile; findViewHolderForAdapterPosition returns null for
        // a position that has no bound view.
        grid.layout(0, 0, 1080, 4000);
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.griditem_local_image).performClick();
    }

    @Test
    public void thePickedPhotoGoesBackToTheReview() throws Exception {
        LocalPhotoPickerActivity picker = openFromReview(0);
        // After the camera tile at 0 and c2 at 1, position 2 is d1, the path asserted below.
        tap(picker, 2);
        picker.findViewById(R.id.toolbar_right_menu_item).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        ArrayList<LocalImage> picked = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("LocalPhotos");
        assertEquals(1, picked.size());
        assertEquals("/sdcard/Download/d1.jpg", picked.get(0).localImagePath);
    }

    @Test
    public void noMoreThanTenPhotosArePicked() throws Exception {
        // Ten photos are already held, so the tapped photo is not added and the result keeps only
        // the ten held ones.
        LocalPhotoPickerActivity picker = openFromReview(10);
        tap(picker, 2);
        picker.findViewById(R.id.toolbar_right_menu_item).performClick();

        ArrayList<LocalImage> picked = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("LocalPhotos");
        assertEquals(10, picked.size());
        for (LocalImage photo : picked) assertTrue(photo.localImagePath.startsWith("/sdcard/held"));
    }

    @Test
    public void aPhotoInThePhonesMemoryIsListedWithTheOthers() throws Exception {
        // Set after @Before has reset it and before the picker runs its queries.
        MediaRows.memory = new String[] {"/data/DCIM/Camera/m1.jpg"};
        LocalPhotoPickerActivity picker = openFromReview(0);
        RecyclerView grid = picker.findViewById(R.id.gallery_recycler_view);
        // The camera tile, the three photos on the card and the one in memory.
        assertEquals(5, grid.getAdapter().getItemCount());
    }

    @Test
    public void refusingTheGalleryPermissionClosesThePicker() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        LocalPhotoPickerActivity picker = Robolectric.buildActivity(LocalPhotoPickerActivity.class, new PhotoPickerIntent(context, false)).setup().get();
        String[] asked = shadowOf(picker).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, asked[0]);

        // Request code 5 is passed back with a denial. The picker then finishes and never loads
        // its key list.
        picker.onRequestPermissionsResult(5, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(picker.isFinishing());
        assertNull(picker.getKeyList());
    }
}
