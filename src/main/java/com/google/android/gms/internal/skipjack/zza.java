package com.google.android.gms.internal.skipjack;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zza implements IInterface {
    private final IBinder zza;
    private final String zzb;

    /**
     * Create a new Proxy.
     *
     * @param remote The Binder to transact commands on.
     * @param descriptor The interface descriptor.
     */
    protected zza(IBinder remote, String descriptor) {
        this.zza = remote;
        this.zzb = descriptor;
    }

    @Override	// android.os.IInterface
    public final IBinder asBinder() {
        return this.zza;
    }

    /**
     * Get a new Parcel ready to send to the binder with the correct interface token set in it.
     *
     * @return A new Parcel.
     */
    protected final Parcel zza() {
        // The token written first lets the remote side check that the expected interface
        // descriptor is used.
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.zzb);
        return data;
    }

    /**
     * Transact on the parcel and return the response Parcel to the caller.
     *
     * @param data The parcel to send.
     * @return The reply parcel.
     * @throws RemoteException When the remote call fails.
     */
    protected final Parcel zzb(int code, Parcel data) throws RemoteException {
        // The caller owns the returned reply and must recycle it; data is recycled here in every
        // case.
        Parcel reply = Parcel.obtain();
        try {
            // Flags 0 make a blocking two-way call, and readException rethrows any exception the
            // remote side wrote into the reply.
            this.zza.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RuntimeException raw) {
            reply.recycle();
            throw raw;
        } finally {
            data.recycle();
        }
    }
}
