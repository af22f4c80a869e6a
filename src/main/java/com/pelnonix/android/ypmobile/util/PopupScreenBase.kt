package com.pelnonix.android.ypmobile.util

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout

/**
 * Popup menu base.  Handles closing the menu when the user touches
 * outside of the popup.
 */
class PopupScreenBase(context:Context?, attrs:AttributeSet?) : RelativeLayout(context, attrs) {

    private var listener:OnPopupRemovedListener? = null
    private var popupView:View? = null
    private var rect:Rect? = null

    /**
     * When the user touches outside the menu, close the menu.
     */
    override fun onInterceptTouchEvent(ev:MotionEvent):Boolean {
        // Only ACTION_DOWN is checked, so a single touch is enough to dismiss the popup.
        if (ev.action == MotionEvent.ACTION_DOWN && popupView != null) {
            val x = ev.x.toInt()
            val y = ev.y.toInt()

            getGlobalVisibleRect(rect)
            val top = rect!!.top
            // A local copy keeps the reference usable after the field is cleared below.
            val popupView = popupView

            popupView!!.getGlobalVisibleRect(rect)
            // The popup rect is moved down by this layout's global top so it matches the y of the
            // event, which is relative to this view.
            rect!!.offset(0, -top)

            if (!rect!!.contains(x, y)) {
                popupView.visibility = GONE
                this.popupView = null
                listener?.onPopupRemoved()
                // Consuming the down event keeps children from also acting on the touch that
                // closed the popup.
                return true
            } else {
                listener?.onPopupTouched()
            }
        }

        // Touches inside the popup, or with no popup shown, pass through to the children.
        return false
    }

    override fun onTouchEvent(event:MotionEvent):Boolean {
        return true //Stop the parent from also consuming the gesture.
    }

    fun setPopup(popup: View?, listener: OnPopupRemovedListener?) {
        popupView = popup
        this.listener = listener
        rect = Rect()
    }

    interface OnPopupRemovedListener {
        fun onPopupRemoved()
        fun onPopupTouched()
    }

}
