// Stand-in for the AdSense for Search native SDK's listener (play-services-afs-native, not served here).
package com.google.android.gms.ads.afsn;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
