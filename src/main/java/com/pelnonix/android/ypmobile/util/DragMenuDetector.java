package com.pelnonix.android.ypmobile.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;

/**
 * A class to handle dragging a menu in and out of view, based on feedback from OnGestureListener.
 * 
 * The callback methods don't do any actual work: they just set some flags.
 * 
 * The menu location is updated each time getCurrentX() is called.
 */
public class DragMenuDetector implements GestureDetector.OnGestureListener {
	
	/**
	 * Called only when a snap changes the open state, not on every change of position.
	 */
	public interface DragMenuListener {
		public void onMenuOpened(boolean opened);
	}
	
	private GestureDetector m_gestureDetector;
	
	// flag indicating whether the OnDown event was received
	private boolean m_downReceived;
	
	// scroller for animation
	private Scroller m_scroller;
	
	// flag indicating whether a drag is in progress
	private boolean m_dragStarted;
	
	// x offset of the last drag event.  a positive x is to the right
	private int m_currX;
	
	// width / depth of the menu
	private int m_width;
	
	// on the right or left?
	private boolean m_menuOnRight;
	
	private DragMenuListener m_listener;
	
	public DragMenuDetector(final Context context) {
		m_gestureDetector = new GestureDetector(context, this);
		m_gestureDetector.setIsLongpressEnabled(false); // disable long press detection
		
		m_scroller = new Scroller(context);
	}
	
	public void setMenuWidth(int width) {
		m_width = width;
	}
	
	public void setMenuOnRight(boolean menuOnRight) {
		m_menuOnRight = menuOnRight;
	}
	
	public void setMenuListener(DragMenuListener listener) {
		m_listener = listener;
	}
	
	/**
	 * True only while the scroller runs after a fling or a snap. During a drag the offset follows
	 * the finger instead.
	 */
	public boolean isAnimating() {
		return !m_dragStarted && !m_scroller.isFinished();
	}
	
	/**
	 * @return the current drag offset: returns the user-drag offset if dragging, else, animate the current offset
	 */
	public int getCurrentX() {
		int currX;
		if (m_dragStarted) {
			currX = m_currX;
		} else {
			// computeScrollOffset advances the scroller to the current time, so the animation only
			// moves forward when this is called each frame.
			m_scroller.computeScrollOffset();
			currX = m_scroller.getCurrX();
		}
		return currX;
	}
	
	public boolean isMenuOpen() {
		return m_opened;
	}
	public void setMenuOpen(boolean opened){
		int x = opened? (m_menuOnRight ? -m_width : m_width) : 0;
		m_scroller.startScroll(m_currX, 0, x - m_currX, 0, 300);
		checkMenuStatus();
	}

	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		
		// if the Down event was not received, don't pass to gesture detector
		if (m_downReceived || event.getAction() == MotionEvent.ACTION_DOWN) {
			m_downReceived = true;
			m_gestureDetector.onTouchEvent(event);
			
			// on release or cancel, snap the menu fully open or closed
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				checkMenuStatus();
				
				// Cleared so the next gesture needs a fresh DOWN before anything is handled.
				m_downReceived = false;
				m_dragStarted = false;
				break;
			}
			
			// consume the event if it was part of a drag event
			result = m_dragStarted;
		}
		
		return result;
	}
	
	private boolean m_opened;
	/**
	 * Snaps fully open or fully closed. Past half the width on the menu's side opens; anything
	 * else closes. Example: width 300 with the menu on the right gives finalX -160 opens to -300,
	 * and -140 closes to 0.
	 */
	private void checkMenuStatus() {
		// use the final position if an animation is in progress
		int finalX;
		// gestureDetector.onTouchEvent runs before this on UP, so after a fling the landing point,
		// not the last drag offset, decides the snap.
		if (m_scroller.isFinished()) {
			finalX = m_currX;
		} else {
			finalX = m_scroller.getFinalX();
		}
		
		// The previous state, kept so the listener fires only on a change.
		boolean animCompleted = m_opened;
		
		// either fully open or fully closed
		int nextX;
		if (m_menuOnRight && finalX < -m_width / 2) {
			m_opened = true;
			nextX = -m_width;
		} else if (!m_menuOnRight && finalX > m_width / 2) {
			m_opened = true;
			nextX = m_width;
		} else {
			m_opened = false;
			nextX = 0;
		}
		
		// animate to the next X and store it as the current offset
		m_scroller.startScroll(m_currX, 0, nextX - m_currX, 0, 300);		
		// m_currX holds the snap target, not the animated position. While not dragging,
		// getCurrentX reads the scroller instead.
		m_currX = nextX;
		
		// call the listener if the opened state changed
		if (m_listener != null && animCompleted != m_opened) {
			m_listener.onMenuOpened(m_opened);
		}
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		// if animation was in progress, stop it immediately
		m_scroller.forceFinished(true);
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		// no op
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// The offset is measured from the gesture's first down, not accumulated. It is then
		// shifted by the width if the menu was already open. Example: right-side menu, open, width
		// 300, finger moved 100 px right gives 100 - 300 = -200.
		m_dragStarted = true;
		
		// apply bounds from 0 to -width or width to 0
		int newX = Math.round(e2.getX() - e1.getX());
		if (m_menuOnRight) {
			// bound to [-width, 0]
			if (m_opened) {
				newX -= m_width;
			}
			newX = Math.min(newX, 0);
			newX = Math.max(newX, -m_width);
		} else {
			// bound to [0, width]
			if (m_opened) {
				newX += m_width;
			}
			newX = Math.max(newX, 0);
			newX = Math.min(newX, m_width);
		}
		
		// update current X value
		m_currX = newX;
		
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// no op
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Starts from the last drag offset and is bounded to [-width, width]. The UP that follows
		// then snaps using the fling's final X.
		m_scroller.fling(m_currX, 0, (int) velocityX, 0, -m_width, m_width, 0, 0);
		
		return true;
	}
}
