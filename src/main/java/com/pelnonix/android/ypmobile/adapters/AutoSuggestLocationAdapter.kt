/*
 * Builds the rows of a location autocomplete list. The first row is a fixed "current location"
 * entry, followed by saved history entries that match the typed text and then by suggestions
 * fetched from a task. History is kept in app settings as newline-joined JSON strings: the init
 * block loads it, and addLocationHistoryItem and removeLocationHistoryItem rewrite it after each
 * change. The filter fetches suggestions in performFiltering, then publishResults rebuilds
 * mLocationsList, sets m_historyCount and notifies observers. getView relies on m_historyCount to
 * style rows 1 through m_historyCount as deletable history rows.
 */
package com.pelnonix.android.ypmobile.adapters

import android.content.Context
import android.database.DataSetObservable
import android.database.DataSetObserver
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.TextView
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.AutoSuggestLocation
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.task.AutoSuggestLocationsTask
import com.pelnonix.android.ypmobile.util.UIUtil
import com.pelnonix.android.ypmobile.util.Utilities
import java.util.LinkedList
import java.util.regex.Pattern
import org.json.JSONException
import org.json.JSONObject

class AutoSuggestLocationAdapter(private val m_context: Context) : ListAdapter, Filterable {

    /**
     * Rows in display order: position 0 is the current-location string, then parsed history
     * entries, then fetched suggestions, so each item is either a String or an
     * AutoSuggestLocation.
     */
    private val mLocationsList = mutableListOf<Any>()
    /**
     * Saved history, newest first, where each entry is JSON text with a "suggestion" field; it is
     * written back to settings after every change.
     */
    private val m_historyList = LinkedList<String>()
    private val m_observers = DataSetObservable()

    /**
     * Number of history rows shown after row 0; getView treats positions 1 through this value as
     * history rows with a delete icon.
     */
    private var m_historyCount: Int = 0
    /**
     * The last non-empty constraint, used to bold the typed text inside addresses; it is null when
     * the field is empty.
     */
    private var m_currentText: String? = null

    init {
        val strHistory = Data.appSettings().locationHistory().get()
        if (!strHistory.isNullOrEmpty()) {
            // The stored text ends with a newline, so splitting leaves a trailing empty entry;
            // addLocationHistoryItem discards empty entries and publishResults skips entries that
            // fail to parse.
            m_historyList.addAll(strHistory.split("\n"))
        }
    }

    override fun areAllItemsEnabled(): Boolean = false
    override fun getCount(): Int = mLocationsList.size
    override fun getFilter(): Filter = MyFilter()
    override fun getItem(position: Int): Any = mLocationsList[position]
    override fun getItemId(position: Int): Long = 0L
    override fun getItemViewType(position: Int): Int = 1
    override fun getViewTypeCount(): Int = 2
    override fun hasStableIds(): Boolean = false
    override fun isEmpty(): Boolean = count == 0
    override fun isEnabled(position: Int): Boolean = true

    override fun getView(position: Int, view: View?, viewGroup: ViewGroup): View {
        return getViewLocation(position, view, viewGroup)
    }

    override fun registerDataSetObserver(observer: DataSetObserver) {
        m_observers.registerObserver(observer)
    }

