/*
 * Shows a bottom sheet where the user reports a review by giving an e-mail and a comment.
 * setupDialog inflates the binding and reads the "review" parcelable and the optional "business"
 * parcelable from the arguments. It then fills in the rating, the review text and the keyword
 * chips. The review body is split on "#": the first piece is the text and the later pieces are
 * rating keywords. Submit runs validate and then execBG with task id 1, which runTask sends to
 * runTaskFlagReview. That method sends the report, then either shows a toast and dismisses, or
 * shows an error dialog.
 */
package com.pelnonix.android.ypmobile.bpp

import android.app.Dialog
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Review
import com.pelnonix.android.ypmobile.databinding.FragmentFlagReviewBinding
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException
import com.pelnonix.android.ypmobile.fragments.YPBottomSheetFragment
import com.pelnonix.android.ypmobile.task.FlagReviewTask
import com.pelnonix.android.ypmobile.util.ToastUtil
import com.pelnonix.android.ypmobile.view.RestaurantReviewItemView

class FlagReviewFragment : YPBottomSheetFragment(), View.OnClickListener {
    /**
     * Holds the trimmed keywords in body order. Pieces that are blank after trimming may be
     * stored, and showReviewKeywords skips them.
     */
    private var selectedRattingKeywordArray: MutableList<String?> = ArrayList()

    lateinit var binding: FragmentFlagReviewBinding

    private var review: Review? = null

    private var mBusiness: Business? = null


    // The review body holds the text first, followed by "#"-separated rating keywords
    private fun getReviewTextOnly(): String {
        // Needs review to be non-null, because every access uses !!. For example, "Great food #
        // Tasty" splits into "Great food " and " Tasty", so index 0 trims to "Great food", as long
        // as the filter keeps the first piece at index 0.
        return if (review!!.body != null && review!!.body!!.contains("#")) {
            val filterRatingKeywordArray: Array<String>
            filterRatingKeywordArray = BPPUtil.getFilteredInvalidRatingKeywords(
                review!!.body!!.split("#".toRegex())
                    .toTypedArray()
            )
            filterRatingKeywordArray[0].trim { it <= ' ' }
        } else {
            // With no "#", the whole body is trimmed and used, and a null body gives "".
            review!!.body?.trim { it <= ' ' } ?: ""
        }
    }

    override fun runTask(taskId: Int, vararg params: Any?) {
        super.runTask(taskId, *params)
        when (taskId) {
            // Only id 1 is handled. params[0] must be a Review, or the cast throws.
            1 -> runTaskFlagReview(params[0] as Review)
        }
    }

    private fun runTaskFlagReview(review: Review) {
        showLoadingDialog()
        val flagReviewTask = FlagReviewTask(requireContext(), review)
        // Email and notes are read from the fields at send time. Through onClick, validate has
        // already made sure they are non-empty.
        flagReviewTask.setPutParams(binding.email.text.toString(), binding.notes.text.toString())
        // The token is attached only when the session user has one. Otherwise the request goes out
        // without it.
        if (Data.appSession().user?.accessToken != null) {
            flagReviewTask.setAccessToken(
                Data.appSession().user!!.accessToken
            )
        }
        try {
            flagReviewTask.execute()
            // The toast is posted to the UI thread, so this method does not need to run there
            // itself.
            requireActivity().runOnUiThread {
                ToastUtil(requireContext()).showCustomMessage(
                    "We hear you loud and clear! Thanks for helping to improve the quality of our reviews"
                    , 3500
                )
            }
            hideLoadingDialog()
            dismiss()
        } catch (taskEx: HttpTaskResponseException) {
            hideLoadingDialog()
            showMessageDialog("We couldn't complete your request. Please try again.")
        } catch (e: Exception) {
            hideLoadingDialog()
            // The network retry message appears when the network is off. Other failures show a
            // general error message.
            if (!AppUtil.isNetworkEnabled(requireContext())) {
                showMessageDialog("Uh oh. Minor network issue. We couldn't complete your request. Please try again.")
            } else {
                showMessageDialog("We couldn't complete your request. Please try again.")
            }
            e.printStackTrace()
        }
    }

