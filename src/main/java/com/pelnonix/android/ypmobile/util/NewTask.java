/*
 * Packages a task id and its bundle with a runner, so the work can run as a Runnable.
 */
package com.pelnonix.android.ypmobile.util;

import android.os.Bundle;

public class NewTask implements Runnable {
	private int m_id;
	private Bundle m_bundle;
	private NewTaskRunner m_taskRunner;
	private TaskListener m_taskListener;
	
	public NewTask(int id, Bundle bundle, NewTaskRunner taskRunner) {
		m_id = id;
		m_bundle = bundle;
		m_taskRunner = taskRunner;
	}
	
	/**
	 * Call this before run; otherwise the runner receives a null listener.
	 */
	public void setListener(TaskListener taskListener) {
		m_taskListener = taskListener;
	}
	
	@Override
	public void run() {
		m_taskRunner.runTask(m_id, m_bundle, m_taskListener);
	}
}
