package com.rallerex.android.download;

import java.util.Dictionary;

/**
 * The file path is passed through undecoded, along with the compound userInfo.
 */
public interface ESDownloadManagerTextureListener extends
		ESDownloadManagerListener {
	// if there is a path, the texture was downloaded or is cached.
	public void finishedLoadingTexture(ESDownloadManager downloadManager, String filePath, Dictionary<String, Object> userInfo);
}
