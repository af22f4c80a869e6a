/*
 * Runs the first-launch tour: a three-page circular pager with dot indicators and captions, plus
 * buttons that lead to Facebook, Google or YP sign-in and to sign-up. Clicks start an SDK login or
 * pass a task id to execBG. The login callbacks pass their result to execBG as well, and runTask
 * sends each id to a runTask* method. Those methods store the returned user in the app session,
 * chain to the opt-in step, and end with TASK_ID_EXIT through execUI. Pager selections check a
 * dot, and the dot's checked-change handler swaps the captions and records m_checkedPageNum.
 */
package com.pelnonix.android.ypmobile.oobe

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager

import com.facebook.AccessToken
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.pelnonix.android.libhelper.facebook.FacebookHelper
import com.pelnonix.android.libhelper.facebook.IFBLoginListener
import com.pelnonix.android.libhelper.firebaseanalytics.FirebaseAnalyticsHelper
import com.pelnonix.android.libhelper.google.IGoogleLoginListener
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPApplication
import com.pelnonix.android.ypmobile.YPBroadcast
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.task.login.JoinActivityTask
import com.pelnonix.android.ypmobile.task.login.OptInActivityTask
import com.pelnonix.android.ypmobile.task.login.SignInActivityTask
import com.pelnonix.android.ypmobile.task.login.UserFromFacebookLoginTask
import com.pelnonix.android.ypmobile.task.login.UserFromGoogleLoginTask
import com.pelnonix.android.ypmobile.util.SignInUtils
import com.pelnonix.android.ypmobile.view.circularviewpager.CircularViewPagerHandler

/**
 * The OOBE Activity shows images and a deck and three choices
 *
 * * To Sign in with Facebook or Google
 * * To visit OptInActivity after login in
 * * For the user to enter his own username password
 * * To send the user to the Join activity
 */
class OOBEActivity : YPContainerActivity(), View.OnClickListener, ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener, IFBLoginListener, IGoogleLoginListener {
    /**
     * Page count; it must match the three OOBEItems built in createViewPager and the three caption
     * cases in onCheckedChanged.
     */
    private val NUM_OF_PAGES = 3
    private var m_viewPager: ViewPager? = null
    private var m_dotsLayout: RadioGroup? = null
    /**
     * Index of the dot last accepted by onCheckedChanged; both page listeners compare against it
     * so the current dot is not checked again.
     */
    private var m_checkedPageNum: Int = 0
    /**
     * Replaced on every onResume; onActivityResult creates it if a Google result arrives while it
     * is still null, and the skip button assumes it is set.
     */
    private var mSignInUtils: SignInUtils? = null
    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy, so it only
     * hears broadcasts sent inside the app process.
     */
    private var mReceiver: BroadcastReceiver? = null


    private fun createViewPager() {

        m_dotsLayout = findViewById<RadioGroup>(R.id.oobe_pager_dots)
        val rightMargin = resources.getDimension(R.dimen.oobe_tour_page_indicator_padding).toInt()
        for (i in 0 until NUM_OF_PAGES) {
            val radioButton = RadioButton(this)
            // The button id equals the page index, so onCheckedChanged can treat checkedId
            // directly as a page number.
            radioButton.id = i
            radioButton.setPadding(0, 0, rightMargin, 0)
            radioButton.setButtonDrawable(R.drawable.btn_page_dot)
            if (m_dotsLayout != null) {
                m_dotsLayout!!.addView(radioButton)
            }
            // Disabled dots act only as indicators; they change only when a page change checks
            // them.
            radioButton.isEnabled = false
            if (i == 0) {
                radioButton.isChecked = true
            }
        }

        // List order must match the dot ids and the caption strings chosen in onCheckedChanged.
        val pages = ArrayList<OOBEItem>()
        pages.add(OOBEItem(R.drawable.welcome_screens_1, R.string.oobe_message_1, R.string.oobe_message_1_line_2))
        pages.add(OOBEItem(R.drawable.welcome_screens_2, R.string.oobe_message_2, R.string.oobe_message_2_line_2))
        pages.add(OOBEItem(R.drawable.welcome_screens_3, R.string.oobe_message_3, R.string.oobe_message_3_line_2))
        m_checkedPageNum = 0


        m_dotsLayout?.setOnCheckedChangeListener(this)
        m_viewPager = findViewById<ViewPager>(R.id.oobe_pager)
        if (m_viewPager != null) {
            m_viewPager!!.adapter = OOBECircularViewPagerAdapter(this, supportFragmentManager, pages)
        }

        // The handler, not this activity, is what gets added to the pager; it is given the
        // listener from createOnPageChangeListener, whose positions go through getPagePosition.
        val circularViewPagerHandler = CircularViewPagerHandler(m_viewPager!!)
        circularViewPagerHandler.setOnPageChangeListener(createOnPageChangeListener())
        m_viewPager!!.addOnPageChangeListener(circularViewPagerHandler)
    }

