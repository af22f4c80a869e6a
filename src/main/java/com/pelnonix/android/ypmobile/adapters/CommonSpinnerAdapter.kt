/*
 * Shows text rows in a dropdown and narrows them with a case-insensitive substring filter. data is
 * the list being shown, while originalList keeps the list given at construction. ItemFilter builds
 * a new list from originalList, and publishResults swaps it into data before refreshing. Filtering
 * never changes originalList, so each new query starts from the full set.
 */
package com.pelnonix.android.ypmobile.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.CommonSpinnerModel
import java.util.Locale

class CommonSpinnerAdapter(context: Context, private var data: ArrayList<CommonSpinnerModel?>?) : BaseAdapter(), Filterable {

    private var itemFilter = ItemFilter()

    init {
        itemFilter = ItemFilter()
    }

    /**
     * This is captured once from the constructor argument; publishResults only replaces data, so
     * this keeps the unfiltered list.
     */
    var originalList = data
        private set
    private var inflater: LayoutInflater? = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        // A null list shows zero rows instead of throwing.
        return data?.size?:0
    }

    override fun getItem(position: Int): Any {
        return data!![position]!!
    }

    override fun getItemId(position: Int): Long {
        return 0L
    }

    override fun getView(position: Int, view: View?, group: ViewGroup?): View {
        val item = getItem(position) as CommonSpinnerModel
        var view = view
        if (view == null) {
            view = inflater!!.inflate(R.layout.adapter_spinner_text, group, false)
        }
        view?.tag = position
        // A null or empty string hides the title. The else branch restores visibility, so a
        // recycled row hidden earlier shows again.
        if (item.string.isNullOrEmpty()) (view!!.findViewById<TextView>(R.id.title)).visibility =
            View.GONE
        else {
            (view!!.findViewById<TextView>(R.id.title)).visibility = View.VISIBLE
            (view!!.findViewById<TextView>(R.id.title)).text = item.string
        }

        return view!!
    }


    /**
     * Each call returns the same filter instance.
     */
    override fun getFilter(): Filter {
        return itemFilter
    }

    inner class ItemFilter : Filter() {
        /**
         * Matching lowercases both sides with the default locale, so "ab" matches "Cabin" and
         * "ABC".
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val filterString = constraint.toString()
            val results = FilterResults()
            val list = ArrayList<CommonSpinnerModel?>()
            // A null originalList throws here.
            val count = originalList!!.size

            for (i in 0 until count) {
                val item = originalList!![i]
                if (item != null && item.string.lowercase(Locale.getDefault())
                        .contains(filterString.lowercase(Locale.getDefault()))
                ) {
                    list.add(item)
                }
            }
            val nlist: ArrayList<CommonSpinnerModel?>
            val size: Int
            // With no constraint, the original list object itself is returned, including any null
            // entries, which the loop above drops.
            if (filterString.isEmpty()) {
                nlist = originalList!!
                results.values = nlist
                size = nlist.size
            } else {
                nlist = list
                results.values = nlist
                size = nlist.size
            }
            results.count = size

            return results
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // data now points at the filtered list, so getCount and getView read only the matched
            // items until the next filter run.
            data = results.values as ArrayList<CommonSpinnerModel?>?
            notifyDataSetChanged()
        }
    }
}
