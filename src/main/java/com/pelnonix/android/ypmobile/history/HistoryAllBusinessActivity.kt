/*
 * Shows the user's business history in an infinite-scrolling list and lets the user delete single
 * rows or clear everything. Work is split by integer ids, and every id passed to execBG or execUI
 * is handled in runTask. Fetches and deletions run as tasks whose execute returns the result, and
 * each fetched page is applied to the list in a separate UI step. Each fetch asks for 10
 * businesses, starting at the adapter's row count, and merges the page into HistoryAdapter.
 * Clearing all history first asks for confirmation, then broadcasts, sets RESULT_OK and finishes;
 * deleting one row sets RESULT_CLEAR, and otherwise the result stays RESULT_NOT_CLEAR.
 */
package com.pelnonix.android.ypmobile.history

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnonix.android.task.DialogTask
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPBroadcast
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.bpp.BPPUtil
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.MyHistoryActivitiesResult
import com.pelnonix.android.ypmobile.data.MyHistoryBusiness
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.data.session.AppSession
import com.pelnonix.android.ypmobile.databinding.ActivityHistoryBinding
import com.pelnonix.android.ypmobile.dialog.ClearMyHistoryDialog
import com.pelnonix.android.ypmobile.enums.ToolbarMenuItem
import com.pelnonix.android.ypmobile.intent.BPPIntent
import com.pelnonix.android.ypmobile.task.DeleteMyHistoryItemTask
import com.pelnonix.android.ypmobile.task.DeleteMyHistoryTask
import com.pelnonix.android.ypmobile.task.MyHistoryBusinessesTask
import com.pelnonix.android.ypmobile.task.TripAdvisorTrackingTask
import com.pelnonix.android.ypmobile.view.InfiniteListView
import com.pelnonix.android.ypmobile.view.SwipeOptionsView
import java.util.ArrayList
import java.util.Collections

/*
 * This is for the detailed list of My History Businesses page.
 */
