/*
 * Shows a list of favourite businesses with a loading row at the end, and loads more pages as the
 * user scrolls. The scroll listener set up in init asks FavoriteDownloadListener for more data,
 * appends the ListProgressBar marker and sets loading. setDataList then removes that marker and
 * clears the flag, so the two steps take turns. Swipe events from each row's
 * FavoriteBusinessSwipeView come back to this adapter, which closes the other open rows and starts
 * phone calls. The delete button changes the shared myBookSession state and tells the listener.
 */
package com.pelnonix.android.ypmobile.favorite

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.libhelper.firebaseanalytics.FirebaseAnalyticsHelper
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPBroadcast
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.ListProgressBar
import com.pelnonix.android.ypmobile.view.FavoriteBusinessSwipeView
import com.pelnonix.android.ypmobile.view.SwipeOptionsView

class FavoriteRecyclerAdapter(
    private val mContext: Context,
    private val downloadMybookDataCallbacks: FavoriteDownloadListener?,
    recyclerView: RecyclerView,
    private var mIsCategorySearch: Boolean,
    private val mSupportFragmentManager: FragmentManager
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), SwipeOptionsView.OnSwipeListener {
    /**
     * One marker object used as the loading row. The same instance is appended on every page
     * request, and getItemViewType recognises it by its type.
     */
    private val mListProgressBar: ListProgressBar
    private var totalItemCount = 0
    private var lastVisibleItem = 0
    /**
     * Rows shown by the adapter: Business entries, plus the loading marker at the end while a page
     * is being fetched. setDataList replaces the whole list when it gets a non-null one.
     */
    private var mDataList: ArrayList<DataBlob>?
    private var loading = false
    /**
     * How many rows from the end the last visible row must be to trigger a next-page request.
     */
    private val visibleThreshold = 1
    private val mRecyclerView: RecyclerView

    init {
        mDataList = ArrayList()
        mListProgressBar = ListProgressBar()
        mRecyclerView = recyclerView
        // Paging works only with a LinearLayoutManager; any other layout manager gets no scroll
        // listener and never asks for more pages.
        if (recyclerView.layoutManager is LinearLayoutManager) {
            val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        // The session keeps separate next-page flags for category searches and
                        // plain lists, so mIsCategorySearch chooses which flag controls paging.
                        val hasNextPage: Boolean = if (mIsCategorySearch) {
                            Data.myBookSession().getHasCategoryNextPage()
                        } else {
                            Data.myBookSession().getHasNextPage()
                        }
                        // Example: with 20 rows and last visible index 19, 20 <= 19 + 1 triggers a
                        // request; at index 18 it does not, so the fetch starts once the final row
                        // is in view.
                        totalItemCount = linearLayoutManager.itemCount
                        lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                        // Near the end of the list: request the next page and show a loading row
                        if (!loading && hasNextPage && totalItemCount <= lastVisibleItem + visibleThreshold) {
                            if (downloadMybookDataCallbacks != null) {
                                downloadMybookDataCallbacks.downloadMoreData()
                                // The marker is inserted in a posted task because RecyclerView
                                // rejects adapter updates made during a scroll callback.
                                recyclerView.post {
                                    mDataList!!.add(mListProgressBar)
                                    notifyItemInserted(mDataList!!.size - 1)
                                }
                            }
                            // Set even when there is no listener, which blocks further triggers;
                            // only setDataList clears it.
                            loading = true
                        }
                    }
                })
        }
    }

    /**
     * Goes through the rows attached as children only, and closes the options panel (animated) and
     * the demo call state of every business row except the given swipe view.
     */
    private fun closeOtherSwipeViews(businessSwipeView: View) {
        for (i in 0 until mRecyclerView.childCount) {
            if (mRecyclerView.findContainingViewHolder(mRecyclerView.getChildAt(i)) != null) {
                if (mRecyclerView.findContainingViewHolder(mRecyclerView.getChildAt(i))
                    is MyBookBusinessViewHolder
                ) {
                    val nextBusinessViewHolder =
                        mRecyclerView.findContainingViewHolder(mRecyclerView.getChildAt(i))
                                as MyBookBusinessViewHolder
                    // Identity check, so the row that was just opened stays open.
                    if (nextBusinessViewHolder.businessSwipeView !== businessSwipeView) {
                        if (nextBusinessViewHolder.businessSwipeView.isOptionsOpen) {
                            nextBusinessViewHolder.businessSwipeView.setOptionsOpen(
                                open = false, animate = true
                            )
                        }
                        if (nextBusinessViewHolder.businessSwipeView.isCallOpenForDemo) {
                            nextBusinessViewHolder.businessSwipeView.setCallDemoOpen(false)
                        }
                    }
                }
            }
        }
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself; the parent only supplies
     * layout params.
     */
    private fun inflateView(viewGroup: ViewGroup, layoutId: Int): View {
        return LayoutInflater.from(viewGroup.context).inflate(
            layoutId,
            viewGroup,
            false
        )
    }

    fun clearList() {
        mDataList!!.clear()
        notifyDataSetChanged()
    }

    fun getDataList(): List<DataBlob>? {
        return mDataList
    }

    override fun getItemCount(): Int {
        return mDataList!!.size
    }

    override fun getItemViewType(i: Int): Int {
        // A null list or an out-of-range position returns -1, which onCreateViewHolder and
        // onBindViewHolder then handle as a business row.
        return if (mDataList == null || !(mDataList!!.size > i && i >= 0)) {
            -1
        } else {
            when (mDataList!![i]) {
                is ListProgressBar -> {
                    ITEM_TYPE_LOADING
                }
                else -> {
                    ITEM_TYPE_NORMAL
                }
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        when (getItemViewType(i)) {
            ITEM_TYPE_LOADING -> (holder as ProgressViewHolder).progressBar.visibility =
                View.VISIBLE
            else -> {
                // Every row that is not the loading marker is cast to Business, so the list may
                // hold nothing else.
                val business = mDataList!![i] as Business
                val businessViewHolder =
                    holder as MyBookBusinessViewHolder
                businessViewHolder.businessSwipeView.setSupportFragmentManager(
                    mSupportFragmentManager
                )
                businessViewHolder.businessSwipeView.setData(business, i)
                // onSwipeCall reads this tag back to find the Business for a call.
                businessViewHolder.businessSwipeView.tag = i
                businessViewHolder.businessSwipeView.setOptionsEnabled(true)
                // The call swipe is enabled only when the business has a phone number and
                // telephony is available.
                businessViewHolder.businessSwipeView
                    .setCallEnabled(business.phone != null && AppUtil.isTelephonyServiceEnabled(mContext))
                businessViewHolder.businessSwipeView.setOnSwipeListener(this)
                businessViewHolder.businessSwipeView.resetSwipedOpen()
                // The handler keeps the business and position from this bind. It removes the row
                // by object, so it still finds the right entry after other rows shift, while the
                // broadcast gets the index from bind time.
                businessViewHolder.deleteButton.setOnClickListener {
                    mDataList!!.remove(business)
                    notifyDataSetChanged()
                    YPBroadcast.myBookBusinessRemoved(mContext, business, i)
                    // Resets session state: cached businesses are cleared, the page goes back to 0
                    // and the total count drops by one.
                    Data.myBookSession().setBusinesses(null)
                    Data.myBookSession().setCurrentPage(0)
                    Data.myBookSession().setTotalBusinessesCount(
                        Data.myBookSession().getTotalBusinessesCount() - 1
                    )
                    downloadMybookDataCallbacks?.businessDeleted(business)
                    downloadMybookDataCallbacks?.updateBusinessCount()
                }
            }
        }
    }

    /**
     * Only ITEM_TYPE_LOADING gets the progress layout; every other type value, -1 included, gets
     * the swipe row layout.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        var recyclerViewHolder: RecyclerView.ViewHolder
        if (i == ITEM_TYPE_LOADING) {
            val progressViewHolder =
                ProgressViewHolder(inflateView(viewGroup, R.layout.view_progress_loader))
            recyclerViewHolder = progressViewHolder
            progressViewHolder.progressBar.isIndeterminate = true
        } else {
            recyclerViewHolder = MyBookBusinessViewHolder(
                inflateView(
                    viewGroup,
                    R.layout.listitem_favorite_business_swipe
                )
            )
        }
        return recyclerViewHolder
    }

    class ProgressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val progressBar: ProgressBar = itemView.findViewById(R.id.progress_bar_loader)
    }

    inner class MyBookBusinessViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val businessSwipeView: FavoriteBusinessSwipeView =
            view.findViewById(R.id.mini_business_list_item)
        val deleteButton: Button =
            view.findViewById(R.id.favorites_business_button_delete)

    }

    /**
     * Opening a row closes the others; closing a row does nothing more.
     */
    override fun onSwipeOptions(view: View, isOpen: Boolean) {
        if (isOpen) {
            closeOtherSwipeViews(view)
        }
    }

    override fun onSwipeCall(view: View) {
        // The position comes from the tag set in onBindViewHolder. After the call intent starts,
        // an analytics call event is logged with the source "Swipe".
        val business = mDataList!![view.tag as Int] as Business
        mContext.startActivity(AppUtil.getPhoneCallIntent(business.phone))
        val firebaseAnalyticsHelper =
            FirebaseAnalyticsHelper.getInstance(mContext)
        firebaseAnalyticsHelper!!.eventCallBusiness(
            business,
            business.distance,
            "Swipe"
        )
    }

    /**
     * Dismiss swipes are ignored.
     */
    override fun onSwipeDismiss(view: View) {}

    /**
     * Completes the scroll listener's request. If loading, it removes the trailing row and clears
     * the flag, then puts in the new list. A null dataList keeps the current rows but still
     * refreshes the view.
     */
    fun setDataList(dataList: ArrayList<DataBlob>?) {
        // Drop the trailing loading row added while the next page was requested
        if (loading) {
            if (mDataList!!.size > 0) {
                mDataList!!.removeAt(mDataList!!.size - 1)
            }
            // After removeAt, size equals the old index of the removed row: 21 rows, index 20
            // removed, position 20 notified.
            notifyItemRemoved(mDataList!!.size)
            loading = false
        }
        if (dataList != null) {
            mDataList!!.clear()
            mDataList = dataList
        }
        notifyDataSetChanged()
    }

    /**
     * Takes effect at the next scroll event, when the listener picks the next-page flag.
     */
    fun setIsCategorySearch(mIsCategorySearch: Boolean) {
        this.mIsCategorySearch = mIsCategorySearch
    }

    companion object {
        /**
         * View type ids returned by getItemViewType and checked in onCreateViewHolder.
         */
        private const val ITEM_TYPE_NORMAL = 0
        private const val ITEM_TYPE_LOADING = 1
    }
}
