/*
 * Builds the Intent for PhotoDetailActivity. Setters store the business, the profile, the photo
 * list, the position, several totals and source flags as extras under fixed keys. The isSingleTop
 * choice is made once at construction and decides the launch flags.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Context
import android.content.Intent

import com.pelnonix.android.ypmobile.PhotoDetailActivity
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.UserProfile

import java.util.ArrayList

class PhotoDetailIntent(context: Context?, isSingleTop: Boolean) : Intent(context,
    PhotoDetailActivity::class.java) {

    companion object {}

    init {
        if (isSingleTop) {
            // setFlags replaces the flags rather than adding to them. With isSingleTop true the
            // Intent carries exactly reorder-to-front and single-top; with false it keeps no
            // flags.
            setFlags(FLAG_ACTIVITY_REORDER_TO_FRONT or FLAG_ACTIVITY_SINGLE_TOP)
        }
    }

    fun setBusiness(business: Business?) {
        putExtra("business", business)
    }
    fun setBusinessHasProfilePhoto(businessHasProfilePhotoHere: Boolean) {
        putExtra("hasBusinessProfilePhoto", businessHasProfilePhotoHere)
    }

    /**
     * The list goes through the Serializable overload of putExtra, because ArrayList is
     * Serializable.
     */
    fun setBusinessPhotos(businessPhotos: ArrayList<*>?) {
        putExtra("businessPhotos", businessPhotos)
    }

    fun setBusinessPhotosTotal(total: Int) {
        putExtra("businessPhotosTotal", total)
    }

    /**
     * This key is FromGallery with a capital F, unlike the other keys here.
     */
    fun setFromGallery(fromGallery: Boolean) {
        putExtra("FromGallery", fromGallery)
    }

    fun setFromProfile(fromProfile: Boolean) {
        putExtra("fromProfile", fromProfile)
    }

    fun setFromReview(fromReview: Boolean) {
        putExtra("fromReview", fromReview)
    }


    fun setImagePosition(position: Int) {
        putExtra("position", position)
    }

    fun setImagesTotal(total: Int) {
        putExtra("imagesTotal", total)
    }

    fun setIsPrivate(isPrivate: Boolean) {
        putExtra("isPrivate", isPrivate)
    }

    fun setTripAdvisorPhotoTotal(total: Int) {
        putExtra("tripAdvisorPhotosTotal", total)
    }

    fun setUserProfile(profile: UserProfile?) {
        putExtra("profile", profile)
    }
}
