/*
 * Feeds a view's touch events to a GestureDetector and reports flings and single taps to a
 * Listener, tagged with the integer id given at construction. onTouch forwards events only for a
 * gesture that began with ACTION_DOWN here. The detector then calls back into onFling and
 * onSingleTapUp on this same object.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureDetectorHandler extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
    public interface Listener {
        public void onFling(int id, float velocityX, float velocityY);
        public void onSingleTapUp(int id);
    }

    private int m_id;
    private boolean m_downReceived;
    private GestureDetector m_detector;
    private GestureDetectorHandler.Listener m_listener;

    public GestureDetectorHandler(Context context, int id, GestureDetectorHandler.Listener listener) {
        m_id = id;
        m_listener = listener;
        m_detector = new GestureDetector(context, this);
    }

    public boolean onTouch(View view, MotionEvent event) {
        boolean retVal = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // no body else can listen to this event
            view.getParent().requestDisallowInterceptTouchEvent(true);
            m_downReceived = true;
        }
        // handle the rest if we got down
        if (m_downReceived == true) {
            m_detector.onTouchEvent(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The flag is cleared after the detector has seen up or cancel, so the final
                    // event still reaches it.
                    m_downReceived = false;
                    break;
            }

            retVal = true;
        }
        return retVal;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Claims every down event for the detector.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Reports true only when a listener exists to receive the event.
        boolean retVal = false;
        if (m_listener != null) {
            m_listener.onFling(m_id, velocityX, velocityY);
            retVal = true;
        }
        return retVal;
    }


    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        boolean retVal = false;
        if (m_listener != null) {
            m_listener.onSingleTapUp(m_id);
            retVal = true;
        }
        return retVal;
    }


}
