/*
 * Shows one ad in a WebView with JavaScript turned on, held inside a RelativeLayout. zze records a
 * completion handler and then calls zzd, which attaches the WebView, builds a start-up script
 * around the ad JSON and loads the ad markup. The listener, the handler and that script are kept
 * in fields that the static accessors expose to the WebViewClient made in the constructor, which
 * is handed this view.
 */
package com.google.android.gms.internal.skipjack;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.afsn.AdListener;
import com.google.android.gms.ads.afsn.SearchAdController;

import org.json.JSONObject;

public final class zzaa extends RelativeLayout {
    private String zzc;
    private SearchAdController.AdViewCompletionHandler zzd;
    private final WebView zza;
    private final AdListener zzb;

    public zzaa(Context context, AdListener listener) {
        super(context);
        this.zza = new WebView(context);
        this.zzb = listener;
        this.zza.setVerticalScrollBarEnabled(false);
        this.zza.setWebViewClient(new zzz(this));
        this.zza.getSettings().setJavaScriptEnabled(true);
    }

    static AdListener zza(zzaa view) {
        return view.zzb;
    }

    static SearchAdController.AdViewCompletionHandler zzb(zzaa view) {
        return view.zzd;
    }

    static String zzc(zzaa view) {
        return view.zzc;
    }

    public final void zze(JSONObject json, String ad, String spaScript, SearchAdController.AdViewCompletionHandler completionHandler) {
        this.zzd = completionHandler;
        zzd(json, ad, spaScript);
    }

    public final void zzd(JSONObject json, String ad, String spaScript) {
        addView(this.zza);
        // A null json leaves adJson as the empty string rather than the text null.
        String adJson = "";
        if (json != null) {
            adJson = json.toString();
        }
        spaScript = zzak.zza(spaScript);
        int length = adJson.length();
        // Script that exposes the ad JSON to the page, followed by the sanitized extra script
        this.zzc = new StringBuilder(((length + 43) + 128) + spaScript.length()).append("window.name = '{\\\"master-1\\\": {\\\"container\\\": \\\"adBlock\\\",\\\"type\\\": \\\"ads\\\"},\\\"name\\\": \\\"master-1\\\"}';").append("window.IS_GOOGLE_AFS_IFRAME_ = true;(function(){window.ad_json=").append(adJson).append(";})();").append(spaScript).toString();
        // The script built above is only stored here, not run; the WebView loads the ad markup
        // alone, and the base URL sets the page's origin.
        this.zza.loadDataWithBaseURL("https://www.google.com", zzak.zza(ad), "text/html", "UTF-8", null);
    }

    /**
     * This override is empty, so click listeners set on this layout are dropped.
     */
    @Override
    public final void setOnClickListener(View.OnClickListener listener) {
    }
}
