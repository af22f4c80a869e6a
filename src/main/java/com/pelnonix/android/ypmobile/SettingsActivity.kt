/*
 * Runs the app's settings screen, where a user can change preferences, open legal and help pages,
 * sign out, revoke Google access or delete their account. Clicks reach onClick and
 * onCheckedChanged, which hand off to one handler per row. The Google-revoke flow runs as numbered
 * tasks: execBG, execUI and runTask pass control from the confirmation dialog to the revoke step.
 * Which account rows are shown depends on the session user; the rows are set in onCreate and
 * updated in onSessionChanged, and the activity listens to the session from onCreate until
 * onDestroy.
 */
package com.pelnonix.android.ypmobile

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.widget.CompoundButton
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ShareCompat
import com.pelnonix.android.libhelper.facebook.FacebookHelper
import com.pelnonix.android.task.DialogTask
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.data.User
import com.pelnonix.android.ypmobile.data.session.AppSession
import com.pelnonix.android.ypmobile.databinding.ActivitySettingsBinding
import com.pelnonix.android.ypmobile.dialog.RevokeGoogleUserDialog
import com.pelnonix.android.ypmobile.dialog.SignOutConfirmationDialog
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen
import com.pelnonix.android.ypmobile.intent.DeleteAccountIntent
import com.pelnonix.android.ypmobile.intent.SearchIntent
import com.pelnonix.android.ypmobile.intent.SignInSignUpIntent
import com.pelnonix.android.ypmobile.intent.WebViewIntent
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.task.login.GoogleUserDisconnectTask
import com.pelnonix.android.ypmobile.util.BuildUtil
import com.pelnonix.android.ypmobile.util.ToastUtil
import java.util.Calendar

class SettingsActivity : YPContainerActivity(), View.OnClickListener, Session.Listener, CompoundButton.OnCheckedChangeListener {
    /**
     * Set in onCreate; any access before setContentView would throw because the property is
     * lateinit.
     */
    private lateinit var binding: ActivitySettingsBinding