    private fun createOnPageChangeListener(): ViewPager.OnPageChangeListener {
        return object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // A circular adapter can report positions beyond the page count, so the position
                // is wrapped into 0..2 before a dot is checked; checking it triggers
                // onCheckedChanged.
                val pagePosition = getPagePosition(position)
                if (m_checkedPageNum != pagePosition) {
                    (m_dotsLayout!!.getChildAt(pagePosition) as RadioButton).isChecked = true
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        }
    }

    private fun getPagePosition(position: Int): Int {
        val n = NUM_OF_PAGES
        // Kotlin's % keeps the sign of the dividend, so negatives are shifted up: with n = 3,
        // position 7 gives 1 and position -1 gives -1 + 3 = 2.
        var pos = position % n
        return if (pos < 0) pos + n else pos
    }

    private fun logClickGoogleSignUp() {
        // Each click logger sends one link code twice: as prop6/eVar6 to admsClick and as linkType
        // to ypcstClick, with prop8/eVar8 set to "oobe". Google uses 526, sign-in 164, sign-up 165
        // and Facebook 1500.
        val props = Bundle()
        props.putString("prop6", "526")
        props.putString("eVar6", "526")
        props.putString("prop8", "oobe")
        props.putString("eVar8", "oobe")
        Log.admsClick(this, props)

        val ypclickProps = Bundle()
        ypclickProps.putString("linkType", "526")
        Log.ypcstClick(this, ypclickProps)
    }

    private fun logClickSignIn() {
        val props = Bundle()
        props.putString("prop6", "164")
        props.putString("eVar6", "164")
        props.putString("prop8", "oobe")
        props.putString("eVar8", "oobe")
        Log.admsClick(this, props)

        val ypclickProps = Bundle()
        ypclickProps.putString("linkType", "164")
        Log.ypcstClick(this, ypclickProps)
    }

    private fun logClickSignUp() {
        val props = Bundle()
        props.putString("prop6", "165")
        props.putString("eVar6", "165")
        props.putString("prop8", "oobe")
        props.putString("eVar8", "oobe")
        Log.admsClick(this, props)

        val ypcstProps = Bundle()
        ypcstProps.putString("linkType", "165")
        Log.ypcstClick(this, ypcstProps)
    }

    private fun logClickfacebookSignUp() {
        val props = Bundle()
        props.putString("prop6", "1500")
        props.putString("eVar6", "1500")
        props.putString("prop8", "oobe")
        props.putString("eVar8", "oobe")
        Log.admsClick(this, props)

        val ypclickProps = Bundle()
        ypclickProps.putString("linkType", "1500")
        Log.ypcstClick(this, ypclickProps)
    }

    private fun logPageView() {
        val props = Bundle()
        props.putString("pageName", "oobe_simple")
        props.putString("eVar48", "Moby:oobe:fullscreen")
        props.putString("sgt", "Moby:oobe:fullscreen")
        Log.admsPageView(this, props)

        // The same bundle is reused for the ypcst page view
        props.putString("pageId", "731")
        Log.ypcstPageView(this, props)
    }

    /**
     * Perform action when the Facebook button is clicked
     */
    private fun onClickFacebookSignUp() {
        // This activity is also the IFBLoginListener; the SDK result comes back through
        // onActivityResult to the callback manager, and success ends in onFBLoginSuccess.
        val facebookHelper = FacebookHelper.getInstance(this)!!
        facebookHelper.loginToFacebook(this, this)
    }

    /**
     * Perform action when the Google button is clicked
     */
    private fun onClickGoogleSignUp() {
        val instance = googleHelper
        // If googleHelper is null the click does nothing; a successful login arrives at
        // onGoogleLoginSuccess after SignInUtils handles the result in onActivityResult.
        instance?.loginToGoogle(this)
    }

