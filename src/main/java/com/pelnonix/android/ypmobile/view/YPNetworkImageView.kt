package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageLoader
import com.bumptech.glide.Glide

/**
 * ImageView that shows a picture from a URL, through a Volley image loader or through Glide, or
 * a local drawable.
 */
open class YPNetworkImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    private var mImageContainer: ImageLoader.ImageContainer? = null

    /**
     * Without a loader the picture comes through Glide; an empty url clears the view.
     */
    fun setImageUrl(url: String?, imageLoader: ImageLoader?) {
        Glide.with(context).clear(this)
        mImageContainer?.cancelRequest()
        mImageContainer = null
        if (url.isNullOrEmpty()) {
            setImageDrawable(null)
        } else if (imageLoader == null) {
            setImageGlideDownload(context, url)
        } else {
            mImageContainer = imageLoader.get(url, object : ImageLoader.ImageListener {
                override fun onResponse(response: ImageLoader.ImageContainer, isImmediate: Boolean) {
                    // an immediate response without a bitmap means the request is under way
                    if (response.bitmap != null) {
                        setImageBitmap(response.bitmap)
                    }
                }

                override fun onErrorResponse(error: VolleyError) {
                }
            })
        }
    }

    fun setImageGlideDownload(context: Context, url: String?) {
        Glide.with(context).load(url).into(this)
    }

    fun setImageGlideDownload(url: String?) {
        setImageGlideDownload(context, url)
    }

    open fun setLocalDrawableResource(resId: Int) {
        Glide.with(context).clear(this)
        mImageContainer?.cancelRequest()
        mImageContainer = null
        setImageResource(resId)
    }
}
