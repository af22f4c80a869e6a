/*
 * Shows saved businesses, either all of them or those of one collection, and reloads them when the
 * sort changes, a favorite or note broadcast arrives, or the list asks for more. Loading runs as
 * numbered tasks through runTask. The request task reads the shared my-book session's page
 * counter, asks for every page so far from offset 0 and updates the session's next-page flags. It
 * then hands the result to the update task, which refreshes the adapter, the count and the zero
 * state.
 */
package com.pelnonix.android.ypmobile.favorite

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.task.DialogTask
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPBroadcast
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.FavoriteCategory
import com.pelnonix.android.ypmobile.databinding.ActivityFavoriteAllBusinessesBinding
import com.pelnonix.android.ypmobile.dialog.MyBookDeleteCollectionDialog
import com.pelnonix.android.ypmobile.enums.ToolbarMenuItem
import com.pelnonix.android.ypmobile.intent.AddFavoriteCategoryIntent
import com.pelnonix.android.ypmobile.intent.SearchIntent
import com.pelnonix.android.ypmobile.task.favorite.FavoriteBusinessesDeleteTask
import com.pelnonix.android.ypmobile.task.favorite.FavoriteBusinessesGetTask
import com.pelnonix.android.ypmobile.task.favorite.FavoriteCollectionGetTask
import com.pelnonix.android.ypmobile.task.favorite.FavoriteCollectionsDeleteTask

/**
 * The saved businesses, all of them or those of one collection (the "category" extra), a page at a
 * time with a sort. A collection has an options sheet (edit, add a business, delete); without one
 * the toolbar adds a business through search. The screen ends with RESULT_OK once it changed the
 * favorites, so the screen that opened it reloads.
 */
