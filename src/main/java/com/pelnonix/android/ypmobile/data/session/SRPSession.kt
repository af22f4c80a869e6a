/*
 * Holds search result state: business, gas-price and per-tab coupon results, a restaurant filter,
 * last search terms, the results' location and a few flags. Result and term setters store their
 * value and then fire fireSessionChange with a key, and setCouponsSearchResult derives its key
 * from the search term. Only the gas result, restaurant filter, the two last search terms and the
 * gas flag go through marshall and unmarshall; everything else lives only in memory. The plain
 * set* functions for location, flags and the non-category term fire nothing.
 */
package com.pelnonix.android.ypmobile.data.session

import android.os.Parcel
import android.os.Parcelable
import com.pelnonix.android.data.DataBlobStream
import com.pelnonix.android.ypmobile.data.CouponsSearchResult
import com.pelnonix.android.ypmobile.data.BusinessSearchResult
import com.pelnonix.android.ypmobile.data.GasPricesRanking
import com.pelnonix.android.ypmobile.data.GasPricesResult
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.data.RestaurantFilter
import com.pelnonix.android.ypmobile.data.Session

class SRPSession : Session() {
    var lastNoneMenuRestaurantSearchTerm: String? = null
    private var couponsNonCategoryLastSearchTerm: String? = null

    /**
     * Readable by anyone but changed only through setPmpAdAvailabilty, which fires no event; it is
     * not marshalled.
     */
    var pmpAdAvailablity = false
        private set
    /**
     * Set by setGasSrp without firing; marshall writes it under GAS_SRP_TYPE.
     */
    private var isGasSrp = false

    private var m_lastSearchTerm: String? = null
    private var m_couponLastSearchTerm: String? = null

    private var m_gasSearchResult: GasPricesResult? = null
    /**
     * Latest coupon results per deals tab, keyed by the tab's property (COUPON_SRP_*). Not
     * marshalled.
     */
    private val m_couponsSearchResults = HashMap<String, CouponsSearchResult?>()
    private var m_restaurantFilter: RestaurantFilter? = null

    /**
     * Both are 0.0 until setCurrentSearchResultsLocation runs, so currentSearchResultsLocation
     * reports 0.0, 0.0 before then; neither is marshalled.
     */
    private var m_searchResultLat = 0.0
    private var m_searchResultLng = 0.0

    var gasResult: GasPricesResult?
        get() = m_gasSearchResult
        set(v) {
            m_gasSearchResult = v
            fireSessionChange(GAS_SRP)
        }

    /**
     * Kept in its own backing field and not marshalled, so a session rebuilt from bytes has no
     * business results.
     */
    var businessSearchResult: BusinessSearchResult? = null
        set(v) {
            field = v
            fireSessionChange(BUSINESS_SRP)
        }

    var lastSearchTerm: String?
        get() = m_lastSearchTerm
        set(v) {
            m_lastSearchTerm = v
            // The literal "lastSearchTerm" is both the fired key and the marshall and unmarshall
            // entry key; all three uses must match.
            fireSessionChange("lastSearchTerm")
        }

    var couponLastSearchTerm: String?
        get() = m_couponLastSearchTerm
        set(v) {
            m_couponLastSearchTerm = v
            fireSessionChange("couponLastSearchTerm")
        }

    /**
     * Each getter looks up one tab's key and returns null until setCouponsSearchResult stores
     * something under it.
     */
    val couponsSearchResult get() = m_couponsSearchResults[COUPON_SRP_SEARCH]
    val couponsSearchResultAll get() = m_couponsSearchResults[COUPON_SRP_ALL]
    val couponsSearchResultAuto get() = m_couponsSearchResults[COUPON_SRP_AUTO]
    val couponsSearchResultDining get() = m_couponsSearchResults[COUPON_SRP_DINING]
    val couponsSearchResultEnter get() = m_couponsSearchResults[COUPON_SRP_ENTER]
    val couponsSearchResultMed get() = m_couponsSearchResults[COUPON_SRP_MED]
    val couponsSearchResultBeauty get() = m_couponsSearchResults[COUPON_SRP_BEAUTY]
    val couponsSearchResultShopping get() = m_couponsSearchResults[COUPON_SRP_SHOPPING]
    val couponsSearchResultHome get() = m_couponsSearchResults[COUPON_SRP_HOME]
    val couponsSearchResultPets get() = m_couponsSearchResults[COUPON_SRP_PETS]
    val couponsSearchResultProfessional get() = m_couponsSearchResults[COUPON_SRP_PROFESSIONAL]
    val couponsSearchResultTravel get() = m_couponsSearchResults[COUPON_SRP_TRAVEL]
    val couponsSearchResultServices get() = m_couponsSearchResults[COUPON_SRP_SERVICES]

    /**
     * Stores a deals tab's results: a category term under its category's property ("dining" under
     * COUPON_SRP_DINING), a free-text term under COUPON_SRP_SEARCH; then fires that property.
     */
    fun setCouponsSearchResult(searchTerm: String?, isCategoryTerm: Boolean, result: CouponsSearchResult?) {
        // Example: ("health & beauty", true) gives "coupon_srp_HEALTH & BEAUTY", which equals
        // COUPON_SRP_BEAUTY, and ("pizza", false) gives COUPON_SRP_SEARCH. A category term
        // matching no constant is stored under a key no getter reads, and a null term produces
        // "coupon_srp_null".
        val property = if (isCategoryTerm) "coupon_srp_" + searchTerm?.uppercase() else COUPON_SRP_SEARCH
        m_couponsSearchResults[property] = result
        fireSessionChange(property)
    }

