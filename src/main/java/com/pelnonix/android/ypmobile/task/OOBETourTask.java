/*
 * Launches the out-of-box tour screen and returns its activity result. Any failure while waiting
 * is swallowed and reported as a null result.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.ActivityResultTask;
import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.intent.OOBETourIntent;

public class OOBETourTask extends Task<ActivityResultTask.ActivityResult> {

    private final ActivityResultTask m_art;

    public OOBETourTask(Context context) {
        m_art = new ActivityResultTask(context);
        m_art.setIntent(new OOBETourIntent(context));
    }

    @Override
    public ActivityResultTask.ActivityResult execute() throws Exception {
        ActivityResultTask.ActivityResult result = null;
        try {
            result = m_art.execute();
        } catch (Exception e) {
        }

        return result;
    }
}
