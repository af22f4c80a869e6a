/*
 * Receives a task id and Bundle when a task finishes or fails.
 */
package com.pelnonix.android.ypmobile.util;

import android.os.Bundle;

public interface TaskListener {

    public void onTaskFinished(int taskId, Bundle bundle);
    public void onTaskError(int taskId, Bundle bundle);

}
