package com.pelnonix.android.ypmobile.view;

import android.view.View;
import android.view.ViewGroup;

import com.pelnonix.android.task.SelfTask;
import com.pelnonix.android.task.Tasks;

/**
 * Briefly opens and then closes the options of a SwipeOptionsView in the given group.
 */
public class AnimateSwipeHelper implements SelfTask.Callback, Runnable {
    private ViewGroup m_view;

    public AnimateSwipeHelper(ViewGroup a_view) {
        m_view = a_view;
    }

    /**
     * Sleeps the calling thread for a second, then posts the open and the close to the UI thread.
     */
    public void run() {
        // get the first SwipeOptionsView
        SwipeOptionsView scrollView = null;

        // wait a second before looking at the children
        try {
            Thread.sleep(1000); 
        } catch (final Exception e) { e.printStackTrace(); }
        
        // look for a swipe view with Options views to display
        int count = m_view.getChildCount();
        for (int i = 0; i < count; ++i) {
            View v = m_view.getChildAt(i);
            if (v instanceof SwipeOptionsView) {
                // If no child has options enabled, the last SwipeOptionsView found is still used.
                scrollView = (SwipeOptionsView) v;
                // stop at the first one with Options enabled
                if (scrollView.isOptionsEnabled()) {
                    break;
                }
            }
        }
        // check for an Options view with Options
        if (scrollView != null) {
            final int IS_SHOWING = 0;
            final int IS_CLOSING = 1;
            // first show the menu
            Tasks.execUI(new SelfTask(this, IS_SHOWING, scrollView));
            // then, after a short delay, close the menu
            final int TOTAL_SHOWING_TIME = 1300; // ms
            // The close is posted 1300 ms after the open is queued, so the options stay shown for
            // about 1.3 s.
            Tasks.execUIDelayed(new SelfTask(this, IS_CLOSING, scrollView),
                    TOTAL_SHOWING_TIME);
        }
    }
    
    @Override
    public void runTask(int a_id, Object... a_args) {
        SwipeOptionsView scrollView = (SwipeOptionsView)a_args[0];
        // Id 0 (IS_SHOWING) opens the options, and any other id closes them.
        scrollView.setOptionsOpen(a_id == 0, true);
    }
}
