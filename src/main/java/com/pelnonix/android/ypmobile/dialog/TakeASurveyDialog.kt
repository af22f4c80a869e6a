/*
 * Offers a survey with three choices. onClick forwards BUTTON_POSITIVE, BUTTON_NEUTRAL or
 * BUTTON_NEGATIVE to setDialogResult, so the caller decides what each choice does.
 */
package com.pelnonix.android.ypmobile.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Window

import com.pelnonix.android.ypmobile.fragments.YPDialogFragment
import com.pelnonix.android.ypmobile.log.LogClickListener

class TakeASurveyDialog : YPDialogFragment(), DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        setDialogResult(which)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var message = "Please share your app experience with the YP Team by taking this quick survey."
        val args = arguments
        // A "message" argument replaces the default text. Because of the "" + concatenation, a key
        // stored with a null value becomes the text "null".
        if (args != null && args.containsKey("message")) {
            message = "" + args.getString("message")
        }

        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
        // Each label has a line break between its words.
        builder.setPositiveButton("Take\nSurvey", LogClickListener.get(this))
        builder.setNeutralButton("Remind\nMe Later", LogClickListener.get(this))
        builder.setNegativeButton("No\nThanks", LogClickListener.get(this))

        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }
}
