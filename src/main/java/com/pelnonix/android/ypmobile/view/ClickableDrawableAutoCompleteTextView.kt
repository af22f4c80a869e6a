/*
 * Sends a tap on a compound drawable to a listener and keeps it from the text field.
 * touchedDrawable gives 0 to 3 in compoundDrawables order (left, top, right, bottom), which is
 * also the order of DrawablePosition.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.AutoCompleteTextView

/**
 * AutoCompleteTextView that reports a tap on one of its compound drawables instead of moving
 * the cursor.
 */
open class ClickableDrawableAutoCompleteTextView(context: Context?, attrs: AttributeSet?) : AutoCompleteTextView(context, attrs) {
    private var mListener: EditTextDrawableClickListener? = null

    interface EditTextDrawableClickListener {
        enum class DrawablePosition { LEFT, TOP, RIGHT, BOTTOM }

        fun onClick(position: DrawablePosition)
    }

    fun setDrawableClickListener(listener: EditTextDrawableClickListener?) {
        mListener = listener
    }

    fun setCompoundDrawablesWithBounds(left: Drawable?, top: Drawable?, right: Drawable?, bottom: Drawable?) {
        setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val listener = mListener
        // Computed again for every event, so each event is judged by where it lands.
        val index = touchedDrawable(this, event)
        if (listener != null && index >= 0) {
            // DOWN and MOVE in a drawable strip are only consumed. The listener fires once, on UP.
            if (event.action == MotionEvent.ACTION_UP) {
                listener.onClick(EditTextDrawableClickListener.DrawablePosition.values()[index])
            }
            return true
        }
        // Without a listener, even taps on a drawable move the cursor as usual.
        return super.onTouchEvent(event)
    }
}
