/*
 * Turns vertical drags on a handle into a position between m_minY and m_maxY that comes to rest at
 * one of the two ends. A caller passes touch events to onTouchEvent, which feeds the
 * GestureDetector: onScroll moves m_currY by the finger's travel from m_initY, and onFling starts
 * a bounded fling. On up or cancel, checkStatus snaps to the nearer end, animates there with the
 * Scroller and reports open or closed changes to the listener. getCurrentY gives the finger
 * position during a drag and the Scroller position otherwise, so callers poll it while isAnimating
 * is true.
 */
package com.pelnonix.android.ypmobile.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;

public class DragRestaurantWizardDetector implements GestureDetector.OnGestureListener
{
	/***********************************************************************
		types
	***********************************************************************/
	public interface Listener
	{
		void onFilterOpened();
		void onFilterClosed();
		void onSingleTapUp();
	}
	
	/***********************************************************************
		members
	***********************************************************************/
	private GestureDetector m_gestureDetector;
	private Scroller m_scroller;

	/**
	 * True from an ACTION_DOWN until the next UP or CANCEL; while set, setFilterOpen leaves
	 * snapping to the end of the gesture.
	 */
	private boolean m_downReceived;
	/**
	 * Set by the first onScroll of a gesture; while true, positions come from m_currY instead of
	 * the Scroller.
	 */
	private boolean m_dragStarted;
	/**
	 * True only when the last snap landed exactly on m_maxY.
	 */
	private boolean m_opened;

	private int m_minY;
	private int m_maxY;
	private int m_currY;
	/**
	 * Position at the start of the current drag; onScroll adds the total finger travel to it.
	 */
	private int m_initY;

	private Listener m_listener;
	
	/***********************************************************************
		constructors
	***********************************************************************/
	public DragRestaurantWizardDetector(Context context)
	{
		m_gestureDetector = new GestureDetector(context, this);
		m_gestureDetector.setIsLongpressEnabled(false);

		m_scroller = new Scroller(context);
	}

	/***********************************************************************
		accessors
	***********************************************************************/
	public void setMinY(int value)
	{
		m_minY = value;
	}

	public void setMaxY(int value)
	{
		m_maxY = value;
	}

	public void setInitialY(int value)
	{
		m_initY = value;
		m_currY = value;

		// A zero-length scroll that is aborted at once leaves the Scroller finished at m_initY, so
		// getCurrentY returns it without animating.
		m_scroller.startScroll(0, m_initY, 0, 0, 1);
		m_scroller.abortAnimation();
	}

	public void setListener(Listener lis)
	{
		m_listener = lis;
	}

	public boolean isFilterOpen()
	{
		return m_opened;
	}

	public boolean isAnimating()
	{
		return !m_dragStarted && !m_scroller.isFinished();
	}

	public int getCurrentY()
	{
		if (m_dragStarted)
			return m_currY;

		m_scroller.computeScrollOffset();
		return m_scroller.getCurrY();
	}
	
	/***********************************************************************
		update
	***********************************************************************/
	public void setFilterOpen(boolean open)
	{
		int y = open ? m_maxY : m_minY;
		// Starts a 300 ms animation toward the chosen end. With no touch in progress, checkStatus
		// then reads this scroll's final Y as the target, records it in m_currY and fires the
		// listener.
		m_scroller.startScroll(0, m_currY, 0, y - m_currY, 300);

		if (!m_downReceived) checkStatus();
	}

	/***********************************************************************
		ontouchevent
	***********************************************************************/
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Events arriving before a DOWN are ignored and not consumed.
		if (!m_downReceived && ev.getAction() != MotionEvent.ACTION_DOWN)
			return false;

		m_downReceived = true;
		// The gesture detector runs first, so a fling on ACTION_UP has already set the Scroller
		// before checkStatus reads it.
		m_gestureDetector.onTouchEvent(ev);

		switch (ev.getAction())
		{
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			{
				checkStatus();
				m_downReceived = false;
				m_dragStarted = false;
			
				break;
			}
		}

		// Consumed only once a drag has begun, so taps are left to others.
		return m_dragStarted;
	}

	private void checkStatus()
	{
		// A running fling or animation is judged by where it will stop, a finished one by the drag
		// position. With min 100 and max 800 the midpoint is 450: 449 snaps to 100, and 450 snaps
		// to 800.
		int y = m_scroller.isFinished() ? m_currY : m_scroller.getFinalY();
		boolean wasOpen = m_opened;
		y = y < (m_minY + m_maxY) / 2 ? m_minY : m_maxY;

		// The animation starts from the old position, then m_currY takes the target so the next
		// gesture starts from the resting place.
		m_scroller.startScroll(0, m_currY, 0, y - m_currY, 300);
		m_currY = y;

		m_opened = m_currY == m_maxY;

		if (wasOpen != m_opened)
			notifyListener(m_opened);
	}

	private void notifyListener(boolean open)
	{
		if (m_listener != null)
		{
			if (open)
				m_listener.onFilterOpened();
			else
				m_listener.onFilterClosed();
		}
	}
	
	/***********************************************************************
		ongesturelistener
	***********************************************************************/
	@Override
	public boolean onDown(MotionEvent e)
	{
		// Stops any animation so a new touch takes over the handle.
		m_scroller.forceFinished(true);
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// The fling is clamped to [m_minY, m_maxY]; checkStatus later snaps its end point.
		m_scroller.fling(0, m_currY, 0, (int)velocityY, 0, 0, m_minY, m_maxY);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) { }

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		m_dragStarted = true;
		// Uses total travel since the down event, e.g. m_initY 300 and the finger 120 px lower
		// gives 420, which is then clamped to the range.
		int y = Math.round(e2.getY() - e1.getY()) + m_initY;
		m_currY = Math.min(Math.max(y, m_minY), m_maxY);

		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) { }

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		if (m_listener != null)
		{
			m_listener.onSingleTapUp();
			return true;
		}

		return false;
	}
}
