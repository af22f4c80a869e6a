/*
 * Warns that adding a note also adds the business to mybook. The user can continue with OK or back
 * out with Cancel, and onClick sends the chosen button code to setDialogResult.
 */
package com.pelnonix.android.ypmobile.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.Window
import com.pelnonix.android.ypmobile.fragments.YPDialogFragment
import com.pelnonix.android.ypmobile.log.LogClickListener

class MyBookAddBusinessNoteDialog : YPDialogFragment(), DialogInterface.OnClickListener {

    /**
     * OK maps to DialogInterface.BUTTON_POSITIVE (-1) and Cancel to BUTTON_NEGATIVE (-2).
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        setDialogResult(which)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A SpannableStringBuilder is a CharSequence, which setMessage accepts. Here it holds
        // plain text with no spans.
        val note = SpannableStringBuilder()
        note.append("Adding a note will add this business to mybook.")

        val dialogBuilder = AlertDialog.Builder(activity)
        with(dialogBuilder) {
            setMessage(note)
            setPositiveButton("OK", LogClickListener.get(this@MyBookAddBusinessNoteDialog))
            setNegativeButton("Cancel", LogClickListener.get(this@MyBookAddBusinessNoteDialog))
        }
        return with(dialogBuilder.create()) {
            // Outside taps do not dismiss the dialog.
            setCanceledOnTouchOutside(false)
            // The title bar is hidden. The request is made before the dialog is shown.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            this
        }
    }
}
