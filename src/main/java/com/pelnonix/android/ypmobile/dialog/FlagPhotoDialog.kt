package com.pelnonix.android.ypmobile.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.Window
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.fragments.YPDialogFragment

class FlagPhotoDialog : YPDialogFragment(), DialogInterface.OnClickListener, View.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) { setDialogResult(which) }

    override fun onClick(v: View) {
        // The id is one of R.id.flag_photo_inappropriate, R.id.flag_photo_copyright or
        // R.id.flag_photo_cancel, the three views wired in onCreateDialog.
        setDialogResult(v.id)
        dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The layout is inflated without a parent, so the root's XML layout parameters are not
        // applied. The AlertDialog hosts it through setView.
        val contentView = requireActivity().layoutInflater.inflate(R.layout.dialog_flag_photo, null).apply {
            findViewById<View>(R.id.flag_photo_inappropriate).setOnClickListener(this@FlagPhotoDialog)
            findViewById<View>(R.id.flag_photo_copyright).setOnClickListener(this@FlagPhotoDialog)
            findViewById<View>(R.id.flag_photo_cancel).setOnClickListener(this@FlagPhotoDialog)
        }

        val dialogBuilder = AlertDialog.Builder(activity)
        dialogBuilder.setView(contentView)

        return with(dialogBuilder.create()) {
            // Unlike the confirmation dialogs, an outside tap dismisses this one, and the view
            // listeners make no setDialogResult call in that case.
            setCanceledOnTouchOutside(true)
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            this
        }
    }
}
