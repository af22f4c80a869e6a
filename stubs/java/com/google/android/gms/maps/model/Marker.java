/*
 * Copies its options into fields; only remove, setPosition and setIcon run the map's redraw.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

/**
 * Stand-in for play-services-maps' Marker (see GoogleMap): a marker the stand-in map holds and
 * draws. Created by GoogleMap.addMarker from its options.
 */
public final class Marker {
    private static int sNextId;

    private final List<Marker> mOwner;
    private final Runnable mRedraw;
    private final String mId;
    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private BitmapDescriptor mIcon;
    private boolean mVisible;
    private boolean mDraggable;
    private boolean mFlat;
    private float mZIndex;
    private float mAlpha;
    private float mRotation;
    private Object mTag;
    private boolean mInfoWindowShown;

    /** For GoogleMap.addMarker only: the map's marker list and its redraw. */
    public Marker(MarkerOptions options, List<Marker> owner, Runnable redraw) {
        mOwner = owner;
        mRedraw = redraw;
        mId = "m" + (sNextId++);
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
        mIcon = options.getIcon();
        mVisible = options.isVisible();
        mDraggable = options.isDraggable();
        mFlat = options.isFlat();
        mZIndex = options.getZIndex();
        mAlpha = options.getAlpha();
        mRotation = options.getRotation();
    }

    public final void remove() { mOwner.remove(this); mRedraw.run(); }
    public final String getId() { return mId; }
    public final void setPosition(LatLng position) { mPosition = position; mRedraw.run(); }
    public final LatLng getPosition() { return mPosition; }
    /**
     * The map is not redrawn for this, unlike setPosition; the SDK updates the map at once.
     */
    public final void setZIndex(float zIndex) { mZIndex = zIndex; }
    public final float getZIndex() { return mZIndex; }
    public final void setIcon(BitmapDescriptor icon) { mIcon = icon; mRedraw.run(); }
    /**
     * Anchors are ignored here; the SDK positions the image or info window by them.
     */
    public final void setAnchor(float u, float v) {}
    public final void setInfoWindowAnchor(float u, float v) {}
    public final void setTitle(String title) { mTitle = title; }
    public final String getTitle() { return mTitle; }
    public final void setSnippet(String snippet) { mSnippet = snippet; }
    public final String getSnippet() { return mSnippet; }
    public final void setDraggable(boolean draggable) { mDraggable = draggable; }
    public final boolean isDraggable() { return mDraggable; }
    public final void showInfoWindow() { mInfoWindowShown = mTitle != null; }
    public final void hideInfoWindow() { mInfoWindowShown = false; }
    public final boolean isInfoWindowShown() { return mInfoWindowShown; }
    public final void setVisible(boolean visible) { mVisible = visible; }
    public final boolean isVisible() { return mVisible; }
    public final void setFlat(boolean flat) { mFlat = flat; }
    public final boolean isFlat() { return mFlat; }
    public final void setRotation(float rotation) { mRotation = rotation; }
    public final float getRotation() { return mRotation; }
    public final void setAlpha(float alpha) { mAlpha = alpha; }
    public final float getAlpha() { return mAlpha; }
    public final void setTag(Object tag) { mTag = tag; }
    public final Object getTag() { return mTag; }

    /** The icon as MapView draws it; null for the default pin. */
    public final Bitmap iconBitmap(Context context) {
        return mIcon == null ? null : mIcon.bitmap(context);
    }
}
