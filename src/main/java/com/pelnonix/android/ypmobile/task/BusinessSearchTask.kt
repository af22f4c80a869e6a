/*
 * Runs a business search through a SyndicationTask, choosing the voice or regular search path and
 * the optional sponsored, history and chain-collapse parameters from the constructor flags.
 * Setters either write query parameters directly or store filter strings in fields. execute merges
 * those fields with the comma-separated refinements into the f[] parameter just before the
 * request. For voice searches, execute may also read the geo_location the server resolved and make
 * it the session location, unless the current session city already contains that city. Both return
 * paths parse the same response into a BusinessSearchResult.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context
import android.text.TextUtils

import com.google.android.gms.maps.model.LatLng
import com.pelnonix.android.task.Task
import com.pelnonix.android.util.JSONUtil
import com.pelnonix.android.ypmobile.data.AccessToken
import com.pelnonix.android.ypmobile.data.BusinessSearchResult
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.data.RestaurantFilter
import com.pelnonix.android.ypmobile.util.UIUtil

import org.json.JSONArray
import org.json.JSONException

import java.util.Locale

class BusinessSearchTask(context: Context, voiceSearch: Boolean, recordHistory: Boolean, sponsored: Boolean, chainCollapse: Boolean) : Task<BusinessSearchResult>() {

    private val mTask: SyndicationTask = SyndicationTask(context)

    /**
     * These filter strings are kept until execute, where the non-null ones become entries of f[];
     * setDealsOnly, setRestaurantFilter, setFilterAction and setSearchFilter fill them.
     */
    private var m_dealsOnly: String? = null
    private var m_filterDistance: String? = null
    private var m_filterAction: String? = null
    private var m_SearchFilter: String? = null
    private var m_refinements: String? = null
    /**
     * Set only by the voiceSearch constructor flag, this makes execute inspect geo_location in the
     * response.
     */
    private var m_isVoiceSearch: Boolean = false

    init {
        if (chainCollapse) mTask.setParam("chain_collapse", "true")
        mTask.setParam("img_paths", "true")
        mTask.setParam("aid", "ypmandroid")

        if (recordHistory) mTask.setParam("record_history", "true")

        // Voice search uses its own path and ssb instead of search_event; setChainSearch later
        // replaces either path.
        if (voiceSearch) {
            mTask.setPath("v2/consumer/search/voice")
            mTask.setParam("ssb", 1)
            m_isVoiceSearch = true
        } else {
            mTask.setPath("v2/consumer/search")
            mTask.setParam("search_event", "true")
        }

        if (sponsored) {
            mTask.setParam("sponsored_results", "1")
            mTask.setParam("use_flash", true)
            mTask.setParam("flash_version", "2")
            mTask.setParam("flash_modules[]", "TOP_6_0")
        }

        // Facet counts for these fields are requested with every search, sent as one array
        // parameter.
        val facets = arrayOf<String?>("average_rating", "features"
                , "heading_text", "listing_name", "neighborhood", "radius"
                , "promo_rating", "actions", "bbb_grade_display")

        mTask.setParam("facets[]", facets)
    }

    @Throws(JSONException::class)
    override fun execute(): BusinessSearchResult {

        val count: Int
        val filters = ArrayList<String?>()
        val searchItems: Array<String?>

        filters.add(m_dealsOnly)
        filters.add(m_filterDistance)
        filters.add(m_filterAction)
        filters.add(m_SearchFilter)

        // Refinements are split on commas without trimming, so "a, b" yields "a" and " b".
        if (m_refinements != null) {
            val refinements = m_refinements!!.split(",").toTypedArray()

            for (refinement in refinements) {
                filters.add(refinement)
            }
        }

        var j = 0

        // Nulls are dropped to build a compact array. With only deals set and refinements "x,y",
        // filters is [coupon_flag:Y, null, null, null, x, y] and searchItems becomes
        // [coupon_flag:Y, x, y].
        count = filters.count { it != null }
        searchItems = arrayOfNulls(count)

        filters.indices.forEach { i ->
            if (filters[i] != null) {
                searchItems[j++] = filters[i]
            }
        }

        // f[] is written on every execute, even as an empty array when no filter is set.
        mTask.setParam("f[]", searchItems)
        mTask.setParam("vertical_facets", true)

        val response = mTask.execute()

        if (m_isVoiceSearch && response.has("geo_location")) {
            val geoObj = response.optJSONObject("geo_location")
            val location = Location()
            // Missing coordinates default to 0.0.
            location.latitude = geoObj.optDouble("latitude", 0.0)
            location.longitude = geoObj.optDouble("longitude", 0.0)

            if (geoObj.has("canonical_description")) {
                location.fullName = JSONUtil.optString(geoObj, "canonical_description")
            }

            location.city = JSONUtil.optString(geoObj, "city")
            location.state = JSONUtil.optString(geoObj, "state")

            // If the session city already contains the resolved city, for example "Pasadena, CA"
            // containing "Pasadena", the session location is kept and the response is parsed
            // unchanged.
            var currentLocation: Location? = Data.appSession().location

            if (currentLocation != null && !TextUtils.isEmpty(currentLocation.city) && !TextUtils.isEmpty(location.city) && currentLocation.city!!.contains(location.city!!)) {
                return BusinessSearchResult.parse(response)
            }

            var zipArray: JSONArray? = geoObj.optJSONArray("zip")

            if (zipArray != null) {
                // Only the first zip in the array is used.
                location.zip = zipArray.optString(0)

                if (location.zip != null) {
                    // Trim the zip
                    var zipStr: String = location.zip as String

                    // This trims characters at or below the space code from both ends. A zip with
                    // one leading space and one trailing newline keeps indices 1 to 5, so " 91101"
                    // plus the newline becomes "91101". An all-blank string ends with startPos
                    // past endPos, giving an empty string that is stored as null.
                    var startPos = 0
                    var endPos = zipStr.length - 1
                    var startFound = false

                    while (startPos <= endPos) {
                        val index = if (!startFound) startPos else endPos
                        val match = zipStr[index].toInt() <= ' '.toInt()

                        if (!startFound) {
                            if (!match)
                                startFound = true
                            else
                                startPos++
                        } else {
                            if (!match)
                                break
                            else
                                endPos--
                        }
                    }

                    zipStr = zipStr.subSequence(startPos, endPos + 1).toString()
                    location.zip = zipStr

                    if (zipStr.length == 0)
                        location.zip = null
                }
            }

            location.source = 3

            // The session location is replaced only when at least one of city, state or zip is
            // known. fullName is built from them if the response had no canonical description.
            if (location.city != null || location.state != null || location.zip != null) {
                if (location.fullName == null) {
                    location.fullName = UIUtil.formatAddress(null, location.city, location.state, location.zip)
                }

                Data.appSession().location = location
            }
        }

        return BusinessSearchResult.parse(response)
    }

    fun setAccessToken(accessToken: AccessToken) {
        mTask.setParam("oauth_token", accessToken.token)
    }

    fun setAllowClosedBusiness(allow: Boolean) {
        mTask.setParam("allow_closed_businesses", allow)
    }

    /**
     * This switches to the chain search path, overriding the path set in init, and sends the
     * radius override only when one is given.
     */
    fun setChainSearch(query: String?, radiusOverride: String?) {
        mTask.setPath("v2/businesses/chain_search")
        if (radiusOverride != null) mTask.setParam("radius_override", radiusOverride)
        mTask.setParam("q", query)
    }

    /**
     * Passing false leaves an earlier true in place.
     */
    fun setDealsOnly(dealsOnly: Boolean) {
        if (dealsOnly)
            m_dealsOnly = "coupon_flag:Y"
    }

    fun setFilterAction(action: String) {
        m_filterAction = "actions:$action"
    }

    fun setFilterRefinements(refinements: String?) {
        m_refinements = refinements
    }

    fun setLimit(limit: Int) {
        mTask.setParam("h", limit.toString())
    }

    /**
     * A null location adds nothing; an inaccurate one falls back to its fullName, sent as an
     * address with force_first_location.
     */
    fun setLocation(location: Location?) {
        if (location == null) return

        if (location.accurate) {
            mTask.setParam("lat", location.latitude.toString())
            mTask.setParam("lon", location.longitude.toString())
        } else {
            setLocation(location.fullName)
        }
    }

    fun setLocation(location: LatLng) {
        mTask.setParam("lat", location.latitude.toString())
        mTask.setParam("lon", location.longitude.toString())
    }

    fun setLocation(address: String?) {
        mTask.setParam("g", address)
        mTask.setParam("force_first_location", true)
    }

    fun setMenuSearch(menuSearch: Boolean) {
        mTask.setParam("menu_search", menuSearch)
    }

    fun setOffset(offset: Int) {
        mTask.setParam("o", offset.toString())
    }

    fun setOpenNowBusiness(openNow: Boolean) {
        mTask.setParam("open_now", openNow)
    }

    fun setRequestId(requestId: String?) {
        mTask.setParam("ypc[set_request_id]", requestId)
    }

    fun setRestaurantFilter(filter: RestaurantFilter?) {
        if (filter == null) return
        val radius = filter.radius
        if (radius != null && radius.isTypePoint()) {
            // Locale.US keeps a dot as the decimal separator whatever the device locale, so a
            // distance of 1.5 gives "radius:1.500". Any other radius type leaves the filter
            // unchanged.
            m_filterDistance = "radius:" + "%.3f".format(Locale.US, filter.distance)
        }
    }

    fun setSearchCategory(category: String?) {
        // uc[]
        mTask.setParam("uc[]", category)
    }

    fun setSearchTerm(term: String?) {
        mTask.setParam("q", term)
    }

    fun setSearchTypeId(typeId: String?) {
        // ypc[search_type_id]
        mTask.setParam("ypc[search_type_id]", typeId)
    }

    fun setSort(sort: String?) {
        mTask.setParam("sort", sort)
    }

    fun setPromoFilter(promoId: Int) {
        mTask.setParam("promo_filter", promoId)
    }

    fun setPTARecommendation(recommendation: Boolean) {
        mTask.setParam("pta_recommendation", recommendation)
    }

    fun setSearchFilter(filter: String?) {
        m_SearchFilter = filter
    }

    fun setPromoId(promoId: Int) {
        mTask.setParam("promo_id", promoId)
    }
}
