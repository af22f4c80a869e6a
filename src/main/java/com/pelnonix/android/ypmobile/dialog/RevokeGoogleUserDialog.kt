/*
 * Asks whether to disconnect the account from Google. Both buttons are created through
 * LogClickListener.get(this), and onClick forwards the pressed id to setDialogResult:
 * BUTTON_POSITIVE for Yes, BUTTON_NEGATIVE for No.
 */
package com.pelnonix.android.ypmobile.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Window

import com.pelnonix.android.ypmobile.fragments.YPDialogFragment
import com.pelnonix.android.ypmobile.log.LogClickListener

class RevokeGoogleUserDialog : YPDialogFragment(), DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        setDialogResult(which)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage("Are you sure you want to disconnect your YP Account from your Google account?")
        builder.setPositiveButton("Yes",LogClickListener.get(this))
        builder.setNegativeButton("No",LogClickListener.get(this))

        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        // Removes the title area, leaving only the message and two buttons; touching outside does
        // not cancel.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }
}
