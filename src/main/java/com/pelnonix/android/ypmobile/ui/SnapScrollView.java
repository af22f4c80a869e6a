package com.pelnonix.android.ypmobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Scroller;

/**
 * Scroll View that snaps to a section at the end of a scroll 
 */
public class SnapScrollView extends ScrollView {
	// supporting members
	private int m_currentSection = -1;
	/**
	 * m_currentSection starts at -1, so the first snapTo always fires this listener.
	 */
	private OnSnapListener m_onSnapListener;

	/* snapping related members */
	private int m_snapId;
	/**
	 * The snap view's bottom, refreshed on each layout; it stays 0 while no view with m_snapId is
	 * found.
	 */
	private int m_snapY;
	private Scroller m_scroller;
	private boolean m_flingCalled;

	public SnapScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_scroller = new Scroller(context);
	}

	public void setSnapViewId(int id) {
		m_snapId = id;
	}

	public void setOnSnapListener(OnSnapListener listener) {
		m_onSnapListener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// get snap view
		View view = this.findViewById(m_snapId);
		if (view != null) {
			// set snap y coordinate
			m_snapY = view.getBottom();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		boolean result;
		switch (e.getAction()&MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
				// super.onTouchEvent may call fling(), which sets this flag; snap on release only
				// if no fling happened.
				m_flingCalled = false;
				super.onTouchEvent(e);
				if (m_flingCalled == false)
					handleSnap();
				// The release is always reported as consumed.
				result = true;
				break;
			default:
				result = super.onTouchEvent(e);
				break;
		}

		return result;
	}

	/**
	 * Snap to a given section
	 * 
	 * @param section The section to snap to (0 for top, 1 for the snap view).
	 * @param wasUserTriggered This snap was user triggered. Passed on to the
	 *            onSnap listener when the section changes.
	 */
	public void snapTo(int section, boolean wasUserTriggered) {
		// compute viewport
		final int viewportHeight = getHeight() - getPaddingBottom() - getPaddingTop();
		final int scrollY = getScrollY();

		// compute snap area
		Rect snapRect = new Rect();
		// Any section other than 0 or 1 leaves the snap rect empty.
		if (section == 0) {
			snapRect.top = 0;
			snapRect.bottom = viewportHeight;
		}
		else if (section == 1) {
			snapRect.top = m_snapY;
			snapRect.bottom = m_snapY + viewportHeight;
		}

		// adjust for fading border
		if (scrollY < snapRect.top)
			snapRect.bottom += getVerticalFadingEdgeLength();
		else
			snapRect.bottom -= getVerticalFadingEdgeLength();

		// snap!
		requestChildRectangleOnScreen(getChildAt(0), snapRect, false);

		// fire on snap event if the section has changed.
		if (m_currentSection != section) {
			// Delta is the distance from the current scroll to the target: snapY 400, scrollY 150
			// gives 250.
			m_currentSection = section;
			if (m_onSnapListener != null)
				m_onSnapListener.onSnap(snapRect.top - scrollY, section, wasUserTriggered);
		}
	}

	/**
	 * Call after the scroll view stops scrolling
	 */
	private void handleSnap() {
		// make sure there's a child
		if (getChildCount() == 0)
			return;

		// compute viewport
		final int viewportHeight = getHeight() - getPaddingBottom() - getPaddingTop();
		final int scrollY = getScrollY();

		// get location relative to the snap point
		final boolean isWithingDeadZone = scrollY < m_snapY && scrollY + viewportHeight >= m_snapY;
		final boolean isBeforeSnap = scrollY + viewportHeight < m_snapY;
		final boolean isAfterSnap = scrollY >= m_snapY;

		// the snap point is inside the viewport: snap to the nearer section
		if (isWithingDeadZone) {
			// compute the area we can snap too
			final int distanceToSnap = m_snapY - scrollY;
			// Example: viewport 800, scrollY 100, snapY 600 gives distance 500, which is at least
			// 400, so it snaps to the top.
			if (distanceToSnap >= viewportHeight / 2)
				snapTo(0, true); // snap to top
			else
				snapTo(1, true); // snap to bottom
		}
		else {
			// Outside the dead zone it only snaps when the scroll has crossed into the other
			// section.
			if (m_currentSection == 0 && isAfterSnap)
				snapTo(1, true); // snap to bottom
			else if (m_currentSection == 1 && isBeforeSnap)
				snapTo(0, true); // snap to top
		}
	}

	@Override
	public void fling(int velocity) {
		// set is we fling flag
		m_flingCalled = true;

		// make sure there's a child
		if (getChildCount() == 0)
			return;

		// compute viewport
		final int viewportHeight = getHeight() - getPaddingBottom() - getPaddingTop();
		final int scrollY = getScrollY();

		// fling!
		m_scroller.fling(0, scrollY, 0, velocity, 0, 0, 0, Math.max(0, getChildAt(0).getHeight() - viewportHeight));
		final int endY = m_scroller.getFinalY();

		// get location relative to the snap point
		final boolean isWithingDeadZone = scrollY < m_snapY && scrollY + viewportHeight >= m_snapY;
		final boolean isBeforeSnap = scrollY + viewportHeight < m_snapY;
		final boolean isAfterSnap = scrollY >= m_snapY;

		// A zero velocity inside the dead zone falls through to the later checks.
		if (isWithingDeadZone && velocity < 0) {
			snapTo(0, true);
		}
		else if (isWithingDeadZone && velocity > 0)
			snapTo(1, true);
		else if (isAfterSnap && endY < m_snapY)
			snapTo(0, true);
		else if (isBeforeSnap && endY + viewportHeight >= m_snapY)
			snapTo(1, true);
		else if (m_currentSection == 0 && isAfterSnap)
			snapTo(1, true); // snap to bottom
		else if (m_currentSection == 1 && isBeforeSnap)
			snapTo(0, true); // snap to top
		else
			super.fling(velocity);
	}

	/**
	 * Fading edges are drawn assuming a solid black background.
	 */
	public int getSolidColor() {
		return Color.BLACK;
    }

	public interface OnSnapListener {
		public void onSnap(int delta, int section, boolean wasUserTriggered);
	}
}
