package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button

/**
 * Button whose left drawable sits right beside its centred text rather than at the left edge.
 */
class ButtonDrawableAligned(context: Context?, attrs: AttributeSet?) : Button(context, attrs) {

    init {
        // laid out from the left; onDraw shifts drawable and text together to the centre
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
    }

    override fun onDraw(canvas: Canvas) {
        val left = compoundDrawables[0]
        var contentWidth = paint.measureText(text.toString())
        if (left != null) {
            contentWidth += left.intrinsicWidth + compoundDrawablePadding
        }
        val room = width - paddingLeft - paddingRight
        canvas.save()
        canvas.translate(Math.max(0f, (room - contentWidth) / 2f), 0f)
        super.onDraw(canvas)
        canvas.restore()
    }
}
