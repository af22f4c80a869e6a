/*
 * Runs the join screen: it collects first name, last name, zip code, email and password, checks
 * them locally and, when they pass, creates an account and then signs in with the same email and
 * password; it also offers Facebook and Google sign-in. Button clicks and login callbacks queue
 * numbered tasks with execBG or execUI, and runTask sends each number to its runTask method. A run
 * ends with task 0, which finishes the activity, or task 3, which shows an error banner. The view
 * binding is set in onCreateView and every other method reads it, while successful logins store
 * the user in the shared app session.
 */
package com.pelnonix.android.ypmobile.fragments

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.ScrollView

import com.facebook.AccessToken
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.pelnonix.android.libhelper.facebook.FacebookHelper
import com.pelnonix.android.libhelper.facebook.IFBLoginListener
import com.pelnonix.android.libhelper.firebaseanalytics.FirebaseAnalyticsHelper
import com.pelnonix.android.libhelper.google.GoogleHelper
import com.pelnonix.android.libhelper.google.IGoogleLoginListener
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.util.JSONUtil
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.databinding.ActivityJoinBackBinding
import com.pelnonix.android.ypmobile.enums.FormEditTextType
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException
import com.pelnonix.android.ypmobile.intent.WebViewIntent
import com.pelnonix.android.ypmobile.listeners.FormErrorTextListener
import com.pelnonix.android.ypmobile.listeners.SignInEnableListener
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.task.login.OptInActivityTask
import com.pelnonix.android.ypmobile.task.login.UserFromEmailAndPasswordTask
import com.pelnonix.android.ypmobile.task.login.UserFromFacebookLoginTask
import com.pelnonix.android.ypmobile.task.login.UserFromGoogleLoginTask
import com.pelnonix.android.ypmobile.task.login.UserFromSignUpTask
import com.pelnonix.android.ypmobile.util.FormUtils
import com.pelnonix.android.ypmobile.util.UIUtil

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class JoinFragment : YPFragment(), View.OnClickListener,
    FormErrorTextListener, IFBLoginListener,
    IGoogleLoginListener, SignInEnableListener {
    /**
     * Set in onCreateView; every other method that touches a view needs it to be set first.
     */
    private lateinit var binding: ActivityJoinBackBinding
    /**
     * Stays null until setGoogleHelper is called, and until then the Google button does nothing.
     */
    private var googleHelper: GoogleHelper? = null

    /**
     * Clickable span over the "Terms of Service" words of the agreement sentence; it opens the
     * terms URL resource in a WebViewIntent with the internal-URL flag set.
     */
    private val mCsptos = object : ClickableSpan() {
        override fun onClick(view: View) {
            val url = getString(R.string.terms_url)
            val intent =   WebViewIntent(requireContext())
            intent.setTitle("Terms of Use")
            intent.setUrl(url)
            intent.setUrlInternal(true)
            startActivity(intent)
        }
    }

    /**
     * Clickable span over the "Privacy Policy" words; it opens the policy URL resource the same
     * way as the terms span.
     */
    private var mCspprivacy: ClickableSpan = object : ClickableSpan() {
        override fun onClick(view: View) {
            val url = getString(R.string.policy_url)
            val intent =  WebViewIntent(requireContext())
            intent.setTitle("Privacy Policy")
            intent.setUrl(url)
            intent.setUrlInternal(true)
            startActivity(intent)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ActivityJoinBackBinding.inflate(getLayoutInflater())

        // The revoked-Google notice shows only when the launching intent carries a true
        // "revokedGoogle" extra; if the extra is missing, the false default hides it.
        val isGoogleSignInFailed = requireActivity().getIntent().getBooleanExtra("revokedGoogle", false)
        showRevokedGoogleMsg(isGoogleSignInFailed)
        val v = binding.root
        ViewUtil.addOnClickListeners(v, LogClickListener.get(this));
        // The join button starts disabled and is enabled only by onFormTextChanged once every
        // field passes isFormError.
        binding.joinBackNowBtn.setEnabled(false)
        binding.signInFbBtn.setOnClickListener(this)
        binding.signInFbBtn.setReadPermissions(listOf("email"))
        binding.signInGoogleBtn.setOnClickListener(this)

        // Each form field reports edits to onFormTextChanged through this fragment as its
        // FormErrorTextListener.
        binding.joinBackFirstnameEdit.setFormErrorTextListener(this)
        binding.joinBackLastnameEdit.setFormErrorTextListener(this)
        binding.joinBackZipcodeEdit.setFormErrorTextListener(this)
        binding.joinBackZipcodeEdit.setTextInputType(InputType.TYPE_CLASS_NUMBER)
        binding.joinBackZipcodeEdit.setTextMaxCharacters(5)
        binding.joinBackEmailEdit.setFormErrorTextListener(this)
        binding.joinBackEmailEdit.setTextInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        binding.joinBackPasswordEdit.setFormErrorTextListener(this)
        binding.joinBackPasswordEdit.showHelperText(true)
        // The keyboard's Done action on the password field submits even while the join button is
        // disabled, because onClickSignUp runs its own validation and shows the error list when it
        // fails.
        binding.joinBackPasswordEdit.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onClickSignUp()
                true
            } else {
                false
            }
        }

        // The span offsets below are character positions in the formatted sentence. The prefix is
        // 35 characters, so "Terms of Service" (16) covers 35 to 51, " and " moves to 56, and
        // "Privacy Policy" (14) covers 56 to 70, just before the final period. Changing any of the
        // text shifts these offsets.
        val spannable = SpannableStringBuilder()
        val sum =
            String.format("%s%s and %s.", "By joining YP.com you agree to our ", "Terms of Service", "Privacy Policy")
        spannable.append(sum)
        spannable.setSpan(mCsptos, 35, 51, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        spannable.setSpan(
            ForegroundColorSpan(-0xf9854c),
            35,
            51,
            Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        )
        spannable.setSpan(mCspprivacy, 56, 70, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        spannable.setSpan(
            ForegroundColorSpan(-0xf9854c),
            56,
            70,
            Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        )
        binding.joinBackTos.setText(spannable)
        // Clickable spans respond to taps only when the TextView has a link movement method.
        binding.joinBackTos.setMovementMethod(LinkMovementMethod.getInstance())

        return v
    }

    private fun onClickGooglePlusSignIn() {
        // Copied into a local val so that the null check smart-casts the mutable field.
        val googleHelper = this.googleHelper
        if (googleHelper != null) {
            googleHelper.loginToGoogle(requireActivity())
        }
    }

    private fun onClickFacebookSignIn() {
        // Starting a Facebook login hides any revoked-Google notice left from the launch intent.
        showRevokedGoogleMsg(false)
        val fbHelper = FacebookHelper.getInstance(requireContext())
        // The !! throws if the helper factory returns null. On success the login reports back
        // through onFBLoginSuccess.
        fbHelper!!.loginToFacebook(requireActivity(), this)
    }

    private fun onClickSignUp() {
        // The keyboard is hidden before validation so that the error banner or loading dialog is
        // not covered.
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        AppUtil.hideVirtualKeyboard(requireContext(), binding.joinBackPasswordEdit)
        if (isFormError()) {
            updateErrors()
        } else {
            val firstName = binding.joinBackFirstnameEdit.text
            val lastName = binding.joinBackLastnameEdit.text
            val email = binding.joinBackEmailEdit.text
            val password = binding.joinBackPasswordEdit.text
            val zip = binding.joinBackZipcodeEdit.text
            showLoadingDialog()
            // Task 1 gets the fields in the order first name, last name, email, password, zip.
            // runTaskYPSignUp reads them by those indices and reuses indices 2 and 3 for the
            // follow-up sign-in.
            execBG(1, firstName, lastName, email, password, zip)
        }
    }

    /**
     * Returns true if any field fails. Each check is combined with the non-short-circuit or, so
     * every field is evaluated; updateErrors repeats the same rules field by field to build its
     * message.
     */
    private fun isFormError(): Boolean {
        val firstname: String? = binding.joinBackFirstnameEdit.text
        val lastname: String? = binding.joinBackLastnameEdit.text
        val zipcode: String? = binding.joinBackZipcodeEdit.text
        val email: String? = binding.joinBackEmailEdit.text
        val password: String? = binding.joinBackPasswordEdit.text
        // TextUtils.isEmpty is true for both null and "", so a missing name counts as empty.
        var isInvalid = TextUtils.isEmpty(firstname)
        isInvalid = isInvalid or TextUtils.isEmpty(lastname)
        if (zipcode != null) {
            // trim surrounding whitespace
            var length = zipcode.length - 1
            var i = 0
            var startedTrimming = false
            // Skips leading characters at or below a space by advancing i, then drops trailing
            // ones by lowering length; the kept range is i through length inclusive.
            while (i <= length) {
                val index = if (startedTrimming) length else i
                val k: Boolean = zipcode.get(index) <= ' '
                if (!startedTrimming) {
                    if (!k) {
                        startedTrimming = true
                    } else {
                        i++
                    }
                } else {
                    if (!k) {
                        break
                    }
                     length--
                }
            }
            // Example: " 12345 " stops i at 1 and lowers length from 6 to 5, so subSequence(1, 6)
            // is "12345", which passes the five-character minimum. An all-space or empty zip trims
            // to "" and fails.
            val trimmedZip = zipcode.subSequence(i, length+1).toString()
            isInvalid = isInvalid or (trimmedZip.length < 5)
            isInvalid = isInvalid or zipcode.contains("[a-zA-Z]+")
        }
        // The email fails if it is empty or if UIUtil.isEMailValid rejects it.
        isInvalid = isInvalid or (TextUtils.isEmpty(email) || !UIUtil.isEMailValid(email))
        if (password != null) {
            // trim surrounding whitespace
            var length = password.length - 1
            var i = 0
            var startedTrimming = false
            while (i <= length) {
                val index = if (startedTrimming) length else i
                val k: Boolean = password.get(index) <= ' '
                if (!startedTrimming) {
                    if (!k) {
                        startedTrimming = true
                    } else {
                        i++
                    }
                } else {
                    if (!k) {
                        break
                    }
                     length--
                }
            }
            // The six-character minimum applies to the trimmed password, while onClickSignUp sends
            // the password as typed.
            val trimmedPassword = password.subSequence(i, length+1).toString()
            isInvalid = isInvalid or (trimmedPassword.length < 6)
        }
        return isInvalid
    }

    /**
     * Shows the error banner, marks each failing field with its default error and lists the
     * failing field names after the base text. It uses the same rules as isFormError, so the
     * banner names exactly the fields that made that check fail.
     */
    fun updateErrors() {
        var errorList: String = getResources().getString(R.string.join_error_base_text)
        val firstname: String? = binding.joinBackFirstnameEdit.text
        val lastname: String? = binding.joinBackLastnameEdit.text
        val zipcode: String? = binding.joinBackZipcodeEdit.text
        val email: String? = binding.joinBackEmailEdit.text
        val password: String? = binding.joinBackPasswordEdit.text
        // Counts the listed fields and is passed with the message to
        // FormUtils.replaceLastCommaWithAnd.
        var errorCount = 0
        binding.joinShowFormError.setVisibility(View.VISIBLE)
        var builder = StringBuilder()
        if (TextUtils.isEmpty(firstname)) {
            binding.joinBackFirstnameEdit.showDefaultError(true)
            builder = FormUtils.appendError(builder, FormEditTextType.FIRST_NAME.getName())
            errorCount++
        }
        if (TextUtils.isEmpty(lastname)) {
            binding.joinBackLastnameEdit.showDefaultError(true)
            builder = FormUtils.appendError(builder, FormEditTextType.LAST_NAME.getName())
            errorCount++
        }
        if (zipcode != null) {
            // trim surrounding whitespace
            var length = zipcode.length - 1
            var i = 0
            var startedTrimming = false
            while (i <= length) {
                val index = if (startedTrimming) length else i
                val k: Boolean = zipcode.get(index) <= ' '
                if (!startedTrimming) {
                    if (!k) {
                        startedTrimming = true
                    } else {
                        i++
                    }
                } else {
                    if (!k) {
                        break
                    }
                     length--
                }
            }
            val trimmedZip = zipcode.subSequence(i, length+1).toString()
            if (trimmedZip.length < 5 || zipcode.contains("[a-zA-Z]+")) {
                binding.joinBackZipcodeEdit.showDefaultError(true)
                builder = FormUtils.appendError(builder, FormEditTextType.ZIP_CODE.getName())
                errorCount++
            }
        }
        if (TextUtils.isEmpty(email) || !UIUtil.isEMailValid(email)) {
            binding.joinBackEmailEdit.showDefaultError(true)
            builder = FormUtils.appendError(builder, FormEditTextType.EMAIL.getName())
            errorCount++
        }
        if (password != null) {
            // trim surrounding whitespace
            var length = password.length - 1
            var i = 0
            var startedTrimming = false
            while (i <= length) {
                val index = if (startedTrimming) length else i
                val k: Boolean = password.get(index) <= ' '
                if (!startedTrimming) {
                    if (!k) {
                        startedTrimming = true
                    } else {
                        i++
                    }
                } else {
                    if (!k) {
                        break
                    }
                     length--
                }
            }
            val trimmedPassword = password.subSequence(i, length+1).toString()
            if (trimmedPassword.length < 6) {
                binding.joinBackPasswordEdit.showDefaultError(true)
                builder = FormUtils.appendError(builder, FormEditTextType.PASSWORD.getName())
                errorCount++
            }
        }
        // A period closes the list before the last comma is handled.
        errorList += builder.append(".").toString()
        errorList = FormUtils.replaceLastCommaWithAnd(errorList, errorCount)
        binding.joinShowFormError.setText(errorList)
        // Scrolls to the top so that the banner above the form is in view.
        binding.joinScrollView.fullScroll(ScrollView.FOCUS_UP)
    }

    /**
     * Must be called before the Google button can start a login.
     */
    fun setGoogleHelper(googleHelper: GoogleHelper?) {
        this.googleHelper = googleHelper
    }

    override fun onClick(view: View) {
        if (view.getId() == R.id.join_back_now_btn) {
            onClickSignUp()
        } else if (view.getId() == R.id.sign_in_fb_btn) {
            onClickFacebookSignIn()
        } else if (view.getId() == R.id.sign_in_google_btn) {
            onClickGooglePlusSignIn()
        }
    }

    /**
     * Called on each field edit. The join button is enabled only while the whole form is valid,
     * and a banner left by an earlier failed submit is hidden as soon as the form becomes valid.
     */
    override fun onFormTextChanged() {
        val isError: Boolean = isFormError()
        if (isError) {
            binding.joinBackNowBtn.setEnabled(false)
        } else {
            binding.joinBackNowBtn.setEnabled(true)
            if (binding.joinShowFormError.getVisibility() == View.VISIBLE) {
                binding.joinShowFormError.setVisibility(View.GONE)
            }
        }
    }

    /**
     * Dispatcher for the task ids this class passes to execBG and execUI. 0 finishes the activity,
     * 1 signs up, 2 signs in with email and password, 3 shows an error string, 4 and 5 log in with
     * a Facebook token or a Google account, and 6 runs the opt-in step. Any exception, including a
     * failed cast of the data arguments, is only printed.
     */
    override fun runTask(taskId: Int, vararg data: Any?) {
        try {
            when (taskId) {
                0 -> runTaskFinishActivity()
                1 -> runTaskYPSignUp(*data)
                2 -> runTaskYPSignIn(
                    data[0] as String,
                    data[1] as String
                )
                3 -> runTaskShowError(data[0] as String)
                4 -> runTaskFacebookLogin(*data)
                5 -> runTaskGoogleLogin(*data)
                6 -> runTaskShowOptIn()
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    private fun runTaskFinishActivity() {
        requireActivity().finish()
    }

    /**
     * Runs after a social login. If the session user is a first-time login or has no zip, the
     * opt-in task's result decides; otherwise the user itself does. A non-null result sets
     * RESULT_OK and finishes through task 0. A null session user therefore leaves the screen open
     * without a message.
     */
    private fun runTaskShowOptIn() {
        try {
            val user = Data.appSession().user
            val result = if (user != null && (user.profile.firstTimeLogin ||
                        TextUtils.isEmpty(user.profile.zip)) ) {
                OptInActivityTask(requireContext()).execute()
            } else {
                user
            }
            if (result != null) {
                requireActivity().setResult(Activity.RESULT_OK)
                execUI(0)
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
            execUI(3, getString(R.string.login_network_error))
        }
    }

    /**
     * Reuses the form error banner for server and network messages and scrolls up so that it is in
     * view.
     */
    private fun runTaskShowError(errorString: String) {
        binding.joinShowFormError.setVisibility(View.VISIBLE)
        binding.joinShowFormError.setText(errorString)
        binding.joinScrollView.fullScroll(ScrollView.FOCUS_UP)
    }

    /**
     * Creates the account from the task 1 fields. On success it logs an email sign-up event and
     * chains to task 2 with the email and password, so the loading dialog stays up through the
     * sign-in; every failure path hides the dialog first.
     */
    private fun runTaskYPSignUp(vararg data: Any?) {
        val errorString = "New user creation failed!"
        try {
            val task = UserFromSignUpTask(requireContext())
            task.setAllFields(
                requireContext(), data[0] as String,
                data[1] as String, data[2] as String, data[3] as String,
                data[4] as String, "true"
            )
            val user = task.execute()
            if (user != null) {
                FirebaseAnalyticsHelper.getInstance(requireContext())?.eventSignUp("Email")
                execBG(2, data[2] as String, data[3] as String)
            } else {
                hideLoadingDialog()
                execUI(3, errorString)
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
            hideLoadingDialog()
            // Takes a server message from an HTTP error body when one can be read. Example:
            // {"email":["already used"]} gives "already used", and {"message":"x"} gives "x". A
            // body that is not JSON, an empty email array or any other shape falls back to the
            // fixed failure text.
            var newErrorString: String? = null
            if (exception is HttpTaskResponseException) {
                val response: HttpTaskResponseException?
                response = exception
                try {
                    val resp = JSONObject(response.error)
                    if (resp.has("email")) {
                        val errorArray: JSONArray? = resp.getJSONArray("email")
                        if (errorArray != null && errorArray.length() > 0) {
                            newErrorString = errorArray.get(0) as String
                        } else {
                            newErrorString = null
                        }
                    } else if (resp.has("message")) {
                        newErrorString = JSONUtil.optString(resp, "message")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    newErrorString = null
                }
            }
            execUI(3, newErrorString?:errorString)
        }
    }

    /**
     * Signs in with email and password. A returned user is stored in the session, a click event is
     * logged, and the activity finishes with RESULT_OK through task 0. A null user shows the auth
     * error.
     */
    private fun runTaskYPSignIn(userName: String, password: String) {
        try {
            val task: UserFromEmailAndPasswordTask = UserFromEmailAndPasswordTask(requireContext())
            task.setEmailAndPassword(userName, password)
            val user = task.execute()
            if (user != null) {
                Data.appSession().user = user
                //Notifying extra data and event info
                val extras = Bundle()
                extras.putString("events", "event28")
                Log.admsClick(requireContext(), extras)
                requireActivity().setResult(Activity.RESULT_OK)
                execUI(0)
            } else {
                hideLoadingDialog()
                execUI(3, getString(R.string.login_auth_error))
            }
        }catch (hex: HttpTaskResponseException){
            hideLoadingDialog()
            // Status 400 or higher is expected to carry an "error" array whose first string is
            // both shown and logged. A body without that array falls to the email/password
            // message, and a lower status is treated as a network error.
            if (hex.statusCode >= 400) {
                try {
                    val error = hex.error
                    val jsonObject = JSONObject(error)
                    val jsonArray = jsonObject.getJSONArray("error")
                    execUI(3, jsonArray.getString(0))
                    val extras = Bundle()
                    extras.putString("events", "event52")
                    extras.putString("prop64", jsonArray.getString(0))
                    Log.admsClick(requireContext(), extras)
                } catch (e: JSONException) {
                    execUI(3, getString(R.string.login_email_password_error))
                }
            } else {
                //Notifying network error
                execUI(3, getString(R.string.login_network_error))
            }
        }catch (err: Exception) {
            err.printStackTrace()
            hideLoadingDialog()
            execUI(3, getString(R.string.login_network_error))
        }
    }

    private fun runTaskGoogleLogin(vararg data: Any?) {
        // The cast happens outside the try, so a wrong argument type reaches runTask's catch
        // without hiding the loading dialog.
        val account = data[0] as GoogleSignInAccount
        try {
            showLoadingDialog()
            // The account email is required for the token request; if it is null, the !! throws
            // and the catch shows the Google error dialog.
            val accessToken: String = GoogleAuthUtil.getToken(
                requireContext(),
                account.email!!, "oauth2:https://www.googleapis.com/auth/plus.me email"
            )
            val task = UserFromGoogleLoginTask(requireContext(), false)
            task.setGoogleAccessToken(accessToken)
            task.setGoogleAccountName(account.email)
            val user = task.execute()
            hideLoadingDialog()
            if (user != null) {
                // The session is updated only when the task returns a different object from the
                // current session user. First-time users and users without a zip are stored with
                // setUserWithoutSessionChange, and all others by plain assignment.
                if (user !== Data.appSession().user) {
                    if (user.profile.firstTimeLogin ||
                        TextUtils.isEmpty(user.profile.zip)) {
                        Data.appSession().setUserWithoutSessionChange(user)
                    } else {
                        Data.appSession().user = user
                    }
                }
                // The first-time flag decides whether the analytics event is a sign-up or a
                // sign-in.
                if (user.profile.firstTimeLogin) {
                    FirebaseAnalyticsHelper.getInstance(requireContext())?.eventSignUp("Google")
                } else {
                    FirebaseAnalyticsHelper.getInstance(requireContext())?.eventSignIn("Google")
                }
                // Both social logins continue to task 6, which may show the opt-in before the
                // activity finishes.
                execBG(6)//show opt-in
            } else {
                showMessageDialog(getString(R.string.login_google_error))
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
            hideLoadingDialog()
            showMessageDialog(getString(R.string.login_google_error))
        }
    }

    /**
     * Follows the same session, analytics and opt-in path as runTaskGoogleLogin, but starts from a
     * Facebook access token, and a failure shows the Facebook error dialog.
     */
    private fun runTaskFacebookLogin(vararg data: Any?) {
        val token = data[0] as AccessToken
        try {
            showLoadingDialog()
            val task = UserFromFacebookLoginTask(requireContext(), true, false)
            task.setFBAccessToken(token)
            val user = task.execute()
            hideLoadingDialog()
            if (user != null) {
                if (user !== Data.appSession().user) {
                    if (user.profile.firstTimeLogin || TextUtils.isEmpty(user.profile.zip)) {
                        Data.appSession().setUserWithoutSessionChange(user)
                    } else {
                        Data.appSession().user = user
                    }
                }

                if (user.profile.firstTimeLogin) {
                    FirebaseAnalyticsHelper.getInstance(requireContext())?.eventSignUp("Facebook")
                } else {
                    FirebaseAnalyticsHelper.getInstance(requireContext())?.eventSignIn("Facebook")
                }
                execBG(6)//show opt-in
            } else {
                showMessageDialog(getString(R.string.login_fb_error))
            }
        } catch (exception: java.lang.Exception) {
            exception.printStackTrace()
            hideLoadingDialog()
            showMessageDialog(getString(R.string.login_fb_error))
        }
    }

    /**
     * The Facebook login callback passes its token to task 4 on the background path.
     */
    override fun onFBLoginSuccess(token: AccessToken) {
        execBG(4, token)
    }

    override fun onFBLoginError(errorString: String) {
    }

    /**
     * The Google login callback passes the signed-in account to task 5 on the background path.
     */
    override fun onGoogleLoginSuccess(account: GoogleSignInAccount) {
        execBG(5, account)
    }

    override fun onGoogleLoginError(errorString: String) {
        TODO("Not yet implemented")
    }

    /**
     * Shows or hides the revoked-Google title and body together, and keeps the soft keyboard
     * hidden.
     */
    private fun showRevokedGoogleMsg(show: Boolean) {
        binding.signInGoogleUserRevokedTitle.setVisibility(if (show) View.VISIBLE else View.GONE)
        binding.signInGoogleUserRevokedBody.setVisibility(if (show) View.VISIBLE else View.GONE)
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    override fun onSignInEnabled(errorTitle: Boolean, errorBody: Boolean) {
        TODO("Not yet implemented")
    }

    companion object
}
