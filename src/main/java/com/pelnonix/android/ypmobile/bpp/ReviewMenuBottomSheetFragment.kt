/*
 * Shows a bottom-sheet menu for one review passed in the fragment arguments and carries out the
 * chosen action: flag, mark or unmark as helpful, edit, or delete. setupDialog reads the review
 * and the optional business, swaps the helpful and flag buttons for edit and delete when the
 * current user wrote the review, and routes every button to onClick. Vote, delete and sign-up work
 * is queued with a task id through execBG and handled in runTask. When a signed-out user taps
 * helpful, menuAction keeps the request so that onActivityResult can resume the vote after a
 * successful sign-in. A successful vote or deletion is announced through YPBroadcast, and the
 * sheet then dismisses itself.
 */
package com.pelnonix.android.ypmobile.bpp

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import com.pelnonix.android.task.DialogTask
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPBroadcast
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Image
import com.pelnonix.android.ypmobile.data.Review
import com.pelnonix.android.ypmobile.databinding.FragmentBottomSheetReportReviewBinding
import com.pelnonix.android.ypmobile.dialog.DeleteReviewDialog
import com.pelnonix.android.ypmobile.fragments.YPBottomSheetFragment
import com.pelnonix.android.ypmobile.intent.SignUpOptionsIntent
import com.pelnonix.android.ypmobile.task.DeleteUserReviewTask
import com.pelnonix.android.ypmobile.task.SubmitHelpfulVoteForReviewTask
import com.pelnonix.android.ypmobile.util.ToastUtil

class ReviewMenuBottomSheetFragment : YPBottomSheetFragment(), View.OnClickListener {

    lateinit var binding: FragmentBottomSheetReportReviewBinding

    private var onReviewOptionsClickListener: OnReviewOptionsClickListener? = null
    /**
     * Remembers which action is waiting for sign-in, so that onActivityResult knows whether to
     * resume the helpful vote.
     */
    private var menuAction: MenuAction = MenuAction.MarkHelpful
    /**
     * Set from the "review" argument in setupDialog, and handed to the vote, delete and flag
     * paths.
     */
    private var review: Review? = null
    private var mBusiness: Business? = null

