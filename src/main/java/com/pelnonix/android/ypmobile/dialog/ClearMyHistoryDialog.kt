/*
 * Asks the user to confirm clearing their history with Yes and No buttons, and hands the pressed
 * button's code to setDialogResult so the caller can act on it.
 */
package com.pelnonix.android.ypmobile.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Window

import com.pelnonix.android.ypmobile.fragments.YPDialogFragment
import com.pelnonix.android.ypmobile.log.LogClickListener

class ClearMyHistoryDialog : YPDialogFragment(), DialogInterface.OnClickListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(activity)
        builder.setMessage("Are you sure you want to clear your history?")
        // Yes is the positive button and No the negative; onClick forwards whichever which code
        // arrives.
        builder.setPositiveButton("Yes", LogClickListener.get(this))
        builder.setNegativeButton("No", LogClickListener.get(this))

        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)



        return dialog
    }


    /**
     * Passes on the which value unchanged; reading it is left to the caller.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        this.setDialogResult(which)
    }
}
