package com.pelnonix.android.ypmobile.history

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.pelnonix.android.ypmobile.data.MyHistoryActivitiesResult
import com.pelnonix.android.ypmobile.data.MyHistoryBusiness
import com.pelnonix.android.ypmobile.view.MyHistoryBusinessItem
import com.pelnonix.android.ypmobile.view.SwipeOptionsView

class HistoryAdapter(
    private val mContext: Context,
    private val mListener: SwipeOptionsView.OnSwipeListener,
    private val mClickListener: View.OnClickListener,
) : BaseAdapter() {
    private var mBusinesses: MyHistoryActivitiesResult? = null

    private fun getViewBusinesses(
        position: Int,
        convertView: View?,
    ): View {
        // A recycled row keeps the position it was built with; only the fields set below are
        // rebound for the new position.
        val returnView = convertView ?: MyHistoryBusinessItem(mContext, mClickListener, position)
        if (mBusinesses!!.businesses != null) {
            val businesseListView = returnView as MyHistoryBusinessItem
            val item: MyHistoryBusiness = mBusinesses!!.businesses[position]
            businesseListView.setData(item)
            businesseListView.setOnSwipeListener(mListener)
            // Recycled rows may still be swiped open from an earlier item, so every bind closes
            // them.
            businesseListView.resetSwipedOpen()
            businesseListView.setTransparentBG()
        }
        return returnView
    }

    fun addHistoryBusinesses(businesses: MyHistoryActivitiesResult?) {
        var theBusinesses = businesses
        // When nothing non-empty is held yet, the incoming result replaces it as is, even when it
        // is null.
        if (mBusinesses != null && mBusinesses!!.businesses != null && mBusinesses!!.businesses.isNotEmpty()) {
            theBusinesses = MyHistoryActivitiesResult.concatenateListings(theBusinesses, mBusinesses)
        }
        mBusinesses = theBusinesses
    }

    /**
     * Reports 0 when no result or no list is held, so the list never asks for rows then.
     */
    override fun getCount(): Int = if (mBusinesses != null && mBusinesses!!.businesses != null) mBusinesses!!.businesses.size else 0

    override fun getItem(position: Int): Any? {
        // An out-of-range position or a missing list yields null rather than throwing.
        if (position < count && mBusinesses != null && mBusinesses!!.businesses != null) {
            return mBusinesses!!.businesses[position]
        }
        return null
    }

    /**
     * Ids are positions, so they are not stable across reloads.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup,
    ): View? {
        if (mBusinesses != null && mBusinesses!!.businesses != null) {
            return getViewBusinesses(position, convertView)
        }
        return null
    }
}
