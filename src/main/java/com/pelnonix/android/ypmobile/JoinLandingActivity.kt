/*
 * Shows a prompt to join or sign in, offering email sign-up, email sign-in, Facebook login and
 * Google login. Each button starts a numbered task through execBG, and runTask sends that id to
 * the matching runTask* method; task 0 finishes the activity. A social login first completes in
 * the helper's callback, then a login task turns the token into a user, stores it in the app
 * session and starts the opt-in task. The "promoId" extra decides which prompt and masthead title
 * are shown and which suffix the click logs carry, and backing out asks for confirmation first.
 */
package com.pelnonix.android.ypmobile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.facebook.AccessToken
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.pelnonix.android.libhelper.facebook.FacebookHelper
import com.pelnonix.android.libhelper.facebook.IFBLoginListener
import com.pelnonix.android.libhelper.firebaseanalytics.FirebaseAnalyticsHelper
import com.pelnonix.android.libhelper.google.IGoogleLoginListener
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.databinding.ActivityJoinLandingBinding
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.log.SignInSignUpLogging
import com.pelnonix.android.ypmobile.task.login.JoinActivityTask
import com.pelnonix.android.ypmobile.task.login.OptInActivityTask
import com.pelnonix.android.ypmobile.task.login.SignInActivityTask
import com.pelnonix.android.ypmobile.task.login.UserFromFacebookLoginTask
import com.pelnonix.android.ypmobile.task.login.UserFromGoogleLoginTask
import com.pelnonix.android.ypmobile.util.UIUtil

class JoinLandingActivity : YPContainerActivity(), View.OnClickListener, IFBLoginListener, IGoogleLoginListener {

    /**
     * Task ids used with execBG and runTask; 0 is not listed here because runTask treats it as
     * "finish", and any other unknown id goes to the superclass.
     */
    companion object {
        private const val TASK_YP_SIGN_UP: Int = 1
        private const val TASK_FACEBOOK_LOGIN: Int = 2
        private const val TASK_YP_SIGN_IN: Int = 3
        private const val TASK_GOOGLE_LOGIN: Int = 4
        private const val TASK_SHOW_OPT_IN: Int = 5
    }

    private lateinit var binding: ActivityJoinLandingBinding

    /**
     * Copy of the "promoId" extra; it also picks the message of the skip dialog.
     */
    private var mLaunchfrom: Int = 0
    private var mMastHeadTitle: Int = 0
    /**
     * Suffix for the click logs; it stays "" when promoId is 0 or unknown.
     */
    private var mLaunchfromforlogging: String = ""

    private val onBackClickListener = View.OnClickListener { onSoftBackPressed() }

