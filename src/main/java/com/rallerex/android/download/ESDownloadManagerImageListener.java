/*
 * Receives thumbnail downloads as a bitmap decoded from the fetched or cached file.
 */
package com.rallerex.android.download;

import android.graphics.Bitmap;

import java.util.Dictionary;

public interface ESDownloadManagerImageListener extends ESDownloadManagerListener {
	public void finishedLoadingImage(ESDownloadManager downloadManager, Bitmap image, Dictionary<String, Object> userInfo);
}
