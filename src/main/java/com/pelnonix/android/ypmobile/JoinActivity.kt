/*
 * Runs a sign-up screen that collects first name, last name, ZIP code, email and password, checks
 * them locally, and creates then signs in a user. Edits to any field call onFormTextChanged, which
 * recolors the submit button from isFormError. A submit that fails the checks runs updateErrors to
 * mark each bad field. A valid submit shows a loading dialog and passes the five values to execBG,
 * which reaches runTask with RUN_TASK_MAIN. That code path creates the account, signs in with the
 * same email and password, stores the user in the app session and finishes with RESULT_OK. Every
 * failure ends as text in the error banner, sent through execUI with RUN_TASK_SHOW_ERROR.
 */
package com.pelnonix.android.ypmobile

import android.os.Bundle
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.ScrollView
import android.widget.TextView
import com.pelnonix.android.libhelper.firebaseanalytics.FirebaseAnalyticsHelper
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.util.JSONUtil
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.databinding.ActivityJoinBackBinding
import com.pelnonix.android.ypmobile.enums.FormEditTextType
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException
import com.pelnonix.android.ypmobile.intent.WebViewIntent
import com.pelnonix.android.ypmobile.listeners.FormErrorTextListener
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.task.login.UserFromEmailAndPasswordTask
import com.pelnonix.android.ypmobile.task.login.UserFromSignUpTask
import com.pelnonix.android.ypmobile.util.FormUtils
import com.pelnonix.android.ypmobile.util.UIUtil
import org.apache.http.client.HttpResponseException
import org.json.JSONException
import org.json.JSONObject

