/*
 * Shows the user's favorites screen: recently saved businesses, up to three saved coupons, and a
 * horizontal strip of collections. onCreate registers a local broadcast receiver and a session
 * listener, shows a loading animation, and queues two fetches through execBG. runTask maps each
 * task id to a method. The fetch methods call network tasks, store what they get in
 * Data.myBookSession() and Data.appSettings(), then queue view updates through execUI. The view
 * methods read that shared session state back to fill the layout. Favorite, coupon and note
 * broadcasts, a changed session user, and some activity results queue the same fetches again.
 */
package com.pelnonix.android.ypmobile.favorite

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.pelnonix.android.task.DialogTask
import com.pelnonix.android.util.JSONUtil
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPBroadcast
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessCoupon
import com.pelnonix.android.ypmobile.data.BusinessImpression
import com.pelnonix.android.ypmobile.data.BusinessNote
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.FavoriteCategory
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.data.User
import com.pelnonix.android.ypmobile.data.YPUserAction
import com.pelnonix.android.ypmobile.data.session.AppSession
import com.pelnonix.android.ypmobile.dialog.RateTheAppDialog
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen
import com.pelnonix.android.ypmobile.intent.AddFavoriteCategoryIntent
import com.pelnonix.android.ypmobile.intent.FavoriteAllBusinessIntent
import com.pelnonix.android.ypmobile.intent.JoinLandingIntent
import com.pelnonix.android.ypmobile.intent.SettingsIntent
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.me.CouponAdapter
import com.pelnonix.android.ypmobile.me.UserMybookCategoriesFragment
import com.pelnonix.android.ypmobile.task.favorite.FavoriteCollectionsGetTask
import com.pelnonix.android.ypmobile.task.favorite.FavoriteCouponsGetTask
import com.pelnonix.android.ypmobile.task.favorite.FavoriteTabsGetTask
import com.pelnonix.android.ypmobile.util.BuildUtil
import com.pelnonix.android.ypmobile.util.ImageLoadingUtil
import com.pelnonix.android.ypmobile.util.RateMeDialogUtil
import com.pelnonix.android.ypmobile.view.FavoriteBusinessSwipeView
import com.pelnonix.android.ypmobile.view.UserCategoryGridItem
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Locale

/**
 * Several listener callbacks from the implemented interfaces have empty bodies, so category
 * selection, toastAndFinish and showProgressBar do nothing here.
 */
