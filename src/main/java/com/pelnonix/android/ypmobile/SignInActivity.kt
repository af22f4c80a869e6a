/*
 * Runs the sign-in screen for email and password, Facebook and Google accounts, plus links to
 * sign-up and password reset. Clicks and login callbacks call execBG or execUI with an integer
 * key, and runTask maps each key to a handler. Each login handler runs a blocking task, stores the
 * returned user in Data.appSession(), then either starts the opt-in step (key 6), opens the
 * add-name screen, or finishes with RESULT_OK (key 0). The server error flags isEmailRegistered
 * and isPasswordAuthenticated are set by the email handler, then read and reset by updateErrors.
 * mUser holds the user between starting the add-name screen and reading its result in
 * onActivityResult.
 */
package com.pelnonix.android.ypmobile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.facebook.AccessToken
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.pelnonix.android.libhelper.facebook.FacebookHelper
import com.pelnonix.android.libhelper.facebook.IFBLoginListener
import com.pelnonix.android.libhelper.firebaseanalytics.FirebaseAnalyticsHelper
import com.pelnonix.android.libhelper.google.IGoogleLoginListener
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.User
import com.pelnonix.android.ypmobile.data.UserProfile
import com.pelnonix.android.ypmobile.databinding.ActivitySignInBinding
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException
import com.pelnonix.android.ypmobile.intent.SignInAddNameIntent
import com.pelnonix.android.ypmobile.listeners.FormErrorTextListener
import com.pelnonix.android.ypmobile.listeners.SignInEnableListener
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.task.ForgotPasswordTask
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask
import com.pelnonix.android.ypmobile.task.login.OptInActivityTask
import com.pelnonix.android.ypmobile.task.login.UserFromEmailAndPasswordTask
import com.pelnonix.android.ypmobile.task.login.UserFromFacebookLoginTask
import com.pelnonix.android.ypmobile.task.login.UserFromGoogleLoginTask
import com.pelnonix.android.ypmobile.util.Typefaces
import com.pelnonix.android.ypmobile.util.UIUtil

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements the click, form-error, sign-in-enable and both social login listener interfaces, so
 * the form fields and login helpers call straight back into this activity.
 */
