/*
 * Builds the Intent for LocalPhotoPickerActivity with clear-top and single-top flags. The
 * constructor always writes the bpp extra from isBppPicker, and the other setters add optional
 * flags and the business.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Context
import android.content.Intent

import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.localphotopicker.LocalPhotoPickerActivity

class PhotoPickerIntent(context: Context?, isBppPicker: Boolean) : Intent(
    context, LocalPhotoPickerActivity::class.java) {

    companion object {}

    init {
        addFlags(FLAG_ACTIVITY_CLEAR_TOP)
        addFlags(FLAG_ACTIVITY_SINGLE_TOP)
        // A later call to launchBPPOnSeccess overwrites this initial bpp value.
        launchBPPOnSeccess(isBppPicker)
    }

    fun setBusiness(business: Business?) {
        putExtra("business", business)
    }

    fun launchBPPOnSeccess(bpp: Boolean) {
        putExtra("bpp", bpp)
    }

    fun setIsProfilePicture(image: Boolean) {
        putExtra("profile_picture", image)
    }

    fun setIsMybookCustomCollection(image: Boolean) {
        putExtra("mybook_custom_collection", image)
    }

    /**
     * The value is stored under the key skipVerify.
     */
    fun skipVerify(skipVerfiy: Boolean) {
        putExtra("skipVerify", skipVerfiy)
    }

    fun cropImage(shouldCrop: Boolean) {
        putExtra("crop_image", shouldCrop)
    }

}