class FavoritesActivity : YPContainerActivity(), View.OnClickListener, Session.Listener,
    UserMybookCategoriesFragment.OnCategorySelectedListener, FavoriteOrganizeTasks.OnShowProgressListener,
    FavoriteOrganizeTasks.ActivityInterface {

    /**
     * Created in onCreate before updateBroadcastListeners runs. Both that method and onDestroy
     * dereference it with !!, so it must be set first.
     */
    private var mReceiver: FavoritesBroadcastReceiver? = null
    /**
     * Captured when the activity is constructed. onSessionChanged compares it by identity with the
     * session's current user to detect that a different user object has been set.
     */
    private var mUser: User? = Data.appSession().user
    private var loadingProgressBar: LinearLayout? = null
    private var bookProgressView: ImageView? = null
    /**
     * Together with previousActionTimeStamp, lets the receiver drop a repeat of the same action.
     * The starting timestamp of 0 means the first broadcast always passes the time check.
     */
    private var previousAction: String? = ""
    private var previousActionTimeStamp = 0L
    private var recyclerView: RecyclerView? = null

    /**
     * Any exception thrown by a task method is caught and printed, so one failed step does not
     * propagate. Ids not listed in the when do nothing here.
     */
    override fun runTask(taskId: Int, vararg args: Any?) {
        try {
            when (taskId) {
                TASK_GET_USER_RECENT_FAVORITE -> runTaskGetUserMyBookData()
                TASK_GET_FAVORITE_CATEGORIES -> runTaskMyBookRequest(*args)
                TASK_UPDATE_BUSINESSES_UI -> runTaskUpdateMyBookInformation()
                TASK_RATEME_POPUP -> runTaskRatemePopup(*args)
                TASK_COUPONS_REQUEST_NEW -> runTaskCouponsRequestNew(*args)
                TASK_UPDATE_COUPONS_UI -> runTaskCouponsUpdate()
                // Order matters. runTaskCouponsUpdate hides favorites_data_container when coupons
                // exist, and recheckUi then makes the final choice between the data container and
                // the zero state. args[0] must be the Boolean error flag that recheckUi reads.
                TASK_UPDATE_FAVORITES_UI -> {
                    runTaskUpdateMyBookInformation()
                    runTaskCouponsUpdate()
                    recheckUi(*args)
                }
                TASK_UPDATE_CATEGORY_UI -> runTaskUpdateCollections()
                TASK_UPDATE_NOTE -> runTaskNoteUpdated(*args)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the value is already in place while the parent's onCreate
        // runs.
        currentBottomNavId = R.id.action_me
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorites)

        recyclerView = findViewById(R.id.coupon_recycler_view)
        loadingProgressBar = findViewById(R.id.view_progress_bar)
        bookProgressView = findViewById(R.id.book_progress_view)

        // Runs after setContentView so the inflated layout is already under the decor view when
        // the listeners are attached.
        ViewUtil.addOnClickListeners(window.decorView, LogClickListener.get(this))

        // The receiver must exist before updateBroadcastListeners registers it.
        mReceiver = FavoritesBroadcastReceiver()
        updateBroadcastListeners()

        // Only a user with a profile and a non-null userId queues TASK_USER_PROFILE. A missing
        // user, profile or id each queues TASK_UPDATE_PROFILE_UI with false.
        if (mUser != null) {
            if (mUser!!.profile != null) {
                if (mUser!!.profile.userId != null) {
                    execBG(TASK_USER_PROFILE, mUser!!.profile.userId)
                } else {
                    execUI(TASK_UPDATE_PROFILE_UI, false)
                }
            } else {
                execUI(TASK_UPDATE_PROFILE_UI, false)
            }
        } else {
            execUI(TASK_UPDATE_PROFILE_UI, false)
        }

        Data.appSession().addListener(this)

        // The loading view stays visible until a view-update task calls hideLoadingProgress. Both
        // fetches are independent and may finish in either order.
        showLoadingProgress()
        execBG(TASK_GET_USER_RECENT_FAVORITE)
        execBG(TASK_GET_FAVORITE_CATEGORIES)
    }

    /**
     * Undoes the registrations made in onCreate. Bitmaps are recycled only when the activity is
     * really finishing, not when it is destroyed for recreation.
     */
    override fun onDestroy() {
        super.onDestroy()
        Data.appSession().removeListener(this)
        val localBM = LocalBroadcastManager.getInstance(this)
        localBM.unregisterReceiver(mReceiver!!)
        if (isFinishing) {
            ViewUtil.recycleBitmaps(window.decorView)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_item_primary) {
            startActivity(SettingsIntent(this))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Title, log tag and page-view logging are redone on every resume, not only the first.
     */
    override fun onResume() {
        super.onResume()
        val toolbar = actionBarToolbar
        toolbar?.title = getString(R.string.favorites)
        toolbar?.setTag(R.id.toolbar_log_screen_enum, ToolbarLogScreen.FAVORITES)
        logPageView()
    }

    /**
     * Reacts only to the USER property, and only when the user object itself was replaced. A
     * signed-in user with no profile triggers nothing. A guest or a null user first has the cached
     * favorites cleared, then both fetches rerun.
     */
    public override fun onSessionChanged(session: Session, property: String) {
        if (AppSession.USER == property && mUser !== Data.appSession().user) {
            mUser = Data.appSession().user
            if (mUser != null) {
                if (mUser!!.isSignedInToYP) {
                    if (mUser!!.profile != null) {
                        execBG(TASK_GET_USER_RECENT_FAVORITE)
                        execBG(TASK_GET_FAVORITE_CATEGORIES)
                    }
                } else {
                    Data.myBookSession().clear()
                    execBG(TASK_GET_USER_RECENT_FAVORITE)
                    execBG(TASK_GET_FAVORITE_CATEGORIES)
                }
            } else {
                Data.myBookSession().clear()
                execBG(TASK_GET_USER_RECENT_FAVORITE)
                execBG(TASK_GET_FAVORITE_CATEGORIES)
            }
        }
    }

    override fun onCategorySelected(category: FavoriteCategory) {}

    /**
     * A negative request code starts the activity without a result. With a code of 0 or more, a
     * null intent throws at the !!.
     */
    override fun startMyBookActivity(intent: Intent?, requestCode: Int) {
        if (requestCode >= 0) {
            startActivityForResult(intent!!, requestCode)
        } else {
            startActivity(intent)
        }
    }

    override fun toastAndFinish(message: CharSequence?, intent: Intent?, requestCode: Int) {}

    /**
     * Reads the session's current user, not mUser, so it is correct even before onSessionChanged
     * has updated the field.
     */
    private val isUserSignedIn: Boolean
        get() {
            val user = Data.appSession().user
            return user != null && user.isSignedInToYP
        }

    override fun showProgressBar(show: Boolean) {}

    override fun onClick(view: View) {
        when (view.id) {
            R.id.home_mybook_griditem -> onClickMyBookItem(view)
            R.id.profile_public_back_arrow -> onBackPressed()
        }
    }

    /**
     * Builds a fully qualified resource name and resolves it at runtime. For example, format
     * "pkg:id/mybook_recent_v_%d" with i = 2 looks up "pkg:id/mybook_recent_v_2". getIdentifier
     * returns 0 when no such id exists.
     */
    private fun getResId(format: String, i: Int): Int {
        return resources.getIdentifier(String.format(format, i), null, null)
    }

    /**
     * For example, tag "coupon" with page 0 gives "mybook_coupon_0", or "mybook_coupon_0_user"
     * when signed in. This keeps guest and signed-in caches in separate files.
     */
    private fun getCacheFilename(tag: String, page: Int): String {
        val name = StringBuilder()
        name.append("mybook_").append(tag).append("_").append(page)
        val user = Data.appSession().user
        if (user != null) {
            if (user.isSignedInToYP) {
                name.append("_user")
            }
        }
        return name.toString()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A list screen opened with REQUEST_CODE_REFRESH causes a reload only if it returns
        // RESULT_OK.
        if (requestCode == REQUEST_CODE_REFRESH && resultCode == Activity.RESULT_OK) {
            showLoadingProgress()
            execBG(TASK_GET_USER_RECENT_FAVORITE)
            execBG(TASK_GET_FAVORITE_CATEGORIES)
        } else if (requestCode == REQUEST_CODE_USER) {
            if (isUserSignedIn) {
                val organizeTasks = FavoriteOrganizeTasks(applicationContext, this, this)
                organizeTasks.signInBeforeLaunch(AddFavoriteCategoryIntent(applicationContext), ACTIVITY_REQUEST_ADDCATEGORY)
                showLoadingProgress()
                execBG(TASK_GET_USER_RECENT_FAVORITE)
                execBG(TASK_GET_FAVORITE_CATEGORIES)
            }
        }
    }

    /**
     * Registered through LocalBroadcastManager, so only broadcasts sent within this app process
     * reach the receiver.
     */
    private fun updateBroadcastListeners() {
        val bcFilter = IntentFilter()
        bcFilter.addAction(YPBroadcast.FAVORITE_BUSINESS_ADDED)
        bcFilter.addAction(YPBroadcast.FAVORITE_BUSINESS_REMOVED)
        bcFilter.addAction(YPBroadcast.FAVORITE_COUPON_ADDED)
        bcFilter.addAction(YPBroadcast.FAVORITE_COUPON_REMOVED)
        bcFilter.addAction(YPBroadcast.FAVORITE_SCOPE_CHANGED)
        bcFilter.addAction(YPBroadcast.FAVORITE_CHANGED)
        bcFilter.addAction(YPBroadcast.FAVORITE_BUSINESS_ORGANIZED)
        bcFilter.addAction(YPBroadcast.NOTE_ADDED)
        bcFilter.addAction(YPBroadcast.NOTE_EDITED)
        bcFilter.addAction(YPBroadcast.NOTE_REMOVED)

        val localBM = LocalBroadcastManager.getInstance(this)
        localBM.registerReceiver(mReceiver!!, bcFilter)
    }

    /**
     * An inner class so it can read and write previousAction and call execBG on the activity.
     */
    private inner class FavoritesBroadcastReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // A different action always passes. The same action passes again only after 5 ms. For
            // example, FAVORITE_CHANGED at 1000 and again at 1003 is skipped (3 < 5), while a
            // repeat at 1005 runs.
            if (previousAction != action || System.currentTimeMillis() - previousActionTimeStamp >= 5) {
                previousAction = action
                previousActionTimeStamp = System.currentTimeMillis()

                // Business changes refresh both the recent list and the collections. Coupon
                // changes refresh only the recent fetch, which also carries coupons. Scope and
                // organize changes refresh only the collections. Notes are patched in memory, with
                // the flag marking add versus remove.
                if (action == YPBroadcast.FAVORITE_BUSINESS_ADDED || action == YPBroadcast.FAVORITE_BUSINESS_REMOVED) {
                    execBG(TASK_GET_USER_RECENT_FAVORITE)
                    execBG(TASK_GET_FAVORITE_CATEGORIES)
                } else if (action == YPBroadcast.FAVORITE_COUPON_ADDED || action == YPBroadcast.FAVORITE_COUPON_REMOVED) {
                    execBG(TASK_GET_USER_RECENT_FAVORITE)
                } else if (action == YPBroadcast.FAVORITE_SCOPE_CHANGED ||
                    action == YPBroadcast.FAVORITE_CHANGED ||
                    action == YPBroadcast.FAVORITE_BUSINESS_ORGANIZED
                ) {
                    execBG(TASK_GET_FAVORITE_CATEGORIES)
                } else if (action == YPBroadcast.NOTE_ADDED || action == YPBroadcast.NOTE_EDITED) {
                    execBG(TASK_UPDATE_NOTE, intent, true)
                } else if (action == YPBroadcast.NOTE_REMOVED) {
                    execBG(TASK_UPDATE_NOTE, intent, false)
                }
            }
        }
    }

    /**
     * Fills the recent-business slots mybook_recent_v_1, _2, _3 in order, and hides the
     * empty-favorites view. A business whose slot id does not resolve is skipped by the null
     * check.
     */
    private fun configureMyBookRecentList() {
        // Callers check that businesses is non-null and non-empty before calling.
        val businesses = Data.myBookSession().businesses!!
        val byIndex = businesses.size
        if (byIndex > 0) {
            findViewById<View>(R.id.favorite_businesses_view).visibility = View.GONE
            findViewById<View>(R.id.viewCouponHeaderMargin).visibility = View.VISIBLE
            for (j in 0 until byIndex) {
                val v = findViewById<FavoriteBusinessSwipeView>(getResId("$packageName:id/mybook_recent_v_%d", j + 1))
                if (v != null) {
                    v.setData(Data.myBookSession().businesses!![j], j)
                    v.visibility = View.VISIBLE
                    v.setSupportFragmentManager(supportFragmentManager)
                    v.setOptionsEnabled(false)
                    v.invalidate()
                }
            }
            // Hide the unused recent-business slots
            if (byIndex + 1 <= 3) {
                for (k in 3 downTo byIndex + 1) {
                    findViewById<View>(getResId("$packageName:id/mybook_recent_v_%d", k)).visibility = View.GONE
                }
            }
        }
    }

    /**
     * A category whose role is "F", compared case-insensitively, opens nothing. Any other role
     * opens the business list for that category.
     */
    private fun onClickMyBookItem(v: View) {
        val category = v.tag as FavoriteCategory
        if (!"F".equals(category.role, ignoreCase = true)) {
            val intent = FavoriteAllBusinessIntent(this)
            intent.setCategory(category)
            startActivityForResult(intent, REQUEST_CODE_REFRESH)
        }
    }

    /**
     * The argument is ignored; the count comes from the session. "View all" appears only above 3,
     * matching the three coupons runTaskCouponsUpdate lists. The click listener is reattached on
     * every call.
     */
    private fun updateCouponCounter(vararg value: Any?) {
        findViewById<View>(R.id.relative_layout_coupon_header).visibility = View.VISIBLE
        findViewById<TextView>(R.id.textViewCouponCount).text = String.format("Saved Coupons (%d)", Data.myBookSession().totalCouponsCount)
        if (Data.myBookSession().totalCouponsCount > 3) {
            findViewById<View>(R.id.textViewViewAll).visibility = View.VISIBLE
            findViewById<View>(R.id.textViewViewAll).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    startActivity(Intent(applicationContext, FavoriteAllCouponsActivity::class.java))
                }
            })
        } else {
            findViewById<View>(R.id.textViewViewAll).visibility = View.GONE
        }
    }

    /**
     * value[0] must be a Boolean. A missing or wrong value throws, and runTask catches it. The
     * container counts as non-empty when either recent businesses or coupons has at least one
     * entry.
     */
    private fun recheckUi(vararg value: Any?) {
        var hasBusinesses = Data.myBookSession().businesses != null && Data.myBookSession().businesses!!.size > 0
        if (!hasBusinesses) {
            hasBusinesses = Data.myBookSession().coupons != null && Data.myBookSession().coupons!!.size > 0
        }
        if (!hasBusinesses) {
            justShowEmptyState()
        } else {
            makeFavoritesDataContainerVisible()
        }
        if (value[0] as Boolean) {
            showMessageDialog("Uh oh. Minor network issue.", "We couldn't complete your request.")
        }
    }

    private fun justShowEmptyState() {
        findViewById<View>(R.id.zero_state_container).visibility = View.VISIBLE
        findViewById<View>(R.id.favorites_data_container).visibility = View.GONE
    }

    private fun makeFavoritesDataContainerVisible() {
        findViewById<View>(R.id.favorites_data_container).visibility = View.VISIBLE
        findViewById<View>(R.id.zero_state_container).visibility = View.GONE
    }

    /**
     * Sends one page view to each of the two logging back ends, each with its own fixed key and
     * value.
     */
    private fun logPageView() {
        val trackBuilder = Bundle()
        trackBuilder.putString("pageName", "favorites")
        Log.admsPageView(this, trackBuilder)

        val ypcstBuilder = Bundle()
        ypcstBuilder.putString("pageId", "297")
        Log.ypcstPageView(this, ypcstBuilder)
    }

    /**
     * Sends the fixed click values to both logging back ends. It is called from the "view all
     * businesses" handler.
     */
    private fun logClickMyBook() {
        val trackBuilder = Bundle()
        trackBuilder.putString("prop6", "490")
        trackBuilder.putString("eVar6", "490")
        trackBuilder.putString("prop8", "account_mystuff")
        trackBuilder.putString("eVar8", "account_mystuff")
        Log.admsClick(this, trackBuilder)

        val ypcstBuilder = Bundle()
        ypcstBuilder.putString("moi", "117")
        ypcstBuilder.putString("linkType", "490")
        Log.ypcstClick(this, ypcstBuilder)
    }

    /**
     * Drops every category whose code equals "coupons". It loops over the original array while
     * removing from a copy, so removal does not disturb the loop. A null input throws at the !!.
     */
    private fun removeCouponsCategory(categories: Array<FavoriteCategory>?): Array<FavoriteCategory> {
        val list = categories!!.toMutableList()
        for (category in categories) {
            if ("coupons" == category.code) {
                list.remove(category)
            }
        }
        return list.toTypedArray()
    }

    /**
     * Rebuilds the collections strip from scratch each time. A collection is shown if it has a
     * positive count or its type is "user_defined", ignoring case.
     */
    private fun runTaskUpdateCollections() {
        val organizeTasks = FavoriteOrganizeTasks(applicationContext, this, this)
        val container = findViewById<LinearLayout>(R.id.srp_collection_content)
        container.removeAllViews()

        var collectionCount = 0
        // A null collections array gives a range of 0, so no tiles are added.
        for (i in 0 until (Data.myBookSession().collections?.size ?: 0)) {
            var view: UserCategoryGridItem
            if (Data.myBookSession().collections[i].count > 0
                || Data.myBookSession().collections[i].type.lowercase(Locale.getDefault()) == "user_defined") {
                view = UserCategoryGridItem(this, false)
                view.setData(Data.myBookSession().collections[i])
                // The listener captures the index i and rereads collections[i] at click time, so
                // it opens whatever category sits at that index when tapped.
                view.setOnClickListener { v ->
                    val intent = FavoriteAllBusinessIntent(applicationContext)
                    intent.setCategory(Data.myBookSession().collections[i])
                    startActivityForResult(intent, REQUEST_CODE_REFRESH)
                }
                container.addView(view)
                collectionCount++
            }
        }

        // The header, the "all favorites" tile and the add tile appear only when the stored total
        // is positive. That total is written by runTaskMyBookRequest, even when the request fails.
        if (Data.appSettings().allFavoriteBusinessCount().get() > 0) {
            findViewById<View>(R.id.user_collection_stats_view).visibility = View.VISIBLE
            val textView = findViewById<TextView>(R.id.favorites_collection_count)
            // The count is shown only for more than one collection. For example, 1 gives "MY
            // COLLECTIONS" and 4 gives "MY COLLECTIONS (4)".
            val countText = if (collectionCount > 1) " ($collectionCount)" else ""
            textView.text = String.format("MY COLLECTIONS%s", countText)

            var allView = UserCategoryGridItem(this, false)
            allView.setDataAllFavorite(Data.appSettings().allFavoriteBusinessCount().get())
            allView.setOnClickListener { v ->
                val intent = FavoriteAllBusinessIntent(applicationContext)
                startActivityForResult(intent, REQUEST_CODE_REFRESH)
            }
            // Inserted at index 0, so the "all favorites" tile comes before the individual
            // collections. The add tile is appended last.
            container.addView(allView, 0)

            allView = UserCategoryGridItem(this, true)
            allView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val intent = AddFavoriteCategoryIntent(applicationContext)
                    // A guest is sent to the sign-in landing screen instead. Its result arrives in
                    // onActivityResult as REQUEST_CODE_USER, which then launches add-collection if
                    // sign-in succeeded.
                    if (isUserSignedIn) {
                        organizeTasks.signInBeforeLaunch(intent, ACTIVITY_REQUEST_ADDCATEGORY)
                    } else {
                        val loginIntent = JoinLandingIntent(applicationContext)
                        startActivityForResult(loginIntent, REQUEST_CODE_USER)
                    }
                }
            })
            container.addView(allView)
        } else {
            findViewById<View>(R.id.user_collection_stats_view).visibility = View.GONE
        }

        val scrollView = findViewById<HorizontalScrollView>(R.id.scrollview_collection)
        // Scrolls back to the start, where the "all favorites" tile is.
        scrollView.fullScroll(View.FOCUS_LEFT)
    }

    private fun runTaskMyBookRequest(vararg value: Any?) {
        // The saved sort preference maps as follows: null or "activity" gives activity desc, "a-z"
        // gives name asc, and "z-a" gives name desc. Any other value leaves the task's own
        // defaults.
        var query_sort: String? = Data.userSettings().mybookCollectionsSort().get()
        var collections: Array<FavoriteCategory>? = null
        var modCount = 0

        try {
            val task = FavoriteCollectionsGetTask(this)

            if (query_sort == null || "activity" == query_sort) {
                task.setSort("activity")
                task.setOrder("desc")
            } else if ("a-z" == query_sort) {
                task.setSort("name")
                task.setOrder("asc")
            } else if ("z-a" == query_sort) {
                task.setSort("name")
                task.setOrder("desc")
            }

            task.setCacheFile(File(externalCacheDir, "mybook_collections"))
            val response = task.execute()
            collections = FavoriteCategory.parseArray(response.getJSONArray("collections"))
            collections = removeCouponsCategory(collections)
            modCount = response.optInt("total_count")
            // The rate prompt is considered only when the server reports at least 5 items, and
            // only if RateMeDialogUtil allows it.
            if (modCount >= 5) {
                if (RateMeDialogUtil.showRateMeDialog()) {
                    execBG(TASK_RATEME_POPUP)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs on failure too. Then modCount stays 0 and collections stays null, so the
            // category UI hides the header and shows no collection tiles.
            Data.appSettings().allFavoriteBusinessCount().set(modCount)
            Data.myBookSession().collections = collections
            execUI(TASK_UPDATE_CATEGORY_UI)
        }
    }

    /**
     * Does nothing when a dialog is already in the foreground. Each dialog outcome is recorded as
     * a user action.
     */
    private fun runTaskRatemePopup(vararg value: Any?) {
        val dialogTask = DialogTask(this)
        if (!dialogTask.isDialogInForeground) {
            try {
                dialogTask.setDialog(RateTheAppDialog::class.java)
                val t = dialogTask.execute()
                // -1: rate now, -2: no thanks, anything else: later
                when (t) {
                    -2 -> Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionRefusedToRate, false, false)
                    -1 -> {
                        startActivity(BuildUtil.getStoreIntent(this, packageName))
                        Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionRatedTheApp, false, false)
                    }
                    else -> Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionMayRateLater, false, false)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * runOnUiThread lets this be called from any thread. Glide loads the GIF resource into the
     * progress image, keeping the decoded resource in its disk cache.
     */
    private fun showLoadingProgress() {
        runOnUiThread {
            if (loadingProgressBar != null) {
                loadingProgressBar!!.visibility = View.VISIBLE
            }
            Glide.with(this)
                .asGif()
                .load(R.raw.book_progress)
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                .into(bookProgressView!!)
        }
    }

    /**
     * Touches views directly with no thread switch, so it must run where view updates are allowed.
     * The view-update tasks call it.
     */
    private fun hideLoadingProgress() {
        loadingProgressBar!!.visibility = View.GONE
        ImageLoadingUtil.instance.clearGlideImage(this, bookProgressView)
    }

    /**
     * Fetches recent businesses and coupons in one request. A missing array leaves that list null
     * in the session. Any parse or number failure jumps to the catch, which queues the view update
     * with the error flag true. Businesses already stored before a failure remain in the session.
     */
    private fun runTaskGetUserMyBookData() {
        try {
            val task = FavoriteTabsGetTask(this)
            task.setRecentBusinessCouponParams()
            val responseMybook = task.execute()
            var businesses: Array<Business>? = null

            val jsonBusinesses = responseMybook.optJSONArray("recent_businesses")
            if (jsonBusinesses != null) {
                val count = jsonBusinesses.length()
                businesses = Array(count) { b -> Business.parse(jsonBusinesses.getJSONObject(b)) }
            }
            Data.myBookSession().businesses = businesses

            val jsonCoupons = responseMybook.optJSONArray("recent_coupons")
            var coupons: Array<Business?>? = null
            if (jsonCoupons != null) {
                // Each coupon entry carries its own business. The parsed business gets that coupon
                // as its only coupon and is stored in the coupons list.
                coupons = arrayOfNulls(jsonCoupons.length())
                for (i in 0 until jsonCoupons.length()) {
                    val coupon = jsonCoupons.getJSONObject(i)
                    val business = coupon.getJSONObject("business")
                    val book = BusinessCoupon.parse(coupon)
                    val b = Business.parse(business)
                    coupons[i] = b
                    b?.coupons = arrayOf(book)
                }
            }
            Data.myBookSession().coupons = coupons

            // optJSONObject returns null when the key is absent, and the getString calls then
            // throw, sending control to the error path.
            val person = responseMybook.optJSONObject("personalization")
            val listingsCount = person.getString("listings")
            val couponsCount = person.getString("coupons")

            val listingCount = Integer.parseInt(listingsCount)
            val couponCount = Integer.parseInt(couponsCount)

            Data.myBookSession().setTotalBusinessesCount(Integer.parseInt(listingsCount))
            Data.myBookSession().setTotalCouponsCount(Integer.parseInt(couponsCount))

            // The total is raised to at least the number of items returned. For example, listings
            // "2" with 3 businesses stores 3.
            if (businesses != null && listingCount < businesses.size) {
                Data.myBookSession().setTotalBusinessesCount(businesses.size)
            }
            if (coupons != null && couponCount < coupons.size) {
                Data.myBookSession().setTotalCouponsCount(coupons.size)
            }

            // This false becomes value[0] in recheckUi, so no network dialog is shown.
            execUI(TASK_UPDATE_FAVORITES_UI, false)
        } catch (e: Exception) {
            e.printStackTrace()
            execUI(TASK_UPDATE_FAVORITES_UI, true)
        }
    }

    /**
     * Lists at most the first three coupons, in session order. A fresh layout manager and adapter
     * are set on every call. With no coupons, an empty adapter clears the list and the header is
     * hidden.
     */
    private fun runTaskCouponsUpdate(vararg objects: Any?) {
        hideLoadingProgress()
        if (Data.myBookSession().coupons != null && Data.myBookSession().coupons!!.size != 0) {
            updateCouponCounter(Data.myBookSession().totalCouponsCount)
            recyclerView!!.visibility = View.VISIBLE
            findViewById<View>(R.id.zero_state_container).visibility = View.GONE
            findViewById<View>(R.id.favorites_data_container).visibility = View.GONE
            findViewById<View>(R.id.coupon_recycler_view).visibility = View.VISIBLE

            val linearLayoutManager = LinearLayoutManager(this)
            linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
            recyclerView!!.layoutManager = linearLayoutManager
            val couponAdapter = CouponAdapter(this)
            val businessesList: ArrayList<Business> = ArrayList()

            for (businesst in Data.myBookSession().coupons!!) {
                businessesList.add(businesst)
                if (businessesList.size == 3) {
                    break
                }
            }

            couponAdapter.addAll(businessesList)
            recyclerView!!.adapter = couponAdapter
        } else {
            recyclerView!!.adapter = CouponAdapter(this)
            findViewById<View>(R.id.relative_layout_coupon_header).visibility = View.GONE
            recyclerView!!.visibility = View.GONE
        }
    }

    private fun runTaskCouponsRequestNew(vararg args: Any?) {
        // If a second argument is given, it decides whether paging resets to page 0. With one or
        // no arguments, paging always resets.
        var showProgress = true
        if (args.size > 1) {
            showProgress = args[1] as Boolean
            if (showProgress) {
                Data.myBookSession().currentPage = 0
            }
        } else {
            Data.myBookSession().currentPage = 0
        }

        // Offset stays 0 and the limit grows with the page, so each request refetches everything
        // up to the next page. For example, currentPage 0 gives limit 10, and currentPage 2 gives
        // limit 30.
        val nextPage = Data.myBookSession().currentPage + 1
        val limit = nextPage * PAGE_SIZE
        var businesses: Array<Business>? = null
        var modCount = 0

        try {
            val task = FavoriteCouponsGetTask(applicationContext)
            task.setSort("created_at")
            task.setOffset(0)
            task.setLimit(limit)

            // Only the first-page request (limit 10) reads or writes the cache file.
            if (limit == PAGE_SIZE) {
                task.setCacheFile(File(externalCacheDir, getCacheFilename("coupon", 0)))
            }

            val response = task.execute()
            // A missing total gives -1, which makes hasNextPage false below, since limit < -1
            // never holds.
            modCount = response.optInt("total_count", -1)
            val couponsJson = response.optJSONArray("coupons")

            if (couponsJson != null && couponsJson.length() != 0) {
                businesses = Array(couponsJson.length()) { idx ->
                    val coupon = couponsJson.getJSONObject(idx)
                    val business = coupon.getJSONObject("business")
                    val jsonCoupon = BusinessCoupon.parse(coupon)
                    val jsonBusiness = Business.parse(business)
                    jsonBusiness.coupons = arrayOf(jsonCoupon)

                    // Builds a BusinessImpression from the business's ypid and listing_id fields
                    // when parsing gave none, so later code can read impression fields without a
                    // null check.
                    if (jsonBusiness.impression == null) {
                        jsonBusiness.impression = BusinessImpression()
                        jsonBusiness.impression.ypId = JSONUtil.optString(business, "ypid")
                        jsonBusiness.impression.listingId = JSONUtil.optString(business, "listing_id")
                        jsonBusiness.impression.impressionId = ""
                    }
                    // Every coupon in this response comes from the user's saved list, so each is
                    // marked as saved.
                    jsonCoupon.inMyBook = true
                    jsonBusiness
                }
            }
        } catch (e: IOException) {
            // Network errors also show a dialog, while other exceptions are only printed. Both
            // still reach the finally block, which stores a null list.
            showMessageDialog("Uh oh. Minor network issue.")
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            Data.myBookSession().setTotalCouponsCount(modCount)
            Data.myBookSession().hasNextPage = limit < modCount
            Data.myBookSession().coupons = businesses
        }
    }

    /**
     * The business count comes from the session total set by runTaskGetUserMyBookData. The
     * view-all button is kept hidden here; its handler opens the full business list and logs the
     * click.
     */
    private fun runTaskUpdateMyBookInformation() {
        hideLoadingProgress()
        val businessCount = findViewById<TextView>(R.id.favorite_businesses_count)
        businessCount.text = String.format("Businesses (%d)", Data.myBookSession().totalBusinessesCount)

        val viewAllButton = findViewById<TextView>(R.id.favorite_businesses_view_all)
        viewAllButton.visibility = View.GONE
        viewAllButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = FavoriteAllBusinessIntent(applicationContext)
                startActivityForResult(intent, REQUEST_CODE_REFRESH)
                logClickMyBook()
            }
        })

        // With no recent businesses, all three slots, the coupon header margin and the
        // empty-favorites view are hidden.
        if (Data.myBookSession().businesses != null && Data.myBookSession().businesses!!.size > 0) {
            configureMyBookRecentList()
        } else {
            findViewById<View>(R.id.mybook_recent_v_1).visibility = View.GONE
            findViewById<View>(R.id.mybook_recent_v_2).visibility = View.GONE
            findViewById<View>(R.id.mybook_recent_v_3).visibility = View.GONE
            findViewById<View>(R.id.viewCouponHeaderMargin).visibility = View.GONE
            findViewById<View>(R.id.favorite_businesses_view).visibility = View.GONE
        }
    }

    /**
     * objects[0] is the broadcast Intent with a BusinessNote under "note", and objects[1] is true
     * for add or edit and false for remove. Every recent business whose impression ypId matches is
     * updated. A business with a null impression throws, and runTask catches it.
     */
    private fun runTaskNoteUpdated(vararg objects: Any?) {
        val bundle = objects[0] as Intent
        val isAdd = objects[1] as Boolean
        val bd = bundle.getParcelableExtra<BusinessNote>("note")

        if (bd != null && bd.ypid != null) {
            if (Data.myBookSession().businesses != null) {
                for (business in Data.myBookSession().businesses!!) {
                    if (bd.ypid == business.impression.ypId) {
                        if (isAdd) {
                            insertNote(business, bd)
                        } else {
                            removeNote(business, bd)
                        }
                    }
                }
            }
        }
    }

    /**
     * Prepends the note and keeps the existing order. For example, [a, b] plus n gives [n, a, b].
     * Every slot is filled, so requireNoNulls only changes the array's type. The business is then
     * flagged as having a note and the businesses UI is queued.
     */
    private fun insertNote(b: Business, note: BusinessNote) {
        val existingNotes = b.notes
        val n = if (existingNotes == null) {
            arrayOf(note)
        } else {
            val result = arrayOfNulls<BusinessNote>(existingNotes.size + 1)
            result[0] = note
            for (i in existingNotes.indices) {
                result[i + 1] = existingNotes[i]
            }
            result.requireNoNulls()
        }
        b.notes = n
        b.hasNote = true
        execUI(TASK_UPDATE_BUSINESSES_UI)
    }

    /**
     * Removes every note with the same timestamp as the given one. hasNote becomes false when none
     * remain. When the business has no notes, nothing changes and no UI update is queued.
     */
    private fun removeNote(b: Business, note: BusinessNote) {
        val existingNotes = b.notes
        if (existingNotes != null && existingNotes.isNotEmpty()) {
            val dest: MutableList<BusinessNote> = mutableListOf()
            for (bd in existingNotes) {
                if (note.timestamp != bd.timestamp) {
                    dest.add(bd)
                }
            }
            b.notes = dest.toTypedArray()
            b.hasNote = dest.size > 0
            execUI(TASK_UPDATE_BUSINESSES_UI)
        }
    }

    /**
     * Task ids are matched in runTask, and request codes are matched in onActivityResult.
     * TASK_UPDATE_NOTE uses 102, which differs from both request codes.
     */
    companion object {
        private const val TASK_USER_PROFILE = 1
        private const val TASK_UPDATE_PROFILE_UI = 2
        private const val TASK_GET_USER_RECENT_FAVORITE = 3
        private const val TASK_GET_FAVORITE_CATEGORIES = 5
        private const val TASK_UPDATE_BUSINESSES_UI = 6
        private const val TASK_RATEME_POPUP = 7
        private const val TASK_COUPONS_REQUEST_NEW = 8
        private const val TASK_UPDATE_COUPONS_UI = 9
        private const val TASK_UPDATE_FAVORITES_UI = 10
        private const val TASK_UPDATE_CATEGORY_UI = 11

        private const val REQUEST_CODE_REFRESH = 100
        private const val REQUEST_CODE_USER = 101
        private const val TASK_UPDATE_NOTE = 102

        private const val ACTIVITY_REQUEST_ADDCATEGORY = 1
        /**
         * Coupon page size. Each request asks for (currentPage + 1) × 10 items from offset 0.
         */
        private const val PAGE_SIZE = 10
    }
}
