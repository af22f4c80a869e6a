/*
 * Shows a theater's movie showtimes as a swipeable set of day pages, each page listing movies with
 * their rating, runtime and times, above a horizontal strip of date chips kept in step with the
 * pager. onCreate shows a cached session result for the same theater at once, and otherwise starts
 * a download through runTask. The download stores the result in the MIP session, and
 * onSessionChanged then schedules a UI update that rebuilds the pages and the chips. When
 * ticketing is enabled, future times become buttons whose tag is a purchase URL opened in a web
 * view. Page views and clicks are logged through the analytics helpers.
 */
package com.pelnonix.android.ypmobile.bpp

import android.content.Context
import android.content.res.Configuration
import android.database.DataSetObserver
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Movie
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.data.ShowtimesResult
import com.pelnonix.android.ypmobile.data.TheaterDay
import com.pelnonix.android.ypmobile.data.session.MIPSession
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen
import com.pelnonix.android.ypmobile.intent.ShowtimesIntent
import com.pelnonix.android.ypmobile.intent.WebViewIntent
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.log.YPCST
import com.pelnonix.android.ypmobile.task.ShowtimesTask
import com.pelnonix.android.ypmobile.util.LogUtil
import com.pelnonix.android.ypmobile.util.UIUtil
import com.pelnonix.android.ypmobile.view.ShowTimeDateGridItem
import com.pelnonix.android.ypmobile.view.ShowTimeTimeGridItem

import java.util.Locale

class ShowtimesActivity : YPContainerActivity(), Session.Listener, View.OnClickListener, ViewPager.OnPageChangeListener {
    private var m_context: Context? = null
    /**
     * Shared by every ShowtimesListAdapter, so notifyListInvalidated and notifyListChanged reach
     * the lists on all pages at once; created in onCreate before any adapter can register.
     */
    private var m_listObservers: HashSet<DataSetObserver>? = null
    private var m_viewPager: ViewPager? = null
    private var m_viewGroup: ViewGroup? = null
    private var m_result: ShowtimesResult? = null
    private var mHScrollView: HorizontalScrollView? = null
    /**
     * Index of the date chip currently activated; updateHeaderBar uses it to deactivate the old
     * chip, and it is saved and restored across activity recreation.
     */
    private var m_selectedDatePos: Int = 0
    private var mBusiness: Business? = null
    /**
     * Task codes passed to execBG/execUI and dispatched again in runTask.
     */
    private var TASK_DOWNLOAD_SHOWTIMES = 0
    private val TASK_UPDATE_UI = 1

    private var m_ticketingEnabled = false

    /**
     * Sizes handed to ViewUtil.convertDp: MIN_SIZE is the width budget per time button, and
     * EDGE_PADDING plus LIST_PADDING on each side is the horizontal space taken from the row
     * width.
     */
    private val MIN_SIZE = 76
    private val EDGE_PADDING = 4
    private val LIST_PADDING = 16

