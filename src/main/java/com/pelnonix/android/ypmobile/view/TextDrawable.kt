/*
 * Draws a fixed string with a TextView's paint, and at creation sizes its bounds to the measured
 * text width and the text size. draw sets the text color on that paint and places the baseline at
 * the TextView's first-line baseline, shifted by the clip top. Alpha and color filter calls have
 * no effect.
 */
package com.pelnonix.android.ypmobile.view

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.widget.TextView

class TextDrawable(
	text: String, private val mTextColor: Int,
	private val mEditText: TextView
) : Drawable() {
	private var mText: String

	init {
		mText = text
		setBounds(
			0, 0, mEditText.getPaint().measureText(mText).toInt(),
			mEditText.getTextSize().toInt()
		)
	}

	override fun draw(canvas: Canvas) {
		val paint = mEditText.getPaint()
		paint.setColor(mTextColor)
		// getLineBounds returns the first line's baseline.
		val `y` = mEditText.getLineBounds(0, null) + canvas.getClipBounds().top
		canvas.drawText(mText, 0f, `y`.toFloat(), paint)
	}

	override fun getOpacity(): Int {
		return PixelFormat.TRANSLUCENT
	}

	override fun setAlpha(alpha: Int) {
	}

	override fun setColorFilter(cf: ColorFilter?) {
	}
}
