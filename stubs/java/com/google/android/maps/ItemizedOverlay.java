// Stand-in for the Google Maps add-on for Android (com.google.android.maps, not served): a list of
// pins drawn with their markers (or the default one); a tap on a marker goes to onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<>();
    private Item focus;

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Reads the items through createItem; call it after the data changes. */
    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) items.add(createItem(i));
    }

    public Item getItem(int position) {
        return items.get(position);
    }

    protected static Drawable boundCenterBottom(Drawable marker) {
        marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(), marker.getIntrinsicWidth() - marker.getIntrinsicWidth() / 2, 0);
        return marker;
    }

    protected static Drawable boundCenter(Drawable marker) {
        marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight() / 2, marker.getIntrinsicWidth() - marker.getIntrinsicWidth() / 2, marker.getIntrinsicHeight() - marker.getIntrinsicHeight() / 2);
        return marker;
    }

    public void setFocus(Item item) {
        focus = item;
    }

    public Item getFocus() {
        return focus;
    }

    private Drawable markerOf(Item item) {
        // State 0 is always asked for, so focused or pressed markers draw the same, unlike the
        // add-on.
        Drawable marker = item.getMarker(0);
        if (marker == null) return defaultMarker;
        if (marker.getBounds().isEmpty()) boundCenterBottom(marker);
        return marker;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Markers get no shadow: the shadow pass returns at once, while the add-on draws one for
        // each marker.
        if (shadow) return;
        Point p = new Point();
        for (Item item : items) {
            mapView.getProjection().toPixels(item.getPoint(), p);
            Drawable marker = markerOf(item);
            canvas.save();
            canvas.translate(p.x, p.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    /** The topmost item whose marker holds the tapped point gets onTap(index). */
    @Override
    public boolean onTap(GeoPoint tapped, MapView mapView) {
        Point tap = new Point();
        Point p = new Point();
        mapView.getProjection().toPixels(tapped, tap);
        for (int i = items.size() - 1; i >= 0; i--) {
            mapView.getProjection().toPixels(items.get(i).getPoint(), p);
            Rect bounds = new Rect(markerOf(items.get(i)).getBounds());
            bounds.offset(p.x, p.y);
            if (bounds.contains(tap.x, tap.y)) return onTap(i);
        }
        return false;
    }

    protected boolean onTap(int index) {
        return false;
    }
}
