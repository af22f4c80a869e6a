/*
 * Shows category suggestions for the typed text. Its filter asks AutosuggestCategoriesTask for
 * matches on the Filter's worker thread. publishResults then copies the returned array into the
 * row list and notifies registered observers, which makes the list call getView for each row. Each
 * row is drawn as plain black text in the shared listitem_autosuggest layout.
 */
package com.pelnonix.android.ypmobile.adapters

import android.content.Context
import android.database.DataSetObservable
import android.database.DataSetObserver
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ListAdapter
import android.widget.TextView
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.AutosuggestCategories
import com.pelnonix.android.ypmobile.task.AutosuggestCategoriesTask
import java.util.ArrayList

class CategoriesAdapter(private val m_context: Context) : ListAdapter, Filterable {
    private val m_observers = DataSetObservable()
    /**
     * Holds only AutosuggestCategories objects, since getViewLocation casts every item to that
     * type.
     */
    private val mLocationsList: MutableList<Any> = ArrayList()
    private var m_currentText: String? = null

    override fun areAllItemsEnabled(): Boolean {
        return false
    }

    override fun getCount(): Int {
        return mLocationsList.size
    }

    override fun getFilter(): Filter {
        return MyFilter()
    }

    override fun getItem(position: Int): Any {
        return mLocationsList[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getItemViewType(position: Int): Int {
        return 1
    }

    override fun getView(position: Int, view: View?, viewGroup: ViewGroup): View {
        return getViewLocation(position, view, viewGroup)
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
     * Reuses a recycled view when one is given. Height is fixed at 40dp and the text gets 10dp of
     * left padding, with color and typeface reset on each bind so recycled rows lose earlier
     * styling.
     */
    private fun getViewLocation(position: Int, v: View?, viewGroup: ViewGroup): View {
        val inflater = viewGroup.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val vf = v ?: inflater.inflate(R.layout.listitem_autosuggest, viewGroup, false)
        val textItem = vf.findViewById<TextView>(R.id.autosuggest_history_item_name)
        vf.layoutParams.height = ViewUtil.convertDp(40, viewGroup.context)
        val item = getItem(position)
        val category = item as AutosuggestCategories
        textItem.setPadding(ViewUtil.convertDp(10, m_context), 0, 0, 0)
        textItem.text = category.suggestion
        textItem.setTextColor(Color.BLACK)
        textItem.setTypeface(null, Typeface.NORMAL)
        return vf
    }

    private inner class MyFilter : Filter() {
        /**
         * An empty constraint returns results with null values, and so does a task that throws,
         * since the exception is caught and only printed.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val filterResults = FilterResults()
            if (constraint.isNotEmpty()) {
                try {
                    val task = AutosuggestCategoriesTask(m_context)
                    task.setConstraint(constraint as String)
                    val categories = task.execute()
                    filterResults.values = categories
                    // The count is taken from the returned array, so the cast fails and is caught
                    // when the task returns something other than an array.
                    filterResults.count = (categories as Array<AutosuggestCategories?>).size
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return filterResults
        }

        /**
         * Rows are replaced only when values are non-null, so an empty constraint or a failed
         * request keeps the previous rows and sends no change notification.
         */
        override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults) {
            // The last non-null constraint text is remembered even when no rows change.
            if (charSequence != null) {
                m_currentText = charSequence.toString()
            }
            val values = filterResults.values as Array<AutosuggestCategories>?
            if (values != null) {
                // The old rows are cleared only once new values have arrived, so the list never
                // flashes empty between requests.
                mLocationsList.clear()
                for (m in values.indices) mLocationsList.add(values[m])
                m_observers.notifyChanged()
            }
        }
    }
}
