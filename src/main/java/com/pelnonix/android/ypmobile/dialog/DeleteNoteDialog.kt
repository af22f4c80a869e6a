/*
 * Asks the user to confirm deleting a note with Yes and No buttons, and hands the pressed button's
 * code to setDialogResult.
 */
package com.pelnonix.android.ypmobile.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Window

import com.pelnonix.android.ypmobile.fragments.YPDialogFragment
import com.pelnonix.android.ypmobile.log.LogClickListener

class DeleteNoteDialog : YPDialogFragment(), DialogInterface.OnClickListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage("Are you sure you want to delete this note?")
        // Yes is the positive button and No the negative; the caller tells them apart by the which
        // code.
        builder.setPositiveButton("Yes", LogClickListener.get(this))
        builder.setNegativeButton("No", LogClickListener.get(this))
        val dialog = builder.create()
        // Outside touches don't dismiss it, so a choice is required.
        dialog.setCanceledOnTouchOutside(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }


    override fun onClick(dialog: DialogInterface, which: Int) {
        setDialogResult(which)
    }
}
