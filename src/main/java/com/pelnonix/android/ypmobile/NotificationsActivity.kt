/*
 * Shows and edits the user's notification preferences: three e-mail subscription switches backed
 * by a three-slot array, and one push switch backed by a stored user setting and the system
 * notification permission. Every switch reports to onCheckedChanged, which records the switch id
 * and passes the change to that switch's handler. E-mail changes update the array and schedule
 * TASK_ID_UPDATE_PREFERENCE through execBG, and runTask maps each task id to its handler.
 * Signed-out users are sent to the sign-up screen instead. A change of session user resets all
 * e-mail switches.
 */
package com.pelnonix.android.ypmobile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.CompoundButton

import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessaging
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.data.session.AppSession
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen
import com.pelnonix.android.ypmobile.intent.SearchIntent
import com.pelnonix.android.ypmobile.intent.SignUpOptionsIntent
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.task.EmailSubscriptionUpdateTask
import com.pelnonix.android.ypmobile.util.ToastUtil

class NotificationsActivity : YPContainerActivity(), CompoundButton.OnCheckedChangeListener, Session.Listener {

    private val activity: Activity = this
    /**
     * Slot 0 is tips and ideas, slot 1 is surveys and feedback, and slot 2 is activity updates.
     * onCreate fills it with false, and a successful update task replaces it with the task's
     * result.
     */
    private lateinit var mEmailSubscription: Array<Boolean?>
    /**
     * Looked up once in onCreate and reused by onResume to redraw the push switch.
     */
    private var mNotificationNDealToggelView: View? = null
    /**
     * Whether the system allows this app's notifications; onResume rereads it, because the user
     * may change it in system settings while away.
     */
    private var mSystemNotificationSetting: Boolean = false
    private var mUserSignedIn: Boolean = false
    /**
     * Id of the switch that fired last; showSignUpScreen resets that switch.
     */
    private var updatePreferenceId: Int = 0

    /**
     * Fetches the push registration token and copies it to the clipboard; a failed fetch is
     * dropped with no message.
     */
    private fun copyFirebaseTokenForPushNotification() {
        FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        return@addOnCompleteListener
                    }

                    // Copy the push registration token to the clipboard
                    val token = task.result

