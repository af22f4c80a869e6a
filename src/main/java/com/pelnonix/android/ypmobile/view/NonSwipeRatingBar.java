/*
 * Rating bar whose stars can't be changed by dragging: moves are consumed and ignored, while other
 * touch actions reach the normal RatingBar handling.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RatingBar;

public class NonSwipeRatingBar extends RatingBar {
    public NonSwipeRatingBar( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }
    
    @Override
    public boolean onTouchEvent( MotionEvent event ) {
        boolean b = true;
        
        // Swallow moves so the rating cannot be changed by swiping
        switch ( event.getAction() ) {
            case MotionEvent.ACTION_DOWN:
                // The down is only shown as pressed and not passed to RatingBar; returning true
                // still keeps the rest of the gesture coming here.
                setPressed( true );
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                b = super.onTouchEvent( event );
                break;
        }
        
        return b;
    }
}
