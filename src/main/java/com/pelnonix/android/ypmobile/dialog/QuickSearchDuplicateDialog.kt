/*
 * Reads the search term from the "term" argument and tells the user that a quick search for it
 * already exists. A single OK button sends its code to setDialogResult, and the title bar is kept.
 */
package com.pelnonix.android.ypmobile.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import com.pelnonix.android.ypmobile.fragments.YPDialogFragment
import com.pelnonix.android.ypmobile.log.LogClickListener

/**
 * Tells the user that a quick search for the term already exists.
 */
class QuickSearchDuplicateDialog : YPDialogFragment(), DialogInterface.OnClickListener {

    /**
     * The only button is neutral, so which is always DialogInterface.BUTTON_NEUTRAL (-3).
     */
    override fun onClick(dialog: DialogInterface, which: Int) { setDialogResult(which) }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The arguments must be set before the dialog is created, or the !! throws a
        // NullPointerException. A missing "term" appears as null in the message.
        val term = arguments!!.getString("term")
        val message = "You already have a quick search for \"$term\"."

        val dialogBuilder = AlertDialog.Builder(activity)
        with(dialogBuilder) {
            setTitle("Duplicate!")
            setMessage(message)
            setNeutralButton("OK", LogClickListener[this@QuickSearchDuplicateDialog])
        }
        return with(dialogBuilder.create()) {
            // Outside taps do not dismiss the notice.
            setCanceledOnTouchOutside(false)
            this
        }
    }
}
