/*
 * Shows a frameless, full-screen text panel with a close control and a "let us know" control that
 * opens an email draft to the feedback address. onAttach keeps the activity as the context used
 * for logging. onCreate sets the style before the view is built, and onCreateView wires both
 * controls.
 */
package com.pelnonix.android.ypmobile.dialog

import android.app.Activity
import android.app.DialogFragment
import android.content.ActivityNotFoundException
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.log.SRPLogging
import com.pelnonix.android.ypmobile.util.ToastUtil

class FullScreenDialog : DialogFragment() {

    /**
     * Assigned in onAttach and passed to the click logging. It is null until the fragment is
     * attached.
     */
    private var mContext: Context? = null

    private fun onClickLetUsKnow() {
        val email = getString(R.string.feedback_email)
        val subject = "Feedback from YP 10.8.0 for Android"
        try {
            // Builds the intent from the feedback address, the fixed subject and a null third
            // argument.
            val emailIntent = AppUtil.getEmailIntent(email, subject, null)
            startActivity(emailIntent)
        } catch (exception: ActivityNotFoundException) {
            ToastUtil(context).showCustomMessage(
                getString(R.string.feature_not_available_message),
                3500L
            )
        }
        // This runs whether or not an email app was found.
        SRPLogging.loggingDisclosureLetUsKnowClick(mContext)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mContext = activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run in onCreate, before the dialog is created, so that STYLE_NO_FRAME and the
        // COACH_DIALOG theme apply to it.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.COACH_DIALOG)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.full_screen_text, container, false).apply {
            // Closes the panel through the fragment's dialog.
            findViewById<View>(R.id.close_dialog).setOnClickListener { dialog.dismiss() }
            findViewById<View>(R.id.let_us_know).setOnClickListener { onClickLetUsKnow() }
        }
    }
}
