/*
 * Intent that opens BusinessMIPActivity, carrying a business and details of how it was launched as
 * extras. Each setter writes one extra under a fixed key, which the activity must read with the
 * same name. FLAG_ACTIVITY_CLEAR_TOP makes an existing instance in the task close the activities
 * above it instead of stacking another copy.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.mip.BusinessMIPActivity;

public class BusinessMIPIntent extends Intent {

    public BusinessMIPIntent(Context context) {
        super(context, BusinessMIPActivity.class);
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    public void setBusiness(Business business) {
        putExtra("business", business);
    }

    public void setSearchTerm(String searchTerm) {
        putExtra("searchTerm", searchTerm);
    }

    public void setListingId(String listingId) {
        putExtra("listingId", listingId);
    }

    public void setLaunchedThroughDeeplink(boolean launchedThroughDeepLink) {
        putExtra("isLaunchedThroughDeepLink", launchedThroughDeepLink);
    }


    public void setLaunchedByVisitBusiness(boolean isVisitingBusiness) {
        putExtra("isLaunchedByVisitBusiness", isVisitingBusiness);
    }

    /**
     * Points are stored here as an int, whereas PTAMipReviewSubmitedDialog reads its own
     * "pointsCollected" argument as a String, so passing the value between them needs a
     * conversion.
     */
    public void setPointsCollected(int points) {
        putExtra("pointsCollected", points);
    }

    public void setReviewActionType(int actionType) {
        putExtra("reviewActionType", actionType);
    }
}
