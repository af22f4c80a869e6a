/*
 * Asks whether to remove a business from Favorites, under the title "Remove Listing", with Yes and
 * No buttons whose codes go to setDialogResult. Unlike most of these dialogs, it keeps its title
 * bar, because no FEATURE_NO_TITLE is requested.
 */
package com.pelnonix.android.ypmobile.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import com.pelnonix.android.ypmobile.fragments.YPDialogFragment
import com.pelnonix.android.ypmobile.log.LogClickListener

internal class MyBookDeleteBusinessDialog2 : YPDialogFragment(), DialogInterface.OnClickListener {

    /**
     * Yes yields DialogInterface.BUTTON_POSITIVE (-1), and No yields BUTTON_NEGATIVE (-2).
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        setDialogResult(which)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        arguments?.getString("category")
        // The two pieces join into "...remove this business from Favorites?". The leading space in
        // the second piece keeps the words apart.
        val dialogMessage = StringBuilder()
            .append("Are you sure you want to remove this business from")
            .append(" Favorites?")

        val dialogBuilder = AlertDialog.Builder(activity)
        with(dialogBuilder) {
            setTitle("Remove Listing")
            setMessage(dialogMessage.toString())
            setPositiveButton("Yes", LogClickListener.get(this@MyBookDeleteBusinessDialog2))
            setNegativeButton("No", LogClickListener.get(this@MyBookDeleteBusinessDialog2))
        }
        return with(dialogBuilder.create()) {
            // Outside taps leave the question open.
            setCanceledOnTouchOutside(false)
            this
        }
    }
}
