/*
 * Confirms deleting a named collection. The title quotes the "category" argument, and the message
 * adds a sharing warning when the "scope" argument is PUBLIC. The Yes and No codes go to
 * setDialogResult.
 */
package com.pelnonix.android.ypmobile.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import com.pelnonix.android.ypmobile.fragments.YPDialogFragment
import com.pelnonix.android.ypmobile.log.LogClickListener

internal class MyBookDeleteCollectionDialog : YPDialogFragment(), DialogInterface.OnClickListener {


    /**
     * Yes gives DialogInterface.BUTTON_POSITIVE (-1), and No gives BUTTON_NEGATIVE (-2).
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        setDialogResult(which)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Both arguments are optional. If there is no arguments bundle, both values are null.
        val category = arguments?.getString("category")
        val scope = arguments?.getString("scope")

        val dialogMessage = StringBuilder().apply {
            append("Are you sure you want to delete this collection?")
            // The match ignores case, so "public" or "Public" also add the warning. A null scope
            // never matches, and the message then stays one sentence.
            if ("PUBLIC".equals(scope, ignoreCase = true)) {
                append(" Anyone you shared it with will no longer be able to view it.")
            }
        }

        val dialogBuilder = AlertDialog.Builder(activity).apply {
            setPositiveButton("Yes", LogClickListener.get(this@MyBookDeleteCollectionDialog))
            setNegativeButton("No", LogClickListener.get(this@MyBookDeleteCollectionDialog))
            // The template renders a null category as the text null, which gives the title Delete
            // "null"?.
            setTitle("Delete \"$category\"?")
            // The template converts the StringBuilder into its String.
            setMessage("$dialogMessage")
        }

        return with(dialogBuilder.create()) {
            setCanceledOnTouchOutside(false)
            // The title bar stays, because no FEATURE_NO_TITLE is requested.
            this
        }
    }
}
