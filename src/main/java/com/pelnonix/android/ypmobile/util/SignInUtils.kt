/*
 * Runs the sign-in landing screen of an Activity, routing button clicks to Facebook, Google,
 * in-app sign-in, sign-up or skip. Each path logs a click, and slow work is queued through execBG
 * with a task id that runTask dispatches to a runTask* method. Successful logins store the user in
 * the app session and end through TASK_SHOWOPTIN and TASK_FINISH. Failures or cancelled flows
 * restore the content view, which was dimmed while a flow ran. mLaunchedFrom, set through
 * setLaunchedFrom, changes both the analytics label and whether TASK_FINISH closes the Activity.
 */
package com.pelnonix.android.ypmobile.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import androidx.fragment.app.FragmentManager

import com.facebook.AccessToken
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.pelnonix.android.libhelper.facebook.FacebookHelper
import com.pelnonix.android.libhelper.facebook.IFBLoginListener
import com.pelnonix.android.libhelper.firebaseanalytics.FirebaseAnalyticsHelper
import com.pelnonix.android.libhelper.google.GoogleHelper
import com.pelnonix.android.libhelper.google.IGoogleLoginListener
import com.pelnonix.android.task.ActivityResultTask
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPActivity
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.User
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.task.OOBESignUpLandingTask
import com.pelnonix.android.ypmobile.task.login.JoinActivityTask
import com.pelnonix.android.ypmobile.task.login.OptInActivityTask
import com.pelnonix.android.ypmobile.task.login.SignInActivityTask
import com.pelnonix.android.ypmobile.task.login.UserFromFacebookLoginTask
import com.pelnonix.android.ypmobile.task.login.UserFromGoogleLoginTask

/**
 * mContext must be an Activity, and a YPActivity for the Google paths, because both are cast
 * without checks.
 */
class SignInUtils(private val mContext: Context, fragmentManager: FragmentManager?) : TasksUtils() {

    private val parentActivity: Activity = mContext as Activity
    /**
     * A value of 1 marks the launch as "sign_up"; any other value is treated as the first-run
     * (oobe) entry.
     */
    private var mLaunchedFrom: Int = 0

    /**
     * Passed straight to FacebookHelper.loginToFacebook; on success it queues TASK_FACEBOOKLOGIN
     * with the token as objs[0].
     */
    private var mfbLoginListener: IFBLoginListener =
        object :
            IFBLoginListener {
            override fun onFBLoginError(error: String?) {
            }

            override fun onFBLoginSuccess(accessToken: AccessToken?) {
                execBG(TASK_FACEBOOKLOGIN, accessToken)
            }
        }

    /**
     * Only handed over in handleGoogleSignInResult; on success it queues TASK_GOOGLELOGIN with the
     * account as objs[0].
     */
    private var mGoogleLoginListener: IGoogleLoginListener =
        object :
            IGoogleLoginListener {
            override fun onGoogleLoginError(error: String?) {
            }

            override fun onGoogleLoginSuccess(acct: GoogleSignInAccount?) {
                execBG(TASK_GOOGLELOGIN, acct)
            }
        }

