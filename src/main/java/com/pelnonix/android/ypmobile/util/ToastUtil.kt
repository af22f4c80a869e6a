/*
 * Shows a toast-like view inside the current activity's content frame and removes it after a
 * delay, with at most one view tracked at a time. It only works when the context is an Activity;
 * otherwise the root view is null and every add or remove is skipped.
 */
package com.pelnonix.android.ypmobile.util

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.pelnonix.android.ypmobile.R

class ToastUtil(private val context: Context) {
    private var currentToastView: View? = null

    fun showCustomMessage(message: String, duration: Long = 2000L) {
        val activity = context as? Activity
        val rootView = activity?.findViewById<FrameLayout>(android.R.id.content)

        // Remove existing toast if any
        currentToastView?.let { rootView?.removeView(it) }

        // Inflate custom layout
        val inflater = LayoutInflater.from(context)
        // Inflated with no parent, so its placement comes only from the params built below.
        val toastView = inflater.inflate(R.layout.custom_toast, null)

        // Initialize views
        val toastText = toastView.findViewById<TextView>(R.id.toast_text)
        val toastIcon = toastView.findViewById<ImageView>(R.id.toast_icon)

        // Set text
        toastText.text = message

        // Calculate horizontal and bottom margins
        val horizontalMargin = (15 * context.resources.displayMetrics.density).toInt()
        val bottomMargin = (50 * context.resources.displayMetrics.density).toInt()

        // Configure layout parameters
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            this.bottomMargin = bottomMargin
            leftMargin = horizontalMargin
            rightMargin = horizontalMargin
        }

        // Add to root view
        rootView?.addView(toastView, params)

        // Show toast
        toastView.visibility = View.VISIBLE
        currentToastView = toastView

        // Hide toast after duration
        toastView.postDelayed({
            toastView.visibility = View.GONE
            rootView?.removeView(toastView)
            // A newer toast may have replaced this one, so the reference is cleared only if it
            // still points to this view.
            if (currentToastView === toastView) currentToastView = null
        }, duration)
    }

}
