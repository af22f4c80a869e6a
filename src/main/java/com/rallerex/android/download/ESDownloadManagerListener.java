/*
 * Failure and cancellation callbacks that image and texture listeners both inherit.
 */
package com.rallerex.android.download;

import com.rallerex.android.base.ESError;

import java.util.Dictionary;

public interface ESDownloadManagerListener {
	/**
	 * userInfo holds the request data, user data and the request itself under the manager's
	 * compound keys.
	 */
	public void downloadManagerFailed(ESDownloadManager downloadManager, 
			Dictionary<String, Object> userInfo, ESError error);
	public void downloadManagerCancelled(ESDownloadManager downloadManager, 
			Dictionary<String, Object> userInfo);
}