class JoinActivity : YPContainerActivity(), View.OnClickListener,
    FormErrorTextListener {
    /**
     * Set once in onCreate; every later access uses !!, so no other method may run before
     * onCreate.
     */
    private var binding: ActivityJoinBackBinding? = null

    /**
     * Click handler for the "Terms of Service" part of the consent text; it opens a WebViewIntent
     * titled "Terms of Use" on the terms_url string resource.
     */
    private val mCsptos: ClickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            val url = getString(R.string.terms_url)
            val intent = WebViewIntent(this@JoinActivity)
            intent.setTitle("Terms of Use")
            intent.setUrl(url)
            intent.setUrlInternal(true)
            startActivity(intent)
        }
    }

    /**
     * Click handler for the "Privacy Policy" part of the consent text, built the same way on the
     * policy_url string resource.
     */
    private var mCspprivacy: ClickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            val url = getString(R.string.policy_url)
            val intent = WebViewIntent(this@JoinActivity)
            intent.setTitle("Privacy Policy")
            intent.setUrl(url)
            intent.setUrlInternal(true)
            startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityJoinBackBinding.inflate(layoutInflater)
        val view: View = binding!!.root
        setContentView(view)
        val mContentView = this.window.decorView
        // Attaches the LogClickListener instance to clickable views under the window's decor view.
        ViewUtil.addOnClickListeners(mContentView, LogClickListener.get(this))
        binding!!.joinBackFirstnameEdit.setFormErrorTextListener(this)
        binding!!.joinBackLastnameEdit.setFormErrorTextListener(this)
        binding!!.joinBackZipcodeEdit.setFormErrorTextListener(this)
        // The number input type and the five-character cap here match the five-character minimum
        // that isFormError and updateErrors enforce.
        binding!!.joinBackZipcodeEdit.setTextInputType(InputType.TYPE_CLASS_NUMBER)
        binding!!.joinBackZipcodeEdit.setTextMaxCharacters(5)
        binding!!.joinBackEmailEdit.setFormErrorTextListener(this)
        binding!!.joinBackEmailEdit.setTextInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        binding!!.joinBackPasswordEdit.setFormErrorTextListener(this)
        binding!!.joinBackPasswordEdit.showHelperText(true)
        // Pressing the keyboard's Done action on the password field submits the form just as the
        // button does. Returning true marks the action as handled; other actions return false and
        // keep their default behavior.
        binding!!.joinBackPasswordEdit.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onClickSignUp()
                return@setOnEditorActionListener true
            }
            false
        }
        val tosLink = findViewById<TextView>(R.id.join_back_tos)
        val termsPrivacy = SpannableStringBuilder()
        val mTermsPrivacy = String.format(
            "%s%s and %s.",
            "By joining YP.com you agree to our ",
            "Terms of Service",
            "Privacy Policy"
        )
        termsPrivacy.append(mTermsPrivacy)
        // The span offsets are hard-coded against the formatted text. The prefix "By joining
        // YP.com you agree to our " is 35 characters, so "Terms of Service" (16) spans 35 to 51. "
        // and " is 5 more, so "Privacy Policy" (14) spans 56 to 70. Changing any wording means
        // recomputing these numbers.
        termsPrivacy.setSpan(mCsptos, 35, 51, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        // Both links get the same color span over the same ranges as their click spans.
        termsPrivacy.setSpan(
            ForegroundColorSpan(-0xf9854c), 35, 51, Spanned.SPAN_EXCLUSIVE_INCLUSIVE
        )
        termsPrivacy.setSpan(mCspprivacy, 56, 70, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        termsPrivacy.setSpan(
            ForegroundColorSpan(-0xf9854c), 56, 70, Spanned.SPAN_EXCLUSIVE_INCLUSIVE
        )
        tosLink.text = termsPrivacy
        // Without LinkMovementMethod the TextView would not send taps to the ClickableSpans.
        tosLink.movementMethod = LinkMovementMethod.getInstance()
        setUpToolbar()
    }

    override fun onResume() {
        super.onResume()
        // Clears the toolbar's own title on every resume; the heading text is handed to
        // reformToolbarTitle in setUpToolbar, which onCreate runs.
        actionBarToolbar?.setTitle(null)
    }

    private fun setUpToolbar() {
        val container = actionBarToolbar
        // Inflated with a null parent; it is added to the toolbar at the end of this method.
        val navigationIconLayout =
            layoutInflater.inflate(R.layout.toolbar_actionbar, null)
        enableToolbarNavBackButton(true, navigationIconLayout)
        val tvNavLeft = navigationIconLayout.findViewById<View>(R.id.nav_cancel)
        resizeNavigationButton(tvNavLeft)
        reformToolbarTitle(
            getString(R.string.sign_up_with_email),
            navigationIconLayout,
            false
        )
        container?.addView(navigationIconLayout)
    }

    override fun onClick(view: View) {
        if (view.id == R.id.join_back_now_btn) {
            onClickSignUp()
        }
    }

    /**
     * Called by the form fields registered in onCreate whenever their text changes. The button
     * only changes background, so a gray button can still be tapped, and onClickSignUp checks the
     * form again. The banner is hidden only once every field passes.
     */
    override fun onFormTextChanged() {
        if (isFormError) {
            binding!!.joinBackNowBtn.setBackgroundResource(R.drawable.btn_login_lightgray_48x)
        } else {
            binding!!.joinBackNowBtn.setBackgroundResource(R.drawable.btn_login_yellow)
            if (binding!!.joinShowFormError.visibility == View.VISIBLE) {
                binding!!.joinShowFormError.visibility = View.GONE
            }
        }
    }

    /**
     * True when any field fails. First and last name must not be empty. A non-null ZIP must be at
     * least five characters after trimming. The email must be non-empty and pass
     * UIUtil.isEMailValid. A non-null password must be at least six characters after trimming. A
     * null ZIP or password skips its check. The password failure returns at once; the other checks
     * only set blnReturn. These rules must stay in step with updateErrors.
     */
    private val isFormError: Boolean
        get() {
            val firstName: CharSequence? = binding!!.joinBackFirstnameEdit.text
            val lastName: CharSequence? = binding!!.joinBackLastnameEdit.text
            val zipCode: CharSequence? = binding!!.joinBackZipcodeEdit.text
            val email: String? = binding!!.joinBackEmailEdit.text
            val password: CharSequence? = binding!!.joinBackPasswordEdit.text
            var blnReturn = TextUtils.isEmpty(firstName)
            if (TextUtils.isEmpty(lastName)) {
                blnReturn = true
            }
            if (zipCode != null) {
                val zcs = zipCode.toString()
                // trim with it <= ' ' strips spaces and control characters, so "12 " counts as
                // length 2 and fails.
                if (zcs.trim { it <= ' ' }.length < 5 || zcs.contains("[a-zA-Z]+")) {
                    blnReturn = true
                }
            }
            if (TextUtils.isEmpty(email) || !UIUtil.isEMailValid(email)) {
                blnReturn = true
            }
            if (password != null) {
                val pwd = password.toString()
                if (pwd.trim { it <= ' ' }.length < 6) {
                    return true
                }
            }
            return blnReturn
        }

    /**
     * Repeats the isFormError checks but marks every failing field and builds one message instead
     * of stopping early. Example: an empty last name and a bad email append two names and set
     * numErrors to 2. A period is added, and FormUtils.replaceLastCommaWithAnd gets that count.
     */
    fun updateErrors() {
        val baseError = resources.getString(R.string.join_error_base_text)
        val firstName: CharSequence? = binding!!.joinBackFirstnameEdit.text
        val lastName: CharSequence? = binding!!.joinBackLastnameEdit.text
        val zipCode: CharSequence? = binding!!.joinBackZipcodeEdit.text
        val email: String? = binding!!.joinBackEmailEdit.text
        val password: CharSequence? = binding!!.joinBackPasswordEdit.text
        // Shown before the checks run, so the banner appears even if no field is marked.
        binding!!.joinShowFormError.visibility = View.VISIBLE
        var numErrors = 0
        val loggedErrors = StringBuilder()
        if (TextUtils.isEmpty(firstName)) {
            binding!!.joinBackFirstnameEdit.showDefaultError(true)
            FormUtils.appendError(
                loggedErrors,
                FormEditTextType.FIRST_NAME.getName()
            )
            numErrors++
        }
        if (TextUtils.isEmpty(lastName)) {
            binding!!.joinBackLastnameEdit.showDefaultError(true)
            FormUtils.appendError(
                loggedErrors,
                FormEditTextType.LAST_NAME.getName()
            )
            numErrors++
        }
        if (zipCode != null) {
            val zcs = zipCode.toString()
            if (zcs.trim { it <= ' ' }.length < 5 || zcs.contains("[a-zA-Z]+")) {
                binding!!.joinBackZipcodeEdit.showDefaultError(true)
                FormUtils.appendError(
                    loggedErrors,
                    FormEditTextType.ZIP_CODE.getName()
                )
                numErrors++
            }
        }
        if (TextUtils.isEmpty(email) || !UIUtil.isEMailValid(email)) {
            binding!!.joinBackEmailEdit.showDefaultError(true)
            FormUtils.appendError(
                loggedErrors,
                FormEditTextType.EMAIL.getName()
            )
            numErrors++
        }
        if (password != null) {
            val pwd = password.toString()
            if (pwd.trim { it <= ' ' }.length < 6) {
                binding!!.joinBackPasswordEdit.showDefaultError(true)
                FormUtils.appendError(
                    loggedErrors,
                    FormEditTextType.PASSWORD.getName()
                )
                numErrors++
            }
        }
        loggedErrors.apply {
            append(".")
        }
        var errorText = baseError + loggedErrors.toString()
        errorText = FormUtils.replaceLastCommaWithAnd(errorText, numErrors)

        binding!!.joinShowFormError.setText(errorText)
        val scListings = findViewById<View>(R.id.join_scroll_view) as ScrollView
        // Scrolls to the top so the banner above the fields is in view.
        scListings.fullScroll(ScrollView.FOCUS_UP)
    }

    private fun onClickSignUp() {
        // Hides the soft keyboard both through the window mode and directly from the password
        // field, so the error banner or loading dialog is not covered.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        val password = findViewById<View>(R.id.join_back_password_edit)
        AppUtil.hideVirtualKeyboard(this, password)
        if (isFormError) {
            updateErrors()
        } else {
            val firstName = binding!!.joinBackFirstnameEdit.text
            val lastName = binding!!.joinBackLastnameEdit.text
            val email = binding!!.joinBackEmailEdit.text
            val passwordText = binding!!.joinBackPasswordEdit.text
            val zipCode = binding!!.joinBackZipcodeEdit.text
            showLoadingDialog()
            // Argument order is firstName, lastName, email, password, zipCode. runTaskYPSignUp
            // reads them by index (email at 2, password at 3), so both places must change
            // together.
            execBG(RUN_TASK_MAIN, firstName, lastName, email, passwordText, zipCode)
        }
    }

    /**
     * One dispatcher for the codes this class passes to execBG and execUI. Unknown codes do
     * nothing. Any exception, including a failed String cast of args[0] for RUN_TASK_SHOW_ERROR,
     * is printed and swallowed.
     */
    public override fun runTask(what: Int, vararg args: Any?) {
        try {
            when (what) {
                RUN_TASK_MAIN -> {
                    runTaskYPSignUp(*args)
                }
                RUN_TASK_FINISH_ACTIVITY -> {
                    runTaskFinishActivity()
                }
                RUN_TASK_SHOW_ERROR -> {
                    runTaskShowError(args[0] as String)
                }
                else -> {
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun runTaskFinishActivity() {
        finish()
    }

    /**
     * Passes the five values in runTask order plus the literal "true" to UserFromSignUpTask. A
     * non-null user logs the "Email" sign-up analytics event and goes straight on to sign-in. A
     * null user shows a generic failure.
     */
    private fun runTaskYPSignUp(vararg args: Any?) {
        try {
            val task = UserFromSignUpTask(this)
            task.setAllFields(
                this,
                args[0] as String,
                args[1] as String,
                args[2] as String,
                args[3] as String,
                args[4] as String,
                "true"
            )
            val user = task.execute()
            if (user != null) {
                val analyticsInstance = FirebaseAnalyticsHelper.getInstance(this)
                analyticsInstance?.eventSignUp("Email")
                runTaskYPSignIn(args[2] as String, args[3] as String)
            } else {
                hideLoadingDialog()
                execUI(RUN_TASK_SHOW_ERROR, "New user creation failed!")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            hideLoadingDialog()
            // For an HttpTaskResponseException the error body is read as JSON. An "email" array
            // shows its first entry, so {"email":["taken"]} shows "taken". Otherwise a "message"
            // field is shown. Parse failures and every other exception fall back to the generic
            // text.
            var showText: String? = null
            if (e is HttpTaskResponseException) {
                try {
                    val entity = JSONObject(
                        e.error
                    )
                    if (entity.has("email")) {
                        val emailArray = entity.getJSONArray("email")
                        val size = emailArray?.length() ?: 0
                        if (size > 0) {
                            showText = emailArray.get(0) as String
                        }
                    } else if (entity.has("message")) {
                        showText = JSONUtil.optString(entity, "message")
                    }
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            }
            showText = showText ?: "New user creation failed!"
            execUI(RUN_TASK_SHOW_ERROR, showText)
        }
    }

    /**
     * Sent through execUI by every failure path; it reuses the same banner that updateErrors
     * fills.
     */
    private fun runTaskShowError(errorText: String) {
        binding!!.joinShowFormError.visibility = View.VISIBLE
        binding!!.joinShowFormError.text = errorText
        val scListings = findViewById<View>(R.id.join_scroll_view) as ScrollView
        scListings.fullScroll(ScrollView.FOCUS_UP)
    }

    /**
     * On success the user is stored in Data.appSession(), the "event28" click is logged, RESULT_OK
     * is set, and the activity finishes through RUN_TASK_FINISH_ACTIVITY. The loading dialog is
     * hidden only on the failure paths.
     */
    private fun runTaskYPSignIn(email: String?, password: String?) {
        try {
            val task = UserFromEmailAndPasswordTask(this)
            task.setEmailAndPassword(email, password)
            val user = task.execute()
            if (user != null) {
                val appSession = Data.appSession()
                appSession.user = user
                val param = Bundle()
                param.putString("events", "event28")
                Log.admsClick(this, param)
                setResult(RESULT_OK)
                execUI(RUN_TASK_FINISH_ACTIVITY)
            } else {
                hideLoadingDialog()
                execUI(RUN_TASK_SHOW_ERROR, getString(R.string.login_auth_error))
            }
        } catch (e: HttpTaskResponseException) {
            hideLoadingDialog()
            // Status 400 or higher shows the first string of the body's "error" array and logs it
            // as prop64 with "event52". A body without that array falls back to the email/password
            // message. Lower statuses show the network error.
            if ((e as HttpResponseException).statusCode >= 400) {
                try {
                    val entity =
                        JSONObject(e.error).getJSONArray("error")
                    execUI(RUN_TASK_SHOW_ERROR, entity.getString(0))
                    val param = Bundle()
                    param.putString("events", "event52")
                    param.putString("prop64", entity.getString(0))
                    Log.admsClick(this, param)
                } catch (e1: JSONException) {
                    execUI(
                        RUN_TASK_SHOW_ERROR,
                        getString(R.string.login_email_password_error)
                    )
                }
            } else {
                execUI(RUN_TASK_SHOW_ERROR, getString(R.string.login_network_error))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            hideLoadingDialog()
            execUI(RUN_TASK_SHOW_ERROR, getString(R.string.login_network_error))
        }
    }

    /**
     * Command codes sent to runTask through execBG and execUI; the three values must stay
     * distinct.
     */
    companion object {
        private const val RUN_TASK_MAIN = 1
        private const val RUN_TASK_FINISH_ACTIVITY = 0
        private const val RUN_TASK_SHOW_ERROR = 2
    }
}
