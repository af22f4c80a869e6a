// Stand-in for a constructor marker class of the AdSense for Search native SDK (not served here).
package com.google.android.gms.ads.afsn.search;

final class zzb {
}
