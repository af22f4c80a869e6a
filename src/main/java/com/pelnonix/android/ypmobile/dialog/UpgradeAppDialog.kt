/*
 * Prompts the user to update the app. onClick forwards the button id, BUTTON_POSITIVE for Go or
 * BUTTON_NEGATIVE for Not now, to setDialogResult.
 */
package com.pelnonix.android.ypmobile.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import com.pelnonix.android.ypmobile.fragments.YPDialogFragment
import com.pelnonix.android.ypmobile.log.LogClickListener

class UpgradeAppDialog: YPDialogFragment(), DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        setDialogResult(which)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage("Please update to the current version of our app to get the latest features and improvements.")
        builder.setPositiveButton("Go", LogClickListener.get(this))
        builder.setNegativeButton("Not now", LogClickListener.get(this))

        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        // The title is set on the created dialog rather than the builder; unlike most of its
        // siblings, this dialog keeps a title area.
        dialog.setTitle("App Upgrade Available")

        return dialog
    }
}
