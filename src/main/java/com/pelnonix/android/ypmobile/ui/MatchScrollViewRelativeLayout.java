package com.pelnonix.android.ypmobile.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

/**
 * Grows to at least the visible height of the nearest enclosing ScrollView, so short content still
 * fills the scroll area.
 */
public class MatchScrollViewRelativeLayout
	extends RelativeLayout
	implements Runnable {

	private boolean m_excludeTopFadingEdge;
	private boolean m_excludeBottomFadingEdge;
	private int m_originalMeasuredHeight;
	
	public MatchScrollViewRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setExcludeTopFadingEdge(boolean b) {
		m_excludeTopFadingEdge = b;
	}
	
	public void setExcludeBottomFadingEdge(boolean b) {
		m_excludeBottomFadingEdge = b;
	}
	
	private ScrollView getParentScrollView() {
		
		ViewParent parent = getParent();
		View root = getRootView();
		ScrollView scrollView = null;
		
		// The search stops at the root view. Null means this layout is not inside a ScrollView,
		// and it then measures normally.
		while (parent != null && parent != root) {
			
			if (parent instanceof ScrollView) {
				scrollView = (ScrollView)parent;
				break;
			}
			
			parent = parent.getParent();
		}
		
		return scrollView;
	}
	
	/**
	 * Example: a 800px ScrollView with a 30px fading edge and both exclusions set gives 800 - 30 -
	 * 30 = 740px.
	 */
	private int getMatchedHeight(ScrollView scrollView) {
		
		int measuredHeight = scrollView.getHeight();
		
		if (m_excludeTopFadingEdge) {
			int length = scrollView.getVerticalFadingEdgeLength();
			measuredHeight -= length;
		}
		
		if (m_excludeBottomFadingEdge) {
			int length = scrollView.getVerticalFadingEdgeLength();
			measuredHeight -= length;
		}
		
		return measuredHeight;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// find parent ScrollView
		ScrollView scrollView = getParentScrollView();
		
		if (scrollView != null) {
			
			int viewMeasuredWidth = getMeasuredWidth();
			int viewMeasuredHeight = getMeasuredHeight();
			int scrollViewMeasuredHeight = getMatchedHeight(scrollView);
			
			// Records the content's own height before any stretching, so onSizeChanged can tell
			// whether growth came only from the ScrollView.
			m_originalMeasuredHeight = viewMeasuredHeight;
			
			// find max of the two heights
			int matchedHeight = viewMeasuredHeight < scrollViewMeasuredHeight ?
				scrollViewMeasuredHeight : viewMeasuredHeight;
			
			setMeasuredDimension(viewMeasuredWidth, matchedHeight);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// find parent ScrollView
		ScrollView scrollView = getParentScrollView();
		
		if (scrollView != null) {
			
			int viewMeasuredHeight = getMeasuredHeight();
			int scrollViewMeasuredHeight = getMatchedHeight(scrollView);
			
			// If ScrollView height is changed later, the child (this view) won't
			// be re-measured. To force re-measure this view, post a Runnable with
			// 'requestLayout' so that parent ScrollView can re-measure.
			
			if (viewMeasuredHeight < scrollViewMeasuredHeight) {
				post(this);
				
			} else if (viewMeasuredHeight > scrollViewMeasuredHeight) {
				// Height of ScrollView could be changed later.
				// Post requestLayout only if the view was originally less than
				// ScrollView's measured height and now is more than the new 
				// measured height only because of the increase in height of ScrollView.
				if (m_originalMeasuredHeight < scrollViewMeasuredHeight) {
					post(this);
				}
			}
		}
	}
	
	/**
	 * Posted from onSizeChanged so that requestLayout runs after the current layout pass, not
	 * during it.
	 */
	@Override
	public void run() {
		requestLayout();
	}
	
}
