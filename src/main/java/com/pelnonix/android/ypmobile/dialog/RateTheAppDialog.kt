/*
 * Asks the user to rate the app, with three choices: now, later or not at all. Each choice is
 * reported through setDialogResult as its button code, and the caller picks the follow-up from the
 * code that comes back.
 */
package com.pelnonix.android.ypmobile.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Window
import com.pelnonix.android.ypmobile.fragments.YPDialogFragment
import com.pelnonix.android.ypmobile.log.LogClickListener

class RateTheAppDialog : YPDialogFragment(), DialogInterface.OnClickListener {

    /**
     * Rate YP Now gives DialogInterface.BUTTON_POSITIVE (-1), Maybe Later gives BUTTON_NEUTRAL
     * (-3), and No Thanks gives BUTTON_NEGATIVE (-2).
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        setDialogResult(which)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogMessage = "We hope you\'re enjoying the YP app. Please take a moment to rate it!"

        val dialogBuilder = AlertDialog.Builder(activity)
        with(dialogBuilder) {
            setMessage(dialogMessage)
            // The \n in each label puts the label on two lines.
            setPositiveButton("Rate YP\nNow", LogClickListener.get(this@RateTheAppDialog))
            setNeutralButton("Maybe\nLater", LogClickListener.get(this@RateTheAppDialog))
            setNegativeButton("No\nThanks", LogClickListener.get(this@RateTheAppDialog))
        }
        return with(dialogBuilder.create()) {
            // Outside taps keep the prompt open, so the answer comes from a button.
            setCanceledOnTouchOutside(false)
            // The title bar is hidden. The request comes before the dialog is shown.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            this
        }
    }
}
