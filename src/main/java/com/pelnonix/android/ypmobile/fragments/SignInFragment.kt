/*
 * Signs a user in by email and password, Facebook or Google, and finishes the host activity with
 * RESULT_OK once a session user is in place. The work is split into numbered tasks: click handlers
 * and login callbacks pass an id, with arguments, to execBG or execUI, and those ids match the
 * branches of runTask, which call the private runTask methods. The two field-validity flags come
 * from the edit fields' SignInEnableListener callbacks and decide whether the login button is
 * enabled. Server error reasons set two flags that updateErrors reads once and then resets.
 * binding is only assigned in onCreateView, so every other method relies on that having run first.
 */
package com.pelnonix.android.ypmobile.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo

import com.facebook.AccessToken
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.pelnonix.android.libhelper.facebook.FacebookHelper
import com.pelnonix.android.libhelper.facebook.IFBLoginListener
import com.pelnonix.android.libhelper.firebaseanalytics.FirebaseAnalyticsHelper
import com.pelnonix.android.libhelper.google.GoogleHelper
import com.pelnonix.android.libhelper.google.IGoogleLoginListener
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.User
import com.pelnonix.android.ypmobile.data.UserProfile
import com.pelnonix.android.ypmobile.databinding.ActivitySignInBinding
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException
import com.pelnonix.android.ypmobile.intent.BusinessSignInIntent
import com.pelnonix.android.ypmobile.intent.SignInAddNameIntent
import com.pelnonix.android.ypmobile.intent.WebViewIntent
import com.pelnonix.android.ypmobile.listeners.FormErrorTextListener
import com.pelnonix.android.ypmobile.listeners.SignInEnableListener
import com.pelnonix.android.ypmobile.log.BPPLogging
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.task.ForgotPasswordTask
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask
import com.pelnonix.android.ypmobile.task.login.OptInActivityTask
import com.pelnonix.android.ypmobile.task.login.UserFromEmailAndPasswordTask
import com.pelnonix.android.ypmobile.task.login.UserFromFacebookLoginTask
import com.pelnonix.android.ypmobile.task.login.UserFromGoogleLoginTask
import com.pelnonix.android.ypmobile.util.ToastUtil
import com.pelnonix.android.ypmobile.util.UIUtil

import java.util.Arrays

import org.json.JSONException
import org.json.JSONObject

/**
 * The fragment is itself the listener for clicks, field validation and the Facebook and Google
 * login results, so all of those callbacks arrive on this instance.
 */
