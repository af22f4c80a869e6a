/*
 * Searches for gas stations and their fuel prices through the v2/consumer/search endpoint and
 * parses the reply into a GasPricesResult. A constructor fixes the query, facets, filters and
 * result count. The setters then add location, limit, grade and sort, and execute adds
 * vertical_facets and sends the request. The constructor that takes SearchParameters also turns
 * the user's brand and amenity choices into the q and f[] parameters and can request ads.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context

import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.GasPricesResult
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.srp.SearchParameters

class GasPriceTask : Task<GasPricesResult?> {
    override fun execute(): GasPricesResult {
        val filterParams = ArrayList<String?>()
        filterParams.add(m_filterDistance)

        // collect the non-null filter parameters
        var count = 0
        for (i in filterParams.indices) {
            if (filterParams[i] != null) {
                count++
            }
        }
        val fparams = arrayOfNulls<String>(count)
        var ix = 0
        for (inp in filterParams) {
            if (inp != null) {
                fparams[ix] = inp
                ix++
            }
        }
        mTask.setParam("vertical_facets", true)
        val json = mTask.execute()
        val gasPricesResult = GasPricesResult.parse(json)
        return gasPricesResult
    }

    fun setLimit(limit: Int) {
        // The limit goes in the h parameter, which both constructors already set to 30.
        mTask.setParam("h", limit.toString())
    }

    fun setLocation(location: Location?) {
        location?.let {
            // An accurate fix is sent as lat/lon coordinates; otherwise the location's full name
            // is sent as text through the String overload. A null location sets nothing.
            if (location.accurate) {
                mTask.setParam("lat", location.latitude.toString())
                mTask.setParam("lon", location.longitude.toString())
            } else {
                setLocation(location.fullName)
            }
        }
    }

    fun setLocation(location: String?) {
        // This is called directly or from the Location overload when the fix is not accurate.
        // force_first_location is sent with g on every call.
        mTask.setParam("g", location)
        mTask.setParam("force_first_location", true)
    }

    fun setGasGrade(gasGrade: String?) {
        // gas_grade is always sent as given, but an fq filter with an open [* TO *] range on the
        // matching price field is added only for regular, midgrade, premium or diesel. For
        // example, "diesel" adds fq DIESEL_FUEL_PRICE_f:[* TO *], while null or any other value
        // adds no fq.
        mTask.setParam("gas_grade", gasGrade)
        when (gasGrade) {
            "regular" -> mTask.setParam("fq", "REGULAR_FUEL_PRICE_f:[* TO *]")
            "midgrade" -> mTask.setParam("fq", "MID_GRADE_FUEL_PRICE_f:[* TO *]")
            "premium" -> mTask.setParam("fq", "PREMIUM_FUEL_PRICE_f:[* TO *]")
            "diesel" -> mTask.setParam("fq", "DIESEL_FUEL_PRICE_f:[* TO *]")
        }
    }

    fun setSort(sort: String?) {
        mTask.setParam("s", sort)
    }

    private var m_filterDistance: String? = null
    private val mTask: SyndicationTask

    /**
     * Base search without user filters: a plain gas station query, a fixed facet list, only
     * mappable results, and up to 30 results with user fuel prices.
     */
    constructor(context: Context?) {
        mTask = SyndicationTask(context)
        mTask.setParam("img_paths", "true")
        mTask.setParam("aid", "ypmandroid")
        mTask.setParam("q", "gas station")
        mTask.setPath("v2/consumer/search")
        mTask.setParam("search_event", "true")
        mTask.setParam(
            "facets[]",
            arrayOf(
                "average_rating",
                "features",
                "heading_text",
                "listing_name",
                "neighborhood",
                "radius",
                "promo_rating",
                "actions",
                "bbb_grade_display"
            )
        )
        mTask.setParam("f[]", arrayOf("mappable:1"))
        mTask.setParam("user_fuel_prices", true)
        mTask.setParam("h", 30)
    }

    constructor(context: Context, searchParameters: SearchParameters) {
        mTask = SyndicationTask(context)
        mTask.setParam("img_paths", "true")
        mTask.setParam("aid", "ypmandroid")
        mTask.setParam("q", "gas station")
        mTask.setPath("v2/consumer/search")
        mTask.setParam("search_event", "true")

        // specific station query
        val rArray = context.resources.getStringArray(R.array.gas_query)
        // Selections 0 and 1 keep the generic gas station query, and any higher index picks that
        // entry of the array. For example, gasBrandSelect 3 sends rArray[3] as q.
        mTask.setParam("q",
            if (searchParameters.gasStationFilters.gasBrandSelect > 1) rArray[searchParameters.gasStationFilters.gasBrandSelect] else "gas station")
        val facets = arrayOf(
            "average_rating",
            "features",
            "heading_text",
            "listing_name",
            "neighborhood",
            "radius",
            "promo_rating",
            "actions",
            "bbb_grade_display"
        )
        // mappable:1 is always the first filter, and each amenity the user checked adds one more
        // f[] value in the fixed order below. For example, choosing ATM and 24 hours gives
        // [mappable:1, uber_service:ATM, 24_hours:1].
        val params: MutableList<String> = ArrayList()
        params.add("mappable:1")
        if (searchParameters.gasStationFilters.hasStore()) {
            params.add("uber_service:Store")
        }
        if (searchParameters.gasStationFilters.isHasAtm) {
            params.add("uber_service:ATM")
        }
        if (searchParameters.gasStationFilters.hasAutoRepair()) {
            params.add("uber_service:Auto Repair")
        }
        if (searchParameters.gasStationFilters.hasCarWash()) {
            params.add("uber_service:Car Wash")
        }
        if (searchParameters.gasStationFilters.hasEatery()) {
            params.add("uber_service:Eatery")
        }
        if (searchParameters.gasStationFilters.isOpen247) {
            params.add("24_hours:1")
        }
        if (searchParameters.gasStationFilters.hasEmergencyService()) {
            params.add("uber_service:Emergency Service")
        }
        if (searchParameters.gasStationFilters.isHasCashDiscount) {
            params.add("uber_service:Cash Discount")
        }
        val gas_extra_filters = params.toTypedArray()
        mTask.setParam("facets[]", facets)
        mTask.setParam("f[]", gas_extra_filters)
        // User preferred fuel prices
        mTask.setParam("user_fuel_prices", true)
        mTask.setParam("h", 30)
        // Ad parameters are added only when the search asks for ads, with
        // NUM_OF_LEARCH_ADS_PER_REQUEST (4) ads per request.
        if (searchParameters.downloadAds) {
            mTask.setParam("learch_ads", true)
            mTask.setParam("learch_ads_h", NUM_OF_LEARCH_ADS_PER_REQUEST)
            mTask.setParam("sponsored_results", "0")
            mTask.setParam("use_flash", false)
            mTask.setParam("flash_version", "2")
            mTask.setParam("flash_modules[]", "TOP_6_0")
            mTask.setParam("suggested_ad_categories", "true")
        }
    }

    companion object {
        private val NUM_OF_LEARCH_ADS_PER_REQUEST: Any = 4
    }
}
