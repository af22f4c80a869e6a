/*
 * Starts from the WebViewIntent base, retargets it to PTADashboardActivity and adds optional
 * extras for the promo id, menu enabling and invite-promo display.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.pta.PTADashboardActivity;

public class PTADashBoardIntent extends WebViewIntent {

    public PTADashBoardIntent(Context packageContext) {
        super(packageContext);
        // setClass must run after super so that this component replaces any target the parent set.
        setClass(packageContext, PTADashboardActivity.class);
        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    public void setPromoId(int promo_id) {
        putExtra("promoId", promo_id);
    }

    public void setMenuEnabled(boolean bool){
        putExtra("isMenuEnabled", bool);
    }

    /**
     * Stores under "isShowInvitePromo"; the method name begins with "show" but it only sets an
     * extra.
     */
    public void showInvitePromo(boolean bool){
        putExtra("isShowInvitePromo", bool);
    }

}
