/*
 * Hosts a WebView that loads the URL passed in the launching intent, shows a loading overlay
 * during the first page load, and turns certain link clicks into native screens or share actions.
 * The WebViewClient and the share callbacks call execUI or execBG with task ids, and runTask maps
 * those same ids (0, 2, 3, 4, 6, 7) to its actions. webUrlInterceptor picks the action from a
 * "ypapplink" query parameter or from mailto:, tel: and CCPA links; any other link loads in the
 * WebView. A global layout listener hides the bottom button while the soft keyboard appears to be
 * open. Subclasses build on the protected fields and the public setters for the bottom button, PTA
 * text and school spinner.
 */
package com.pelnonix.android.ypmobile

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.pelnonix.android.libhelper.facebook.FacebookHelper
import com.pelnonix.android.libhelper.facebook.IFBShareListener
import com.pelnonix.android.libhelper.firebaseanalytics.FirebaseAnalyticsHelper
import com.pelnonix.android.libhelper.google.GoogleHelper
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.bpp.BPPUtil
import com.pelnonix.android.ypmobile.adapters.SimpleSpinnerAdapter
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.intent.HomeIntent
import com.pelnonix.android.ypmobile.intent.PTADashboardInviteIntent
import com.pelnonix.android.ypmobile.util.CustomSpinner
import com.pelnonix.android.ypmobile.data.UserProfile
import com.pelnonix.android.ypmobile.databinding.ActivityWebviewBinding
import com.pelnonix.android.ypmobile.enums.ToolbarMenuItem
import com.pelnonix.android.ypmobile.intent.BPPIntent
import com.pelnonix.android.ypmobile.intent.EditProfileIntent
import com.pelnonix.android.ypmobile.intent.ProfileIntent
import com.pelnonix.android.ypmobile.intent.SRPIntent
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.util.ImageLoadingUtil
import com.pelnonix.android.ypmobile.util.SyndicationUtil
import com.pelnonix.android.ypmobile.util.ToastUtil

/**
 * Also acts as the WebView's touch listener, which keeps focus on the page, and as the Facebook
 * share listener that gets the result of runTaskShareFacebook.
 */
open class WebViewActivity : YPContainerActivity(), View.OnTouchListener, IFBShareListener {
    /**
     * When true, the next finished page load clears the WebView history so Back cannot return to
     * pages loaded before the switch. The flag then resets to false.
     */
    @JvmField
    var m_SwitchedSchool: Boolean = false
    private var m_title: String? = null
    private var m_subtitle: String? = null
    private var m_url: String? = null
    /**
     * Navigating to a URL exactly equal to this string closes the activity instead of loading it.
     * A URL that differs in any character, query included, loads normally.
     */
    private var m_finishUrl: String? = null
    private var m_infoTitle: String? = null
    /**
     * The toolbar is tagged with the info menu item only when the info title, these labels and
     * m_infoItemUrls are all non-null.
     */
    private var m_infoItemLabels: Array<String>? = null
    private var m_infoItemUrls: Array<String>? = null
    /**
     * When true, the WebView sends the user agent built by SyndicationUtil instead of the default
     * one.
     */
    private var m_isInternalUrl: Boolean = false
    private lateinit var binding: ActivityWebviewBinding
    /**
     * Read from the intent with a default of true, so zoom controls are on unless the caller turns
     * them off.
     */
    private var enableZoomControls: Boolean = false
    private var m_webViewClient: WebViewClient = object : WebViewClient() {

        override fun onPageFinished(view: WebView, url: String) {
            // Task 3 removes the loading overlay and task 0 makes the WebView visible, so the page
            // is revealed only after it has finished loading.
            execUI(3)
            execUI(0)
            if (m_SwitchedSchool) {
                binding.webviewMain.clearHistory()
                m_SwitchedSchool = false
            }
            if (m_showInviteAfterWebView) {
                m_showInviteAfterWebView = false
                // One-shot request: the flag is cleared before the invite screen starts, so later
                // page loads do not open it again.
                startActivity(PTADashboardInviteIntent(this@WebViewActivity))
            }
            if (Data.debugSettings().httpLog().get()) Log.d("HTTP", "WebView Page Loaded $url")
        }

        override fun onPageStarted(view: WebView, url: String, bitmap: Bitmap?) {
            // The overlay appears only while the history holds at most one entry. For example, the
            // first load has a list size of 1 and shows the overlay; after the user follows a link
            // the size is 2, and no overlay appears.
            if (binding.webviewMain.copyBackForwardList().size <= 1) {
                execUI(2)
            }
            if (Data.debugSettings().httpLog().get()) Log.d("HTTP", "WebView Page Load $url")
        }

        @Deprecated("Deprecated in Java")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            // Hiding the overlay here keeps a failed load from leaving the progress view and the
            // disable layout on screen.
            execUI(3)
            if (Data.debugSettings().httpLog().get()) {
                Log.d("HTTP", "WebView Error $failingUrl")
            }
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // pages with certificate errors are never loaded
            handler.cancel()
            execUI(3)
            if (Data.debugSettings().httpLog().get()) {
                Log.d("HTTP", "WebView SSL Error ${error.url}")
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // The finish URL is checked before any interception, so it wins even if it also
            // carries an app-link parameter.
            if (m_finishUrl != null && m_finishUrl == url) {
                finish()
                return true
            }
            // Returning true stops the WebView from loading the URL; false lets it load.
            return webUrlInterceptor(url);
        }
    }
    private var bookProgressView: ImageView? = null
    private var mLoadingProgressBar: LinearLayout? = null
    @JvmField
    protected var mToolbar: Toolbar? = null
    /** The page's WebView, for the screens built on this one. */
    @JvmField
    protected var m_webView: WebView? = null
    /** Set by the PTA dashboard once it is created. */
    @JvmField
    protected var m_PTADashboardInstance = false
    /** True when the signed-in user has joined more than one school (PTA promo). */
    @JvmField
    protected var mIsMultiplePromo = false
    private var m_showInviteAfterWebView = false
    private var mSchoolSpinner: CustomSpinner? = null
    /**
     * Guesses whether the soft keyboard is open by comparing the root view height with the visible
     * window frame.
     */
    private var onGlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        private val DefaultKeyboardDP = 100
        // The threshold is 148 dp. It is converted to pixels on each layout pass, so it follows
        // the display density.
        private val EstimatedKeyboardDP = DefaultKeyboardDP + 48

