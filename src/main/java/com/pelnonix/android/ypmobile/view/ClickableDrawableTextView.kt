package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.TextView

/**
 * TextView that reports a tap on one of its compound drawables.
 */
open class ClickableDrawableTextView(context: Context?, attrs: AttributeSet?) : TextView(context, attrs) {
    private var mListener: DrawableClickListener? = null

    interface DrawableClickListener {
        enum class DrawablePosition { LEFT, TOP, RIGHT, BOTTOM }

        fun onClick(target: DrawablePosition)
    }

    fun setDrawableClickListener(listener: DrawableClickListener?) {
        mListener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val listener = mListener
        val index = touchedDrawable(this, event)
        if (listener != null && index >= 0) {
            if (event.action == MotionEvent.ACTION_UP) {
                listener.onClick(DrawableClickListener.DrawablePosition.values()[index])
            }
            return true
        }
        return super.onTouchEvent(event)
    }
}

/**
 * Index (left, top, right, bottom) of the compound drawable under the touch, or -1. A drawable
 * takes the strip along its side as wide as itself plus the padding before it.
 */
internal fun touchedDrawable(view: TextView, event: MotionEvent): Int {
    val drawables = view.compoundDrawables
    val x = event.x.toInt()
    val y = event.y.toInt()
    return when {
        drawables[0] != null && x <= view.paddingLeft + drawables[0].bounds.width() -> 0
        drawables[2] != null && x >= view.width - view.paddingRight - drawables[2].bounds.width() -> 2
        drawables[1] != null && y <= view.paddingTop + drawables[1].bounds.height() -> 1
        drawables[3] != null && y >= view.height - view.paddingBottom - drawables[3].bounds.height() -> 3
        else -> -1
    }
}
