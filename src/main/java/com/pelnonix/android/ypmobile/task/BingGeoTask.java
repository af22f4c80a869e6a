package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.data.Location;

/**
 * Geocodes a free-text address by adding a country suffix to the query and returning every
 * Location the wrapped BingTask parses.
 */
public class BingGeoTask extends Task<Location[]> {
	private BingTask m_task;

	public BingGeoTask(Context context) {
		m_task = new BingTask(context);
	}

	public void setAddress(String address) {
		m_task.setParam("query", address + ",USA");
	}

	@Override
	public Location[] execute() throws Exception {
		return m_task.execute();
	}
}
