package com.pelnonix.android.ypmobile.searchbar;

import com.pelnonix.android.ypmobile.geolocation.YPLocation;

//
//Callback interface for listeners to search bar actions.
//

public interface SearchbarCallback
{
	/**
	 * Receives the what and where search terms with the location they apply to.
	 */
	public void run(String what, String where, YPLocation location);
}
