/*
 * Shows the active gas filters as chips in a RecyclerView and tells a FilterItemListener when one
 * is removed. addAll replaces the whole list and clear empties it. hasItemsChanged lets callers
 * skip a rebind when nothing differs. Taps reach onViewClick through FilterViewHolder.
 */
package com.pelnonix.android.ypmobile.gas

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelnonix.android.ypmobile.R

class FilterAdapter(private var filterItemListener: FilterItemListener) : RecyclerView.Adapter<FilterViewHolder>(), FilterViewHolder.FilterViewHolderListener {

    /**
     * addAll copies the caller's elements into this list, so later changes to the caller's list
     * are not seen here.
     */
    private val items = ArrayList<GasFilter>()

    fun addAll(list: ArrayList<GasFilter>?) {
        items.clear()
        items.addAll(list!!)
        notifyDataSetChanged()
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    // Filters with an empty key are compared by their selection, all others by key
    fun hasItemsChanged(list: ArrayList<GasFilter>?): Boolean {
        if (list == null || items.size != list.size) return true
        for (i in items.indices) {
            // For example, two empty-key filters with select 1 and 2 count as changed, while equal
            // selections fall through to the key check, where both empty keys match and the loop
            // goes on.
            if (list[i].key.equals("") && items[i].key.equals("") && list[i].select != items[i].select) return true
            if (!items[i].key.equals(list[i].key)) return true
        }
        return false
    }

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        val filter = items[position]
        val title = filter.title
        val icon = filter.icon
        if (TextUtils.isEmpty(title)) {
            holder.title.visibility = View.GONE
        } else {
            holder.title.visibility = View.VISIBLE
        }
        if (icon > 0) {
            holder.icon.visibility = View.VISIBLE
            holder.icon.setImageResource(icon)
        } else {
            holder.icon.visibility = View.GONE
        }
        // A null title gives the grey background and hides the logo, while an empty non-null title
        // still gets the bordered style and logo even though the title view is hidden above.
        if (title != null) {
            holder.layout.setBackgroundResource(R.drawable.bg_tab_with_border)
            holder.title.text = title
            holder.logo.setImageResource(GasLogoHelper.getInstance()?.getGasLogoResource(filter.select)!!)
            holder.close.setImageResource(R.drawable.ic_remove_filter_main)
        } else {
            holder.layout.setBackgroundResource(R.drawable.bg_tab_grey_with_border)
        }

        holder.logo.visibility = if (title == null) View.GONE else View.VISIBLE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        val parentView = LayoutInflater.from(parent.context).inflate(R.layout.listitem_filter_item, parent, false)
        return FilterViewHolder(parentView, this)
    }

    override fun onViewClick(position: Int) {
        // removeAt hands the removed filter to the listener before the removal is announced, and
        // later rows move down one position.
        filterItemListener.itemRemoved(items.removeAt(position))
        notifyItemRemoved(position)
    }
}
