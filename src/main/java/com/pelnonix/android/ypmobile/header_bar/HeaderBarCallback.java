/*
 * A no-argument action that a header bar runs when its button is tapped.
 */
package com.pelnonix.android.ypmobile.header_bar;

public interface HeaderBarCallback {
	public void run();
}
