/*
 * Backs a drop-down of coupon search history kept in app settings as one newline-separated string.
 * The constructor trims and splits that string into m_historyList and copies it into m_couponList,
 * which is what the rows show. addCouponHistoryItem and removeCouponHistoryItem edit m_historyList
 * and write it back in the same form, while the delete button in each row also drops the row from
 * m_couponList and notifies registered observers so the list redraws.
 */
package com.pelnonix.android.ypmobile.coupon

import android.content.Context
import android.database.DataSetObservable
import android.database.DataSetObserver
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.TextView

import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Data

import java.util.LinkedList

class CouponListAdapter(context: Context) : ListAdapter {
    /**
     * The displayed rows; filled from history once in the constructor and afterwards only shrunk
     * by the delete buttons.
     */
    private val m_couponList: MutableList<String?> = ArrayList()
    /**
     * Most recent first, capped at MAX_HISTORY_SIZE by addCouponHistoryItem; this is the order
     * written to settings.
     */
    private val m_historyList: LinkedList<String?> = LinkedList<String?>()
    private val m_observers = DataSetObservable()

    init {
        val history: String? = Data.appSettings().couponHistory().get()
        if (!TextUtils.isEmpty(history)) {
            val l = history!!.length
            var start = 0
            var end = l - 1
            var stripped = false
            // Trims characters at or below 0x20 from both ends: start moves forward to the first
            // printable character, then end moves back past trailing ones. For "  a\nb\n" this
            // leaves "a\nb", which splits into "a" and "b".
            while (start <= end) {
                val value = if (!stripped) start else end
                val isEmpty: Boolean = history.get(value).code <= 0x20
                if (!stripped) {
                    if (!isEmpty) {
                        stripped = true
                    } else {
                        start++
                    }
                } else {
                    if (!isEmpty) {
                        break
                    }
                    end--
                }
            }
            val autoSuggestionHistory = history.subSequence(start, end + 1).toString().split("\n")
            m_historyList.addAll(autoSuggestionHistory)
        }
        m_couponList.addAll(m_historyList)
    }

    fun addCouponHistoryItem(item: String) {
        val couponName: String = item.trim()
        val set = StringBuilder()
        if (couponName.length > 0) {
            // Moves an existing entry to the front instead of duplicating it; with 10 entries
            // already, a new one makes 11 and the oldest is dropped. Writing [b, a] stores
            // "b\na\n", whose trailing newline is trimmed on the next load.
            m_historyList.remove(item)
            m_historyList.addFirst(item)
            if (m_historyList.size > MAX_HISTORY_SIZE) {
                m_historyList.removeLast()
            }
            val listSize = m_historyList.size
            var i = 0
            while (i < listSize) {
                set.append(m_historyList.get(i))
                set.append("\n")
                i++
            }
            Data.appSettings().couponHistory().set(set.toString())
        }
    }

    override fun areAllItemsEnabled(): Boolean {
        return false
    }

    private fun getCouponView(position: Int, v: View?, parent: ViewGroup): View? {
        var view = v
        val mInflator = parent.context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        if (view == null) {
            view = mInflator.inflate(R.layout.listitem_autosuggest, parent, false)
        }
        val listItem =
            view!!.findViewById<View>(R.id.autosuggest_history_item_name) as TextView
        val params = view.layoutParams
        // Every row is forced to 40dp tall, converted to pixels for the screen density.
        params.height = ViewUtil.convertDp(40, parent.context)
        val couponList = getItem(position) as String
        listItem.text = String.format("%s", couponList)
        val historyView = view.findViewById<View>(R.id.autosuggest_delete_historyitem) as ImageView
        // The tapped row is removed from both the stored history and m_couponList before observers
        // are told to refresh, which renumbers the rows after it.
        historyView.setOnClickListener {
            val coupon = getItem(position) as String
            removeCouponHistoryItem(coupon)
            m_couponList.removeAt(position)
            m_observers.notifyChanged()
        }

        if (position < m_couponList.size) {
            listItem.setTextColor((-16352588))
            historyView.visibility = View.VISIBLE
        }
        return view
    }

    override fun getCount(): Int {
        return m_couponList.size
    }

    override fun getItem(position: Int): Any? {
        return m_couponList[position]
    }

    /**
     * Ids are all 0 and hasStableIds is false, so rows cannot be tracked by id.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getItemViewType(position: Int): Int {
        return 1
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        return getCouponView(position, convertView, parent)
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
        m_observers.registerObserver(observer)
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver) {
        m_observers.unregisterObserver(observer)
    }

    /**
     * This leaves m_couponList untouched and sends no change notification; only m_historyList and
     * the stored string change.
     */
    fun removeCouponHistoryItem(searchText: String?) {
        val set = StringBuilder()

        m_historyList.remove(searchText)
        val listLength = m_historyList.size
        var i = 0
        while (i < listLength) {
            set.append(m_historyList.get(i))
            set.append("\n")
            i++
        }
        Data.appSettings().couponHistory().set(set.toString())
    }

    companion object {
        private const val MAX_HISTORY_SIZE = 10
    }
}
