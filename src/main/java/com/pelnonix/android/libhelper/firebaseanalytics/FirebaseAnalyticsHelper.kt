/*
 * Sends app events to Firebase Analytics, each built as a Bundle of string fields about a
 * business, gas station, search or account action. A single shared instance comes from the
 * companion's getInstance, and every event method goes through it. Most event methods fill the
 * Bundle first and then call logEvent only when the stored CCPA sharing setting returns true.
 * eventSignIn and eventSignUp skip that check. getFAString turns null or empty text into "N/A" for
 * the fields that use it.
 */
package com.pelnonix.android.libhelper.firebaseanalytics

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import com.google.firebase.analytics.FirebaseAnalytics
import com.pelnonix.android.ypmobile.data.AdMPL
import com.pelnonix.android.ypmobile.data.AdPMP
import com.pelnonix.android.ypmobile.data.AdPPC
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessSearchResult
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.GasPricesResult
import com.pelnonix.android.ypmobile.data.GasStation
import com.pelnonix.android.ypmobile.util.UIUtil
import java.text.DecimalFormat

/**
 * The constructor is private, so the only way to get an object is the companion's getInstance,
 * which keeps one instance for the process.
 */
class FirebaseAnalyticsHelper private constructor(context: Context)
{

    /**
     * Taken once from the context passed on the first getInstance call, and used by every event
     * method and by deleteUser.
     */
    private val mFirebaseAnalytics: FirebaseAnalytics =
        FirebaseAnalytics.getInstance(context)

    /**
     * Returns "N/A" for null or empty input and the input unchanged otherwise, so "" gives "N/A"
     * and "Pizza" gives "Pizza"; fields built without it can carry null.
     */
    private fun getFAString(value: String?) =
        if (TextUtils.isEmpty(value)) "N/A" else value

    /**
     * Turns collection off and then clears the analytics data stored for this app instance;
     * nothing in this class turns collection back on, so it stays off after this call.
     */
    fun deleteUser()
    {
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(false)
        mFirebaseAnalytics.resetAnalyticsData()
    }

    /**
     * Logs "business_profile_viewed"; Type here comes from isPaid, while the call, favorite and
     * direction events decide it from class or listingType.
     */
    fun eventBppViewed(business: Business, distance: Double?)
    {
        val firebaseAnalyticsParams = Bundle().apply {
            putString("Business_Name", business.name)
            putString("YPID", business.impression.ypId)
            putString("L2_Category", getFAString(business.headingText))
            putString(
                "Heading_Code",
                if (TextUtils.isEmpty(business.headingCode)) "N/A" else business.headingCode
            )
            // "#.##" keeps at most two decimals and drops trailing zeros, so 4.333 gives "4.33"
            // and 4.0 gives "4".
            putString(
                "Business_Rating",
                DecimalFormat("#.##").format(business.averageRating.toDouble())
            )
            // A null distance is sent as the text "null", the same as in the other events.
            putString("Distance", distance.toString())
            putString("Type", if (business.isPaid) "Paid" else "Free")
        }

        // The Bundle is built either way, but it reaches Firebase only when the user's CCPA
        // sharing setting reads true; the same gate guards every event except sign-in and sign-up.
        if (Data.userSettings().allowPersonalInfoToBeSharedUnderCCPA().get())
        {
            mFirebaseAnalytics.logEvent(
                "business_profile_viewed",
                firebaseAnalyticsParams
            )
        }
    }