    /**
     * Perform action when the sign in button is clicked
     */
    private fun onClickSignIn() {
        // Both YP buttons go through runTask by id instead of calling their task methods directly.
        execBG(TASK_ID_SHOW_SIGN_IN)
    }

    /**
     * Perform action when the sign up button is clicked
     */
    private fun onClickSignUp() {
        execBG(TASK_ID_SHOW_SIGN_UP)
    }

    private fun runTaskFacebookLogin(vararg params: Any?) {
        // params[0] must be the AccessToken passed by onFBLoginSuccess; this cast sits outside the
        // try, so a bad cast is caught by runTask instead.
        val accessToken = params[0] as AccessToken
        try {
            showLoadingDialog()
            val task = UserFromFacebookLoginTask(this, true, false)
            task.setFBAccessToken(accessToken)
            val user = task.execute()
            hideLoadingDialog()
            if (user != null) {
                // The identity check skips reassignment when the task returned the same object
                // that is already in the session.
                if (user !== Data.appSession().user) {
                    // A returning user with a zip goes through the full session setter. A
                    // first-time login or an empty zip only sets the user and is left for opt-in.
                    // Example: firstTimeLogin false with zip "" takes the else branch, and
                    // runTaskShowOptIn then runs OptInActivityTask.
                    if (user.profile.firstTimeLogin == false && !TextUtils.isEmpty(user.profile.zip)) {
                        Data.appSession().user = user
                    } else {
                        Data.appSession().setUserWithoutSessionChange(user)
                    }
                }
                if (user.profile.firstTimeLogin) {
                    FirebaseAnalyticsHelper.getInstance(this)?.eventSignUp("Facebook")
                } else {
                    FirebaseAnalyticsHelper.getInstance(this)?.eventSignIn("Facebook")
                }
                // Runs after every successful login; runTaskShowOptIn decides whether opt-in is
                // actually shown.
                execBG(TASK_ID_SHOW_OPTIN)
            } else {
                // A null user and an exception both end in the same Facebook error dialog.
                showMessageDialog(getString(R.string.login_fb_error))
            }
        } catch (e: Exception) {
            hideLoadingDialog()
            e.printStackTrace()
            // Handle Simple Error Message
            showMessageDialog(resources.getString(R.string.login_fb_error))
        }

    }

    private fun runTaskGoogleLogin(vararg params: Any?) {
        val googleSignInAccount = params[0] as GoogleSignInAccount
        try {
            showLoadingDialog()
            // A missing email throws here, and that lands in the catch below, which hides the
            // loading dialog.
            val email = googleSignInAccount.email!!
            // The "oauth2:" prefix followed by space-separated scopes is the format
            // GoogleAuthUtil.getToken expects.
            val scopes = "oauth2:https://www.googleapis.com/auth/plus.me email"
            val token = GoogleAuthUtil.getToken(this, email, scopes)
            val task = UserFromGoogleLoginTask(this, false)
            task.setGoogleAccessToken(token)
            task.setGoogleAccountName(googleSignInAccount.email)
            val user = task.execute()
            hideLoadingDialog()
            // Unlike the Facebook path, a null user or an exception here shows no dialog; the user
            // stays on the tour.
            if (user != null) {
                if (user !== Data.appSession().user) {
                    if (user.profile.firstTimeLogin == false && !TextUtils.isEmpty(user.profile.zip)) {
                        Data.appSession().user = user
                    } else {
                        Data.appSession().setUserWithoutSessionChange(user)
                    }
                }
                if (user.profile.firstTimeLogin) {
                    FirebaseAnalyticsHelper.getInstance(this)?.eventSignUp("Google")
                } else {
                    FirebaseAnalyticsHelper.getInstance(this)?.eventSignIn("Google")
                }
                execBG(TASK_ID_SHOW_OPTIN)
            }
        } catch (ioException: Exception) {
            hideLoadingDialog()
            ioException.printStackTrace()
        }

    }

