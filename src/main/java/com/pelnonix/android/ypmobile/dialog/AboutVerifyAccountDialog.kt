/*
 * Shows a full-screen prompt asking the user to verify their account, with the signed-in user's
 * email, a button that opens an email app, and a link that resends the confirmation email. Work
 * runs through the inner ResendTask, which picks its action from an integer id given at
 * construction. A resend click hands a ResendTask with TASK_RESEND_CONFIRMATION to Tasks.execBG.
 * That task sends the request, then queues a second ResendTask with TASK_SHOW_TOAST through
 * Tasks.execUI, carrying the success or error text as its single argument.
 */
package com.pelnonix.android.ypmobile.dialog

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.pelnonix.android.app.BaseDialogFragment
import com.pelnonix.android.task.Task
import com.pelnonix.android.task.Tasks
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.task.login.SendConfirmationEmailTask
import com.pelnonix.android.ypmobile.util.ToastUtil

class AboutVerifyAccountDialog : BaseDialogFragment() {

    /**
     * Action ids that ResendTask.execute compares against m_id; each task instance runs the one
     * branch matching its id.
     */
    private var TASK_ACTIVITY_FINISH: Int = 0
    val TASK_RESEND_CONFIRMATION: Int = 1
    private val TASK_SHOW_TOAST: Int = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The full-screen theme makes the dialog cover the whole screen instead of floating as a
        // small window.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.dialog_about_verify_account, container)

        val exitButton = view.findViewById<ImageView>(R.id.verify_account_cancel)

        exitButton.setOnClickListener {
            dialog!!.dismiss()
        }

        val emailView = view.findViewById<TextView>(R.id.email_address)
        // With no signed-in user the email view keeps whatever text the layout gives it.
        if (Data.appSession().user != null) {
            val user = Data.appSession().user!!
            emailView.text = user.profile.email
        }



        val checkInboxButton = view.findViewById<Button>(R.id.button_check_inbox)

        checkInboxButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                try {
                    // Builds a selector intent for the app that handles CATEGORY_APP_EMAIL, so the
                    // user lands in their inbox rather than a compose screen; if startActivity
                    // fails, for example because no app matches, the exception is only printed.
                    val intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    requireActivity().startActivity(intent)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }
        })


        val resendButton = view.findViewById<TextView>(R.id.resend_email)

        resendButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Captures requireActivity() at click time; the task keeps that Activity for the
                // request and the toast that follows.
                Tasks.execBG(ResendTask(requireActivity(), TASK_RESEND_CONFIRMATION))
            }
        })


        dialog!!.setCanceledOnTouchOutside(true)

        return view
    }

    private inner class ResendTask(
        private val mActivity: Activity,
        private val m_id: Int,
        vararg args: Any
    ) : Task<Void?>() {

        /**
         * Extra arguments; the TASK_SHOW_TOAST branch expects the message String at index 0.
         */
        private val m_args: Array<out Any?> = args

        private fun runTaskFinishPositive() {
            dialog!!.dismiss()
        }

        /**
         * Does nothing at all, not even a toast, when no user is signed in; otherwise the user's
         * access token authorizes the request.
         */
        private fun runTaskResendEmailConfirmation() {
            val user = Data.appSession().user
            if (user != null) {
                val resendConfirmationTask = SendConfirmationEmailTask(mActivity)
                resendConfirmationTask.setOAuthToken(user.accessToken.token)
                try {
                    resendConfirmationTask.execute()
                    // Reached only if execute() returned without throwing, so the toast text tells
                    // which outcome happened.
                    Tasks.execUI(ResendTask(mActivity, TASK_SHOW_TOAST,
                        mActivity.getString(R.string.login_resend_email_success)))
                } catch (e: Exception) {
                    e.printStackTrace()
                    Tasks.execUI(ResendTask(mActivity, TASK_SHOW_TOAST,
                        mActivity.getString(R.string.login_resend_email_error)))
                }

            }
        }

        private fun runTaskShowToast(message: String) {
            ToastUtil(mActivity).showCustomMessage(
                message,
                3500L)
        }

        /**
         * Runs the branch matching m_id; an unmatched id does nothing, and any exception, such as
         * a missing or non-String toast argument, is printed and swallowed, so the result is
         * always null.
         */
        override fun execute(): Void? {
            try {
                if (m_id == TASK_ACTIVITY_FINISH) {
                    runTaskFinishPositive()
                } else if (m_id == TASK_RESEND_CONFIRMATION) {
                    runTaskResendEmailConfirmation()
                } else if (m_id == TASK_SHOW_TOAST) {
                    val message = m_args[0]
                    runTaskShowToast(message as String)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }
    }
}
