/*
 * Fires a tracking request by adding the listing id as a lid parameter to the given tracking URL,
 * and returns the raw response bytes.
 */
package com.pelnonix.android.ypmobile.task;

import com.pelnonix.android.task.HttpTask;
import com.pelnonix.android.task.Task;

public class PubApiTrackingTask extends Task<Object> {
	private HttpTask m_task;
	private String m_trackingRequestUrl;
	private String m_lid;
	
	public PubApiTrackingTask(String trackingRequestUrl) {
		m_trackingRequestUrl = trackingRequestUrl;
	}
	
	public void setListingId(String lid) {
		m_lid = lid;
	}
	
	@Override
	public Object execute() throws Exception {
		// The URL must already carry a query string, since lid is appended after an ampersand.
		String url = m_trackingRequestUrl + "&lid=" + m_lid;

		m_task = new HttpTask(url);		
		byte[] data = m_task.execute();
		
		return data;
	}
}
