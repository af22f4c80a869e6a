/*
 * Callback contract with three hooks: a request for more data, a count refresh, and notice of a
 * deleted Business.
 */
package com.pelnonix.android.ypmobile.favorite;

import com.pelnonix.android.ypmobile.data.Business;

public interface FavoriteDownloadListener {

	public void downloadMoreData();
	
	public void updateBusinessCount();
	
	public void businessDeleted(Business business);
	
}
