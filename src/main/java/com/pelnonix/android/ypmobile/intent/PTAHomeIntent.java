/*
 * Builds an intent for PTAHomeActivity that reuses a running instance, with optional promo code,
 * referral code and back-to-home extras.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.pta.PTAHomeActivity;

public class PTAHomeIntent extends Intent {
    public PTAHomeIntent(Context packageContext) {
        super(packageContext, PTAHomeActivity.class);
        // addFlags returns the intent itself, so the second call chains and both flags are
        // combined by OR.
        this.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    public void setPromoCode(String promoCode) {
        putExtra("promoCode", promoCode);
    }

    public void setReferralCode(String referralCode) {
        putExtra("referralCode", referralCode);
    }

    public void setBackStartsHomePage(boolean backHome) {
        putExtra("backHome", backHome);
    }
}
