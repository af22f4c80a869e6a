/*
 * Shrinks a TextView's text by 1 sp per layout pass while its last line is ellipsized and its size
 * is above 9 sp. setTextSize makes the view lay out again, so 12 sp text that never fits steps to
 * 11, 10 and 9, then stops.
 */
package com.pelnonix.android.ypmobile.util;

import android.content.Context;
import android.text.Layout;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;

public class ShrinkTextViewListener implements ViewTreeObserver.OnGlobalLayoutListener {

	private TextView m_textView;
	
	public ShrinkTextViewListener(TextView textView) {
		m_textView = textView;
	}
	
	@Override
	public void onGlobalLayout() {
		Context context = m_textView.getContext();
		Layout layout = m_textView.getLayout();
		
		// getLayout returns null before the first layout, so that pass does nothing.
		if (layout != null) {
			float size = m_textView.getTextSize();
			
			// don't let text get smaller than 9sp
			if (! (size <= ViewUtil.convertSp(9, context))) {
				int numLines = layout.getLineCount();
				int numEllipsis = layout.getEllipsisCount(numLines - 1);
				
				if (numEllipsis > 0) {
					// decrement text size by 1sp
					size -= ViewUtil.convertSp(1, context);
					m_textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				}
			}
		}
	}
}
