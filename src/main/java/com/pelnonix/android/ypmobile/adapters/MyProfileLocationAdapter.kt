/*
 * Supplies location suggestions to an autocomplete text field as the user types. The field's
 * Filter calls performFiltering off the UI thread, which queries AutoSuggestLocationsTask with the
 * typed text and the session's city, state and coordinates. publishResults then replaces the
 * shared suggestion list, stores the typed text and notifies the registered observers. The host
 * then re-reads getCount and getView, where each address is drawn with the typed text in bold.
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
import com.pelnonix.android.ypmobile.data.AutoSuggestLocation
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.task.AutoSuggestLocationsTask
import com.pelnonix.android.ypmobile.util.UIUtil

class MyProfileLocationAdapter(private val m_context: Context) : ListAdapter, Filterable {

    /**
     * Written only by publishResults; getCount, getItem and isEmpty read it.
     */
    private val mLocationsList = ArrayList<AutoSuggestLocation>()
    private val m_observers = DataSetObservable()
    private var m_autoLocation: Location? = null
    /**
     * Last published constraint, used to bold the matching part of every row; it stays null until
     * the first result arrives.
     */
    private var m_currentText: String? = null


    private fun getViewLocation(position: Int, convertView: View?, parent: ViewGroup): View {

        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Recycled rows are reused, so every property set below must be reset on each bind.
        val view = convertView ?: inflater.inflate(R.layout.listitem_autosuggest, parent, false)

        val textView = view.findViewById<TextView>(R.id.autosuggest_history_item_name)

        val layoutParams = view.layoutParams
        // Forces a 40dp row height, applied to recycled views as well.
        layoutParams.height = ViewUtil.convertDp(40, parent.context)

        val location = getItem(position) as AutoSuggestLocation
        textView.setPadding(ViewUtil.convertDp(10, m_context), 0, 0, 0)
        textView.text = location.address
        textView.setTextColor(Color.BLACK)
        textView.setTypeface(null, Typeface.NORMAL)

        // Highlight the typed text inside the suggestion
        var sequence: CharSequence?
        sequence = if (m_currentText != null) {
            UIUtil.bold(location.address!!, m_currentText)
        } else {
            location.address
        }

        textView.text = sequence
        return view
    }

    override fun areAllItemsEnabled(): Boolean {
        return false
    }

    override fun getCount(): Int {
        return mLocationsList.size
    }

    override fun getFilter(): Filter {
        // Each call builds a new filter, but all of them write into this adapter's list and
        // fields.
        return MyFilter()
    }

    override fun getItem(position: Int): Any? {
        return mLocationsList.get(position)
    }

    override fun getItemId(position: Int): Long {
        // Every item reports id 0, which matches hasStableIds returning false.
        return 0
    }

    override fun getItemViewType(position: Int): Int {
        return 1
    }

    override fun getView(position: Int, convertView: View?, vg: ViewGroup): View {
        return getViewLocation(position, convertView, vg)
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

    override fun registerDataSetObserver(dataSetObserver: DataSetObserver) {
        m_observers.registerObserver(dataSetObserver)
    }

    override fun unregisterDataSetObserver(dataSetObserver: DataSetObserver) {
        m_observers.unregisterObserver(dataSetObserver)
    }

    private inner class MyFilter : Filter() {

        override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {
            val filterResults = Filter.FilterResults()
            // Empty text skips the lookup, so values stay null and publishResults keeps the
            // current list.
            if (charSequence.length > 0) {
                try {
                    val autoSuggestLocationsTask = AutoSuggestLocationsTask(m_context)
                    // The session location is read again on every filtering pass.
                    m_autoLocation = Data.appSession().location
                    // Without a known location the search covers the whole country
                    var location = "united+states"
                    if (m_autoLocation != null) {
                        // For example, city "Austin" in state "TX" gives the location "Austin TX".
                        location = m_autoLocation!!.city + " " + m_autoLocation!!.state
                        autoSuggestLocationsTask.setLatitude(m_autoLocation!!.latitude)
                        autoSuggestLocationsTask.setLongitude(m_autoLocation!!.longitude)
                    }
                    autoSuggestLocationsTask.setLocation(location)
                    // The text field hands over its Editable, so the constraint is read as text.
                    autoSuggestLocationsTask.setConstraint(charSequence.toString())
                    // The returned array becomes the filter values directly.
                    val autoSuggestLocationArr = autoSuggestLocationsTask.execute()
                    filterResults.values = autoSuggestLocationArr
                    filterResults.count = autoSuggestLocationArr!!.size
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            return filterResults
        }

        override fun publishResults(charSequence: CharSequence?, filterResults: Filter.FilterResults) {
            // A null constraint keeps the previous highlight text.
            if (charSequence != null) m_currentText = charSequence.toString()
            val autoSuggestLocationArr = filterResults.values as Array<AutoSuggestLocation>?
            if (autoSuggestLocationArr != null) {
                // The list is replaced, not appended to.
                mLocationsList.clear()
                for (autoSuggestLocation in autoSuggestLocationArr) {
                    mLocationsList.add(autoSuggestLocation)
                }

                m_observers.notifyChanged()
            }
        }
    }
}
