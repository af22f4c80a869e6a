/*
 * Projects on a flat Mercator plane from the camera's target and zoom only, ignoring the tilt and
 * bearing that the real projection takes into account.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for play-services-maps' Projection (see GoogleMap): screen pixels to and from LatLng for
 * the map's camera, size and padding. The camera target sits at the centre of the padded area.
 */
public final class Projection {
    private final GoogleMap mMap;

    Projection(GoogleMap map) {
        mMap = map;
    }

    private double centerX() {
        int[] p = mMap.padding();
        return p[0] + (mMap.width() - p[0] - p[2]) / 2.0;
    }

    private double centerY() {
        int[] p = mMap.padding();
        return p[1] + (mMap.height() - p[1] - p[3]) / 2.0;
    }

    public final Point toScreenLocation(LatLng location) {
        double world = mMap.worldSize(mMap.getCameraPosition().zoom);
        LatLng target = mMap.getCameraPosition().target;
        double dx = (GoogleMap.mercatorX(location.longitude) - GoogleMap.mercatorX(target.longitude)) * world;
        double dy = (GoogleMap.mercatorY(location.latitude) - GoogleMap.mercatorY(target.latitude)) * world;
        return new Point((int) Math.round(centerX() + dx), (int) Math.round(centerY() + dy));
    }

    public final LatLng fromScreenLocation(Point point) {
        double world = mMap.worldSize(mMap.getCameraPosition().zoom);
        LatLng target = mMap.getCameraPosition().target;
        double x = GoogleMap.mercatorX(target.longitude) + (point.x - centerX()) / world;
        double y = GoogleMap.mercatorY(target.latitude) + (point.y - centerY()) / world;
        return new LatLng(GoogleMap.latitude(y), GoogleMap.longitude(x));
    }

    public final VisibleRegion getVisibleRegion() {
        int w = mMap.width(), h = mMap.height();
        LatLng nearLeft = fromScreenLocation(new Point(0, h));
        LatLng nearRight = fromScreenLocation(new Point(w, h));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(w, 0));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }
}
