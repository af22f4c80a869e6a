/*
 * Reuses the WebViewIntent base and then points it at PTACategoryContibutionActivity, adding an
 * optional int promo id.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.pta.PTACategoryContibutionActivity;

public class PTACategoryContributionIntent extends WebViewIntent {

    public PTACategoryContributionIntent(Context packageContext) {
        super(packageContext);
        // Replaces the target component that the super constructor set, so the intent opens this
        // activity; addFlags only adds to any flags already set.
        setClass(packageContext, PTACategoryContibutionActivity.class);
        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    public void setPromoId(int promo_id) {
        putExtra("promoId", promo_id);
    }

}
