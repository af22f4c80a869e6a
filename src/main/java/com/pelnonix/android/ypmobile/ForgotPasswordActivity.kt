/*
 * Lets the user request password reset instructions by email and switches between an entry form
 * and a confirmation screen. A submit button tap or the keyboard's Done action validates the
 * address, then calls execBG(0, email). runTask maps id 0 to runTaskSubmitEmail, which calls
 * execUI(2) on success or execUI(1, stringId) on failure; runTask maps those ids to
 * runTaskShowSuccess and runTaskShowError. Before each failure call, one error flag is set, and
 * runTaskShowError reads and clears it. m_succeed picks the screen in setDisplayState and is saved
 * in and restored from the instance state under "succeed".
 */
package com.pelnonix.android.ypmobile

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.databinding.ActivityForgotPasswordBinding
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException
import com.pelnonix.android.ypmobile.intent.JoinLandingIntent
import com.pelnonix.android.ypmobile.listeners.FormErrorTextListener
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.task.login.ForgotPasswordTask
import com.pelnonix.android.ypmobile.util.UIUtil
import com.pelnonix.android.ypmobile.view.ClickableDrawableTextView
import com.pelnonix.android.ypmobile.view.TextDrawable

@SuppressLint("SetJavaScriptEnabled")
class ForgotPasswordActivity : YPContainerActivity(), View.OnClickListener, FormErrorTextListener {

    private val mContext: Context = this
    /**
     * Becomes true only after a successful submit and is never reset here, so the confirmation
     * screen stays once shown.
     */
    private var m_succeed: Boolean = false
    /**
     * Set by runTaskSubmitEmail just before execUI(1, ...) and cleared by runTaskShowError after
     * it picks the matching branch.
     */
    private var mEmailNotFound: Boolean = false
    private var mNetworkError: Boolean = false
    private lateinit var binding: ActivityForgotPasswordBinding

    /**
     * The OK button is visible only on the confirmation screen, yet the result is still
     * RESULT_CANCELED, the same as pressing back.
     */
    private fun onClickOkButton() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun onClickSubmitButton() {
        AppUtil.hideVirtualKeyboard(mContext, binding.forgotPasswordEmailEdit)
        val email = binding.forgotPasswordEmailEdit.text

        // Empty or malformed input never reaches the task and shows the edit's default error
        // instead.
        if (!TextUtils.isEmpty(email) && UIUtil.isEMailValid(email)) {
            execBG(0, email)
        } else {
            binding.forgotPasswordEmailEdit.showDefaultError(true)
            binding.forgotPasswordError.visibility = View.VISIBLE
            val drawables = binding.forgotPasswordError.compoundDrawables
            binding.forgotPasswordError.text = binding.forgotPasswordEmailEdit.defaultError
            // compoundDrawables is ordered left, top, right, bottom, so nulling index 2 removes
            // any join link left by an earlier not-registered error.
            binding.forgotPasswordError.setCompoundDrawables(
                drawables[0],
                drawables[1],
                null,
                drawables[3]
            )
        }
    }

    /**
     * error is a string resource id. runTaskSubmitEmail sets only one flag per failure, so only
     * one branch runs; if neither flag is set, the error view just becomes visible with its old
     * text.
     */
    private fun runTaskShowError(error: Int) {
        binding.forgotPasswordError.visibility = View.VISIBLE
        val drawables = binding.forgotPasswordError.compoundDrawables
        if (mEmailNotFound) {
            // In this branch the passed id is not used; the message is always
            // email_not_registered.
            binding.forgotPasswordEmailEdit.showCustomError(
                true,
                resources.getString(R.string.email_not_registered)
            )
            binding.forgotPasswordError.text = resources.getString(R.string.email_not_registered)
            mEmailNotFound = false
            // set join now button
            val str_join_highlight = resources.getString(R.string.join_yp_all_caps)
            val color = UIUtil.getColor(this, R.color.text_color_highlighted_blue)
            // Draws the join text as the right-hand drawable, which the listener below treats as a
            // clickable link.
            val textDrawable = TextDrawable(str_join_highlight, color, binding.forgotPasswordError)
            binding.forgotPasswordError.setCompoundDrawables(
                drawables[0],
                drawables[1],
                textDrawable,
                drawables[3]
            )
            binding.forgotPasswordError.setDrawableClickListener(object :
                ClickableDrawableTextView.DrawableClickListener {
                override fun onClick(target: ClickableDrawableTextView.DrawableClickListener.DrawablePosition) {
                    // Only taps on the right drawable open the join screen, and this activity then
                    // finishes.
                    if (target == ClickableDrawableTextView.DrawableClickListener.DrawablePosition.RIGHT) {
                        // join now button clicked
                        val intent = JoinLandingIntent(this@ForgotPasswordActivity)
                        startActivity(intent)
                        finish()
                    }
                }
            })
        }
        if (mNetworkError) {
            binding.forgotPasswordEmailEdit.showCustomError(
                true,
                resources.getString(error)
            )
            binding.forgotPasswordError.text = resources.getString(error)
            mNetworkError = false
            // Drops the join link that a previous not-registered error may have added.
            binding.forgotPasswordError.setCompoundDrawables(
                drawables[0],
                drawables[1],
                null,
                drawables[3]
            )
        }
    }

    private fun runTaskShowSuccess() {
        // Must be set before setDisplayState, which reads it to choose the confirmation layout.
        m_succeed = true
        setDisplayState()
        val imm =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the keyboard using the email field's window token, even though that field was just
        // set to GONE.
        imm.hideSoftInputFromWindow(findViewById<View>(R.id.forgot_password_email_edit).windowToken, 0)
    }