    /**
     * Hides all three prompts and then shows at most one. A value other than 0, 1 or 2 leaves all
     * three hidden and the title set in onCreate unchanged. Example: launchfrom 1 shows the photo
     * prompt and sets the suffix "_photo", so prop8 becomes "sign_up_photo".
     */
    private fun decideLayoutVisibility(launchfrom: Int) {
        binding.apply {
            joinYpLandingText.visibility = View.GONE
            joinLandingAddPhoto.visibility = View.GONE
            joinLandingAddReview.visibility = View.GONE
        }

        when (launchfrom) {
            2 -> {
                mMastHeadTitle = R.string.publish_review
                binding.joinLandingAddReview.visibility = View.VISIBLE
                mLaunchfromforlogging = "_review"
                SignInSignUpLogging.pageName = mLaunchfromforlogging
            }
            1 -> {
                mMastHeadTitle = R.string.publish_photo
                binding.joinLandingAddPhoto.visibility = View.VISIBLE
                mLaunchfromforlogging = "_photo"
                SignInSignUpLogging.pageName = mLaunchfromforlogging
            }
            0 -> {
                mMastHeadTitle = R.string.join_yp
                binding.joinYpLandingText.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The four log methods send the same bundle shape and differ only in the link code (526, 164,
     * 165, 1500).
     */
    private fun logClickGoogleSignUp() {
        Log.admsClick(this, Bundle().apply {
            putString("prop6", "526")
            putString("eVar6", "526")
            putString("prop8", "sign_up$mLaunchfromforlogging")
            putString("eVar8", "sign_up$mLaunchfromforlogging")
        })

        Log.ypcstClick(this, Bundle().apply {
            putString("linkType", "526")
        })
    }

    private fun logClickSignIn() {
        Log.admsClick(this, Bundle().apply {
            putString("prop6", "164")
            putString("eVar6", "164")
            putString("prop8", "sign_up$mLaunchfromforlogging")
            putString("eVar8", "sign_up$mLaunchfromforlogging")
        })

        Log.ypcstClick(this, Bundle().apply {
            putString("linkType", "164")
        })
    }

    private fun logClickSignUp() {
        Log.admsClick(this, Bundle().apply {
            putString("prop6", "165")
            putString("eVar6", "165")
            putString("prop8", "sign_up$mLaunchfromforlogging")
            putString("eVar8", "sign_up$mLaunchfromforlogging")
        })

        Log.ypcstClick(this, Bundle().apply {
            putString("linkType", "165")
        })
    }

    private fun logClickfacebookSignUp() {
        Log.admsClick(this, Bundle().apply {
            putString("prop6", "1500")
            putString("eVar6", "1500")
            putString("prop8", "sign_up$mLaunchfromforlogging")
            putString("eVar8", "sign_up$mLaunchfromforlogging")
        })

        Log.ypcstClick(this, Bundle().apply {
            putString("linkType", "1500")
        })
    }

    private fun onClickFacebookSignUp() {
        // The !! throws if no helper instance is returned. The activity is passed as the
        // IFBLoginListener, so success comes back through onFBLoginSuccess.
        FacebookHelper.getInstance(this)!!.apply {
            loginToFacebook(this@JoinLandingActivity, this@JoinLandingActivity)
        }
    }

    private fun onClickGoogleSignUp() {
        // When googleHelper is null the click does nothing. Otherwise the result arrives through
        // onActivityResult and then onGoogleLoginSuccess.
        googleHelper?.apply{
            loginToGoogle(this@JoinLandingActivity)
        }
    }

    private fun onClickSignIn() {
        execBG(TASK_YP_SIGN_IN)
    }

    private fun onClickSignUp() {
        execBG(TASK_YP_SIGN_UP)
    }

    private fun runTaskYPSignIn() {
        try {
            // A non-null result from the task counts as a successful sign-in; null leaves the
            // screen open with no result set.
            if (SignInActivityTask(this).execute() != null) {
                setResult(Activity.RESULT_OK)
                // task 0 finishes the activity
                execUI(0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun runTaskFacebookLogin(vararg params: Any?) {
        // This cast is outside the try below, so a null or wrong token throws to runTask, which
        // catches it.
        val fbToken = params[0] as AccessToken

        try {
            showLoadingDialog()

            UserFromFacebookLoginTask(this@JoinLandingActivity, true, false).apply {
                setFBAccessToken(fbToken)
            }.execute()?.apply {
                hideLoadingDialog()
                // Skips the session update when the task returned the very object already held by
                // the session.
                if (this !== Data.appSession().user) {
                    // New users, or users with no zip, are stored with setUserWithoutSessionChange
                    // rather than assigned. Those same two conditions later make runTaskShowOptIn
                    // show the opt-in step.
                    if (true == profile.firstTimeLogin
                            || true == TextUtils.isEmpty(profile.zip)) {
                        Data.appSession().setUserWithoutSessionChange(this)
                    } else {
                        Data.appSession().user = this
                    }
                }

                if (profile.firstTimeLogin) {
                    FirebaseAnalyticsHelper.getInstance(this@JoinLandingActivity)?.eventSignUp("Facebook")
                } else {
                    FirebaseAnalyticsHelper.getInstance(this@JoinLandingActivity)?.eventSignIn("Facebook")
                }
                // The return skips the error handling below, so the error dialog only shows when
                // the task returned null.
                execBG(TASK_SHOW_OPT_IN)
                return
            }

            hideLoadingDialog()
            showMessageDialog(getString(R.string.login_fb_error))
        } catch (e: Exception) {
            hideLoadingDialog()
            e.printStackTrace()
            showMessageDialog(getString(R.string.login_fb_error))
        }
    }

    private fun runTaskGoogleLogin(vararg params: Any?) {
        val signInResult = params[0] as GoogleSignInAccount

        try {
            showLoadingDialog()
            val accountName = signInResult.email
            // GoogleAuthUtil.getToken blocks and may not be called on the main thread. An email of
            // null fails the !! and ends up in the catch.
            val token = GoogleAuthUtil.getToken(this,
                    accountName!!, "oauth2:https://www.googleapis.com/auth/plus.me email")

            UserFromGoogleLoginTask(this@JoinLandingActivity, false).apply {
                setGoogleAccessToken(token)
                setGoogleAccountName(signInResult.email)
            }.execute()?.apply {
                hideLoadingDialog()
                if (this !== Data.appSession().user) {
                    if (true == profile.firstTimeLogin || true == TextUtils.isEmpty(profile.zip)) {
                        Data.appSession().setUserWithoutSessionChange(this)
                    } else {
                        Data.appSession().user = this
                    }
                }
                if (profile.firstTimeLogin) {
                    FirebaseAnalyticsHelper.getInstance(this@JoinLandingActivity)?.eventSignUp("Google")
                } else {
                    FirebaseAnalyticsHelper.getInstance(this@JoinLandingActivity)?.eventSignIn("Google")
                }
                execBG(TASK_SHOW_OPT_IN)
                return
            }

            // A null user only hides the loading dialog; unlike the Facebook path, no message is
            // shown.
            hideLoadingDialog()
        } catch (e: Exception) {
            hideLoadingDialog()
            e.printStackTrace()
        }
    }

    private fun runTaskYPSignUp() {
        try {
            if (JoinActivityTask(this).execute() != null) {
                // The email sign-up is logged as a sign-up event only after the task returns a
                // user.
                FirebaseAnalyticsHelper.getInstance(this@JoinLandingActivity)?.eventSignUp("Email")
                setResult(Activity.RESULT_OK)
                execUI(0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun runTaskShowOptIn() {
        try {
            var user = Data.appSession().user

            // Opt-in runs only for a first login or an empty or null zip. Example: firstTimeLogin
            // false and zip "" still runs it. A returning user with a zip skips it and finishes
            // straight away.
            if (user != null && (true == user.profile.firstTimeLogin || true == user.profile.zip.isNullOrEmpty())) {
                user = OptInActivityTask(this@JoinLandingActivity).execute()

                // If the opt-in task returns null, user stays null, so the block below neither
                // sets a result nor finishes.
                if (user != null) {
                    user.update()
                }
            }

            if (user != null) {
                setResult(Activity.RESULT_OK)
                execUI(0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only promoId 1 or 2 gets a message; other values show the title alone.
     */
    private fun showDialog() {
        val builder = AlertDialog.Builder(this)

        builder.apply {
            setTitle("Are you sure?")

            when (mLaunchfrom) {
                2 -> {
                    setMessage("Your review won't be published until you create a YP account.")
                }
                1 -> {
                    setMessage("Your photo won't be published until you create a YP account.")
                }
            }

            setCancelable(true)
            setPositiveButton("Go back") { dialog, _ ->
                dialog.cancel()
            }
            // Skipping finishes without calling setResult, so the caller gets whatever result was
            // set before, if any.
            setNegativeButton("Yes, Skip") { dialog, _ ->
                dialog.cancel()
                finish()
            }
        }
        val alert11 = builder.create()
        alert11.show()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 9001 goes to the Google helper. Every other code goes to the Facebook
        // callback manager, which must see the result for the Facebook login callback to fire.
        if (requestCode == 9001) {
            googleHelper?.handleSignInResult(data, this)
        } else {
            FacebookHelper.getInstance(this)!!.callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The hardware back button shows the confirmation dialog instead of closing the screen, the
     * same as onSoftBackPressed.
     */
    override fun onBackPressed() {
        showDialog()
    }

    /**
     * Each branch starts the action before logging it. The toolbar item reaches the same
     * confirmation dialog through onBackPressed.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.join_landing_sign_in_tv -> {
                onClickSignIn()
                logClickSignIn()
            }
            R.id.join_landing_sign_up_btn -> {
                onClickSignUp()
                logClickSignUp()
            }
            R.id.joinLandingFbBtn -> {
                onClickFacebookSignUp()
                logClickfacebookSignUp()
            }
            R.id.join_landing_google_btn -> {
                onClickGoogleSignUp()
                logClickGoogleSignUp()
            }
            R.id.toolbar_left_menu_item -> {
                onBackPressed()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityJoinLandingBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        ViewUtil.addOnClickListeners(
                window.decorView,
                LogClickListener.get(this))

        // The default title is set before decideLayoutVisibility so that an unknown promoId still
        // gets a title.
        mMastHeadTitle = R.string.join_yp
        // A missing extra gives 0, which shows the plain join prompt.
        mLaunchfrom = intent.getIntExtra("promoId", 0)

        decideLayoutVisibility(mLaunchfrom)

        binding.joinLandingFbBtn.visibility = View.VISIBLE
        binding.joinLandingGoogleBtn.visibility = View.VISIBLE

        // The Google button is hidden again when Google sign-in is not supported, so only Facebook
        // is offered.
        if (!UIUtil.isGoogleSignInSupported(this@JoinLandingActivity)) {
            binding.joinLandingGoogleBtn.visibility = View.GONE
        }
    }

    // Facebook Login Callback
    override fun onFBLoginError(msg: String?) {}

    // Facebook Login Callback
    override fun onFBLoginSuccess(accessToken: AccessToken?) {
        // A null token is passed on as is and fails the cast in runTaskFacebookLogin.
        execBG(TASK_FACEBOOK_LOGIN, accessToken)
    }

    // Google Login Callback
    override fun onGoogleLoginError(msg: String?) {
    }

    // Google Login Callback
    override fun onGoogleLoginSuccess(signInResult: GoogleSignInAccount?) {
        execBG(TASK_GOOGLE_LOGIN, signInResult)
    }

    override fun onResume() {
        super.onResume()
        // The toolbar is configured on every resume using the title chosen in onCreate.
        enableToolbarBackArrowButton(mMastHeadTitle, onBackClickListener)
        actionBarToolbar?.setTag(R.id.toolbar_log_screen_enum, ToolbarLogScreen.JOIN_YP_LOGGING)
    }

    override fun onSoftBackPressed() {
        showDialog()
    }

    /**
     * Catches every exception from the task methods, so a failed task only prints a stack trace
     * and leaves the activity open.
     */
    override fun runTask(task: Int, vararg args: Any?) {
        try {
            when (task) {
                0 -> {
                    finish()
                }
                TASK_YP_SIGN_UP -> {
                    runTaskYPSignUp()
                }
                TASK_YP_SIGN_IN -> {
                    runTaskYPSignIn()
                }
                TASK_FACEBOOK_LOGIN -> {
                    runTaskFacebookLogin(*args)
                }
                TASK_GOOGLE_LOGIN -> {
                    runTaskGoogleLogin(*args)
                }
                TASK_SHOW_OPT_IN -> {
                    runTaskShowOptIn()
                }
                else -> {
                    super.runTask(task, *args)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