    /**
     * Registered as a field so the launcher exists before the activity starts, which the Activity
     * Result API requires.
     */
    private val startActivityDeleteAccountIntent =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                // Only RESULT_OK signs out; a cancelled or failed deletion leaves the session as
                // it was.
                signOut()
                // A null result Intent makes the safe call yield null, and null == true is false,
                // so the activity stays open.
                if (result.data?.hasExtra("HOME_TAB") == true) {
                    // Closes settings as well, returning RESULT_CANCELED to the activity that
                    // opened it.
                    setResult(RESULT_CANCELED)
                    finish()
                }
            }
        }

    /**
     * Maps task ids from the companion object to handlers; an unknown id does nothing.
     */
    override fun runTask(
        taskId: Int,
        vararg params: Any?
    ) {
        try {
            when (taskId) {
                TASK_GOOGLE_SIGNED_OUT -> runTaskToastHistoryCleared(*params)
                TASK_GOOGLE_REVOKED_CONFIRM -> runTaskRevokeGoogleUserConfirmation(*params)
                TASK_GOOGLE_REVOKED_RUN -> runTaskRevokeGoogleUser(*params)
                TASK_GOOGLE_REVOKED_FINISH_AND_SHOW_SIGN_IN -> runTaskFinishAndShowSignIn(*params)
            }
        } catch (e: java.lang.Exception) {
            // Any exception from a handler is printed and swallowed, so a failed task never
            // crashes the screen.
            e.printStackTrace()
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView.id) {
            // Only the add-to-contacts switch is handled; other compound buttons are ignored.
            R.id.settings_add_to_contacts_toggle -> onToggleChangedAddToContacts(isChecked)
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.settings_receive_push_notifications -> onClickNotifications()
            R.id.settings_rate_app -> onClickRateApp()
            R.id.settings_ccpa -> onClickCCPA(view)
            R.id.settings_signout -> onClickSignOut()
            R.id.settings_delete_my_account -> onClickDeleteMyAccount()
            R.id.settings_google_revoke -> onClickRevokeGoogleUser()
            R.id.settings_terms -> onClickTermsOfUse(view)
            R.id.settings_legal -> onClickLegalNotices(view)
            R.id.settings_privacy -> onClickPrivacyPolicy(view)
            R.id.settings_email_feedback -> onClickEmailFeedback(view)
            R.id.settings_attribution -> onClickAttributions(view)
            R.id.settings_advertise_with_us -> onClickAdvertiseWithUs(view)
            // Tapping the version row copies the stored unique app id to the clipboard.
            R.id.settings_version -> AppUtil.copyClipboard(this, Data.appSettings().uniqueAppId().get())
            R.id.settings_share_app -> onClickShareApp()
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Paired with removeListener in onDestroy, so session callbacks stop once the activity is
        // destroyed.
        Data.appSession().addListener(this)
        ViewUtil.addOnClickListeners(window.decorView, LogClickListener[this])
        val addToContacts = Data.userSettings().saveToMyBook().get()
        // The saved value is applied before the listener is attached on the next line, so loading
        // it does not call onToggleChangedAddToContacts and write it back.
        binding.settingsAddToContactsToggle.isChecked = addToContacts
        binding.settingsAddToContactsToggle.setOnCheckedChangeListener(LogClickListener[this])
        val user = Data.appSession().user
        // Revoke is offered only to a Google-signed-in user, while sign-out and delete need a YP
        // sign-in; onSessionChanged repeats these three rules and must be kept in step.
        binding.settingsGoogleRevoke.visibility = if (user != null && user.isSignedInToGoogle(this)) View.VISIBLE else View.GONE
        binding.settingsSignout.visibility = if (user != null && user.isSignedInToYP()) View.VISIBLE else View.GONE
        binding.settingsVersion.text = buildVersionString()
        binding.ypRightsDeclaration.text = buildYPCopyrightYearString()
        // Registered with this activity directly, unlike the other rows, which go through
        // LogClickListener.
        binding.settingsVersion.setOnClickListener(this)
        binding.settingsReceivePushNotifications.setDrawableAndTitle(R.drawable.ic_settings_notifications, "Notifications")
        binding.settingsReceivePushNotifications.setOnClickListener(LogClickListener[this])
        binding.settingsReceivePushNotifications.hideTopBoarderLine()
        binding.settingsRateApp.setDrawableAndTitle(R.drawable.ic_profile_tab_review, getString(R.string.rate_app))
        binding.settingsRateApp.setOnClickListener(LogClickListener[this])
        binding.settingsRateApp.hideTopBoarderLine()
        binding.settingsRateApp.showBottomBoarderLine()
        binding.settingsAdvertiseWithUs.setTitle(getString(R.string.advertise_with_us), true)
        binding.settingsAdvertiseWithUs.setOnClickListener(LogClickListener[this])
        binding.settingsAdvertiseWithUs.showBottomBoarderLine()
        binding.settingsDeleteMyAccount.setTitle(getString(R.string.delete_my_account), true)
        binding.settingsDeleteMyAccount.setOnClickListener(LogClickListener[this])
        // Hidden for guests; same condition as the sign-out row.
        binding.settingsDeleteMyAccount.visibility = if (user != null && user.isSignedInToYP()) View.VISIBLE else View.GONE
        setUpToolbar()
    }

    override fun onDestroy() {
        Data.appSession().removeListener(this)
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The hardware search key opens search and consumes the event; all other keys use the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            val intent = SearchIntent(this)
            startActivity(intent)
            return true
        } else {
            return super.onKeyDown(keyCode, event)
        }
    }

    override fun onResume() {
        super.onResume()
        // The title is cleared on every resume because setUpToolbar adds its own title view to the
        // toolbar.
        actionBarToolbar?.setTitle(null)
        // Runs on every resume, so returning from a sub-screen logs another page view.
        logPageView()
    }

    override fun onSessionChanged(
        session: Session,
        property: String
    ) {
        // Only changes to the user property update the screen; other session properties are
        // ignored.
        if (AppSession.USER == property) {
            val user = Data.appSession().user
            findViewById<View>(R.id.settings_signout).visibility = if (user != null && user.isSignedInToYP()) View.VISIBLE else View.GONE
            findViewById<View>(R.id.settings_google_revoke).visibility = if (user != null && user.isSignedInToGoogle(this)) View.VISIBLE else View.GONE
            findViewById<View>(R.id.settings_delete_my_account).visibility = if (user != null && user.isSignedInToYP()) View.VISIBLE else View.GONE
            // A sign-out confirmed in the "signout" dialog clears MyBook; a cancelled one keeps it.
            if (user == null && supportFragmentManager.findFragmentByTag("signout") != null) {
                Data.myBookSession().clear()
            }
        }
    }

    /**
     * Builds "Current Version: 10.8.0 (1)".
     */
    private fun buildVersionString(): String {
        val builder = StringBuilder("Current Version: ")
        builder.append("10.8.0")
        builder.append(" (")
        builder.append("1")
        builder.append(")")
        return builder.toString()
    }

    /**
     * Inserts the current calendar year, read from the device clock when called, into the rights
     * text resource.
     */
    private fun buildYPCopyrightYearString(): String = String.format(getString(R.string.yp_rights_declaration), Calendar.getInstance()[Calendar.YEAR])

    /**
     * One Bundle is reused: the first log gets only pageName, and the second gets pageName plus
     * pageId "731".
     */
    private fun logPageView() {
        val params = Bundle()
        params.putString("pageName", "settings")
        Log.admsPageView(this, params)
        params.putString("pageId", "731")
        Log.ypcstPageView(this, params)
    }

    private fun onClickAdvertiseWithUs(view: View?) {
        val advertiseWithUs = getString(R.string.advertise_url)
        val intent = WebViewIntent(this)
        intent.setTitle("Advertise with YP")
        intent.setUrl(advertiseWithUs)
        // Marked internal, as are the CCPA, legal and privacy pages, which are opened the same
        // way.
        intent.setUrlInternal(true)
        startActivity(intent)
    }

    private fun onClickAttributions(view: View?) {
        startActivity(Intent(this, AttributionActivity::class.java))
    }

    private fun onClickCCPA(view: View?) {
        val ccpaUrl = getString(R.string.ccpa_url)
        val ccpaConsent = Data.userSettings().allowPersonalInfoToBeSharedUnderCCPA().get()
        // Adds the consent flag to the end of the URL: consent true gives ccpaUrl + "1", false
        // gives ccpaUrl + "0".
        val ccpaUrlFinalValue = ccpaUrl + (if (ccpaConsent) "1" else "0")
        val intent = WebViewIntent(this)
        intent.setTitle(getString(R.string.ccpa))
        intent.setUrl(ccpaUrlFinalValue)
        intent.setUrlInternal(true)
        startActivity(intent)
    }

    private fun onClickDeleteMyAccount() {
        // Logs link id "371" to both analytics calls before the delete screen opens.
        Log.admsClick(
            this,
            Bundle().apply {
                putString("prop6", "371")
                putString("eVar6", "371")
                putString("prop8", "settings")
                putString("eVar8", "settings")
                putString("pagename", "settings")
            }
        )
        Log.ypcstClick(
            this,
            Bundle().apply {
                putString("linkType", "371")
            }
        )
        // The outcome arrives in the startActivityDeleteAccountIntent callback.
        startActivityDeleteAccountIntent.launch(DeleteAccountIntent(this))
    }

    private fun onClickEmailFeedback(view: View?) {
        val feedbackEmail = getString(R.string.feedback_email)
        // Gives "Feedback from YP 10.8.0 for Android", with the same version text as
        // buildVersionString.
        val subject = "Feedback from YP " + "10.8.0" + " for Android"
        try {
            startActivity(AppUtil.getEmailIntent(feedbackEmail, subject, null))
        } catch (e: ActivityNotFoundException) {
            showMessageDialog(getString(R.string.feature_not_available_title), getString(R.string.feature_not_available_message))
        }
    }

    private fun onClickLegalNotices(view: View?) {
        val legalNotices = getString(R.string.notices_url)
        val intent = WebViewIntent(this)
        intent.setTitle("Legal Notices")
        intent.setUrl(legalNotices)
        intent.setUrlInternal(true)
        startActivity(intent)
    }

    private fun onClickNotifications() {
        startActivity(Intent(this, NotificationsActivity::class.java))
    }

    private fun onClickPrivacyPolicy(view: View?) {
        val privacyPolicy = getString(R.string.policy_url)
        val intent = WebViewIntent(this)
        intent.setTitle("Privacy Policy")
        intent.setUrl(privacyPolicy)
        intent.setUrlInternal(true)
        startActivity(intent)
    }

    private fun onClickRateApp() {
        try {
            val intent = BuildUtil.getStoreIntent(this, packageName)
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            showMessageDialog("This little piggy couldn't get to the market.")
        }
    }

    private fun onClickRevokeGoogleUser() {
        // Starts the revoke flow; the confirmation runs in runTaskRevokeGoogleUserConfirmation,
        // reached through runTask.
        execBG(TASK_GOOGLE_REVOKED_CONFIRM)
    }

    private fun onClickShareApp() {
        val share = ShareCompat.IntentBuilder.from(this)
        share.setType("text/plain")
        share.setSubject("Try YP app")
        share.setChooserTitle("Share with")
        // Shares plain text made of a marketing line, a newline and a download link; startChooser
        // always shows the system chooser.
        share.setText("Search millions of local businesses and find everything you need in one app. It's free!" + "\n" + "http://www.app-downloads.example/downloadtheapp?from=soc-app-android")
        share.startChooser()
    }

    private fun onClickSignOut() {
        val user: User? = Data.appSession().user
        // The !! relies on the sign-out row being visible only while a YP-signed-in user exists,
        // as set in onCreate and onSessionChanged.
        if (user!!.isSignedInToYP()) {
            // show sign out confirmation dialog; MyBook is cleared in onSessionChanged once the
            // user confirms
            SignOutConfirmationDialog.newInstance().show(supportFragmentManager, "signout")
        }
    }

    private fun onClickTermsOfUse(view: View?) {
        val termsOfUse = getString(R.string.terms_url)
        val intent = WebViewIntent(this)
        intent.setTitle("Terms of Use")
        intent.setUrl(termsOfUse)
        intent.setUrlInternal(true)
        startActivity(intent)
    }

    private fun onToggleChangedAddToContacts(isChecked: Boolean) {
        // Saves the switch state at once, with no confirmation.
        Data.userSettings().saveToMyBook().set(isChecked)
    }

    private fun runTaskFinishAndShowSignIn(vararg params: Any?) {
        // finish() only marks the activity for closing, so the sign-in screen can still be started
        // from it afterwards.
        finish()
        val intent: Intent = SignInSignUpIntent(this)
        (intent as SignInSignUpIntent).afterGoogleUserRevoked(true)
        startActivity(intent)
    }

    private fun runTaskRevokeGoogleUser(vararg params: Any?) {
        try {
            // The !! throws if no Google helper exists; the catch then skips the session changes
            // below, so the user stays signed in.
            googleHelper!!.revokeAccess(this)
            // Clears the session user, which onSessionChanged watches for under AppSession.USER;
            // then the MyBook coupons are cleared.
            Data.appSession().user = null
            Data.myBookSession().setCoupons(null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Acts only when the user is signed in to both YP and Google; otherwise it returns without
     * showing the dialog.
     */
    private fun runTaskRevokeGoogleUserConfirmation(vararg params: Any?) {
        val user = Data.appSession().user
        if (user != null && user.isSignedInToYP() && user.isSignedInToGoogle(this)) {
            try {
                val task = DialogTask(this)
                task.setDialog(RevokeGoogleUserDialog::class.java)
                // execute() returns the id of the pressed dialog button; only the positive button
                // goes on to log and revoke.
                if (task.execute() == DialogInterface.BUTTON_POSITIVE) {
                    // Logs link id "2159" to both analytics calls, in the same shape as the
                    // delete-account click.
                    Log.admsClick(
                        this,
                        Bundle().apply {
                            putString("prop6", "2159")
                            putString("eVar6", "2159")
                            putString("prop8", "settings")
                            putString("eVar8", "settings")
                            putString("pagename", "settings")
                        }
                    )
                    Log.ypcstClick(
                        this,
                        Bundle().apply {
                            putString("linkType", "2159")
                        }
                    )
                    val googleUserDisconnectTask = GoogleUserDisconnectTask(this).apply {
                        // Passes the user's current access token to the disconnect task.
                        setOAuthToken(user.accessToken.token)
                    }
                    googleUserDisconnectTask.execute()
                    // Hands off to runTaskRevokeGoogleUser through the TASK_GOOGLE_REVOKED_RUN
                    // case in runTask.
                    execUI(TASK_GOOGLE_REVOKED_RUN)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun runTaskToastHistoryCleared(vararg params: Any?) {
        // Shows the message for 1500 ms.
        ToastUtil(this).showCustomMessage("Your search history has been cleared!", 1500L)
    }

    private fun setUpToolbar() {
        // The !! needs the container activity to have set up its action bar toolbar before
        // onCreate calls this.
        val toolbar = actionBarToolbar!!
        val view = layoutInflater.inflate(R.layout.toolbar_actionbar, null)
        enableToolbarSearchBackButton(view)
        reformToolbarTitle(getString(R.string.settings), view, false)
        // Tags the toolbar with SETTINGS under the toolbar_log_screen_enum key.
        toolbar.setTag(R.id.toolbar_log_screen_enum, ToolbarLogScreen.SETTINGS)
        toolbar.addView(view)
    }

    /**
     * Ends every login the user has; with no session user it does nothing, not even the toast.
     */
    private fun signOut() {
        val user: User? = Data.appSession().user
        if (user != null) {
            if (user.isSignedInToFB(this)) {
                FacebookHelper.getInstance(this)!!.logOutOfFacebook()
                // Drops the stored token once Facebook logout has been requested.
                user.accessToken = null
            }
            if (user.isSignedInToGoogle(this)) {
                val helper = googleHelper
                // The safe call skips Google logout when no helper exists, unlike
                // runTaskRevokeGoogleUser, which uses !!.
                helper?.logoutFromGoogle(this)
            }
            // clear cookies
            CookieSyncManager.createInstance(this)
            CookieSyncManager.getInstance().sync()
            CookieManager.getInstance().removeAllCookie()
            // remove user from session object
            Data.appSession().user = null
            ToastUtil(this).showCustomMessage("You are signed out.", 1500L)
        }
    }

    companion object {
        /**
         * The ids must stay distinct for the runTask dispatch; the two public ones can be named
         * from outside this class.
         */
        const val TASK_GOOGLE_REVOKED_FINISH_AND_SHOW_SIGN_IN = 4
        private const val TASK_GOOGLE_REVOKED_CONFIRM = 2
        private const val TASK_GOOGLE_REVOKED_RUN = 3
        const val TASK_GOOGLE_SIGNED_OUT = 1
    }
}