class SignInActivity : YPContainerActivity(), View.OnClickListener, FormErrorTextListener,
        IFBLoginListener, IGoogleLoginListener, SignInEnableListener {

    /**
     * Assigned in onCreate. Any earlier access throws, because the property is lateinit.
     */
    private lateinit var binding: ActivitySignInBinding

    /**
     * Last validity reported by the email field through onSignInEnabled. The login button needs
     * this and isPasswordValid to both be true.
     */
    private var isEmailValid: Boolean = false
    private var isPasswordValid: Boolean = false

    /**
     * Counts sign-in attempts that passed the local form check. After ten or more, a server error
     * body that is not valid JSON starts the forgot-password flow instead of showing a dialog.
     */
    private var mNumyplogins: Int = 0
    /**
     * User saved just before the add-name screen opens, so onActivityResult can attach the
     * returned profile to it.
     */
    private var mUser: User? = null
    /**
     * Starts true. Set false when the server answers "user_not_found", then set back to true at
     * the end of each updateErrors call.
     */
    private var isEmailRegistered: Boolean = true
    /**
     * Same life cycle as isEmailRegistered, but driven by the "not_authenticated" reason.
     */
    private var isPasswordAuthenticated: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySignInBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        val decorView = window.decorView
        // Attaches the logging click listener to every view under the window's root view.
        ViewUtil.addOnClickListeners(decorView, LogClickListener.get(this))
        // The "revokedGoogle" extra decides whether the revoked-access notice is shown. When the
        // extra is missing, it is hidden.
        showRevokedGoogleMsg(intent.getBooleanExtra("revokedGoogle", false))

        // typeface for the social sign-in buttons
        val typeface = Typefaces.get(this, "Roboto-Medium.ttf")
        // Expects the label to be child 1 of the Google button's layout. If that child is not a
        // TextView, the cast throws and onCreate fails.
        val signInGoogleBtn = binding.signInGoogleBtn.getChildAt(1) as TextView
        val signInFacebookBtn = findViewById<TextView>(R.id.sign_in_fb_btn)
        signInGoogleBtn.typeface = typeface
        signInFacebookBtn.typeface = typeface

        // Hides the whole Google button when UIUtil reports that Google sign-in is not supported.
        if (!UIUtil.isGoogleSignInSupported(this)) {
            findViewById<View>(R.id.sign_in_google_btn).visibility = View.GONE
        }

        binding.signInEmailEdit.setFormErrorTextListener(this)
        binding.signInEmailEdit.setSignInEnableListener(this)
        binding.signInPasswordEdit.setFormErrorTextListener(this)
        binding.signInPasswordEdit.setSignInEnableListener(this)
        binding.signInPasswordEdit.showHelperText(false)
        // The keyboard's Done action on the password field submits the form like the login button
        // and consumes the event. Other actions return false so default handling still runs.
        binding.signInPasswordEdit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onClickSignIn()
                return@setOnEditorActionListener true
            }
            false
        }

        // set up the toolbar
        setUpToolbar()
    }

    override fun onResume() {
        super.onResume()
        // Clears the toolbar title on every resume, because setUpToolbar adds its own centred
        // title view.
        val toolbar = actionBarToolbar
        toolbar?.title = null

    }

    private fun setUpToolbar() {
        val toolbar = actionBarToolbar
        val inflater = layoutInflater
        // Inflated with no parent, so the container only becomes visible once it is added to the
        // toolbar further down.
        val toolbarContainer = inflater.inflate(R.layout.toolbar_actionbar, null)

        val centerTitle = toolbarContainer.findViewById<TextView>(R.id.toolbar_center_title_item)
        centerTitle.text = getString(R.string.sign_in)
        toolbarContainer.findViewById<View>(R.id.toolbar_center_title_item).visibility = View.VISIBLE

        // With the "showMenu" extra set, the method returns before the container is added. The
        // centred title, back button and logging tag are then never applied.
        if (intent.getBooleanExtra("showMenu", false))
            return

        // The "menuCross" extra hides the join link but still builds the back-button toolbar.
        if (intent.getBooleanExtra("menuCross", false)) {
            findViewById<View>(R.id.sign_in_join_yp_text).visibility = View.GONE
        }

        enableToolbarNavBackButton(true, toolbarContainer)

        val toolbarNavCancel = toolbarContainer.findViewById<View>(R.id.nav_cancel)
        resizeNavigationButton(toolbarNavCancel)
        // Tags the toolbar with SIGN_IN_LOGGING, to be read wherever that tag key is looked up.
        toolbar?.setTag(R.id.toolbar_log_screen_enum, ToolbarLogScreen.SIGN_IN_LOGGING)
        toolbar?.addView(toolbarContainer)
    }

    /**
     * Title and body get the same visibility; the body's inverted condition gives the same result.
     * Every call also asks the window to keep the soft keyboard hidden.
     */
    private fun showRevokedGoogleMsg(isShow: Boolean) {
        findViewById<View>(R.id.sign_in_google_user_revoked_title).visibility = if (isShow) View.VISIBLE else View.GONE
        findViewById<View>(R.id.sign_in_google_user_revoked_body).visibility = if (!isShow) View.GONE else View.VISIBLE
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request 0 is the add-name screen started by runTaskYPSignIn, and request 9001 is the
        // Google sign-in result. Every other code goes to Facebook's callback manager.
        when (requestCode) {
            // result of the add-name screen
            0 -> if (resultCode == Activity.RESULT_OK) {
                // Uses the mUser saved before the add-name screen opened. A null mUser or a
                // missing result intent ignores the result.
                val user = mUser
                if (user != null && data != null) {
                    user.profile = data.getParcelableExtra<UserProfile>("profile")
                    // Publishes the user to the session and finishes only if the user is signed
                    // in. A verified profile also gets a welcome toast before the finish.
                    if (user.isSignedInToYP()) {
                        Data.appSession().user = mUser
                        setResult(Activity.RESULT_OK)
                        if (user.profile.verified) {
                            execUI(7, UIUtil.getSignInWelcomeMsg(this, mUser))
                        }
                        execUI(0)
                    }
                }
            }
            // result of the Google sign-in flow
            9001 -> {
                val googleHelper = googleHelper
                googleHelper?.handleSignInResult(data, this)
            }
            else -> {
                // Asserts the Facebook helper exists; a null instance throws here.
                val helper = FacebookHelper.getInstance(this)!!
                helper.callbackManager.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.sign_in_fb_btn -> onClickFacebookSignIn()
            R.id.sign_in_forgot_password_text -> onClickForgotPassword()
            R.id.sign_in_google_btn -> onClickGooglePlusSignIn()
            R.id.sign_in_join_yp_text -> onClickSignUp()
            R.id.sign_in_login_now_btn -> onClickSignIn()
        }
    }

    /**
     * Key 6, reached after a Facebook or Google login. Opt-in runs when the session user is a
     * first-time login or has no zip. A null result from opt-in leaves the screen open, and
     * exceptions are only printed.
     */
    private fun runTaskShowOptIn() {
        try {
            var user: User? = Data.appSession().user
            if (user != null && (user.profile.firstTimeLogin || TextUtils.isEmpty(user.profile.zip))) {
                user = OptInActivityTask(this).execute()
            }
            if (user != null) {
                setResult(Activity.RESULT_OK)
                execUI(0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onClickFacebookSignIn() {
        showRevokedGoogleMsg(false)
        val helper = FacebookHelper.getInstance(this)!!
        helper.loginToFacebook(this, this)
    }

    private fun onClickGooglePlusSignIn() {
        // Does nothing when no Google helper is available.
        val googleHelper = googleHelper
        if (googleHelper != null) {
            googleHelper.loginToGoogle(this)
        }
    }

    /**
     * Validates locally before any network call. Invalid input only refreshes the error display,
     * so mNumyplogins counts just the requests actually sent.
     */
    private fun onClickSignIn() {
        showRevokedGoogleMsg(false)
        AppUtil.hideVirtualKeyboard(this, binding.signInPasswordEdit)
        if (isFormError) {
            updateErrors()
        } else {
            mNumyplogins++
            execBG(3, binding.signInEmailEdit.text, binding.signInPasswordEdit.text)
        }
    }

    // Listeners
    private fun onClickSignUp() {
        execBG(4)
    }

    private fun onClickForgotPassword() {
        execBG(5)
    }

    // keys are the ones passed to execBG / execUI
    override fun runTask(key: Int, vararg params: Any?) {
        try {
            when (key) {
                1 -> runTaskFacebookLogin(params[0] as AccessToken)
                2 -> runTaskGoogleLogin(params[0] as GoogleSignInAccount)
                0 -> finish()
                5 -> runTaskForgotPassword()
                6 -> runTaskShowOptIn()
                7 -> runTaskShowToast(params[0] as String)
                8 -> updateErrors()
                3 -> runTaskYPSignIn(params[0] as String, params[1] as String)
                4 -> runTaskYPSignUp()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun runTaskFacebookLogin(accessToken: AccessToken) {
        try {
            showLoadingDialog()
            val task = UserFromFacebookLoginTask(this, true, false)
            task.setFBAccessToken(accessToken)
            val user = task.execute()
            hideLoadingDialog()
            if (user != null) {
                // The user is written to the session only if it differs from the current one. A
                // first-time login or an empty zip uses setUserWithoutSessionChange, otherwise the
                // session user is replaced.
                if (user != Data.appSession().user) {
                    if (user.profile.firstTimeLogin || TextUtils.isEmpty(user.profile.zip)) {
                        Data.appSession().setUserWithoutSessionChange(user)
                    } else {
                        Data.appSession().user = user
                    }
                }
                // firstTimeLogin chooses between the sign-up and sign-in analytics events. The
                // same flag also sends the user through opt-in in runTaskShowOptIn.
                if (user.profile.firstTimeLogin) {
                    FirebaseAnalyticsHelper.getInstance(this)?.eventSignUp("Facebook")
                } else {
                    FirebaseAnalyticsHelper.getInstance(this)?.eventSignIn("Facebook")
                }
                execBG(6)
            } else {
                // A null user and a thrown exception show the same Facebook error dialog. The
                // catch path also closes the loading dialog, which may still be open.
                showMessageDialog(getString(R.string.login_fb_error))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            hideLoadingDialog()
            showMessageDialog(getString(R.string.login_fb_error))
        }
    }

    private fun runTaskGoogleLogin(googleSignInAccount: GoogleSignInAccount) {
        try {
            showLoadingDialog()
            // Fetches an OAuth token for the account's email with the given scopes. The token and
            // email are then handed to the backend login task.
            val token = GoogleAuthUtil.getToken(this, googleSignInAccount.email,
                    "oauth2:https://www.googleapis.com/auth/plus.me email")
            val task = UserFromGoogleLoginTask(this, false)
            task.setGoogleAccessToken(token)
            task.setGoogleAccountName(googleSignInAccount.email)
            val user = task.execute()
            hideLoadingDialog()
            if (user != null) {
                // Same session update, analytics and opt-in sequence as the Facebook handler, with
                // "Google" as the provider label.
                if (user != Data.appSession().user) {
                    if (user.profile.firstTimeLogin || TextUtils.isEmpty(user.profile.zip)) {
                        Data.appSession().setUserWithoutSessionChange(user)
                    } else {
                        Data.appSession().user = user
                    }
                }
                if (user.profile.firstTimeLogin) {
                    FirebaseAnalyticsHelper.getInstance(this)?.eventSignUp("Google")
                } else {
                    FirebaseAnalyticsHelper.getInstance(this)?.eventSignIn("Google")
                }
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

    private fun runTaskYPSignIn(email: String, password: String) {
        try {
            showLoadingDialog()

            val task = UserFromEmailAndPasswordTask(this)
            task.setEmailAndPassword(email, password)
            var user = task.execute()
            hideLoadingDialog()
            if (user != null) {
                // The session user is set before isSignedInToYP is checked, so it stays set even
                // when the error dialog is shown.
                Data.appSession().user = user
                FirebaseAnalyticsHelper.getInstance(this)?.eventSignIn("Email")

                if (user.isSignedInToYP()) {
                    if (TextUtils.isEmpty(user.profile.zip)) {
                        // An empty zip runs opt-in first. If opt-in returns null, the elvis
                        // operator keeps the user that just logged in.
                        user = OptInActivityTask(this).execute() ?: user
                    }

                    // A missing display name opens the add-name screen (request 0) and leaves this
                    // activity open. Otherwise the screen finishes right away, with a welcome
                    // toast if the profile is verified.
                    if (user!!.profile.displayName == null) {
                        mUser = user
                        val intent = SignInAddNameIntent(this)
                        intent.setUser(user)
                        startActivityForResult(intent, 0)
                    } else {
                        setResult(Activity.RESULT_OK)
                        if (user.profile.verified) {
                            execUI(7, UIUtil.getSignInWelcomeMsg(this, user))
                        }
                        execUI(0)
                    }
                    // The event70 analytics click is logged for every signed-in result, including
                    // the add-name path.
                    val bundle = Bundle()
                    bundle.putString("events", "event70")
                    Log.admsClick(this, bundle)
                } else {
                    showMessageDialog(getString(R.string.login_email_password_error))
                }
            }
        } catch (e: HttpTaskResponseException) {
            hideLoadingDialog()

            // Error bodies with status 400 or above are parsed as JSON with string fields "error"
            // and "error_reason". If either field is missing, getString throws JSONException and
            // the catch below runs.
            if (e.statusCode >= 400) {
                try {
                    val json = JSONObject(e.error)
                    val errorCode = json.getString("error")
                    val errorReason = json.getString("error_reason")

                    // Example: a reason of "user_not_found" sets isEmailRegistered false, and key
                    // 8 then runs updateErrors to mark both fields with the custom messages. Any
                    // other reason sets neither flag, so only local format errors are marked.
                    if (errorReason == "not_authenticated") {
                        isPasswordAuthenticated = false
                    } else if (errorReason == "user_not_found") {
                        isEmailRegistered = false
                    }
                    execUI(8)

                    val bundle = Bundle()
                    bundle.putString("events", "event52")
                    bundle.putString("prop64", errorCode)
                    Log.admsClick(this, bundle)
                } catch (jsonEx: JSONException) {
                    // A body that is not usable JSON gives the generic credentials dialog. From
                    // the tenth sent attempt on, the forgot-password flow (key 5) starts instead.
                    if (mNumyplogins >= 10) {
                        execBG(5)
                    } else {
                        showMessageDialog(getString(R.string.login_email_password_error))
                    }
                }

            } else {
                // Status codes below 400 that arrive as exceptions are reported as network errors,
                // like any other exception.
                showMessageDialog(getString(R.string.login_network_error))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            hideLoadingDialog()
            showMessageDialog(getString(R.string.login_network_error))
        }
    }

    private fun runTaskYPSignUp() {
        try {
            val task = JoinLandingActivityTask(this)
            // A non-null user from the join flow finishes this screen with RESULT_OK. A null user
            // keeps it open.
            val user = task.execute()
            if (user != null) {
                setResult(Activity.RESULT_OK)
                execUI(0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun runTaskForgotPassword() {
        try {
            // Passes whatever is in the email field at that moment, with no validation.
            val task = ForgotPasswordTask(this, binding.signInEmailEdit.text)
            task.execute()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun runTaskShowToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    override fun onFBLoginSuccess(accessToken: AccessToken?) {
        // Passes the token on to key 1 without checking it; a null token fails the cast in runTask
        // and is only printed.
        execBG(1, accessToken)
    }

    override fun onFBLoginError(errorMsg: String?) {}

    override fun onGoogleLoginSuccess(result: GoogleSignInAccount?) {
        execBG(2, result)
    }

    override fun onGoogleLoginError(error: String?) {}

    /**
     * True when the email is empty or fails UIUtil.isEMailValid, or when the trimmed password is
     * shorter than 6. Example: "  abc12 " trims to "abc12" (5 chars), so it is an error. A null
     * password skips the length check.
     */
    private val isFormError: Boolean
        get() {
            val email = binding.signInEmailEdit.text
            val password = binding.signInPasswordEdit.text
            var isFormError = TextUtils.isEmpty(email) || !UIUtil.isEMailValid(email)
            if (password != null && password.trim { it <= ' ' }.toString().length < 6) {
                isFormError = true
            }

            return isFormError
        }

    /**
     * Shows the banner, always with the missing email/password text. Either server flag marks both
     * fields with the same custom messages, and local format problems add the default field
     * errors.
     */
    fun updateErrors() {
        val email = binding.signInEmailEdit.text
        val password = binding.signInPasswordEdit.text
        binding.signInShowFormError.visibility = View.VISIBLE
        var errorMsg: String? = resources.getString(R.string.error_missing_email_password)

        if (!isEmailRegistered) {
            val customEmailErrorMsg = resources.getString(R.string.error_invalid_email)
            val customPasswordErrorMsg = resources.getString(R.string.error_invalid_password)
            binding.signInEmailEdit.showCustomError(true, customEmailErrorMsg)
            binding.signInPasswordEdit.showCustomError(true, customPasswordErrorMsg)
        }

        if (!isPasswordAuthenticated) {
            val customEmailErrorMsg = resources.getString(R.string.error_invalid_email)
            val customPasswordErrorMsg = resources.getString(R.string.error_invalid_password)
            binding.signInEmailEdit.showCustomError(true, customEmailErrorMsg)
            binding.signInPasswordEdit.showCustomError(true, customPasswordErrorMsg)
        }

        if (TextUtils.isEmpty(email) || !UIUtil.isEMailValid(email)) {
            binding.signInEmailEdit.showDefaultError(true)
        }

        if (password != null && password.trim { it <= ' ' }.toString().length < 6) {
            binding.signInPasswordEdit.showDefaultError(true)
        }

        binding.signInShowFormError.text = errorMsg
        // Resetting both flags here means a later call reflects only a new server response.
        isEmailRegistered = true
        isPasswordAuthenticated = true

        // scroll to top
        val scrollView = findViewById<ScrollView>(R.id.sign_in_scroll_view)
        // Scrolls to the top so the error banner just made visible is on screen.
        scrollView.fullScroll(View.FOCUS_UP)
    }

    /**
     * Only hides the banner once the whole form is valid. Showing it is left to updateErrors.
     */
    override fun onFormTextChanged() {
        val isFormError = isFormError
        if (!isFormError) {
            if (binding.signInShowFormError.visibility == View.VISIBLE) {
                binding.signInShowFormError.visibility = View.GONE
            }
        }
    }

    /**
     * isEmailCheck picks which field's flag is updated. Both flags start false, so the button is
     * only enabled after both fields have reported valid.
     */
    override fun onSignInEnabled(isValid: Boolean, isEmailCheck: Boolean) {
        if (isEmailCheck) {
            isEmailValid = isValid
        } else {
            isPasswordValid = isValid
        }

        findViewById<View>(R.id.sign_in_login_now_btn).isEnabled = isEmailValid && isPasswordValid
    }
}
