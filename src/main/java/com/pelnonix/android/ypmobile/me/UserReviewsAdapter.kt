/*
 * Shows reviews as ProfileReviewListItem rows backed by its own mutable list, which callers grow
 * with addReviews or empty with clearReviews, each prompting a refresh. While isShowLoader is
 * true, the last row shows a loader. hideLoader turns this off for good, and it takes effect when
 * rows are next bound. Row clicks pass the position to an optional listener.
 */
package com.pelnonix.android.ypmobile.me

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Review
import com.pelnonix.android.ypmobile.view.ProfileReviewListItem

/**
 * Binds a list of Review objects to the list view.
 */
class UserReviewsAdapter(private val mContext: Context) : BaseAdapter() {

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }


    //Holds the list of reviews that this adapter represents.
    private var mReviewsList: MutableList<Review> = mutableListOf()
    private var onItemClickListener: OnItemClickListener? = null
    private var isShowLoader = true


    fun addReviews(list: List<Review>?) {
        // A null list throws here, so callers must pass a list, even an empty one.
        mReviewsList.addAll(list!!)
        notifyDataSetChanged()
    }

    fun clearReviews() {
        mReviewsList.clear()
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return mReviewsList.size
    }

    override fun getItem(position: Int): Review {
        return mReviewsList.get(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Hands out the backing list itself, so edits through it skip notifyDataSetChanged.
     */
    val reviewList: MutableList<Review>
        get() = mReviewsList

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: ProfileReviewListItem(mContext).apply {
            id = R.id.listitem
        }

        view.tag = position
        // The cast assumes every recycled convertView came from this adapter.
        with(view as ProfileReviewListItem) {
            setData(mReviewsList[position])

            // With 5 reviews, only position 4 shows the loader. Other rows hide it explicitly, so
            // a recycled view never keeps a stale loader.
            if (isShowLoader && position == mReviewsList.size - 1) {
                showLoader()
            }else{
                hideLoader()
            }
            // Register the ListItem for click events.
            setOnClickListener { onItemClickListener?.onItemClick(position) }
        }
        return view
    }

    fun hideLoader() {
        isShowLoader = false
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener?) {
        this.onItemClickListener = onItemClickListener
    }
}
