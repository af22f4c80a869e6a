/*
 * Provides a base activity that wraps each screen's layout in a DrawerLayout root. The root holds
 * a content frame and, when enabled, a bottom navigation frame, and the activity manages the
 * shared toolbar on top. Each bottom-nav tab keeps a list of launch intents in the app session:
 * onCreate appends to it, onNewIntent replaces an entry, onDestroy removes one, and tab taps, soft
 * back and forced closes read these lists to bring existing activities to the front instead of
 * stacking new ones. A layout listener, registered from onResume to onPause, hides the bottom bar
 * while the soft keyboard is open. Subclasses must call enableBottomBar or set currentBottomNavId
 * before calling super.onCreate, because the root view is built from that flag. A session listener
 * and the nested MyTask upload locally saved reviews in the background once a user is set, tracked
 * by a counter shared by every instance.
 */
package com.pelnonix.android.ypmobile

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.pelnonix.android.task.ActivityResultTask
import com.pelnonix.android.task.DialogTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.task.Tasks
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.adapters.SimpleSpinnerAdapter
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.data.RatingAttribute
import com.pelnonix.android.ypmobile.data.Review
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.data.session.AppSession
import com.pelnonix.android.ypmobile.dialog.ResendEmailConfirmationDialog
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen
import com.pelnonix.android.ypmobile.enums.ToolbarMenuItem
import com.pelnonix.android.ypmobile.intent.CouponSRPIntent
import com.pelnonix.android.ypmobile.intent.HomeIntent
import com.pelnonix.android.ypmobile.intent.ProfileIntent
import com.pelnonix.android.ypmobile.intent.SearchIntent
import com.pelnonix.android.ypmobile.log.BottomNavigationLogging
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.log.ToolbarLogging
import com.pelnonix.android.ypmobile.task.SubmitReviewTask
import com.pelnonix.android.ypmobile.util.CustomSpinner
import com.pelnonix.android.ypmobile.util.LocalStorageUtil
import java.util.concurrent.atomic.AtomicInteger

/**
 * Base for screens that use the shared toolbar and optional bottom bar; subclass layouts go
 * through the setContentView overloads, which fill the content frame rather than replacing the
 * root view.
 */
abstract class YPContainerActivity : YPActivity() {

    /**
     * Registered with the app session in onCreate and removed in onDestroy; being lateinit,
     * onDestroy relies on onCreate having assigned it.
     */
    private lateinit var mSessionListener: MySessionListener
    /**
     * Cached by the actionBarToolbar getter; it stays null until a layout containing
     * R.id.toolbar_actionbar is set, and most toolbar helpers below do nothing while it is null.
     */
    private var mActionBarToolbar: Toolbar? = null
    private var mSpinner: CustomSpinner? = null
    private var mRootView: ViewGroup? = null
    private var mBottomNavigationView: BottomNavigationView? = null
    /**
     * Set by onNewIntent when the delivered intent carried FLAG_ACTIVITY_REORDER_TO_FRONT on API
     * 24 or later, and read by finish to move the task back to the front.
     */
    private var mIsReorderedToFront: Boolean = false
    /**
     * Read by createRootView and setContentView; it must be true before onCreate builds the root,
     * or the bottom frame and bar are never created for this activity.
     */
    private var mEnableBottomBar: Boolean = false
    /**
     * When true, the shared back listener only hides the keyboard and finishes, skipping the
     * tab-stack navigation in onSoftBackPressed.
     */
    private var mActionBarToolbarXIcon: Boolean = false
    /**
     * Last keyboard state seen by the layout listener, so the show and hide handlers run only when
     * the state changes.
     */
    private var mKeyboardVisible: Boolean = false
    private var mHideNavBar: Boolean = false
    /**
     * Holds the last item passed to onBottomNavClick.
     */
    private var previousBottomNavItem: MenuItem? = null
    /**
     * Sent as the request id with the deals page-view log in onBottomNavClick.
     */
    internal var ypRequestId: String? = null
    /**
     * Selects public or private for prop73 in the Me page-view log.
     */
    internal var mIsPublicProfile: Boolean = false

    /**
     * Inflates into the content frame instead of the window, so the bottom frame stays in place.
     * With the bar enabled, the frame gets bottom padding equal to the bar height so content is
     * not drawn under it. Reading actionBarToolbar afterwards binds the toolbar if the new layout
     * has one.
     */
    override fun setContentView(layoutResID: Int) {
        val contentView = contentView
        contentView.removeAllViews()
        // With a non-null parent, inflate attaches the layout and returns the parent, so the
        // padding below is applied to the content frame itself.
        val view = layoutInflater.inflate(layoutResID, contentView)
        if (mEnableBottomBar) {
            view.setPadding(0, 0, 0, bottomNavHeight)
        }
        actionBarToolbar
    }

    /**
     * Unlike the resource overload, both view overloads add no bottom padding for the bar.
     */
    override fun setContentView(view: View) {
        val contentView = contentView
        contentView.removeAllViews()
        contentView.addView(view)
        actionBarToolbar
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        val contentView = contentView
        contentView.removeAllViews()
        contentView.addView(view, params)
        actionBarToolbar
    }

