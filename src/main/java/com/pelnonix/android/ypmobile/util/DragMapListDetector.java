/*
 * Turns vertical drags and flings into a y position for a map panel bounded by m_minY and either
 * m_defaultY or, in full-screen range, m_maxY. While a finger drags, onScroll writes m_currY
 * directly, and a fling or the release snap runs in the Scroller instead. On ACTION_UP or
 * ACTION_CANCEL, checkStatus picks a resting y, animates there over 300 ms and tells the listener.
 * Callers read getCurrentY, polling it while isAnimating holds.
 */
package com.pelnonix.android.ypmobile.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;

public class DragMapListDetector implements GestureDetector.OnGestureListener {
	
	private Scroller m_scroller;
	
	private OnActionListener m_actionListener;
	
	private GestureDetector m_gestureDetector;
	
	private boolean m_dragStarted;
	private boolean m_downReceived;
	private boolean m_fullScreenMap;
	
	private int m_currY;
	private int m_initY;
	
	private int m_maxY;
	private int m_minY;
	
	private int m_defaultY;
	
	public DragMapListDetector(Context context) {
		m_gestureDetector = new GestureDetector(context, this);
		m_gestureDetector.setIsLongpressEnabled(false);
		m_scroller = new Scroller(context); 
	}
	
	public void setActionListener(OnActionListener listener) {
		m_actionListener = listener;
	}
	
	public void setMinY(int minY) {
		m_minY = minY;
	}
	
	public void setMaxY(int maxY) {
		m_maxY = maxY;
	}
	
	public void setDefaultY(int defaultY) {
		m_defaultY = defaultY; 
	}
	
	/**
	 * An aborted zero-length scroll leaves the Scroller finished at initY, so getCurrentY reports
	 * initY before any gesture.
	 */
	public void setInitialY(int initY) {
		m_initY = initY;
		m_currY = initY;
		m_scroller.startScroll(0, initY, 0, 0, 1);
		m_scroller.abortAnimation();
	}
	
	public void setFullScreenRange(boolean full) {
		m_fullScreenMap = full;
	}
	
	public boolean isAnimating() {
		return (!m_dragStarted && !m_scroller.isFinished());
	}
	
	public int getCurrentY() {
		if (m_dragStarted) {
			return m_currY;
		}
		m_scroller.computeScrollOffset();
		return m_scroller.getCurrY();
	}
	
	public void setMapOpen(boolean mapOpen) {
		int targetY = (mapOpen ? m_maxY : m_minY);
		m_scroller.startScroll(0, m_currY, 0, targetY - m_currY, 300);
		
		notifyMapStateChange(targetY);
	}
	
	public void adjustMapOpenedHeight(int newMaxY) {
		m_maxY = newMaxY;
		m_scroller.startScroll(0, m_currY, 0, (m_maxY - m_currY));
		m_scroller.abortAnimation();
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		
		// Events are ignored until an ACTION_DOWN is seen, so a gesture whose down was missed
		// returns false.
		if (m_downReceived || event.getAction() == MotionEvent.ACTION_DOWN) {
			m_downReceived = true;
			
			m_gestureDetector.onTouchEvent(event);
			
			switch (event.getAction()) {
			
				case (MotionEvent.ACTION_UP) :
				case (MotionEvent.ACTION_CANCEL) : {
					checkStatus();
					
					m_downReceived = false;
					m_dragStarted = false;
				}
			}
			
			if (m_dragStarted) {
				result = true;
			}
		}
		
		return result;
	}
	
	private void checkStatus() {
		// Uses the fling's end point if a fling is running. In full-screen range it snaps to the
		// nearer end: with min 0 and max 600, 290 goes to 0 and 300 goes to 600. Otherwise the
		// value is clamped to minY..defaultY.
		int finalY = (m_scroller.isFinished() ? m_currY : m_scroller.getFinalY());
		
		if (m_fullScreenMap) {
			finalY = (finalY < (m_minY + m_maxY) / 2 ? m_minY : m_maxY);
		} else {
			finalY = (finalY > m_defaultY ? m_defaultY : (finalY < m_minY ? m_minY : finalY));
		}
		
		m_scroller.startScroll(0, m_currY, 0, finalY - m_currY, 300);
		
		notifyMapStateChange(finalY);
	}
	
	private void notifyMapStateChange(int finalY) {
		// m_currY takes the target at once, not the animated value, and a y strictly between
		// defaultY and maxY fires no callback.
		m_currY = finalY;
		
		if (m_actionListener != null) {
			if (m_currY == m_maxY) {
				m_actionListener.onMapOpened();
			}
			else if (m_currY < m_defaultY) {
				m_actionListener.onMapClosed();
			}
			else if (m_currY == m_defaultY) {
				m_actionListener.onMapExpanded(); 
			}
		}
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true lets the GestureDetector go on to report scrolls and flings for this
		// gesture.
		m_scroller.forceFinished(true);
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if(m_actionListener != null){
			m_actionListener.onSingleTapped();
			return true;
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		
		m_dragStarted = true;
		
		// The offset is measured from the down event and added to initY: with initY 200, a 150 px
		// downward drag and defaultY 300 outside full-screen range, 350 clamps to 300.
		int dragAmount = Math.round(e2.getY() - e1.getY());
		
		dragAmount += m_initY;
		
		// check bounds and set current position
		dragAmount = Math.max(dragAmount, m_minY);
		dragAmount = Math.min(dragAmount, (m_fullScreenMap ? m_maxY : m_defaultY));
		
		m_currY = dragAmount;
		
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		m_scroller.fling(0, m_currY, 0, (int)velocityY, 0, 0, m_minY, (m_fullScreenMap ? m_maxY : m_defaultY));
		
		return true;
	}
	
	public interface OnActionListener {
		public void onMapOpened();
		public void onMapClosed();
		public void onMapExpanded();
		public void onSingleTapped();
	}
}
