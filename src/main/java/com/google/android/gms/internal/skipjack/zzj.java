/*
 * Thin wrapper that passes each call on to a zzf obtained from zzk.zza at construction.
 */
package com.google.android.gms.internal.skipjack;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.internal.ShowFirstParty;
import com.google.android.gms.dynamic.ObjectWrapper;

@ShowFirstParty
public final class zzj {
    protected zzf zza;

    protected zzj() {
    }

    public zzj(String sdkName, Context context, boolean debug) throws GooglePlayServicesNotAvailableException {
        // The sdkName and debug arguments are ignored; a fixed name and false are passed instead.
        this.zza = zzk.zza("afsn-sdk-android-4.0.1", context, false);
    }

    @Deprecated
    public final String zza(Context context, byte[] data) throws RemoteException {
        // The data argument is ignored and null is passed in its place.
        return this.zza.zzc(ObjectWrapper.wrap(context), null);
    }

    public final String zzb() throws RemoteException {
        return this.zza.zzd();
    }
}