        override fun onGlobalLayout() {
            val bottomButtonView = findViewById<Button>(R.id.webview_bottom_button)
            // Acts only after setBottomButton has tagged the button. Until then, layout changes
            // leave the button alone.
            if (bottomButtonView.tag === "DisplayBottomButton") {
                val r = Rect()
                val estimatedKeyboardHeight = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    EstimatedKeyboardDP.toFloat(),
                    binding.webviewMain.resources.displayMetrics
                ).toInt()
                binding.webviewMain.getWindowVisibleDisplayFrame(r)
                // For example, a root height of 2000 px with a visible frame of 1200 px gives a
                // difference of 800. At density 2.0 the threshold is 296 px, so the button is
                // hidden.
                val heightDiff = binding.webviewMain.rootView.height - (r.bottom - r.top)
                bottomButtonView.visibility = if (heightDiff >= estimatedKeyboardHeight) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * Takes the third path segment and keeps the part after its last hyphen. For example, a
     * segment of "joes-pizza-12345" gives "12345". With fewer than three segments, or a result
     * that is not all digits, nothing is launched.
     */
    private fun launchMIPBusiness(uri: Uri) {
        var ypid =  uri.pathSegments?.let {
            if (it.size >=3) {
                val value = it[2]
                if (value.contains("-")) {
                    value.split("-").last()
                } else {
                    value
                }
            } else {
                return
            }
        } ?: return
        if (!TextUtils.isDigitsOnly(ypid)) return
        val intent = BPPIntent(this, BPPUtil.getBPPActivity())
        intent.setYPId(ypid)
        startActivity(intent)
    }

    /**
     * If the first path segment is not "profile", opens the public profile whose user id is the
     * second segment, and returns without launching when there is no second segment. A first
     * segment of "profile" opens the user's own private profile. An empty path launches nothing.
     */
    private fun launchProfile(uri: Uri, public: Boolean) {
        var isPublic = public
        var profile: UserProfile? = null
        uri.pathSegments?.let {
            if (it.size >= 1) {
                if (it[0] != "profile") {
                    profile = UserProfile()
                    profile?.userId = it.getOrElse(1) { return }
                } else {
                    isPublic = false
                }
            } else {
                return
            }
        } ?: return
        val intent = ProfileIntent(this)
        if (isPublic) {
            intent.setProfilePublic(profile!!)
        } else {
            intent.setProfilePrivate()
        }
        startActivity(intent)
    }

    private fun launchUploadProfilePhoto() {
        // Without a signed-in user there is no profile to edit, so nothing is launched.
        val user = Data.appSession().user ?: return
        val intent = EditProfileIntent(this)
        intent.setProfileEdit(true)
        intent.setUserProfile(user.profile)
        startActivity(intent)
    }

    private fun parseTwitterDataFromUrl(uri: Uri): String {
        val url: String? = uri.getQueryParameter("url")
        return uri.getQueryParameter("text") + "  " + url
    }

    private fun runTaskShareEmail(url: String) {
        try {
            // Only the exact capitalised words are changed. For example, "?Subject=Hi&Body=x"
            // becomes "?subject=Hi&body=x", and the whole string is still sent as one URI.
            val uri: Uri = Uri.parse(url
                .replace("Subject", "subject")
                .replace("Body", "body"))
            val intent: Intent = Intent(Intent.ACTION_SENDTO, uri)
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Reached when no app on the device handles ACTION_SENDTO for the URI.
            showMessageDialog(getString(R.string.feature_not_available_title), getString(R.string.feature_not_available_message))
        }
    }

    private fun runTaskShareTwitter(uri: Uri) {
        val params = parseTwitterDataFromUrl(uri)
        // The text and URL are encoded together as a single value and substituted into the
        // share-link format resource.
        val tweetUrl = String.format(getString(R.string.twitter_share_link), Uri.encode(params))
        startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(tweetUrl)))
    }

    private fun runTaskShowTopRatedResults(uri: Uri) {
        uri.pathSegments?.let {
            if (it.size >=3) {
                // Capitalises only the first letter of the third path segment. For example,
                // "pizza" becomes "Pizza", and that value is used both as the top-rated search
                // data and as the search term.
                val rest:String = if (it[2].length > 1) it[2].substring(1) else ""
                val param = it[2][0].uppercaseChar().toString() + rest
                val topRatedIntent = SRPIntent(this)
                topRatedIntent.setTopRatedSrpData(param, true)
                topRatedIntent.setBackEnabled(true)
                topRatedIntent.setSearchTerm(param)
                startActivity(topRatedIntent)
            }
        }

    }

    private fun runTaskShowWebView() {
        binding.webviewMain.visibility = View.VISIBLE
    }

    private fun setUpToolbar() {
        mToolbar = actionBarToolbar
        val customView = layoutInflater.inflate(R.layout.toolbar_actionbar, null)

        // The back button is shown unless the caller asked for the menu with the "showMenu" extra.
        if (!intent.getBooleanExtra("showMenu", false)) {
            enableToolbarNavBackButton(true, customView)
            resizeNavigationButton(customView.findViewById<View>(R.id.nav_cancel))
        }

        m_title?.let {
            if (it.isNotEmpty()) {
                mToolbar?.title = null
                // The toolbar's own title is cleared so that only the title in the custom view is
                // shown.
                reformToolbarTitle(m_title, customView, false)
            }
        }

        m_subtitle?.let {
            if (it.isNotEmpty()) {
                // The subtitle extra is parsed as HTML, so markup in it is rendered rather than
                // shown as text.
                mToolbar!!.subtitle = Html.fromHtml(m_subtitle)
            }
        }

        if (m_infoTitle != null && m_infoItemLabels != null && m_infoItemUrls != null) {
            mToolbar!!.tag = ToolbarMenuItem.MENU_ITEM_INFO
        }

        mToolbar!!.addView(customView)
    }

    /**
     * allow webview to intercept the links with relevant actions
     */
    private fun webUrlInterceptor(url: String): Boolean {
        val uri = Uri.parse(url)
        val appLink: String? = try {
            // Uri.getQueryParameter throws UnsupportedOperationException for opaque URIs such as
            // mailto: and tel:. Those schemes are therefore detected in the catch block below.
            if (url.contains("yp://CCPA")) {
                "ccpa"
            } else {
                uri.getQueryParameter("ypapplink")
            }
        } catch (ex: UnsupportedOperationException) {
            if (url.contains("mailto:")) {
                "email"
            } else if (url.contains("tel:")) {
                "call"
            } else {
                null
            }

        }

        // An ordinary link without an app-link value returns false, so the WebView loads it
        // normally.
        appLink ?: return false

        when(appLink) {
            "facebook" -> {
                execBG(4, uri)
            }
            "gplus" -> {
                // Google sharing runs only when Play services are available; otherwise the link
                // loads in the WebView.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.applicationContext) == ConnectionResult.SUCCESS) {
                    execBG(7, uri)
                } else {
                    return false
                }
            }
            "twitter" -> {
                runTaskShareTwitter(uri)
            }
            "profile" -> {
                launchProfile(uri, true)
            }
            "mip" -> {
                launchMIPBusiness(uri)
            }
            "email" -> {
                runTaskShareEmail(url)
            }
            "call" -> {
                var href = Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(href);
                } catch (e: ActivityNotFoundException) {
                    showMessageDialog(getString(R.string.feature_not_available_title), getString(R.string.feature_not_available_message))
                }
            }
            "profile_photo" -> {
                launchUploadProfilePhoto()
            }
            "toprated" -> {
                runTaskShowTopRatedResults(uri)
            }
            "ccpa" -> {
                // Opting out clears the CCPA sharing setting, deletes the analytics user and
                // confirms with a 3.5 s toast. It then loads the CCPA page with "0" appended to
                // its URL.
                Data.userSettings().allowPersonalInfoToBeSharedUnderCCPA().set(false)
                val fireBaseAnalytics = FirebaseAnalyticsHelper.getInstance(this)
                fireBaseAnalytics!!.deleteUser()
                ToastUtil(this).showCustomMessage(getString(R.string.ccpa_user_option_verified), 3500)
                binding.webviewMain.loadUrl(getString(R.string.ccpa_url)+"0");
            }
            else -> return false
        }
        // Every handled app link reaches this line, so the WebView never loads those URLs itself.
        return true
    }

    override fun OnFBShareFailed(errorMessage: String?) {
    }

    override fun OnFBShareSuccessful() {
        // Task 6 shows the string as a custom toast through runTaskShowToast.
        execUI(
            6,
            resources.getString(R.string.fb_post_shared)
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val helper = FacebookHelper.getInstance(this)
        // Passes activity results to the Facebook callback manager, which then reports a share
        // outcome through OnFBShareSuccessful or OnFBShareFailed.
        helper!!.callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        m_title = intent.getStringExtra("title")
        m_subtitle = intent.getStringExtra("formattedSubtitle")
        m_url = intent.getStringExtra("url")
        m_finishUrl = intent.getStringExtra("finishUrl")
        m_infoTitle = intent.getStringExtra("infoTitle")
        m_infoItemLabels = intent.getStringArrayExtra("infoItemLabels")
        m_infoItemUrls = intent.getStringArrayExtra("infoItemUrls")
        m_isInternalUrl = intent.getBooleanExtra("isInternalUrl", false)
        // The binding must be inflated before m_webView and the listeners below can use its
        // WebView.
        enableZoomControls = intent.getBooleanExtra("enableZoomControls", true)
        binding = ActivityWebviewBinding.inflate(layoutInflater)
        m_webView = binding.webviewMain

        val root = binding.root
        setContentView(root)
        ViewUtil.addOnClickListeners(window.decorView, LogClickListener.get(this))
        binding.webviewMain.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        binding.webviewMain.webViewClient = m_webViewClient
        binding.webviewMain.requestFocus(View.FOCUS_DOWN)
        binding.webviewMain.setOnTouchListener(this)
        binding.webviewMain.settings.javaScriptEnabled = true
        binding.webviewMain.settings.javaScriptCanOpenWindowsAutomatically = true
        binding.webviewMain.settings.saveFormData = false
        binding.webviewMain.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        binding.webviewMain.setWebChromeClient(WebChromeClient())
        val webSettings = binding.webviewMain.settings
        webSettings.builtInZoomControls = enableZoomControls
        webSettings.domStorageEnabled = true

        if (m_isInternalUrl) {
            webSettings.userAgentString = SyndicationUtil.createUserAgent(this)
        }
        // The URL loads only on a fresh start. After recreation, onRestoreInstanceState restores
        // the page and history from the saved bundle instead.
        if (savedInstanceState == null) {
            if (m_url != null) {
                binding.webviewMain.loadUrl(m_url as String)
            }
        }

        mLoadingProgressBar = findViewById<LinearLayout>(R.id.view_progress_bar)
        bookProgressView = findViewById<ImageView>(R.id.book_progress_view)

        // The listener is removed again in onDestroy.
        binding.webviewMain.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)

        setUpToolbar()
    }

    override fun onDestroy() {
        super.onDestroy()
        binding.webviewMain.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && binding.webviewMain.canGoBack()) {
            // On CCPA pages, Back skips WebView history and takes the activity's default handling.
            if (!binding.webviewMain.url!!.contains("ccpa-ypapp")) {
                binding.webviewMain.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Selecting the primary menu item is consumed with no action.
        if (item.itemId == R.id.menu_item_primary) return true
        return super.onOptionsItemSelected(item)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        binding.webviewMain.restoreState(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Cleared on each resume so that only the title in the custom view is visible.
        actionBarToolbar?.title = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        binding.webviewMain.saveState(outState)
    }


    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_UP) {
            if (!v.hasFocus()) {
                v.requestFocus()
            }
        }
        // Returning false lets the WebView handle the touch itself; this listener only restores
        // focus.
        return false
    }

    override fun runTask(taskID: Int, vararg params: Any?) {
        // Any exception in a task, such as a parameter of the wrong type, is printed and the
        // activity keeps running.
        try {
            when (taskID) {
                0 -> runTaskShowWebView()
                3 -> {
                    // Task 3 reverses task 2: it clears the progress GIF and hides both the
                    // overlay and the disable layout.
                    ImageLoadingUtil.instance.clearGlideImage(this, bookProgressView)
                    mLoadingProgressBar!!.visibility = View.GONE
                    findViewById<View>(R.id.disable_layout).visibility = View.GONE
                }
                2 -> {
                    mLoadingProgressBar!!.visibility = View.VISIBLE
                    Glide.with(this)
                        .asGif()
                        .load(R.raw.book_progress)
                        .into(bookProgressView!!)
                    findViewById<View>(R.id.disable_layout).visibility = View.VISIBLE
                }
                4 -> runTaskShareFacebook(params[0] as Uri)
                6 -> runTaskShowToast(params[0] as String)
                7 -> runTaskShareGoogle(params[0] as Uri)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /** Opens the invite screen once the page has loaded. */
    fun setShowInviteAfterWebView() {
        // Read in onPageFinished, which opens the invite screen after the next page finishes
        // loading and then clears this flag.
        m_showInviteAfterWebView = true
    }

    /** Shows the bottom button (hidden while the keyboard is up) with the text and click listener given. */
    fun setBottomButton(text: String?, listener: View.OnClickListener?) {
        binding.webviewBottomButton.text = text
        binding.webviewBottomButton.setOnClickListener(listener)
        // This tag turns on the keyboard check in onGlobalLayout, which may then hide the button
        // again.
        binding.webviewBottomButton.tag = "DisplayBottomButton"
        binding.webviewBottomButton.visibility = View.VISIBLE
    }

    fun setPTAReviewSubmittedText(text: CharSequence?) {
        binding.ptaReviewSubmitted.text = text
        binding.ptaReviewSubmitted.visibility = View.VISIBLE
    }

    /** The toolbar's menu button; this generation's menu is the home screen with its navigation. */
    fun enableToolbarMenuButton() {
        mToolbar?.setNavigationIcon(R.drawable.menu_btn)
        mToolbar?.setNavigationOnClickListener { startActivity(HomeIntent(this)) }
    }

    /** The toolbar spinner filled with the names of the user's schools, in the session's order. */
    fun getMultipleSchoolPTASpinner(listener: CustomSpinner.CustomSpinnerEventListener?): CustomSpinner? {
        // The spinner is kept so that updateSpinnerAdapter can later refill it with current names.
        mSchoolSpinner = getToolbarSpinner(listener, promoNames())
        return mSchoolSpinner
    }

    fun updateSpinnerAdapter() {
        // Rebuilds the adapter from the current session promos, for example after the user's
        // schools change.
        mSchoolSpinner?.adapter = SimpleSpinnerAdapter(this, promoNames())
    }

    private fun promoNames(): Array<String> =
        Data.appSession().promos?.map { it.orgName ?: "" }?.toTypedArray() ?: arrayOf()

    protected fun runTaskShareFacebook(uri: Uri) {
        val description = uri.getQueryParameter("description")
        // The locale parameter is appended to the "link" value as text, with "&" as the separator.
        val link = uri.getQueryParameter("link") + "&locale=en_US"
        val title = uri.getQueryParameter("name")
        val helper = FacebookHelper.getInstance(this)
        helper!!.shareLinkOnFacebook(this, this, link,
            title, null, description)
    }

    protected fun runTaskShareGoogle(uri: Uri) {
        val url = uri.getQueryParameter("url")
        // The same URL is passed as both link arguments.
        GoogleHelper.shareLinkOnGoogle(this, url, url)
    }

    protected fun runTaskShowToast(message: String?) {
        // A null message shows nothing; otherwise the toast stays for 1500 ms.
        message?.apply {
            ToastUtil(this@WebViewActivity).showCustomMessage(this, 1500)
        }
    }

    companion object
}
