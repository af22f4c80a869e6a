/*
 * Holds the settings of one search: the term, location, filters, sort order and flags for the kind
 * of results page. The query methods below derive what to show or record from those fields. The
 * gas grade and gas sort are read from stored user settings when the object is built, and
 * setGasGrade writes the grade back to those settings.
 */
package com.pelnonix.android.ypmobile.srp

import android.text.TextUtils
import com.google.android.gms.maps.model.LatLng
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.FilterInfo
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.data.RestaurantFilter
import com.pelnonix.android.ypmobile.gas.GasStationFilters

class SearchParameters {
    @JvmField
    var actionType: String = ""
    var chainId: String? = null
    var chainMyBookLocation: LatLng? = null
    var chainNearByCategory: String? = null
    var chainSearchRadius: String? = null
    var correctSearchTerm: String? = null
    val dealsOnly: Boolean = false
    @JvmField
    var downloadAds: Boolean = false
    var filterRefinements: String? = null
    var isAutoSuggestSearch: Boolean = false
    var isBackEnabled: Boolean = false
    var isCategorySearch: Boolean = false
    @JvmField
    var isChainFromMybook: Boolean = false
    var isFilteredSearch: Boolean = false
    @JvmField
    var mIsMapView: Boolean = false
    @JvmField
    var isMenuSearch: Boolean = false
    /**
     * Java callers set this through setOpenNow1. Kotlin callers assign isOpenNow directly.
     */
    @set:JvmName("setOpenNow1")
    var isOpenNow: Boolean = false
    @JvmField
    var isTopRatedSrp: Boolean = false
    var isVoiceSearch: Boolean = false
    @JvmField
    var loggingProp27: String? = null
    @JvmField
    var loggingProp7: String? = null
    private var isGasSrp: Boolean = false
    /**
     * Read from the stored user settings at construction, so each new instance starts with the
     * last grade saved through setGasGrade.
     */
    private var mGasGrade: String? = Data.userSettings().gasGrade().get()
    var gasSort: String? = Data.userSettings().gasSort().get()
    @JvmField
    var mSelectedFilters: HashMap<String, FilterInfo> = hashMapOf()
    var gasStationFilters: GasStationFilters = GasStationFilters()
    var restaurantFilter: RestaurantFilter? = null
    @JvmField
    var restaurantType: String? = null
    var searchLocation: Location? = null
    @JvmField
    var searchTerm: String? = null
    var searchTypeId: String? = null
    /**
     * Starts as "relevance". setSortType leaves it unchanged when given an empty string.
     */
    @JvmField
    var sortType: String = "relevance"
    var srpType: Int = 0
    var topRatedCategory: String? = null
    var wasMenuSearch: Boolean = false

    // Empty values keep the current sort type
    fun setSortType(sortType: String) {
        if (!TextUtils.isEmpty(sortType))
        {
            this.sortType = sortType
        }
    }

    /**
     * The bar shows only when both checks fail. For example, a non-null chainId hides it even when
     * isTopRatedSrp is false.
     */
    fun filterBarVisibility(): Boolean {
        return !this.isTopRatedSrp && !this.isChainSearch()
    }

    /**
     * Any non-null chainId counts as a chain search, whatever its content.
     */
    fun isChainSearch(): Boolean {
        return this.chainId != null
    }

    /**
     * Depends only on srpType being 2. The value passed to setGasSrp plays no part in it.
     */
    fun isGasSrp(): Boolean {
        return this.srpType == 2
    }

    fun isRestaurantSearch(): Boolean {
        return this.restaurantFilter != null
    }

    /**
     * History is recorded for neither restaurant searches (restaurantFilter set) nor menu
     * searches.
     */
    fun recordHistory(): Boolean {
        return !this.isRestaurantSearch() && !this.isMenuSearch
    }

    fun setGasSrp(isGasSrp: Boolean) {
        this.isGasSrp = isGasSrp
    }

    fun getGasGrade(): String {
        // Throws NullPointerException if the settings value read at construction was null and
        // setGasGrade has not been called since.
        return this.mGasGrade!!
    }

    fun setGasGrade(mGasGrade: String) {
        this.mGasGrade = mGasGrade
        // Persisting the grade means SearchParameters objects created later start with this grade
        // too.
        Data.userSettings().gasGrade().set(mGasGrade)
    }
}
