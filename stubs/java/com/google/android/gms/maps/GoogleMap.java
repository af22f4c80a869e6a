/*
 * Keeps the camera, markers and settings in memory and applies each camera update at once, so
 * every camera listener runs before moveCamera or animateCamera returns; there are no tiles,
 * traffic, building or indoor layers, and the long-click and info-window listeners and the
 * info-window adapter are stored but never called in this stub.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleMap (play-services-maps), which needs the Play services
 * map module and draws nothing and calls nothing back without it. This one keeps the map's state in
 * plain Java: the camera (Web Mercator, 256 dp tiles), the padding, the markers, the settings and
 * the listeners, which it calls as the real map does (camera change and idle after each camera
 * update, marker and map clicks from MapView's taps).
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;
        void onCameraMoveStarted(int reason);
    }
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnMapLoadedCallback { void onMapLoaded(); }
    public interface CancelableCallback { void onFinish(); void onCancel(); }
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    private final Context mContext;
    private View mView;
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private final int[] mPadding = new int[4];
    private final List<Marker> mMarkers = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private boolean mMyLocationEnabled;
    private int mMapType = MAP_TYPE_NORMAL;
    private OnCameraChangeListener mCameraChangeListener;
    private OnCameraIdleListener mCameraIdleListener;
    private OnCameraMoveListener mCameraMoveListener;
    private OnCameraMoveStartedListener mCameraMoveStartedListener;
    private OnMapClickListener mMapClickListener;
    private OnMapLongClickListener mMapLongClickListener;
    private OnMarkerClickListener mMarkerClickListener;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private InfoWindowAdapter mInfoWindowAdapter;

    GoogleMap(Context context, View view) {
        mContext = context;
        mView = view;
    }

    public final CameraPosition getCameraPosition() { return mCamera; }
    /**
     * Fixed at 21 in this stub, while the real map reports the limit for the current map type and
     * place.
     */
    public final float getMaxZoomLevel() { return 21f; }
    public final float getMinZoomLevel() { return 2f; }

    public final void moveCamera(CameraUpdate update) {
        moveTo(update.apply(this), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public final void animateCamera(CameraUpdate update) { animateCamera(update, 0, null); }
    public final void animateCamera(CameraUpdate update, CancelableCallback callback) { animateCamera(update, 0, callback); }
    /**
     * Unlike the real map, nothing is animated: durationMs is ignored, the camera jumps, and
     * onFinish runs before this returns.
     */
    public final void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveTo(update.apply(this), OnCameraMoveStartedListener.REASON_API_ANIMATION);
        if (callback != null) callback.onFinish();
    }

    public final void stopAnimation() {}

    /** Camera moves from a drag on MapView. */
    void moveByGesture(CameraPosition position) {
        moveTo(position, OnCameraMoveStartedListener.REASON_GESTURE);
    }

    private void moveTo(CameraPosition position, int reason) {
        float zoom = Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), position.zoom));
        mCamera = new CameraPosition(position.target, zoom, position.tilt, position.bearing);
        if (mCameraMoveStartedListener != null) mCameraMoveStartedListener.onCameraMoveStarted(reason);
        if (mCameraMoveListener != null) mCameraMoveListener.onCameraMove();
        if (mCameraChangeListener != null) mCameraChangeListener.onCameraChange(mCamera);
        if (mCameraIdleListener != null) mCameraIdleListener.onCameraIdle();
        invalidate();
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers, this::invalidate);
        mMarkers.add(marker);
        invalidate();
        return marker;
    }

    public final void clear() {
        mMarkers.clear();
        invalidate();
    }

    public final int getMapType() { return mMapType; }
    public final void setMapType(int type) { mMapType = type; }
    public final boolean isTrafficEnabled() { return false; }
    public final void setTrafficEnabled(boolean enabled) {}
    public final boolean isBuildingsEnabled() { return false; }
    public final void setBuildingsEnabled(boolean enabled) {}
    public final boolean isIndoorEnabled() { return false; }
    public final boolean setIndoorEnabled(boolean enabled) { return false; }

    public final boolean isMyLocationEnabled() { return mMyLocationEnabled; }

    /** Like the real map, needs the location permission. */
    public final void setMyLocationEnabled(boolean enabled) {
        if (enabled && mContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != 0
                && mContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != 0) {
            throw new SecurityException("my location requires ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        mMyLocationEnabled = enabled;
    }

    /** The device's last known fix, while the my-location layer is on. */
    public final Location getMyLocation() {
        if (!mMyLocationEnabled) return null;
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return gps != null ? gps : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    public final UiSettings getUiSettings() { return mUiSettings; }
    public final Projection getProjection() { return new Projection(this); }

    public final void setOnCameraChangeListener(OnCameraChangeListener l) { mCameraChangeListener = l; }
    public final void setOnCameraIdleListener(OnCameraIdleListener l) { mCameraIdleListener = l; }
    public final void setOnCameraMoveListener(OnCameraMoveListener l) { mCameraMoveListener = l; }
    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener l) { mCameraMoveStartedListener = l; }
    public final void setOnMapClickListener(OnMapClickListener l) { mMapClickListener = l; }
    public final void setOnMapLongClickListener(OnMapLongClickListener l) { mMapLongClickListener = l; }
    public final void setOnMarkerClickListener(OnMarkerClickListener l) { mMarkerClickListener = l; }
    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { mInfoWindowClickListener = l; }
    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) { mInfoWindowAdapter = adapter; }
    /**
     * Calls back at once, not after the map has finished rendering as the real map does.
     */
    public final void setOnMapLoadedCallback(OnMapLoadedCallback callback) { if (callback != null) callback.onMapLoaded(); }

    public final void setPadding(int left, int top, int right, int bottom) {
        mPadding[0] = left; mPadding[1] = top; mPadding[2] = right; mPadding[3] = bottom;
    }

    public final void setContentDescription(String description) { if (mView != null) mView.setContentDescription(description); }

    // --- what MapView, Projection and CameraUpdate read ---

    List<Marker> markers() { return mMarkers; }

    void invalidate() { if (mView != null) mView.invalidate(); }

    /** A tap on the map: the marker drawn there, else the map itself. */
    void tap(float x, float y) {
        float slop = 24 * density();
        Projection projection = getProjection();
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            if (!marker.isVisible()) continue;
            Point p = projection.toScreenLocation(marker.getPosition());
            if (Math.abs(p.x - x) <= slop && Math.abs(p.y - y) <= slop) {
                // With no listener or a false return, only the info window is shown; the real map
                // also moves the camera to the marker.
                if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                }
                return;
            }
        }
        if (mMapClickListener != null) mMapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
    }

    float density() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        return metrics.density;
    }

    /** The map's size in pixels; before layout, the screen's. */
    int width() {
        return mView != null && mView.getWidth() > 0 ? mView.getWidth() : mContext.getResources().getDisplayMetrics().widthPixels;
    }

    int height() {
        return mView != null && mView.getHeight() > 0 ? mView.getHeight() : mContext.getResources().getDisplayMetrics().heightPixels;
    }

    int[] padding() { return mPadding; }

    /** Side of the whole world in pixels at the zoom. */
    double worldSize(float zoom) { return 256 * density() * Math.pow(2, zoom); }

    static double mercatorX(double lng) { return (lng + 180) / 360; }

    static double mercatorY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double longitude(double x) { return x * 360 - 180; }

    static double latitude(double y) { return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))); }

    /** The camera that fits bounds into width x height pixels less padding on each side. */
    CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
        double x1 = mercatorX(bounds.southwest.longitude), x2 = mercatorX(bounds.northeast.longitude);
        if (x2 < x1) x2 += 1;
        double y1 = mercatorY(bounds.northeast.latitude), y2 = mercatorY(bounds.southwest.latitude);
        double w = Math.max(1, width - 2 * padding), h = Math.max(1, height - 2 * padding);
        double dx = Math.max(x2 - x1, 1e-9), dy = Math.max(y2 - y1, 1e-9);
        double zoom = Math.log(Math.min(w / dx, h / dy) / (256 * density())) / Math.log(2);
        LatLng center = new LatLng(latitude((y1 + y2) / 2), longitude(((x1 + x2) / 2) % 1));
        return new CameraPosition(center, (float) Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), zoom)), 0f, 0f);
    }
}
