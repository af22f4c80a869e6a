/*
 * Single-method callback that is handed the GasFilter being removed.
 */
package com.pelnonix.android.ypmobile.gas;

public interface FilterItemListener 
{
	public void itemRemoved(GasFilter item);
}
