// Stand-in for the ad view's page client of the AdSense for Search native SDK (not served here):
// runs the view's script once the page has loaded.
package com.google.android.gms.internal.skipjack;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class zzz extends WebViewClient {
    final zzaa zza;

    zzz(zzaa view) {
        this.zza = view;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        view.evaluateJavascript(zzaa.zzc(zza), new zzy(this));
    }
}
