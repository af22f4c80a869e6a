/*
 * A GridView that asks its listener for more data once the last item is visible. While more may
 * come, it shows a loading spinner as one extra trailing item. setAdapter wraps the caller's
 * adapter in MyAdapter, which adds that spinner item unless end() has been called. The view keeps
 * itself as the real scroll listener, stores the caller's listener and forwards every callback to
 * it, and then decides whether to fire onInfiniteScrolled. The caller must call ready() after each
 * load to arm the next trigger, and end() when nothing is left. onDraw sets the view's own height
 * to fit every row.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.database.DataSetObserver
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ListAdapter
import android.widget.ProgressBar

import com.pelnonix.android.util.ViewUtil

class InfiniteGridView(context: Context, attrs: AttributeSet?) :
    GridView(context, attrs), AbsListView.OnScrollListener {
    private var m_listener: OnInfiniteScrollListener? = null
    private var m_scrollListener: AbsListView.OnScrollListener? = null
    /**
     * Cleared each time the trigger fires, so the listener is called once per ready().
     */
    private var m_ready = false
    /**
     * Set by end() and cleared by ready(). While set, the spinner item is dropped and the trigger
     * is off.
     */
    private var m_end = false
    /**
     * Count at the last height change, so the height is only recomputed when the count differs.
     */
    private var m_oldCount = 0

    interface OnInfiniteScrollListener {
        fun onInfiniteScrolled(gridView: InfiniteGridView?)
    }

    init {
        init(context)
    }

    private fun init(context: Context) {
        super.setOnScrollListener(this)
    }

    private fun createLoadingSpinner(): View {
        val spinner = ProgressBar(context)
        spinner.isIndeterminate = true
        val spinnerParams = FrameLayout.LayoutParams(0, 0)
        spinnerParams.width = FrameLayout.LayoutParams.WRAP_CONTENT
        spinnerParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
        spinnerParams.gravity = Gravity.CENTER
        val padding = ViewUtil.convertDp(16, context)
        val container = FrameLayout(context)
        container.setPadding(0, padding, 0, padding)
        container.addView(spinner, spinnerParams)
        return container
    }

    fun end() {
        m_end = true
    }

    /**
     * Example with 10 dp equal to 20 px: 7 items (spinner included), 3 columns and a 100 px first
     * child give a row height of 120. That makes 7/3 = 2 rows plus 1 for the remainder, so 360,
     * plus 16 dp (32 px), for 392 px. A count at or below numColumns gets one row.
     */
    override fun onDraw(canvas: Canvas) {
        // Grow the grid's height to fit all rows whenever the item count changes
        run {
            if (count > 0) {
                if (count != m_oldCount) {
                    val giHeight = getChildAt(0).height + ViewUtil.convertDp(10, context)
                    m_oldCount = count
                    val params = layoutParams
                    if (m_oldCount > numColumns) params.height =
                        (m_oldCount / numColumns + if (m_oldCount % numColumns > 0) 1 else 0) * giHeight else params.height =
                        giHeight
                    params.height = params.height + ViewUtil.convertDp(16, context)
                    layoutParams = params
                }
            }
        }
        super.onDraw(canvas)
    }

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // The caller's listener sees every scroll before the checks below.
        if (m_scrollListener != null) m_scrollListener!!.onScroll(
            view,
            firstVisibleItem,
            visibleItemCount,
            totalItemCount
        )
        if (m_end) return
        // With no data and no end() call, the lone spinner makes the count 1, so this does not
        // fire.
        if (totalItemCount <= 1) return
        // Returns unless the last item, normally the spinner, is at least partly on screen.
        if (firstVisibleItem + visibleItemCount < totalItemCount) return
        if (!m_ready) return
        m_ready = false
        if (m_listener != null) {
            m_listener!!.onInfiniteScrolled(this)
        }
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
        if (m_scrollListener != null) m_scrollListener!!.onScrollStateChanged(view, scrollState)
    }

    /**
     * Also clears m_end, so a grid that had ended shows the spinner again.
     */
    fun ready() {
        m_ready = true
        m_end = false
    }

    override fun setAdapter(adapter: ListAdapter) {
        super.setAdapter(MyAdapter(adapter))
    }

    fun setOnInfiniteScrollListener(listener: OnInfiniteScrollListener?) {
        m_listener = listener
    }

    /**
     * Replaces only the forwarded listener; the one set in init stays in place.
     */
    override fun setOnScrollListener(listener: AbsListView.OnScrollListener) {
        m_scrollListener = listener
    }

    /**
     * Each position below the wrapped count maps straight through. The single position at that
     * count is the spinner: it has a null item, id 0, is enabled, and gets a fresh view on each
     * call.
     */
    private inner class MyAdapter(private val m_adapter: ListAdapter) : ListAdapter {
        override fun areAllItemsEnabled(): Boolean {
            return m_adapter.areAllItemsEnabled()
        }

        // One extra trailing item holds the loading spinner until end() is called
        override fun getCount(): Int {
            return m_adapter.count + if (!this@InfiniteGridView.m_end) 1 else 0
        }

        override fun getItem(position: Int): Any? {
            return if (position >= m_adapter.count) null else m_adapter.getItem(position)
        }

        override fun getItemId(position: Int): Long {
            return if (position >= m_adapter.count) 0 else m_adapter.getItemId(position)
        }

        override fun getItemViewType(position: Int): Int {
            // The spinner's type equals the wrapped viewTypeCount, one past its last type, which
            // matches the +1 in getViewTypeCount.
            return if (position >= m_adapter.count) m_adapter.viewTypeCount else m_adapter.getItemViewType(position)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return if (position >= m_adapter.count) createLoadingSpinner() else m_adapter.getView(position, convertView, parent)
        }

        override fun getViewTypeCount(): Int {
            return m_adapter.viewTypeCount + 1
        }

        override fun hasStableIds(): Boolean {
            return m_adapter.hasStableIds()
        }

        override fun isEmpty(): Boolean {
            // Counts as empty only after end(), so a lone spinner counts as content.
            return m_adapter.isEmpty && this@InfiniteGridView.m_end
        }

        override fun isEnabled(position: Int): Boolean {
            return if (position >= m_adapter.count) true else m_adapter.isEnabled(position)
        }

        /**
         * Observers go to the wrapped adapter, so its change notices refresh this view.
         */
        override fun registerDataSetObserver(observer: DataSetObserver) {
            m_adapter.registerDataSetObserver(observer)
        }

        override fun unregisterDataSetObserver(observer: DataSetObserver) {
            m_adapter.unregisterDataSetObserver(observer)
        }

    }
}
