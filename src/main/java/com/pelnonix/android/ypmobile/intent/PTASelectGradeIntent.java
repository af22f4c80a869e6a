/*
 * Starts from the WebViewIntent base and retargets it to PTASelectGradeActivity. It carries an
 * optional promo, user profile, attribute list and referral code. The "pta_" prefixed keys differ
 * from the "promo" and "profile" keys PTAAdditionalInfoIntent uses for the same types.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;

import com.pelnonix.android.ypmobile.data.Promo;
import com.pelnonix.android.ypmobile.data.UserPTAAttribute;
import com.pelnonix.android.ypmobile.data.UserProfile;
import com.pelnonix.android.ypmobile.pta.PTASelectGradeActivity;

import java.util.ArrayList;

public class PTASelectGradeIntent extends WebViewIntent {
    public PTASelectGradeIntent(Context packageContext) {
        super(packageContext);
        // This replaces the component set by the WebViewIntent constructor, so this intent opens
        // the grade screen.
        setClass(packageContext, PTASelectGradeActivity.class);
    }

    public void setPtaPromo(Promo ptaPromo) {
        putExtra("pta_promo", ptaPromo);
    }

    public void setPtaUserProfile(UserProfile user) {
        putExtra("pta_user", user);
    }

    public void setPtaUserAttributes(ArrayList<UserPTAAttribute> attributes) {
        // Stored as a parcelable list, so the reader must fetch it with
        // getParcelableArrayListExtra; UserPTAAttribute must be Parcelable for this to compile.
        putParcelableArrayListExtra("pta_user_attributes", attributes);
    }

    public void setReferralCode(String referralCode) {
        putExtra("referralCode", referralCode);
    }
}
