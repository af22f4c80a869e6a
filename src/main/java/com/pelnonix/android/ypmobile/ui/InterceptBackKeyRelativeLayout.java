package com.pelnonix.android.ypmobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.pelnonix.android.ypmobile.YPM;

/**
 * Sends the back key to the activity before the IME gets it, so the activity handles back while
 * the soft keyboard is up.
 */
public class InterceptBackKeyRelativeLayout extends RelativeLayout {
    private Activity m_activity;

    public InterceptBackKeyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set the activity for this RelativeLayout. Back key events are
     * forwarded to it before the IME sees them.
     * 
     * @param activity
     *            the activity that receives the back key events
     */
    public void setActivity(Activity activity) {
        m_activity = activity;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // in landscape mode the back button is not forwarded
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (m_activity != null)
                && (YPM.manager.getDeviceOrientation() != Configuration.ORIENTATION_LANDSCAPE)) {
            // The activity's result decides whether the event counts as consumed. A null activity
            // falls through to the default dispatch.
            return m_activity.dispatchKeyEvent(event);
        }
        else {
            return super.dispatchKeyEventPreIme(event);
        }
    }
}
