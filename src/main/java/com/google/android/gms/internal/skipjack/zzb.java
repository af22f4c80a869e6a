/*
 * A Binder that cannot be used: asBinder and onTransact both throw NullPointerException, so any
 * incoming transaction fails.
 */
package com.google.android.gms.internal.skipjack;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public class zzb extends Binder implements IInterface {
    @Override
    public final IBinder asBinder() {
        throw new NullPointerException();
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        throw new NullPointerException();
    }
}