    private fun setSelectedRatingKeywords() {
        if (review!!.body != null && review!!.body!!.contains("#")) {
            val arrFlags: Array<String>
            arrFlags = BPPUtil.getFilteredInvalidRatingKeywords(
                review!!.body!!.split("#".toRegex())
                    .toTypedArray()
            )
            // Starts at 1 to skip the review text at index 0.
            for (i in 1 until arrFlags.size) {
                selectedRattingKeywordArray.add(arrFlags[i].trim { it <= ' ' })
            }
        }
    }

    private fun setupReviewDetails() {
        binding.ratingBar.rating = if (review != null) review!!.rating.toFloat() else 0f
        binding.reviewBody.text = getReviewTextOnly()
        binding.notes.imeOptions = EditorInfo.IME_ACTION_DONE
        binding.notes.setRawInputType(InputType.TYPE_CLASS_TEXT)
        // If there is no profile email, the field stays empty, and validate then blocks
        // submission.
        binding.email.setText(Data.appSession().user?.profile?.email)
        setSelectedRatingKeywords()
        showReviewKeywords()
    }

    private fun showReviewKeywords() {
        // Clears earlier chips so a repeated call does not add the same keywords twice.
        binding.ratingKeywordContainer.removeAllViews()
        for (rattingKeyword in selectedRattingKeywordArray) {
            if (!TextUtils.isEmpty(rattingKeyword!!.trim { it <= ' ' })) {
                val itemView = RestaurantReviewItemView(requireActivity())
                itemView.isSelected = true
                itemView.setData(rattingKeyword)
                // The container is made visible only when at least one non-blank keyword produces
                // a chip.
                binding.ratingKeywordContainer.visibility = View.VISIBLE
                itemView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                binding.ratingKeywordContainer.addView(itemView)
            }
        }
    }

    /**
     * Checks run in a fixed order: email empty, email format, then notes empty. The first failure
     * returns, so only one field shows an error at a time. Old errors are cleared first.
     */
    private fun validate(): Boolean {
        binding.email.error = null
        binding.notes.error = null
        if (TextUtils.isEmpty(binding.email.getText())) {
            binding.email.error = "Please enter an e-mail address"
            binding.email.requestLayout()
            return false
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(binding.email.getText()).matches()) {
            binding.email.error = "Please enter a valid e-mail address"
            binding.email.requestLayout()
            return false
        }
        if (TextUtils.isEmpty(binding.notes.getText())) {
            binding.notes.error = "Please enter a comment"
            binding.notes.requestLayout()
            return false
        }
        return true
    }

    override fun onClick(view: View?) {
        // Only the submit button is routed here, because cancel has its own listener in
        // setupDialog.
        if (view == binding.submitBtn) {
            if (validate()) {
                execBG(1, review)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bottomSheetDialog = super.onCreateDialog(savedInstanceState)
        // Full height is applied in the show listener, after the dialog has been shown.
        bottomSheetDialog.setOnShowListener { dialog: DialogInterface? ->
            val parentDialog = dialog as BottomSheetDialog
            ViewUtil.setBottomSheetFullHeight(parentDialog)
        }
        return bottomSheetDialog
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        binding = FragmentFlagReviewBinding.inflate(layoutInflater)
        dialog.setContentView(binding.root)
        // API 33 and later use the typed getParcelable, and older versions use the untyped call.
        // review stays null if there are no arguments or no "review" key.
        review = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable("review", Review::class.java)
        } else {
            arguments?.getParcelable("review")
        }
        // mBusiness is set only when the "business" key is present, and otherwise stays null.
        if (requireArguments().containsKey("business")) {
            mBusiness = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requireArguments().getParcelable("business", Business::class.java)
            } else {
                requireArguments().getParcelable("business")
            }
        }
        // Must come after review is read, because setupReviewDetails and the methods it calls
        // dereference review.
        setupReviewDetails()
        binding.cancelButton.setOnClickListener {
            dismiss()
        }
        binding.submitBtn.setOnClickListener(this)
    }

    companion object
}
