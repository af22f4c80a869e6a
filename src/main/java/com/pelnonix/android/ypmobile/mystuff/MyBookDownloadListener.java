/*
 * Declares three callbacks: request more data, refresh business count, report deleted business.
 */
package com.pelnonix.android.ypmobile.mystuff;

import com.pelnonix.android.ypmobile.data.Business;

public interface MyBookDownloadListener {
	public void downloadMoreData();
	public void updateBusinessCount();
	public void businessDeleted(Business business);
}
