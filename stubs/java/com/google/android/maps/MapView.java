// Stand-in for the Google Maps add-on for Android (com.google.android.maps, not served). No tiles
// are fetched: the view keeps a centre and a zoom level (1-21) over a Web Mercator world of 256 px
// tiles, draws its overlays and lays out child views at their LayoutParams' points. A tap goes to
// the overlays, topmost first; a drag pans the map.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
    private final List<Overlay> overlays = new ArrayList<>();
    private final MapController controller = new MapController(this);
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoom = 1;
    private boolean satellite;
    private boolean streetView;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    private final Projection projection = new Projection() {
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) out = new Point();
            double[] c = world(center);
            double[] p = world(in);
            out.x = (int) Math.round(p[0] - c[0] + getWidth() / 2.0);
            out.y = (int) Math.round(p[1] - c[1] + getHeight() / 2.0);
            return out;
        }

        public GeoPoint fromPixels(int x, int y) {
            double[] c = world(center);
            double size = worldSize();
            double wx = c[0] + x - getWidth() / 2.0;
            double wy = c[1] + y - getHeight() / 2.0;
            double lon = wx / size * 360.0 - 180.0;
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
            return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
        }
    };

    /**
     * The API key is ignored; the add-on needs a valid one to load tiles.
     */
    public MapView(Context context, String apiKey) {
        super(context);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    private double worldSize() {
        return 256.0 * Math.pow(2, zoom);
    }

    private double[] world(GeoPoint p) {
        double size = worldSize();
        double lat = Math.max(-85.05112878, Math.min(85.05112878, p.getLatitudeE6() / 1e6));
        double sin = Math.sin(Math.toRadians(lat));
        return new double[]{(p.getLongitudeE6() / 1e6 + 180.0) / 360.0 * size,
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size};
    }

    void moveTo(GeoPoint point, int zoomLevel) {
        center = point;
        zoom = Math.max(1, Math.min(21, zoomLevel));
        requestLayout();
        invalidate();
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoom;
    }

    /**
     * Satellite and street view are only stored flags and change nothing drawn.
     */
    public void setSatellite(boolean on) {
        satellite = on;
    }

    public boolean isSatellite() {
        return satellite;
    }

    public void setStreetView(boolean on) {
        streetView = on;
    }

    public boolean isStreetView() {
        return streetView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = System.currentTimeMillis();
        // The value draw returns is ignored; the add-on redraws at once when an overlay returns
        // true.
        for (Overlay overlay : new ArrayList<>(overlays)) overlay.draw(canvas, this, true, now);
        for (Overlay overlay : new ArrayList<>(overlays)) overlay.draw(canvas, this, false, now);
    }

    /**
     * Only one-finger drags and taps are handled: there is no double-tap or pinch zoom, and
     * overlays get no touch events, unlike the add-on.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) dragging = true;
                if (dragging) {
                    controller.scrollBy((int) (lastX - event.getX()), (int) (lastY - event.getY()));
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    GeoPoint tapped = projection.fromPixels((int) event.getX(), (int) event.getY());
                    for (int i = overlays.size() - 1; i >= 0; i--) {
                        if (overlays.get(i).onTap(tapped, this)) break;
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Point p = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp instanceof LayoutParams && ((LayoutParams) lp).point != null) {
                LayoutParams params = (LayoutParams) lp;
                projection.toPixels(params.point, p);
                int x = p.x + params.x;
                int y = p.y + params.y;
                int hGravity = params.alignment & 0x7;
                int vGravity = params.alignment & 0x70;
                if (hGravity == LayoutParams.CENTER_HORIZONTAL) x -= w / 2;
                else if (hGravity == LayoutParams.RIGHT) x -= w;
                if (vGravity == LayoutParams.CENTER_VERTICAL) y -= h / 2;
                else if (vGravity == LayoutParams.BOTTOM) y -= h;
                child.layout(x, y, x + w, y + h);
            } else {
                // Without a point the child sits at the view's top-left corner and its x, y and
                // alignment go unused, while the add-on's view-mode params place it at x, y.
                child.layout(0, 0, w, h);
            }
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, 0, 0, LayoutParams.TOP_LEFT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p.width, p.height, null, 0, 0, LayoutParams.TOP_LEFT);
    }

    /** A child's place on the map: its point, a pixel offset and which of its edges sits there. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public static final int LEFT = 0x03;
        public static final int RIGHT = 0x05;
        public static final int TOP = 0x30;
        public static final int BOTTOM = 0x50;
        public static final int CENTER_HORIZONTAL = 0x01;
        public static final int CENTER_VERTICAL = 0x10;
        public static final int CENTER = CENTER_HORIZONTAL | CENTER_VERTICAL;
        public static final int TOP_LEFT = TOP | LEFT;
        public static final int BOTTOM_CENTER = BOTTOM | CENTER_HORIZONTAL;

        public GeoPoint point;
        public int x;
        public int y;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
            super(width, height);
            this.point = point;
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }
    }
}