    private fun runTaskAddHelpfulVote(review: Review) {
        val addHelpfulVoteTask = SubmitHelpfulVoteForReviewTask(requireContext())
        try {
            showLoadingDialog()
            addHelpfulVoteTask.setReviewId(review.id)
            addHelpfulVoteTask.setUserId(Data.appSession().user!!.profile.userId)
            // The score depends on the current flag: 1 adds a helpful vote, and -1 withdraws a
            // vote the user already gave.
            addHelpfulVoteTask.setScore(if (!review.currentUserMarkedHelpful) 1 else -1)
            val strReturnValue = addHelpfulVoteTask.execute()
            hideLoadingDialog()

            // An empty response means the vote was not recorded
            if (strReturnValue.length() > 0) {
                // The flag still holds its value from before the vote here, so a new vote calls
                // onHelpfulClick and a withdrawn vote calls onUnHelpfulClick.
                if (!review.currentUserMarkedHelpful) {
                    onReviewOptionsClickListener?.onHelpfulClick()
                } else {
                    onReviewOptionsClickListener?.onUnHelpfulClick()
                }

                // The broadcast runs before the flag is toggled below, so receivers see the review
                // with its value from before the vote.
                YPBroadcast.reviewHelpFulEdited(
                    requireContext(),
                    review.ypid.toString(),
                    review, 0
                )
                review.currentUserMarkedHelpful = !review.currentUserMarkedHelpful
                dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            hideLoadingDialog()
        }
    }

    private fun runTaskDeleteReview(review: Review) {
        val activity = requireActivity()
        val confirmTask = DialogTask(activity)
        confirmTask.setDialog(DeleteReviewDialog::class.java)
        try {
            val userDialogResult = confirmTask.execute()
            // A null dialog result throws at !!, which lands in the catch and aborts. A result of
            // -1 matches Activity.RESULT_OK.
            val dialogResult = userDialogResult!!.toInt()
            // Continue only when the user confirmed the deletion
            if (dialogResult != -1) {
                return
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        val deleteTask = DeleteUserReviewTask(requireContext(), review)
        val session = Data.appSession(false)
        deleteTask.setAccessToken(session.user!!.accessToken)

        try {
            showLoadingDialog()
            deleteTask.execute()
        } catch (e: Exception) {
            e.printStackTrace()
            return
        } finally {
            hideLoadingDialog()
        }

        // The toast goes through runOnUiThread so that it reaches the main thread on whatever
        // thread runTask runs.
        requireActivity().runOnUiThread {
            ToastUtil(requireActivity()).showCustomMessage(getString(R.string.review_detail_deleted))
        }

        // The broadcast flag is true only when the review has at least one linked image. A null or
        // empty image array sends false.
        val arr: Array<Image>? = review.linkedImageArray

        if (arr != null) {
            if (!arr.isEmpty()) {
                YPBroadcast.reviewDeleted(
                    requireContext(),
                    true,
                    review.ypid.toString()
                )
            } else {
                YPBroadcast.reviewDeleted(
                    requireContext(),
                    false,
                    review.ypid.toString()
                )
            }
        } else {
            YPBroadcast.reviewDeleted(requireContext(), false, review.ypid.toString())
        }

        dismiss()
    }

    /**
     * Passes the current review and business to FlagReviewFragment, which takes over the flow, and
     * then closes this menu.
     */
    private fun showFlagReviewDialogFragment() {
        val bundle = Bundle()
        bundle.putParcelable("review", review)
        bundle.putParcelable("business", mBusiness)
        val frag = FlagReviewFragment()
        frag.arguments = bundle
        frag.show(parentFragmentManager, frag.tag)
        dismiss()
    }

    private fun showSignUpScreen(menuAction1: MenuAction) {
        val signUpOptionsIntent = SignUpOptionsIntent(requireContext())
        signUpOptionsIntent.setMessageType(0)

        // When the host is BusinessReviewsActivity, the activity starts sign-up, so the result
        // goes to that activity. Otherwise this fragment starts it and receives the result in
        // onActivityResult.
        if (requireActivity() is BusinessReviewsActivity) {
            requireActivity().startActivityForResult(signUpOptionsIntent, SIGN_IN_INTENT)
        } else {
            startActivityForResult(signUpOptionsIntent, SIGN_IN_INTENT)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Only a RESULT_OK from either request code resumes the work. A cancelled sign-in leaves
        // the sheet as it is.
        if ((requestCode == SIGN_UP_INTENT ||
                    requestCode == SIGN_IN_INTENT)
            && resultCode == Activity.RESULT_OK
        ) {
            val user = Data.appSession().user

            if (user != null) {
                // Resumes the helpful vote only if the user is now signed in and the pending
                // action is MarkHelpful.
                if (user.isSignedInToYP && menuAction == MenuAction.MarkHelpful) {
                    showHelpfulReviewDialogFragment()
                }
            }
        }
    }

    override fun onClick(view: View?) {
        when (view) {
            binding.flagReview -> {
                showFlagReviewDialogFragment()
            }
            binding.helpfulReview -> {
                val user = Data.appSession().user
                // A missing profile also counts as signed out, because runTaskAddHelpfulVote reads
                // profile.userId.
                if (user == null || !user.isSignedInToYP || user.profile == null) {
                    menuAction = MenuAction.MarkHelpful
                    execBG(TASK_MENU_SHOW_SIGNUP, menuAction)
                } else {
                    showHelpfulReviewDialogFragment()
                }
            }
            binding.editReview -> {
                BPPUtil.onClickEditReview(context, mBusiness)
                dismiss()
            }
            binding.deleteReview -> {
                execBG(TASK_DELETE_REVIEW, review)
            }
            binding.cancel -> {
                dismiss()
            }
        }
    }

    /**
     * Maps each task id queued through execBG to its routine. args[0] must be the Review, or the
     * MenuAction for sign-up, or the cast throws.
     */
    override fun runTask(taskId: Int, vararg args: Any?) {
        super.runTask(taskId, *args)
        when (taskId) {
            TASK_MOSTLY_HELPFUL -> runTaskAddHelpfulVote(args[0] as Review)
            TASK_DELETE_REVIEW -> runTaskDeleteReview(args[0] as Review)
            TASK_MENU_SHOW_SIGNUP -> showSignUpScreen(args[0] as MenuAction)
        }
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)

        binding = FragmentBottomSheetReportReviewBinding.inflate(layoutInflater)
        dialog.setContentView(binding.root)

        val sdkInt = Build.VERSION.SDK_INT
        // From Android 13 (TIRAMISU) on, the type-safe getParcelable overload is used. Older
        // versions fall back to the untyped call.
        review = if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable<Review>("review", Review::class.java)
        } else {
            arguments?.getParcelable<Review>("review")
        }

        // The business is optional, so mBusiness stays null when the key is absent.
        if (requireArguments().containsKey("business")) {
            mBusiness = if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                requireArguments().getParcelable<Business>(
                    "business",
                    Business::class.java
                )
            } else {
                requireArguments().getParcelable("business")
            }
        }

        var user = Data.appSession().user
        // For the author, helpful and flag are hidden and edit and delete are shown. The
        // comparison is also true when both ids are null.
        if (review?.authorUserId == user?.profile?.userId) {
            binding.helpfulReview.visibility = View.GONE
            binding.flagReview.visibility = View.GONE
            binding.editReview.visibility = View.VISIBLE
            binding.deleteReview.visibility = View.VISIBLE
            binding.editDeleteDivider.visibility = View.VISIBLE
        }

        // The review must be present here, or !! throws. A review that is already marked helpful
        // offers the unhelpful label.
        val helpfulText =
            if (!review?.currentUserMarkedHelpful!!) R.string.helpful_review_ else R.string.unhelpful_review_
        binding.helpfulReview.text = getString(helpfulText)
        binding.flagReview.setOnClickListener(this)
        binding.helpfulReview.setOnClickListener(this)
        binding.editReview.setOnClickListener(this)
        binding.deleteReview.setOnClickListener(this)
        binding.cancel.setOnClickListener(this)
    }

    fun setOnReviewOptionsClickListener(onReviewOptionsClickListener: OnReviewOptionsClickListener) {
        this.onReviewOptionsClickListener = onReviewOptionsClickListener
    }

    companion object {
        private const val TASK_MOSTLY_HELPFUL = 1
        private const val TASK_DELETE_REVIEW = 2
        private const val TASK_MENU_SHOW_SIGNUP = 3
        private const val SIGN_UP_INTENT = 100
        private const val SIGN_IN_INTENT = 101
    }

    interface OnReviewOptionsClickListener {
        fun onHelpfulClick()
        fun onUnHelpfulClick()
    }

    private enum class MenuAction {
        MarkHelpful, FlagReview
    }

    /**
     * Despite its name, this method shows no dialog. It queues TASK_MOSTLY_HELPFUL with the
     * current review, and runTask then sends the vote.
     */
    fun showHelpfulReviewDialogFragment() {
        execBG(TASK_MOSTLY_HELPFUL, review)
    }
}
