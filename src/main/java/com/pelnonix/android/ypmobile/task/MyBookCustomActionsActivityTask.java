/*
 * Opens the My Book custom actions screen for one business, with the organize and notes buttons
 * toggled, and waits for its result. execute returns the chosen action code, and getReviewType
 * exposes the review type read from the same result.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.ActivityResultTask;
import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.intent.MyBookCustomActionsIntent;

public class MyBookCustomActionsActivityTask extends Task<Integer> {

    private ActivityResultTask m_art;

    /**
     * Stays -1 until a result is read, and also when the returned data has no "reviewType" extra.
     */
    private int m_reviewType = -1;

    public MyBookCustomActionsActivityTask(Context context, Business business,
            boolean showOrganize, boolean showNotes) {
        MyBookCustomActionsIntent intent = new MyBookCustomActionsIntent(context);
        intent.setBusiness(business);

        intent.showOrganizeButton(showOrganize);
        intent.showNotesButton(showNotes);

        m_art = new ActivityResultTask(context);
        m_art.setIntent(intent);
    }

    @Override
    public Integer execute() throws Exception {
        ActivityResultTask.ActivityResult activityResult = null;
        Integer method = null;
        try {
            activityResult = m_art.execute();
            // Any exception here, including one from missing result data, is swallowed, so execute
            // then returns null and the review type keeps its previous value.
            m_reviewType = activityResult.data.getIntExtra("reviewType", -1);
            // A result without the "result" extra yields 0, not null.
            method = activityResult.data.getIntExtra("result", 0);
        } catch (Exception e) {
        }

        return method;
    }

    public int getReviewType() {
        return m_reviewType;
    }
}