class FavoriteAllBusinessActivity : YPContainerActivity(), FavoriteDownloadListener,
    FavoriteOptionsFragment.OnOptionsClickListener, AdapterView.OnItemSelectedListener {

    private lateinit var binding: ActivityFavoriteAllBusinessesBinding
    private var adapter: FavoriteRecyclerAdapter? = null
    /**
     * Null means all favorites; onActivityResult replaces it with the edited collection.
     */
    private var mCategory: FavoriteCategory? = null
    /**
     * Position in the sort spinner: 0 sorts by activity descending, 1 by name ascending, and any
     * other position by name descending.
     */
    private var mSortIndex = 0
    /**
     * The last total the server reported, lowered by one on each updateBusinessCount() call
     * without a reload.
     */
    private var mTotalCount = 0

    /**
     * Any of the favorite and note broadcasts registered in onCreate reloads from the first page,
     * so the list and count follow those changes.
     */
    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            execBG(TASK_BUSINESSES_REQUEST, true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFavoriteAllBusinessesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // If the extra is absent, this stays null and the screen shows all favorites.
        mCategory = intent.getParcelableExtra("category")

        val recyclerView = binding.mybookBusinessRecyclerView
        // The adapter pages only through a LinearLayoutManager, so it is set first.
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = FavoriteRecyclerAdapter(this, this, recyclerView, mCategory != null, supportFragmentManager)
        recyclerView.adapter = adapter

        val sortItems = ArrayList<Any>(resources.getStringArray(R.array.mybook_sort_array).toList())
        binding.spnFavSort.adapter = FavoriteSortFilterArrayAdapter(this, sortItems)
        binding.spnFavSort.onItemSelectedListener = this
        // mSortIndex is 0 here, so the label starts on the first sort entry, matching the
        // spinner's initial position.
        binding.tvFavSortFilter.text = sortItems[mSortIndex] as String
        binding.relFavSortFilter.setOnClickListener { binding.spnFavSort.performClick() }
        binding.zeroStateSearch.setOnClickListener { onAddBusiness() }

        val filter = IntentFilter()
        filter.addAction(YPBroadcast.FAVORITE_BUSINESS_ADDED)
        filter.addAction(YPBroadcast.FAVORITE_BUSINESS_ORGANIZED)
        filter.addAction(YPBroadcast.NOTE_ADDED)
        filter.addAction(YPBroadcast.NOTE_EDITED)
        filter.addAction(YPBroadcast.NOTE_REMOVED)
        // Registered here and unregistered in onDestroy, so the broadcasts reach the screen for
        // its whole life, including while it is in the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter)

        // Hidden again by runTaskBusinessesUpdate, which runs after every request, successful or
        // not.
        binding.viewProgressBar.loadingProgressbar.visibility = View.VISIBLE
        execBG(TASK_BUSINESSES_REQUEST, true)
    }

    override fun onResume() {
        super.onResume()
        val toolbar = actionBarToolbar
        toolbar?.title = mCategory?.name ?: getString(R.string.favorites)
        // A collection gets the options sheet; all favorites get the add button.
        toolbar?.tag = if (mCategory != null) ToolbarMenuItem.MENU_ITEM_3DOT_ICON else ToolbarMenuItem.MENU_ITEM_ADD_ICON
        enableToolbarBackButton()
        invalidateOptionsMenu()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver)
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_item_primary) {
            if (mCategory != null) {
                val options = FavoriteOptionsFragment.newInstance(mCategory)
                options.setOnOptionsClickListener(this)
                options.show(supportFragmentManager, "favorite_options")
            } else {
                onAddBusiness()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_EDIT_COLLECTION && resultCode == Activity.RESULT_OK) {
            // Set before any finish so the opener learns of the change even when the collection
            // was deleted and this screen closes.
            setResult(Activity.RESULT_OK)
            // The edit screen returns the changed collection; without one the collection was
            // deleted there.
            val category = data?.getParcelableExtra<FavoriteCategory>("category")
            if (category == null) {
                finish()
            } else {
                mCategory = category
                actionBarToolbar?.title = category.name
            }
        }
    }

    /**
     * Dispatches the numbered tasks. An exception from any of them is printed and dropped, so one
     * failed task leaves the screen running.
     */
    override fun runTask(taskId: Int, vararg args: Any?) {
        try {
            when (taskId) {
                TASK_BUSINESSES_REQUEST -> runTaskBusinessesRequest(*args)
                TASK_BUSINESSES_UPDATE -> runTaskBusinessesUpdate(*args)
                TASK_DELETE_BUSINESS -> runTaskDeleteBusiness(*args)
                TASK_DELETE_COLLECTION -> runTaskDeleteCollection()
                TASK_FINISH -> finish()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * args[0] true starts again from the first page; false fetches one page more. Every request
     * starts at offset 0 and asks for all pages so far, so its result replaces the list.
     */
    private fun runTaskBusinessesRequest(vararg args: Any?) {
        val session = Data.myBookSession()
        // true resets the shared page counter; false keeps it, so the limit grows by one page.
        if (args[0] as Boolean) {
            session.currentPage = 0
        }
        // Pages add up: with currentPage 0 the limit is 10. After that success currentPage is 1,
        // so a load-more asks for 20 from offset 0 and gets the first 10 again.
        val limit = (session.currentPage + 1) * PAGE_SIZE
        val sort = if (mSortIndex == 0) "activity" else "name"
        val order = if (mSortIndex == 1) "asc" else "desc"
        var businesses: Array<Business>? = null
        var total = 0
        var failed = false
        try {
            val category = mCategory
            val response = if (category != null) {
                val task = FavoriteCollectionGetTask(this)
                task.setCollection(category.code)
                task.setOffset(0)
                task.setLimit(limit)
                task.setSort(sort)
                task.setOrder(order)
                task.execute()
            } else {
                val task = FavoriteBusinessesGetTask(this)
                task.setOffset(0)
                task.setLimit(limit)
                task.setSort(sort)
                task.setOrder(order)
                task.execute()
            }
            // A reply without total_count gives 0, and one without a businesses array gives an
            // empty array rather than null, so it still counts as a success.
            total = response.optInt("total_count")
            val json = response.optJSONArray("businesses")
            businesses = if (json != null) Business.parseArray(json) else arrayOf()
            // The counter moves only after a successful reply, so a failed load-more repeats the
            // same limit next time.
            session.currentPage = session.currentPage + 1
        } catch (e: Exception) {
            failed = true
            e.printStackTrace()
        } finally {
            // Runs on failure too, where total is 0, so a failed request turns off further paging.
            // Example: limit 20 and total 25 leave a next page; total 20 does not.
            if (mCategory != null) {
                session.hasCategoryNextPage = limit < total
            } else {
                session.hasNextPage = limit < total
                session.totalBusinessesCount = total
            }
            // Always queued, so the spinner is hidden and a failure reported whatever happened.
            execUI(TASK_BUSINESSES_UPDATE, businesses, total, failed)
        }
    }

    private fun runTaskBusinessesUpdate(vararg args: Any?) {
        binding.viewProgressBar.loadingProgressbar.visibility = View.GONE
        val businesses = args[0] as Array<*>?
        if (businesses == null && mTotalCount > 0) {
            // A failed request keeps the list already shown; only the loading row goes.
            adapter!!.setDataList(null)
            showMessageDialog("Uh oh. Minor network issue.", "We couldn't complete your request.")
            return
        }
        // Reached on success, and on a failure while nothing is shown yet. In that case businesses
        // is null and the total 0, so the list empties, the zero state appears and the dialog
        // below follows.
        mTotalCount = args[1] as Int
        val list = ArrayList<DataBlob>()
        businesses?.forEach { list.add(it as Business) }
        adapter!!.setDataList(list)
        updateBusinessCount(mTotalCount)
        if (args[2] as Boolean) {
            showMessageDialog("Uh oh. Minor network issue.", "We couldn't complete your request.")
        }
    }

    /**
     * A count of 0 or less swaps the list and sort row for the zero state; a count of 3 shows
     * "Businesses (3)" with the list.
     */
    private fun updateBusinessCount(count: Int) {
        binding.mybookFilters.text = String.format("Businesses (%d)", count)
        val empty = count <= 0
        binding.zeroStateContainer.visibility = if (empty) View.VISIBLE else View.GONE
        binding.mybookBusinessRecyclerView.visibility = if (empty) View.GONE else View.VISIBLE
        binding.filterContainer.visibility = if (empty) View.GONE else View.VISIBLE
    }

    /**
     * Deletes on the server only and leaves the list untouched. On failure the whole list reloads
     * from the first page within this same task.
     */
    private fun runTaskDeleteBusiness(vararg args: Any?) {
        val business = args[0] as Business
        val task = FavoriteBusinessesDeleteTask(this)
        task.setYpid(business.impression.ypId)
        try {
            task.execute()
        } catch (e: Exception) {
            e.printStackTrace()
            showMessageDialog("Error. Please try again.")
            runTaskBusinessesRequest(true)
            return
        }
        Data.mipSession().setMyBookBusinessDeleted(business.impression.ypId)
        setResult(Activity.RESULT_OK)
    }

    private fun runTaskDeleteCollection() {
        val category = mCategory ?: return
        val dialog = DialogTask(this)
        dialog.setDialog(MyBookDeleteCollectionDialog::class.java)
        val arguments = Bundle()
        arguments.putString("category", category.name)
        arguments.putString("scope", category.scope)
        dialog.setArguments(arguments)
        // execute returns the button the user pressed in the confirmation dialog; anything but the
        // positive button leaves the collection alone.
        if (dialog.execute() != DialogInterface.BUTTON_POSITIVE) return
        try {
            showLoadingDialog()
            val task = FavoriteCollectionsDeleteTask(this)
            task.setCollection(category.code)
            task.execute()
            // The broadcast and the result come before finishing, so listeners and the opener both
            // hear of the deletion.
            YPBroadcast.myBookChanged(this)
            setResult(Activity.RESULT_OK)
            execUI(TASK_FINISH)
        } catch (e: Exception) {
            showMessageDialog("Error. Please try again.")
            e.printStackTrace()
        } finally {
            hideLoadingDialog()
        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The spinner also reports its first selection, which changes nothing.
        if (position != mSortIndex) {
            // Stored before the request is queued, so runTaskBusinessesRequest reads the new sort.
            mSortIndex = position
            binding.tvFavSortFilter.text = parent!!.getItemAtPosition(position) as String
            adapter!!.clearList()
            binding.viewProgressBar.loadingProgressbar.visibility = View.VISIBLE
            execBG(TASK_BUSINESSES_REQUEST, true)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    override fun downloadMoreData() {
        // false keeps the page counter, so the next request asks for one page more than before.
        execBG(TASK_BUSINESSES_REQUEST, false)
    }

    override fun updateBusinessCount() {
        // Lowers the total by one without asking the server; when it reaches 0 the zero state
        // appears.
        mTotalCount -= 1
        updateBusinessCount(mTotalCount)
    }

    override fun businessDeleted(business: Business) {
        execBG(TASK_DELETE_BUSINESS, business)
    }

    override fun onEditCollection() {
        val intent = AddFavoriteCategoryIntent(this)
        intent.setCategory(mCategory)
        startActivityForResult(intent, REQUEST_EDIT_COLLECTION)
    }

    override fun onAddBusiness() {
        startActivity(SearchIntent(this))
    }

    override fun onDeleteCollection() {
        execBG(TASK_DELETE_COLLECTION)
    }

    companion object {
        /**
         * Task ids only need to differ from each other. REQUEST_EDIT_COLLECTION is an activity
         * request code, a separate space, so sharing the value 1 does not clash.
         */
        private const val TASK_BUSINESSES_REQUEST = 1
        private const val TASK_BUSINESSES_UPDATE = 2
        private const val TASK_DELETE_BUSINESS = 3
        private const val TASK_DELETE_COLLECTION = 4
        private const val TASK_FINISH = 5

        private const val REQUEST_EDIT_COLLECTION = 1
        /**
         * Businesses per page; each request's limit is a multiple of it.
         */
        private const val PAGE_SIZE = 10
    }
}
