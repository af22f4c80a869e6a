/*
 * Shows a custom delete-account confirmation and reports the user's choice through the
 * onDeleteConfirm callback before closing.
 */
package com.pelnonix.android.ypmobile.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.Window

import com.pelnonix.android.app.BaseDialogFragment
import com.pelnonix.android.ypmobile.databinding.DialogConfirmDeleteAccountBinding

class ConfirmDeleteAccountDialog : BaseDialogFragment(), View.OnClickListener {
    lateinit var binding: DialogConfirmDeleteAccountBinding
    /**
     * Must be assigned before any button is tapped, or the click throws
     * UninitializedPropertyAccessException; it gets true for delete and false for cancel or close.
     */
    lateinit var onDeleteConfirm: (isConfirm: Boolean) -> Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        // The binding is created here, before the listeners, because onClick compares clicked
        // views against it.
        binding = DialogConfirmDeleteAccountBinding.inflate(layoutInflater)

        binding.ivClose.setOnClickListener(this)
        binding.btnDelete.setOnClickListener(this)
        binding.btnCancel.setOnClickListener(this)

        val builder = AlertDialog.Builder(activity)
        builder.setView(binding.root)

        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The transparent window background lets the custom layout's own shape show instead of the
        // default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        return dialog
    }

    override fun onClick(view: View?) {
        // Matches the clicked view by identity; cancelling by touching outside or pressing back
        // never calls onDeleteConfirm.
        when (view) {
            binding.btnCancel, binding.ivClose -> {
                onDeleteConfirm.invoke(false)
                requireDialog().dismiss()
            }
            binding.btnDelete -> {
                onDeleteConfirm.invoke(true)
                dismiss()
            }
        }

    }


}
