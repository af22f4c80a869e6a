/*
 * ScrollView that draws its fading edges against black and reports scroll changes to one optional
 * listener. Scrolls requested through scrollTo are the exception: a flag silences the listener
 * while the base call runs.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class BlackFadingEdgeScrollView extends ScrollView {
    public interface OnScrollListener {
        void onScrollChanged( ScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY );
    }

    OnScrollListener m_listener = null;
    boolean         m_disableScrollListener = false;
    
    public BlackFadingEdgeScrollView( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }
    
    @Override
    public int getSolidColor() {
        return Color.BLACK;
    }
    
    @Override
    public void scrollTo( int x, int y ) {
    	// The base scrollTo calls onScrollChanged before it returns, so the flag covers exactly
    	// that notification and is cleared right after.
    	m_disableScrollListener = true;
    	super.scrollTo( x, y );
    	m_disableScrollListener = false;
    }

    public void setScrollListener( OnScrollListener listener ) {
        m_listener = listener;
    }

    @Override
    protected void onScrollChanged( int l, int t, int oldl, int oldt ) {
    	if ( m_listener != null && !m_disableScrollListener ) {
    		m_listener.onScrollChanged( this, l, t, oldl, oldt );
    	}
    }
}