    /**
     * Logs "call_business"; Call_Type is stored exactly as given, including null.
     */
    fun eventCallBusiness(business: Business, distance: Double?, type: String?)
    {
        val firebaseAnalyticsParams = Bundle().apply {
            putString(
                "Business_Name",
                when (business)
                {
                    is AdPMP -> business.name
                    is AdPPC -> business.name
                    else -> business.name
                }
            )
            putString("YPID", getFAString(business.impression.ypId))
            putString("L2_Category", getFAString(business.headingText))
            putString(
                "Heading_Code",
                if (TextUtils.isEmpty(business.headingCode)) "N/A" else business.headingCode
            )
            putString("Distance", distance.toString())

            // Any AdMPL, AdPMP or AdPPC counts as Paid whatever its listingType; any other
            // Business is Paid only when listingType is exactly "advertiser".
            if (business is AdMPL || business is AdPMP || business is AdPPC)
            {
                putString("Type", "Paid")
            } else
            {
                putString("Type", if ("advertiser" == business.listingType) "Paid" else "Free")
            }
            putString("Call_Type", type)
        }

        if (Data.userSettings().allowPersonalInfoToBeSharedUnderCCPA().get())
        {
            mFirebaseAnalytics.logEvent(
                "call_business",
                firebaseAnalyticsParams
            )
        }
    }

    /**
     * Shares the "call_business" event name with eventCallBusiness, but sends no YPID or
     * Heading_Code and always sets Type to "Free".
     */
    fun eventCallGasStation(station: Business, distance: Double?, type: String?)
    {
        val firebaseAnalyticsParams = Bundle().apply {
            putString("Business_Name", station.name)
            putString("L2_Category", getFAString(station.headingText))
            putString("Distance", distance.toString())
            putString("Type", "Free")
            putString("Call_Type", type)
        }

        if (Data.userSettings().allowPersonalInfoToBeSharedUnderCCPA().get())
        {
            mFirebaseAnalytics.logEvent(
                "call_business",
                firebaseAnalyticsParams
            )
        }
    }

    /**
     * Logs "favorite_business" with no Distance field; Type is "Paid" only for listingType
     * "advertiser", with no ad-class check.
     */
    fun eventFavoriteBusiness(business: Business)
    {
        val firebaseAnalyticsParams = Bundle().apply {
            putString("Business_Name", business.name)
            putString("YPID", business.impression.ypId)
            putString("L2_Category", getFAString(business.headingText))
            putString(
                "Heading_Code",
                if (TextUtils.isEmpty(business.headingCode)) "N/A" else business.headingCode
            )
            putString(
                "Type",
                if ("advertiser" == business.listingType) "Paid" else "Free"
            )
        }

        if (Data.userSettings().allowPersonalInfoToBeSharedUnderCCPA().get())
        {
            mFirebaseAnalytics.logEvent(
                "favorite_business",
                firebaseAnalyticsParams
            )
        }
    }

    /**
     * Logs "gas_station_viewed"; Source is "Map" when isFromMap is true and "List" otherwise.
     */
    fun eventGasStationViewed(
        station: GasStation,
        selectedGasType: String?,
        isFromMap: Boolean
    )
    {
        val firebaseAnalyticsParams = Bundle().apply {
            putString("Business_Name", station.stationName)
            val priceSource = station.getPriceSource(selectedGasType)
            when
            {
                // Empty or "UserSubmitted" in any case becomes "YP user", "OPIS" in any case
                // becomes "data feed", and any other source is sent unchanged, so "usersubmitted"
                // gives "YP user".
                TextUtils.isEmpty(priceSource) ||
                        priceSource.equals(
                            "UserSubmitted",
                            ignoreCase = true
                        ) -> putString("Price_Source", "YP user")
                priceSource.equals("OPIS", ignoreCase = true) ->
                    putString("Price_Source", "data feed")
                else -> putString("Price_Source", priceSource)
            }

            if (isFromMap)
            {
                putString("Source", "Map")
            } else
            {
                putString("Source", "List")
            }

            putString("Chain", UIUtil.formatGasStationDisplayName(station))
            // Always the unleaded price, whatever selectedGasType was passed for the price source.
            putString(
                "Regular_Price",
                station.features.unleadedPrice.toString()
            )
            // Stored as a double from the station itself, unlike the other events, which store the
            // distance argument as a string.
            putDouble("Distance", station.distance)
        }

        if (Data.userSettings().allowPersonalInfoToBeSharedUnderCCPA().get())
        {
            mFirebaseAnalytics.logEvent(
                "gas_station_viewed",
                firebaseAnalyticsParams
            )
        }
    }

