/*
 * Records deal clicks for analytics. Each method puts its fixed click id in prop6 and eVar6 and
 * the page id in prop8 and eVar8. It sends the map through the application's Omni logger and then,
 * when a YPCST is supplied, sends the same id as a link click.
 */
package com.pelnonix.android.ypmobile.dotd;

import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.util.HashMap;

/**
 * Wrapper class to handle logging for deal of the day.
 */
public class DotdLoggingWrapper {
    private static final String DOTD_CLICK = "1680";
    private static final String MYPURCHASEDDEALS_CLICKID = "1682";

    public static void logDotdClick(String pageId, DotdCoupon item, YPCST ypcst) {
        HashMap<String, String> omniTrack = new HashMap<String, String>();
        omniTrack.put("prop6", DOTD_CLICK);
        omniTrack.put("eVar6", DOTD_CLICK);
        omniTrack.put("prop8", pageId);
        omniTrack.put("eVar8", pageId);

        YPApplication.getApplication().getOmniLogger().track(omniTrack);

        // A null ypcst skips only the link-click send; the Omni event has already been tracked by
        // then.
        if (ypcst != null) {
            ypcst.sendLinkClick(DOTD_CLICK);
        }
    }

    public static void logMyPurchasedDealsClick(String pageId, YPCST ypcst) {
        HashMap<String, String> omniTrack = new HashMap<String, String>();
        omniTrack.put("prop6", MYPURCHASEDDEALS_CLICKID);
        omniTrack.put("eVar6", MYPURCHASEDDEALS_CLICKID);
        omniTrack.put("prop8", pageId);
        omniTrack.put("eVar8", pageId);

        YPApplication.getApplication().getOmniLogger().track(omniTrack);

        if (ypcst != null) {
            ypcst.sendLinkClick(MYPURCHASEDDEALS_CLICKID);
        }
    }
}
