// Stand-in for the Google Mobile Ads SDK (play-services-ads), which is not served here. No ad
// server can be reached from this machine, so every request ends, after the caller has returned,
// the way the SDK ends a request that gets no ad: onAdFailedToLoad with ERROR_CODE_NO_FILL.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

public class AdManagerAdView extends FrameLayout {
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdListener mAdListener;
    private boolean mDestroyed;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public AdManagerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdManagerAdRequest request) {
        mHandler.post(() -> {
            if (!mDestroyed && mAdListener != null) {
                mAdListener.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL, "No ad config."));
            }
        });
    }

    public AdListener getAdListener() {
        return mAdListener;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        mDestroyed = true;
        mHandler.removeCallbacksAndMessages(null);
    }
}
