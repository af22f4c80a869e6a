/*
 * Maps a fully qualified activity class name to the labels attached to logged events: a page name
 * string from getADMSPageName and a numeric page id string from getYPCSTPageId. A name that
 * matches none of the listed activities yields null from either method.
 */
package com.pelnonix.android.ypmobile.log;

import com.pelnonix.android.ypmobile.WriteReviewActivity;
import com.pelnonix.android.ypmobile.bpp.BPPActivity;
import com.pelnonix.android.ypmobile.mip.BusinessReviewsActivity;
import com.pelnonix.android.ypmobile.mip.CouponMIPActivity;
import com.pelnonix.android.ypmobile.mip.GasMIPActivity;
import com.pelnonix.android.ypmobile.mip.MenuActivity;

public class MIPLogging {
    /**
     * Compares with equals against Class.getName(), so only the exact fully qualified name
     * matches, and a null argument falls through to null. MenuActivity and WriteReviewActivity get
     * an id from getYPCSTPageId but no name here.
     */
    public static String getADMSPageName(String activity) {
        // The business profile page has no page name here
        if (BPPActivity.class.getName().equals(activity)) {
            return null;
        }
        if (CouponMIPActivity.class.getName().equals(activity)) {
            return "MIP_coupon_detail";
        }
        if (GasMIPActivity.class.getName().equals(activity)) {
            return "MIP_gas_detail";
        }
        if (BusinessReviewsActivity.class.getName().equals(activity)) {
            return "MIP_read_reviews";
        }
        return null;
    }

    public static String getYPCSTPageId(String activity) {
        if (BPPActivity.class.getName().equals(activity)) {
            return "120";
        }
        if (CouponMIPActivity.class.getName().equals(activity)) {
            return "122";
        }
        if (GasMIPActivity.class.getName().equals(activity)) {
            return "646";
        }
        if (MenuActivity.class.getName().equals(activity)) {
            return "658";
        }
        if (BusinessReviewsActivity.class.getName().equals(activity)) {
            return "269";
        }
        if (WriteReviewActivity.class.getName().equals(activity)) {
            return "708";
        }
        return null;
    }
}