    /**
     * Type is forced to "Paid" only for AdPMP and AdMPL; an AdPPC falls through to the listingType
     * check.
     */
    fun eventGetDirections(business: Business, distance: Double?)
    {
        val firebaseAnalyticsParams = Bundle().apply {
            if (business is AdPMP)
            {
                putString("Business_Name", business.name)
            } else
            {
                putString("Business_Name", business.name)
            }
            putString("YPID", getFAString(business.impression.ypId))
            putString("L2_Category", getFAString(business.headingText))
            putString(
                "Heading_Code",
                if (TextUtils.isEmpty(business.headingCode)) "N/A" else business.headingCode
            )
            putString("Distance", distance.toString())
            if (business is AdPMP || business is AdMPL)
            {
                putString("Type", "Paid")
            } else
            {
                putString("Type", if ("advertiser" == business.listingType) "Paid" else "Free")
            }
        }

        if (Data.userSettings().allowPersonalInfoToBeSharedUnderCCPA().get())
        {
            mFirebaseAnalytics.logEvent(
                "get_direction",
                firebaseAnalyticsParams
            )
        }
    }

    /**
     * Shares the "get_direction" event name with eventGetDirections but sends no YPID and always
     * sets Type to "Free".
     */
    fun eventGetGasStationDirections(business: Business, distance: Double?)
    {
        val firebaseAnalyticsParams = Bundle().apply {
            putString("Business_Name", business.name)
            putString("L2_Category", getFAString(business.headingText))
            putString(
                "Heading_Code",
                if (TextUtils.isEmpty(business.headingCode)) "N/A" else business.headingCode
            )
            putString("Distance", distance.toString())
            putString("Type", "Free")
        }

        if (Data.userSettings().allowPersonalInfoToBeSharedUnderCCPA().get())
        {
            mFirebaseAnalytics.logEvent(
                "get_direction",
                firebaseAnalyticsParams
            )
        }
    }

    /**
     * Logs "search" with fixed "Gas Stations" and "Category" values. The session location must be
     * set first, or the !! throws NullPointerException before anything is logged.
     */
    fun eventPerformGasSearch(
        searchResult: GasPricesResult,
        searchTerm: String?,
        autoSuggest: Boolean
    )
    {
        val firebaseAnalyticsParams = Bundle().apply {
            putString("L2_Category", "Gas Stations")
            putString("Search_Type", "Category")
            val location = Data.appSession().location!!
            // source 1 marks a location entered by the user
            if (1 == location.source)
            {
                putString("Geo_Type", "User Entered")
            } else
            {
                putString("Geo_Type", "Point")
            }
            putString("City", getFAString(searchResult.city))
            putString("State", getFAString(searchResult.state))
            putString("Auto_Suggest", if (autoSuggest) "Yes" else "No")
            putString("search_term", getFAString(searchTerm))
        }

        if (Data.userSettings().allowPersonalInfoToBeSharedUnderCCPA().get())
        {
            mFirebaseAnalytics.logEvent(
                "search",
                firebaseAnalyticsParams
            )
        }
    }

    /**
     * Logs "search" for business results. It reads the session location with !!, so the same
     * requirement holds as for eventPerformGasSearch.
     */
    fun eventPerformSearch(
        searchResult: BusinessSearchResult,
        searchTerm: String,
        autoSuggest: Boolean
    )
    {
        val firebaseAnalyticsParams = Bundle().apply {
            val headingText: Array<String>? =
                searchResult
                    .syndicationExtra
                    ?.headingText
            // Only the first heading is sent, and a null or empty array gives "N/A".
            putString(
                "L2_Category",
                getFAString(headingText?.firstOrNull() ?: "N/A")
            )
            // A null syndicationExtra or a null or empty heading code gives "N/A".
            putString(
                "Heading_Code",
                getFAString(
                    searchResult.syndicationExtra
                        ?.headingsCode
                )
            )
            // A null or empty searchType is sent as "N/A".
            putString("Search_Type", getFAString(searchResult.searchType))
            val location = Data.appSession().location!!
            // source 1 marks a location entered by the user
            if (1 == location.source)
            {
                putString("Geo_Type", "User Entered")
            } else
            {
                putString("Geo_Type", "Point")
            }
            putString("City", getFAString(searchResult.city))
            putString("State", getFAString(searchResult.state))
            putString("Auto_Suggest", if (autoSuggest) "Yes" else "No")
            putString("search_term", getFAString(searchTerm))
        }

        if (Data.userSettings().allowPersonalInfoToBeSharedUnderCCPA().get())
        {
            mFirebaseAnalytics.logEvent(
                "search",
                firebaseAnalyticsParams
            )
        }
    }

