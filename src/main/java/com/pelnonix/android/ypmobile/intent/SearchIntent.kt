/*
 * Builds the Intent for SearchActivity, defaulting the search type to SEARCH in init;
 * setBPPLocationSearch, setSearchTypeMenu and setSearchTypeLocation overwrite that same key, so
 * the last one called wins.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Context
import android.content.Intent
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.enums.SearchType
import com.pelnonix.android.ypmobile.search.SearchActivity

class SearchIntent(context: Context) : Intent(context, SearchActivity::class.java) {

    init {
        // The type is stored as the enum ordinal, so reordering SearchType constants changes which
        // number each type sends.
        putExtra("searchType", SearchType.SEARCH.ordinal)
    }

    fun setBPPLocationSearch(){
        putExtra("searchType", SearchType.BPP_LOCATION_SEARCH.ordinal)
    }

    fun setSearchTerm(searchTerm: String?) {
        putExtra("searchTerm", searchTerm)
    }

    fun setSearchTypeMenu() {
        putExtra("searchType", SearchType.MENU_SEARCH.ordinal)
    }

    fun setSearchTypeLocation() {
        putExtra("searchType", SearchType.LOCATION_SEARCH.ordinal)
    }

    fun setLoggingProp7(loggingProp7: String?) {
        putExtra("loggingProp7", loggingProp7)
    }

    companion object

    /** Handed back with the result, so the caller knows which business the search was for. */
    fun setBusiness(business: Business?) {
        putExtra("business", business)
    }
}
