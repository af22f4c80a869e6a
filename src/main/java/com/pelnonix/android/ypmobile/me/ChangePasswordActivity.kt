/*
 * Lets a signed-in user change their password. onCreate only proceeds when the session user is
 * signed in and the profile extra has the same userId; otherwise the activity finishes with
 * RESULT_CANCELED. Edits recolor the toolbar save item and hide the error banner. Save, from the
 * toolbar or the keyboard's done action, either shows validation errors or copies both fields into
 * m_currentPass and m_newPass and starts RUNTASK_UPDATE_PROFILE through execBG. runTask sends each
 * task id to its step. The update step either shows a toast and finishes, or stores the server's
 * error body in m_errorMessage and queues RUNTASK_UPDATE_ERROR_UI through execUI.
 */
package com.pelnonix.android.ypmobile.me

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.UserProfile
import com.pelnonix.android.ypmobile.databinding.ActivityChangePasswordBinding
import com.pelnonix.android.ypmobile.enums.FormEditTextType
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException
import com.pelnonix.android.ypmobile.listeners.FormErrorTextListener
import com.pelnonix.android.ypmobile.log.SRPLogging
import com.pelnonix.android.ypmobile.task.PasswordUpdateTask
import com.pelnonix.android.ypmobile.util.FormUtils
import com.pelnonix.android.ypmobile.util.ToastUtil
import org.json.JSONException
import org.json.JSONObject

/**
 * Registers itself as the click listener for all three toolbar items and as the
 * FormErrorTextListener for both password fields.
 */