    /**
     * Logs the standard "login" event with its "method" parameter, with no CCPA check, so it is
     * sent even when sharing is off.
     */
    fun eventSignIn(method: String?)
    {
        val firebaseAnalyticsParams = Bundle().apply {
            putString(
                "method",
                method
            )
        }

        mFirebaseAnalytics.logEvent(
            "login",
            firebaseAnalyticsParams
        )
    }

    /**
     * Like eventSignIn, logs "sign_up" with no CCPA check; a null method is stored as null.
     */
    fun eventSignUp(method: String?)
    {
        val firebaseAnalyticsParams = Bundle().apply {
            putString(
                "method",
                method
            )
        }

        mFirebaseAnalytics.logEvent(
            "sign_up",
            firebaseAnalyticsParams
        )
    }

    /**
     * Logs "submit_photo". The photo count is sent as text, so 3 becomes "3", and Review_Attached
     * is "Yes" or "No".
     */
    fun eventSubmitPhoto(
        business: Business,
        attachedPhoto: Int,
        isReviewSubmitted: Boolean
    )
    {
        val firebaseAnalyticsParams = Bundle().apply {
            putString("Business_Name", business.name)
            putString("YPID", business.impression.ypId)
            putString("L2_Category", getFAString(business.headingText))
            putString(
                "Heading_Code",
                if (TextUtils.isEmpty(business.headingCode)) "N/A" else business.headingCode
            )
            putString("Number_Of_Photos", attachedPhoto.toString())
            putString("Review_Attached", if (isReviewSubmitted) "Yes" else "No")
            putString("Type", if (business.isPaid) "Paid" else "Free")
        }

        if (Data.userSettings().allowPersonalInfoToBeSharedUnderCCPA().get())
        {
            mFirebaseAnalytics.logEvent(
                "submit_photo",
                firebaseAnalyticsParams
            )
        }
    }

    /**
     * Logs "submit_review". The given rating uses Double.toString, so 4.0 is sent as "4.0", while
     * Business_Rating is formatted with "#.##", so an average of 4.0 is sent as "4".
     */
    fun eventSubmitReview(
        business: Business,
        rating: Double,
        isPhotoAttached: Boolean
    )
    {
        val firebaseAnalyticsParams = Bundle().apply {
            putString("Business_Name", business.name)
            putString("YPID", business.impression.ypId)
            putString("L2_Category", getFAString(business.headingText))
            putString(
                "Heading_Code",
                if (TextUtils.isEmpty(business.headingCode)) "N/A" else business.headingCode
            )
            putString("Rating_Given", rating.toString())
            putString(
                "Business_Rating",
                DecimalFormat("#.##").format(business.averageRating.toDouble())
            )
            putString("Photo_Attached", if (isPhotoAttached) "Yes" else "No")
            putString("Type", if (business.isPaid) "Paid" else "Free")
        }

        if (Data.userSettings().allowPersonalInfoToBeSharedUnderCCPA().get())
        {
            mFirebaseAnalytics.logEvent(
                "submit_review",
                firebaseAnalyticsParams
            )
        }
    }

    companion object
    {
        // Holds the shared instance; it stays null until the first getInstance call.
        private var mInstance: FirebaseAnalyticsHelper? = null
        // Creates the instance on the first call only. Later calls ignore their context argument
        // and return the same object.
        fun getInstance(context: Context): FirebaseAnalyticsHelper
        {
            if (mInstance == null)
            {
                mInstance = FirebaseAnalyticsHelper(context)
            }
            return mInstance!!
        }

    }
}
