// Stand-in for a string helper of the AdSense for Search native SDK (not served here): null becomes "".
package com.google.android.gms.internal.skipjack;

final class zzak {
    static String zza(String string) {
        return string == null ? "" : string;
    }
}
