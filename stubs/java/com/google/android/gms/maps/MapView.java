/*
 * Draws no tiles, only a background and marker icons, and turns one-finger drags and taps into
 * camera moves and clicks; pinch and double-tap zoom and long clicks, which the real view handles,
 * are not recognised.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

/**
 * Stand-in for play-services-maps' MapView (see GoogleMap). It draws a plain background with the
 * markers' icons where the camera puts them, hands its GoogleMap to getMapAsync callbacks on the
 * main thread, and turns a tap into a marker or map click and a drag into a camera move. It keeps
 * the "GoogleWatermark" logo view the real one has.
 */
public class MapView extends FrameLayout {
    private GoogleMap mMap;
    private float mDownX, mDownY, mLastX, mLastY;
    private boolean mDragging;

    public MapView(Context context) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(0xE8, 0xE6, 0xE0));
        TextView logo = new TextView(getContext());
        logo.setText("Google");
        logo.setTag("GoogleWatermark");
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
        addView(logo, params);
    }

    GoogleMap map() {
        if (mMap == null) {
            mMap = new GoogleMap(getContext(), this);
        }
        return mMap;
    }

    /**
     * The lifecycle calls do nothing in this stub, and onSaveInstanceState saves no camera, unlike
     * the real view, which needs them forwarded.
     */
    public final void onCreate(Bundle savedInstanceState) {}
    public final void onResume() {}
    public final void onPause() {}
    public final void onStart() {}
    public final void onStop() {}
    public final void onDestroy() {}
    public final void onLowMemory() {}
    public final void onSaveInstanceState(Bundle outState) {}

    public void getMapAsync(final OnMapReadyCallback callback) {
        final GoogleMap map = map();
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mMap == null) return;
        Projection projection = mMap.getProjection();
        for (Marker marker : new ArrayList<>(mMap.markers())) {
            if (!marker.isVisible()) continue;
            Bitmap icon = marker.iconBitmap(getContext());
            if (icon == null) continue;
            Point p = projection.toScreenLocation(marker.getPosition());
            canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        GoogleMap map = map();
        float slop = 8 * getResources().getDisplayMetrics().density;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDownY = mLastY = event.getY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > slop) {
                    mDragging = map.getUiSettings().isScrollGesturesEnabled();
                }
                if (mDragging) {
                    map.moveByGesture(CameraUpdateFactory.scrollBy(mLastX - event.getX(), mLastY - event.getY()).apply(map));
                    mLastX = event.getX();
                    mLastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    map.tap(event.getX(), event.getY());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
