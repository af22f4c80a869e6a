/*
 * Utility holder: zza turns null into the empty string and returns any other string unchanged.
 */
package com.google.android.gms.internal.skipjack;

import java.util.logging.Logger;

final class zzaj {
    private static final Logger zza = Logger.getLogger(zzaj.class.getName());
    private static final zzai zzb = new zzai(null);
    private zzaj() {
    }

    static String zza(String string) {
        return string == null ? "" : string;
    }
}
