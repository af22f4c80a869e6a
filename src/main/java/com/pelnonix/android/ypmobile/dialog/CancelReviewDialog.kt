/*
 * Asks whether to abandon a review in progress, offering a "keep working" button and a "lose my
 * work" button, and hands the pressed button's code to setDialogResult.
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

class CancelReviewDialog : YPDialogFragment(), DialogInterface.OnClickListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(activity)
        builder.setMessage(requireActivity().resources.getString(R.string.review_canceled))
        // Both buttons share one listener, so the caller tells them apart only by the which code,
        // positive for keep and negative for lose.
        builder.setPositiveButton(requireActivity().resources.getString(R.string.keep_working), LogClickListener.get(this))
        builder.setNegativeButton(requireActivity().resources.getString(R.string.lose_my_work), LogClickListener.get(this))

        val dialog = builder.create()
        // Outside touches are ignored, so the user must pick one of the two buttons.
        dialog.setCanceledOnTouchOutside(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)



        return dialog
    }


    override fun onClick(dialog: DialogInterface, which: Int) {
        this.setDialogResult(which)
    }
}
