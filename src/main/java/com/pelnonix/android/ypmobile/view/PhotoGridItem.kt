/*
 * Renders one photo tile for a list or grid. It inflates a layout holding an image, an overlay
 * badge and a caption marker, then fills them from a CDN file name. setLayout stores the tile size
 * and sets list layout params, and configureCDN uses that stored size to build the image URL, so
 * setLayout must run first or the URL carries no size suffix. createCDNImageUrl turns a file name
 * and size into a URL, and setImage hands that URL to ImageLoadingUtil to load into the image
 * view. setType picks the overlay badge and also reuses the type as the view's id.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.view.View
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.ImageView
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.util.ImageLoadingUtil

class PhotoGridItem(context: Context?, withFrame: Boolean) : FrameLayout(context!!, null, 0) {

    /**
     * Tile size in pixels as last given to setLayout. Both stay 0 until then and feed
     * createCDNImageUrl.
     */
    private var m_width = 0
    private var m_height = 0

    private val imageView: ImageView
        get() = findViewById(R.id.griditem_photo_image)

    private val overlayView: ImageView
        get() = findViewById(R.id.griditem_photo_overlay)

    private val captionView: View
        get() = findViewById(R.id.griditem_photo_caption)

    init {
        init(withFrame)
    }

    private fun init(withFrame: Boolean) {

        View.inflate(context, R.layout.griditem_photo, this)

        if (withFrame) {
            setBackgroundResource(R.drawable.bg_photo_frame1)
        }
    }

    private fun setType(type: Int, isAvailable: Boolean) {

        val imgView = overlayView

        // The type resource id doubles as this view's id, so callers can tell tile kinds apart by
        // id.
        this.id = type

        // Only the 360 and video types with isAvailable true show a badge and return early. Every
        // other case falls through to hide the overlay.
        when (type) {

            R.id.griditem_photo_360 -> if (isAvailable) {

                imgView.setImageResource(R.drawable.ic_thumb_yp360)
                imgView.visibility = View.VISIBLE
                return
            }

            R.id.griditem_photo_video -> if (isAvailable) {

                imgView.setImageResource(R.drawable.ic_thumb_video)
                imgView.visibility = View.VISIBLE
                return
            }

            else -> {
            }
        }

        imgView.visibility = View.GONE
    }

    fun configureCDN(file: String?, type: Int, position: Int, adCaption: Boolean) {

        setCDNImage(file)
        setType(type, true)
        // The grid position is kept as the view tag.
        setTag(position)
        setCaptionIcon(adCaption)
    }

    fun setBackgroundAndOpacity() {
        // Tints this item and shows its own overlay, if it has one.
        setBackgroundColor(-0x92a)
        findViewById<View>(R.id.image_overlay_unverified_user)?.visibility = View.VISIBLE
    }

    fun setCDNImage(file: String?) {
        setImage(createCDNImageUrl(m_width, m_height, file))
    }

    fun setCaptionIcon(adCaption: Boolean) {
        captionView.visibility = if (adCaption) View.VISIBLE else View.GONE
    }

    fun setImage(url: String?) {
        val imgView = imageView

        ImageLoadingUtil.instance.setGlideImageLoading(context, url, imgView)
    }

    fun setLayout(width: Int, height: Int, spacing: Int) {

        m_width = width
        m_height = height

        layoutParams = AbsListView.LayoutParams(m_width, m_height)
    }

    /**
     * Padding is applied to the inner image view instead of to this frame.
     */
    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        imageView.setPadding(left, top, right, bottom)
    }

    companion object {

        fun createCDNImageUrl(width: Int, height: Int, image: String?): String {

            // The URL is the CDN base followed by the file name. With a positive width a size
            // suffix is added: width 2400 and height 1800 give h = 1800 / 2400 * 1200 = 900 and
            // the suffix _1200x900_crop.jpg.
            val url = StringBuilder(Data.debugSettings().cdnUrl().get())
            url.append(image)

            var w = width
            var h = height

            if (w > 0) {
                // cap the width at 1200 and scale the height to keep the aspect ratio
                if (w > 1200) {
                    h = (h.toFloat() / w * 1200).toInt()
                    w = 1200
                }

                url.append("_").append(w)
                // A zero or negative height leaves only the width, e.g. _300_crop.jpg for width
                // 300.
                if (h > 0) {
                    url.append("x").append(h)
                }
                url.append("_crop.jpg")
            }

            return url.toString()
        }
    }
}
