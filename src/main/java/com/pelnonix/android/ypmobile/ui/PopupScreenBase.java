/*
 * Dismisses a registered popup when a touch starts anywhere inside this layout. On ACTION_DOWN the
 * popup is hidden and forgotten, and returning false from interception lets the touch still reach
 * the children. onTouchEvent returns true, so touches no child handles stop here.
 */
package com.pelnonix.android.ypmobile.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class PopupScreenBase
	extends RelativeLayout {

	private View m_popupView;
	
	public PopupScreenBase(Context context) {
		super(context, null);
	}
	
	public PopupScreenBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setPopup(View popup) {
		m_popupView = popup;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			
			if (m_popupView != null) {
				m_popupView.setVisibility(GONE);
				m_popupView = null;
			}
			
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return true;
	}
}
