/*
 * Intent for PhotoUploadActivity that carries the business plus upload options, each as a single
 * extra. The options are: whether to link the photo to the business, whether the upload comes from
 * a review, a page name, an int source, profile-picture mode and cropping. No launch flags are
 * set.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.PhotoUploadActivity;
import com.pelnonix.android.ypmobile.data.Business;

public class PhotoUploadIntent extends Intent {
    public PhotoUploadIntent(Context context) {
        super(context, PhotoUploadActivity.class);
    }

    public void setBusiness(Business business) {
        putExtra("business", business);
    }

    public void linkPhotoToBusiness(boolean linkPhotoToBusiness) {
        putExtra("link_photo", linkPhotoToBusiness);
    }


    public void fromReview(boolean fromReview) {
        putExtra("from_review", fromReview);
    }


    public void setPageName(String pageName) {
        putExtra("pageName", pageName);
    }

    public void setSource(int source) {
        putExtra("source", source);
    }

    public void setIsProfilePicture(boolean isProfilePicture) {
        putExtra("profile_picture", isProfilePicture);
    }

    public void cropImage(boolean cropImage) {
        putExtra("crop_image", cropImage);
    }
}
