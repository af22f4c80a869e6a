// Stand-in for the Google Mobile Ads SDK (play-services-ads), which is not served here: the key
// under which AdMob's network extras travel in an ad request.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
