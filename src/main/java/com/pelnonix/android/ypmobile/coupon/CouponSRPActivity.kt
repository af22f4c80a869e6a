/*
 * Shows coupon results as a row of category tabs over a pager, with a toolbar search box that
 * shows the active term and location. onCreate builds the pager adapter from the fixed category
 * list and a request id, then wires the tab strip, whose custom views are collected in
 * mCustomTabViewArray. It then reads the incoming search term: a known category selects its tab,
 * while any other term turns tab 0 into a manual-search tab. When no location is known, a
 * permission request or resolveLocation opens the coupon search screen, and the result comes back
 * through onNewIntent. Page changes, tab clicks and changeToAllCategory share mManualTabPresent,
 * m_selectedTab and mSearchTerm, and each path that leaves the manual tab restores tab 0's click
 * listener, clears the adapter's manual search and refreshes the pages.
 */
package com.pelnonix.android.ypmobile.coupon

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager

import com.pelnonix.android.libhelper.google.AndroidPermissionManager
import com.pelnonix.android.libhelper.google.IAndroidPermissionListener
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPBroadcast
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.intent.CouponSearchIntent
import com.pelnonix.android.ypmobile.intent.SearchIntent
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.util.UIUtil
import com.pelnonix.android.ypmobile.view.SlidingTabLayout
import com.pelnonix.android.ypmobile.view.YPViewPager

import java.util.ArrayList
import java.util.UUID

class CouponSRPActivity : YPContainerActivity(), View.OnClickListener, IAndroidPermissionListener, Session.Listener {

    private lateinit var mYPViewPager: YPViewPager
    var tabs: SlidingTabLayout? = null
    private var mToolbar: Toolbar? = null
    private var mSearchTextView: TextView? = null
    var m_selectedTab = 0
    private var mCustomTabViewArray: ArrayList<View>? = null
    private var mSearchTerm: String? = null
    private lateinit var mReceiver: FavoritesBroadcastReceiver
    /**
     * Array order fixes each tab's index, so index 0 ("All") is also the slot reused as the
     * manual-search tab.
     */
    private val m_couponCategories = arrayOf("All", "Auto", "Dining", "Entertainment", "Medical", "Health & Beauty", "Shopping", "Home", "Pets", "Professional", "Travel & Leisure", "Services")

    /**
     * True while tab 0 shows a free-text term instead of "All".
     */
    private var mManualTabPresent = false
    /**
     * Set by resolveLocation so the next onNewIntent keeps the current intent and its searchTerm;
     * cleared at the end of onNewIntent.
     */
    private var mResolveLocationTriggered: Boolean = false
    /**
     * Lets one onPageSelected call pass without undoing a manual tab that onNewIntent has just
     * created.
     */
    private var mSkipResetManualTabLogic: Boolean = false
    /**
     * Location captured on each click, so onNewIntent can tell whether the location changed while
     * another screen was open.
     */
    private var mLastLocation: Location? = null
    /**
     * Last broadcast action and its time, used by the receiver to drop repeats.
     */
    private var previousAction: String? = ""
    private var previousActionTimeStamp: Long = 0

    /**
     * Case-insensitive match of mSearchTerm against the categories; on a hit it stores that index
     * in m_selectedTab, so "dining" selects tab 2. On a miss m_selectedTab is left as it was.
     * mSearchTerm must be non-null, which callers ensure by checking isEmpty first.
     */
    private fun checkIfSearchTermIsCategory(): Boolean {
        for (i in m_couponCategories.indices) {
            if (mSearchTerm!!.compareTo(m_couponCategories[i], ignoreCase = true) == 0) {
                m_selectedTab = i
                return true
            }
        }
        return false
    }

    private val viewPagerPageChangeListener: ViewPager.OnPageChangeListener
        get() = object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Dropping the term means a later resolveLocation fills searchTerm with the newly
                // selected category instead of an old term.
                intent?.removeExtra("searchTerm")
                // if we have a manual tab present, then reset back to normal
                if (mManualTabPresent && !mSkipResetManualTabLogic) {
                    mManualTabPresent = false
                    if (mCustomTabViewArray!![0] != null) {
                        tabs!!.addTabClickListener(mCustomTabViewArray!![0])
                    }
                    (mYPViewPager.adapter as CouponPagerAdapter).setManualSearch(false, null)
                    mYPViewPager.adapter!!.notifyDataSetChanged()
                }

