/*
 * Single-method callback that implementers receive when a dialog closes.
 */
package com.pelnonix.android.ypmobile.mip;

public interface MyBookCoachDialogCloseListener
{
	public void handleDialogClose();
}