class ChangePasswordActivity : YPContainerActivity(), View.OnClickListener,
    FormErrorTextListener {
    private lateinit var binding: ActivityChangePasswordBinding

    private var mToolbar: Toolbar? = null

    /**
     * Copied from the fields in onClickSave before the update task starts, and read later by
     * runTaskUpdateProfile instead of the live fields.
     */
    private var m_currentPass: String? = null
    private var m_newPass: String? = null
    private var m_profile: UserProfile? = null

    /**
     * Set to true once a server error has been written into the banner.
     */
    private var m_error = false
    /**
     * The raw error body from HttpTaskResponseException. When it is null, runTaskUpdateErrorUI
     * hides the banner instead of showing it.
     */
    private var m_errorMessage: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var user = Data.appSession().user
        if (user == null || !user.isSignedInToYP) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        m_profile = intent.getParcelableExtra<UserProfile>(Companion.BUNDLE_PROFILE)
        // Rejects a profile that belongs to a different account. This stops the activity from
        // changing the password of anyone other than the session user.
        if (m_profile == null || user.profile.userId != m_profile!!.userId) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        binding = ActivityChangePasswordBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.changePassCurrentPass.setFormErrorTextListener(this)
        binding.changePassNewPass.setFormErrorTextListener(this)
        binding.changePassNewPass.showHelperText(true)
        // Submit when the keyboard's "done" action is pressed
        binding.changePassNewPass.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId != EditorInfo.IME_ACTION_DONE) {
                return@OnEditorActionListener false
            }
            onClickSave()
            true
        })
        binding.changePassErrorBanner.setVisibility(View.GONE)
        // The early exits above return RESULT_CANCELED instead.
        setResult(RESULT_OK)
    }

    override fun onResume() {
        super.onResume()
        SRPLogging.setFilterPageName(0)
        mToolbar = actionBarToolbar
        mToolbar?.setTag(R.id.toolbar_log_screen_enum, ToolbarLogScreen.PROFILE_EDIT)
        setDualToolBarItemsVisibility()
        // The save item starts in the hint color. onFormTextChanged uses the same color while the
        // form is invalid.
        setDualActionToolBarItemColor(R.id.toolbar_right_menu_item, R.color.common_hint_text_color)
    }

    private fun setDualToolBarItemsVisibility() {
        showDualActionToolBarItem(R.id.toolbar_left_menu_item, getResources().getString(android.R.string.cancel), this)
        showDualActionToolBarItem(R.id.toolbar_center_title_item, getResources().getString(R.string.change_password), this)
        showDualActionToolBarItem(R.id.toolbar_right_menu_item, getResources().getString(R.string.save), this)
        showToolbarDefaultItems(false)
    }

    /**
     * Turns the save item black only when both fields hold at least 6 characters. For example, 5
     * characters in either field keep it in the hint color.
     */
    override fun onFormTextChanged() {
        if (mToolbar != null) {
            setDualActionToolBarItemColor(R.id.toolbar_right_menu_item, if (isFormError()) R.color.common_hint_text_color else android.R.color.black)
        }
        // Any edit hides an earlier banner until the next save.
        if (binding.changePassErrorBanner != null && binding.changePassErrorBanner.visibility == View.VISIBLE) {
            binding.changePassErrorBanner.setVisibility(View.GONE)
        }
    }

    override fun onClick(view: View) {
        val id = view.id
        if (id == R.id.toolbar_left_menu_item) {
            finish()
        } else if (id == R.id.toolbar_right_menu_item) {
            onClickSave()
        }
    }

    private fun onClickSave() {
        // Shows the toolbar items again before validation.
        setDualToolBarItemsVisibility()
        if (isFormError()) {
            updateErrors()
            return
        }
        m_currentPass = binding.changePassCurrentPass.text
        m_newPass = binding.changePassNewPass.text
        // The update task takes no arguments; it reads the password fields copied just above.
        execBG(RUNTASK_UPDATE_PROFILE, *arrayOfNulls<Any>(0))
    }

    /**
     * Marks each field that is empty or shorter than 6 characters and adds that field's name to
     * the error list. The list is wrapped in the base string, a period is added, and the text goes
     * through FormUtils.replaceLastCommaWithAnd. The banner is made visible even when neither
     * field fails, but this is only called after isFormError returned true.
     */
    fun updateErrors() {
        val baseString = getResources().getString(R.string.change_password_base_string)
        val currentPassword = binding.changePassCurrentPass.text
        val newPassword = binding.changePassNewPass.text
        var error = false
        binding.changePassErrorBanner.setVisibility(View.VISIBLE)
        var sb = StringBuilder()
        if (TextUtils.isEmpty(currentPassword) || currentPassword.length < 6) {
            error = true
            binding.changePassCurrentPass.showDefaultError(error)
            sb = FormUtils.appendError(sb, FormEditTextType.PASSWORD_CURRENT.getName())
        }
        if (TextUtils.isEmpty(newPassword) || newPassword.length < 6) {
            error = true
            binding.changePassNewPass.showDefaultError(error)
            sb = FormUtils.appendError(sb, FormEditTextType.PASSWORD_NEW.getName())
        }
        sb.append(".")
        binding.changePassErrorBanner.setText(FormUtils.replaceLastCommaWithAnd(baseString + sb.toString(), 0))
    }

    /**
     * The same 6-character minimum as updateErrors, so a form this accepts never reaches
     * updateErrors from onClickSave. For example, "abc12" has 5 characters and counts as an error.
     */
    fun isFormError(): Boolean {
        val currentPassword = binding.changePassCurrentPass.text
        val newPassword = binding.changePassNewPass.text
        return currentPassword == null || currentPassword.length < 6 || newPassword == null || newPassword.length < 6
    }

    /**
     * RUNTASK_UPDATE_PROFILE sends the update, RUNTASK_UPDATE_ERROR_UI refreshes the error banner,
     * RUNTASK_SHOW_TOAST shows args[0] as a toast. Any exception is printed and swallowed, so a
     * failed step leaves the screen as it was.
     */
    override fun runTask(taskId: Int, vararg args: Any?) {
        try {
            when (taskId) {
                RUNTASK_UPDATE_PROFILE -> runTaskUpdateProfile()
                RUNTASK_UPDATE_ERROR_UI -> {
                    runTaskUpdateErrorUI()
                    return
                }
                RUNTASK_SHOW_TOAST -> {
                    // Only the first argument is used. If it is not a String, the
                    // ClassCastException is caught and printed below.
                    runTaskShowToast(args[0] as String)
                    return
                }
                else -> return
            }
        } catch (t: Exception) {
            t.printStackTrace()
        }
    }

    private fun runTaskShowToast(message: String) {
        ToastUtil(this).showCustomMessage(message, 3500L)
    }

    /**
     * If the session has signed out since save was pressed, nothing runs and no toast is shown.
     */
    private fun runTaskUpdateProfile() {
        var user = Data.appSession().user
        if (user != null && user.isSignedInToYP) {
            val task = PasswordUpdateTask(this)
            task.setAccessToken(user.accessToken)
            task.setPostParams(m_currentPass, m_newPass)
            try {
                // Success is assumed when execute returns without throwing. The toast is then
                // queued and the activity finishes right away.
                task.execute()
                execUI(RUNTASK_SHOW_TOAST, "Your password has been updated.")
                finish()
            } catch (e: HttpTaskResponseException) {
                // The error body is kept in a field so the RUNTASK_UPDATE_ERROR_UI step can read
                // it; exceptions of other types are printed and shown as a toast.
                m_errorMessage = e.error
                // Queues the banner update through execUI instead of editing views from this task
                // step.
                execUI(RUNTASK_UPDATE_ERROR_UI, *arrayOfNulls<Any>(0))
            } catch (e2: Exception) {
                e2.printStackTrace()
                // Failures that are not HTTP errors leave the banner unchanged and only show a
                // toast.
                execUI(RUNTASK_SHOW_TOAST, "Your password could not be updated.")
            }
        }
    }

    private fun runTaskUpdateErrorUI() {
        if (m_errorMessage != null) {
            m_error = true
            binding.changePassErrorBanner.setVisibility(View.VISIBLE)
            try {
                // Expects a JSON body with a "message" key. An "Unauthorized" reply is shown as
                // the password-mismatch text, and the current-password field is marked either way.
                // On a JSONException the banner shows a general failure message.
                var error = JSONObject(m_errorMessage).getString("message")
                // A message containing "Unauthorized" is replaced by the localized
                // password-mismatch text. Any other message is shown as the server sent it.
                if (error == null || error.contains("Unauthorized")) {
                    error = getResources().getString(R.string.password_dont_match)
                }
                binding.changePassErrorBanner.setText(error)
                binding.changePassCurrentPass.showCustomError(true, getResources().getString(R.string.error_invalid_password))
            } catch (e: JSONException) {
                e.printStackTrace()
                binding.changePassErrorBanner.setText("Your password could not be updated.")
            }
        } else {
            // No stored error body means there is nothing to report, so the banner is hidden.
            binding.changePassErrorBanner.setVisibility(View.GONE)
        }
    }

    /**
     * Task ids passed to execBG and execUI and dispatched by runTask: 0 is update, 1 is error UI,
     * 2 is toast. They must stay distinct.
     */
    companion object {
        private val BUNDLE_PROFILE = "profile"
        private val RUNTASK_UPDATE_ERROR_UI = 1
        private val RUNTASK_UPDATE_PROFILE = 0
        private val RUNTASK_SHOW_TOAST = 2
    }
}
