package com.pelnonix.android.ypmobile.photouploader;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decoding, turning upright and parsing of the photos the older photo screens show and upload.
 */
public class PhotoUtils {

    /**
     * Decodes the image at uri, sampled down by powers of two until neither side is above
     * maxSize. Returns null when it cannot be read.
     */
    public static Bitmap getBitmap(Uri uri, ContentResolver resolver, int maxSize, String tag) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = resolver.openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            int scale = 1;
            while (options.outWidth / scale > maxSize || options.outHeight / scale > maxSize) {
                scale *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            in = resolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (IOException | RuntimeException e) {
            Log.e(tag, "cannot decode " + uri, e);
            return null;
        }
    }

    /**
     * The clockwise turn, in degrees, that the image's EXIF orientation asks for; 0 when there
     * is none or it cannot be read.
     */
    public static int getRotationDegrees(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    public static Bitmap rotateImage(Bitmap bitmap, int degrees) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Parses the photo server's JSON array of images. Entries that are not objects are skipped,
     * and text that is not an array gives an empty list.
     */
    public static ArrayList<ImageData> parseImgPaths(String json) {
        ArrayList<ImageData> images = new ArrayList<ImageData>();
        if (json == null) {
            return images;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                if (array.optJSONObject(i) != null) {
                    images.add(new ImageData(array.optJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return images;
    }
}
