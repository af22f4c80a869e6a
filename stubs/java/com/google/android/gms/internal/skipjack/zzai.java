// Stand-in for a logging holder of the AdSense for Search native SDK (not served here).
package com.google.android.gms.internal.skipjack;

final class zzai {
    zzai(Object unused) {
    }
}
