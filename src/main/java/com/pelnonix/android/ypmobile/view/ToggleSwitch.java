/*
 * Draws a CheckBox as a sliding switch whose green fill and knob move across a fixed 58 by 30 dp
 * track. Touches go only to a GestureDetector: a tap toggles, a scroll drags the knob, and a fling
 * projects its stop. On release the checked state follows which half the knob ends in. Each change
 * of checked state starts a 300 ms Scroller slide that onDraw follows, and is then passed to the
 * listener given to setOnCheckedChangeListener.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Scroller;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;

public class ToggleSwitch extends CheckBox implements GestureDetector.OnGestureListener, CompoundButton.OnCheckedChangeListener {
	private boolean m_dragStarted;
	private GestureDetector m_gestureDetector;
	/**
	 * Knob offset inside the border: 0 when unchecked and getMaxDragDistance() when checked;
	 * during a slide it already holds the end value.
	 */
	private int m_x;
	private Scroller m_scroller;
	private OnCheckedChangeListener m_listener;
	private Bitmap m_button;
	private Bitmap m_on;
	private Bitmap m_off;
	private Paint m_paint;

	//----------------------------------------------------------------------------
	public ToggleSwitch(Context context) {
		super(context);
		init(context);
	}

	//----------------------------------------------------------------------------
	public ToggleSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	//----------------------------------------------------------------------------
	public ToggleSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	//----------------------------------------------------------------------------
	private void init(Context context) {
		// The view listens to itself through the superclass while the overridden setter stores
		// outside listeners apart, so the knob slide starts on every change before they are told.
		super.setOnCheckedChangeListener(this);
		m_gestureDetector = new GestureDetector(context, this);
		m_scroller = new Scroller(context);
		Resources r = getResources();
		m_button = BitmapFactory.decodeResource(r, R.drawable.btn_toggle);
		m_on  = BitmapFactory.decodeResource(r, R.drawable.ic_toggle_on);
		m_off = BitmapFactory.decodeResource(r, R.drawable.ic_toggle_off);
		m_x = isChecked() ? getMaxDragDistance() : 0;
	}

	//----------------------------------------------------------------------------
	private int getMaxDragDistance() {
		// Track width less a 1 dp border on each side less the knob; e.g. at density 2 with a 50
		// px knob, 116 - 4 - 50 = 62 px.
		return ViewUtil.convertDp(58, getContext()) - ViewUtil.convertDp(1, getContext()) * 2 - m_button.getWidth();
	}

	//----------------------------------------------------------------------------
	@Override public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		m_listener = listener;
	}

	//----------------------------------------------------------------------------
	@Override public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		updateButtonPosition();
		if (m_listener != null) {
			m_listener.onCheckedChanged(button, isChecked);
		}
	}

	//----------------------------------------------------------------------------
	@Override public boolean onTouchEvent(MotionEvent event) {
		m_gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (m_dragStarted) {
				checkButtonStatus();
			}
			m_dragStarted = false;
			break;
		}
		// Events are never passed to the CheckBox, so taps toggle only through onSingleTapUp.
		return true;
	}

	//----------------------------------------------------------------------------
	private void checkButtonStatus() {
		int finalX;
		if (m_scroller.isFinished()) {
			finalX = m_x;
		} else {
			finalX = m_scroller.getFinalX();
		}
		boolean wasChecked = isChecked();
		// Past half the travel means checked; e.g. with 62 px of travel, 40 checks and 31
		// unchecks.
		setChecked(finalX > getMaxDragDistance() / 2);
		// setChecked reports no unchanged state, so the knob is slid back to its rest position
		// here.
		if (isChecked() == wasChecked) {
			updateButtonPosition();
		}
	}

	//----------------------------------------------------------------------------
	private void updateButtonPosition() {
		int endX = isChecked() ? getMaxDragDistance() : 0;
		// onDraw shows the scroller's position while computeScrollOffset reports the slide
		// running, then m_x.
		m_scroller.startScroll(m_x, 0, endX - m_x, 0, 300);
		m_x = endX;
		invalidate();
	}

	//----------------------------------------------------------------------------
	@Override public boolean onDown(MotionEvent e) {
		m_scroller.forceFinished(true);
		return true;
	}

	//----------------------------------------------------------------------------
	@Override public void onLongPress(MotionEvent e) {
	}

	//----------------------------------------------------------------------------
	@Override public boolean onSingleTapUp(MotionEvent e) {
		toggle();
		return true;
	}

	//----------------------------------------------------------------------------
	@Override public void onShowPress(MotionEvent e) {
	}

	//----------------------------------------------------------------------------
	@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
		// On release, the snap slide replaces the fling, whose end point only checkButtonStatus
		// reads.
		m_scroller.fling(m_x, 0, (int)vx, 0, -getWidth(), getWidth(), 0, 0);
		return true;
	}

	//----------------------------------------------------------------------------
	@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
		m_dragStarted = true;
		// Travel from the down point, plus the knob width when checked, clamped to the track; e.g.
		// unchecked, 20 px right gives 20 and 5 px left gives 0.
		int x = Math.round(e2.getX() - e1.getX());
		if (isChecked()) {
			x += m_button.getWidth();
		}
		x = Math.max(x, 0);
		x = Math.min(x, getMaxDragDistance());
		m_x = x;
		invalidate();
		return true;
	}
	
	//----------------------------------------------------------------------------
	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Fixed size in dp whatever the measure specs ask.
		int width = ViewUtil.convertDp(58, getContext());
		int height = ViewUtil.convertDp(30, getContext());
		setMeasuredDimension(width, height);
	}
	
	//----------------------------------------------------------------------------
	@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
	}
	
	//----------------------------------------------------------------------------
	@Override protected void onDraw(Canvas canvas) {
		if (m_paint == null) {
			m_paint = new Paint();
		}
		int width = getWidth();
		int height = getHeight();
		int bWidth = ViewUtil.convertDp(1, getContext());
		boolean isAnimating = m_scroller.computeScrollOffset();
		int x = bWidth + (isAnimating ? m_scroller.getCurrX() : m_x);
		m_paint.setColor(0xFFCCCBCB);
		canvas.drawRect(0, 0, width, height, m_paint);
		canvas.save();
		// Inside the border: green up to the knob and gray after it, with the on icon just left of
		// the knob and the off icon just right, so the icon on the shrinking side slides out of
		// the clip.
		canvas.clipRect(bWidth, bWidth, width - bWidth, height - bWidth);
		m_paint.setColor(0xFF68CD1E);
		canvas.drawRect(0, 0, x, height, m_paint);
		m_paint.setColor(0xFFCCCBCB);
		canvas.drawRect(x, 0, width, height, m_paint);
		canvas.drawBitmap(m_button, x, (height - m_button.getHeight()) / 2, m_paint);
		canvas.drawBitmap(m_on, x - m_on.getWidth(), (height - m_on.getHeight()) / 2, m_paint);
		canvas.drawBitmap(m_off, m_button.getWidth() + x, (height - m_off.getHeight()) / 2, m_paint);
		canvas.restore();
		// Requests another frame until the slide ends.
		if (isAnimating) {
			invalidate();
		}
	}
}
