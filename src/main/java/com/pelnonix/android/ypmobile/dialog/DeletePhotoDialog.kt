/*
 * Asks the user to confirm deleting a photo with Yes and No buttons, and hands the code of the
 * tapped button to setDialogResult from YPDialogFragment. onCreateDialog builds the dialog, and
 * onClick later receives the button code.
 */
package com.pelnonix.android.ypmobile.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Window
import com.pelnonix.android.ypmobile.fragments.YPDialogFragment
import com.pelnonix.android.ypmobile.log.LogClickListener

class DeletePhotoDialog : YPDialogFragment(), DialogInterface.OnClickListener {

    /**
     * For Yes, which is DialogInterface.BUTTON_POSITIVE (-1); for No, it is BUTTON_NEGATIVE (-2).
     * The value is passed on unchanged.
     */
    override fun onClick(dialog: DialogInterface, which: Int) { setDialogResult(which) }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogBuilder = AlertDialog.Builder(activity)
        with(dialogBuilder) {
            setMessage("Are you sure you want to delete this photo?")
            setPositiveButton("Yes", LogClickListener.get(this@DeletePhotoDialog))
            setNegativeButton("No", LogClickListener.get(this@DeletePhotoDialog))
        }
        return with(dialogBuilder.create()) {
            // Taps outside the dialog do not dismiss it.
            setCanceledOnTouchOutside(false)
            // Window features must be requested before content is installed, and an AlertDialog
            // installs its content only when first shown, so this call is in time.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            this
        }
    }
}
