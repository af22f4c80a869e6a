/*
 * Shows the sign-in landing screen through an ActivityResultTask and returns the result of that
 * activity.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.ActivityResultTask;
import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.intent.OOBESignInLandingIntent;

public class OOBESignInLandingTask extends Task<ActivityResultTask.ActivityResult> {

    private final ActivityResultTask m_art;
    
    public OOBESignInLandingTask(final Context context) {
        m_art = new ActivityResultTask(context);
        m_art.setIntent(new OOBESignInLandingIntent(context));
    }
    
    /**
     * Any exception from the activity task is swallowed, so callers get null instead of an error
     * and must handle a null result.
     */
    @Override
    public ActivityResultTask.ActivityResult execute() throws Exception {
        ActivityResultTask.ActivityResult activityResult = null;
        try {
            activityResult = m_art.execute();
        } catch (final Exception e) {
            // Discard exceptions
        }
        
        return activityResult;
    }
}
