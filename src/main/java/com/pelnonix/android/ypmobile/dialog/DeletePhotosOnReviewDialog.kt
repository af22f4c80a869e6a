/*
 * Shows a Yes/No confirmation for deleting a photo, visible only inside this module, and forwards
 * the tapped button's code to setDialogResult. The builder is configured first, then the created
 * dialog is adjusted before it is returned.
 */
package com.pelnonix.android.ypmobile.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Window
import com.pelnonix.android.ypmobile.fragments.YPDialogFragment
import com.pelnonix.android.ypmobile.log.LogClickListener

internal class DeletePhotosOnReviewDialog: YPDialogFragment(), DialogInterface.OnClickListener {

    /**
     * Yes arrives as DialogInterface.BUTTON_POSITIVE (-1) and No as BUTTON_NEGATIVE (-2). The code
     * becomes the dialog result as is.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        setDialogResult(which)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogBuilder = AlertDialog.Builder(activity)
        with(dialogBuilder) {
            setMessage("Are you sure you want to delete this photo?")
            setPositiveButton("Yes", LogClickListener.get(this@DeletePhotosOnReviewDialog))
            setNegativeButton("No", LogClickListener.get(this@DeletePhotosOnReviewDialog))
        }
        return with(dialogBuilder.create()) {
            // Outside taps are ignored, so the user has to choose one of the buttons to answer.
            setCanceledOnTouchOutside(false)
            // The title bar is hidden. The request is made on the created dialog before it has
            // been shown.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            this
        }
    }
}
