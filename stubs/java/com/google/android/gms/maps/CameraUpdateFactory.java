/*
 * Updates are worked out when GoogleMap applies them; newLatLngBounds with padding only, which the
 * real SDK rejects with an IllegalStateException before the map is laid out, here falls back to
 * the screen size instead.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for play-services-maps' CameraUpdateFactory (see GoogleMap).
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    private static CameraPosition at(CameraPosition from, LatLng target, float zoom) {
        return new CameraPosition(target, zoom, from.tilt, from.bearing);
    }

    public static CameraUpdate zoomIn() { return zoomBy(1f); }
    public static CameraUpdate zoomOut() { return zoomBy(-1f); }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate(map -> at(map.getCameraPosition(), map.getCameraPosition().target, zoom));
    }

    public static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate(map -> at(map.getCameraPosition(), map.getCameraPosition().target, map.getCameraPosition().zoom + amount));
    }

    public static CameraUpdate zoomBy(final float amount, final Point focus) {
        return new CameraUpdate(map -> {
            LatLng fixed = map.getProjection().fromScreenLocation(focus);
            CameraPosition zoomed = at(map.getCameraPosition(), map.getCameraPosition().target, map.getCameraPosition().zoom + amount);
            double scale = Math.pow(2, -amount);
            LatLng target = map.getCameraPosition().target;
            return at(zoomed, new LatLng(fixed.latitude + (target.latitude - fixed.latitude) * scale,
                    fixed.longitude + (target.longitude - fixed.longitude) * scale), zoomed.zoom);
        });
    }

    public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
        return new CameraUpdate(map -> {
            Point center = map.getProjection().toScreenLocation(map.getCameraPosition().target);
            LatLng target = map.getProjection().fromScreenLocation(new Point((int) (center.x + xPixel), (int) (center.y + yPixel)));
            return at(map.getCameraPosition(), target, map.getCameraPosition().zoom);
        });
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate(map -> position);
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate(map -> at(map.getCameraPosition(), target, map.getCameraPosition().zoom));
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate(map -> at(map.getCameraPosition(), target, zoom));
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(map -> map.fit(bounds, map.width(), map.height(), padding));
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate(map -> map.fit(bounds, width, height, padding));
    }
}