                    AppUtil.copyClipboard(activity, token)
                }
    }

    private fun launchAppsNotificationSettings() {
        val intent = Intent().apply {
            action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            putExtra("app_package", packageName)
            putExtra("app_uid", applicationInfo.uid)
            putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        }
        startActivity(intent)
    }

    /**
     * The same bundle is reused, so the second log call also carries pageName alongside pageId.
     */
    private fun logPageView() {
        val bundle = Bundle()
        bundle.putString("pageName", "new_notification_page")
        Log.admsPageView(this, bundle)

        bundle.putString("pageId", "1208")
        Log.ypcstPageView(this, bundle)
    }

    private fun onToggleActivityUpdatedEmail(checked: Boolean) {
        if (mUserSignedIn) {
            // Only a real change schedules a server update: if slot 2 is already true and the
            // switch reports true, nothing is sent.
            if (checked != mEmailSubscription[2]) {
                mEmailSubscription[2] = checked
                execBG(TASK_ID_UPDATE_PREFERENCE, false)
            }
        } else {
            showSignUpScreen()
        }
    }

    /**
     * The setting is stored either way. Turning it on while system notifications are off also
     * opens the system page, and onResume shows the switch on only once both are true.
     */
    private fun onToggleReceivePushNotification(checked: Boolean) {
        if (!mSystemNotificationSetting && checked) {
            Data.userSettings().receivePushNotification().set(checked)
            launchAppsNotificationSettings()
        } else {
            Data.userSettings().receivePushNotification().set(checked)
        }
    }

    private fun onToggleSurveyNFeedbackEmail(checked: Boolean) {
        if (mUserSignedIn) {
            if (checked != mEmailSubscription[1]) {
                mEmailSubscription[1] = checked
                execBG(TASK_ID_UPDATE_PREFERENCE, false)
            }
        } else {
            showSignUpScreen()
        }
    }

    private fun onToggleTipsNDealsEmail(checked: Boolean) {
        if (mUserSignedIn) {
            if (checked != mEmailSubscription[0]) {
                mEmailSubscription[0] = checked
                execBG(TASK_ID_UPDATE_PREFERENCE, false)
            }
        } else {
            showSignUpScreen()
        }
    }

    /**
     * params[0] must be the message String; it is shown for 1500 ms.
     */
    private fun runTaskToast(vararg params: Any?) {
        ToastUtil(this)
                .showCustomMessage(params[0] as String, 1500L)
    }

    /**
     * Listeners stay attached here, so a switch that changes re-enters onCheckedChanged. For a
     * signed-in user the value already equals its array slot, so no further update is scheduled.
     */
    private fun runTaskUpdateUI() {
        (findViewById<View>(R.id.email_tips_n_ideas_toggle) as SwitchCompat).isChecked = mEmailSubscription[0]!!
        (findViewById<View>(R.id.email_surveys_n_feedback_toggle) as SwitchCompat).isChecked = mEmailSubscription[1]!!
        (findViewById<View>(R.id.email_activity_updates_toggle) as SwitchCompat).isChecked = mEmailSubscription[2]!!
        // Stored setting true but system notifications off gives an off switch.
        val isPushEnabled = Data.userSettings().receivePushNotification().get() as Boolean && mSystemNotificationSetting
        (findViewById<View>(R.id.notifications_deals_n_tips_toggle) as SwitchCompat).isChecked = isPushEnabled
    }

    /**
     * With the flag false, the three slots are posted in index order. With it true, the request
     * carries no values and a UI refresh follows, even when there is no access token.
     */
    private fun runTaskUpdateUserPreference(params: Array<out Any?>) {
        val isAllOff = params[0] as Boolean
        val task = EmailSubscriptionUpdateTask(this)
        val at = Data.appSession().user?.accessToken
        if (at != null) {
            task.setAccessToken(at)
            if (!isAllOff)
                task.setPostParams(mEmailSubscription[0]!!, mEmailSubscription[1]!!, mEmailSubscription[2]!!)
            else
                task.setPostParams()
            // A failing task leaves the array as it was.
            try {
                // The spread copies the task's result into a new nullable array.
                mEmailSubscription = arrayOf<Boolean?>(*task.execute())
            } catch (e: Exception) {
            }
        }

        if (isAllOff) execUI(TASK_ID_UI_UPDATE)
    }

    private fun setUpToolbar() {
        val toolbar = actionBarToolbar!!
        val toolbarContent = layoutInflater.inflate(R.layout.toolbar_actionbar, null)
        enableToolbarSearchBackButton(toolbarContent)
        reformToolbarTitle("Notifications", toolbarContent, false)
        toolbar.setTag(R.id.toolbar_log_screen_enum, ToolbarLogScreen.NOTIFICATIONS)
        toolbar.addView(toolbarContent)
    }

    /**
     * Detaching the listener keeps this programmatic change from re-entering onCheckedChanged,
     * which would schedule updates or open the sign-up screen.
     */
    private fun setCheckedSilently(id: Int, checked: Boolean) {
        val toggle = findViewById<View>(id) as SwitchCompat
        toggle.setOnCheckedChangeListener(null)
        toggle.isChecked = checked
        toggle.setOnCheckedChangeListener(this)
    }

    private fun showSignUpScreen() {
        // Turns the switch the user just flipped back off before leaving for sign-up.
        setCheckedSilently(updatePreferenceId, false)
        val intent = SignUpOptionsIntent(this)
        intent.setMessageType(1)
        startActivity(intent)
    }

    /**
     * Sets every e-mail preference to the given state and pushes it to the server
     * when the user is signed in.
     * @param on
     */
    private fun updateAllPreference(on: Boolean) {
        mEmailSubscription[2] = on
        // The chained copies give all three slots the value on.
        mEmailSubscription[1] = mEmailSubscription[2]
        mEmailSubscription[0] = mEmailSubscription[1]

        setCheckedSilently(R.id.email_tips_n_ideas_toggle, on)

        setCheckedSilently(R.id.email_activity_updates_toggle, on)

        setCheckedSilently(R.id.email_surveys_n_feedback_toggle, on)

        // Signed-out users get the switches changed locally, with nothing sent.
        if (mUserSignedIn) {
            execBG(TASK_ID_UPDATE_PREFERENCE, false)
        }
    }

    private fun updatePreference(checked: Boolean) {
        // Ids other than these four switches are ignored.
        when (updatePreferenceId) {
            R.id.notifications_deals_n_tips_toggle -> onToggleReceivePushNotification(checked)
            R.id.email_tips_n_ideas_toggle -> onToggleTipsNDealsEmail(checked)
            R.id.email_surveys_n_feedback_toggle -> onToggleSurveyNFeedbackEmail(checked)
            R.id.email_activity_updates_toggle -> onToggleActivityUpdatedEmail(checked)
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Recorded before dispatch so showSignUpScreen knows which switch to reset.
        updatePreferenceId = buttonView.id
        updatePreference(isChecked)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mSystemNotificationSetting = NotificationManagerCompat.from(this).areNotificationsEnabled()
        Data.appSession().addListener(this@NotificationsActivity)

        setContentView(R.layout.activity_notifications)

        ViewUtil.addOnClickListeners(window.decorView, LogClickListener.get(this))
        // All slots start false and stay so until the update task returns a result.
        mEmailSubscription = arrayOf<Boolean?>(false, false, false)

        //initially all existing preferences get cancelled out,
        //but they will get updated upon completion of backgrounding task scheduled below
        (findViewById<View>(R.id.email_tips_n_ideas_toggle) as SwitchCompat)
                .setOnCheckedChangeListener(this)
        (findViewById<View>(R.id.email_surveys_n_feedback_toggle) as SwitchCompat)
                .setOnCheckedChangeListener(this)
        (findViewById<View>(R.id.email_activity_updates_toggle) as SwitchCompat)
                .setOnCheckedChangeListener(this)

        mNotificationNDealToggelView = findViewById<View>(R.id.notifications_deals_n_tips_toggle) as SwitchCompat
        (mNotificationNDealToggelView as SwitchCompat)
                .setOnCheckedChangeListener(this)
        val user = Data.appSession().user
        // Cached here; onSessionChanged keeps it current.
        mUserSignedIn = user != null && user.isSignedInToYP
        // The true flag takes the path that posts no values and then refreshes the switches from
        // the result.
        execBG(TASK_ID_UPDATE_PREFERENCE, true)

        // Tapping the push label copies the push token.
        findViewById<View>(R.id.notifications_deals_n_tips_toggle_label).setOnClickListener { copyFirebaseTokenForPushNotification() }

        setUpToolbar()
    }

    override fun onDestroy() {
        super.onDestroy()
        Data.appSession().removeListener(this)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            val intent = SearchIntent(this)
            startActivity(intent)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        // Reread here so a return from the system settings page shows the current permission.
        mSystemNotificationSetting = NotificationManagerCompat.from(this).areNotificationsEnabled()
        val isPushEnabled = Data.userSettings().receivePushNotification().get() as Boolean && mSystemNotificationSetting
        (mNotificationNDealToggelView as SwitchCompat).isChecked = isPushEnabled
        actionBarToolbar?.title = null
        logPageView()
    }

    /**
     * A user change turns every e-mail switch on after sign-in and off after sign-out; only the
     * signed-in case is sent to the server.
     */
    override fun onSessionChanged(session: Session, key: String) {
        if (AppSession.USER == key) {
            val user = Data.appSession().user
            mUserSignedIn = user != null && user.isSignedInToYP
            updateAllPreference(mUserSignedIn)
        }
    }

    /**
     * Unknown ids return at once; exceptions from handlers are printed and swallowed.
     */
    override fun runTask(taskID: Int, vararg params: Any?) {
        try {
            when (taskID) {
                TASK_ID_UPDATE_PREFERENCE -> runTaskUpdateUserPreference(params)
                TASK_ID_UI_UPDATE -> runTaskUpdateUI()
                TASK_ID_TOAST -> runTaskToast(*params)
                else -> return
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    companion object {

        /**
         * The same ids go to execBG and execUI and are matched again in runTask.
         */
        private val TASK_ID_UPDATE_PREFERENCE = 0
        private val TASK_ID_UI_UPDATE = 1
        private val TASK_ID_TOAST = 2
    }


}
