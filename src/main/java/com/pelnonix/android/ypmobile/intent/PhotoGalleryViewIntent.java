/*
 * Intent for PhotoGalleryViewActivity that carries the Business, its photos, an optional cover
 * photo, photo totals and display flags.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.PhotoGalleryViewActivity;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessPhoto;

import java.util.ArrayList;

public final class PhotoGalleryViewIntent extends Intent
{
	public PhotoGalleryViewIntent(Context context)
	{
		super(context, PhotoGalleryViewActivity.class);
		// setFlags replaces any flags set before it, where addFlags would combine them; together
		// these reuse an existing gallery instance and finish the activities above it.
		setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}
	
	public final void setBusiness(Business business)
	{
		putExtra("business", business);
	}

	public final void setBusinessMediaDataTotal(int businessMediaDataTotal)
	{
		putExtra("businessMediaDataTotal", businessMediaDataTotal);
	}
	
	/**
	 * A raw ArrayList goes through the Serializable overload of putExtra.
	 */
	public final void setBusinessPhotos(ArrayList businessPhotos)
	{
		putExtra("businessPhotos", businessPhotos);
	}
	
	public final void setCoverPhoto(BusinessPhoto coverPhoto)
	{
		putExtra("cover", coverPhoto);
	}

	/**
	 * Key is "hasBusinessProfilePhoto", which differs from the parameter order in the setter name.
	 */
	public final void setBusinessHasProfilePhoto(boolean hasBusinessProfilePhoto)
	{
		putExtra("hasBusinessProfilePhoto", hasBusinessProfilePhoto);
	}

	public final void setFromProfile(boolean fromProfile)
	{
		putExtra("fromProfile", fromProfile);
	}
	
	public final void setIsPrivate(boolean isPrivate)
	{
		putExtra("isPrivate", isPrivate);
	}

	/**
	 * Key is "tripAdvisorPhotosTotal", plural, so readers must match that spelling.
	 */
	public final void setTripAdvisorPhotoTotal(int tripAdvisorPhotosTotal)
	{
		putExtra("tripAdvisorPhotosTotal", tripAdvisorPhotosTotal);
	}
}
