/*
 * Builds an intent for LocalPhotoPickerActivity with booleans that select skip-verify,
 * profile-picture, custom-collection, crop and open-details-after-upload behavior, plus an
 * optional business.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.localphotopicker.LocalPhotoPickerActivity;

public class PhotoUploadSelectIntent extends Intent {
    public PhotoUploadSelectIntent(Context packageContext, boolean launchMipOnUploadSuccess) {
        super(packageContext, LocalPhotoPickerActivity.class);
        this.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Writes the "mip" extra at construction, so every intent carries it; a later
        // launchMipOnSeccess call overwrites it.
        launchMipOnSeccess(launchMipOnUploadSuccess);
    }

    public void skipVerify(boolean skipVerify) {
        putExtra("skipVerify", skipVerify);
    }

    public void setIsProfilePicture(boolean isProfilePicture) {
        putExtra("profile_picture", isProfilePicture);
    }

    public void setIsMybookCustomCollection(boolean isMybookCustomCollection) {
        putExtra("mybook_custom_collection", isMybookCustomCollection);
    }

    public void setBusiness(Business biz) {
        putExtra("business", biz);
    }

    public void cropImage(boolean cropImage) {
        putExtra("crop_image", cropImage);
    }

    /**
     * This also serves as the constructor's helper; both paths store the value under the single
     * key "mip".
     */
    public void launchMipOnSeccess(boolean launchMipOnUploadSuccess) {
        putExtra("mip", launchMipOnUploadSuccess);
    }
}
