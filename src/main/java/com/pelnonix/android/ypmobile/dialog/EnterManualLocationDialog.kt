/*
 * Prompts the user to enter a location and offers a single OK button. Pressing it forwards
 * DialogInterface.BUTTON_POSITIVE (-1) to setDialogResult.
 */
package com.pelnonix.android.ypmobile.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Window
import com.pelnonix.android.ypmobile.fragments.YPDialogFragment
import com.pelnonix.android.ypmobile.log.LogClickListener

class EnterManualLocationDialog : YPDialogFragment(), DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) { setDialogResult(which) }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogBuilder = AlertDialog.Builder(activity)
        with(dialogBuilder) {
            setMessage("Please enter a location.")
            // The index syntax LogClickListener[...] calls the same get operator that the other
            // dialogs call by name.
            setPositiveButton("OK", LogClickListener[this@EnterManualLocationDialog])
        }
        return with(dialogBuilder.create()) {
            // Taps outside do not close the prompt.
            setCanceledOnTouchOutside(false)
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            this
        }
    }
}
