/*
 * Lets the scroll view be pulled down past its top as a whole, by moving its own top edge, and
 * reports the pull to listeners. Layout records the resting top, and scroll callbacks arm the
 * touch handling. While the view is scrolled to the top, each move shifts the view by the finger's
 * travel scaled by the resistance. On release the offset is compared with the threshold to report
 * a refresh or a cancel, and the view returns to its resting top, either animated or at once.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

import java.util.HashSet;
import java.util.Set;

public class PullRefreshScrollView extends ScrollView {
	private Set<Listener> m_listeners;
	/**
	 * False until setPullEnabled(true); while false, onTouchEvent passes every event straight to
	 * the ScrollView.
	 */
	private boolean m_enabled;
	/**
	 * Multiplier on finger travel: at 0.5 a 100 px drag moves the view 50 px.
	 */
	private float m_pullResistance = .5f;
	/**
	 * A release counts as a refresh only when the pull is strictly greater than this; at the
	 * default 0, any downward offset refreshes.
	 */
	private int m_pullThreshold;
	/**
	 * Set by the scroll and overscroll callbacks and cleared on release; pull handling runs only
	 * if one of them has fired since the last release.
	 */
	private boolean m_scrollChanged;
	/**
	 * Finger Y where the pull is measured from, or -1 while no pull is tracked.
	 */
	private float m_pivotY = -1;
	private int m_baseTop;
	private boolean m_animateRelease = true;

	//----------------------------------------------------------------------------
	public PullRefreshScrollView(Context context) {
		super(context);
		init(context);
	}

	//----------------------------------------------------------------------------
	public PullRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	//----------------------------------------------------------------------------
	public PullRefreshScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	//----------------------------------------------------------------------------
	private void init(Context context) {
		m_listeners = new HashSet<Listener>();
	}

	//----------------------------------------------------------------------------
	public void setPullEnabled(boolean enabled) {
		m_enabled = enabled;
	}

	//----------------------------------------------------------------------------
	public void setPullResistance(float pullResistance) {
		m_pullResistance = pullResistance;
	}

	//----------------------------------------------------------------------------
	public float getPullResistance() {
		return m_pullResistance;
	}

	//----------------------------------------------------------------------------
	public void setPullThreshold(int pullThreshold) {
		m_pullThreshold = pullThreshold;
	}

	//----------------------------------------------------------------------------
	public int getPullThreshold() {
		return m_pullThreshold;
	}

	//----------------------------------------------------------------------------
	public int getPulledAmount() {
		// Positive while the view sits below its resting top, e.g. top 130 with base 100 gives 30.
		return getTop() - m_baseTop;
	}

	//----------------------------------------------------------------------------
	public void addListener(Listener listener) {
		m_listeners.add(listener);
	}

	//----------------------------------------------------------------------------
	public void removeListener(Listener listener) {
		m_listeners.remove(listener);
	}

	//----------------------------------------------------------------------------
	public void setAnimateRelease(boolean enable) {
		m_animateRelease = enable;
	}

	//----------------------------------------------------------------------------
	@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// save the original top, pull offsets are relative to it
		m_baseTop = getTop();
	}

	//----------------------------------------------------------------------------
	@Override protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		m_scrollChanged = true;
	}

	//----------------------------------------------------------------------------
	@Override protected void onOverScrolled(int x, int y, boolean cX, boolean cY) {
		super.onOverScrolled(x, y, cX, cY);
		m_scrollChanged = true;
	}

	//----------------------------------------------------------------------------
	@Override public boolean onTouchEvent(MotionEvent event) {
		boolean handled = true;
		// important to check the scroll is at the top, since onScrollChanged()
		// would be called also when it's at another position
		if (m_scrollChanged && m_enabled) {
			int scrollY = getScrollY();
			// The first event seen at scroll position 0 fixes the pivot; scrolling down into the
			// content drops it, so a later return to the top starts a fresh pivot.
			if (scrollY == 0 && m_pivotY == -1) {
				m_pivotY = event.getY();
			} else if (scrollY > 0 && m_pivotY != -1) {
				m_pivotY = -1;
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				int pullAmount = getPulledAmount();
				boolean refresh = pullAmount > m_pullThreshold ? true : false;
				if (refresh) {
					// At most one outcome is reported: refresh above the threshold, cancel for a
					// smaller positive pull, and nothing when the view was not pulled.
					notifyOnPullRefreshed();
				} else if (pullAmount > 0) {
					notifyOnPullCanceled();
				}
				// adjust to starting position when released
				if (m_animateRelease) {
					animateTop(0);
				} else {
					adjustTop(0);
				}
				m_scrollChanged = false;
				m_pivotY = -1;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (m_pivotY == -1) {
					break;
				}
				// event.getY() is relative to the already shifted view, so the current pull is
				// added back; e.g. pivot 100, pull 20 and Y 150 give 70, which resistance 0.5
				// turns into a pull of 35.
				int distance = (int)(event.getY() - m_pivotY);
				// the additional amount of pull
				distance += getPulledAmount();
				// only continue if actually pulling
				int pulled = Math.max(distance, 0);
				// apply pull resistance
				pulled = (int)(pulled * m_pullResistance);
				// An upward move past the pivot clamps to 0, so the view never rises above its
				// resting top.
				adjustTop(pulled);
				// consume the event while pulling
				if (distance > 0) {
					// Returning here skips super.onTouchEvent, so the ScrollView does not scroll
					// while the view is pulled; at or above the pivot the event falls through and
					// scrolls normally.
					return handled;
				}
				break;
			}
			default:
				break;
			}
			handled = super.onTouchEvent(event);
		} else {
			handled = super.onTouchEvent(event);
		}
		return handled;
	}

	//----------------------------------------------------------------------------
	private void adjustTop(int top) {
		// Shifts by the difference to the target, so the top lands at m_baseTop + top whatever the
		// current offset; e.g. base 100, top 130 and target 0 shift by -30.
		offsetTopAndBottom(m_baseTop + top - getTop());
		notifyOnPulled(top);
		invalidate();
	}

	//----------------------------------------------------------------------------
	private void animateTop(final int top) {
		// The old offset is captured first because the view jumps to its final place at once; the
		// TranslateAnimation then draws it from the old offset relative to that place, sliding to
		// the target.
		int pullAmount = getPulledAmount();
		adjustTop(top);
		Animation animation = new TranslateAnimation(0, 0, pullAmount, top);
		animation.setDuration(150); // quick animation
		startAnimation(animation);
	}

	//----------------------------------------------------------------------------
	private void notifyOnPulled(int t) {
		// Iterates over a copy so a listener may add or remove listeners from inside its callback
		// without disturbing the loop.
		Set<Listener> copy = new HashSet<Listener>(m_listeners);
		for (Listener listener : copy) {
			listener.onPulled(t);
		}
	}

	//----------------------------------------------------------------------------
	private void notifyOnPullCanceled() {
		Set<Listener> copy = new HashSet<Listener>(m_listeners);
		for (Listener listener : copy) {
			listener.onPullCanceled();
		}
	}

	//----------------------------------------------------------------------------
	private void notifyOnPullRefreshed() {
		Set<Listener> copy = new HashSet<Listener>(m_listeners);
		for (Listener listener : copy) {
			listener.onPullRefreshed();
		}
	}

	//----------------------------------------------------------------------------
	public interface Listener {
		void onPulled(int t);
		void onPullCanceled();
		void onPullRefreshed();
	}

}
