// Stand-in for the adshield signal holder of the AdSense for Search native SDK (not served here).
package com.google.android.gms.internal.skipjack;

final class zzad {
}
