/*
 * Tests the photo grid, uploader and single-photo screens, with native graphics. Before each test,
 * mediaStore writes a 64x48 JPEG to the cache directory and registers MediaPhotos under the media
 * store authority. It also maps PICKED to a stream over that file. grid() reads business 460001
 * from StubServer and opens the grid with that listing's img_paths. uploadFrom() takes the grid's
 * camera button through the uploader's chooser, the pick result and Done. The tests then call
 * settle() up to 50 times, waiting for the grid count, a flag count or a toast. They check the
 * photo server's view through listing().
 */
package com.pelnonix.android.ypmobile.gen1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.photouploader.ImageActivity;
import com.pelnonix.android.ypmobile.photouploader.ImageUploaderActivity;
import com.pelnonix.android.ypmobile.photouploader.PhotoGridActivity;
import com.pelnonix.android.ypmobile.photouploader.ReportViolationWebViewActivity;
import com.pelnonix.android.ypmobile.util.NetworkHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/**
 * The older photo path: the business's photo grid, a photo picked from the device's media store
 * through the uploader's chooser, sent to the stand-in photo server, then seen in the grid.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OlderPhotoUploadTest extends Gen1TestBase {

    /** The media store: one photo, its file path in the _data column (its bytes are registered by uri). */
    public static class MediaPhotos extends ContentProvider {
        /**
         * Static so the provider instance Robolectric creates can reach the file that mediaStore
         * wrote. It must be assigned before the first query.
         */
        static File photo;
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri, projection, selection and order. Every query returns the same single
         * row: id 1 and the photo's file path in the DATA column.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            rows.addRow(new Object[] {1, photo.getPath()});
            return rows;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Writes are not supported: insert returns null, and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The external images uri with "1" appended, which matches the _ID of the provider's only row.
     */
    public static final Uri PICKED = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");

    @Before
    public void mediaStore() throws Exception {
        mediaStore(context);
    }

    /** Puts one photo (a JPEG file) in the media store. */
    public static void mediaStore(Context context) throws Exception {
        MediaPhotos.photo = new File(context.getCacheDir(), "slice.jpg");
        try (FileOutputStream out = new FileOutputStream(MediaPhotos.photo)) {
            // Writes a blank 64 by 48 ARGB bitmap as a JPEG at quality 90, so the file holds real
            // image bytes for the uploader to read.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Queries against MediaStore.AUTHORITY are answered by MediaPhotos from here on.
        Robolectric.setupContentProvider(MediaPhotos.class, MediaStore.AUTHORITY);
        // Each request opens a new stream on the file. Supplier cannot throw checked exceptions,
        // so a missing file surfaces as IllegalStateException.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(PICKED, () -> {
            try {
                return new FileInputStream(MediaPhotos.photo);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The grid as the older business page opens it from its photo area, with the listing's photos. */
    private PhotoGridActivity grid() throws Exception {
        // The response bytes are decoded as UTF-8 and the "business" object is taken from the top
        // level.
        JSONObject listing = new JSONObject(new String(NetworkHelper.httpGet(StubServer.url() + "/v2/consumer/business?ypid=460001"), "UTF-8"))
                .getJSONObject("business");
        // "image.json" carries the img_paths array as a JSON string, and "image.upload" set to
        // true enables uploading from the grid.
        Intent open = new Intent(context, PhotoGridActivity.class).putExtra("businessid", "460001")
                .putExtra("businessheading", "Pizza").putExtra("image.json", listing.getJSONArray("img_paths").toString())
                .putExtra("image.upload", true);
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(PhotoGridActivity.class, open).setup().get();
    }

    /** From the grid's camera button: the gallery chosen, the media store's photo picked, Done pressed. */
    private ImageUploaderActivity uploadFrom(PhotoGridActivity grid) {
        grid.findViewById(R.id.mip_header_button_camera).performClick();
        // The uploader is built from the intent the camera button started on the grid.
        ImageUploaderActivity uploader = Robolectric.buildActivity(ImageUploaderActivity.class, shadowOf(grid).getNextStartedActivity()).setup().get();
        // Item 1 of the chooser dialog is the gallery, as this method's description says.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(uploader).getNextStartedActivityForResult();
        // The started intent is a wrapper whose EXTRA_INTENT holds the ACTION_PICK request.
        assertEquals(Intent.ACTION_PICK, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Answers the pick with RESULT_OK and PICKED as the data, which the registered provider
        // and stream supplier resolve.
        shadowOf(uploader).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(PICKED));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work posted after the dialog button, so the upload is under way when the caller
        // continues.
        ShadowLooper.idleMainLooper();
        return uploader;
    }

    @Test
    public void aPickedPhotoIsUploadedAndShownInTheGrid() throws Exception {
        signInAnn(null);
        PhotoGridActivity grid = grid();
        GridView photos = grid.findViewById(R.id.photo_grid);
        // The listing starts with two photos, so the upload must bring the count to three.
        assertEquals(2, photos.getAdapter().getCount());

        ImageUploaderActivity uploader = uploadFrom(grid);
        assertTrue(uploader.isFinishing());
        // Settles up to 50 times and stops once the grid shows a third photo.
        for (int i = 0; i < 50 && photos.getAdapter().getCount() < 3; i++) settle();
        assertEquals("Nice shot, thanks for sharing:)", ShadowToast.getTextOfLatestToast());
        assertEquals(3, photos.getAdapter().getCount());

        // Position 0 is the newest photo: the flag-and-remove test depends on the upload being
        // first in both the grid and the server listing.
        photos.performItemClick(null, 0, 0);
        ImageActivity photo = Robolectric.buildActivity(ImageActivity.class, shadowOf(grid).getNextStartedActivity()).setup().get();
        assertTrue(texts(photo).contains("Photo by Ann L. from YPmobile"));
    }

    /** The business's photos as the photo server lists them. */
    private static JSONArray listing() throws Exception {
        // Fetches the images of business 460001 from the application's photo endpoint, as a JSON
        // array.
        return new JSONArray(new String(NetworkHelper.httpGet(YPApplication.getApplication().getPhotoEndpointString() + "/business/460001/images"), "UTF-8"));
    }

    /** Opens the grid's first photo and picks the action from the photo view's report menu. */
    private ImageActivity photoAction(PhotoGridActivity grid, int action) {
        ((GridView) grid.findViewById(R.id.photo_grid)).performItemClick(null, 0, 0);
        ImageActivity photo = Robolectric.buildActivity(ImageActivity.class, shadowOf(grid).getNextStartedActivity()).setup().get();
        photo.findViewById(R.id.mip_header_button_report).performClick();
        // Runs the main looper so the "actions" fragment is attached. Without this, requireView
        // below would throw.
        ShadowLooper.idleMainLooper();
        photo.getSupportFragmentManager().findFragmentByTag("actions").requireView().findViewById(action).performClick();
        return photo;
    }

    @Test
    public void anUploadedPhotoIsFlaggedThenRemovedByItsUploader() throws Exception {
        signInAnn(null);
        PhotoGridActivity grid = grid();
        uploadFrom(grid);
        GridView photos = grid.findViewById(R.id.photo_grid);
        for (int i = 0; i < 50 && photos.getAdapter().getCount() < 3; i++) settle();
        // Takes the id of the first photo on the server before flagging, so its removal can be
        // checked at the end.
        String id = listing().getJSONObject(0).getString("id");

        assertTrue(photoAction(grid, R.id.flag_photo_inappropriate).isFinishing());
        // optInt returns 0 when "flag_count" is absent, so the loop waits until the server records
        // a flag.
        for (int i = 0; i < 50 && listing().getJSONObject(0).optInt("flag_count") == 0; i++) settle();
        assertEquals(1, listing().getJSONObject(0).getInt("flag_count"));

        ImageActivity photo = photoAction(grid, R.id.action_remove_photo);
        // Confirms the removal in the dialog the remove action opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(photo.isFinishing());
        // Settles up to 50 times, until the grid is back to the two original photos.
        for (int i = 0; i < 50 && photos.getAdapter().getCount() > 2; i++) settle();
        assertEquals(2, photos.getAdapter().getCount());
        // -1 means the id appears nowhere in the listing's JSON text, not even under another
        // photo.
        assertEquals(-1, listing().toString().indexOf(id));
    }

    @Test
    public void leavingTheCopyrightReportDoesNotOpenItAgain() throws Exception {
        signInAnn(null);
        ImageActivity photo = photoAction(grid(), R.id.flag_photo_copyright);
        Intent report = shadowOf(photo).getNextStartedActivity();
        assertEquals(ReportViolationWebViewActivity.class.getName(), report.getComponent().getClassName());
        // Cancelling the report must not make the photo screen start the report again.
        shadowOf(photo).receiveResult(report, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(photo).getNextStartedActivity());
    }

    @Test
    public void aRefusedUploadIsReported() throws Exception {
        // With "expired" passed to signInAnn, the upload is expected to be refused.
        signInAnn("expired");
        uploadFrom(grid());
        // getTextOfLatestToast is null until a toast is shown, so the loop waits for the first
        // one.
        for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) settle();
        assertEquals("We had a problem uploading your image. Try again?", ShadowToast.getTextOfLatestToast());
    }
}
