/*
 * Confirms removing a note with Yes and No. onClick forwards the tapped button's code to
 * setDialogResult.
 */
package com.pelnonix.android.ypmobile.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Window
import com.pelnonix.android.ypmobile.fragments.YPDialogFragment
import com.pelnonix.android.ypmobile.log.LogClickListener

class RemoveNoteDialog : YPDialogFragment(), DialogInterface.OnClickListener {

    /**
     * Example: Yes gives which = DialogInterface.BUTTON_POSITIVE, that is -1, and No gives
     * BUTTON_NEGATIVE, -2.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        setDialogResult(which)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogBuilder = AlertDialog.Builder(activity)
        with(dialogBuilder) {
            setMessage("Are you sure you want to remove this note?")
            setPositiveButton("Yes", LogClickListener.get(this@RemoveNoteDialog))
            setNegativeButton("No", LogClickListener.get(this@RemoveNoteDialog))
        }
        return with(dialogBuilder.create()) {
            // Outside taps do not dismiss the dialog.
            setCanceledOnTouchOutside(false)
            // The title bar is hidden. The request is made before the dialog is first shown, as
            // window features require.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            this
        }
    }
}
