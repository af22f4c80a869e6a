/*
 * Tells the user that saved local reviews will be deleted unless they create an account, and
 * offers a single Sign up button whose code goes to setDialogResult.
 */
package com.pelnonix.android.ypmobile.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Window

import com.pelnonix.android.ypmobile.fragments.YPDialogFragment
import com.pelnonix.android.ypmobile.log.LogClickListener

class DeleteLocalReviewDialog : YPDialogFragment(), DialogInterface.OnClickListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Local review!")
        builder.setMessage("We are no longer supporting saved reviews. Please create YP account to publish your reviews or else they will be deleted.")
        // Sign up is the only button and outside touches are ignored, so pressing it is the only
        // way to close the dialog.
        builder.setPositiveButton("Sign up", LogClickListener.get(this))
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }


    /**
     * Forwards the which code for the caller to read.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        setDialogResult(which)
    }
}
