package com.fenvovel.sdk.maitai;

import com.fenvovel.sdk.maitai.android.MaiTaiAdapter;

/**
*<pre>
*  The factory class of MaiTaiAdapter interface to be implemented in the Android
*platform.
*</pre>
*/
public class MaiTaiAdapterFactory {

	/**
	 * One adapter per process, shared by client code and MaiTaiAdapterActivity, so init and
	 * setCallback made on it apply to every response.
	 */
	private static IMaiTaiAdapter instance;
	private static Object mutex = new Object();

	private MaiTaiAdapterFactory() {
	}

	/**
	 * Returns the shared adapter instance, creating it on first use.
	 * 
	 * @return a {@link IMaiTaiAdapter} instance
	 */
	public static IMaiTaiAdapter getMaiTaiAdapter() {
		// Double-checked lock: the second null test stops two threads racing past the first from
		// creating two adapters.
		if (instance == null)
			synchronized (mutex) {
				if (instance == null)
					instance = new MaiTaiAdapter();
			}
		return instance;
	}

}
