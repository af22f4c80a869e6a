/*
 * Dialog that forwards its options-menu callbacks to its owner activity, so the activity's menu
 * shows and acts while the dialog is up. It also lets one optional touch listener take over the
 * touch events the dialog itself receives.
 */
package com.pelnonix.android.ypmobile.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

public class InterceptTouchBackEventDialog extends Dialog {
    private View.OnTouchListener m_touchListener;

    public InterceptTouchBackEventDialog(Context context) {
        super(context);
    }

    public InterceptTouchBackEventDialog(Context context, int theme) {
        super(context, theme);
    }
    
    public void setOnTouchListener(View.OnTouchListener tl) {
        m_touchListener = tl;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // getOwnerActivity must return an activity here, so the owner has to be set before any
        // menu callback runs.
        return getOwnerActivity().onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return getOwnerActivity().onMenuOpened(featureId, menu);
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return getOwnerActivity().onMenuItemSelected(featureId, item);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) { 
        return getOwnerActivity().onOptionsItemSelected(item); 
    } 
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The listener gets a null view, and its return value becomes the result; without a
        // listener the Dialog default handles the event.
        return m_touchListener != null ? m_touchListener.onTouch(null, event) : super.onTouchEvent(event);
    }
}
