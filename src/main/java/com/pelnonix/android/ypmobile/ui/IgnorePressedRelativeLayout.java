/*
 * A RelativeLayout whose setPressed override does nothing, so calls to it leave the pressed state
 * and any pressed-state drawable unchanged.
 */
package com.pelnonix.android.ypmobile.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class IgnorePressedRelativeLayout extends RelativeLayout {

    public IgnorePressedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    
    @Override
    public void setPressed(boolean pressed) {
        // Pressed state changes are ignored.
    }

}
