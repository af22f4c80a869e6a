/*
 * Shows a full-screen, dimmed waiting screen with an animated GIF while a delete-account request
 * is in progress. It has no buttons, so the caller is left to dismiss it.
 */
package com.pelnonix.android.ypmobile.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.pelnonix.android.app.BaseDialogFragment
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.databinding.DialogAccountDeleteSubmittedBinding

class DeleteAccountSubmittedDialog : BaseDialogFragment(), View.OnClickListener {

    lateinit var binding: DialogAccountDeleteSubmittedBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Full-screen theme, so the dimmed backdrop covers the whole display.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        binding = DialogAccountDeleteSubmittedBinding.inflate(layoutInflater)
        // Glide loads the raw GIF as an animation into ivLoading; with(this) ties the load to this
        // fragment's lifecycle.
        Glide.with(this)
            .asGif()
            .load(R.raw.book_progress)
            .into(binding.ivLoading)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The 70 percent black background dims the screen behind the loading animation.
        requireDialog().window?.setBackgroundDrawableResource(R.color.black_transparent70percent)

    }

    override fun onClick(view: View?) {

    }


}
