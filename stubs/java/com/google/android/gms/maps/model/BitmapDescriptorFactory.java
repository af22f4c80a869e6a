package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for play-services-maps' BitmapDescriptorFactory (see GoogleMap).
 */
public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;
    public static final float HUE_ORANGE = 30.0f;
    public static final float HUE_YELLOW = 60.0f;
    public static final float HUE_GREEN = 120.0f;
    public static final float HUE_CYAN = 180.0f;
    public static final float HUE_AZURE = 210.0f;
    public static final float HUE_BLUE = 240.0f;
    public static final float HUE_VIOLET = 270.0f;
    public static final float HUE_MAGENTA = 300.0f;
    public static final float HUE_ROSE = 330.0f;

    private BitmapDescriptorFactory() {}

    public static BitmapDescriptor fromResource(int resourceId) { return new BitmapDescriptor(null, resourceId, null, null, 0f); }
    public static BitmapDescriptor fromAsset(String assetName) { return new BitmapDescriptor(null, 0, assetName, null, 0f); }
    /**
     * The name is decoded as a path, so a bare name is not looked up in the app's internal storage
     * as the SDK does.
     */
    public static BitmapDescriptor fromFile(String fileName) { return new BitmapDescriptor(null, 0, null, fileName, 0f); }
    public static BitmapDescriptor fromPath(String absolutePath) { return new BitmapDescriptor(null, 0, null, absolutePath, 0f); }
    public static BitmapDescriptor defaultMarker() { return defaultMarker(HUE_RED); }
    public static BitmapDescriptor defaultMarker(float hue) { return new BitmapDescriptor(null, 0, null, null, hue); }
    public static BitmapDescriptor fromBitmap(Bitmap image) { return new BitmapDescriptor(image, 0, null, null, 0f); }
}
