// Stand-in for the Google Maps add-on for Android (com.google.android.maps, not served): converts
// between points and the map view's pixels.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);
}
