/*
 * Tells the user that the privacy policy has changed and offers a Privacy Policy button and an OK
 * button, both reported through setDialogResult. Callers tell the two apart by button code. An
 * outside tap can dismiss the dialog without calling either button.
 */
package com.pelnonix.android.ypmobile.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Window
import com.pelnonix.android.ypmobile.fragments.YPDialogFragment
import com.pelnonix.android.ypmobile.log.LogClickListener

internal class PrivacyPolicyChangedDialog : YPDialogFragment(), DialogInterface.OnClickListener {

    /**
     * Privacy Policy arrives as DialogInterface.BUTTON_POSITIVE (-1) and OK as BUTTON_NEUTRAL
     * (-3).
     */
    override fun onClick(dialog: DialogInterface, which: Int) { setDialogResult(which) }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val message = "Please note our privacy policy has changed. " +
                "To view latest privacy policy, please tap the privacy policy button below."

        val dialogBuilder = AlertDialog.Builder(activity)
        with(dialogBuilder) {
            setMessage(message)
            setPositiveButton("Privacy Policy", LogClickListener.get(this@PrivacyPolicyChangedDialog))
            // OK is the neutral button, not the negative one, so a caller that checks only for
            // BUTTON_NEGATIVE will not see it.
            setNeutralButton("OK", LogClickListener.get(this@PrivacyPolicyChangedDialog))
        }
        return with(dialogBuilder.create()) {
            // An outside tap dismisses the dialog without going through any button listener.
            setCanceledOnTouchOutside(true)
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            this
        }
    }
}
