/*
 * Performs the work for a task id using the supplied Bundle.
 */
package com.pelnonix.android.ypmobile.util;

import android.os.Bundle;

public interface TaskRunner {

	public void runTask(int taskId, Bundle dictionary);

}
