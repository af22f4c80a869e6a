/*
 * Clips all of its drawing, background and picture alike, to the largest circle centred in the
 * view. It paints the initials on top whenever no picture is shown. setImageDrawable and
 * setLocalDrawableResource keep a flag that says whether a real picture is up. onDraw reads that
 * flag after the image has drawn. draw sets the circular clip around everything, so the initials
 * are clipped as well.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import com.pelnonix.android.util.ViewUtil

/**
 * YPNetworkImageView clipped to a circle, background included. Until a picture is shown it draws
 * the user's initials over its background and local drawable.
 */
open class CircularNetworkImageView(context: Context, attrs: AttributeSet?) : YPNetworkImageView(context, attrs) {
    private val mClipPath = Path()
    private val mTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var mInitials: String? = null
    private var mPictureShown = false

    init {
        mTextPaint.color = Color.WHITE
        mTextPaint.textAlign = Paint.Align.CENTER
    }

    /**
     * "John Smith" gives "JS", "madonna" gives "M".
     */
    fun setUserInitials(name: String?, textSizeDp: Int) {
        // Trims the name and splits it on runs of whitespace. A null or blank name gives an empty
        // list, so no initials are drawn.
        val words = name?.trim()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() } ?: emptyList()
        // Each word is non-empty, so substring(0, 1) cannot fail. Only the first and last words
        // count: "mary jane watson" gives "MW".
        mInitials = when {
            words.isEmpty() -> null
            words.size == 1 -> words[0].substring(0, 1).uppercase()
            else -> (words.first().substring(0, 1) + words.last().substring(0, 1)).uppercase()
        }
        // The dp size is converted to pixels and set even when the initials come out null.
        mTextPaint.textSize = ViewUtil.convertDp(textSizeDp, context).toFloat()
        invalidate()
    }

    fun clearUserInitials() {
        mInitials = null
        invalidate()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        mPictureShown = drawable != null
    }

    override fun setLocalDrawableResource(resId: Int) {
        super.setLocalDrawableResource(resId)
        // The flag is set after the super call, so a local resource always counts as no picture
        // and the initials stay over it.
        mPictureShown = false
    }

    override fun draw(canvas: Canvas) {
        // The path is rebuilt on each draw because the size can change. For example, a 120x80 view
        // gives centre (60, 40) and radius 40.
        mClipPath.reset()
        mClipPath.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW)
        // save and restore keep the clip from reaching anything drawn later on the same canvas.
        canvas.save()
        canvas.clipPath(mClipPath)
        super.draw(canvas)
        canvas.restore()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val initials = mInitials
        if (!mPictureShown && initials != null) {
            // This centres the text vertically. With ascent -30 and descent 8, the baseline is
            // height / 2 + 11.
            val baseline = height / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f
            canvas.drawText(initials, width / 2f, baseline, mTextPaint)
        }
    }
}
