/*
 * NewTask.run calls runTask with the task's id, bundle and listener.
 */
package com.pelnonix.android.ypmobile.util;

import android.os.Bundle;

public interface NewTaskRunner {

	public void runTask(int id, Bundle bundle, TaskListener listener);
}
