/*
 * Runs the business sign-in screen: it collects an email and password, checks them locally, then
 * signs in through UserFromEmailAndPasswordTask and routes the result. Work is handed to the base
 * class as integer command ids through execBG and execUI, and runTask maps those ids back to
 * methods: 0 finishes, 3 signs in, 5 requests a password reset, 8 redraws errors. A failed sign-in
 * sets isEmailRegistered or isPasswordAuthenticated, and updateErrors reads those flags and then
 * resets them. A user without a display name is kept in mUser while the add-name screen runs, and
 * onActivityResult completes the sign-in.
 */
package com.pelnonix.android.ypmobile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.pelnonix.android.libhelper.firebaseanalytics.FirebaseAnalyticsHelper
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.User
import com.pelnonix.android.ypmobile.data.UserProfile
import com.pelnonix.android.ypmobile.databinding.ActivityBusinessLoginBinding
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException
import com.pelnonix.android.ypmobile.intent.SignInAddNameIntent
import com.pelnonix.android.ypmobile.intent.WebViewIntent
import com.pelnonix.android.ypmobile.listeners.FormErrorTextListener
import com.pelnonix.android.ypmobile.listeners.SignInEnableListener
import com.pelnonix.android.ypmobile.log.BPPLogging
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.task.ForgotPasswordTask
import com.pelnonix.android.ypmobile.task.login.OptInActivityTask
import com.pelnonix.android.ypmobile.task.login.UserFromEmailAndPasswordTask
import com.pelnonix.android.ypmobile.util.ToastUtil
import com.pelnonix.android.ypmobile.util.UIUtil
import org.json.JSONException
import org.json.JSONObject

