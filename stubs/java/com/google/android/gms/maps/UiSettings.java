/*
 * Keeps each switch as a plain field that its setter writes and its getter reads back, with no
 * other effect made here.
 */
package com.google.android.gms.maps;

/**
 * Stand-in for play-services-maps' UiSettings (see GoogleMap): the map's control and gesture
 * switches. MapView honours the scroll gestures switch.
 */
public final class UiSettings {
    private boolean mZoomControls, mCompass = true, mMyLocationButton = true, mIndoorLevelPicker = true,
            mScroll = true, mZoom = true, mTilt = true, mRotate = true, mScrollDuringRotateOrZoom = true,
            mMapToolbar = true;

    public final void setZoomControlsEnabled(boolean enabled) { mZoomControls = enabled; }
    public final void setCompassEnabled(boolean enabled) { mCompass = enabled; }
    public final void setMyLocationButtonEnabled(boolean enabled) { mMyLocationButton = enabled; }
    public final void setIndoorLevelPickerEnabled(boolean enabled) { mIndoorLevelPicker = enabled; }
    public final void setScrollGesturesEnabled(boolean enabled) { mScroll = enabled; }
    public final void setZoomGesturesEnabled(boolean enabled) { mZoom = enabled; }
    public final void setTiltGesturesEnabled(boolean enabled) { mTilt = enabled; }
    public final void setRotateGesturesEnabled(boolean enabled) { mRotate = enabled; }
    public final void setScrollGesturesEnabledDuringRotateOrZoom(boolean enabled) { mScrollDuringRotateOrZoom = enabled; }
    public final void setMapToolbarEnabled(boolean enabled) { mMapToolbar = enabled; }

    public final void setAllGesturesEnabled(boolean enabled) {
        mScroll = mZoom = mTilt = mRotate = enabled;
    }

    public final boolean isZoomControlsEnabled() { return mZoomControls; }
    public final boolean isCompassEnabled() { return mCompass; }
    public final boolean isMyLocationButtonEnabled() { return mMyLocationButton; }
    public final boolean isIndoorLevelPickerEnabled() { return mIndoorLevelPicker; }
    public final boolean isScrollGesturesEnabled() { return mScroll; }
    public final boolean isScrollGesturesEnabledDuringRotateOrZoom() { return mScrollDuringRotateOrZoom; }
    public final boolean isZoomGesturesEnabled() { return mZoom; }
    public final boolean isTiltGesturesEnabled() { return mTilt; }
    public final boolean isRotateGesturesEnabled() { return mRotate; }
    public final boolean isMapToolbarEnabled() { return mMapToolbar; }
}
