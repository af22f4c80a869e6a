/*
 * Lays out a draggable bar above a list whose top edge follows a DragRestaurantWizardDetector.
 * Every touch is intercepted here. The child under the ACTION_DOWN point receives the whole
 * gesture: touches that start on the bar go to the detector, and all others are passed on to their
 * child in that child's coordinates. Each measure pass sets the list's top margin to the
 * detector's current Y, with the bar just above it. While the detector animates, each layout posts
 * another layout request, so the list moves frame by frame. Detector callbacks are passed to this
 * view's listener, with a tap on the bar reported as onDragBarClicked.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pelnonix.android.task.Tasks;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.util.DragRestaurantWizardDetector;

public class RestaurantView extends RelativeLayout implements Runnable, DragRestaurantWizardDetector.Listener
{
	/***********************************************************************
		types
	***********************************************************************/
	public interface Listener
	{
		void onFilterOpened();
		void onFilterClosed();
		void onDragBarClicked();
	}
	
	/***********************************************************************
		members
	***********************************************************************/
	private DragRestaurantWizardDetector m_detector;

	private View m_bar;
	private ListView m_list;
	
	private View m_downView;
	private Listener m_listener;

	/***********************************************************************
		constructors
	***********************************************************************/
	public RestaurantView(Context context, AttributeSet attrs)
	{
		super(context,attrs);
		init(context);
	}

	private void init(Context context)
	{
		// Defaults are a closed height equal to the bar's height, an open height of 800 and a
		// start at 0; the public setters replace them.
		m_detector = new DragRestaurantWizardDetector(context);
		m_detector.setListener(this);

		inflate(context, R.layout.view_restaurant_wizard, this);
		m_bar = findViewById(R.id.restaurant_dragger);
		m_list = (ListView)findViewById(R.id.restaurant_list);

		m_detector.setMinY(getBarHeight());
		m_detector.setMaxY(800);
		m_detector.setInitialY(0);
	}

	/***********************************************************************
		accessors
	***********************************************************************/
	public void setInitialFilterHeight(int val)
	{
		// Jumps without animation; the list moves on the next layout pass.
		m_detector.setInitialY(val);
	}
	
	public void setClosedFilterHeight(int val)
	{
		m_detector.setMinY(val);
	}
	
	public void setOpenFilterHeight(int val)
	{
		m_detector.setMaxY(val);
	}
	
	public void setListener(Listener l)
	{
		m_listener = l;
	}
	
	/***********************************************************************
		update
	***********************************************************************/
	public boolean isFilterOpen()
	{
		return m_detector.isFilterOpen();
	}

	public void setFilterOpen(boolean open)
	{
		m_detector.setFilterOpen(open);
		// The layout request starts the measure and layout cycle that reads the animated position.
		m_list.requestLayout();
	}

	/***********************************************************************
		helpers
	***********************************************************************/
	private int getListTopMargin()
	{
		return ((LayoutParams)m_list.getLayoutParams()).topMargin;
	}

	private void setListTopMargin(int margin)
	{
		((LayoutParams)m_list.getLayoutParams()).topMargin = margin;
	}
	
	private int getBarHeight()
	{
		// A fixed positive height is used as given; layout constants such as wrap_content are
		// negative, so the bar is measured instead.
		int h = ((LayoutParams)m_bar.getLayoutParams()).height;
		
		if (h > 0)
			return h;
		
		ViewUtil.measureAndLayout(m_bar);
		return m_bar.getHeight();
	}
	
	private void setBarTopMargin(int margin)
	{
		((LayoutParams)m_bar.getLayoutParams()).topMargin = margin;
	}

	private View getChildUnder(int x, int y)
	{
		View child;
		
		// Searches from the last child, which is drawn on top, and skips the loader layout so
		// touches pass through it to what lies beneath.
		for (int ii = getChildCount() - 1; ii >= 0; --ii)
			if ((child = getChildAt(ii)).getId() != R.id.restaurant_loader_layout && 
				child.getLeft() <= x && x < child.getRight() && 
				child.getTop() <= y && y < child.getBottom())
				return child;

		return null;
	}

	/***********************************************************************
		ontouchevent
	***********************************************************************/
	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// The target is chosen only on DOWN and kept for the rest of the gesture, even if the
		// finger leaves that child.
		if (e.getAction() == MotionEvent.ACTION_DOWN)
			m_downView = getChildUnder((int)e.getX(), (int)e.getY());

		if (m_downView == m_bar)
		{
			// Stops ancestors from taking over the gesture while the bar is being dragged.
			requestDisallowInterceptTouchEvent(true);
			onDragTouchEvent(e);
		}
		else
		{
			onDefaultTouchEvent(e);
		}

		return true;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent e)
	{
		// Intercepting everything routes all touches through onTouchEvent, which then dispatches
		// them to children.
		return true;
	}

	private void onDragTouchEvent(MotionEvent e)
	{
		// Each drag starts from the list's current top, so onScroll offsets are measured from what
		// is on screen.
		if (e.getAction() == MotionEvent.ACTION_DOWN)
			m_detector.setInitialY(getListTopMargin());
		
		m_detector.onTouchEvent(e);

		switch (e.getAction())
		{
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_CANCEL:
			{
				// Relayout on each move so the list follows the finger, and on up or cancel so the
				// snap animation starts.
				m_list.requestLayout();
				break;
			}
		}
	}

	private void onDefaultTouchEvent(MotionEvent e)
	{
		View child = m_downView;

		if (child == null)
			return;

		int dy = child.getTop();
		int dx = child.getLeft();
		
		// Shifts the event into the child's coordinates for dispatch, then shifts it back so the
		// caller sees it unchanged.
		e.offsetLocation(-dx, -dy);
		child.dispatchTouchEvent(e);
		e.offsetLocation(dx, dy);
	}

	/***********************************************************************
		onmeasure
	***********************************************************************/
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int top = m_detector.getCurrentY();
		
		// Margins are set before super.onMeasure so this pass uses them, e.g. top 300 with a 48 px
		// bar puts the bar's top at 252.
		setListTopMargin(top);
		setBarTopMargin(top - getBarHeight());

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		
		// Posting run() asks for another layout, which repeats this check until the Scroller
		// finishes.
		if (m_detector.isAnimating())
			Tasks.execUI(this);
	}
	
	@Override
	public void run()
	{
		m_list.requestLayout();
	}

	/***********************************************************************
		listener
	***********************************************************************/
	@Override
	public void onFilterOpened()
	{
		if (m_listener != null)
			m_listener.onFilterOpened();
	}

	@Override
	public void onFilterClosed()
	{
		if (m_listener != null)
			m_listener.onFilterClosed();
	}

	@Override
	public void onSingleTapUp()
	{
		// A tap on the bar reaches the listener as onDragBarClicked.
		if (m_listener != null)
			m_listener.onDragBarClicked();		
	}
}