    private fun runTaskSubmitEmail(email: String) {
        val task = ForgotPasswordTask(this)
        task.setEmail(email)
        try {
            showLoadingDialog()
            // The success steps below run only if execute() returns without throwing; any
            // exception skips them and goes to the error path.
            task.execute()
            execUI(2)
            val eventProps = Bundle()
            eventProps.putString("pageName", "forgot_password_confirmation")
            // Logs a page view for the confirmation page, only after a successful submit.
            Log.admsPageView(this, eventProps)
        } catch (error: HttpTaskResponseException) {
            // A 400 response is taken to mean the address is not registered; the flag decides
            // which error branch runs.
            if (error.statusCode == 400) {
                mEmailNotFound = true
                execUI(1, R.string.login_email_invalid)
            } else {
                mNetworkError = true
                execUI(1, R.string.login_network_error)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any other failure, including non-HTTP exceptions, is reported as a network error.
            mNetworkError = true
            execUI(1, R.string.login_network_error)
        } finally {
            // Runs on every path, so the loading dialog is hidden after success and after failure
            // alike.
            hideLoadingDialog()
        }
    }

    /**
     * Each branch switches the texts, swaps which of the email field, submit button and OK button
     * is visible, and sets the keyboard to hidden on success or visible on the form.
     */
    private fun setDisplayState() {
        if (m_succeed) {
            val mSubject = findViewById<TextView>(R.id.forgot_password_subject)
            mSubject.text = "Thank you!"
            val mBody = findViewById<TextView>(R.id.forgot_password_body)
            mBody.text =
                "Please check your email for instructions on how to reset your password."
            binding.forgotPasswordEmailEdit.visibility = View.GONE
            findViewById<View>(R.id.forgot_password_submit_btn).visibility = View.GONE
            findViewById<View>(R.id.forgot_password_ok_btn).visibility = View.VISIBLE
            this.window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            )
        } else {
            val mSubject = findViewById<TextView>(R.id.forgot_password_subject)
            mSubject.text = "No problem, it happens!"
            val mBody = findViewById<TextView>(R.id.forgot_password_body)
            mBody.text =
                "Enter your email address below and we'll send you instructions on how to reset it."
            binding.forgotPasswordEmailEdit.visibility = View.VISIBLE
            findViewById<View>(R.id.forgot_password_submit_btn).visibility = View.VISIBLE
            findViewById<View>(R.id.forgot_password_ok_btn).visibility = View.GONE
            this.window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            )
        }
    }

    private fun setUpToolbar() {
        // The !! throws if the container has no toolbar.
        val toolbar = actionBarToolbar!!
        // Inflated with no parent, so it is attached only by the addView call at the end.
        val custom = layoutInflater.inflate(R.layout.toolbar_actionbar, null)

        enableToolbarSearchBackButton(custom)

        val navCancel = custom.findViewById<View>(R.id.nav_cancel)
        resizeNavigationButton(navCancel)
        reformToolbarTitle(getString(R.string.forgot_password), custom, false)

        toolbar.addView(custom)
    }

    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    override fun onClick(v: View) {
        // Clicks from any other view id are ignored.
        when (v.id) {
            R.id.forgot_password_ok_btn -> onClickOkButton()
            R.id.forgot_password_submit_btn -> onClickSubmitButton()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityForgotPasswordBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        // add listeners for logging
        ViewUtil.addOnClickListeners(window.decorView, LogClickListener.get(this))

        // Treats the keyboard's Done action as a submit and consumes it; other editor actions
        // return false and keep their default handling.
        binding.forgotPasswordEmailEdit.setOnEditorActionListener(TextView.OnEditorActionListener { textView, id, keyEvent ->
            if (id == EditorInfo.IME_ACTION_DONE) {
                onClickSubmitButton()
                return@OnEditorActionListener true
            }
            false
        })

        // Get emailAddress from the intent and set the text if it is not empty
        val emailAddress = intent.getStringExtra("email_address")
        // TextUtils.isEmpty is true for null, so the !! below is reached only with a non-null,
        // non-empty value.
        if (!TextUtils.isEmpty(emailAddress)) {
            binding.forgotPasswordEmailEdit.text = emailAddress!!
        }

        binding.forgotPasswordEmailEdit.setFormErrorTextListener(this)

        if (savedInstanceState != null) {
            // Restored before setDisplayState, so a recreated activity keeps showing the
            // confirmation after success.
            m_succeed = savedInstanceState.getBoolean("succeed")
        }
        // With no saved state, m_succeed is false, so the entry form is shown.
        setDisplayState()

        setUpToolbar()
    }

    override fun onFormTextChanged() {
        // Only changes the submit button's background: yellow for a valid address, gray otherwise.
        // Submit is still validated again in onClickSubmitButton.
        val id = if (UIUtil.isEMailValid(binding.forgotPasswordEmailEdit.text)) {
            R.drawable.btn_login_yellow
        } else {
            R.drawable.btn_login_lightgray_48x
        }
        findViewById<View>(R.id.forgot_password_submit_btn).setBackgroundResource(id)

        // Any edit hides a shown error, so a stale message disappears as soon as the user types.
        if (binding.forgotPasswordError.visibility == View.VISIBLE) {
            binding.forgotPasswordError.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Cleared on every resume; the visible title comes from the custom view added in
        // setUpToolbar.
        actionBarToolbar?.title = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("succeed", m_succeed)
    }

    /**
     * args[0] must be a String for id 0 and an Int for id 1; a wrong type or missing argument
     * throws, and the catch below only prints it. Unknown ids do nothing.
     */
    override fun runTask(taskId: Int, vararg args: Any?) {
        try {
            when (taskId) {
                0 -> runTaskSubmitEmail(args[0] as String)
                1 -> runTaskShowError(args[0] as Int)
                2 -> runTaskShowSuccess()
                else -> return
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    companion object
}
