/*
 * Backs a history list with one of two data sets, chosen by mPage: page 1 shows MyHistorySearches
 * rows, and any other page shows MyHistoryBusiness rows. Callers feed slices through
 * addHistoryBusinesses or setHistorySearches, which merge each new slice with what is already
 * held. No setter here notifies, so the caller must call notifyDataSetChanged afterwards.
 * getCount, getItem and getView all switch on mPage the same way, so changing the page changes
 * what the list sees on its next refresh.
 */
package com.pelnonix.android.ypmobile.history

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.pelnonix.android.ypmobile.data.MyHistoryActivitiesResult
import com.pelnonix.android.ypmobile.data.MyHistoryBusiness
import com.pelnonix.android.ypmobile.data.MyHistorySearches
import com.pelnonix.android.ypmobile.util.BitmapCache
import com.pelnonix.android.ypmobile.view.MyHistorySearchesItem
import com.pelnonix.android.ypmobile.view.MyHistoryBusinessItem
import com.pelnonix.android.ypmobile.view.SwipeOptionsView

class HistoryAdapter(
    private val mContext: Context,
    private val mListener: SwipeOptionsView.OnSwipeListener?,
    private val mClickListener: View.OnClickListener?,
) : BaseAdapter() {
    /**
     * Accumulated business slices; stays null until the first add and again after clearAll, which
     * getCount and getItem report as zero rows and null.
     */
    private var mBusinesses: MyHistoryActivitiesResult? = null
    /** 0 lists businesses, 1 searches (the tabs of HistoryFragmentActivity). */
    private var mPage = 0
    private var mSearches: MyHistorySearches? = null

    /** The adapter of one HistoryFragment page; its rows need no swipe or click listener. */
    constructor(context: Context, cache: BitmapCache?) : this(context, null, null)

    fun setPage(page: Int) {
        mPage = page
    }

    /** Adds the slice after those held, so the row count is the next slice's offset. */
    fun setHistoryBusiness(businesses: MyHistoryActivitiesResult?) = addHistoryBusinesses(businesses)

    fun setHistorySearches(searches: MyHistorySearches?) {
        // A null or empty held list is replaced outright by the incoming one; otherwise the two
        // are merged by concatenateListings, with the incoming searches passed first.
        mSearches = if (mSearches?.searches.isNullOrEmpty()) searches else MyHistorySearches.concatenateListings(searches, mSearches)
    }

    /**
     * Drops both data sets without notifying, so the list keeps its old rows until the caller
     * calls notifyDataSetChanged.
     */
    fun clearAll() {
        mBusinesses = null
        mSearches = null
    }

    private fun getViewBusinesses(
        position: Int,
        convertView: View?,
    ): View {
        // A recycled view keeps the position it was built with; only setData below rebinds its
        // content.
        val returnView = convertView ?: MyHistoryBusinessItem(mContext, mClickListener, position)
        if (mBusinesses!!.businesses != null) {
            val businesseListView = returnView as MyHistoryBusinessItem
            val item: MyHistoryBusiness = mBusinesses!!.businesses[position]
            businesseListView.setData(item)
            businesseListView.setOnSwipeListener(mListener)
            // A recycled row may still have its options swiped open from a previous item, so each
            // bind closes them.
            businesseListView.resetSwipedOpen()
            businesseListView.setTransparentBG()
        }
        return returnView
    }

    fun addHistoryBusinesses(businesses: MyHistoryActivitiesResult?) {
        var theBusinesses = businesses
        // Same merge rule as setHistorySearches: a null or empty held list is replaced, so after
        // clearAll the first slice becomes the whole list.
        if (mBusinesses != null && mBusinesses!!.businesses != null && mBusinesses!!.businesses.isNotEmpty()) {
            theBusinesses = MyHistoryActivitiesResult.concatenateListings(theBusinesses, mBusinesses)
        }
        mBusinesses = theBusinesses
    }

    override fun getCount(): Int = if (mPage == 1) mSearches?.searches?.size ?: 0 else if (mBusinesses != null && mBusinesses!!.businesses != null) mBusinesses!!.businesses.size else 0

    override fun getItem(position: Int): Any? {
        // getOrNull turns an out-of-range position into null instead of an exception.
        if (mPage == 1) return mSearches?.searches?.getOrNull(position)
        if (position < count && mBusinesses != null && mBusinesses!!.businesses != null) {
            return mBusinesses!!.businesses[position]
        }
        return null
    }

    /**
     * Ids are positions, so they do not stay stable when slices are merged in.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup,
    ): View? {
        if (mPage == 1) {
            val item = convertView as? MyHistorySearchesItem ?: MyHistorySearchesItem(mContext)
            item.setData(mSearches!!.searches[position])
            return item
        }
        if (mBusinesses != null && mBusinesses!!.businesses != null) {
            return getViewBusinesses(position, convertView)
        }
        return null
    }
}
