package com.pelnonix.android.ypmobile.util

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.view.animation.TranslateAnimation

/**
 * The small view animations the screens start on a view: fades, the slide of the redo-search
 * button and the turn of expand arrows.
 */
object AnimationUtils {

    /**
     * Fades the view in (fadeOut false) or out over duration ms. A view faded out is left
     * INVISIBLE when the fade ends.
     */
    @JvmStatic
    fun fadeInOutAnimation(view: View, fadeOut: Boolean, duration: Int): Animation {
        val animation = if (fadeOut) AlphaAnimation(1f, 0f) else AlphaAnimation(0f, 1f)
        animation.duration = duration.toLong()
        if (fadeOut) {
            animation.setAnimationListener(hideAtEnd(view))
        }
        return animation
    }

    /**
     * Slides the view in from its right edge (show true) or out to it; a view slid out is left
     * INVISIBLE.
     */
    @JvmStatic
    fun showHideFromRightAnimation(view: View, show: Boolean): Animation {
        val from = if (show) 1f else 0f
        val animation = TranslateAnimation(Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, 1f - from,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f)
        animation.duration = 300
        if (!show) {
            animation.setAnimationListener(hideAtEnd(view))
        }
        return animation
    }

    /**
     * Turns an arrow half a turn: to the open position (open true) or back, and keeps it there.
     */
    @JvmStatic
    fun rotateAnimation(open: Boolean): Animation {
        val animation = if (open) RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                        else RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        animation.duration = 200
        animation.fillAfter = true
        return animation
    }

    private fun hideAtEnd(view: View) = object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}
        override fun onAnimationRepeat(animation: Animation) {}
        override fun onAnimationEnd(animation: Animation) {
            view.visibility = View.INVISIBLE
        }
    }
}