    @JvmField
    val mViewOnClickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.joinLandingFbBtn -> onClickFacebookSignIn()
            R.id.join_sign_in_landing_skip -> onClickSkip()
            R.id.join_landing_google_btn -> onClickGoogleSignIn()
            R.id.join_landing_sign_in_tv -> onClickSignIn()
            R.id.join_landing_sign_up_btn -> onClickSignUp()
        }
    }

    init {
        setFragmentManager(fragmentManager)
    }

    /**
     * Sends the same code to both trackers as prop6/eVar6 and linkType. prop8/eVar8 become
     * "sign_up" only when mLaunchedFrom is 1.
     */
    private fun logClickGoogleSignUp() {
        val paramsADMS = Bundle()
        val paramsYPCST = Bundle()
        paramsADMS.putString("prop6", "526")
        paramsADMS.putString("eVar6", "526")
        val launchedFrom = if (mLaunchedFrom == 1) "sign_up" else "oobe_sign_in"
        paramsADMS.putString("prop8", launchedFrom)
        paramsADMS.putString("eVar8", launchedFrom)
        Log.admsClick(mContext, paramsADMS)
        paramsYPCST.putString("linkType", "526")
        Log.ypcstClick(mContext, paramsYPCST)
    }

    /**
     * Unlike the Google and Facebook variants, this one and the next two always report
     * "oobe_sign_in" regardless of mLaunchedFrom.
     */
    private fun logClickSignIn() {
        val paramsADMS = Bundle()
        val paramsYPCST = Bundle()
        paramsADMS.putString("prop6", "164")
        paramsADMS.putString("eVar6", "164")
        paramsADMS.putString("prop8", "oobe_sign_in")
        paramsADMS.putString("eVar8", "oobe_sign_in")
        Log.admsClick(mContext, paramsADMS)
        paramsYPCST.putString("linkType", "164")
        Log.ypcstClick(mContext, paramsYPCST)
    }

    private fun logClickSignUp() {
        val paramsADMS = Bundle()
        val paramsYPCST = Bundle()
        paramsADMS.putString("prop6", "165")
        paramsADMS.putString("eVar6", "165")
        paramsADMS.putString("prop8", "oobe_sign_in")
        paramsADMS.putString("eVar8", "oobe_sign_in")
        Log.admsClick(mContext, paramsADMS)
        paramsYPCST.putString("linkType", "165")
        Log.ypcstClick(mContext, paramsYPCST)
    }

    private fun logClickSkip() {
        val paramsADMS = Bundle()
        val paramsYPCST = Bundle()
        paramsADMS.putString("prop6", "464")
        paramsADMS.putString("eVar6", "464")
        paramsADMS.putString("prop8", "oobe_sign_in")
        paramsADMS.putString("eVar8", "oobe_sign_in")
        Log.admsClick(mContext, paramsADMS)
        paramsYPCST.putString("linkType", "464")
        Log.ypcstClick(mContext, paramsYPCST)
    }

    private fun logClickfacebookSignUp() {
        val paramsADMS = Bundle()
        val paramsYPCST = Bundle()
        paramsADMS.putString("prop6", "1500")
        paramsADMS.putString("eVar6", "1500")
        val launchedFrom = if (mLaunchedFrom == 1) "sign_up" else "oobe_sign_in"
        paramsADMS.putString("prop8", launchedFrom)
        paramsADMS.putString("eVar8", launchedFrom)
        Log.admsClick(mContext, paramsADMS)
        paramsYPCST.putString("linkType", "1500")
        Log.ypcstClick(mContext, paramsYPCST)
    }

    private fun onClickFacebookSignIn() {
        val fbHelper: FacebookHelper
        // The `!!` throws if the helper returns null, before any login or logging happens.
        fbHelper = FacebookHelper.getInstance(mContext)!!
        fbHelper.loginToFacebook(mContext as Activity, mfbLoginListener)
        logClickfacebookSignUp()
    }

    private fun onClickGoogleSignIn() {
        val googleHelper: GoogleHelper?
        googleHelper = (mContext as YPActivity).googleHelper
        // No listener is passed here. The account only reaches mGoogleLoginListener when the host
        // calls handleGoogleSignInResult; a null googleHelper makes this click do nothing except
        // log.
        googleHelper?.loginToGoogle(parentActivity)
        logClickGoogleSignUp()
    }

    private fun runTaskFacebookLogin(vararg objs: Any?) {
        // objs[0] must be a non-null AccessToken. The cast sits outside the try, so a bad argument
        // is caught only by runTask's handler, with no error dialog.
        val accessToken = objs[0] as AccessToken
        try {
            showLoadingDialog()
            val facebookLogin = UserFromFacebookLoginTask(mContext, true, true)
            facebookLogin.setFBAccessToken(accessToken)
            val user = facebookLogin.execute()
            hideLoadingDialog()
            if (user != null) {
                // Identity check: if the session already holds this same instance, it is not
                // stored again.
                if (user !== Data.appSession().user) {
                    // Users still needing onboarding (first login or blank zip) are stored without
                    // a session change. runTaskShowOptIn uses the same test to decide whether to
                    // show the opt-in screen.
                    if (user.profile.firstTimeLogin || TextUtils.isEmpty(user.profile.zip)) {
                        Data.appSession().setUserWithoutSessionChange(user)
                    } else {
                        Data.appSession().user = user
                    }
                }
                if (user.profile.firstTimeLogin) {
                    val firebaseAnalytics = FirebaseAnalyticsHelper.getInstance(mContext)
                    firebaseAnalytics?.eventSignUp("Facebook")
                } else {
                    val firebaseAnalytics = FirebaseAnalyticsHelper.getInstance(mContext)
                    firebaseAnalytics?.eventSignIn("Facebook")
                }
                // Success hands off to the opt-in step instead of finishing directly; returning
                // here skips the error dialog below.
                execBG(TASK_SHOWOPTIN)
                return
            }
            // Reached when the task returns null: the dimmed view is restored and an error is
            // shown.
            execUI(TASK_SHOWCONTENTVIEW)
            showMessageDialog(mContext.getString(R.string.login_fb_error))
        } catch (e: Exception) {
            e.printStackTrace()
            hideLoadingDialog()
            execUI(TASK_SHOWCONTENTVIEW)
            showMessageDialog(mContext.getString(R.string.login_fb_error))
        }
    }

    private fun runTaskFinish() {
        // With mLaunchedFrom == 1 the Activity stays open and is only undimmed, even though
        // callers have already set RESULT_OK.
        if (mLaunchedFrom != 1) {
            Data.appSettings().oobeFirstTime().set(false)
            parentActivity.finish()
        } else {
            execUI(TASK_SHOWCONTENTVIEW)
        }
    }

    private fun runTaskGoogleLogin(vararg objs: Any?) {
        // Same precondition as the Facebook path: objs[0] must be a non-null GoogleSignInAccount.
        val acct = objs[0] as GoogleSignInAccount
        try {
            showLoadingDialog()
            val accountName = acct.email
            val scopes = "oauth2:https://www.googleapis.com/auth/plus.me email"
            val googleLogin: UserFromGoogleLoginTask
            // GoogleAuthUtil.getToken is a blocking call that the library rejects on the main
            // thread. A null email fails at `!!` inside the try, so it shows the Google error
            // dialog.
            val token = GoogleAuthUtil.getToken(mContext, accountName!!, scopes)
            googleLogin = UserFromGoogleLoginTask(mContext, true)
            googleLogin.setGoogleAccessToken(token)
            googleLogin.setGoogleAccountName(acct.email)
            val user = googleLogin.execute()
            hideLoadingDialog()
            if (user != null) {
                if (user !== Data.appSession().user) {
                    if (user.profile.firstTimeLogin || TextUtils.isEmpty(user.profile.zip)) {
                        Data.appSession().setUserWithoutSessionChange(user)
                    } else {
                        Data.appSession().user = user
                    }
                }
                // Unlike the Facebook path, a successful Google login also clears the first-run
                // flag here.
                Data.appSettings().oobeFirstTime().set(false)
                if (user.profile.firstTimeLogin) {
                    val firebaseAnalytics = FirebaseAnalyticsHelper.getInstance(mContext)
                    firebaseAnalytics?.eventSignUp("Google")
                } else {
                    val firebaseAnalytics = FirebaseAnalyticsHelper.getInstance(mContext)
                    firebaseAnalytics?.eventSignIn("Google")
                }
                execBG(TASK_SHOWOPTIN)
                return
            }
            execUI(TASK_SHOWCONTENTVIEW)
            showMessageDialog(mContext.getString(R.string.login_google_error))
        } catch (e: Exception) {
            e.printStackTrace()
            hideLoadingDialog()
            execUI(TASK_SHOWCONTENTVIEW)
            showMessageDialog(mContext.getString(R.string.login_google_error))
        }
    }

    private fun runTaskHideContentView() {
        // Dims the root content view to 30% opacity while a flow runs; runTaskShowContentView sets
        // it back to 1.
        val contentView = parentActivity.findViewById(android.R.id.content) as View
        contentView.alpha = 0.3f
    }

    private fun runTaskOOBESignIn() {
        try {
            val result: ActivityResultTask.ActivityResult? = OOBESignUpLandingTask(mContext).execute()
            // Only RESULT_OK closes the screen. Any other code, or no result, restores the screen.
            if (result != null && result.code == Activity.RESULT_OK) {
                parentActivity.setResult(Activity.RESULT_OK)
                execUI(TASK_FINISH)
            } else {
                execUI(TASK_SHOWCONTENTVIEW)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun runTaskShowContentView() {
        val contentView = parentActivity.findViewById(android.R.id.content) as View
        contentView.alpha = 1f
    }

    private fun runTaskShowOptIn() {
        try {
            val oobe_opt_in_task: User?
            val user = Data.appSession().user
            // Example: a returning user with a zip skips OptInActivityTask and passes through as
            // the result. A first-time user goes through the opt-in screen, and a null result from
            // it leaves the screen as it is.
            oobe_opt_in_task = if (user != null && (user.profile.firstTimeLogin || TextUtils.isEmpty(
                    user.profile.zip
                ))) {
                OptInActivityTask(mContext).execute()
            } else {
                user
            }
            if (oobe_opt_in_task != null) {
                parentActivity.setResult(Activity.RESULT_OK)
                execUI(TASK_FINISH)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun runTaskYPSignIn() {
        try {
            // A non-null user counts as success and clears the first-run flag; null means the flow
            // was left, so the view is restored.
            val user = SignInActivityTask(mContext).execute()
            if (user != null) {
                Data.appSettings().oobeFirstTime().set(false)
                parentActivity.setResult(Activity.RESULT_OK)
                execUI(TASK_FINISH)
            } else {
                execUI(TASK_SHOWCONTENTVIEW)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            execUI(TASK_SHOWCONTENTVIEW)
        }
    }

    private fun runTaskYPSignUp() {
        try {
            // Sign-up success logs an "Email" sign-up event, but the first-run flag is only
            // cleared later, by runTaskFinish when mLaunchedFrom is not 1.
            val user = JoinActivityTask(mContext).execute()
            if (user != null) {
                val firebaseAnalytics = FirebaseAnalyticsHelper.getInstance(mContext)
                firebaseAnalytics?.eventSignUp("Email")
                parentActivity.setResult(Activity.RESULT_OK)
                execUI(TASK_FINISH)
            } else {
                execUI(TASK_SHOWCONTENTVIEW)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            execUI(TASK_SHOWCONTENTVIEW)
        }
    }

    /**
     * The host Activity must forward the Google sign-in result Intent here; the login result then
     * reaches mGoogleLoginListener.
     */
    fun handleGoogleSignInResult(data: Intent?) {
        val googleHelper: GoogleHelper?
        googleHelper = (mContext as YPActivity).googleHelper
        googleHelper?.handleSignInResult(data, mGoogleLoginListener)
    }

    fun onClickSignIn() {
        // The task is queued before the view is dimmed, and both are undone by
        // TASK_SHOWCONTENTVIEW when the flow fails or is cancelled.
        execBG(TASK_YPSIGNIN)
        execUI(TASK_HIDECONTENTVIEW)
        logClickSignIn()
    }

    fun onClickSignUp() {
        execBG(TASK_YPSIGNUP)
        execUI(TASK_HIDECONTENTVIEW)
        logClickSignUp()
    }

    fun onClickSkip() {
        // Skipping counts as finishing onboarding: the first-run flag is cleared and RESULT_OK is
        // set before TASK_FINISH.
        Data.appSettings().oobeFirstTime().set(false)
        logClickSkip()
        parentActivity.setResult(Activity.RESULT_OK)
        execUI(TASK_FINISH)
    }

    /**
     * Single dispatch point for every id given to execBG and execUI. Unknown ids are ignored, and
     * any exception thrown by a task is caught and printed here.
     */
    public override fun runTask(taskId: Int, vararg objs: Any?) {
        try {
            when (taskId) {
                TASK_FINISH -> runTaskFinish()
                TASK_FACEBOOKLOGIN -> runTaskFacebookLogin(*objs)
                TASK_GOOGLELOGIN -> runTaskGoogleLogin(*objs)
                TASK_HIDECONTENTVIEW -> runTaskHideContentView()
                TASK_OOBESIGNIN -> runTaskOOBESignIn()
                TASK_SHOWCONTENTVIEW -> runTaskShowContentView()
                TASK_SHOWOPTIN -> runTaskShowOptIn()
                TASK_YPSIGNIN -> runTaskYPSignIn()
                TASK_YPSIGNUP -> runTaskYPSignUp()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setLaunchedFrom(launchedFrom: Int) {
        mLaunchedFrom = launchedFrom
    }

    /**
     * Task ids must stay distinct, since runTask selects the handler by value alone.
     */
    companion object {
        private val TASK_FACEBOOKLOGIN = 3
        private val TASK_FINISH = 0
        private val TASK_GOOGLELOGIN = 4
        private val TASK_HIDECONTENTVIEW = 5
        private val TASK_OOBESIGNIN = 8
        private val TASK_SHOWCONTENTVIEW = 6
        private val TASK_SHOWOPTIN = 7
        private val TASK_YPSIGNIN = 1
        private val TASK_YPSIGNUP = 2
    }

}
