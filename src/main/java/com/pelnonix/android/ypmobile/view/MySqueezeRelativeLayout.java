package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that MyScrollView narrows as a header covers it: squeeze(n) takes n pixels off
 * its content width, half on each side.
 */
public class MySqueezeRelativeLayout extends RelativeLayout {
    private int m_baseLeft;
    private int m_baseRight;

    public MySqueezeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_baseLeft = getPaddingLeft();
        m_baseRight = getPaddingRight();
    }

    public void squeeze(int amount) {
        setPadding(m_baseLeft + amount / 2, getPaddingTop(), m_baseRight + amount - amount / 2, getPaddingBottom());
    }
}
