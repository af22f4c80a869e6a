/*
 * Wraps its children in a row that can be swiped sideways to trigger an action. Touches go through
 * a GestureDetector: a scroll moves the content with the finger, and a fling projects where it
 * would stop. On release the content slides off one edge or back to rest. A completed swipe
 * reaches the listener as a Handler message sent once the slide ends. While the view is dragging
 * or animating, dispatchDraw paints a dark backdrop with a fading icon and an optional label, and
 * draws the children shifted by the current offset.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;

public class SwipeActionView extends FrameLayout implements Handler.Callback, GestureDetector.OnGestureListener, Runnable {
	private GestureDetector m_gestureDetector;
	private OnSwipeListener m_listener;
	private Scroller m_scroller;
	/**
	 * Bound to the constructing thread's looper; it carries both the bitmap hand-off from the
	 * loader thread and the delayed swipe messages to handleMessage.
	 */
	private Handler m_handler;
	private boolean m_swipeLeftEnabled;
	private boolean m_swipeRightEnabled;
	private boolean m_dragStarted;
	private float m_downX;
	private int m_currX;
	/**
	 * Set to 40% of the width when a drag starts; until then it is 0, which makes the thresholds
	 * in checkSwipeAction the full width.
	 */
	private int m_slop;
	private Paint m_paint;
	private Bitmap m_bitmap;
	private String m_label;
	//----------------------------------------------------------------------------
	public SwipeActionView(Context context) {
		super(context);
		m_gestureDetector = new GestureDetector(context, this);
		m_gestureDetector.setIsLongpressEnabled(false);
		m_scroller = new Scroller(context);
		m_handler = new Handler(this);
		(new Thread(this)).start();
	}

	//----------------------------------------------------------------------------
	public void run() {
		// Runs on the thread started in the constructor. Until the decoded bitmap is handed to the
		// UI thread m_bitmap is null and dispatchDraw draws no icon.
		final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_swipe_call);
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				m_bitmap = bitmap;
				// With no scroll running, the label is dropped, so it is drawn only if the icon
				// arrives while an animation is still going.
				if (m_scroller.isFinished()) {
					m_label  = null;
				}
			}
		});
	}

	//----------------------------------------------------------------------------
	public void showDemoAnimation() {
		m_label = "Swipe to Call";
		// -1 keeps the scroll just short of the swipe threshold
		m_currX = (int)(getWidth() * .6) - 1;
		m_scroller.startScroll(0, 0, m_currX, 0, 1200);
		invalidate();
		m_handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				checkSwipeAction(1200);
			}
		}, 1200);
		
	}
	
	//----------------------------------------------------------------------------
	@Override public boolean handleMessage(Message msg) {
		if (m_listener != null) {
			m_listener.onSwipe(this, msg.what);
		}
		return true;
	}

	//----------------------------------------------------------------------------
	@Override public boolean onInterceptTouchEvent(MotionEvent event) {
		handleTouchEvent(event);
		return m_dragStarted;
	}

	//----------------------------------------------------------------------------
	@Override public boolean onTouchEvent(MotionEvent event) {
		// The detector sees the release first, so a fling has already set the scroller's projected
		// end by the time checkSwipeAction reads it.
		handleTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (m_dragStarted) {
				checkSwipeAction(600);
			}
			m_dragStarted = false;
			m_downX = -1;
			m_currX = 0;
			break;
		}
		invalidate();
		return true;
	}

	//----------------------------------------------------------------------------
	private void handleTouchEvent(MotionEvent event) {
		// no swipe, no translation
		if (!m_swipeLeftEnabled && !m_swipeRightEnabled) {
			return;
		}
		// compute the starting point
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// No break: the down event falls into the default checks, which it passes because its
			// X equals m_downX, and then reaches the gesture detector.
			m_downX = event.getX();
		}
		default: {
			// invalid down position, or swipe left/right isn't enabled
			if (m_downX == -1 || (!m_swipeLeftEnabled && event.getX() < m_downX)
				|| (!m_swipeRightEnabled && event.getX() > m_downX)) {
				return;
			}
			break;
		}
		}
		// check on other touch actions
		m_gestureDetector.onTouchEvent(event);
	}

	//----------------------------------------------------------------------------
	private void checkSwipeAction(int animationMillis) {
		int finalX;
		if (m_scroller.isFinished()) {
			finalX = m_currX;
		} else {
			finalX = m_scroller.getFinalX();
		}
		// move to left or right or back
		int targetX;
		// With width 500 and slop 200, the content must end at least 300 px right, or 300 px left,
		// to complete a swipe; anything less slides back to 0.
		if (m_currX > 0 && finalX >= getWidth() - m_slop) {
			targetX = getWidth();
		} else if (m_currX <= 0 && finalX <= -getWidth() + m_slop) {
			targetX = -getWidth();
		} else {
			targetX = 0;
		}
		m_scroller.startScroll(m_currX, 0, targetX - m_currX, 0, animationMillis);
		// post delayed message if has swipe action
		if (targetX != 0) {
			// Action 0 means a right swipe and 1 a left one; the delay is the slide's remaining
			// time, so the listener hears of it after the slide ends.
			int action = 0;
			if (m_currX < 0) {
				action = 1;
			}
			int delay = 0;
			if (!m_scroller.isFinished()) {
				delay = m_scroller.getDuration() - m_scroller.timePassed();
			}
			m_handler.sendEmptyMessageDelayed(action, delay);
		}
		
		m_label = null;
	}

	//----------------------------------------------------------------------------
	@Override public boolean onDown(MotionEvent e) {
		// Stopping the scroller lets a new touch take over from a running slide.
		m_scroller.forceFinished(true);
		return true;
	}

	//----------------------------------------------------------------------------
	@Override public void onLongPress(MotionEvent e) {
	}

	//----------------------------------------------------------------------------
	@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
		if (!m_dragStarted) {
			m_dragStarted = true;
			m_slop = (int)(getWidth() * .4);
			// Stops ancestors from taking the gesture once it has become a horizontal drag.
			requestDisallowInterceptTouchEvent(true);
		}
		// e1 is the down event, so this is the total travel since the touch began, not the step
		// since the last call.
		m_currX = Math.round(e2.getX() - e1.getX());
		return true;
	}

	//----------------------------------------------------------------------------
	@Override public void onShowPress(MotionEvent e) {
	}

	//----------------------------------------------------------------------------
	@Override public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	//----------------------------------------------------------------------------
	@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
		// Only the fling's end point matters; checkSwipeAction reads it and then replaces the
		// fling with its own slide.
		m_scroller.fling(m_currX, 0, (int)vx, 0, -getWidth(), getWidth(), 0, 0);
		return true;
	}

	//----------------------------------------------------------------------------
	@Override protected void dispatchDraw(Canvas canvas) {
		if (!m_dragStarted && !m_scroller.computeScrollOffset()) {
			super.dispatchDraw(canvas);
			return;
		}
		canvas.drawColor(0xFF222222);
		if (m_paint == null) {
			m_paint = new Paint();
			m_paint.setColor(0xFFFFFFFF);
			float density = getResources().getDisplayMetrics().density;
			m_paint.setTextSize(18 * density);
		}
		int viewW = getWidth();
		int viewH = getHeight();
		int currX = m_dragStarted ? m_currX : m_scroller.getCurrX();
		float scaleFactor = 1;
		// The icon fades in over the first half width of travel: with width 500, an offset of 125
		// gives alpha 127, and 250 or more is opaque.
		float alpha = Math.abs((float)(currX * 2) / viewW);
		if (alpha > 1) alpha = 1;
		m_paint.setAlpha((int)(alpha * 255));
		// draw the icon + text
		canvas.save();
		canvas.scale(scaleFactor, scaleFactor);
		if (m_bitmap != null) {
			int bitmapW = (int)(m_bitmap.getWidth() * scaleFactor);
			int bitmapH = (int)(m_bitmap.getHeight() * scaleFactor);
			float bitmapX = currX;
			float bitmapY = (viewH - bitmapH) / 2.0f;
			int padding = convertDensityPixel(6, getContext());
			// A right swipe places the icon just left of the content's left edge and a left swipe
			// just right of its right edge, so the icon sits in the gap that opens.
			if (currX > 0) {
				bitmapX -= bitmapW + padding;
			} else {
				bitmapX += getWidth() + padding;				
			}
			bitmapX /= scaleFactor;
			bitmapY /= scaleFactor;
			canvas.drawBitmap(m_bitmap, bitmapX, bitmapY, m_paint);
			// draw the label as well
			if (m_label != null && !m_label.isEmpty()) {
				float labelX;				
				// text align
				if (currX > 0) {
					labelX = -padding * scaleFactor;
					m_paint.setTextAlign(Paint.Align.RIGHT);
				} else {
					labelX = bitmapW + padding * scaleFactor;
					m_paint.setTextAlign(Paint.Align.LEFT);
				}
				m_paint.setTextSize(ViewUtil.convertSp(18, getContext()));
				m_paint.setColor(0xFFDAD8D8);
				labelX = labelX / scaleFactor + bitmapX;
				Rect rect = new Rect();
				m_paint.getTextBounds(m_label, 0, 2, rect);
				int textH = (int)(rect.height() * scaleFactor);
				float labelY = (viewH + textH) / 2.0f;
				labelY /= scaleFactor;
				canvas.drawText(m_label, labelX, labelY, m_paint);
			}
		}
		canvas.restore();
		canvas.translate(currX, 0);
		
		// draw the parent's background behind the shifted content
		Drawable background = ((View)getParent()).getBackground();
		if (background != null) {
			canvas.save();
			canvas.translate(-getLeft(), -getTop());
			canvas.clipRect(0, 0, getRight() - currX, getBottom());
			background.draw(canvas);
			canvas.restore();
		}
		if (!m_dragStarted) {
			// Keeps frames coming while the scroller animates; during a drag, touch events
			// invalidate instead.
			invalidate();
		}
		super.dispatchDraw(canvas);
	}

	//----------------------------------------------------------------------------
	private final static int convertDensityPixel(int dip, Context context) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int)(dip * scale);
	}

	//----------------------------------------------------------------------------
	public void setSwipeLeftEnabled(boolean enabled) {
		m_swipeLeftEnabled = enabled;
	}

	//----------------------------------------------------------------------------
	public void setSwipeRightEnabled(boolean enabled) {
		m_swipeRightEnabled = enabled;
	}

	//----------------------------------------------------------------------------
	public void setOnSwipeListener(OnSwipeListener listener) {
		m_listener = listener;
	}

	//----------------------------------------------------------------------------
	public interface OnSwipeListener {
		void onSwipe(View view, int action);
	}
}
