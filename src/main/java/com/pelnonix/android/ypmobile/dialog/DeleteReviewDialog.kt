/*
 * Confirms deleting a review. The AlertDialog offers Yes and No, and onClick forwards the pressed
 * button's code to setDialogResult.
 */
package com.pelnonix.android.ypmobile.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Window
import com.pelnonix.android.ypmobile.fragments.YPDialogFragment
import com.pelnonix.android.ypmobile.log.LogClickListener

class DeleteReviewDialog : YPDialogFragment(), DialogInterface.OnClickListener {

    /**
     * Example: tapping No gives which = DialogInterface.BUTTON_NEGATIVE, that is -2, and -2
     * becomes the dialog result.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        setDialogResult(which)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogBuilder = AlertDialog.Builder(activity)
        with(dialogBuilder) {
            setMessage("Are you sure you want to delete this review?")
            setPositiveButton("Yes", LogClickListener.get(this@DeleteReviewDialog))
            setNegativeButton("No", LogClickListener.get(this@DeleteReviewDialog))
        }
        return with(dialogBuilder.create()) {
            // Touches outside the dialog leave it open.
            setCanceledOnTouchOutside(false)
            // The title bar is hidden. The request comes before the dialog's content view exists,
            // which window features require.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            this
        }
    }
}