    var restaurantFilter: RestaurantFilter?
        get() = m_restaurantFilter
        set(filter) {
            m_restaurantFilter = filter
            fireSessionChange(RESTAURANT_FILTER)
        }

    /**
     * Builds a new Location on each call, so changing the returned object does not touch the
     * session.
     */
    val currentSearchResultsLocation: Location
        get() = Location().apply {
            latitude = m_searchResultLat
            longitude = m_searchResultLng
        }

    /**
     * Null when there is no gas result or it has no rankings, otherwise the result's rankings; the
     * !! are needed because Kotlin cannot smart-cast a mutable property.
     */
    val gasRankings: GasPricesRanking?
        get() = if (m_gasSearchResult == null || m_gasSearchResult!!.gasRankings == null)
            null
        else
            m_gasSearchResult!!.gasRankings

    /**
     * Writes the gas result, filter, both last terms and the gas flag; unmarshall must read the
     * same keys. Coupon and business results, location, the pmp flag and the other terms are left
     * out. The final marshall is the stream's, as its receiver takes precedence.
     */
    override fun marshall(): ByteArray =
        DataBlobStream().run {
            write(GAS_SRP, m_gasSearchResult)
            write(RESTAURANT_FILTER, m_restaurantFilter)
            write("lastSearchTerm", m_lastSearchTerm)
            write("couponLastSearchTerm", m_couponLastSearchTerm)
            write(GAS_SRP_TYPE, isGasSrp)
            marshall()
        }

    /**
     * Stores the term without firing an event; it is not marshalled.
     */
    fun setCouponsNonCategoryLastSearchTerm(couponsNonCategoryLastSearchTerm: String?) {
        this.couponsNonCategoryLastSearchTerm = couponsNonCategoryLastSearchTerm
    }

    fun setCurrentSearchResultsLocation(lat: Double, lng: Double) {
        m_searchResultLat = lat
        m_searchResultLng = lng
    }

    fun setGasSrp(gasSrp: Boolean) {
        isGasSrp = gasSrp
    }

    fun setPmpAdAvailabilty(pmpAdAvailablity: Boolean) {
        this.pmpAdAvailablity = pmpAdAvailablity
    }

    /**
     * Assigns the five marshalled fields directly, bypassing the setters, so no change events
     * fire; other fields keep their values.
     */
    override fun unmarshall(data: ByteArray?) {
        DataBlobStream(data).run {
            m_gasSearchResult = readDataBlob(GAS_SRP, GasPricesResult::class.java) as GasPricesResult?
            m_restaurantFilter = readDataBlob(RESTAURANT_FILTER, RestaurantFilter::class.java) as RestaurantFilter?
            m_lastSearchTerm = readString("lastSearchTerm")
            m_couponLastSearchTerm = readString("couponLastSearchTerm")
            isGasSrp = readBoolean(GAS_SRP_TYPE)
        }
    }

    /**
     * The COUPON_SRP_* values end in the upper-cased category text that setCouponsSearchResult
     * builds, spaces and ampersands included, so they must match those terms exactly.
     */
    companion object {

        @JvmField
        val GAS_SRP = "gas_srp"
        @JvmField
        val BUSINESS_SRP = "business_srp"
        private var RESTAURANT_FILTER = "restaurant_filter"
        const val COUPON_SRP_SEARCH = "coupon_srp_search"
        const val COUPON_SRP_ALL = "coupon_srp_ALL"
        const val COUPON_SRP_AUTO = "coupon_srp_AUTO"
        const val COUPON_SRP_DINING = "coupon_srp_DINING"
        const val COUPON_SRP_ENTER = "coupon_srp_ENTERTAINMENT"
        const val COUPON_SRP_MED = "coupon_srp_MEDICAL"
        const val COUPON_SRP_BEAUTY = "coupon_srp_HEALTH & BEAUTY"
        const val COUPON_SRP_SHOPPING = "coupon_srp_SHOPPING"
        const val COUPON_SRP_HOME = "coupon_srp_HOME"
        const val COUPON_SRP_PETS = "coupon_srp_PETS"
        const val COUPON_SRP_PROFESSIONAL = "coupon_srp_PROFESSIONAL"
        const val COUPON_SRP_TRAVEL = "coupon_srp_TRAVEL & LEISURE"
        const val COUPON_SRP_SERVICES = "coupon_srp_SERVICES"
        private val GAS_SRP_TYPE = "gas_srp_type"

        /**
         * Parcelable entry point: creates an empty session and lets readFromParcel fill it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<SRPSession> = object : Parcelable.Creator<SRPSession> {
            override fun createFromParcel(source: Parcel): SRPSession {
                val result = SRPSession()
                result.readFromParcel(source)
                return result
            }

            override fun newArray(size: Int): Array<SRPSession?> {
                return arrayOfNulls(size)
            }
        }
    }
}
