package com.pelnonix.android.ypmobile.util

import android.content.Context
import android.util.Log
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.pelnonix.android.util.ViewUtil

/**
 * Private constructor; use the shared instance.
 */
class ImageLoadingUtil private constructor() {
    //Method to clear out the image from the ImageView
    fun clearGlideImage(context: Context?, imageView: ImageView?) {
        // Cancels any pending load for the view and frees its resources, so a recycled view does
        // not show a stale image.
        Glide.with(context!!).clear(imageView!!)
    }

    //Method to load the image into an ImageView with a centerCrop imageScale option and rounded corners.
    fun setGlideImageCenterCrop(context: Context?, imageUrl: String?, imageView: ImageView?) {
        // Glide.with throws IllegalArgumentException for a destroyed activity; this is logged with
        // the view's tag and skipped. A null context or imageView still throws from !!.
        try {
            Glide.with(context!!)
                    .load(imageUrl)
                    .apply(
                            RequestOptions()
                                    .transforms(
                                            CenterCrop(),
                                            RoundedCorners(ViewUtil.convertDp(10, context))
                                    )
                    )
                    .into(imageView!!)
        } catch (e: IllegalArgumentException) {
            Log.wtf("Glide-Tag", "TAG: ${imageView?.tag}")
        }
    }


    //Method to load the image into an ImageView with a centerCrop imageScale option and rounded corners.
    fun setGlideImageLoading(context: Context?, imageUrl: String?, imageView: ImageView?) {
        try {
            val requestOptions =
                    RequestOptions()
                            .transforms(
                                    CenterCrop(),
                                    RoundedCorners(ViewUtil.convertDp(10, context))
                            )

            // asBitmap decodes to a still Bitmap, so animated images show one frame; otherwise
            // this matches setGlideImageCenterCrop.
            Glide.with(context!!)
                    .asBitmap()
                    .load(imageUrl)
                    .apply(requestOptions)
                    .into(imageView!!)
        } catch (e: IllegalArgumentException) {
            Log.wtf("Glide-Tag", "TAG: ${imageView?.tag}")
        }
    }

    //Method to load the image into an ImageView with a centerInside imageScale option.
    fun setGlideImageLoadingCenterInside(context: Context?, imageUrl: String?, imageView: ImageView?) {
        try {
            // Scales down only; smaller images keep their size and are centred.
            val requestOptions =
                    RequestOptions()
                            .centerInside()

            Glide.with(context!!)
                    .asBitmap()
                    .load(imageUrl)
                    .apply(requestOptions)
                    .into(imageView!!)
        } catch (e: IllegalArgumentException) {
            Log.wtf("Glide-Tag", "TAG: ${imageView?.tag}")
        }
    }

    //Method to load the image into an ImageView with a fitCenter ImageScale option.
    fun setGlideImageLoadingFitCenter(context: Context?, imageUrl: String?, imageView: ImageView?) {
        try {
            val requestOptions =
                    RequestOptions()
                            .fitCenter()

            Glide.with(context!!)
                    .asBitmap()
                    .load(imageUrl)
                    .apply(requestOptions)
                    .into(imageView!!)
        } catch (e: IllegalArgumentException) {
            Log.wtf("Glide-Tag", "TAG: ${imageView?.tag}")
        }
    }

    companion object {
        //Shared instance
        val instance = ImageLoadingUtil()
    }
}