class HistoryAllBusinessActivity :
    YPContainerActivity(),
    AdapterView.OnItemClickListener,
    Session.Listener,
    SwipeOptionsView.OnSwipeListener,
    View.OnClickListener,
    InfiniteListView.OnInfiniteScrollListener {
    private lateinit var binding: ActivityHistoryBinding
    /**
     * Holds the last page fetched or passed in; runTaskBusinesses writes it and
     * runTaskUpdateBusinessUI reads it, so the UI step must follow the fetch that filled it.
     */
    private var mBusinessesList: MyHistoryActivitiesResult? = null
    /**
     * True while a fetch runs, so repeated infinite-scroll callbacks do not start overlapping
     * fetches at the same offset.
     */
    private var mIsDownloading = false
    /**
     * Makes the history impression log fire once per activity instance.
     */
    private var mHistoryImpressionShown = false
    private var mHistoryAdapter: HistoryAdapter? = null
    private var mToolbar: Toolbar? = null
    private val mContext: Context = this

    private val historyBusinessList: MutableList<MyHistoryBusiness> = ArrayList()
    /**
     * A MYHISTORY_CLEAR_ALL broadcast received while resumed starts the same confirm-then-clear
     * path as the menu item.
     */
    private val historyClearReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                context: Context,
                intent: Intent,
            ) {
                clearHistory()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHistoryBinding.inflate(layoutInflater)
        val contentView =
            binding.root
        setContentView(contentView)

        // A result handed in by the caller is shown directly and skips the first fetch; otherwise
        // the first page is downloaded.
        mBusinessesList = intent.getParcelableExtra("myhistoryresult")
        // This activity serves as the adapter's swipe listener and as the click listener for each
        // row's delete button.
        mHistoryAdapter = HistoryAdapter(this, this, this)
        binding.myhistoryList.setOnInfiniteScrollListener(this)
        binding.myhistoryList.setOnItemClickListener(this)
        binding.myhistoryList.adapter = mHistoryAdapter
        if (mBusinessesList == null) {
            execBG(BACKGROUND_TASK_GET_BUSINESSES)
        } else {
            execUI(UI_UPDATE_BUSINESSES_LIST)
        }
        binding.myhistoryLoadingThrobber.visibility = View.VISIBLE

        HistoryLogging.loggingHistoryPageView(mContext, "viewed_businesses")
        // This is the default result; RESULT_NOT_CLEAR has the value 0, the same as
        // Activity.RESULT_CANCELED, so a back press looks the same to the caller.
        setResult(RESULT_NOT_CLEAR)
    }

    override fun onResume() {
        super.onResume()
        mToolbar = actionBarToolbar
        if (mToolbar != null) {
            mToolbar?.title = getString(R.string.history_header)
        }
        if (mToolbar != null) {
            mToolbar?.tag = ToolbarMenuItem.MENU_ITEM_CLEAR
        }
        enableToolbarBackButton()
        // Registered in onResume and removed in onPause, so clear-all broadcasts and sign-out
        // events are acted on only while this screen is in front.
        registerBroadcastReceiver()
    }

    override fun onPause() {
        super.onPause()
        unregisterBroadcastReceivers()
    }

    override fun runTask(
        taskId: Int,
        vararg params: Any?,
    ) {
        // Any exception from a task is printed and swallowed so it does not leave runTask; ids not
        // listed here are ignored.
        try {
            when (taskId) {
                BACKGROUND_TASK_GET_BUSINESSES -> {
                    runTaskBusinesses()
                }

                BACKGROUND_TASK_DELETE_ITEM -> {
                    runTaskDeleteHistoryItem(*params)
                }

                BACKGROUND_TASK_CLEAR_ALL_ITEM -> {
                    runTaskClearHistory()
                }

                BACKGROUND_TASK_FETCH_TA_TRACK_PIXEL -> {
                    runTaskLoadTrackingPixel()
                }

                UI_UPDATE_BUSINESSES_LIST -> {
                    runTaskUpdateBusinessUI()
                }

                UI_UPDATE_CLEAR_ALL_ITEM -> {
                    updateClearHistoryUI()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun runTaskDeleteHistoryItem(vararg params: Any?) {
        // The first param is the row's timestamp, boxed as a Long by onClick; a value of zero or
        // less deletes nothing and sends no broadcast.
        val imrTimestamp = params[0] as Long
        if (imrTimestamp > 0) {
            val task = DeleteMyHistoryItemTask(this@HistoryAllBusinessActivity, imrTimestamp)
            task.execute()
            YPBroadcast.myHistoryClearItem(mContext)
        }
    }

    private fun runTaskClearHistory() {
        val task = DeleteMyHistoryTask(this@HistoryAllBusinessActivity)
        val clearDialogTask = DialogTask(this@HistoryAllBusinessActivity)
        clearDialogTask.setDialog(ClearMyHistoryDialog::class.java)
        // execute returns the dialog's result; only RESULT_OK runs the delete and the finishing UI
        // step, and any other answer leaves history untouched.
        val dialogResponse = clearDialogTask.execute()
        if (dialogResponse == RESULT_OK) {
            task.execute()
            execUI(UI_UPDATE_CLEAR_ALL_ITEM)
        }
    }

    private fun updateClearHistoryUI() {
        YPBroadcast.myHistoryClearAll(mContext)
        setResult(RESULT_OK)
        finish()
    }

    private fun runTaskBusinesses() {
        if (mIsDownloading) return
        mIsDownloading = true
        val task = MyHistoryBusinessesTask(this@HistoryAllBusinessActivity)
        // The offset is the number of rows already held: with 20 rows loaded, the next request
        // asks for rows from offset 20, 10 at a time.
        task.setOffset(mHistoryAdapter!!.count)
        task.setLimit(10)
        try {
            val results = task.execute()
            mBusinessesList = results
            execUI(UI_UPDATE_BUSINESSES_LIST)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Cleared after the try, so a failed fetch still lets the next scroll retry.
        mIsDownloading = false
    }

    private fun runTaskUpdateBusinessUI() {
        binding.myhistoryLoadingThrobber.visibility = View.GONE
        val results = mBusinessesList
        binding.myhistoryList.ready()
        if (results != null) {
            // The page is merged into the adapter before the list is told to redraw.
            mHistoryAdapter!!.addHistoryBusinesses(results)
            mHistoryAdapter!!.notifyDataSetChanged()
            binding.myhistoryList.invalidate()
            // Logs only the first business of the first non-empty page.
            if (!mHistoryImpressionShown && results.itemCount > 0 && results.businesses != null && results.businesses.size > 0) {
                HistoryLogging.logMyHistoryBusinesses(results.businesses[0], this@HistoryAllBusinessActivity, "history_businesses")
                mHistoryImpressionShown = true
            }
            // Holds only the most recently loaded non-empty page. Its size gates the clear menu
            // item and the greying of the menu text. An empty page ends the list's paging.
            val page = results.businesses?.takeIf { it.isNotEmpty() } ?: return binding.myhistoryList.end()
            historyBusinessList.clear()
            Collections.addAll(historyBusinessList, *page)
        }
    }

    private fun registerBroadcastReceiver() {
        val filter = IntentFilter()
        filter.run {
            addAction(YPBroadcast.MYHISTORY_CLEAR_ALL)
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(historyClearReceiver, filter)
        Data.appSession().addListener(this)
    }

    private fun unregisterBroadcastReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(historyClearReceiver)
        Data.appSession().removeListener(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.getItemId() == R.id.menu_item_primary && historyBusinessList.size != 0) { // clearItem
            HistoryLogging.logClearButtonClick(mContext, "history_businesses")
            clearHistory()
            true
        } else {
            super.onOptionsItemSelected(item)
        }

    override fun onItemClick(
        parent: AdapterView<*>,
        view: View,
        position: Int,
        id: Long,
    ) {
        if (parent === binding.myhistoryList) {
            // first get the item at that position
            if (mHistoryAdapter!!.getItem(position) != null) {
                val business = mHistoryAdapter!!.getItem(position) as MyHistoryBusiness
                HistoryLogging.logBusinessItemClick(business, mContext, "history_businesses")
                val intent = BPPIntent(this@HistoryAllBusinessActivity, BPPUtil.getBPPActivity())
                intent.setBusiness(business.business)
                startActivity(intent)
            }
        }
    }

    // keeps only one swipe view open at a time
    override fun onSwipeOptions(
        swipeOptionsView: View,
        isOpen: Boolean,
    ) {
        if (isOpen) closeOtherSwipeViews(swipeOptionsView)
    }

    override fun onSwipeCall(v: View) {
        // Do Nothing.
    }

    override fun onSwipeDismiss(swipedView: View) {
        // Do Nothing.
    }

    /**
     * Each scroll to the end requests the next page; the mIsDownloading guard drops requests made
     * while a fetch is running.
     */
    override fun onInfiniteScrolled(view: InfiniteListView) {
        execBG(BACKGROUND_TASK_GET_BUSINESSES)
    }

    private fun closeOtherSwipeViews(itemSwipedView: View) {
        // Only on-screen rows are children of the list; rows scrolled off are closed when the
        // adapter rebinds them.
        val childCount: Int = binding.myhistoryList.childCount
        (0 until childCount).forEach { position ->
            val child = binding.myhistoryList.getChildAt(position)
            if (child !== itemSwipedView && child is SwipeOptionsView) {
                if (child.isOptionsOpen) {
                    child.setOptionsOpen(false, true)
                }
            }
        }
    }

    companion object {
        /**
         * RESULT_CLEAR tells the caller that a single row was deleted; a clear-all reports
         * RESULT_OK instead.
         */
        const val RESULT_CLEAR = 1
        const val RESULT_NOT_CLEAR = 0
        /**
         * Background and UI ids share one runTask switch, so every value here must differ from the
         * others.
         */
        private const val BACKGROUND_TASK_GET_BUSINESSES = 1
        private const val BACKGROUND_TASK_DELETE_ITEM = 5
        private const val BACKGROUND_TASK_CLEAR_ALL_ITEM = 11
        private const val BACKGROUND_TASK_FETCH_TA_TRACK_PIXEL = 6

        private const val UI_UPDATE_BUSINESSES_LIST = 3
        private const val UI_UPDATE_CLEAR_ALL_ITEM = 12
    }

    private fun clearHistory() {
        // Nothing is deleted here: the background task shows ClearMyHistoryDialog first and clears
        // only on confirmation.
        execBG(BACKGROUND_TASK_CLEAR_ALL_ITEM)
    }

    private fun runTaskLoadTrackingPixel() {
        val trackingPixelStr: String
        var taskTripAdvisorTracking: TripAdvisorTrackingTask? = null
        // The tracking pixel URL comes from string resources and is fetched by
        // TripAdvisorTrackingTask.
        val taTrackingPixelUrl = resources.getString(R.string.ta_tracking_pixel_url)
        trackingPixelStr = taTrackingPixelUrl
        taskTripAdvisorTracking = TripAdvisorTrackingTask(trackingPixelStr)
        taskTripAdvisorTracking.execute()
    }

    override fun onClick(v: View) {
        val id = v.id
        // Only the delete button is handled here; its tag must hold the row's MyHistoryBusiness.
        if (id == R.id.favorites_business_button_delete) {
            val item = v.tag as MyHistoryBusiness
            execBG(BACKGROUND_TASK_DELETE_ITEM, item.timestamp)
            setResult(RESULT_CLEAR)
            // Removing the row from historyBusinessList and greying the menu text once the list is
            // empty mirrors the size gate in onOptionsItemSelected.
            historyBusinessList.remove(item)
            if (historyBusinessList.size == 0) {
                setToolbarMenuItemTextColor(resources.getColor(R.color.common_hint_text_color))
            }
        }
    }

    override fun onSessionChanged(
        session: Session,
        property: String,
    ) {
        val appSession = Data.appSession()
        // Only changes to the USER property matter; a missing or signed-out user starts the clear
        // path, which still asks for confirmation.
        if (AppSession.USER == property) {
            val user = appSession.user
            if (user == null || !user.isSignedInToYP) {
                clearHistory()
            }
        }
    }
}
