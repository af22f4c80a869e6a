/*
 * Grid cell view that inflates its photo layout into itself when constructed and passes a URL to
 * the shared image loader, which fills the inner network image view.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.view.View
import android.widget.RelativeLayout

import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.util.ImageLoadingUtil

class BPPGalleryPhotoGridItem(context: Context) : RelativeLayout(context) {

    private lateinit var mContext: Context
    private lateinit var image: YPNetworkImageView

    init {
        init(context)
    }

    private fun init(context: Context) {
        mContext = context
        View.inflate(context, R.layout.griditem_bpp_gallery_photo, this)
        image = findViewById(R.id.bpp_gallery_photo_griditem)
    }

    fun setPhoto(url: String?) {
        // Uses the view's own context rather than mContext, and the url is passed on as is, even
        // when it is null.
        ImageLoadingUtil.instance.setGlideImageLoading(context, url, image)
    }

}
