/*
 * Builds the Intent for SRPActivity, collecting the search term, search mode markers, restaurant,
 * gas, chain and logging values as extras. Init sets FLAG_ACTIVITY_SINGLE_TOP, and only
 * setTopRatedSrpData with addToBackStack true removes it. Several setters share keys: the voice,
 * menu and category setters all go through setSearchTerm, and setSrpTypeGas and setTopRatedSrpData
 * both write srpType, so the last call decides the value.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Context
import android.content.Intent
import com.google.android.gms.maps.model.LatLng
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.RestaurantFilter
import com.pelnonix.android.ypmobile.srp.SRPActivity

class SRPIntent(context: Context) : Intent(context, SRPActivity::class.java) {

    init {

        // no argument is needed to initialise a SRP Object
        // intent for SRP is always passed with the flag as FLAG_ACTIVITY_SINGLE_TOP if the activity already exists
        addFlags(FLAG_ACTIVITY_SINGLE_TOP)
    }

    fun setSearchTerm(searchTerm: String?) {
        putExtra("searchTerm", searchTerm)
    }

    fun setSrpTypeGas() {
        putExtra("srpType", 2)
    }

    fun setSearchVoiceTerms(searchTerm: String?) {
        putExtra("isVoiceSearch", true)
        setSearchTerm(searchTerm)
    }

    fun setMenuSearch(searchTerm: String?) {
        putExtra("isMenuSearch", true)
        setSearchTerm(searchTerm)
        // A menu search also stores a fresh RestaurantFilter with a fixed restaurant type,
        // replacing any restaurant filter set earlier on this intent.
        setRestaurantSearch(RestaurantFilter(), "1")
    }

    fun setSearchSort(sort: String?) {
        putExtra("sort", sort)
    }


    /**
     * The mode markers isVoiceSearch, isMenuSearch and isCategorySearch are only ever set to true,
     * so calling two of these setters leaves both markers present.
     */
    fun setSearchCategory(searchTerm: String?) {
        putExtra("isCategorySearch", true)
        setSearchTerm(searchTerm)
    }

    fun setTopRatedSrpData(topRatedCategory: String?, addToBackStack: Boolean) {
        putExtra("topRatedCategory", topRatedCategory)
        putExtra("srpType", 0)
        putExtra("downloadAds", true)
        if (addToBackStack) {
            // With addToBackStack false, the single-top flag from init stays in place.
            updateFlagToAddToBackStack()
        }
    }

    fun clearFilters(clearFilters: Boolean) {
        putExtra("clearFilters", clearFilters)
    }

    // dropping FLAG_ACTIVITY_SINGLE_TOP lets a new SRP instance go on top of an existing one
    private fun updateFlagToAddToBackStack() {
        flags = flags and FLAG_ACTIVITY_SINGLE_TOP.inv()
    }


    fun setRestaurantSearch(restaurantFilter: RestaurantFilter?, restaurantType: String?) {
        putExtra("restaurantFilter", restaurantFilter)
        // A null restaurantType leaves any earlier restaurantType extra untouched instead of
        // storing null.
        restaurantType?.let { putExtra("restaurantType", it) }
    }

    fun setGasGrade(gasGrade: String?) {
        putExtra("GasGrade", gasGrade)
    }

    fun setLoggingProp7(loggingProp7: String?) {
        putExtra("loggingProp7", loggingProp7)
    }

    fun setFilterBuyMovieTicket(showTicketOnly: Int) {
        putExtra("showTicketOnly", showTicketOnly)
    }

    fun setLoggingSearchTypeId(searchTypeId: String?) {
        putExtra("searchTypeId", searchTypeId)
    }

    fun setBottomSheetExpanded() {
        putExtra("isExpandBottomSheet", true)
    }

    fun setBackEnabled(isBackEnabled: Boolean) {
        putExtra("isBackEnabled", isBackEnabled)
    }

    fun setActionBaseBtnClicked(action: String?) {
        putExtra("action", action)
    }

    companion object

    /** A search for the locations of one chain within searchRadius miles. */
    fun setChainSearch(chainId: String?, searchRadius: String?) {
        putExtra("chainId", chainId)
        putExtra("searchRadius", searchRadius)
    }

    fun setChainNearbyCategory(business: Business) {
        // Only the nearby category is stored, not the business itself.
        putExtra("nearbyCategory", business.nearbyCategory)
    }

    fun setChainFromMyBook(chainFromMyBook: Boolean) {
        putExtra("chainFromMyBook", chainFromMyBook)
    }

    fun setMyBookDeviceLocation(location: LatLng?) {
        putExtra("chainMyBookLocation", location)
    }
}
