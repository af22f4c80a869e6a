/*
 * Stands in for the app's ad view (ui.YPAd), which fetched paid listings from the ad server for a
 * search and drew them at the top of the older result lists. No ad server is reached here: the view
 * stays empty and gone, no listener hears of an ad, and it gives no ad data.
 */
package com.pelnonix.android.ypmobile.ui;

import android.content.Context;
import android.widget.LinearLayout;

import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import org.json.JSONObject;

public class YPAd extends LinearLayout {

    public interface YPAdListener {
        void onAdsReceived(int numAds);
    }

    public interface YPClickListener {
        void onClicked();
    }

    public YPAd(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public void setCallback(YPAdListener listener) {
    }

    public void setClickCallback(YPClickListener listener) {
    }

    public void setYPCST(YPCST ypcst) {
    }

    public void doSearch(String what, YPLocation location) {
    }

    public void doMPLSearch(String heading, YPLocation location) {
    }

    public boolean hasMPLAds() {
        return false;
    }

    public JSONObject getJSONdata() {
        return null;
    }

    public void removeAd() {
        removeAllViews();
    }

    public void cleanup() {
    }

    public void destroy() {
    }
}
