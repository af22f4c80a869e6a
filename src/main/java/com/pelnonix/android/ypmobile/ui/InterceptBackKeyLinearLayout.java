package com.pelnonix.android.ypmobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.pelnonix.android.ypmobile.YPM;

/**
 * Sends the back key to the activity before the IME gets it, so the activity handles back while
 * the soft keyboard is up.
 */
public class InterceptBackKeyLinearLayout extends LinearLayout {
    private Activity m_app;
    
    public InterceptBackKeyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set the activity for this LinearLayout. Back key events are
     * forwarded to it before the IME sees them.
     * 
     * @param app
     *            the activity that receives the back key events
     */
    public void setActivity(Activity app) {
        m_app = app;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Without an activity, or in landscape, the normal IME dispatch applies. The activity's
        // result is returned as this view's result.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && m_app != null
                && YPM.manager.getDeviceOrientation() != Configuration.ORIENTATION_LANDSCAPE) {
            return m_app.dispatchKeyEvent(event);
        }
        else {
            return super.dispatchKeyEventPreIme(event);
        }
    }

}
