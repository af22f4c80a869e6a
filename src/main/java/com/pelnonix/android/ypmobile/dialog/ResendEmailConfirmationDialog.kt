/*
 * Shows a dialog asking the signed-in user to confirm their email, and can resend the confirmation
 * email. onCreateDialog uses the session user's profile to choose one button or two. onClick
 * either starts a ResendTask through Tasks.execBG or passes the pressed button to setDialogResult.
 * ResendTask dispatches on an id, and its resend action queues more ResendTask instances through
 * Tasks.execUI to show a toast and to set the activity result. The three ids are fields of the
 * outer dialog, which is why ResendTask is an inner class.
 */
package com.pelnonix.android.ypmobile.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle

import com.pelnonix.android.task.Task
import com.pelnonix.android.task.Tasks
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.fragments.YPDialogFragment
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.task.login.SendConfirmationEmailTask
import com.pelnonix.android.ypmobile.util.UIUtil

class ResendEmailConfirmationDialog : YPDialogFragment(), DialogInterface.OnClickListener {

    /**
     * These ids are compared in ResendTask.execute to pick the action, so the three values must
     * stay distinct.
     */
    private var TASK_ACTIVITY_FINISH = 0

    // data members
    val TASK_RESEND_CONFIRMATION = 1
    private val TASK_SHOW_TOAST = 2


    /**
     * Runs the one action chosen by m_id. The extra args are read only for TASK_SHOW_TOAST, and
     * args[0] must then be the message String.
     */
    inner class ResendTask constructor(
            private val mActivity: Activity,
            private val m_id: Int,
            vararg args: Any
    ) : Task<Void?>() {

        private val m_args: Array<out Any> = args

        /**
         * Sets RESULT_OK on the host activity, with an "id" extra that also holds RESULT_OK. It
         * does not finish the activity itself.
         */
        private fun runTaskFinishPositive() {
            val intent = Intent()
            intent.putExtra("id", Activity.RESULT_OK)
            mActivity.setResult(Activity.RESULT_OK, intent)
        }

        /**
         * Sends the email synchronously on the calling thread, then queues UI work. On success it
         * queues a success toast followed by the result task. On any exception it queues only an
         * error toast, so the activity result stays unset. With no session user it queues only the
         * result task.
         */
        private fun runTaskResendEmailConfirmation() {
            val user = Data.appSession().user
            if (user != null) {
                val task = SendConfirmationEmailTask(mActivity)
                task.setOAuthToken(user.accessToken.token)
                try {
                    task.execute()
                    Tasks.execUI(
                            ResendTask(
                                    mActivity,
                                    TASK_SHOW_TOAST,
                                    mActivity.getString(R.string.login_resend_email_success)
                            )
                    )
                    Tasks.execUI(
                            ResendTask(
                                    mActivity,
                                    TASK_ACTIVITY_FINISH
                            )
                    )

                } catch (e: Exception) {
                    e.printStackTrace()
                    Tasks.execUI(
                            ResendTask(
                                    mActivity,
                                    TASK_SHOW_TOAST,
                                    mActivity.getString(R.string.login_resend_email_error)
                            )
                    )
                }

            } else {
                Tasks.execUI(ResendTask(mActivity, TASK_ACTIVITY_FINISH))
            }
        }

        /**
         * Passes 3500 as the display duration to ToastUtil.showCustomMessage.
         */
        private fun runTaskShowToast(message: String) {
            val ts = com.pelnonix.android.ypmobile.util.ToastUtil(mActivity)
            ts.showCustomMessage(message, 3500)
        }

        /**
         * Any exception, including a missing or non-String toast argument, is printed and
         * swallowed. An id that matches none of the three does nothing, and the method always
         * returns null.
         */
        override fun execute(): Void? {
            try {
                if (m_id == TASK_ACTIVITY_FINISH) {
                    runTaskFinishPositive()
                } else if (m_id == TASK_RESEND_CONFIRMATION) {
                    runTaskResendEmailConfirmation()
                } else if (m_id == TASK_SHOW_TOAST) {
                    val message = m_args[0] as String
                    runTaskShowToast(message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }
    }

    //
    // DialogFragment methods
    //

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val user = Data.appSession().user
        val intent = requireActivity().intent
        // The title is shown unless the launching intent sets hideWelcome to true; a missing extra
        // counts as false.
        if (!intent.getBooleanExtra("hideWelcome", false)) {
            val context = requireContext()
            builder.setTitle(UIUtil.getSignInWelcomeMsg(context, user))
        }
        val message: String
        val isNewUser: Boolean
        // With a profile, the message includes its email and isNewUser is read from it. Without
        // one, a generic message is used and the user is treated as returning.
        if (user?.profile != null) {
            message = String.format(resources.getString(R.string.profile_email_verification), user.profile.email)
            isNewUser = user.profile.isNewUser
        } else {
            message = requireActivity().getString(R.string.login_sign_in_confirm_email)
            isNewUser = false
        }
        builder.setMessage(message)

        val negativeButton: String
        val positiveButton: String
        val listener: DialogInterface.OnClickListener

        if (isNewUser) { // new user return a single button dialog, button text says "OK"
            negativeButton = "OK"
            listener = LogClickListener.get(this)
        } else { // returning user, return a 2 button dialog. One for sending confirmation, one for dismissing the dialog
            positiveButton = "Resend"
            // Only returning users get a positive button, so this is the only path that can reach
            // onClick's resend branch.
            builder.setPositiveButton(positiveButton, LogClickListener.get(this))
            negativeButton = "Not Now"
            listener = LogClickListener.get(this)
        }

        // set the negative button, or in other words the dismiss button.
        builder.setNegativeButton(negativeButton, listener)
        val dialog = builder.create()
        // Touching outside does not dismiss the dialog, so the user has to pick a button.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    /**
     * The positive button starts the resend without setting a dialog result. Every other button,
     * including a new user's OK, is passed to setDialogResult.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (DialogInterface.BUTTON_POSITIVE == which) {
            Tasks.execBG(ResendTask(requireActivity(), TASK_RESEND_CONFIRMATION))
        } else {
            setDialogResult(which)
        }
    }

    companion object
}