class SignInFragment : YPFragment(), View.OnClickListener, FormErrorTextListener,
    IFBLoginListener, IGoogleLoginListener, SignInEnableListener {

    companion object {
    }

    /**
     * Assigned only in onCreateView. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivitySignInBinding
    /**
     * Created in onCreateView and replaceable through setGoogleHelper. The Google paths check it
     * for null before using it.
     */
    private var googleHelper: GoogleHelper? = null
    /**
     * This flag and isPasswordValid are written only by onSignInEnabled. The login button is
     * enabled only while both are true.
     */
    private var isEmailValid: Boolean = false
    private var isPasswordValid: Boolean = false
    /**
     * Counts email sign-ins that passed local validation. Once it reaches 10, a server error body
     * that cannot be read as JSON starts the forgot-password task instead of showing a dialog.
     */
    private var mNumyplogins: Int = 0
    /**
     * Holds the signed-in user while the add-name screen (request code 0) is open, so
     * onActivityResult can attach the returned profile to it.
     */
    private var mUser: User? = null
    /**
     * This flag and isPasswordAuthenticated start true and are set false from the server's
     * error_reason. updateErrors resets both to true after showing them.
     */
    private var isEmailRegistered: Boolean = true
    private var isPasswordAuthenticated: Boolean = true

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // 0: add-name screen, 9001: Google sign-in, anything else goes to Facebook
        when (requestCode) {
            // The result is ignored when it was cancelled, when no user is pending or when no data
            // came back.
            0 -> if (resultCode == Activity.RESULT_OK && mUser != null && intent != null) {
                mUser!!.profile = intent.getParcelableExtra<UserProfile>("profile")
                // The pending user becomes the session user only if it is still signed in.
                // Otherwise the activity stays open.
                if (mUser!!.isSignedInToYP) {
                    Data.appSession().user = mUser
                    requireActivity().setResult(Activity.RESULT_OK)
                    // A welcome toast (task 7) is shown only for verified profiles. Task 0 then
                    // finishes the activity in either case.
                    if (mUser!!.profile.verified) execUI(
                        7,
                        UIUtil.getSignInWelcomeMsg(requireContext(), mUser)
                    )
                    execUI(0)
                }
            }

            // Request code 9001 goes to the Google helper with this fragment as listener, so an
            // outcome arrives in onGoogleLoginSuccess or onGoogleLoginError.
            9001 -> if (googleHelper != null) googleHelper!!.handleSignInResult(
                intent,
                this
            )

            else -> FacebookHelper.getInstance(requireContext())!!.callbackManager.onActivityResult(requestCode, resultCode, intent)
        }
    }

    override fun onClick(v: View) {
        val id = v.id
        // Every click is logged with its view id before the branch is chosen.
        BPPLogging.logClick(requireContext(), v.id, null)
        when (id) {
            // The business button does not sign in here. It hands the typed email and password to
            // the business sign-in screen and finishes this activity.
            R.id.business_sign_in_login_btn -> {
                val signInIntent = BusinessSignInIntent(requireActivity())
                val emailAddress = binding.signInEmailEdit.text.toString()
                val password = binding.signInPasswordEdit.text
                signInIntent.setEmailAndPassword(emailAddress, password)
                startActivity(signInIntent)
                requireActivity().finish()
            }
            R.id.sign_in_fb_btn -> onClickFacebookSignIn()
            R.id.sign_in_google_btn -> onClickGooglePlusSignIn()
            // The login button goes through local validation in onClickSignIn before any server
            // call.
            R.id.sign_in_login_now_btn -> onClickSignIn(v)
            R.id.sign_in_join_yp_text -> onClickSignUp()
            R.id.sign_in_forgot_password_text -> onClickForgotPassword()
            R.id.business_login_claim_this_business_layout -> {
                val claimIntent = WebViewIntent(requireActivity())
                claimIntent.setTitle("Claim your listing")
                // The claim page URL comes from a string resource, so changing it needs no code
                // change.
                claimIntent.setUrl(
                    getString(
                        R.string.yp_manage_listing_url
                    )
                )
                startActivity(claimIntent)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View { 
        binding = ActivitySignInBinding.inflate(this.layoutInflater)
        BPPLogging.setBppPageName("business_login")
        googleHelper = GoogleHelper(requireActivity())
        ViewUtil.addOnClickListeners(binding.root, LogClickListener.get(requireContext()))
        // The revoked-Google notice appears only when the host activity was started with the extra
        // "revokedGoogle" set to true.
        showRevokedGoogleMsg(
            requireActivity().intent.getBooleanExtra(
                "revokedGoogle",
                false
            )
        )
        // The Google button is removed from layout entirely when UIUtil reports sign-in
        // unsupported.
        if (!UIUtil.isGoogleSignInSupported(requireActivity())) {
            binding.signInGoogleBtn.visibility = View.GONE
        }
        // Both fields report text changes and validity back to this fragment, which drives the
        // error banner and the login button.
        binding.signInEmailEdit.setFormErrorTextListener(this)
        binding.signInEmailEdit.setSignInEnableListener(this)
        binding.signInPasswordEdit.setFormErrorTextListener(this)
        binding.signInPasswordEdit.setSignInEnableListener(this)
        binding.signInPasswordEdit.showHelperText(false)
        // The keyboard's Done action on the password field takes the same path as the login
        // button. Returning true consumes the action, while other actions return false and keep
        // the default handling.
        binding.signInPasswordEdit.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onClickSignIn(v)
                return@setOnEditorActionListener true
            }
            false
        }
        
        return binding.root
    }

    override fun onFBLoginError(error: String?) {
        
    }

    override fun onFBLoginSuccess(token: AccessToken) {
        // Facebook success hands the token to task 1, which signs in to the app with it.
        execBG(1, token)
    }

    override fun onFormTextChanged() {
        // The error banner is hidden only when the whole form passes isFormError. It stays visible
        // while any rule still fails.
        if (!isFormError()) if (binding.signInShowFormError.visibility == View.VISIBLE) binding.signInShowFormError.visibility =
            View.GONE
    }

    override fun onGoogleLoginError(error: String?) {
        
    }

    override fun onGoogleLoginSuccess(account: GoogleSignInAccount) {
        // Google success hands the account to task 2.
        execBG(2, account)
    }

    override fun onSignInEnabled(enabled: Boolean, isEmail: Boolean) {
        // Each field reports only its own validity. For example, email true and password false
        // leaves the button disabled until the password field reports true.
        if (isEmail) {
            isEmailValid = enabled
        } else {
            isPasswordValid = enabled
        }
        binding.signInLoginNowBtn.isEnabled = isEmailValid && isPasswordValid
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.signInFbBtn.setOnClickListener(this)
        // The Facebook button asks only for the "email" read permission.
        binding.signInFbBtn.setReadPermissions(Arrays.asList("email"))
        binding.signInGoogleBtn.setOnClickListener(this)
        binding.signInLoginNowBtn.setOnClickListener(this)
        binding.signInJoinYpText.setOnClickListener(this)
        binding.signInForgotPasswordText.setOnClickListener(this)
        binding.businessSignInLoginBtn.setOnClickListener(this)
        binding.businessLoginClaimThisBusinessLayout.setOnClickListener(this)
    }

    override fun runTask(taskId: Int, vararg args: Any?) {
        // Any exception from a task, including a failed argument cast, is printed here and does
        // not propagate to the caller.
        try {
            when (taskId) {
                0 -> requireActivity().finish()
                1 -> runTaskFacebookLogin(*args)
                2 -> runTaskGoogleLogin(
                    *args
                )

                // Task 3 expects args[0] and args[1] to be String and args[2] to be Boolean. Any
                // other type throws ClassCastException, which is caught below.
                3 -> runTaskYPSignIn(
                    args[0] as String,
                    args[1] as String,
                    args[2] as Boolean
                )

                4 -> runTaskYPSignUp()
                5 -> runTaskForgotPassword()
                6 -> runTaskShowOptIn()
                7 -> runTaskShowToast(args[0] as String)
                8 -> updateErrors()
                else -> {
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Passing null turns off Google sign-in, because both Google paths skip a null helper.
     */
    fun setGoogleHelper(googleHelper: GoogleHelper?) {
        this.googleHelper = googleHelper
    }

    private fun isFormError(): Boolean {
        val email = binding.signInEmailEdit.text
        val loginPW = binding.signInPasswordEdit.text
        // The email is in error when it is empty or fails UIUtil.isEMailValid.
        val emailError = TextUtils.isEmpty(email) || !UIUtil.isEMailValid(email)
        // The password is in error when its trimmed length is under 6. For example, "  abc12 "
        // trims to "abc12", which has length 5, so it is an error. Null text counts as no password
        // error.
        val passwordError = loginPW != null && loginPW.toString().trim { it <= ' ' }.length < 6
        return emailError || passwordError
    }
    
    private fun onClickFacebookSignIn() {
        // The revoked-Google notice is hidden as soon as another sign-in method is tried.
        showRevokedGoogleMsg(false)
        FacebookHelper.getInstance(requireContext())!!.loginToFacebook(requireActivity(), this)
    }

    private fun onClickForgotPassword() = execBG(5)

    private fun onClickGooglePlusSignIn() {
        // Nothing happens when no helper is set. Otherwise the 9001 branch of onActivityResult
        // hands the result back to this helper.
        googleHelper?.loginToGoogle(requireActivity())
    }

    private fun onClickSignIn(v: View) {
        showRevokedGoogleMsg(false)
        // This is true only when v is the business button. From the keyboard's Done action, v is
        // the password field, so it is false.
        val isBusinessCenter = v === binding.businessSignInLoginBtn
        AppUtil.hideVirtualKeyboard(requireContext(), binding.signInPasswordEdit)
        // A form that fails local checks only shows errors and never reaches the server.
        if (isFormError()) {
            updateErrors()
        } else {
            // The counter is increased before the task is queued, so the attempt that reaches 10
            // is already counted when its error is handled.
            mNumyplogins++
            execBG(
                3,
                binding.signInEmailEdit.text,
                binding.signInPasswordEdit.text,
                isBusinessCenter
            )
        }
    }

    private fun onClickSignUp() = execBG(4)

    /**
     * Requests a password reset for whatever is typed in the email field. Failures are only
     * printed.
     */
    private fun runTaskForgotPassword() {
        try {
            val forgotPasswordTask = ForgotPasswordTask(
                requireContext(),
                binding.signInEmailEdit.text
            )
            forgotPasswordTask.execute()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun runTaskFacebookLogin(vararg params: Any?) {
        // The cast sits outside the try block, so a wrong argument type is caught by runTask
        // rather than showing the Facebook error dialog.
        val token = params[0] as AccessToken
        try {
            showLoadingDialog()
            val task = UserFromFacebookLoginTask(requireContext(), true, false)
            task.setFBAccessToken(token)
            val user = task.execute()
            hideLoadingDialog()
            if (user != null) {
                // The session user is replaced only when the returned user differs from the
                // current one.
                if (user != Data.appSession().user) {
                    // First-time users, and users without a zip, are stored with
                    // setUserWithoutSessionChange. All others go through the user setter.
                    if (user.profile.firstTimeLogin || TextUtils.isEmpty(user.profile.zip)) {
                        Data.appSession().setUserWithoutSessionChange(user)
                    } else {
                        Data.appSession().user = user
                    }
                }
                if (user.profile.firstTimeLogin) {
                    FirebaseAnalyticsHelper.getInstance(requireContext())?.eventSignUp("Facebook")
                } else FirebaseAnalyticsHelper.getInstance(requireContext())?.eventSignIn("Facebook")
                // Task 6 runs the opt-in step when needed and finishes the activity.
                execBG(6)
            } else {
                showMessageDialog(getString(R.string.login_fb_error))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // The loading dialog is hidden in the catch block too, so a failed task does not leave
            // it on screen.
            hideLoadingDialog()
            showMessageDialog(getString(R.string.login_fb_error))
        }
    }

    private fun runTaskGoogleLogin(vararg params: Any?) {
        val account = params[0] as GoogleSignInAccount
        try {
            showLoadingDialog()
            // account.email!! throws when the account has no email. The catch block below then
            // shows the Google error dialog.
            val token =  GoogleAuthUtil.getToken(
                    requireContext(),
                    account.email!!, "oauth2:https://www.googleapis.com/auth/plus.me email"
                )
            val task = UserFromGoogleLoginTask(requireContext(), false)
            task.setGoogleAccessToken(token)
            task.setGoogleAccountName(account.email)
            val user = task.execute()
            hideLoadingDialog()
            if (user != null) {
                // The session is updated by the same rules as the Facebook path, and only the
                // analytics label differs.
                if (user != Data.appSession().user) {
                    if (user.profile.firstTimeLogin || TextUtils.isEmpty(user.profile.zip)) {
                        Data.appSession().setUserWithoutSessionChange(user)
                    } else {
                        Data.appSession().user = user
                    }
                }
                if (user.profile.firstTimeLogin) {
                    FirebaseAnalyticsHelper.getInstance(requireContext())?.eventSignUp("Google")
                } else FirebaseAnalyticsHelper.getInstance(requireContext())?.eventSignIn("Google")
                execBG(6)
            } else {
                showMessageDialog(getString(R.string.login_google_error))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            hideLoadingDialog()
            showMessageDialog(getString(R.string.login_google_error))
        }
    }

    private fun runTaskShowOptIn() {
        try {
            // The opt-in screen runs only for first-time users or users without a zip. If the
            // session has no user, nothing happens.
            var user: User? = Data.appSession().user
            if (user != null) {
                if (user.profile.firstTimeLogin || TextUtils.isEmpty(user.profile.zip)) {
                    val task = OptInActivityTask(requireContext())
                    user = task.execute()
                }
                // The activity is finished only when the opt-in step returns a user. A null result
                // leaves the screen open.
                if (user != null) {
                    requireActivity().setResult(Activity.RESULT_OK)
                    execUI(0)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun runTaskShowToast(msg: String) {
        ToastUtil(requireContext()).showCustomMessage(msg)
    }

    /**
     * Runs the email sign-in. A user who is signed in goes either to the add-name screen or
     * straight to a finished activity. An HTTP error of status 400 or above marks the fields, and
     * any other failure ends with the network-error dialog.
     */
    private fun runTaskYPSignIn(emailAddress: String, password: String, isBusinessCenter: Boolean) {
        try {
            showLoadingDialog()
            val task = UserFromEmailAndPasswordTask(requireContext())
            // Business sign-in sends the credentials through a separate setter on the same task.
            if (isBusinessCenter) task.setBusinessEmailAndPassword(
                emailAddress,
                password
            ) else task.setEmailAndPassword(emailAddress, password)
            var user = task.execute()
            hideLoadingDialog()
            if (user != null) {
                // The session user is set before isSignedInToYP is checked, so it is stored even
                // when the error dialog below is shown.
                Data.appSession().user = user
                FirebaseAnalyticsHelper.getInstance(requireContext())?.eventSignIn("Email")
                if (user.isSignedInToYP) {
                    // A missing zip runs the opt-in step. If that step returns null, the original
                    // user is kept.
                    if (TextUtils.isEmpty(user.profile.zip)) user = OptInActivityTask(
                        requireContext()
                    ).execute() ?: user
                    // A profile with no display name opens the add-name screen with request code
                    // 0. onActivityResult then finishes the sign-in using mUser.
                    if (user!!.profile.displayName == null) {
                        mUser = user
                        val intent =
                            SignInAddNameIntent(requireContext())
                        intent.setUser(user)
                        startActivityForResult(
                            intent,
                            0
                        )
                    } else {
                            requireActivity().setResult(Activity.RESULT_OK)
                        if (user.profile.verified) execUI(
                            7,
                            UIUtil.getSignInWelcomeMsg(requireContext(), user)
                        )
                        execUI(0)
                    }
                    // The "event70" click is logged after every successful sign-in, whichever of
                    // the two branches ran.
                    val bundle = Bundle()
                    bundle.putString(
                        "events",
                        "event70"
                    )
                    Log.admsClick(requireContext(), bundle)
                    return
                }
                val errMsg = getString(R.string.login_email_password_error)
                showMessageDialog(errMsg)
            }
            // A null user also returns here, so neither case falls through to the network-error
            // dialog.
            return
        } catch (e: HttpTaskResponseException) {
            hideLoadingDialog()
            // Only status codes of 400 or above are read as sign-in errors. Lower codes leave the
            // catch and reach the network-error dialog.
            if (e.statusCode >= 400) {
                try {
                    val errorResponse = e.error
                    val json = JSONObject(errorResponse)
                    val errDetails = json.getString("error")
                    val errReason = json.getString("error_reason")
                    // "not_authenticated" clears isPasswordAuthenticated and "user_not_found"
                    // clears isEmailRegistered. Any other reason changes neither flag, but task 8
                    // still shows the field errors.
                    if (errReason == "not_authenticated") isPasswordAuthenticated =
                        false else if (errReason == "user_not_found") isEmailRegistered =
                        false
                    execUI(8)
                    val bundle = Bundle()
                    bundle.putString("events", "event52")
                    bundle.putString("prop64", errDetails)
                    Log.admsClick(requireContext(), bundle)
                } catch (jsone: JSONException) {
                    if (mNumyplogins >= 10) {
                        execBG(5)
                    } else {
                        showMessageDialog(getString(R.string.login_email_password_error))
                    }
                }
                return
            }
        } catch (e: Exception) {
            e.printStackTrace()
            hideLoadingDialog()
        }
        // Reached after status codes below 400 and after any other exception.
        showMessageDialog(getString(R.string.login_network_error))
    }

    private fun runTaskYPSignUp() {
        try {
            // The activity finishes only when sign-up returns a user. A null result leaves the
            // sign-in screen open.
            val user = JoinLandingActivityTask(requireContext()).execute()
            if (user != null) {
                requireActivity().setResult(Activity.RESULT_OK)
                execUI(0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showRevokedGoogleMsg(isShow: Boolean) {
        binding.signInGoogleUserRevokedTitle.visibility = if (isShow) View.VISIBLE else View.GONE
        binding.signInGoogleUserRevokedBody.visibility = if (isShow) View.VISIBLE else View.GONE
        // The soft keyboard is forced hidden on every call, whether the notice is being shown or
        // hidden.
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    fun updateErrors() {
        val email = binding.signInEmailEdit.text
        val loginPW = binding.signInPasswordEdit.text
        // The banner is always shown, with the generic missing email or password text set below.
        binding.signInShowFormError.visibility = View.VISIBLE
        val error = resources.getString(R.string.error_missing_email_password)
        // Either server flag marks both fields with the same pair of messages, so the screen does
        // not show whether the email or the password was rejected.
        if (!isEmailRegistered) {
            val errorEmail = resources.getString(R.string.error_invalid_email)
            val errorPassword = resources.getString(R.string.error_invalid_password)
            binding.signInEmailEdit.showCustomError(true, errorEmail)
            binding.signInPasswordEdit.showCustomError(true, errorPassword)
        }
        if (!isPasswordAuthenticated) {
            val errorEmail = resources.getString(R.string.error_invalid_email)
            val errorPassword = resources.getString(R.string.error_invalid_password)
            binding.signInEmailEdit.showCustomError(true, errorEmail)
            binding.signInPasswordEdit.showCustomError(true, errorPassword)
        }
        // The local checks repeat isFormError field by field, so each field shows its own default
        // error.
        if (TextUtils.isEmpty(email) || !UIUtil.isEMailValid(email)) binding.signInEmailEdit.showDefaultError(
            true
        )
        if (loginPW != null) if (loginPW.toString().trim { it <= ' ' }.length < 6) binding.signInPasswordEdit.showDefaultError(
            true
        )
        binding.signInShowFormError.text = error
        // The server flags are reset after being shown, so a later local-only error does not
        // repeat them.
        isEmailRegistered = true
        isPasswordAuthenticated = true
        // Scrolling to the top keeps the error banner in view after a failed attempt.
        binding.signInScrollView.fullScroll(View.FOCUS_UP)
    }
}