    private fun runTaskShowOptIn() {
        try {
            var user = Data.appSession().user
            // Uses the inverse of the login methods' session rule: opt-in runs for a first-time
            // login or an empty zip. Its result replaces the local user, so a null from opt-in
            // keeps the activity open.
            if (user != null && (user.profile.firstTimeLogin || TextUtils.isEmpty(user.profile.zip))) {
                user = OptInActivityTask(this).execute()
                if (user != null) {
                    user.update()
                }
            }
            // A session user that needed no opt-in also exits here, with RESULT_OK.
            if (user != null) {
                // Exit this activity.
                setResult(Activity.RESULT_OK)
                // The exit goes through execUI and comes back to runTask as TASK_ID_EXIT, which
                // calls finish().
                execUI(TASK_ID_EXIT)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun runTaskYPSignIn() {
        try {
            // A null user leaves the tour open so that another option can be chosen.
            val user = SignInActivityTask(this).execute()
            if (user != null) {
                setResult(Activity.RESULT_OK)
                execUI(TASK_ID_EXIT)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun runTaskYPSignUp() {
        try {
            val user = JoinActivityTask(this).execute()
            if (user != null) {
                // This is the only path that reports an "Email" sign-up event; YP sign-in reports
                // no analytics event.
                FirebaseAnalyticsHelper.getInstance(this)?.eventSignUp("Email")
                setResult(Activity.RESULT_OK)
                execUI(TASK_ID_EXIT)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private inner class MyBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (YPBroadcast.REFERRER_RECEIVED == action) {
                // Receiving REFERRER_RECEIVED closes the tour without setting a result.
                finish()
            }
        }
    }

    /**
     * Passes the Google sign-in result to the SignInUtils class, other results to the Facebook callback manager
     *
     * @param requestCode Id of the request code
     * @param resultCode  Id of the response code
     * @param data        the intent received back
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Google sign-in request
        if (requestCode == 9001) {
            // A result can arrive before onResume has created SignInUtils, so it is created on
            // demand here.
            if (mSignInUtils == null) {
                mSignInUtils = SignInUtils(this, supportFragmentManager)
            }
            mSignInUtils!!.handleGoogleSignInResult(data)
        } else {
            // Every request code other than the Google one goes to the Facebook callback manager,
            // which routes to onFBLoginSuccess or onFBLoginError.
            val facebookHelper = FacebookHelper.getInstance(this)!!
            facebookHelper.callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        // Back clears the go-home flag, reports RESULT_CANCELED and finishes the activity from
        // getYPMActivity before the default handling closes this one.
        setM_goToHomeActivityBeforeExit(false)
        setResult(Activity.RESULT_CANCELED)
        if ((applicationContext as YPApplication).getYPMActivity() !== null){
            (applicationContext as YPApplication).getYPMActivity()!!.finish()
        }
        super.onBackPressed()
    }

    /**
     * Perform action when the user selects a dot in the scroller
     *
     * @param group     the dots indicating which part of the deck the user is on
     * @param checkedId the ID that corresponds to the dot in the group that was chosen
     */
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        // checkedId is a page index because createViewPager set each dot's id to i. Example:
        // swiping from page 0 to page 1 checks dot 1, which sets m_checkedPageNum to 1 and shows
        // the two oobe_message_2 strings.
        if (checkedId != m_checkedPageNum) {
            val r = findViewById<RadioButton>(checkedId)
            if (r.isChecked) {
                m_checkedPageNum = checkedId
                val l1 = findViewById<TextView>(R.id.oobe_much_more_label)
                val l2 = findViewById<TextView>(R.id.oobe_much_more_label_line_two)
                when (checkedId) {
                    0 -> {
                        l1.text = getString(R.string.oobe_message_1)
                        l2.text = getString(R.string.oobe_message_1_line_2)
                    }

                    1 -> {
                        l1.text = getString(R.string.oobe_message_2)
                        l2.text = getString(R.string.oobe_message_2_line_2)
                    }

                    2 -> {
                        l1.text = getString(R.string.oobe_message_3)
                        l2.text = getString(R.string.oobe_message_3_line_2)
                    }
                }
            }
        }
    }

    /**
     * handle the button clicks for facebook, google, sign in, sign up and the skip button
     *
     * @param v the button the user clicked on
     */
    override fun onClick(v: View) {
        when (v.id) {

            // Each branch starts the action first and then logs the click.
            R.id.sign_in_fb_btn -> {
                onClickFacebookSignUp()
                logClickfacebookSignUp()
            }

            R.id.sign_in_google_btn -> {
                onClickGoogleSignUp()
                logClickGoogleSignUp()
            }

            R.id.sign_in_yp_btn -> {
                onClickSignIn()
                logClickSignIn()
            }

            R.id.sign_up_yp_btn -> {
                onClickSignUp()
                logClickSignUp()
            }

            // Uses the SignInUtils created in the last onResume.
            R.id.oobe_skip_button -> mSignInUtils!!.onClickSkip()
        }
    }

    /**
     * Prepare views and supplementary objects for OOBEActivity
     *
     * @param savedInstanceState saved state passed to the super class
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val decorView = window.decorView
        // Lays content out behind the status bar and asks for dark status-bar icons.
        val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        decorView.systemUiVisibility = uiOptions
        mReceiver = MyBroadcastReceiver()
        val filter = IntentFilter()
        filter.addAction(YPBroadcast.REFERRER_RECEIVED)
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastManager.registerReceiver(mReceiver!!, filter)
        // setContentView must come before createViewPager, which looks up the pager and the dots
        // by id.
        setContentView(R.layout.activity_oobe)
        setNavigationBarMargin()
        createViewPager()
        // Attaches LogClickListener[this] across the decor view, which is how the buttons reach
        // onClick.
        ViewUtil.addOnClickListeners(window.decorView, LogClickListener[this])
    }

    override fun onDestroy() {
        super.onDestroy()
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        // mReceiver was set in onCreate, and this unregister pairs with that registration.
        localBroadcastManager.unregisterReceiver(mReceiver!!)
    }

    /**
     * What to do when facebook sign in fails
     *
     * @param errMsg
     */
    override fun onFBLoginError(errMsg: String) {

    }

    /**
     * What to do when facebook sign in succeeds
     *
     * @param accessToken Facebook Access Token
     */
    override fun onFBLoginSuccess(accessToken: AccessToken) {
        // The token becomes params[0] of runTaskFacebookLogin through runTask.
        execBG(TASK_ID_FACEBOOK_LOGIN, accessToken)
    }

    /**
     * What to do when google sign in fails
     *
     * @param errMsg
     */
    override fun onGoogleLoginError(errMsg: String) {
        TODO("Not yet implemented")
    }

    /**
     * What to do when google sign in succeeds
     */
    override fun onGoogleLoginSuccess(googleSignInAccount: GoogleSignInAccount) {
        // The account becomes params[0] of runTaskGoogleLogin through runTask.
        execBG(TASK_ID_GOOGLE_LOGIN, googleSignInAccount)
    }

    /**
     * Tells what to do when the user starts to move between items in the carousel
     *
     * @param state the scroll state of the pager
     */
    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            // User started dragging the View Pager
            m_viewPager!!.requestDisallowInterceptTouchEvent(true)
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        if (m_checkedPageNum != position) {
            (m_dotsLayout!!.getChildAt(position) as RadioButton).isChecked = true
        }
    }

    override fun onResume() {
        super.onResume()
        // A fresh SignInUtils is built on every resume.
        mSignInUtils = SignInUtils(this, supportFragmentManager)
        // A page view is logged on every resume, not only on first creation.
        logPageView()
    }

    /**
     * Dispatches the task for background and UI threads
     *
     * @param taskId The ID of the task to be run
     * @param params Parameters for the task
     */
    override fun runTask(taskId: Int, vararg params: Any?) {
        try {
            // Exceptions from any task, including bad param casts, are caught and printed here;
            // ids not listed here go to the superclass.
            when (taskId) {

                TASK_ID_EXIT -> finish()
                TASK_ID_SHOW_SIGN_UP -> runTaskYPSignUp()
                TASK_ID_FACEBOOK_LOGIN -> runTaskFacebookLogin(*params)
                TASK_ID_SHOW_SIGN_IN -> runTaskYPSignIn()
                TASK_ID_GOOGLE_LOGIN -> runTaskGoogleLogin(*params)
                TASK_ID_SHOW_OPTIN -> runTaskShowOptIn()
                else -> super.runTask(taskId, *params)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    companion object {
        /**
         * The values passed to execBG and execUI and matched in runTask; TASK_ID_EXIT (0) is
         * reached only through execUI.
         */
        private const val TASK_ID_SHOW_SIGN_UP = 1
        private const val TASK_ID_FACEBOOK_LOGIN = 2
        private const val TASK_ID_SHOW_SIGN_IN = 3
        private const val TASK_ID_GOOGLE_LOGIN = 4
        private const val TASK_ID_SHOW_OPTIN = 5
        private const val TASK_ID_EXIT = 0
    }
}