    /**
     * Lists the movies of one TheaterDay; a null day or null movie list yields zero rows.
     */
    private inner class ShowtimesListAdapter(private val m_theaterDay: TheaterDay?) : ListAdapter {

        override fun areAllItemsEnabled(): Boolean {
            return true
        }

        override fun getCount(): Int {
            if (m_theaterDay != null) {
                val movies = m_theaterDay.movies
                if (movies != null) {
                    return movies.size
                }
            }
            return 0
        }

        override fun getItem(position: Int): Any? {
            if (m_theaterDay != null) {
                val movies = m_theaterDay.movies
                if (movies != null) {
                    if (position < movies.size) {
                        return movies[position]
                    }
                }
            }
            return null
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getItemViewType(position: Int): Int {
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            // convertView is reused only when it is a LinearLayout; anything else, including null,
            // gets a freshly inflated row.
            if (view !is LinearLayout) {
                val inflater = LayoutInflater.from(m_context)
                view = inflater.inflate(R.layout.view_showtimes_list_item, null)
            }
            // Reset to visible because a recycled row may have been hidden as GONE by the fallback
            // at the end of this method.
            view.visibility = View.VISIBLE
            if (m_theaterDay != null) {
                val movies = m_theaterDay.movies
                if (movies != null) {
                    if (position < movies.size) {
                        val movie = movies[position]
                        if (movie.title != null) {
                            val movTitleTV = view.findViewById<TextView>(R.id.showtimes_movie_title)
                            movTitleTV.text = movie.title

                            if (movie.ratings != null) {
                                val tmpStrB = StringBuilder()
                                val ratings = movie.ratings!!
                                // Only the first MPAA rating is used, so a movie rated "R" with a
                                // runtime of 95 gives "R, 95 min"; with no MPAA rating and runtime
                                // 95 it gives "95 min".
                                for (i in ratings.indices) {
                                    if (ratings[i].ratingsBody != null) {
                                        if (ratings[i].ratingsBody == "MPAA") {
                                            tmpStrB.append(ratings[i].code).append(", ")
                                            break
                                        }
                                    }
                                }
                                if (movie.runtime > 0) {
                                    tmpStrB.append(movie.runtime).append(" min")
                                }
                                if (tmpStrB.isNotEmpty()) {
                                    val ratingRuntimeTV = view.findViewById<TextView>(R.id.showtimes_rating_runtime)
                                    ratingRuntimeTV.text = tmpStrB.toString()
                                    view.findViewById<View>(R.id.showtimes_rating_runtime).visibility = View.VISIBLE
                                } else {
                                    view.findViewById<View>(R.id.showtimes_rating_runtime).visibility = View.GONE
                                }
                            } else {
                                view.findViewById<View>(R.id.showtimes_rating_runtime).visibility = View.GONE
                            }

                            // Both time containers start hidden because the row may be recycled
                            // from a movie shown in the other mode or with no times; only the
                            // branch that fills one makes it visible again.
                            view.findViewById<View>(R.id.showtimes_times).visibility = View.GONE
                            view.findViewById<View>(R.id.showtimes_times_time).visibility = View.GONE
                            if (movie.showtimes != null) {
                                val times = movie.showtimes!!
                                if (times.size > 0) {
                                    if (m_ticketingEnabled) {
                                        createShowTimes(view, movie)
                                    } else {
                                        // Without ticketing the times are joined into one text
                                        // line, for example "07:10PM   |   09:45PM".
                                        val timesStr = StringBuilder()
                                        for (i in times.indices) {
                                            val time = UIUtil.formatDate(times[i].dateTime, "hh:mmaa")
                                            if (timesStr.isNotEmpty()) {
                                                timesStr.append("   |   ")
                                            }
                                            timesStr.append(time)
                                        }
                                        if (timesStr.isNotEmpty()) {
                                            val showtimesTV = view.findViewById<TextView>(R.id.showtimes_times)
                                            showtimesTV.text = timesStr.toString()
                                            view.findViewById<View>(R.id.showtimes_times).visibility = View.VISIBLE
                                        }
                                    }
                                }
                            }
                            return view
                        }
                    }
                }
            }
            // Rows past the end of the list, or for a movie without a title, are hidden rather
            // than removed.
            view.visibility = View.GONE
            return view
        }

        override fun getViewTypeCount(): Int {
            return 1
        }

        override fun hasStableIds(): Boolean {
            return false
        }

        override fun isEmpty(): Boolean {
            return count == 0
        }

        override fun isEnabled(position: Int): Boolean {
            return true
        }

        override fun registerDataSetObserver(observer: DataSetObserver) {
            // Observers go into the activity-wide set, not a per-adapter one.
            m_listObservers!!.add(observer)
        }

        override fun unregisterDataSetObserver(observer: DataSetObserver) {
            m_listObservers!!.remove(observer)
        }
    }

    /**
     * Builds one page per TheaterDay of the current m_result, each holding its own ListView and
     * ShowtimesListAdapter.
     */
    private inner class ShowtimesPageAdapter : PagerAdapter() {

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun getCount(): Int {
            return m_result?.theaterDays?.size ?: 0
        }

        override fun getItemPosition(`object`: Any): Int {
            // Returning POSITION_NONE makes notifyDataSetChanged drop and rebuild every page, so a
            // new result replaces all lists instead of keeping stale adapters.
            return PagerAdapter.POSITION_NONE
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val inflater = LayoutInflater.from(m_context)
            val root = inflater.inflate(R.layout.view_showtimes_details_page, null) as LinearLayout
            val theaterDays = m_result?.theaterDays
            if (theaterDays != null) {
                if (position < theaterDays.size) {
                    val listView = root.findViewById<ListView>(R.id.showtimes_list)
                    val day = theaterDays[position]
                    listView.adapter = ShowtimesListAdapter(day)
                }
            }
            // The page is attached to the container here and removed again in destroyItem;
            // isViewFromObject works because the returned key is that same view.
            container.addView(root)
            return root
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }
    }

    /**
     * Lays the times out in rows of buttons, with as many per row as the usable width allows.
     */
    private fun createShowTimes(view: View, movie: Movie) {
        //render showtime times as buttons when ticketing is enabled
        val showtimes = movie.showtimes


        var displayWidth = m_context!!.resources.displayMetrics.widthPixels
        val display = this.resources.configuration
        //if we are in landscape mode, screen width calculation includes any extra room for navigation bar
        //so we need to subtract that height to get correct screen width for landscape calculation
        if (display.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val resources = m_context!!.resources
            val navBarIdentifier = resources.getIdentifier("navigation_bar_height", "dimen", "android")
            if (navBarIdentifier > 0) {
                displayWidth = displayWidth - resources.getDimensionPixelSize(navBarIdentifier)
            }
        }
        // Integer division gives whole buttons per row: if the padding converts to 120 px, the
        // button width to 228 px and the width is 1080 px, (1080 - 120) / 228 = 4.
        var maxPerRow = (displayWidth - ViewUtil.convertDp((EDGE_PADDING + LIST_PADDING) * 2, m_context!!)) / ViewUtil.convertDp(MIN_SIZE, m_context!!)

        val showtimesRootView = view.findViewById<ViewGroup>(R.id.showtimes_times_time)
        // Clears rows left over from a recycled list item before adding new ones.
        showtimesRootView.removeAllViews()
        var start = 0
        // With 10 times and 4 per row this adds rows for indices [0,4), [4,8) and [8,10); end is
        // clamped to the list size.
        while (start < showtimes!!.size) {
            showtimesRootView.addView(createTimeRow(movie, start, if (start + maxPerRow > showtimes.size) showtimes.size else start + maxPerRow))
            start = start + maxPerRow
        }
        showtimesRootView.visibility = View.VISIBLE
    }

    /**
     * Builds one horizontal row of time buttons for showtimes from start up to but not including
     * end.
     */
    private fun createTimeRow(movie: Movie, start: Int, end: Int): ViewGroup {
        val showtimes = movie.showtimes
        val paddingPx = ViewUtil.convertDp(EDGE_PADDING, m_context!!)
        val rowLayout = LinearLayout(m_context)
        rowLayout.isBaselineAligned = false
        rowLayout.setPadding(paddingPx, 0, paddingPx, 0)
        // Read once so every button in the row is compared against the same instant.
        val nowTS = System.currentTimeMillis()
        for (i in start until end) {
            val btnItem = ShowTimeTimeGridItem(m_context!!)
            val btnTimeText = btnItem.time
            btnItem.setTime(UIUtil.formatDate(showtimes!![i].dateTime, "hh:mmaa"))
            if (movie.ticketAffiliates != null && movie.ticketAffiliates!!.size > 0 && movie.ticketAffiliates!![0] != null) {
                // The purchase link is the first ticket affiliate's purchaseUri, followed by "+",
                // the 24-hour time and the affiliate id parameter; it is stored on the time view's
                // tag for onClickShowTimeTime.
                val urlInfo = movie.ticketAffiliates!![0].purchaseUri + "+" + UIUtil.formatDate(showtimes[i].dateTime, "kk:mm") + "&a=" + getString(R.string.fandango_affiliate_id)
                btnTimeText.tag = urlInfo
            }
            // Times already past are shown activated and greyed and get no click listener, so only
            // future times can start a purchase.
            if (showtimes[i].dateTime!!.time < nowTS) {
                btnTimeText.isActivated = true
                btnItem.setTextColor("#FFCCCCCC")
            } else {
                btnTimeText.setOnClickListener(this)
            }
            rowLayout.addView(btnItem)
        }
        return rowLayout
    }

    /**
     * Sends an analytics page view and a YPCST impression, with the page name and function chosen
     * by whether ticketing is enabled.
     */
    private fun logPageView() {
        val props = Bundle()
        props.putString("pageName", "MIP_showtimes")
        if (mBusiness!!.impression.headingCode != null) {
            props.putString("prop62", mBusiness!!.impression.headingCode)
        }
        if (mBusiness!!.listingType != null) {
            // Any listing type other than "free", compared case-insensitively, is reported as
            // "advertiser".
            if (mBusiness!!.listingType.equals("free", ignoreCase = true)) {
                props.putString("prop61", "free")
            } else {
                props.putString("prop61", "advertiser")
            }
        }

        val pageValueSb = StringBuilder()
        val pageFunctionSb: StringBuilder
        if (m_ticketingEnabled) {
            pageValueSb.append("showtimes-tickets")
            pageFunctionSb = StringBuilder("Showtimes & Tickets")
        } else {
            pageValueSb.append("showtimes")
            pageFunctionSb = StringBuilder("Showtimes")
        }

        props.putString("prop60", pageValueSb.toString())
        //omniture
        Log.admsPageView(this, props)


        val impressionPros = Bundle()
        impressionPros.putString("moi", "8")
        //Page Function
        impressionPros.putString("pf", pageFunctionSb.toString())

        if (mBusiness != null) {
            impressionPros.putParcelable("business", mBusiness)
        }

        Log.ypcstImpression(this@ShowtimesActivity, impressionPros)
    }

    private fun logShowTimeDateClick() {
        val clickProps = Bundle()
        clickProps.putString("linkType", "132")
        Log.ypcstClick(this@ShowtimesActivity, clickProps)
    }

    /**
     * Logs a time-button click both as an analytics click with link code 1279 and as a YPCST ad
     * click for the business.
     */
    private fun logShowTimeTimeClick() {
        val clickProps = Bundle()
        clickProps.putString("prop6", "1279")
        clickProps.putString("eVar6", "1279")
        clickProps.putString("prop8", "MIP_showtimes")
        clickProps.putString("eVar8", "MIP_showtimes")
        val business = mBusiness
        if (business != null) {
            // Click events are only added when a business is present.
            clickProps.putString("events", LogUtil.getClickEvents(business))
        }
        Log.admsClick(this, clickProps)


        var ypcst = YPCST(this)
        ypcst.adClick("1279", mBusiness);
    }

    private fun notifyListChanged() {
        for (observer in m_listObservers!!) {
            observer.onChanged()
        }
    }

    /**
     * Run before notifyListChanged in runTaskUpdateUI, so every registered list is told its data
     * is invalid and then that it changed.
     */
    private fun notifyListInvalidated() {
        for (observer in m_listObservers!!) {
            observer.onInvalidated()
        }
    }

    private fun onClickShowTimeTime(view: View) {
        // Views without a String tag, such as those with no ticket affiliate, are ignored.
        val btnTag = view.tag as? String ?: return
        val intent = WebViewIntent(this)
        intent.setTitle("Buy Movie Tickets")
        intent.setUrl(btnTag)
        startActivity(intent)
        // Logged after the web view is started.
        logShowTimeTimeClick()
    }

    private fun onClickShowtimeDate(position: Int) {
        // Tapping the chip that is already selected does nothing and logs nothing; otherwise
        // moving the pager triggers onPageSelected, which updates the chips.
        if (position != m_selectedDatePos) {
            m_viewPager!!.currentItem = position
            logShowTimeDateClick()
        }
    }

    /**
     * Downloads seven days of showtimes for the business's theater; visible controls whether a
     * loading dialog is shown.
     */
    private fun runTaskDownloadShowtimes(visible: Boolean) {
        val task = ShowtimesTask(this)
        task.setTheaterId(mBusiness!!.theaterId)
        task.setDays(7)
        try {
            try {
                if (visible) {
                    showLoadingDialog()
                }
                val theaterDays = task.execute()
                if (theaterDays != null) {
                    // Only a non-null result is stored in the session; the page is refreshed in
                    // response to the session's change notice, not here.
                    Data.mipSession().showtimesResult = theaterDays
                }
            } catch (th: Exception) {
                showMessageDialog("Showtimes not available!", "The movie showtimes for this theater are not currently available. Sorry about that.")
                th.printStackTrace()
            }

        } finally {
            if (visible) {
                hideLoadingDialog()
            }
        }
    }

    /**
     * Refreshes the pager, the lists and the date chips from m_result; isPageViewOnly moves the
     * pager back to the saved date position.
     */
    private fun runTaskUpdateUI(isPageViewOnly: Boolean) {
        val viewPager = m_viewPager
        // An empty result shows the unavailable message but the refresh still runs, so stale pages
        // are cleared.
        if (viewPager!!.adapter!!.count == 0) {
            showMessageDialog("Showtimes not available!", "The movie showtimes for this theater are not currently available. Sorry about that.")
        }
        viewPager!!.adapter!!.notifyDataSetChanged()
        if (isPageViewOnly) {
            viewPager!!.currentItem = m_selectedDatePos
        }
        notifyListInvalidated()
        notifyListChanged()
        // The chips are rebuilt unselected, so updateHeaderBar must follow to activate the chip
        // for the current page.
        setupShowtimeDateView()
        updateHeaderBar(viewPager!!.currentItem)
    }

    private fun setUpToolbar() {

        val toolbar = actionBarToolbar

        val actionBarLayout = layoutInflater.inflate(R.layout.toolbar_actionbar, null)
        enableToolbarSearchBackButton(actionBarLayout)


        val cancelIV = actionBarLayout.findViewById<View>(R.id.nav_cancel)
        resizeNavigationButton(cancelIV)

        // The toolbar title is the business name followed by " Showtimes".
        val title = mBusiness!!.name + " Showtimes"
        reformShowtimeToolbarTitle(title, actionBarLayout, false)

        //set screen name for analytics
        if (toolbar != null) {
            toolbar.setTag(R.id.toolbar_log_screen_enum, ToolbarLogScreen.MIP_SHOWTIMES)
        }

        toolbar?.addView(actionBarLayout)



        // Hides the default title so only the custom layout's title shows.
        supportActionBar!!.setDisplayShowTitleEnabled(false)
    }

    /**
     * Rebuilds the date strip with one chip per TheaterDay in m_result; requires m_result and its
     * theaterDays to be non-null.
     */
    private fun setupShowtimeDateView() {
        m_viewGroup = findViewById<ViewGroup>(R.id.showtime_date_content)
        mHScrollView = findViewById<HorizontalScrollView>(R.id.showtime_date_horizontal_scrollvew)
        m_viewGroup?.removeAllViews()
        val theaterDays = m_result!!.theaterDays!!
        val numberOfDays = theaterDays.size
        for (i in 0 until numberOfDays) {
            val btnItem = ShowTimeDateGridItem(this)
            // The first chip is always labelled TODAY; the rest show the upper-cased short weekday
            // in the default locale.
            val day: String = if (i == 0) {
                "TODAY"
            } else {
                UIUtil.formatDate(theaterDays[i].day, "EEE").uppercase(Locale.getDefault())
            }
            btnItem.setDay(day)
            btnItem.setMonth(UIUtil.formatDate(theaterDays[i].day, "MMM").uppercase(Locale.getDefault()))
            btnItem.setDate(UIUtil.formatDate(theaterDays[i].day, "d"))
            // All chips share one id, so onClick recognises a chip by id and reads its page index
            // from the tag.
            btnItem.tag = i
            btnItem.id = R.id.griditem_showtime_date
            btnItem.setOnClickListener(this)

            m_viewGroup?.addView(btnItem)
        }
    }

    /**
     * Activates the chip for posit, scrolls the strip by one chip width toward it and deactivates
     * the previously selected chip.
     */
    private fun updateHeaderBar(posit: Int) {
        val wrapper = m_viewGroup
        if (wrapper != null && posit < wrapper.childCount) {
            // An already active chip is left alone; after a rebuild, when posit equals
            // m_selectedDatePos, the chip is only activated with no scroll.
            if (!wrapper.getChildAt(posit).isActivated) {
                wrapper.getChildAt(posit).isActivated = true
                if (m_selectedDatePos != posit) {
                    // Moving from date 2 to date 3 scrolls right by chip 3's width; moving from 3
                    // to 2 scrolls left by chip 2's width.
                    mHScrollView!!.smoothScrollBy(if (m_selectedDatePos > posit) -wrapper.getChildAt(posit).width else wrapper.getChildAt(posit).width, 0)
                    wrapper.getChildAt(m_selectedDatePos).isActivated = false
                    m_selectedDatePos = posit
                }
            }
        }
    }

    /**
     * Routes date chip taps to onClickShowtimeDate and time button taps to onClickShowTimeTime;
     * other ids are ignored.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.griditem_showtime_date ->
                onClickShowtimeDate(view.tag as Int)
            R.id.showtimes_times_btn -> onClickShowTimeTime(view)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        m_context = this

        m_listObservers = HashSet()

        mBusiness = intent.getParcelableExtra(ShowtimesIntent.KEY_BUSINESS)
        m_ticketingEnabled = intent.getBooleanExtra(ShowtimesIntent.KEY_TICKETING_ENABLED, false)

        setContentView(R.layout.activity_showtimes)
        // Registered before any download starts so the session's change notice is received;
        // removed in onDestroy.
        Data.mipSession().addListener(this)

        if (savedInstanceState != null) {
            // Restores the selected date after recreation; the chips themselves are rebuilt later.
            m_selectedDatePos = savedInstanceState.getInt("selectedDatePos")
        }
        m_viewPager = findViewById<ViewPager>(R.id.showtimes_pager)
        if (m_viewPager != null) {
            m_viewPager!!.setOnPageChangeListener(this)
        }
        if (m_viewPager != null) {
            m_viewPager!!.adapter = ShowtimesPageAdapter()
        }

        val result = Data.mipSession().showtimesResult
        if (result != null) {
            // A cached result is used only when it belongs to this theater; then it is shown at
            // once and, on a fresh start, refreshed silently without a loading dialog.
            if (result.theaterId == mBusiness!!.theaterId) {
                m_result = result
                runTaskUpdateUI(false)
                // After recreation the cached result is reused without another download.
                if (savedInstanceState == null) {
                    execBG(TASK_DOWNLOAD_SHOWTIMES, false)
                }
            } else {
                // A result for a different theater, or none at all, triggers a download with the
                // loading dialog.
                execBG(TASK_DOWNLOAD_SHOWTIMES, true)
            }
        } else {
            execBG(TASK_DOWNLOAD_SHOWTIMES, true)
        }

        setUpToolbar()
    }

    override fun onDestroy() {
        Data.mipSession().removeListener(this)
        super.onDestroy()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    /**
     * Keeps the date strip in step with swipes as well as chip taps.
     */
    override fun onPageSelected(position: Int) {
        updateHeaderBar(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            // While the user drags, parent views are asked not to take over the touch stream.
            m_viewPager!!.requestDisallowInterceptTouchEvent(true)
        }
    }

    /**
     * The title is cleared and a page view is logged on every resume, not only the first.
     */
    override fun onResume() {
        super.onResume()
        val actionBarToolbar = actionBarToolbar
        actionBarToolbar?.title = null
        logPageView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Read back in onCreate under the same key.
        outState.putInt("selectedDatePos", m_selectedDatePos)
    }

    /**
     * Only BUSINESS_SHOWTIMES changes on the MIP session trigger a UI update; other sessions and
     * properties are ignored.
     */
    override fun onSessionChanged(session: Session, property: String) {
        if (session is MIPSession) {
            if (MIPSession.BUSINESS_SHOWTIMES == property) {
                // true restores the previously selected date page after the pages are rebuilt. The
                // result is taken on the UI thread, so the pager never sees it change between layouts.
                execUI(TASK_UPDATE_UI, true)
            }
        }
    }

    /**
     * args[0] is the Boolean given to execBG or execUI: show the loading dialog for a download, or
     * restore the saved date page for an update.
     */
    override fun runTask(what: Int, vararg args: Any?) {
        if (what == TASK_DOWNLOAD_SHOWTIMES) {
            runTaskDownloadShowtimes(args[0] as Boolean)
        } else if (what == TASK_UPDATE_UI) {
            // The latest session result replaces m_result before the pages and chips are rebuilt
            // from it.
            m_result = Data.mipSession().showtimesResult
            runTaskUpdateUI(args[0] as Boolean)
        }
    }
}
