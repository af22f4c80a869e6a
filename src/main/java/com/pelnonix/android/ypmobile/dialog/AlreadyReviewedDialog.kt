/*
 * Shows a one-button alert saying the current user has already reviewed this business, and passes
 * the pressed button's code to setDialogResult.
 */
package com.pelnonix.android.ypmobile.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Window

import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.fragments.YPDialogFragment
import com.pelnonix.android.ypmobile.log.LogClickListener

class AlreadyReviewedDialog : YPDialogFragment(), DialogInterface.OnClickListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(activity)
        builder.setMessage(requireActivity().getString(R.string.current_user_already_reviewed_business))
        builder.setPositiveButton("OK", LogClickListener.get(this)  )

        val dialog = builder.create()
        // Touching outside does not close it, so the user has to press OK.
        dialog.setCanceledOnTouchOutside(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)



        return dialog
    }


    /**
     * Receives the which code of the pressed button, since the listener passed to the builder is
     * built from this object.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        this.setDialogResult(which)
    }
}
