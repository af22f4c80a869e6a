/*
 * ViewAnimator that switches between its children when the user flings horizontally.
 * onInterceptTouchEvent records where a touch went down and takes over the gesture once the
 * horizontal movement exceeds the system touch slop. The events then reach onTouchEvent, which
 * feeds them to a GestureDetector; of its callbacks, only onFling acts. A fling with negative X
 * velocity slides in the next child and any other fling slides in the previous one, each reported
 * to the optional callback.
 */
package com.pelnonix.android.ypmobile.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ViewAnimator;

import com.pelnonix.android.ypmobile.R;

public class SwipeViewAnimator extends ViewAnimator implements
        GestureDetector.OnGestureListener {

    // supporting members
    private ISwipeViewCallback m_callback;
    /**
     * Scaled touch slop from ViewConfiguration, read once in __init.
     */
    private int m_touchSlop;

    // gesture detection members
    private GestureDetector m_gestureDetector;
    /**
     * X position of the last ACTION_DOWN seen while intercepting, used as the reference point for
     * the slop test.
     */
    private float m_touchX;

    public SwipeViewAnimator(Context context) {
        super(context);
        __init();
    }

    public SwipeViewAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);
        __init();
    }
    
    public void setSwipeViewCallback(ISwipeViewCallback callback) {
        m_callback = callback;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
      switch(ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        m_touchX = ev.getX();
        break;
      case MotionEvent.ACTION_MOVE:
        // Takes over the touch once the finger has moved more than the slop horizontally, for
        // example slop 16 and a move from x 100 to 120; vertical movement alone never triggers it.
        return (Math.abs(ev.getX() - m_touchX) > m_touchSlop);
      }
      
      return false;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {    
        return m_gestureDetector.onTouchEvent(event);
    }

    public boolean onDown(MotionEvent e) {
        return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {

        // Negative velocityX means the finger moved left, which gives the slide-left animations,
        // showNext and a report as onSwipeRight; zero or positive velocity goes the other way.
        if(velocityX < 0) {
            // The animations are set before showNext so that this switch uses them.
            setInAnimation(getContext(), R.anim.slide_left_in);
            setOutAnimation(getContext(), R.anim.slide_left_out);
            showNext();

            if(m_callback != null)
                m_callback.onSwipeRight(this);
        }
        else {
            setInAnimation(getContext(), R.anim.slide_right_in);
            setOutAnimation(getContext(), R.anim.slide_right_out);
            showPrevious();

            if(m_callback != null)
                m_callback.onSwipeLeft(this);
        }

        return true;
    }

    public void onLongPress(MotionEvent e) {
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    private void __init() {
        // Created here because onTouchEvent dereferences it without a check; both constructors
        // call __init.
        m_gestureDetector = new GestureDetector(getContext(), this);
        ViewConfiguration viewConfig = ViewConfiguration.get(getContext());
        m_touchSlop = viewConfig.getScaledTouchSlop();
    }
}
