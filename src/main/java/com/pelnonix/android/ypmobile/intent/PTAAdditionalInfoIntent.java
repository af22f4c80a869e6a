/*
 * Builds an intent for PTAAdditionalInfoActivity from up to six optional setters covering the
 * promo, promo id, profile-edit mode, user profile, referral code and a dashboard photo-upload
 * flag. Each setter writes one extra under a fixed key, and calling it again overwrites the
 * earlier value.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.data.Promo;
import com.pelnonix.android.ypmobile.data.UserProfile;
import com.pelnonix.android.ypmobile.pta.PTAAdditionalInfoActivity;

public class PTAAdditionalInfoIntent extends Intent {
    public PTAAdditionalInfoIntent(Context packageContext) {
        super(packageContext, PTAAdditionalInfoActivity.class);
    }

    public void setPromo(Promo promo) {
        putExtra("promo", promo);
    }

    /**
     * The int id goes under "promoId", a key separate from the "promo" object, so setting one does
     * not fill in the other.
     */
    public void setPromoId(int promo_id) {
        putExtra("promoId", promo_id);
    }

    /**
     * This key uses the snake_case "profile_edit", unlike the camelCase keys beside it.
     */
    public void setProfileEdit(boolean isProfileEdit) {
        putExtra("profile_edit", isProfileEdit);
    }

    public void setUserProfile(UserProfile userProfile) {
        putExtra("profile", userProfile);
    }

    public void setReferralCode(String referralCode) {
        putExtra("referralCode", referralCode);
    }

    public void setUploadPhotoFromDashBoard(boolean sUploadPhotoFromDashBoard) {
        putExtra("uploadPhotoFromDashBoard", sUploadPhotoFromDashBoard);
    }

}
