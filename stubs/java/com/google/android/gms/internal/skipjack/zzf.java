// Stand-in for the adshield remote interface of the AdSense for Search native SDK (not served here).
package com.google.android.gms.internal.skipjack;

import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface zzf {
    String zzc(IObjectWrapper context, byte[] data) throws RemoteException;

    String zzd() throws RemoteException;
}
