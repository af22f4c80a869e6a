/*
 * DataBlob with no state: it marshalls to an empty array and ignores whatever is passed to
 * unmarshall.
 */
package com.pelnonix.android.ypmobile.gas;

import android.annotation.SuppressLint;

import com.pelnonix.android.data.DataBlob;

@SuppressLint("ParcelCreator")
public final class GasSrpFooter extends DataBlob
{
	@Override
	public byte[] marshall()
	{
		return new byte[0];
	}

	@Override
	public void unmarshall(byte[] data)
	{
		
	}
}