    /**
     * Binds one row by setting its text from the item, styling it by position, wiring the delete
     * icon and tagging the view with its position and search term.
     */
    private fun getViewLocation(position: Int, v: View?, viewGroup: ViewGroup): View {
        val inflater = viewGroup.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val vf = v ?: inflater.inflate(R.layout.listitem_autosuggest, viewGroup, false)
        val deleteIcon = vf.findViewById<ImageView>(R.id.autosuggest_delete_historyitem)
        val textItem = vf.findViewById<TextView>(R.id.autosuggest_history_item_name)
        // Rows are recycled, so drawables, colors, typeface and icon visibility are reset on every
        // bind rather than carried over from the previous item.
        textItem.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        vf.layoutParams.height = ViewUtil.convertDp(42, viewGroup.context)
        val item = getItem(position)
        var searchTerm: String? = null
        try {
            if (item is AutoSuggestLocation) {
                textItem.text = item.address
                val cText = m_currentText
                val sText = if (cText != null) UIUtil.bold(item.address!!, cText) else item.address
                // The plain address set just above is replaced by the UIUtil.bold result whenever
                // a constraint is set.
                textItem.text = sText
                searchTerm = item.address
            } else if (item is String) {
                textItem.text = item
                searchTerm = item
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Position 0 is always the current-location row, with its icon and no delete button.
        // Positions up to m_historyCount are history rows that show the delete icon, and later
        // positions are fetched suggestions drawn in black.
        when (position) {
            0 -> {
                textItem.setTextColor(-0xff7f39)
                textItem.setTypeface(null, Typeface.BOLD)
                textItem.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_current_location_14, 0, 0, 0)
                textItem.compoundDrawablePadding = ViewUtil.convertDp(8, viewGroup.context)
                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                params.setMargins(-2, 0, 0, 0)
                textItem.layoutParams = params
                deleteIcon.visibility = View.GONE
                vf.id = R.id.autosuggest_current_location
            }
            else -> {
                if (position <= m_historyCount) {
                    textItem.setTextColor(-0xf9854c)
                    textItem.setTypeface(null, Typeface.NORMAL)
                    textItem.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                    deleteIcon.visibility = View.VISIBLE
                } else {
                    textItem.setTextColor(Color.BLACK)
                    textItem.setTypeface(null, Typeface.NORMAL)
                    textItem.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                    deleteIcon.visibility = View.GONE
                }
                vf.id = R.id.autosuggest_entered_location
            }
        }
        // The listener captures this bind's position and rebuilds the history JSON from the row's
        // suggestion and centroid. The settings entry is removed only when that text equals the
        // stored string exactly. The row is then dropped from the visible list, and the history
        // count is lowered so the rows after it keep the right styling.
        deleteIcon.setOnClickListener {
            val location = getItem(position) as AutoSuggestLocation

            try {
                val jobj = JSONObject()
                jobj.put("suggestion", location.address)
                jobj.put("centroid", location.centroid)
                removeLocationHistoryItem(jobj.toString())
            }
            catch (exc: Exception) {
                exc.printStackTrace()
            }
            mLocationsList.removeAt(position)
            this@AutoSuggestLocationAdapter.m_historyCount--
            m_observers.notifyChanged()
        }
        val bundle = Bundle()
        bundle.putInt("position", position)
        if (searchTerm != null) bundle.putString("searchterm", searchTerm)
        // Stores the row position and, when known, the search term under R.id.tag_log for whatever
        // reads that tag later.
        vf.setTag(R.id.tag_log, bundle)
        return vf
    }

    /**
     * Removes one entry equal to strItem, if there is one, and writes the remaining list back as
     * newline-terminated lines; an empty list stores an empty string.
     */
    fun removeLocationHistoryItem(strItem: String) {
        m_historyList.remove(strItem)
        val localStringBuilder = StringBuilder()
        for (m in 0 until this.m_historyList.size) {
            localStringBuilder.append(this.m_historyList[m])
            localStringBuilder.append("\n")
        }
        Data.appSettings().locationHistory().set(localStringBuilder.toString())
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver) {
        m_observers.unregisterObserver(observer)
    }

    /**
     * Puts strItem at the front of the history. Existing entries whose suggestion matches the new
     * one, after stripping all whitespace and ignoring case, are dropped first, so "San Diego, CA"
     * replaces "san diego,CA".
     */
    fun addLocationHistoryItem(strItem: String) {
        var strLocation = try {
            JSONObject(strItem).optString("suggestion")
        } catch (jex: JSONException) {
            jex.printStackTrace()
            null
        }

        val iter = m_historyList.iterator()
        while (iter.hasNext()) {
            val entry = iter.next()
            // Empty entries come from the trailing newline of the stored text and are cleaned out
            // here.
            if (entry.isEmpty()) {
                iter.remove()
                continue
            }

            try {
                val locationHistory = JSONObject(entry).optString("suggestion")
                val strippedHistory = locationHistory.replace("\\s".toRegex(), "")
                if (strippedHistory.equals(strLocation!!.replace("\\s".toRegex(), ""), ignoreCase = true)) {
                    iter.remove()
                }
            } catch (jex: JSONException) {
                jex.printStackTrace()
            }
        }


        // An exact duplicate is removed so that it moves to the front. Otherwise, when more than
        // 10 entries remain, the oldest is dropped: 11 entries fall to 10, and the new item brings
        // the list back to 11.
        if (m_historyList.contains(strItem))
            m_historyList.remove(strItem)
        else if (m_historyList.size > 10)
            m_historyList.removeLast()

        m_historyList.addFirst(strItem)
        val sb = StringBuilder()
        for (item in m_historyList) {
            sb.append(item)
            sb.append("\n")
        }
        Data.appSettings().locationHistory().set(sb.toString())
    }

    private inner class MyFilter : Filter() {
        /**
         * Runs on the Filter's worker thread. An empty constraint returns results with null
         * values, which publishResults handles by showing the whole history.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val filterResults = FilterResults()
            if (constraint.isNotEmpty()) {
                val location: Location? = Data.appSession().location
                // Without a session location, the task is given the fixed "united+states" text;
                // with one, it gets "city state".
                var searchString = "united+states"
                if (location != null) {
                    val locality = location.city
                    val state = location.state
                    searchString = "$locality $state"
                }
                // Loads the suggestions, preferring cached data
                try {
                    val task = AutoSuggestLocationsTask(m_context)
                    if (location != null) {
                        // Use coordinates only for sources 0 and 2 with a known position
                        if ((location.source == 0 || location.source == 2) && location.latitude != 0.0 && location.longitude != 0.0) {
                            task.setLatitude(location.latitude)
                            task.setLongitude(location.longitude)
                        }
                        else {
                            task.setLocation(searchString)
                        }
                    }
                    else {
                        task.setLocation(searchString)
                    }
                    task.setConstraint(constraint as String)
                    // The cache file is derived from the constraint, so each typed string has its
                    // own cached response, which loadFromCachedDataFirst lets the task use first.
                    task.setCacheFile(Utilities.cacheFile(m_context.externalCacheDir, constraint as String))
                    task.loadFromCachedDataFirst(true)
                    filterResults.values = task.execute()
                }
                catch (e: Exception) {
                    // On failure, values stays null and only the current-location and history rows
                    // are published.
                    e.printStackTrace()
                }
            }
            return filterResults
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // Runs on the UI thread and rebuilds the list from scratch each time, always starting
            // with the current-location row.
            val values = results.values as Array<AutoSuggestLocation>?
            mLocationsList.clear()
            if (!constraint.isNullOrEmpty()) {
                m_currentText = constraint.toString()
                val constr = Pattern.quote(constraint as String)
                // This matches at the start of the text or after a non-word character,
                // case-insensitively. "san" matches "San Diego" and "Lake San Marcos", but not
                // "Pleasanton". The search runs over the stored suggestion text.
                val historyPattern = Pattern.compile("^$constr|[\\W]$constr", Pattern.CASE_INSENSITIVE)
                // Recounted here because which history rows match depends on the constraint.
                m_historyCount = 0
                mLocationsList.add(m_context.getString(R.string.current_location))
                for (m in 0 until m_historyList.size) {
                    val historyItem = m_historyList[m]
                    // An unparsable entry gives an empty name, which a non-empty constraint cannot
                    // match.
                    val matcher = historyPattern.matcher(getLocationName(historyItem) ?: "")
                    if (matcher.find()) {
                        // The constraint text matches at the beginning of a word in the suggestion string
                        try {
                            mLocationsList.add(AutoSuggestLocation.parse(JSONObject(historyItem)))
                            m_historyCount++
                        } catch (jex: Exception) {
                            jex.printStackTrace()
                        }
                    }
                }

                // A fetched suggestion is skipped when its address equals any history suggestion,
                // ignoring case, even if that history entry did not match the constraint, so a
                // place never appears twice.
                values?.let {
                    for (newLocation in it) {
                        if (m_historyList.size > 0) {
                            val locationName = newLocation.address
                            var existing = false
                            for (historyItem in m_historyList) {
                                if (locationName.equals(getLocationName(historyItem), ignoreCase = true)) {
                                    existing = true
                                    break
                                }
                            }

                            if (!existing)
                                mLocationsList.add(newLocation)
                        }
                        else
                            mLocationsList.add(newLocation)
                    }
                }
            } else {
                m_currentText = null
                mLocationsList.add(m_context.getString(R.string.current_location))
                // With no constraint, every parsable history entry is shown.
                for (locationHistory in this@AutoSuggestLocationAdapter.m_historyList) {
                    try {
                        val jobj = JSONObject(locationHistory)
                        mLocationsList.add(AutoSuggestLocation.parse(jobj))
                    }
                    catch (exc: Exception) {
                        exc.printStackTrace()
                    }
                }

                // This count includes the current-location row, so it is one more than the number
                // of history rows; position 0 is styled before the count is compared.
                this@AutoSuggestLocationAdapter.m_historyCount = mLocationsList.size
            }
            this@AutoSuggestLocationAdapter.m_observers.notifyChanged()
        }

        /**
         * Returns the entry's "suggestion" text, or null when the entry is not JSON or lacks that
         * key.
         */
        private fun getLocationName(locationItem: String): String? {
            return try {
                JSONObject(locationItem).getString("suggestion")
            }
            catch (exc: Exception) {
                exc.printStackTrace()
                null
            }
        }
    }
}
