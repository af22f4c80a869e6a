/*
 * Shows a mixed search-suggestion list in a RecyclerView and records what the user picks into
 * search history. Each entry of searchItems is a Business, AutoSuggestBusiness, SearchHistory,
 * AutoSuggestLocation or AutoSuggestMenu, or an RVHeaderView whose headerType marks the section it
 * heads. getItemViewType maps an entry's runtime type to a view-type constant, onCreateViewHolder
 * builds the matching holder class, and onBindViewHolder dispatches on that holder class to one
 * get method that fills the row and wires its clicks. Clicks go to the OnItemClickListener and
 * also write history through SearchHistoryStorageUtil, SearchViewModel or the app settings, while
 * delete buttons change searchItems in place and notify the adapter.
 */
package com.pelnonix.android.ypmobile.search

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.AutoSuggestBusiness
import com.pelnonix.android.ypmobile.data.AutoSuggestLocation
import com.pelnonix.android.ypmobile.data.AutoSuggestMenu
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.data.SearchHistory
import com.pelnonix.android.ypmobile.enums.SearchType
import com.pelnonix.android.ypmobile.log.SearchLogging
import com.pelnonix.android.ypmobile.util.GoogleUtil
import com.pelnonix.android.ypmobile.util.SearchHistoryStorageUtil
import com.pelnonix.android.ypmobile.util.UIUtil

/**
 * searchItems is the caller's own MutableList, so the removals and clears done here also change it
 * for the caller. Both keywords are passed to UIUtil.bold when titles are bound. searchType only
 * sets the fromMenu flag when business history is saved.
 */