    /**
     * The root is built after super.onCreate and installed through the superclass setContentView.
     * This bypasses the overrides, which would look for a content frame that does not exist yet.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        mRootView = createRootView()
        super.setContentView(mRootView)
        actionBarToolbar
        if (mEnableBottomBar) {
            setBottomNavView(R.layout.bottom_nav_view)
        }
        mSessionListener = MySessionListener()
        Data.appSession().addListener(mSessionListener)
        // Appends this activity's intent to the current tab's list, for example [Home] becomes
        // [Home, Details]. A tab id of 0 means no tab is current. Launches flagged no-history are
        // not recorded. The infix and binds tighter than ==, so the flag is masked before the
        // comparison.
        if (currentBottomNavId != 0 && intent.flags and Intent.FLAG_ACTIVITY_NO_HISTORY == 0) {
            var arrayList: ArrayList<Intent>?
            val buttonNavigationMap = Data.appSession().bottomNavigationStack
            arrayList = buttonNavigationMap[currentBottomNavId]
            if (arrayList == null) {
                arrayList = ArrayList<Intent>()
            }
            // Inserting at index size is an append; the list is then written back through the
            // session setter.
            arrayList.add(arrayList.size, intent)
            buttonNavigationMap[currentBottomNavId] = arrayList
            Data.appSession().bottomNavigationStack = buttonNavigationMap
        }
    }

    /**
     * An intent marked forceCloseActivity comes from forceActivityToFinish: its entry is dropped
     * from the current tab's list and the activity finishes without further stack changes.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra("forceCloseActivity", false)) {
            updateBackStack(intent)
            finish()
            return
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && (intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) > 0) {
            mIsReorderedToFront = true
        }
        // Replaces the first entry with the same short class name by the new intent, so later
        // returns to this screen reuse its latest extras. Nothing changes when the tab has no list
        // or no entry matches.
        val buttonNavigationMap = Data.appSession().bottomNavigationStack
        val arrayList = buttonNavigationMap[currentBottomNavId] ?: return
        // component!! throws for an intent without an explicit component.
        val targetClassName = intent.component!!.shortClassName
        for (i in arrayList.indices) {
            val cls = arrayList[i].component!!.shortClassName
            if (cls == targetClassName) {
                arrayList[i] = intent
                buttonNavigationMap[currentBottomNavId] = arrayList
                Data.appSession().bottomNavigationStack = buttonNavigationMap
                break
            }
        }
    }

    /**
     * The keyboard listener and the checked-tab sync apply only when the bar was created.
     * getSelectedItem's result, with search reported as action_bpp, becomes the session-wide
     * current tab.
     */
    override fun onResume() {
        super.onResume()
        BottomNavigationLogging.setActivity(javaClass.simpleName)
        if (mBottomNavigationView != null) {
            contentView.viewTreeObserver.addOnGlobalLayoutListener(mLayoutKeyboardVisibilityListener)
            currentBottomNavId = getSelectedItem(mBottomNavigationView!!)
        }
    }

    /**
     * Pairs with the registration in onResume, so a paused screen does not react to layout passes.
     */
    override fun onPause() {
        super.onPause()
        if (mBottomNavigationView != null) {
            contentView.viewTreeObserver.removeOnGlobalLayoutListener(mLayoutKeyboardVisibilityListener)
        }
    }

    /**
     * Drops this activity's entry from each tab list by short class name. With several instances
     * of the same class, the first matching entry per tab is removed, which is not necessarily
     * this instance's.
     */
    override fun onDestroy() {
        super.onDestroy()
        Data.appSession().removeListener(mSessionListener)
        val cls = intent.component!!.shortClassName
        removeIntentFromMap(cls)
    }

    // remove this intent from all the existing bottom navigation stacks
    private fun removeIntentFromMap(className: String) {
        // Only these tab ids are scanned. The search tab is stored as R.id.action_bpp.
        val navButtonIdArray = intArrayOf(R.id.action_home, R.id.action_search, R.id.action_bpp, R.id.action_deals, R.id.action_me)
        val buttonNavigationMap = Data.appSession().bottomNavigationStack
        for (navButtonId in navButtonIdArray) {
            if (buttonNavigationMap.containsKey(navButtonId)) {
                var arrayList: ArrayList<Intent>
                arrayList = buttonNavigationMap[navButtonId] ?: continue
                if (arrayList.size > 0) {
                    // The break right after removeAt stops the index loop before it runs past the
                    // shortened list, so at most one entry per tab is removed.
                    for (j in arrayList.indices) {
                        val cls = arrayList[j].component!!.shortClassName
                        if (cls == className) {
                            arrayList.removeAt(j)
                            break
                        }
                    }
                    buttonNavigationMap[navButtonId] = arrayList
                }
            }
        }
    }

    /**
     * Does nothing without a signed-in user or for a verified one. Otherwise the verify dialog is
     * opened from a background task, which skips it when a dialog is already in the foreground.
     */
    protected fun showAccountVerification(hideWelcomeSection: Boolean) {
        if (Data.appSession().user == null) {
            return
        } else {
            if (!isAccountVerified) {
                Tasks.execBG(MyTask(TASK_SHOW_VERIFY_ALERT, hideWelcomeSection))
            }
        }
    }

    /**
     * True only when a user, its profile and the profile's verified flag are all present and set;
     * any null counts as unverified.
     */
    val isAccountVerified: Boolean
        get() = (Data.appSession().user != null
                && Data.appSession().user!!.profile != null
                && Data.appSession().user!!.profile.verified)

    /**
     * Shows the spinner inside the toolbar layout, hides the title and installs a new adapter for
     * the given items with the first one selected. Returns null, changing nothing, when no toolbar
     * is bound.
     */
    fun getToolbarSpinner(listener: CustomSpinner.CustomSpinnerEventListener?, spinnerItems: Array<String>?): CustomSpinner? {
        // the spinner replaces the default title
        if (mActionBarToolbar != null) {
            mActionBarToolbar!!.findViewById<View>(R.id.toolbar_spinner).visibility = View.VISIBLE
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            mSpinner = findViewById(R.id.toolbar_spinner)
            mSpinner!!.setListener(listener)
            val spinnerAdapter = SimpleSpinnerAdapter(this, spinnerItems)
            mSpinner!!.setSelection(0)
            mSpinner!!.adapter = spinnerAdapter
            // Posted 50 ms later because the spinner has no width until it is laid out; if the
            // width is still 0 then, the drop-down keeps its default width.
            mSpinner!!.postDelayed({
                if (mSpinner!!.width > 0) {
                    mSpinner!!.dropDownWidth = mSpinner!!.width
                }
            }, 50)
            return mSpinner
        }
        return null
    }

    /**
     * Needs the support action bar, so call it only after a layout with the toolbar is set;
     * otherwise the !! throws.
     */
    fun hideDefaultToolbarTitle() {
        supportActionBar!!.setDisplayShowTitleEnabled(false)
    }

    /**
     * Writes the title into the centred text view of the given toolbar layout at 20sp and clears
     * the toolbar's own title so only one title shows. Bold is only added, never removed, so a
     * reused view keeps an earlier bold face.
     */
    fun reformToolbarTitle(title: String?, navigationButton: View, useBoldTextStyle: Boolean) {
        if (mActionBarToolbar != null) {
            val textView = navigationButton
                    .findViewById<TextView>(R.id.toolbar_center_title_item)
            textView.text = title
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            if (useBoldTextStyle) {
                textView.typeface = Typeface.DEFAULT_BOLD
            }
            textView.visibility = View.VISIBLE
            mActionBarToolbar!!.title = null
        }
    }

    /**
     * Same as reformToolbarTitle, but with 16sp text.
     */
    fun reformShowtimeToolbarTitle(title: String?, navigationButton: View, useBoldTextStyle: Boolean) {
        if (mActionBarToolbar != null) {
            val textView = navigationButton
                    .findViewById<TextView>(R.id.toolbar_center_title_item)
            textView.text = title
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            if (useBoldTextStyle) {
                textView.typeface = Typeface.DEFAULT_BOLD
            }
            textView.visibility = View.VISIBLE
            mActionBarToolbar!!.title = null
        }
    }

