// Stand-in for the adshield client factory of the AdSense for Search native SDK (not served here):
// the adshield module of Play services is not on this device, so no client is made.
package com.google.android.gms.internal.skipjack;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

final class zzk {
    static zzf zza(String sdkName, Context context, boolean debug) throws GooglePlayServicesNotAvailableException {
        throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
    }
}
