/*
 * Keeps its source and decodes it on each bitmap() call; failures and default markers give null.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Stand-in for play-services-maps' BitmapDescriptor (see GoogleMap): a marker icon given as a
 * bitmap, a drawable resource, an asset or a file.
 */
public final class BitmapDescriptor {
    private final Bitmap mBitmap;
    private final int mResource;
    private final String mAsset;
    private final String mPath;
    final float mHue;

    BitmapDescriptor(Bitmap bitmap, int resource, String asset, String path, float hue) {
        mBitmap = bitmap;
        mResource = resource;
        mAsset = asset;
        mPath = path;
        mHue = hue;
    }

    Bitmap bitmap(Context context) {
        try {
            if (mBitmap != null) return mBitmap;
            if (mResource != 0) return BitmapFactory.decodeResource(context.getResources(), mResource);
            if (mAsset != null) return BitmapFactory.decodeStream(context.getAssets().open(mAsset));
            if (mPath != null) return BitmapFactory.decodeFile(mPath);
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
