/*
 * Classifies a fling as a horizontal swipe and remembers its direction for later reading through
 * getLastSwipe. It returns true only when a swipe is recognized.
 */
package com.pelnonix.android.ypmobile.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class YPGestureDetector extends
		GestureDetector.SimpleOnGestureListener {

	public static final int LEFT_TO_RIGHT_SWIPE = 0;
	public static final int RIGHT_TO_LEFT_SWIPE = 1;
	private static final int SWIPE_MIN_DISTANCE = 50;
	private static final int SWIPE_THRESHOLD_VELOCITY = 50;
	private static final int SWIPE_MAX_OFF_PATH = 100;

	/**
	 * Starts at LEFT_TO_RIGHT_SWIPE (0), and a rejected fling leaves it unchanged.
	 */
	private int m_lastSwipe = 0;

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		boolean retVal = false;

		// With a missing event, nothing is recognized and false is returned.
		if (e1 == null || e2 == null) {
			// FIXME - some other error handling?
		} else {

			// Vertical drift must stay under 100 px and horizontal speed must be at least 50. For
			// example, dy 30 with vx 80 passes.
			if (Math.abs(e1.getY() - e2.getY()) < SWIPE_MAX_OFF_PATH
					&& Math.abs(velocityX) >= SWIPE_THRESHOLD_VELOCITY ) {
				
				// Start X minus end X of at least 50 means leftward motion. For example, 300 to
				// 240 gives 60, which is RIGHT_TO_LEFT_SWIPE.
				if (e1.getX() - e2.getX() >= SWIPE_MIN_DISTANCE) { 
	                m_lastSwipe = RIGHT_TO_LEFT_SWIPE;
	                retVal = true;
				} else if (e2.getX() - e1.getX() >= SWIPE_MIN_DISTANCE) { 
                    m_lastSwipe = LEFT_TO_RIGHT_SWIPE;
                    retVal = true;
				}
			}
	               
		}
		
		return retVal;
	}

	public int getLastSwipe() {
		return m_lastSwipe;
	}
}
