/*
 * Runnable that, when run, passes its stored task id and Bundle to a TaskRunner's runTask.
 */
package com.pelnonix.android.ypmobile.util;

import android.os.Bundle;

public class Task implements Runnable {

	private Bundle m_bundle;
	private int m_id;
	private TaskRunner m_taskRunner;
	
	public Task(int id, Bundle extras, TaskRunner taskRunner) {
		m_id = id;
		m_bundle = extras;
		m_taskRunner = taskRunner;
	}
	
	public void run() {
		
		m_taskRunner.runTask(m_id, m_bundle);
	}
	
}