                // The skip flag is honored only once.
                mSkipResetManualTabLogic = false
                m_selectedTab = position
                setupHeaderBar()
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        }

    private fun initHeaderBar() {
        // Clears earlier children so a repeated call does not stack a second search box in the
        // toolbar.
        mToolbar?.let {
            if (it.childCount > 0)
                it.removeAllViews()
        }
        mToolbar = actionBarToolbar
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        showToolbarDefaultItems(false)
        val params = Toolbar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        params.marginStart = resources.getDimension(R.dimen.search_box_left_right_margin).toInt()
        params.marginEnd = resources.getDimension(R.dimen.search_box_left_right_margin).toInt()
        val searchLayout = layoutInflater.inflate(R.layout.toolbar_searchbox, null)
        mSearchTextView = searchLayout.findViewById(R.id.toolbar_search_field)
        // The field is not focusable and its key listener is removed below, so it only reacts to
        // clicks, which open a search screen in onClick.
        if (mSearchTextView != null) {
            mSearchTextView!!.isFocusable = false
        }
        // Runs before the layout is attached; setupHeaderBar only needs mToolbar and
        // mSearchTextView to be set.
        setupHeaderBar()
        mSearchTextView?.setOnClickListener(this)
        searchLayout.findViewById<View>(R.id.toolbar_sub_search_arrow_coupon).visibility = View.VISIBLE
        searchLayout.findViewById<View>(R.id.toolbar_sub_search_arrow_coupon).setOnClickListener(this)
        mSearchTextView?.setPadding(resources.getDimension(R.dimen.sb_left_padding_coupon_arrow).toInt(), 0, resources.getDimension(R.dimen.sb_left_padding_drawable).toInt(), 0)
        searchLayout.findViewById<View>(R.id.toolbar_search_icon).setOnClickListener(this)
        val searchTextViewSearch = searchLayout.findViewById<View>(R.id.toolbar_search_field) as EditText
        searchTextViewSearch.keyListener = null
        searchLayout.findViewById<View>(R.id.toolbar_loc_icon).visibility = View.GONE
        searchLayout.findViewById<View>(R.id.yellow_divider).visibility = View.GONE
        mSearchTextView?.visibility = View.VISIBLE
        searchLayout.layoutParams = params
        mToolbar?.addView(searchLayout)
        mToolbar?.invalidate()
    }

    private fun resolveLocation() {
        // onNewIntent checks this flag to keep the current intent instead of adopting the one
        // returned by the search screen.
        mResolveLocationTriggered = true
        val searchIntent = CouponSearchIntent(this)
        searchIntent.putExtra("loc", true)
        startActivity(searchIntent)
        // Keeps a term to restore on return; for example, with tab 3 selected and no term,
        // "Entertainment" is stored.
        if (TextUtils.isEmpty(intent.getStringExtra("searchTerm"))) {
            intent.putExtra("searchTerm", m_couponCategories[m_selectedTab])
        }
    }


    /**
     * Called for each tab view; views are inserted by position, so index 0 is tab 0's view. Tab 0
     * gets the coupon icon and the id that onClick checks for the manual tab.
     */
    private fun setCustomTabData(customView: View, position: Int) {
        mCustomTabViewArray!!.add(position, customView)
        if (position == 0) {
            customView.findViewById<View>(R.id.coupon_icon).visibility = View.VISIBLE
            customView.id = R.id.coupon_custom_tab_view
        }
        val categoryText = customView.findViewById<TextView>(R.id.coupon_category)
        categoryText.text = mYPViewPager.adapter!!.getPageTitle(position)
    }

    /**
     * Builds "term  |  location" with the term in one color and the separator plus location in
     * another. With location source 0 the label is the current-location string; otherwise it is
     * the full name, or empty when that is null. A null location leaves only "|  " after the term.
     */
    private fun setSearchTextField(searchTerm: String?) {

        val location = Data.appSession().location
        var locationString = ""
        if (location != null) {
            if (location.source == 0) {
                locationString = getString(R.string.current_location)
            } else {
                locationString = location.fullName ?: ""
            }
        }
        val boldSb = SpannableString("$searchTerm  ")
        boldSb.setSpan(ForegroundColorSpan(Color.parseColor("#222222")), 0, boldSb.length, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
        mSearchTextView!!.text = boldSb

        val lightSb = SpannableString("|  $locationString")
        lightSb.setSpan(ForegroundColorSpan(Color.parseColor("#777777")), 0, lightSb.length, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)

        mSearchTextView!!.append(lightSb)
        mSearchTextView?.setPadding(resources.getDimension(R.dimen.sb_left_padding_coupon_arrow).toInt(), 0, resources.getDimension(R.dimen.sb_left_padding_drawable).toInt(), 0)
    }

    private fun setupHeaderBar() {
        // On page 0 with a manual tab the header shows the typed term; otherwise it shows the
        // title of m_selectedTab, such as "Pets" for index 8.
        val searchTerm = if ((mYPViewPager.currentItem == 0 && mManualTabPresent)) {
            mSearchTerm
        } else {
            mYPViewPager.adapter!!.getPageTitle(m_selectedTab).toString()
        }
        // The shown term is also stored in the SRP session.
        Data.srpSession().couponLastSearchTerm = searchTerm
        if (mToolbar != null && mSearchTextView != null) {
            setSearchTextField(searchTerm)
        }
    }

    /**
     * Listens for favorite business and coupon changes through the local broadcast manager;
     * onDestroy unregisters the same receiver.
     */
    private fun updateBroadcastListeners() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(YPBroadcast.FAVORITE_BUSINESS_ADDED)
        intentFilter.addAction(YPBroadcast.FAVORITE_BUSINESS_REMOVED)
        intentFilter.addAction(YPBroadcast.FAVORITE_COUPON_ADDED)
        intentFilter.addAction(YPBroadcast.FAVORITE_COUPON_REMOVED)
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter)
    }

    /**
     * Public way to jump back to "All". It clears the manual tab if present, refreshes the pages,
     * updates the header and then moves the pager to tab 0.
     */
    fun changeToAllCategory() {
        m_selectedTab = 0
        if (mManualTabPresent) {
            mManualTabPresent = false
            if (mCustomTabViewArray!![0] != null) {
                tabs!!.addTabClickListener(mCustomTabViewArray!![0])
            }
            (mYPViewPager.adapter as CouponPagerAdapter).setManualSearch(false, null)
            mYPViewPager.adapter!!.notifyDataSetChanged()
        }
        setupHeaderBar()
        mYPViewPager.currentItem = m_selectedTab
    }

    /**
     * Denied or granted, the location search screen opens, so the user can still choose a
     * location.
     */
    override fun onAndroidPermissionDenied() {
        resolveLocation()
    }

    override fun onAndroidPermissionGranted() {
        resolveLocation()
    }

    override fun onClick(v: View) {
        // Saved before any search screen opens, for comparison in onNewIntent.
        mLastLocation = Data.appSession().location
        var onClickIntent: Intent?
        when (v.id) {
            // The search field and icon open coupon search, the location icon opens it with the
            // loc flag, and the arrow opens general search.
            R.id.toolbar_search_field, R.id.toolbar_search_icon ->
                onClickIntent = CouponSearchIntent(this)
            R.id.toolbar_loc_icon -> {
                onClickIntent = CouponSearchIntent(this)
                onClickIntent.putExtra("loc", true)
            }
            R.id.toolbar_sub_search_arrow_coupon -> onClickIntent = SearchIntent(this)
            // A click on tab 0's custom view does something only while it is the manual tab on
            // page 0: it reverts to "All". It never starts an activity.
            R.id.coupon_custom_tab_view -> {
                if ((mYPViewPager.currentItem == 0 && mManualTabPresent)) {
                    mManualTabPresent = false
                    if (mCustomTabViewArray!![0] != null) {
                        tabs!!.addTabClickListener(mCustomTabViewArray!![0])
                    }
                    (mYPViewPager.adapter as CouponPagerAdapter).setManualSearch(false, null)
                    mYPViewPager.adapter!!.notifyDataSetChanged()
                    m_selectedTab = 0
                    setupHeaderBar()
                }
                return
            }
            else -> return
        }
        startActivity(onClickIntent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        currentBottomNavId = R.id.action_deals
        super.onCreate(savedInstanceState)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        setContentView(R.layout.activity_coupon_srp)
        ViewUtil.addOnClickListeners(window.decorView, LogClickListener.get(this))
        var extras: Bundle
        var id: String?
        if (savedInstanceState == null) {
            extras = Bundle()
            id = UUID.randomUUID().toString()
        } else {
            extras = savedInstanceState
            id = savedInstanceState.getString("bizRequestId")
        }

        ypRequestId = id
        extras.putString("bizRequestId", ypRequestId)

        val adapter = CouponPagerAdapter(supportFragmentManager,
                m_couponCategories, extras)
        (findViewById<YPViewPager>(R.id.coupons_tabs_view_pager))?.apply {
            mYPViewPager = this
            mYPViewPager.adapter = adapter
        }

        // Swiping is turned off, so pages change only through tabs and code.
        mYPViewPager.setPagingEnabled(false)
        mCustomTabViewArray = ArrayList()
        tabs = findViewById(R.id.coupons_sliding_tabs)
        tabs?.apply {
            setCustomTabColorizer(object : SlidingTabLayout.TabColorizer {
                override fun getIndicatorColor(position: Int): Int {
                    return (UIUtil.getColor(this@CouponSRPActivity, R.color.transparent))
                }

                override fun getDividerColor(position: Int): Int {
                    return (UIUtil.getColor(this@CouponSRPActivity, R.color.transparent))
                }
            })
        }

        // The callback fills mCustomTabViewArray as tab views are created, so the click listener
        // for tab 0 can be attached further down.
        tabs?.setCustomTabView(R.layout.view_coupon_tab_custom_view, R.id.coupon_category, false) { v, position -> setCustomTabData(v, position) }
        tabs?.setOnPageChangeListener(viewPagerPageChangeListener)
        tabs?.setViewPager(mYPViewPager)

        // Clears the session's last non-category term before this screen reads its own term.
        Data.srpSession().setCouponsNonCategoryLastSearchTerm(null)
        mSearchTerm = intent.getStringExtra("searchTerm")
        if (!TextUtils.isEmpty(mSearchTerm)) {
            val isCategory = checkIfSearchTermIsCategory()
            // A term that matches no category keeps tab 0 selected and makes tab 0 the manual tab,
            // whose clicks are routed to onClick.
            if (m_selectedTab == 0 && !isCategory) {
                mManualTabPresent = true
                if (mCustomTabViewArray!![0] != null) {
                    mCustomTabViewArray!![0].setOnClickListener(this)
                }

                (mYPViewPager.adapter as CouponPagerAdapter).setManualSearch(true, mSearchTerm)
            }
        }
        mYPViewPager.currentItem = m_selectedTab
        // Without a session location, the activity requests permission or, if it is already
        // granted, opens the location search directly.
        if (Data.appSession().location == null) {
            if (!AndroidPermissionManager.isLocationPermissionGranted(this)) {
                AndroidPermissionManager.requestLocationPermission(this)
            } else {
                resolveLocation()
            }
        }

        // Registered here and removed in onDestroy, so onSessionChanged only runs while the
        // activity exists.
        Data.appSession().addListener(this)
        // Runs after the pager is set, because setupHeaderBar reads the pager's current item and
        // adapter.
        initHeaderBar()
        mReceiver = FavoritesBroadcastReceiver()
        updateBroadcastListeners()
    }

    override fun onDestroy() {
        Data.appSession().removeListener(this)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver)
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            startActivity(SearchIntent(this))
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // After a location resolve, the returned intent is ignored and the current one, with the
        // searchTerm set by resolveLocation, is kept.
        if (!mResolveLocationTriggered) {
            setIntent(intent)
        }
        mSearchTerm = getIntent().getStringExtra("searchTerm")
        val currentPosition = m_selectedTab
        if (!TextUtils.isEmpty(mSearchTerm)) {
            // The tab is reset before matching, because checkIfSearchTermIsCategory leaves it
            // unchanged on a miss.
            m_selectedTab = 0
            val isCategory = checkIfSearchTermIsCategory()
            if (m_selectedTab == 0 && !isCategory) {
                mManualTabPresent = true
                if (mCustomTabViewArray!![0] != null) {
                    mCustomTabViewArray!![0].setOnClickListener(this)
                }
                (mYPViewPager.adapter as CouponPagerAdapter).setManualSearch(true, mSearchTerm)
                mYPViewPager.adapter!!.notifyDataSetChanged()
                // Moving from another tab to page 0 fires onPageSelected, which would otherwise
                // clear the new manual tab; on page 0 no page change happens, so no skip is
                // needed. For example, a term such as "pizza" arriving on tab 4 creates the manual
                // tab, sets the skip flag and moves to page 0.
                if (currentPosition != 0) {
                    mSkipResetManualTabLogic = true
                }
            } else if (mLastLocation != null && mLastLocation != Data.appSession().location || mResolveLocationTriggered) {
                mYPViewPager.adapter!!.notifyDataSetChanged()
            }

            mYPViewPager.currentItem = m_selectedTab
            setupHeaderBar()
        }
        // The resolve flag lasts for a single onNewIntent.
        mResolveLocationTriggered = false
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * A change in the app session's location or user refreshes all coupon pages.
     */
    override fun onSessionChanged(session: Session, property: String) {
        when {
            session is com.pelnonix.android.ypmobile.data.session.AppSession -> {
                if ((com.pelnonix.android.ypmobile.data.session.AppSession.LOCATION == property ||
                                com.pelnonix.android.ypmobile.data.session.AppSession.USER == property)) {
                    mYPViewPager.adapter!!.notifyDataSetChanged()
                }
            }
        }
    }

    private inner class FavoritesBroadcastReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            //Removal of BrodcastReceiver duplicate issue
            if (previousAction != action || System.currentTimeMillis() - previousActionTimeStamp >= 5) {
                previousAction = action
                previousActionTimeStamp = System.currentTimeMillis()
                if (YPBroadcast.FAVORITE_COUPON_ADDED == action || YPBroadcast.FAVORITE_COUPON_REMOVED == action) {
                }
            }
        }
    }
}
