/*
 * Shows a message with an optional title and a single button whose label defaults to OK. Callers
 * fill the fragment's arguments through the setters, and onCreateDialog reads them back, so the
 * text is kept with the fragment's arguments.
 */
package com.pelnonix.android.ypmobile.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.Window
import com.pelnonix.android.app.BaseDialogFragment

class MessageDialog: BaseDialogFragment() {

    init {
        // An empty Bundle is created at construction so the setters have somewhere to write before
        // the dialog is built.
        arguments = Bundle()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments!!
        val title = args.getString("title")
        val message = args.getString("message")
        // A missing or null "ok" entry falls back to "OK".
        val ok = args.getString("ok", "OK")

        val dialogBuilder = AlertDialog.Builder(activity)

        // A missing title or message is skipped rather than set.
        if (title != null) {
            dialogBuilder.setTitle(title)
        }
        if (message != null) {
            dialogBuilder.setMessage(message)
        }
        // With a null listener, tapping the button still closes the dialog, but no result is
        // reported.
        dialogBuilder.setPositiveButton(ok, null)

        return with(dialogBuilder.create()) {
            setCanceledOnTouchOutside(false)
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            this
        }
    }

    /**
     * These setters write into the same bundle that onCreateDialog reads, so they must be called
     * before the dialog is created.
     */
    fun setMessage(message: String?) { arguments!!.putString("message", message) }
    fun setOkButton(okButton: String?) { arguments!!.putString("ok", okButton) }
    fun setTitle(title: String?) { arguments!!.putString("title", title) }
}