class BusinessLoginActivity : YPContainerActivity(), View.OnClickListener, FormErrorTextListener,
    SignInEnableListener {

    /**
     * Inflated in onCreate; being lateinit, any access before that throws.
     */
    private lateinit var binding: ActivityBusinessLoginBinding;

    /**
     * Both flags are written only by onSignInEnabled, and the sign-in button is enabled only while
     * both are true.
     */
    private var isEmailValid = false
    private var isPasswordValid = false
    /**
     * Counts attempts that passed local validation; it is read only to stop showing the error
     * dialog after ten unparseable server errors.
     */
    private var mNumyplogins = 0
    private var mUser: User? = null
    /**
     * Defaults to true and is set false from the server's error_reason; updateErrors shows the
     * matching messages, then resets it so a later local check does not repeat an old server
     * error.
     */
    private var isEmailRegistered = true
    private var isPasswordAuthenticated = true

    /**
     * Reports an error when the email is empty or fails UIUtil.isEMailValid, or the trimmed
     * password is shorter than 6 characters. For example, "  abc12  " trims to 5 characters and
     * fails, while a null password alone passes.
     */
    private fun isFormError(): Boolean {
        val email = binding.signInEmailEdit.text
        val password = binding.signInPasswordEdit.text

        var isError = TextUtils.isEmpty(email) || !UIUtil.isEMailValid(email)

        if (password != null) {
            // The predicate trims every leading and trailing character whose code is at or below a
            // space, so control characters are stripped too.
            if (password.trim { it <= ' ' }.length < 6) {
                isError = true
            }
        }

        return isError
    }

    private fun onClickSignIn() {
        AppUtil.hideVirtualKeyboard(this, binding.signInPasswordEdit)
        if (isFormError()) {
            updateErrors()
        } else {
            // Incremented before the task runs, so the count includes attempts that later fail on
            // the server.
            mNumyplogins++
            val email = binding.signInEmailEdit.text
            // Command 3; runTask reads the email from args[0] and the password from args[1], so
            // this order must be kept.
            execBG(
                3, email, binding.signInPasswordEdit.text
            )
        }
    }

    /**
     * Sends the reset request for whatever is currently in the email field; any exception becomes
     * the network-error dialog.
     */
    private fun runTaskForgotPassword() {
        try {
            val email = binding.signInEmailEdit.text
            ForgotPasswordTask(this, email).execute()
        } catch (e: Exception) {
            e.printStackTrace()
            showMessageDialog(getString(R.string.login_network_error))
        }
    }

    private fun runTaskYPSignIn(email: String?, password: String?) {
        try {
            showLoadingDialog()
            val user = UserFromEmailAndPasswordTask(this)
            // A null email or password throws here, and the generic catch turns that into the
            // network-error dialog.
            user.setBusinessEmailAndPassword(email!!, password!!)
            val result = user.execute()
            // Hidden before the result is examined; each catch branch also hides it. A null result
            // ends the method with no message.
            hideLoadingDialog()
            result?.let { user ->
                Data.appSession().user = user
                FirebaseAnalyticsHelper.getInstance(this)
                    ?.eventSignIn("Email")
                // A returned user who is not signed in gets the email/password error dialog
                // instead.
                if (user.isSignedInToYP) {
                    var signedInUser = user
                    // An empty zip replaces the user with the result of OptInActivityTask. A null
                    // result keeps the signed-in user.
                    if (TextUtils.isEmpty(user.profile.zip)) {
                        signedInUser = OptInActivityTask(this).execute() ?: user
                    }
                    // With no display name, the user is stored in mUser and the add-name screen
                    // opens with request code 0. The return skips setResult and finishing, which
                    // onActivityResult then handles.
                    if (signedInUser.profile.displayName == null) {
                        mUser = signedInUser
                        val intent = SignInAddNameIntent(this)
                        intent.setUser(signedInUser)
                        startActivityForResult(intent, 0)
                        return
                    }
                    setResult(Activity.RESULT_OK)
                    if (signedInUser.profile.verified) {
                        // runOnUiThread makes sure the toast is built on the UI thread, whichever
                        // thread runs this method.
                        runOnUiThread {
                            val toast = ToastUtil(this)
                            toast.showCustomMessage(
                                UIUtil.getSignInWelcomeMsg(this, signedInUser),
                                3500L
                            )
                        }
                    }
                    var bundle = Bundle()
                    bundle.putString("events", "event70")
                    Log.admsClick(this, bundle)

                    // Command 0 runs finish(), closing the screen with the RESULT_OK set above.
                    execUI(0)
                } else {
                    showMessageDialog(getString(R.string.login_email_password_error))
                }
            }
        } catch (e: HttpTaskResponseException) {
            hideLoadingDialog()
            // A 4xx or 5xx body is parsed as JSON. A missing "error" or "error_reason" key throws
            // JSONException and falls to the catch below. For example, error_reason
            // "user_not_found" clears isEmailRegistered, and command 8 then shows the custom field
            // errors. Any other reason leaves both flags set, so only the default errors appear.
            if (e.statusCode >= 400) {
                try {
                    val jsonObject = JSONObject(e.error)
                    val errorString = jsonObject.getString("error")
                    val errorReason = jsonObject.getString("error_reason")
                    if (errorReason == "not_authenticated") {
                        isPasswordAuthenticated = false
                    } else if (errorReason == "user_not_found") {
                        isEmailRegistered = false
                    }
                    execUI(8)
                    val bundle = Bundle()
                    bundle.putString("events", "event52")
                    bundle.putString("prop64", errorString)
                    Log.admsClick(this, bundle)
                } catch (ex: JSONException) {
                    // From the tenth counted attempt on, an unparseable error response shows
                    // nothing.
                    if (mNumyplogins < 10) {
                        showMessageDialog(getString(R.string.login_email_password_error))
                    }
                }
            } else {
                // Any status below 400 that arrives as an exception is reported as a network
                // error.
                showMessageDialog(getString(R.string.login_network_error))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            hideLoadingDialog()
            showMessageDialog(getString(R.string.login_network_error))
        }
    }

    private fun setupViews() {
        binding.signInForgotPasswordText.setOnClickListener(this)
        binding.businessLoginClaimThisBusinessLayout.setOnClickListener(this)
        binding.btnClose.setOnClickListener(this)
        binding.signInBusinessLoginNowBtn.setOnClickListener(this)

        binding.signInEmailEdit.setFormErrorTextListener(this)
        binding.signInEmailEdit.setSignInEnableListener(this)
        binding.signInPasswordEdit.setFormErrorTextListener(this)
        binding.signInPasswordEdit.setSignInEnableListener(this)
        binding.signInPasswordEdit.showHelperText(false)
        // Pressing Done on the keyboard submits exactly as the sign-in button does.
        binding.signInPasswordEdit.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onClickSignIn()
                return@setOnEditorActionListener true
            }
            false
        }
    }

    /**
     * Shows the error banner and scrolls to the top. The server flags add custom messages to both
     * fields, and the local rules add default errors on top of those.
     */
    private fun updateErrors() {
        val email = binding.signInEmailEdit.text
        val password: CharSequence? = binding.signInPasswordEdit.text

        binding.signInShowFormError.visibility = View.VISIBLE
        val errorMessage = resources.getString(R.string.error_missing_email_password)
        if (!isEmailRegistered) {
            val errorMsgInvalidEmail = resources.getString(R.string.error_invalid_email)
            val errorMsgInvalidPassword = resources.getString(R.string.error_invalid_password)
            binding.signInEmailEdit.showCustomError(true, errorMsgInvalidEmail)
            binding.signInPasswordEdit.showCustomError(true, errorMsgInvalidPassword)
        }

        if (!isPasswordAuthenticated) {
            val errorMsgInvalidEmail = resources.getString(R.string.error_invalid_email)
            val errorMsgInvalidPassword = resources.getString(R.string.error_invalid_password)
            binding.signInEmailEdit.showCustomError(true, errorMsgInvalidEmail)
            binding.signInPasswordEdit.showCustomError(true, errorMsgInvalidPassword)
        }

        if (TextUtils.isEmpty(email) || !UIUtil.isEMailValid(email)) {
            binding.signInEmailEdit.showDefaultError(true)
        }

        if (password != null) {
            if (password.trim { it <= ' ' }.length < 6) {
                binding.signInPasswordEdit.showDefaultError(true)
            }
        }
        // The banner text is always the generic missing email/password message, whatever case
        // triggered it.
        binding.signInShowFormError.text = errorMessage
        // Reset so the next call reflects only a new server response.
        isEmailRegistered = true
        isPasswordAuthenticated = true
        binding.signInScrollView.fullScroll(View.FOCUS_UP)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a RESULT_OK from the add-name screen, carrying data, finishes sign-in. Otherwise
        // this screen stays open and mUser is left as it was.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            mUser?.let { user ->
                if (data != null) {
                    // The returned profile replaces the stored user's profile before the sign-in
                    // state is checked again.
                    val profile = data.getParcelableExtra<UserProfile>("profile")
                    user.profile = profile
                    if (user.isSignedInToYP) {
                        Data.appSession().user = user
                        if (user.profile.verified) {
                            runOnUiThread {
                                val toast = ToastUtil(this)
                                toast.showCustomMessage(
                                    UIUtil.getSignInWelcomeMsg(this, user),
                                    3500L
                                )
                            }
                        }
                        setResult(Activity.RESULT_OK)
                        execUI(0)
                    }
                }
            }
        }
    }

    override fun onClick(v: View) {
        BPPLogging.logClick(this, v.id, null)
        // Views are matched by identity against the binding's views.
        if (v === binding.signInBusinessLoginNowBtn) {
            onClickSignIn()
        } else if (v === binding.btnClose) {
            finish()
        } else if (v === binding.businessLoginClaimThisBusinessLayout) {
            val webViewIntent = WebViewIntent(this)
            webViewIntent.setTitle("Claim your listing")
            webViewIntent.setUrl(getString(R.string.yp_manage_listing_url))
            startActivity(webViewIntent)
        } else if (v === binding.signInForgotPasswordText) {
            // Command 5 runs runTaskForgotPassword.
            execBG(5)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBusinessLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        BPPLogging.setBppPageName("business_login")
        setupViews()
        // What was typed on the sign-in tab (BusinessSignInIntent) fills the form.
        binding.signInEmailEdit.text = intent.getStringExtra("email") ?: ""
        // The password field is a composite view, so the text is set on its inner EditText, found
        // by id.
        binding.signInPasswordEdit.findViewById<EditText>(R.id.password_edit_text).setText(intent.getStringExtra("password"))
    }

    /**
     * Hides the banner once the form passes the local check; this listener never shows it.
     */
    override fun onFormTextChanged() {
        if (!isFormError()) {
            if (binding.signInShowFormError.visibility == View.VISIBLE) {
                binding.signInShowFormError.visibility = View.GONE
            }
        }
    }

    /**
     * Each field reports separately, and isEmail selects which flag is updated.
     */
    override fun onSignInEnabled(valid: Boolean, isEmail: Boolean) {
        if (isEmail) {
            isEmailValid = valid
        } else {
            isPasswordValid = valid
        }
        binding.signInBusinessLoginNowBtn.isEnabled = (isEmailValid && isPasswordValid)
    }

    /**
     * Any exception, including a failed cast of the sign-in arguments, is printed and swallowed.
     * Unknown ids go to the base class.
     */
    override fun runTask(commandId: Int, vararg args: Any?) {
        try {
            when (commandId) {
                0 -> finish()
                3 -> {
                    val email = args[0] as String
                    val password = args[1] as String
                    runTaskYPSignIn(email, password)
                }
                5 -> runTaskForgotPassword()
                8 -> updateErrors()
                else -> super.runTask(commandId, *args)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
