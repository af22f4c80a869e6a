/*
 * Shows the result of a delete-account request, with the success or failure image and text chosen
 * by the "success" boolean argument. Closing it after a success clears the MyBook session and
 * calls onDeleteSuccess with true. Closing it after a failure only dismisses it.
 */
package com.pelnonix.android.ypmobile.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.pelnonix.android.app.BaseDialogFragment
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.databinding.DialogDeleteAccountStatusBinding

class DeleteAccountStatusDialog : BaseDialogFragment(), View.OnClickListener {

    lateinit var binding: DialogDeleteAccountStatusBinding
    /**
     * Called only on the success path, so it must be assigned before a successful dialog is
     * closed.
     */
    lateinit var onDeleteSuccess: (isConfirm: Boolean) -> Unit


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflated with the fragment's own inflater and not attached to container; the returned
        // root becomes the dialog content.
        binding = DialogDeleteAccountStatusBinding.inflate(layoutInflater)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireDialog().window?.setBackgroundDrawableResource(R.color.transparent)

        // requireArguments() throws if the dialog was shown with no arguments, and a missing
        // "success" key reads as false, giving the error view.
        if (requireArguments().getBoolean("success")) {
            setSuccessView()
        } else {
            setErrorView()
        }

        binding.ivClose.setOnClickListener(this)
        binding.btnClose.setOnClickListener(this)
        binding.ivClose.setOnClickListener(this)

    }

    private fun setSuccessView() {
        binding.apply {
            ivStatus.setImageResource(R.drawable.ic_delete_ac_request_success)
            tvTitle.text = getString(R.string.request_successful_title)
            tvMsg.text = getString(R.string.request_successful_msg)
        }
    }

    private fun setErrorView() {
        binding.apply {
            ivStatus.setImageResource(R.drawable.ic_delete_ac_request_fail)
            tvTitle.text = getString(R.string.request_failed_title)
            tvMsg.text = getString(R.string.request_failed_msg)
        }
    }

    override fun onClick(view: View?) {
        when (view) {
            binding.btnClose, binding.ivClose -> {
                // Reads the same argument again, so the view shown and the close action always
                // agree.
                if (requireArguments().getBoolean("success")) {
                    // The MyBook session is cleared before the callback, so the caller already
                    // sees it emptied.
                    Data.myBookSession().clear()
                    onDeleteSuccess.invoke(true)
                }
                dismiss()
            }
        }
    }


}
