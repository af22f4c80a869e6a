package com.pelnonix.android.ypmobile;

import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.shadows.ShadowLooper;

/** Where a view lands when its window is drawn at 480x800, as Start draws a screen. */
public final class OnScreen {

    private OnScreen() {
    }

    /** The view's bounds in its window, after the window is laid out at 480x800. */
    public static int[] bounds(View view) {
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Rect r = inWindow(view);
        return new int[] {r.left, r.top, r.right, r.bottom};
    }

    /** The view's bounds in its window as it is laid out now. */
    public static Rect inWindow(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** Fails unless the view is shown, has a size and lies wholly within 480x800. */
    public static void assertOnScreen(View view) {
        int[] b = bounds(view);
        String where = view + " at " + b[0] + "," + b[1] + "-" + b[2] + "," + b[3];
        assertTrue(where, view.isShown() && b[2] > b[0] && b[3] > b[1]
                && b[0] >= 0 && b[1] >= 0 && b[2] <= 480 && b[3] <= 800);
    }

    /** Whether some of the view shows, inside each parent and visible, once its window is laid out at 480x800. */
    public static boolean shows(View view) {
        View root = view.getRootView();
        bounds(root);
        Rect shown = new Rect(0, 0, view.getWidth(), view.getHeight());
        for (View v = view; v != root; ) {
            View parent = (View) v.getParent();
            shown.offset(v.getLeft() - parent.getScrollX(), v.getTop() - parent.getScrollY());
            if (v.getVisibility() != View.VISIBLE || !shown.intersect(0, 0, parent.getWidth(), parent.getHeight())) return false;
            v = parent;
        }
        return !shown.isEmpty();
    }

    /** A finger down and up at the view's centre, sent through its window as a phone sends it. */
    public static void touch(View view) {
        Rect at = inWindow(view);
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, action == MotionEvent.ACTION_UP ? down + 50 : down, action, at.exactCenterX(), at.exactCenterY(), 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        ShadowLooper.idleMainLooper();
    }
}