    /**
     * Fixes the button at 32 by 25 dp with 7 dp of left padding; at density 2.0 that is 64 by 50
     * px and 14 px.
     */
    fun resizeNavigationButton(navButton: View) {
        val layoutParams = Toolbar.LayoutParams(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, resources.displayMetrics).toInt(), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25f, resources.displayMetrics).toInt())
        navButton.layoutParams = layoutParams
        // Add left padding
        navButton.setPadding(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7f, resources.displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics).toInt())
    }

    /**
     * Configures the single primary item from toolbar_menu using the toolbar's tag: a
     * ToolbarMenuItem picks the title and, for the icon variants, the drawable. With no toolbar,
     * no tag or an unlisted value, the item stays as inflated. A tag of any other type makes the
     * cast throw.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        val inflater = menuInflater
        inflater.inflate(R.menu.toolbar_menu, menu)
        if (mActionBarToolbar != null) {
            val menuTag = mActionBarToolbar!!.tag as ToolbarMenuItem?
            if (menuTag != null) {
                when (menuTag) {
                    ToolbarMenuItem.MENU_ITEM_SUBMIT -> {
                        menu.findItem(R.id.menu_item_primary)
                                .setVisible(true).setTitle(resources.getString(R.string.submit))
                    }
                    ToolbarMenuItem.MENU_ITEM_SAVE -> {
                        menu.findItem(R.id.menu_item_primary)
                                .setVisible(true).setTitle(resources.getString(R.string.save))
                    }
                    ToolbarMenuItem.MENU_ITEM_EDIT -> {
                        menu.findItem(R.id.menu_item_primary)
                                .setVisible(true).setTitle(resources.getString(R.string.edit))
                    }
                    ToolbarMenuItem.MENU_ITEM_NEXT -> {
                        menu.findItem(R.id.menu_item_primary)
                                .setVisible(true).setTitle(resources.getString(R.string.next))
                    }
                    ToolbarMenuItem.MENU_ITEM_DELETE -> {
                        menu.findItem(R.id.menu_item_primary)
                                .setVisible(true).setTitle(resources.getString(R.string.delete))
                    }
                    ToolbarMenuItem.MENU_ITEM_CLEAR -> {
                        menu.findItem(R.id.menu_item_primary)
                                .setVisible(true).setTitle(resources.getString(R.string.clear_all))
                    }
                    ToolbarMenuItem.MENU_ITEM_DONE -> {
                        menu.findItem(R.id.menu_item_primary)
                                .setVisible(true).setTitle(resources.getString(R.string.done))
                    }
                    ToolbarMenuItem.MENU_ITEM_INFO -> {
                        menu.findItem(R.id.menu_item_primary)
                                .setVisible(true).setTitle(resources.getString(R.string.info))
                    }
                    ToolbarMenuItem.MENU_ITEM_RATE -> {
                        menu.findItem(R.id.menu_item_primary)
                                .setVisible(true).setTitle(resources.getString(R.string.rate))
                    }
                    ToolbarMenuItem.MENU_ITEM_ADD_ICON -> {
                        //Icon
                        menu.findItem(R.id.menu_item_primary)
                                .setVisible(true)
                                .setTitle(resources.getString(R.string.add)).setIcon(R.drawable.ic_add_normal_white)
                    }
                    ToolbarMenuItem.MENU_ITEM_ADD_TEXT -> {
                        menu.findItem(R.id.menu_item_primary)
                                .setVisible(true)
                                .setTitle(resources.getString(R.string.add))
                    }
                    ToolbarMenuItem.MENU_ITEM_ADD_PHOTO -> {
                        //Icon
                        menu.findItem(R.id.menu_item_primary)
                                .setVisible(true)
                                .setTitle(resources.getString(R.string.add)).setIcon(R.drawable.ic_add_photo_icon)
                    }
                    ToolbarMenuItem.MENU_ITEM_3DOT_ICON -> {
                        //Icon
                        menu.findItem(R.id.menu_item_primary)
                                .setVisible(true)
                                .setTitle(resources.getString(R.string.more_options)).setIcon(R.drawable.ic_hdr_more)
                    }
                    ToolbarMenuItem.MENU_ITEM_SHARE_ICON -> {
                        //Icon
                        menu.findItem(R.id.menu_item_primary)
                                .setVisible(true)
                                .setTitle(resources.getString(R.string.share)).setIcon(R.drawable.ic_social_share_blue)
                    }
                    ToolbarMenuItem.MENU_ITEM_INVITE_ICON -> {
                        //Icon
                        menu.findItem(R.id.menu_item_primary)
                                .setVisible(true)
                                .setTitle(resources.getString(R.string.invite)).setIcon(R.drawable.ic_hdr_invite)
                    }
                    ToolbarMenuItem.MENU_ITEM_SETTING -> {
                        //Icon
                        menu.findItem(R.id.menu_item_primary)
                                .setVisible(true)
                                .setTitle(resources.getString(R.string.settings)).setIcon(R.drawable.ic_hdr_setting)
                    }
                    // The map and list titles are literal strings, not string resources.
                    ToolbarMenuItem.MENU_ITEM_MAP -> {
                        //Icon
                        menu.findItem(R.id.menu_item_primary).setVisible(true).setTitle("Map").setIcon(R.drawable.ic_hdr_map)
                    }
                    ToolbarMenuItem.MENU_ITEM_LIST -> {
                        //Icon
                        menu.findItem(R.id.menu_item_primary).setVisible(true).setTitle("List").setIcon(R.drawable.ic_hdr_list)
                    }
                    else -> {
                    }
                }
            }
        }
        // Returning true lets the inflated menu be shown.
        return true
    }

    /**
     * Shared back handler. In back-arrow mode it first navigates the tab stack, then in every case
     * hides the keyboard and finishes this activity. For example, on Details with the stack [Home,
     * Results, Details], Results is brought to the front and Details finishes.
     */
    private val onBackClickListener = View.OnClickListener { v ->
        if (!mActionBarToolbarXIcon) {
            onSoftBackPressed()
        }
        AppUtil.hideVirtualKeyboard(this@YPContainerActivity, v)
        finish()
    }

    /**
     * Always installs the back arrow first. With xIcon, the supplied listener replaces the shared
     * one, but the icon stays the back arrow and mActionBarToolbarXIcon is not changed.
     */
    fun enableToolbarBackButton(xIcon: Boolean, listener: View.OnClickListener?) {
        enableToolbarBackButton()
        if (xIcon) {
            if (mActionBarToolbar != null) {
                mActionBarToolbar!!.setNavigationOnClickListener(listener)
            }
        }
    }

    /**
     * Unlike the no-argument overload, this one does not change the toolbar's visibility.
     */
    fun enableToolbarBackButton(xIcon: Boolean) {
        if (mActionBarToolbar != null) {
            mActionBarToolbarXIcon = xIcon
            mActionBarToolbar!!.setNavigationIcon(if (xIcon) R.drawable.ic_hdr_cancel else R.drawable.ic_hdr_back)
            mActionBarToolbar!!.setNavigationOnClickListener(onBackClickListener)
        }
    }

    fun enableToolbarBackButton() {
        if (mActionBarToolbar != null) {
            mActionBarToolbar!!.visibility = View.VISIBLE
            mActionBarToolbar!!.setNavigationIcon(R.drawable.ic_hdr_back)
            mActionBarToolbar!!.setNavigationOnClickListener(onBackClickListener)
        }
    }

    /**
     * Uses the toolbar layout's own nav_cancel button instead of the toolbar's navigation icon.
     */
    fun enableToolbarBackButtonSpinner() {
        if (mActionBarToolbar != null) {
            mActionBarToolbar!!.findViewById<ImageButton>(R.id.nav_cancel).setImageResource(R.drawable.ic_hdr_back)
            mActionBarToolbar!!.findViewById<View>(R.id.nav_cancel).visibility = View.VISIBLE
            mActionBarToolbar!!.findViewById<View>(R.id.nav_cancel).setOnClickListener(onBackClickListener)
            resizeNavigationButton(mActionBarToolbar!!.findViewById<View>(R.id.nav_cancel))
        }
    }

    /**
     * Rebuilds the toolbar content: its children are removed, and a fresh toolbar_actionbar layout
     * is added with a back arrow and the given string resource as the centred title. X mode is
     * set, so the shared handler, used when listener is null, finishes without tab navigation.
     */
    fun enableToolbarBackArrowButton(string: Int, listener: View.OnClickListener?) {
        if (mActionBarToolbar != null) {
            mActionBarToolbarXIcon = true
            mActionBarToolbar!!.removeAllViews()
            // Inflated without a parent, so the layout root's own params are dropped and addView
            // below gives it default ones.
            val navigationButton = layoutInflater
                    .inflate(R.layout.toolbar_actionbar, null)
            val textView = navigationButton
                    .findViewById<TextView>(R.id.toolbar_center_title_item)
            val navigationView = navigationButton.findViewById<ImageButton>(R.id.nav_cancel)
            navigationView.setImageResource(R.drawable.ic_arrow_back)
            resizeNavigationButton(navigationView)
            if (listener == null) {
                navigationView.setOnClickListener(onBackClickListener)
            } else {
                navigationView.setOnClickListener(listener)
            }
            navigationView.visibility = View.VISIBLE
            textView.text = getString(string)
            textView.visibility = View.VISIBLE
            mActionBarToolbar!!.addView(navigationButton)
        }
    }

    /**
     * The passed view hosts the custom nav_cancel button; clearing the toolbar's navigation icon
     * leaves only one back control. X mode is set, so a tap only hides the keyboard and finishes.
     */
    fun enableToolbarSearchBackButton(toolbar: View) {
        if (mActionBarToolbar != null) {
            mActionBarToolbarXIcon = true
            val navigationView = toolbar.findViewById<ImageButton>(R.id.nav_cancel)
            navigationView.setImageResource(R.drawable.ic_hdr_back)
            toolbar.findViewById<View>(R.id.nav_cancel).setOnClickListener(onBackClickListener)
            toolbar.findViewById<View>(R.id.nav_cancel).visibility = View.VISIBLE
            mActionBarToolbar!!.setNavigationIcon(null)
        }
    }

    /**
     * Like enableToolbarSearchBackButton, but the icon and X mode follow xIcon; toolbar must not
     * be null.
     */
    fun enableToolbarNavBackButton(xIcon: Boolean, toolbar: View?) {
        if (mActionBarToolbar != null) {
            mActionBarToolbarXIcon = xIcon
            val navigationView = toolbar!!.findViewById<ImageButton>(R.id.nav_cancel)
            navigationView.setImageResource(if (xIcon) R.drawable.ic_hdr_cancel else R.drawable.ic_hdr_back)
            toolbar.findViewById<View>(R.id.nav_cancel).setOnClickListener(onBackClickListener)
            toolbar.findViewById<View>(R.id.nav_cancel).visibility = View.VISIBLE
            mActionBarToolbar!!.setNavigationIcon(null)
        }
    }

    /**
     * Hiding also removes the navigation icon. Both branches need the support action bar, and
     * hiding also needs the cached toolbar.
     */
    fun showToolbarDefaultItems(show: Boolean) {
        if (show) {
            supportActionBar!!.setHomeButtonEnabled(true)
            supportActionBar!!.setDisplayShowTitleEnabled(true)
        } else {
            supportActionBar!!.setHomeButtonEnabled(false)
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            mActionBarToolbar!!.setNavigationIcon(null)
        }
    }

    /**
     * Looks the toolbar up lazily and installs it as the support action bar once. A miss is not
     * cached, so later calls retry after a new layout is set; once found, a toolbar in a later
     * layout is not picked up.
     */
    val actionBarToolbar: Toolbar?
        get() {
            if (mActionBarToolbar == null) {
                mActionBarToolbar = findViewById(R.id.toolbar_actionbar)
                if (mActionBarToolbar != null) {
                    setSupportActionBar(mActionBarToolbar)
                }
            }
            return mActionBarToolbar
        }

    /**
     * Makes the item visible. Null or empty text keeps its current text, and a null listener keeps
     * its current click handler. Clicks are routed through LogClickListener.
     */
    fun showDualActionToolBarItem(textViewId: Int, text: String?, listener: View.OnClickListener?) {
        if (mActionBarToolbar != null) {
            val textViewItem = mActionBarToolbar!!.findViewById<TextView>(textViewId)
            textViewItem.visibility = View.VISIBLE
            if (text != null && text.length != 0) {
                textViewItem.text = text
            }
            if (listener != null) {
                textViewItem.setOnClickListener(LogClickListener.get(listener))
            }
        }
    }

    /**
     * @param isIgnoreLogClick true to ignore LogClickListener
     */
    fun showDualActionToolBarItem(textViewId: Int, text: String?, listener: View.OnClickListener?, isIgnoreLogClick: Boolean) {
        if (mActionBarToolbar != null) {
            val textViewItem = mActionBarToolbar!!.findViewById<TextView>(textViewId)
            textViewItem.visibility = View.VISIBLE
            if (text != null && text.length != 0) {
                textViewItem.text = text
            }
            if (listener != null) {
                if (isIgnoreLogClick) {
                    textViewItem.setOnClickListener(listener)
                } else {
                    textViewItem.setOnClickListener(LogClickListener.get(listener))
                }
            }
        }
    }

    /**
     * GONE also makes the color and enabled setters below skip this item until it is shown again.
     */
    fun hideDualActionToolBarItem(textViewId: Int) {
        if (mActionBarToolbar != null) {
            val textViewItem = mActionBarToolbar!!.findViewById<View>(textViewId)
            textViewItem.visibility = View.GONE
        }
    }

    /**
     * colorId is a color resource resolved here; hidden or missing items are left unchanged.
     */
    fun setDualActionToolBarItemColor(textViewId: Int, colorId: Int) {
        if (mActionBarToolbar != null) {
            val textViewItem = mActionBarToolbar!!.findViewById<TextView>(textViewId)
            if (textViewItem != null && textViewItem.visibility == View.VISIBLE) {
                val color = resources.getColor(colorId)
                textViewItem.setTextColor(color)
            }
        }
    }

    /**
     * A missing toolbar or item is ignored.
     */
    fun setDualActionToolBarItemAllCaps(textViewId: Int, allCaps: Boolean) {
        mActionBarToolbar?.findViewById<TextView>(textViewId)?.isAllCaps = allCaps
    }

    fun setDualActionToolBarItemTextSize(textViewId: Int, size: Int) {
        mActionBarToolbar?.findViewById<TextView>(textViewId)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, size.toFloat())
    }

    fun setDualActionToolBarItemEnabled(textViewId: Int, enabled: Boolean) {
        if (mActionBarToolbar != null) {
            val textViewItem = mActionBarToolbar!!.findViewById<TextView>(textViewId)
            if (textViewItem != null && textViewItem.visibility == View.VISIBLE) {
                textViewItem.isEnabled = enabled
            }
        }
    }

    /**
     * Unlike setDualActionToolBarItemColor, the value goes straight into ForegroundColorSpan as a
     * color, not as a resource. The title is rebuilt from plain text, so earlier spans are lost,
     * and the menu needs at least one item.
     */
    fun setToolbarMenuItemTextColor(colorId: Int) {
        if (mActionBarToolbar != null) {
            // Only the first menu item changes color
            val s = SpannableString(mActionBarToolbar!!.menu.getItem(0).title.toString())
            s.setSpan(ForegroundColorSpan(colorId), 0, s.length, 0)
            mActionBarToolbar!!.menu.getItem(0).title = s
        }
    }

    /**
     * Child order is a contract: contentView reads child 0 and bottomNavView reads child 1. The
     * bottom frame therefore exists only when mEnableBottomBar was set before this runs.
     */
    private fun createRootView(): ViewGroup {
        val contentView = FrameLayout(this)
        // DrawerLayout.LayoutParams with no gravity make both children ordinary content views
        // rather than drawers.
        var params: ViewGroup.LayoutParams = DrawerLayout.LayoutParams(0, 0)
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        contentView.layoutParams = params
        var bottomNavView: FrameLayout? = null
        if (mEnableBottomBar) {
            bottomNavView = FrameLayout(this)
            params = DrawerLayout.LayoutParams(0, 0)
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            bottomNavView.layoutParams = params
        }
        val rootView = DrawerLayout(this)
        rootView.addView(contentView)
        if (mEnableBottomBar) {
            rootView.addView(bottomNavView)
        }
        return rootView
    }

    /**
     * The frame that every setContentView overload fills; valid only after onCreate has built the
     * root.
     */
    val contentView: ViewGroup
        get() = mRootView!!.getChildAt(0) as ViewGroup

    /**
     * Fails when the bottom frame was not created.
     */
    private val bottomNavView: ViewGroup
        get() = mRootView!!.getChildAt(1) as ViewGroup

    /**
     * In a subclass this must run before super.onCreate, because createRootView reads the flag
     * there.
     */
    fun enableBottomBar() {
        mEnableBottomBar = true
    }

    /**
     * Truncated to whole pixels; for example, 56.5 px becomes 56.
     */
    val bottomNavHeight: Int
        get() = resources.getDimension(R.dimen.nav_bar_height).toInt()

    /**
     * Fills the bottom frame with the bar layout, rounds only the bar's top corners and checks the
     * current tab. The bar's background must be a MaterialShapeDrawable, or the cast throws.
     */
    private fun setBottomNavView(navBarLayout: Int) {
        val bottomNavView = bottomNavView
        bottomNavView.removeAllViews()
        val toolbarRoot = layoutInflater
                .inflate(navBarLayout, bottomNavView)
        mBottomNavigationView = toolbarRoot.findViewById(R.id.bottom_navigation)
        //update bottom_nav rounded corner
        val cornerRadius = resources.getDimension(R.dimen.bottom_nav_rounded_corner)
        val bottomNavBackground = mBottomNavigationView!!.background as MaterialShapeDrawable
        val shapeAppearanceModel = bottomNavBackground.getShapeAppearanceModel()
                .toBuilder().setTopLeftCorner(CornerFamily.ROUNDED, cornerRadius)
                .setTopRightCorner(CornerFamily.ROUNDED, cornerRadius).build()
        bottomNavBackground.setShapeAppearanceModel(shapeAppearanceModel)

        // inflate returned the bottom frame itself, so this tag is set on that frame.
        toolbarRoot.setTag(R.id.tag_deny_onclick, true)
        mBottomNavigationView!!.setOnNavigationItemSelectedListener(this.BottomNavClickListener())
        mBottomNavigationView!!.labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_LABELED
        // action_bpp is how the search tab is stored, so it is mapped back to the action_search
        // menu item; 0 means there is no tab to check.
        if (currentBottomNavId != 0) {
            val menu = mBottomNavigationView!!.menu
            menu.findItem(if (currentBottomNavId == R.id.action_bpp) R.id.action_search else currentBottomNavId).isChecked = true
        }
        BottomNavigationLogging.setActivity(javaClass.simpleName)
    }

    /** Keeps the bottom bar hidden when the keyboard closes, until showNavBar. */
    fun hideNavBarOnKeyBoardHide() {
        mHideNavBar = true
    }

    /** Shows the bottom bar again; it follows the keyboard from then on. */
    fun showNavBar() {
        mHideNavBar = false
        mBottomNavigationView?.visibility = View.VISIBLE
    }

    /**
     * Skipped while hideNavBarOnKeyBoardHide is in force. Otherwise, after 10 ms on the calling
     * thread's looper, it restores the bottom padding and shows the bar.
     */
    private fun onKeyboardHidden() {
        if (mHideNavBar) {
            return
        }
        Handler().postDelayed({
            contentView.setPadding(0, 0, 0, bottomNavHeight)
            mBottomNavigationView!!.visibility = View.VISIBLE
        }, 10)
    }

    /**
     * Drops the padding so content can use the space the hidden bar leaves.
     */
    private fun onKeyboardShown() {
        contentView.setPadding(0, 0, 0, 0)
        mBottomNavigationView!!.visibility = View.GONE
    }

    /**
     * Treats a gap of more than 15% of the root height below the visible frame as an open
     * keyboard. For example, with a 2000 px root, r.bottom 1200 gives 800 > 300, so shown;
     * r.bottom 1880 gives 120, so hidden. Only a change of state calls the handlers.
     */
    private var mLayoutKeyboardVisibilityListener = ViewTreeObserver.OnGlobalLayoutListener {
        val r = Rect()
        val contentView = contentView
        contentView.getWindowVisibleDisplayFrame(r)
        val screenHeight = contentView.rootView
                .height
        // r.bottom is the position above soft keypad or device button.
        // if keypad is shown, the r.bottom is smaller than that before.
        val keypadHeight = screenHeight - r.bottom
        val isShow = keypadHeight > screenHeight * 0.15
        if (mKeyboardVisible != isShow) {
            if (isShow) {
                onKeyboardShown()
            } else {
                onKeyboardHidden()
            }
        }
        mKeyboardVisible = isShow
    }

    /**
     * Returns the first checked item's id, reporting action_search as action_bpp to match how the
     * tab is stored, or 0 when nothing is checked.
     */
    private fun getSelectedItem(navigationView: BottomNavigationView): Int {
        val menu = navigationView.menu
        val size = navigationView.menu.size()
        for (i in 0 until size) {
            val item = menu.getItem(i)
            if (item.isChecked) {
                return if (item.itemId == R.id.action_search) R.id.action_bpp else item.itemId
            }
        }
        return 0
    }

    /**
     * After finishing, a non-root activity that was reordered to the front on API 24 or later asks
     * ActivityManager to bring its task forward with MOVE_TASK_NO_USER_ACTION.
     */
    override fun finish() {
        super.finish()
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N
                && !isTaskRoot && mIsReorderedToFront) {
            val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            am.moveTaskToFront(taskId, ActivityManager.MOVE_TASK_NO_USER_ACTION)
        }
    }

    /**
     * System back only logs and defers to the superclass; tab-stack navigation happens only in
     * onSoftBackPressed.
     */
    override fun onBackPressed() {
        logBackButtonClick()
        super.onBackPressed()
    }

    /**
     * Returns to the previous screen in the current tab by re-sending its stored intent with
     * reorder-to-front and single-top and without clear-top, so the screens in between stay. For
     * example, [Home, Results, Details] starts Results. With one entry or no list, it falls back
     * to the superclass back.
     */
    open fun onSoftBackPressed() {
        val buttonNavigationMap = Data.appSession().bottomNavigationStack
        val arrayList = buttonNavigationMap[Data.appSession().currentBottomNavId]
        if (arrayList != null && arrayList.size > 1) {
            val intent = arrayList[arrayList.size - 2]
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            // The infix calls group left to right: (flags or SINGLE_TOP) and not CLEAR_TOP.
            intent.flags = intent.flags or Intent.FLAG_ACTIVITY_SINGLE_TOP and Intent.FLAG_ACTIVITY_CLEAR_TOP.inv()
            startActivity(intent)
        } else {
            super.onBackPressed()
        }
        logBackButtonClick()
    }

    /**
     * Handles a forced close: removes the first entry with the intent's class from the current
     * tab, and when exactly one entry remains brings it to the front. For example, closing Details
     * in [Home, Details] leaves [Home], which is restarted reordered.
     */
    private fun updateBackStack(intent: Intent) {
        val buttonNavigationMap = Data.appSession().bottomNavigationStack
        val arrayList = buttonNavigationMap[currentBottomNavId]
        if (arrayList != null) {
            val targetClassName = intent.component!!.shortClassName
            if (arrayList.size > 0) {
                for (j in arrayList.indices) {
                    val cls = arrayList[j].component!!.shortClassName
                    if (cls == targetClassName) {
                        arrayList.removeAt(j)
                        break
                    }
                }
                buttonNavigationMap[currentBottomNavId] = arrayList
            }
            // Only the tab's first activity is left: bring it back to front
            if (arrayList.size == 1) {
                val firstIntent = arrayList[arrayList.size - 1]
                firstIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                firstIntent.flags = firstIntent.flags or Intent.FLAG_ACTIVITY_SINGLE_TOP and Intent.FLAG_ACTIVITY_CLEAR_TOP.inv()
                startActivity(firstIntent)
            }
        }
    }

    // Relaunch the intent so that the activity finishes itself in onNewIntent.
    private fun forceActivityToFinish(intent: Intent) {
        // onNewIntent checks this extra. Single-top and reorder-to-front deliver the intent to the
        // running instance instead of a new one, and removing clear-top keeps the activities above
        // it.
        intent.putExtra("forceCloseActivity", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.flags = intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP.inv()
        startActivity(intent)
    }

    /**
     * Stored in the session, so every instance shares it. Setting it also enables the bottom bar,
     * so a subclass can set it before super.onCreate instead of calling enableBottomBar.
     */
    var currentBottomNavId: Int
        get() = Data.appSession().currentBottomNavId
        set(navId) {
            enableBottomBar()
            Data.appSession().currentBottomNavId = navId
        }

    /**
     * Opens the private profile on its first tab.
     */
    private fun startMyStuff() {
        var profileIntent: ProfileIntent
        profileIntent = ProfileIntent(this)
        profileIntent.setProfilePrivate()
        profileIntent.setSelectedTab(0)
        startActivity(profileIntent)
    }

    /**
     * createRootView gave the content frame DrawerLayout.LayoutParams, which are margin params, so
     * the cast holds; the bottom margin becomes the system navigation bar height.
     */
    fun setNavigationBarMargin() {
        val params = contentView.layoutParams as ViewGroup.MarginLayoutParams
        params.bottomMargin = ViewUtil.getNavigationBarHeight(this)
        contentView.requestLayout()
    }

    /**
     * Runs one of the TASK_* operations with its arguments.
     */
    private inner class MyTask(private val m_id: Int, vararg args: Any) : Task<Void>() {

        /**
         * Kept for execute, which spreads them into the handler chosen by m_id.
         */
        private val m_args: Array<out Any>

        init {
            m_args = args
        }

        /**
         * Unknown ids do nothing. Exceptions are printed and swallowed, so the caller never sees a
         * failure.
         */
        override fun execute(): Void? {
            try {
                when (m_id) {
                    TASK_ENTER_LOCATION -> runTaskEnterLocation(*m_args)
                    TASK_START_ACTIVITY -> runTaskStartActivity(*m_args)
                    TASK_SHOW_VERIFY_ALERT -> runTaskShowVerifyAlert(*m_args)
                    // The finally decrements the shared counter even when the upload throws, and
                    // the decrement that reaches 0 clears the in-progress flag. For example, with
                    // three queued uploads the flag clears only after the third one finishes.
                    TASK_UPLOAD_REVIEW -> try {
                        runTaskUploadReview(*m_args)
                    } finally {
                        if (pendingReviewUploads.decrementAndGet() == 0) {
                            isReviewUploadInProgress = false
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }

        /**
         * Expects the callback intent as the only argument. Opens search in location mode through
         * ActivityResultTask. On RESULT_OK with data, the chosen location is stored in the session
         * and the callback intent is started from a UI task. Cancel, no data or a missing extra
         * leave the location unchanged.
         */
        private fun runTaskEnterLocation(vararg args: Any) {
            try {
                val callbackIntent = args[0] as Intent
                val task = ActivityResultTask(this@YPContainerActivity)
                val intent = SearchIntent(this@YPContainerActivity)
                intent.setSearchTypeLocation()
                task.setIntent(intent)
                val result = task.execute()
                if (result.code == Activity.RESULT_OK) {
                    val data = result.data
                    if (data != null) {
                        val location = data.getParcelableExtra<Location>("location")!!
                        Data.appSession().location = location
                        Tasks.execUI(MyTask(TASK_START_ACTIVITY, callbackIntent))
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * The single argument is the hideWelcome flag passed on to the dialog.
         */
        private fun runTaskShowVerifyAlert(vararg args: Any) {
            val hideWelcomeSection: Boolean
            hideWelcomeSection = args[0] as Boolean
            val task = DialogTask(this@YPContainerActivity)
            if (task.isDialogInForeground) {
                return
            }
            task.setDialog(ResendEmailConfirmationDialog::class.java)
            task.setFlag("hideWelcome", hideWelcomeSection)
            try {
                task.execute()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        /**
         * Scheduled through Tasks.execUI by runTaskEnterLocation.
         */
        private fun runTaskStartActivity(vararg args: Any) {
            startActivity(args[0] as Intent)
        }

        /**
         * Expects the stored review key and the Review. A missing ypId, request id, body or token
         * throws; execute catches it, and the review stays stored. The rating is truncated, so 4.7
         * is sent as 4. Without a user, nothing is sent.
         */
        private fun runTaskUploadReview(vararg args: Any) {
            val reviewKey: String
            val review: Review

            reviewKey = args[0] as String
            review = args[1] as Review

            val postParams = HashMap<String, String>()

            postParams["listing_id"] = reviewKey
            val ypId = review.business.impression.ypId!!
            postParams["ypid"] = ypId
            postParams["source"] = "YPMOBILE"
            val requestId = review.businessRequestId!!
            postParams["request_id"] = requestId
            val rating = review.rating.toInt().toString()
            postParams["value"] = rating
            val reviewBody = review.body!!
            postParams["body"] = reviewBody
            addRatingAttributes(postParams, "attribute[%d]", review.ratingAttributes)

            if (Data.appSession().user != null) {
                val accessTokenStr = Data.appSession().user!!.accessToken.token!!
                postParams["oauth_token"] = accessTokenStr
                val task = SubmitReviewTask(this@YPContainerActivity)
                task.setUserId(Data.appSession().user!!.profile.userId)
                task.setPostParams(postParams)
                // The local copy is deleted only when execute returns without throwing.
                try {
                    task.execute()
                    logSubmitReviewSuccess()
                    LocalStorageUtil.getInstance().deleteLocalReview(reviewKey)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }

        /**
         * Adds one field per attribute, keyed by formatting its id into idFormat, with the score's
         * string as the value; for example, id 12 gives attribute[12]. A null array adds nothing.
         */
        private fun addRatingAttributes(postParams: HashMap<String, String>, idFormat: String,
                                        ratingAttributes: Array<RatingAttribute>?) {
            if (ratingAttributes != null) {
                for (ratingAttribute in ratingAttributes) {
                    val key = String.format(idFormat, ratingAttribute.id)
                    val value = ratingAttribute.score.toString()
                    postParams[key] = value
                }
            }
        }

        /**
         * Adds user_id only when the profile has a non-empty id.
         */
        private fun logSubmitReviewSuccess() {
            val extras = Bundle()
            val user = Data.appSession().user
            if (user != null && !TextUtils.isEmpty(user.profile.userId)) {
                extras.putString("user_id", user.profile.userId)
            }
            extras.putString("events", "event10")
            Log.admsClick(this@YPContainerActivity, extras)
        }

    }

    /**
     * Queues one background upload per stored review, adding their count to the shared counter
     * before any upload can finish so early completions cannot drop it to 0 too soon. With no
     * stored reviews, the flag is cleared only if no earlier uploads are pending. Verified
     * accounts also clear unverified photo data.
     */
    protected fun uploadLocalReviews() {
        isReviewUploadInProgress = true

        val savedReviewMap = LocalStorageUtil.getInstance().mSavedReviewMap!!
        // The flag is cleared again once every queued upload has finished.
        pendingReviewUploads.addAndGet(savedReviewMap.size)
        if (!savedReviewMap.isEmpty()) {
            for ((reviewKey, review) in savedReviewMap) {
                Tasks.execBG(MyTask(TASK_UPLOAD_REVIEW, reviewKey, review))
            }
        } else if (pendingReviewUploads.get() == 0) {
            isReviewUploadInProgress = false
        }

        if (isAccountVerified) {
            LocalStorageUtil.getInstance().clearUnverifiedPhotoData()
        }
    }

    /**
     * Logs the tapped item and hands it to launchActivity.
     */
    private inner class BottomNavClickListener : BottomNavigationView.OnNavigationItemSelectedListener {

        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            Log.admsAndYpcstViewClick(this@YPContainerActivity, item.itemId)
            launchActivity(item)
            //Returning false so the selected nav button won't be highlighted.
            return false
        }
    }

    /**
     * onBottomNavClick runs before currentBottomNavId changes, so its logging sees the tab being
     * left. Tapping the current tab, search excepted, clears that tab's stack. Another tab resumes
     * its newest stored intent, or starts its base screen when it has none. Search always starts
     * fresh. The session then stores the tapped id as is.
     */
    private fun launchActivity(item: MenuItem) {
        onBottomNavClick(item)
        val buttonNavigationMap = Data.appSession().bottomNavigationStack
        if (item.itemId == currentBottomNavId && item.itemId != R.id.action_search) {
            clearBackStack(buttonNavigationMap, item)
        } else {
            var arrayList = buttonNavigationMap[item.itemId]
            if (arrayList == null || arrayList.size <= 0 || item.itemId == R.id.action_search) {
                launchBaseActivity(item)
            } else {
                // Only single-top is added here; any clear-top flag is left as stored.
                val intent = arrayList[arrayList.size - 1]
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                intent.flags = intent.flags or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }
        }
        currentBottomNavId = item.itemId
    }

    /**
     * Relaunches every entry after the first with forceCloseActivity, so each finishes itself and
     * leaves the list in onNewIntent; the list is not trimmed here. For example, [Home, A, B]
     * relaunches A and B, leaving Home.
     */
    private fun clearBackStack(buttonNavigationMap: HashMap<Int, ArrayList<Intent>>, item: MenuItem) {
        val arrayList = buttonNavigationMap[item.itemId]
        if (arrayList != null) {
            for (i in 1 until arrayList.size) {
                val intent = arrayList[i]
                forceActivityToFinish(intent)
            }
            buttonNavigationMap[item.itemId] = arrayList
        }
        Data.appSession().bottomNavigationStack = buttonNavigationMap
    }

    /**
     * action_bpp and any other id start nothing.
     */
    private fun launchBaseActivity(item: MenuItem) {
        when (item.itemId) {
            R.id.action_home -> startActivity(HomeIntent(this))
            R.id.action_search -> startSearchActivity()
            R.id.action_deals -> startCoupon()
            R.id.action_me -> startMyStuff()
        }
    }

    /**
     * Started for a result with request code 111.
     */
    private fun startSearchActivity() {
        startActivityForResult(SearchIntent(this), 111)
    }

    private fun startCoupon() {
        startActivity(CouponSRPIntent(this@YPContainerActivity))
    }

    /**
     * Starts an upload when the user property changes to a non-null user who has stored reviews
     * while no upload is in progress; other properties are ignored.
     */
    private inner class MySessionListener : Session.Listener {
        override fun onSessionChanged(session: Session, property: String) {
            if (AppSession.USER == property) {
                //upload local reviews once a user is set
                if (Data.appSession().user != null && LocalStorageUtil.getInstance().hasLocalReview() && !isReviewUploadInProgress()) {
                    uploadLocalReviews()
                }
            }
        }
    }

    /**
     * The category comes from the tab that was current before the tap, not the tapped one, and
     * unmatched ids leave it null. Each tapped tab then logs its own page view under its page id.
     */
    open fun onBottomNavClick(item: MenuItem) {
        var category: String? = null
        when (Data.appSession().currentBottomNavId) {
            R.id.action_home -> category = "home"
            R.id.action_me -> category = "account_mystuff"
            R.id.action_search -> category = "search_interface"
            R.id.action_bpp -> category = "MIP_business_detail"
            R.id.action_deals ->
                category = "search_results_deals"
        }
        when (item.itemId) {
            R.id.action_me -> logMePageView(category)
            R.id.action_home -> logADMSHomePageView(category)
            R.id.action_search -> Log.admsAndYpcstPageView(this, category, "1109", null)
            R.id.action_deals -> Log.admsAndYpcstPageView(this, category, "406", ypRequestId)
        }
        previousBottomNavItem = item
    }

    /**
     * Logs the Me page twice: an ADMS page view with the category and profile visibility, and a
     * YPCST view with page id 1187.
     */
    private fun logMePageView(category: String?) {
        val extras = Bundle()
        extras.putString("prop73", if (mIsPublicProfile) "public" else "private")
        extras.putString("pageName", category)
        extras.putString("prop8", category)
        Log.admsPageView(this, extras)
        val bundle = Bundle()
        bundle.putString("pageId", "1187")
        Log.ypcstPageView(this, bundle)
    }

    private fun logADMSHomePageView(category: String?) {
        val bundle = Bundle()
        bundle.putString("pageName", category)
        bundle.putString("prop8", category)
        bundle.putString("eVar48", "Mobyp:homepage:yellowfloatingsearch")
        // enabled needs both system notification permission and the user's push setting to be
        // true; a null setting counts as disabled.
        bundle.putString("eVar28", if (AppUtil.isNotificationEnabled(this@YPContainerActivity) && Data.userSettings().receivePushNotification().get() == true) "enabled" else "disabled")
        Log.admsPageView(applicationContext, bundle)
    }

    /**
     * The enum tag takes precedence over the string tag. With neither, or with no toolbar, nothing
     * is logged, and tags of other types make the casts throw.
     */
    private fun logBackButtonClick() {
        if (mActionBarToolbar == null) {
            return
        }
        var screenLogTag: String? = mActionBarToolbar!!.getTag(R.id.toolbar_log_screen_string) as String?
        val logTag = mActionBarToolbar!!.getTag(R.id.toolbar_log_screen_enum) as ToolbarLogScreen?
        if (logTag != null) {
            screenLogTag = logTag.toString()
        }
        if (screenLogTag != null) {
            Log.ypcstToolbarClick(this, ToolbarLogging.logYPCSTBackClick(screenLogTag))
            Log.admsToolbarClick(this, ToolbarLogging.logADMSBackClick(screenLogTag))
        }
    }

    /**
     * Shared by every instance, so an upload started from one screen blocks new ones from all
     * screens until it finishes.
     */
    companion object {

        /**
         * Ids dispatched by MyTask.execute.
         */
        private const val TASK_ENTER_LOCATION = 2
        private const val TASK_START_ACTIVITY = 3
        private const val TASK_SHOW_VERIFY_ALERT = 4
        private const val TASK_UPLOAD_REVIEW = 5

        /**
         * Set by uploadLocalReviews and cleared when pendingReviewUploads reaches 0.
         */
        private var isReviewUploadInProgress: Boolean = false

        /**
         * Counts review uploads that are queued but not yet finished; it is atomic because each
         * upload ends on its own background task.
         */
        private val pendingReviewUploads = AtomicInteger(0)

        fun isReviewUploadInProgress(): Boolean {
            return isReviewUploadInProgress
        }
    }
}