class SearchRVAdapter(private val searchItems: MutableList<Any>, private val searchKeyword: String?,
                      private val searchLocationKeyword: String?,
                      private val searchType: SearchType,
                      private val searchViewModel: SearchViewModel
) : RecyclerView.Adapter<ViewHolder>() {

    /**
     * Reassigned from the parent on every onCreateViewHolder call. The bind methods use it for
     * strings and dp conversion, and RecyclerView always creates a holder before it binds one.
     */
    private lateinit var context: Context

    /**
     * While this is null, clicks still write history but no one is notified.
     */
    private var onItemClickListener: OnItemClickListener? = null

    companion object {
        // View types returned by getItemViewType
        private const val TYPE_DEFAULT = 0
        private const val TYPE_SUGGESTION = 1
        private const val AUTO_SUGGEST_BUSINESS = 2
        private const val TYPE_HISTORY_VIEW = 3
        private const val LOCATION_VALUE_VIEW = 4
        private const val SUGGESTION_MENU = 5
        /**
         * Header view types (11, 33, 44, 55) are kept apart from the item types 1 to 5.
         * onCreateViewHolder turns any value it has no branch for into an EmptyViewHolder.
         */
        private const val SUGGESTION_NEAR_BY_HEADER = 11
        private const val HISTORY_TYPE_LABEL_VIEW = 33
        private const val LOCATION_LABEL_VIEW = 44
        private const val LABEL_MENU_VALUE_VIEW = 55
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener?) {
        this.onItemClickListener = onItemClickListener
    }

    override fun getItemCount(): Int {
        return searchItems.size
    }

    /**
     * A header check pairs RVHeaderView with a headerType test, so the order of the branches is
     * not significant. An RVHeaderView whose headerType is none of the four known classes, and any
     * other object, falls through to TYPE_DEFAULT. For example, an RVHeaderView holding an
     * AutoSuggestMenu returns 55, and a bare AutoSuggestMenu returns 5.
     */
    override fun getItemViewType(position: Int): Int {
        val currentItem = searchItems[position]
        when {
            currentItem is RVHeaderView && currentItem.headerType is Business -> {
                return SUGGESTION_NEAR_BY_HEADER
            }
            currentItem is Business -> {
                return TYPE_SUGGESTION
            }
            currentItem is AutoSuggestBusiness -> {
                return AUTO_SUGGEST_BUSINESS
            }
            currentItem is RVHeaderView && currentItem.headerType is SearchHistory -> {
                return HISTORY_TYPE_LABEL_VIEW
            }
            currentItem is SearchHistory -> {
                return TYPE_HISTORY_VIEW
            }
            currentItem is RVHeaderView && currentItem.headerType is AutoSuggestLocation -> {
                return LOCATION_LABEL_VIEW
            }
            currentItem is AutoSuggestLocation -> {
                return LOCATION_VALUE_VIEW
            }
            currentItem is RVHeaderView && currentItem.headerType is AutoSuggestMenu -> {
                return LABEL_MENU_VALUE_VIEW
            }
            currentItem is AutoSuggestMenu -> {
                return SUGGESTION_MENU
            }
        }
        return TYPE_DEFAULT
    }

    /**
     * The Business, SearchHistory and AutoSuggestMenu headers share one label layout and
     * CommonHeaderView. The AutoSuggestLocation header has its own current-location layout. The
     * five item types all use listitem_search and differ only in holder class, which is what
     * onBindViewHolder dispatches on.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        return when (viewType) {
            SUGGESTION_NEAR_BY_HEADER -> {
                CommonHeaderView(LayoutInflater.from(context).inflate(R.layout.listitem_recent_searches_lable, parent, false))
            }
            TYPE_SUGGESTION -> {
                BusinessSearchHolder(LayoutInflater.from(context).inflate(R.layout.listitem_search, parent, false))
            }
            AUTO_SUGGEST_BUSINESS -> {
                AutoSuggestBusinessHolder(LayoutInflater.from(context).inflate(R.layout.listitem_search, parent, false))
            }
            HISTORY_TYPE_LABEL_VIEW -> {
                CommonHeaderView(LayoutInflater.from(context).inflate(R.layout.listitem_recent_searches_lable, parent, false))
            }
            TYPE_HISTORY_VIEW -> {
                SearchHistoryHolder(LayoutInflater.from(context).inflate(R.layout.listitem_search, parent, false))
            }
            LOCATION_VALUE_VIEW -> {
                AutoSuggestLocationViewHolder(LayoutInflater.from(context).inflate(R.layout.listitem_search, parent, false))
            }
            LABEL_MENU_VALUE_VIEW -> {
                CommonHeaderView(LayoutInflater.from(context).inflate(R.layout.listitem_recent_searches_lable, parent, false))
            }
            SUGGESTION_MENU -> {
                AutoSuggestMenuHolder(LayoutInflater.from(context).inflate(R.layout.listitem_search, parent, false))
            }
            LOCATION_LABEL_VIEW -> {
                CurrentLocationHeaderView(LayoutInflater.from(context).inflate(R.layout.listitem_header_current_location, parent, false))
            }
            else -> {
                // Unknown entries get a bare View, so they take up a row with no content.
                // onBindViewHolder has no branch for this holder.
                EmptyViewHolder(View(context))
            }
        }
    }

    /**
     * Each branch casts searchItems[position] to the type its holder expects. This works only
     * because getItemViewType and onCreateViewHolder pair each holder class with one item type.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder is AutoSuggestBusinessHolder) {
            getViewBusinessListing(position, holder)
        } else if (holder is CommonHeaderView) {
            getViewLabel(position, holder)
        } else if (holder is CurrentLocationHeaderView) {
            getViewCurrentLocation(position, holder)
        } else if (holder is BusinessSearchHolder) {
            getViewNearByBusinessListing(position, holder)
        } else if (holder is SearchHistoryHolder) {
            getViewHistory(position, holder)
        } else if (holder is AutoSuggestLocationViewHolder) {
            getViewLocation(position, holder)
        } else if (holder is AutoSuggestMenuHolder) {
            getMenuView(position, holder)
        }
    }

    /**
     * Address, My Book ribbon and distance are filled only when impression.ypId is non-null;
     * otherwise all three are cleared. addressFormatted is captured by the click lambda, so saved
     * history gets the same address text the row shows, or null if the address is hidden.
     */
    private fun getViewNearByBusinessListing(position: Int, holder: BusinessSearchHolder) {
        val business: Business = searchItems[position] as Business
        holder.title.text = business.name
        var addressFormatted: String? = null

        try {
            if (business.impression.ypId != null) {
                val city = business.city
                val streetAddress = business.address
                val distance = business.distance
                // The address is hidden only when both parts are empty. Otherwise the non-empty
                // parts are shown as "street, city", e.g. "12 Main St, Springfield".
                if (TextUtils.isEmpty(city) && TextUtils.isEmpty(streetAddress)) {
                    holder.addressView.visibility = GONE
                } else {
                    addressFormatted = listOf(streetAddress, city).filter { !TextUtils.isEmpty(it) }.joinToString(", ")
                    holder.addressView.visibility = VISIBLE
                    holder.addressView.text = addressFormatted
                }
                // inMyBook puts a ribbon drawable at the start of the title with 8 dp padding. The
                // else branch clears the drawable because recycled holders would otherwise keep
                // the previous row's icon.
                if (business.inMyBook) {
                    holder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_autosuggest_mb_ribbon, 0, 0, 0)
                    holder.title.compoundDrawablePadding = ViewUtil.convertDp(8, context)
                } else {
                    holder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                }
                // A distance of exactly 0.0 is hidden, the same as when the session has no
                // location.
                if (Data.appSession().location != null && distance != 0.0) {
                    val distanceFormatted = UIUtil.formatDistanceWithFeet(distance)
                    holder.distanceView.visibility = VISIBLE
                    holder.distanceView.text = distanceFormatted
                } else {
                    holder.distanceView.visibility = GONE
                }
            } else {
                // All three are reset here so a recycled holder does not show a previous
                // business's address, distance or ribbon.
                holder.addressView.visibility = GONE
                holder.distanceView.visibility = GONE
                holder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            }
            // The position and heading code are stored under the keys "position" and "prop65" in a
            // Bundle, which is set as the R.id.tag_log view tag.
            val bundle = Bundle()
            bundle.putInt("position", position)
            bundle.putString("prop65", business.impression.headingCode)
            holder.itemView.setTag(R.id.tag_log, bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The listener is notified first. History is then saved with the session location, and
        // fromMenu is true only for MENU_SEARCH.
        holder.itemView.setOnClickListener {
            if (onItemClickListener != null) {
                onItemClickListener!!.onNearByBusinessItem(business, position)
            }
            addBusinessHistoryItem(
                    business.name, business.impression.ypId,
                    Data.appSession().location, addressFormatted, (searchType == SearchType.MENU_SEARCH)
            )
        }
    }

    /**
     * The title is business.suggestion, passed with searchKeyword to UIUtil.bold when the keyword
     * is non-null. The !! throws on a null suggestion, and the catch below absorbs that. The
     * ribbon depends on source equal to "mybook" in any case, and distance depends on
     * lastDeviceLocation rather than the session location used for Business rows.
     */
    private fun getViewBusinessListing(position: Int, holder: AutoSuggestBusinessHolder) {
        val business: AutoSuggestBusiness = searchItems[position] as AutoSuggestBusiness
        var addressFormatted: String? = null
        try {
            holder.itemView.setOnClickListener {
                if (onItemClickListener != null) {
                    onItemClickListener!!.onNearByBusinessItem(business, position)
                }
            }
            if (searchKeyword != null) {
                holder.title.text = UIUtil.bold(business.suggestion!!, searchKeyword)
            } else {
                holder.title.text = business.suggestion
            }
            if (business.ypid != null) {
                val city = business.postalCity
                val streetAddress = business.addressText
                val distance = business.distance
                // Unlike Business rows, both parts are required. For example, "12 Main St" with a
                // blank city hides the address and leaves addressFormatted null, so the saved
                // history carries no address.
                if (!city.isNullOrBlank() && !streetAddress.isNullOrBlank()) {
                    addressFormatted = "$streetAddress, $city"
                    holder.addressView.visibility = VISIBLE
                    holder.addressView.text = addressFormatted
                } else {
                    holder.addressView.visibility = GONE
                }
                if (business.source.equals("mybook", ignoreCase = true)) {
                    holder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_autosuggest_mb_ribbon, 0, 0, 0)
                    holder.title.compoundDrawablePadding = ViewUtil.convertDp(8, context)
                } else {
                    holder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                }
                if (Data.appSession().lastDeviceLocation != null && distance != 0.0) {
                    val distanceFormatted = UIUtil.formatDistanceWithFeet(distance)
                    holder.distanceView.text = distanceFormatted
                    holder.distanceView.visibility = VISIBLE
                } else {
                    holder.distanceView.visibility = GONE
                }
            } else {
                holder.addressView.visibility = GONE
                holder.distanceView.visibility = GONE
                holder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Runs outside the try, so the black title color is set even when binding failed partway.
        holder.title.setTextColor(Color.BLACK)

        // On click, onBusinessItem gets the AutoSuggestBusiness, and then history is saved with no
        // location and the addressFormatted worked out during binding.
        holder.itemView.setOnClickListener {
            if (onItemClickListener != null) {
                onItemClickListener!!.onBusinessItem(business, position)
            }
            addBusinessHistoryItem(business.suggestion, business.ypid, null, addressFormatted, (searchType == SearchType.MENU_SEARCH))
        }

        // Unlike Business rows, the log bundle's "searchterm" key holds the suggestion text.
        val bundle = Bundle()
        bundle.putInt("position", position)
        bundle.putString("searchterm", business.suggestion)
        holder.itemView.setTag(R.id.tag_log, bundle)
    }

    /**
     * Only AutoSuggestLocation headers get text, style, icon and a click handler. getItemViewType
     * gives LOCATION_LABEL_VIEW only to such headers.
     */
    private fun getViewCurrentLocation(position: Int, view: CurrentLocationHeaderView) {
        val header = searchItems[position] as RVHeaderView
        if (header.headerType is AutoSuggestLocation) {
            view.currentLocation.text = context.getString(R.string.current_location)
            view.currentLocation.setTextColor(-0xff7f39)
            view.currentLocation.setTypeface(null, Typeface.BOLD)
            view.currentLocation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_current_location_14, 0, 0, 0)
            view.currentLocation.compoundDrawablePadding = ViewUtil.convertDp(8, context)
            // A click on the current-location header calls onCurrentLocation. Nothing else is
            // written.
            view.itemView.setOnClickListener { v ->
                if (onItemClickListener != null && header.headerType is AutoSuggestLocation) {
                    onItemClickListener!!.onCurrentLocation()
                }
            }
        }
    }

    /**
     * One holder class serves three sections. The SearchHistory header shows "Clear all", while
     * the near-by and popular headers hide it and are disabled. Any other headerType returns early
     * and leaves the view as it was bound before.
     */
    private fun getViewLabel(position: Int, view: CommonHeaderView) {
        val header = searchItems[position] as RVHeaderView
        if (header.headerType is SearchHistory) {
            view.recentHistoryLabel.text = context.getString(R.string.recent)
            view.clearAll.visibility = VISIBLE
            // Storage and searchItems are both emptied, and the adapter is notified, before
            // onClearAllHistory runs. The listener therefore sees an already empty list.
            view.clearAll.setOnClickListener {
                clearBusinessHistory() //to refresh local searchItems list
                onItemClickListener?.onClearAllHistory()
            }
        } else {
            if (header.headerType is Business) {
                view.recentHistoryLabel.text = context.getString(R.string.near_by)
            } else if (header.headerType is AutoSuggestMenu) {
                view.recentHistoryLabel.text = context.getString(R.string.popular)
            } else {
                return
            }
            view.clearAll.visibility = GONE
            view.itemView.setOnClickListener(null)
            view.itemView.isEnabled = false
        }
    }

    /**
     * A location from history gets the delete button and its own color. Otherwise the title is
     * plain black, with searchLocationKeyword passed to UIUtil.bold when it is non-null. A click
     * first saves the location to history through the view model and then notifies the listener.
     */
    private fun getViewLocation(position: Int, holder: AutoSuggestLocationViewHolder) {
        val bundle = Bundle()
        val currentItem = searchItems[position]
        holder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

        try {
            if (currentItem is AutoSuggestLocation) {
                var formattedText: CharSequence
                holder.title.text = currentItem.address
                when {
                    currentItem.isFromHistory -> {
                        holder.title.text = currentItem.address
                        holder.title.setTextColor(-0xf9854c)
                        holder.title.setTypeface(null, Typeface.NORMAL)
                        holder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                        holder.clearHistoryItem.visibility = VISIBLE
                    }
                    searchLocationKeyword != null -> {
                        holder.clearHistoryItem.visibility = GONE
                        holder.title.setTextColor(Color.BLACK)
                        // A null address makes the !! throw. The catch below prints the exception,
                        // and the position and tag are still set afterward.
                        formattedText = UIUtil.bold(currentItem.address!!, searchLocationKeyword)
                        holder.title.text = formattedText
                    }
                    else -> {
                        holder.clearHistoryItem.visibility = GONE
                        holder.title.setTextColor(Color.BLACK)
                        holder.title.text = currentItem.address
                    }
                }
                holder.itemView.setOnClickListener {
                    searchViewModel.addLocationHistoryItem(currentItem)
                    onItemClickListener?.onLocationItem(currentItem, position)
                }
                // The handler reads searchItems[position] when clicked, using the position
                // captured at bind time. removeItemFromPosition rebinds the shifted rows, so later
                // clicks use their updated positions.
                holder.clearHistoryItem.setOnClickListener {
                    val locationItem = searchItems[position] as AutoSuggestLocation
                    searchViewModel.removeLocationHistoryItem(locationItem)
                    removeItemFromPosition(position, locationItem)
                }
                if (currentItem.address != null) {
                    bundle.putString("searchterm", currentItem.address)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Set outside the try, so every location row gets a tag with its position. "searchterm" is
        // present only when the address is non-null.
        bundle.putInt("position", position)
        holder.itemView.setTag(R.id.tag_log, bundle)
    }

    private fun getViewHistory(position: Int, holder: SearchHistoryHolder) {
        holder.clearHistoryItem.visibility = VISIBLE
        val history: SearchHistory = searchItems[position] as SearchHistory
        // With a non-empty keyword, the title goes through UIUtil.bold and uses the history color.
        // Otherwise it is plain black with normal weight.
        if (!TextUtils.isEmpty(searchKeyword)) {
            holder.title.text = UIUtil.bold(history.searchTerm, searchKeyword)
            holder.title.setTextColor(-0xf9854c)
        } else {
            holder.title.text = history.searchTerm
            holder.title.setTextColor(Color.BLACK)
            holder.title.setTypeface(null, Typeface.NORMAL)
        }
        holder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

        val location = history.location
        // The saved location's fullName is shown only for business histories (ypID non-null) that
        // have a non-empty location name.
        if (history.ypID != null && location != null && !TextUtils.isEmpty(location.fullName)) {
            holder.addressView.text = location.fullName
            holder.addressView.visibility = VISIBLE
        } else {
            holder.addressView.visibility = GONE
        }
        // Distance needs a business history, a saved location with non-zero longitude, and a last
        // device location. The device location is converted with GoogleUtil, and its distanceTo
        // the history location is formatted. The !! throws if the conversion returns null.
        if ((history.ypID != null
                        && location != null && location.longitude != 0.0
                        && location.longitude != 0.0) && Data.appSession().lastDeviceLocation != null
        ) {
            val userLocation = GoogleUtil.parseGoogleLocation(context, Data.appSession().lastDeviceLocation)
            val distanceFormatted = UIUtil.formatDistanceWithFeet(userLocation!!.distanceTo(history.location))
            holder.distanceView.visibility = VISIBLE
            holder.distanceView.text = distanceFormatted
        } else {
            holder.distanceView.visibility = GONE
        }

        holder.itemView.setOnClickListener {
            if (onItemClickListener != null) {
                onItemClickListener!!.onSearchHistory(history, position)
            }
        }

        // Removes the entry from storage, then from the list, then logs the delete event.
        holder.clearHistoryItem.setOnClickListener {
            val oldHistory = searchItems[position] as SearchHistory
            removeBusinessHistoryItem(oldHistory)
            removeItemFromPosition(position, oldHistory)

            //Logging delete event for history item
            SearchLogging.loggingDeleteSearchClick(context)
        }

        val bundle = Bundle()
        bundle.putInt("position", position)
        // The logged term is history.toString(), whatever SearchHistory produces.
        bundle.putString("searchterm", history.toString())
        holder.itemView.setTag(R.id.tag_log, bundle)
    }

    /**
     * A click notifies the listener, records menuItem as the session's
     * lastNoneMenuRestaurantSearchTerm, and adds it to menu history. Entries from history get the
     * history color and a delete button. The else branch hides that button so recycled rows do not
     * keep it.
     */
    private fun getMenuView(position: Int, holder: AutoSuggestMenuHolder) {
        if (searchItems[position] is AutoSuggestMenu) {
            val menuObject = searchItems[position] as AutoSuggestMenu
            holder.itemView.setOnClickListener {
                onItemClickListener?.onMenuItem(menuObject, position)
                Data.srpSession().lastNoneMenuRestaurantSearchTerm = menuObject.menuItem
                addMenuHistoryItem(menuObject)
            }
            if (menuObject.isFromHistory) {
                holder.title.setTextColor(-0xf9854c)
                holder.title.visibility = VISIBLE
                holder.title.text = menuObject.menuItem
                holder.clearHistoryItem.visibility = VISIBLE
                holder.clearHistoryItem.setOnClickListener {
                    removeMenuHistoryItem(menuObject)
                    removeItemFromPosition(position, menuObject)
                }
            } else {
                holder.clearHistoryItem.visibility = GONE
                holder.title.setTextColor(Color.BLACK)
                holder.title.visibility = VISIBLE
                holder.title.text = menuObject.menuItem
            }
        }
    }

    /**
     * item must be non-null, or the !! throws. Terms that SearchActivity.isGasPricesTerm accepts
     * are never written to history.
     */
    fun addBusinessHistoryItem(item: String?, placeId: String?, location: Location?, addressFormatted: String?, fromMenu: Boolean) {
        if (SearchActivity.isGasPricesTerm(item!!)) {
            return
        }
        SearchHistoryStorageUtil.instance.addBusinessHistory(item, placeId, addressFormatted, fromMenu)
    }

    private fun removeBusinessHistoryItem(item: SearchHistory) {
        val storageUtil = SearchHistoryStorageUtil.instance
        storageUtil.removeBusinessHistory(item)
    }

    private fun clearBusinessHistory() {
        val storageUtil = SearchHistoryStorageUtil.instance
        storageUtil.clearAllHistory()
        searchItems.clear()
        notifyDataSetChanged()
    }

    /**
     * The menu item is first saved as business history with fromMenu true. Then the view model's
     * menu list is capped at 10 by dropping its last element, the item is appended unless an entry
     * has the same menuItem, and the whole list is written to settings. For example, 10 entries
     * plus new "tacos" gives 9 after the drop and 10 after the append, so ten lines are stored.
     */
    fun addMenuHistoryItem(item: AutoSuggestMenu) {
        val historyUtil = SearchHistoryStorageUtil.instance
        historyUtil.addBusinessHistory(item.menuItem!!, null, Data.appSession().location, true)

        val listMenu = searchViewModel.getMenuHistoryList()
        val stringBuilder = StringBuilder()
        if (listMenu.size >= 10) {
            listMenu.removeAt(listMenu.size - 1)
        }
        if (listMenu.none { it.menuItem == item.menuItem }) {
            listMenu.add(item)
        } else return

        for (i in listMenu.indices) {
            // Names that are empty after trimming spaces and control characters are skipped, and
            // each kept name ends with a newline. For example, "pizza", "  " and "tacos" store
            // "pizza\ntacos\n".
            if (listMenu[i].menuItem != null && listMenu[i].menuItem!!.trim { it <= ' ' }.isNotEmpty()) {
                stringBuilder.append(listMenu[i].menuItem).append("\n")
            }
        }
        Data.appSettings().menuHistory().set(stringBuilder.toString())
    }

    /**
     * filter returns a new list, so the view model's list is left unchanged and only the stored
     * string is rebuilt. Matching ignores case, so removing "Pizza" also drops "pizza".
     */
    fun removeMenuHistoryItem(item: AutoSuggestMenu) {
        val listMenu = searchViewModel.getMenuHistoryList()
        val stringBuilder = StringBuilder()
        val removedList = listMenu.filter { !it.menuItem.equals(item.menuItem, ignoreCase = true) }
        for (i in removedList.indices) {
            if (removedList[i].menuItem != null && removedList[i].menuItem!!.trim { it <= ' ' }.isNotEmpty()) {
                stringBuilder.append(removedList[i].menuItem).append("\n")
            }
        }
        Data.appSettings().menuHistory().set(stringBuilder.toString())
    }

    /**
     * If a SearchHistory entry was removed and exactly one entry remains, that entry is dropped
     * too, the whole list is redrawn, and the listener is told all history was cleared. An example
     * is a "Recent" header left after its last item is deleted.
     */
    private fun removeItemFromPosition(position: Int, item: Any) {
        searchItems.removeAt(position)
        if (item is SearchHistory && searchItems.size == 1) {
            searchItems.clear()
            onItemClickListener?.onClearAllHistory()
            notifyDataSetChanged()
        } else {
            notifyItemRemoved(position)
            // Rebinding from position onward refreshes the positions captured by the shifted rows'
            // click handlers.
            notifyItemRangeChanged(position, searchItems.size)
        }
    }

    private class EmptyViewHolder(view: View) : ViewHolder(view)

    /**
     * The three listitem_search holders below look up the same views but are separate classes,
     * because onBindViewHolder picks the bind method by holder class.
     */
    private class BusinessSearchHolder(itemView: View) : ViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.autosuggest_history_item_name)
        var addressView: TextView = itemView.findViewById(R.id.autosuggest_address)
        var distanceView: TextView = itemView.findViewById(R.id.autosuggest_distance)
    }

    private class AutoSuggestBusinessHolder(itemView: View) : ViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.autosuggest_history_item_name)
        var addressView: TextView = itemView.findViewById(R.id.autosuggest_address)
        var distanceView: TextView = itemView.findViewById(R.id.autosuggest_distance)
    }

    private class SearchHistoryHolder(itemView: View) : ViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.autosuggest_history_item_name)
        var addressView: TextView = itemView.findViewById(R.id.autosuggest_address)
        var distanceView: TextView = itemView.findViewById(R.id.autosuggest_distance)
        /**
         * Delete icon for one history entry; getViewHistory always makes it visible.
         */
        var clearHistoryItem: ImageView = itemView.findViewById(R.id.autosuggest_delete_historyitem)
    }

    private class AutoSuggestLocationViewHolder(itemView: View) : ViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.autosuggest_history_item_name)
        var addressView: TextView = itemView.findViewById(R.id.autosuggest_address)
        var distanceView: TextView = itemView.findViewById(R.id.autosuggest_distance)
        /**
         * Location rows show or hide this icon according to isFromHistory.
         */
        var clearHistoryItem: ImageView = itemView.findViewById(R.id.autosuggest_delete_historyitem)
    }

    private class AutoSuggestMenuHolder(itemView: View) : ViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.autosuggest_history_item_name)
        var clearHistoryItem: ImageView = itemView.findViewById(R.id.autosuggest_delete_historyitem)
    }

    private class CurrentLocationHeaderView(itemView: View) : ViewHolder(itemView) {
        /**
         * Present only in the current-location header layout.
         */
        val currentLocation: TextView = itemView.findViewById(R.id.current_location)
    }

    private class CommonHeaderView(itemView: View) : ViewHolder(itemView) {
        val recentHistoryLabel: TextView = itemView.findViewById(R.id.recent_history_label)
        /**
         * Visible only for the SearchHistory header, where it clears all history.
         */
        val clearAll: TextView = itemView.findViewById(R.id.clear_all)
    }

    /**
     * Items are typed Any, but the bind methods send a Business to onNearByBusinessItem, an
     * AutoSuggestBusiness to onBusinessItem, an AutoSuggestLocation to onLocationItem, a
     * SearchHistory to onSearchHistory and an AutoSuggestMenu to onMenuItem.
     */
    interface OnItemClickListener {
        fun onLocationItem(item: Any, position: Int)

        fun onBusinessItem(item: Any, position: Int)

        fun onSearchHistory(item: Any, position: Int)

        fun onMenuItem(item: Any, position: Int)

        fun onCurrentLocation()

        /**
         * Called after the "Clear all" button and when deleting a history entry leaves a single
         * entry in the list.
         */
        fun onClearAllHistory()

        fun onNearByBusinessItem(item: Any, position: Int)
    }
}
