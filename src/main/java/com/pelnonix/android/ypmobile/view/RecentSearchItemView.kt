package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.widget.RelativeLayout
import android.widget.TextView

import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.SearchHistory

/**
 * Recent Search list item - <i>Recent search</i>
 */
class RecentSearchItemView(context: Context): RelativeLayout(context) {

    init {

        init(context)
    }

    /**
     * Initializes the view components
     *
     * @param context of the application
     */
    private fun init(context: Context){

        // Attaches the layout to this view, so its child views can be found by id on this view.
        inflate(context, R.layout.view_home_recent_search_item, this)
    }

    /**
     * Display data to the views
     *
     * @param history the search history entry to show
     */
    fun setData(history: SearchHistory){

        (findViewById(R.id.recent_search_item_text) as TextView).text = history.searchTerm
    }
}
