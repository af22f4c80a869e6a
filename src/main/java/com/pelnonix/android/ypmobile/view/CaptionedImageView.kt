/*
 * An ImageView that can paint a caption icon over its bottom-right corner. setCaptioned sets the
 * flag, turns the ic_caption drawable into a bitmap once and invalidates the view. onDraw draws
 * the image first, then that bitmap flush with the right edge and 12 dp above the bottom.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat

import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R

/**
 * CaptionedImageView: Custom ImageView with caption badge.
 */
class CaptionedImageView(context: Context, attrs: AttributeSet?) : androidx.appcompat.widget.AppCompatImageView(context, attrs) {
    private var hasCaption: Boolean = false

    private var m_context: Context = context
    private var caption: Bitmap? = null

    /**
     * Renders the drawable at its intrinsic size into an ARGB_8888 bitmap so onDraw can draw it
     * without decoding it each frame.
     */
    private fun getBitmapFromVectorDrawable(drawableId: Int): Bitmap {
        val drawable = ResourcesCompat.getDrawable(m_context.resources, drawableId, null) as Drawable
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)

        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        return bitmap
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // add caption overlay
        if (hasCaption && caption != null) {
            val captionWidth = caption!!.width
            val captionHeight = caption!!.height
            val offset = ViewUtil.convertDp(12, m_context)
            val x = canvas.width - captionWidth
            // For a 200 px tall canvas, a 40 px caption and an offset of 36 px, y is 124.
            val y = canvas.height - captionHeight - offset
            val paint = Paint()
            canvas.drawBitmap(caption!!, x.toFloat(), y.toFloat(), paint)
        }
    }

    fun setCaptioned(captioned: Boolean) {
        hasCaption = captioned

        // The bitmap is made on the first call and kept afterwards, even when the caption is
        // turned off.
        if (caption == null) {
            caption = getBitmapFromVectorDrawable(R.drawable.ic_caption)
        }

        invalidate()
    }
}
