/*
 * Holds a listing's extra attributes, mostly as string arrays, plus fuel prices with their dates
 * and sources, call-to-action entries and an actions object. The static parse method builds an
 * instance from a JSON object. It turns fuel strings into rounded doubles and epoch-millisecond
 * dates, then zeroes stale prices. marshall and unmarshall copy every field to and from a keyed
 * DataBlobStream. The Parcelable CREATOR rebuilds an instance through the inherited
 * readFromParcel. The companion's single date formatter is shared state: parse sets its time zone
 * to UTC, and getFuelDate locks on it while parsing.
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.data.DataBlobStream
import com.pelnonix.android.util.JSONUtil
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

class BusinessFeatures : DataBlob() {

    @JvmField
    var alcohol: Array<String?>? = null
    @JvmField
    var ambiance: Array<String?>? = null
    @JvmField
    var attire_type: Array<String?>? = null
    var attribution_image_url: Array<String?>? = null
    @JvmField
    var business_history: Array<String?>? = null
    @JvmField
    var bbb_grade: Array<String?>? = null
    @JvmField
    var bbb_accreditation: Array<String?>? = null
    var bbb_review_url: Array<String?>? = null
    @JvmField
    var business_cta: Array<BusinessCTA?>? = null
    @JvmField
    var cuisine: Array<String?>? = null
    @JvmField
    var features: Array<String?>? = null
    @JvmField
    var food_service: Array<String?>? = null
    /**
     * Set by parse to the first "foursquare_rating" entry cut to one decimal; 0.0 when that entry
     * is absent.
     */
    @JvmField
    var foursquare_average_rating: Double = 0.0
    var medium_description: Array<String?>? = null
    @JvmField
    var parking: Array<String?>? = null
    @JvmField
    var seating: Array<String?>? = null
    @JvmField
    var social_networks: Array<String?>? = null
    @JvmField
    var tripAdvisor_avg_rating: Array<String?>? = null
    @JvmField
    var tripAdvisor_review_count: Array<String?>? = null
    var userId: Array<String?>? = null
    @JvmField
    var wheelchair_accessible: Array<String?>? = null
    var amenities: Array<String?>? = null
    @JvmField
    var actions: BusinessActions? = null
    var movedTo: String? = null
    /**
     * Fuel prices have two decimals, rounded up. A price is 0.0 when its JSON entry is missing, or
     * when parse clears it as stale.
     */
    @JvmField
    var unleadedPrice: Double = 0.0
    @JvmField
    var midgradePrice: Double = 0.0
    @JvmField
    var premiumPrice: Double = 0.0
    @JvmField
    var dieselPrice: Double = 0.0
    /**
     * Fuel dates are epoch milliseconds. A date is 0 when its entry is missing or fails to parse.
     */
    @JvmField
    var unleadedDate: Long = 0
    @JvmField
    var midgradeDate: Long = 0
    @JvmField
    var premiumDate: Long = 0
    @JvmField
    var dieselDate: Long = 0
    /**
     * Each source is the first entry of the matching "..._source" array, or null if there is none.
     * It is kept even when parse clears that price.
     */
    @JvmField
    var unleadedPriceSource: String? = null
    @JvmField
    var midgradePriceSource: String? = null
    @JvmField
    var premiumPriceSource: String? = null
    @JvmField
    var dieselPriceSource: String? = null
    var services: Array<String?>? = null

    /**
     * Each field is written under a string key. The CTA array uses "cta" and the TripAdvisor
     * fields use "tra_" keys rather than their field names. unmarshall must read with these exact
     * keys, so rename a key on both sides together.
     */
    override fun marshall(): ByteArray {
        val stream = DataBlobStream()
        stream.write("alcohol", alcohol)
        stream.write("ambiance", ambiance)
        stream.write("attire_type", attire_type)
        stream.write("attribution_image_url", attribution_image_url)
        stream.write("business_history", business_history)
        stream.write("bbb_grade", bbb_grade)
        stream.write("bbb_accreditation", bbb_accreditation)
        stream.write("bbb_review_url", bbb_review_url)
        stream.write("cta", business_cta)
        stream.write("cuisine", cuisine)
        stream.write("features", features)
        stream.write("food_service", food_service)
        stream.write("foursquare_average_rating", foursquare_average_rating)
        stream.write("medium_description", medium_description)
        stream.write("parking", parking)
        stream.write("seating", seating)
        stream.write("social_networks", social_networks)
        stream.write("tra_review_count", tripAdvisor_review_count)
        stream.write("tra_average_rating", tripAdvisor_avg_rating)
        stream.write("user_id", userId)
        stream.write("wheelchair_accessible", wheelchair_accessible)
        stream.write("amenities", amenities)
        stream.write("actions", actions)
        stream.write("moved_to", movedTo)
        stream.write("unleadedPrice", unleadedPrice)
        stream.write("midgradePrice", midgradePrice)
        stream.write("premiumPrice", premiumPrice)
        stream.write("dieselPrice", dieselPrice)
        stream.write("unleadedDate", unleadedDate)
        stream.write("midgradeDate", midgradeDate)
        stream.write("premiumDate", premiumDate)
        stream.write("dieselDate", dieselDate)
        stream.write("unleadedPriceSource", unleadedPriceSource)
        stream.write("midgradePriceSource", midgradePriceSource)
        stream.write("premiumPriceSource", premiumPriceSource)
        stream.write("dieselPriceSource", dieselPriceSource)
        stream.write("services", services)
        return stream.marshall()
    }

    /**
     * Reads each field back by the key marshall wrote it under, so the read order here need not
     * follow the write order; foursquare_average_rating, for one, is read near the end.
     */
    override fun unmarshall(bb: ByteArray?) {
        val stream = DataBlobStream(bb)
        alcohol = stream.readStringArray("alcohol")
        ambiance = stream.readStringArray("ambiance")
        attire_type = stream.readStringArray("attire_type")
        attribution_image_url = stream.readStringArray("attribution_image_url")
        business_history = stream.readStringArray("business_history")
        bbb_grade = stream.readStringArray("bbb_grade")
        bbb_accreditation = stream.readStringArray("bbb_accreditation")
        bbb_review_url = stream.readStringArray("bbb_review_url")
        // The generic DataBlob array returned by the stream is cast to the CTA element type.
        business_cta = stream.readDataBlobArray("cta", BusinessCTA::class.java!!) as Array<BusinessCTA?>?
        cuisine = stream.readStringArray("cuisine")
        features = stream.readStringArray("features")
        food_service = stream.readStringArray("food_service")
        medium_description = stream.readStringArray("medium_description")
        parking = stream.readStringArray("parking")
        seating = stream.readStringArray("seating")
        social_networks = stream.readStringArray("social_networks")
        tripAdvisor_review_count = stream.readStringArray("tra_review_count")
        tripAdvisor_avg_rating = stream.readStringArray("tra_average_rating")
        userId = stream.readStringArray("user_id")
        wheelchair_accessible = stream.readStringArray("wheelchair_accessible")
        amenities = stream.readStringArray("amenities")
        actions = stream.readDataBlob("actions", BusinessActions::class.java) as BusinessActions?
        movedTo = stream.readString("moved_to")
        unleadedPrice = stream.readDouble("unleadedPrice")
        midgradePrice = stream.readDouble("midgradePrice")
        premiumPrice = stream.readDouble("premiumPrice")
        dieselPrice = stream.readDouble("dieselPrice")
        unleadedDate = stream.readLong("unleadedDate")
        midgradeDate = stream.readLong("midgradeDate")
        premiumDate = stream.readLong("premiumDate")
        dieselDate = stream.readLong("dieselDate")
        unleadedPriceSource = stream.readString("unleadedPriceSource")
        midgradePriceSource = stream.readString("midgradePriceSource")
        premiumPriceSource = stream.readString("premiumPriceSource")
        dieselPriceSource = stream.readString("dieselPriceSource")
        foursquare_average_rating = stream.readDouble("foursquare_average_rating")
        services = stream.readStringArray("services")
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BusinessFeatures> = object : Parcelable.Creator<BusinessFeatures> {
            // Makes an empty instance and lets the inherited readFromParcel fill it. The object is
            // not built from its constructor arguments.
            override fun createFromParcel(`in`: Parcel): BusinessFeatures {
                val bf = BusinessFeatures()
                bf.readFromParcel(`in`)
                return bf
            }

            override fun newArray(size: Int): Array<BusinessFeatures?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * The pattern needs a trailing zone name after the seconds. SimpleDateFormat keeps mutable
         * parse state, so every parse of this shared instance goes through the lock in
         * getFuelDate.
         */
        private val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss z")

        /**
         * Returns 0.0 for a missing or empty array. Otherwise it parses the first entry, formats
         * it to two decimals rounding toward positive infinity, and parses it back. For example,
         * "3.451" becomes "3.46", which gives 3.46.
         */
        private fun getDoubleFromStringArray(`object`: JSONObject, name: String): Double {
            val arr = JSONUtil.optStringArray(`object`, name)
            if (arr == null || arr.size == 0) {
                return 0.0
            }
            val dec = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US))
            dec.roundingMode = RoundingMode.CEILING
            return java.lang.Double.valueOf(dec.format(java.lang.Double.valueOf(arr[0]!!)))
        }

        /**
         * Truncates the first entry to one decimal, rounding toward zero. For example, "4.37"
         * becomes "4.3" and "4.0" formats as "4", which gives 4.0. A missing or empty array gives
         * 0.0.
         */
        private fun getRoundOffDecimalFromStringArray(`object`: JSONObject, name: String): Double {
            val dec = DecimalFormat("#.#", DecimalFormatSymbols(Locale.US))
            dec.roundingMode = RoundingMode.DOWN
            val arr = JSONUtil.optStringArray(`object`, name)
            if (arr == null || arr.size == 0) {
                return 0.0
            }
            return java.lang.Double.valueOf(dec.format(java.lang.Double.valueOf(arr[0]!!)))
        }

        /**
         * Turns the first entry into epoch milliseconds with the shared formatter. A missing
         * array, an empty array or a ParseException all give 0. The staleness check in parse then
         * treats that 0 as very old.
         */
        private fun getFuelDate(`object`: JSONObject, name: String): Long {
            val arr = JSONUtil.optStringArray(`object`, name)
            if (arr == null || arr.size == 0) {
                return 0
            }
            try {
                // The one formatter is shared by the threads that parse results at once.
                return synchronized(formatter) { formatter.parse(arr[0]).time }
            } catch (e: ParseException) {
                return 0
            }
        }

        @JvmStatic
        fun parse(`object`: JSONObject): BusinessFeatures {
            // Read up front and used only at the end. When there is no "cta" array, business_cta
            // stays null.
            val arr = `object`.optJSONArray("cta")
            val bf = BusinessFeatures()
            bf.alcohol = JSONUtil.optStringArray(`object`, "alcohol")
            bf.ambiance = JSONUtil.optStringArray(`object`, "ambiance")
            bf.attire_type = JSONUtil.optStringArray(`object`, "attire_type")
            bf.attribution_image_url = JSONUtil.optStringArray(`object`, "attribution_image_url")
            bf.business_history = JSONUtil.optStringArray(`object`, "business_history")
            bf.bbb_grade = JSONUtil.optStringArray(`object`, "bbb_grade")
            bf.bbb_accreditation = JSONUtil.optStringArray(`object`, "bbb_accreditation")
            bf.bbb_review_url = JSONUtil.optStringArray(`object`, "bbb_review_url")
            bf.cuisine = JSONUtil.optStringArray(`object`, "cuisine")
            bf.features = JSONUtil.optStringArray(`object`, "features")
            bf.food_service = JSONUtil.optStringArray(`object`, "food_service")
            // Reads the key "foursquare_rating", not the field's own name.
            bf.foursquare_average_rating = getRoundOffDecimalFromStringArray(`object`, "foursquare_rating")
            bf.medium_description = JSONUtil.optStringArray(`object`, "medium_description")
            bf.parking = JSONUtil.optStringArray(`object`, "parking")
            bf.seating = JSONUtil.optStringArray(`object`, "seating")
            bf.social_networks = JSONUtil.optStringArray(`object`, "social_networks")
            bf.tripAdvisor_review_count = JSONUtil.optStringArray(`object`, "tra_review_count")
            bf.tripAdvisor_avg_rating = JSONUtil.optStringArray(`object`, "tra_average_rating")
            bf.userId = JSONUtil.optStringArray(`object`, "user_id")
            bf.wheelchair_accessible = JSONUtil.optStringArray(`object`, "wheelchair_accessible")
            bf.unleadedPrice = getDoubleFromStringArray(`object`, "final_regular_fuel_price")
            bf.midgradePrice = getDoubleFromStringArray(`object`, "final_mid_fuel_price")
            bf.premiumPrice = getDoubleFromStringArray(`object`, "final_premium_fuel_price")
            bf.dieselPrice = getDoubleFromStringArray(`object`, "final_diesel_fuel_price")
            // Sets the shared formatter's zone to UTC before any of the four date reads below.
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            bf.unleadedDate = getFuelDate(`object`, "final_regular_fuel_price_time")
            bf.midgradeDate = getFuelDate(`object`, "final_mid_fuel_price_time")
            bf.premiumDate = getFuelDate(`object`, "final_premium_fuel_price_time")
            bf.dieselDate = getFuelDate(`object`, "final_diesel_fuel_price_time")
            bf.services = JSONUtil.optStringArray(`object`, "services")
            // Taken once so that all four fuel grades are compared with the same current time.
            val date = System.currentTimeMillis()
            // A non-OPIS price older than a week is cleared unless a raw price is also present
            var strArray = JSONUtil.optStringArray(`object`, "final_regular_fuel_price_source")
            // The week limit is 604,800,000 ms. Say the source is not "OPIS" (compared without
            // regard to case) and the date is eight days old or missing (0). Then unleadedPrice
            // drops to 0.0, unless "regular_fuel_price" parses to a nonzero value.
            if (strArray != null && strArray.size != 0) {
                bf.unleadedPriceSource = strArray[0]
                if (!"OPIS".equals(bf.unleadedPriceSource, ignoreCase = true) && date - bf.unleadedDate > 7 * 24 * 60 * 60 * 1000) {
                    if (getDoubleFromStringArray(`object`, "regular_fuel_price") == 0.0) {
                        bf.unleadedPrice = 0.0
                    }
                }
            }

            // Same rule for mid-grade, using "mid_grade_fuel_price" as the raw key.
            strArray = JSONUtil.optStringArray(`object`, "final_mid_fuel_price_source")
            if (strArray != null && strArray.size != 0) {
                bf.midgradePriceSource = strArray[0]
                if (!"OPIS".equals(bf.midgradePriceSource, ignoreCase = true) && date - bf.midgradeDate > 7 * 24 * 60 * 60 * 1000) {
                    if (getDoubleFromStringArray(`object`, "mid_grade_fuel_price") == 0.0) {
                        bf.midgradePrice = 0.0
                    }
                }
            }

            // Same rule for premium, using "premium_fuel_price" as the raw key.
            strArray = JSONUtil.optStringArray(`object`, "final_premium_fuel_price_source")
            if (strArray != null && strArray.size != 0) {
                bf.premiumPriceSource = strArray[0]
                if (!"OPIS".equals(bf.premiumPriceSource, ignoreCase = true) && date - bf.premiumDate > 7 * 24 * 60 * 60 * 1000) {
                    if (getDoubleFromStringArray(`object`, "premium_fuel_price") == 0.0) {
                        bf.premiumPrice = 0.0
                    }
                }
            }

            // Same rule for diesel, using "diesel_fuel_price" as the raw key.
            strArray = JSONUtil.optStringArray(`object`, "final_diesel_fuel_price_source")
            if (strArray != null && strArray.size != 0) {
                bf.dieselPriceSource = strArray[0]
                if (!"OPIS".equals(bf.dieselPriceSource, ignoreCase = true) && date - bf.dieselDate > 7 * 24 * 60 * 60 * 1000) {
                    if (getDoubleFromStringArray(`object`, "diesel_fuel_price") == 0.0) {
                        bf.dieselPrice = 0.0
                    }
                }
            }

            // BusinessActions reads from the whole listing object, not from a nested key.
            bf.actions = BusinessActions.parse(`object`)
            // Only the first entry is kept. If the array is missing or empty, movedTo stays null.
            val movedToStr = JSONUtil.optStringArray(`object`, "moved_to")
            if (movedToStr != null && movedToStr.size != 0) {
                bf.movedTo = movedToStr[0]
            }
            if (arr != null) {
                bf.business_cta = BusinessCTA.parseArray(arr)
            }
            // Amenities come from the "uber_service" key.
            bf.amenities = JSONUtil.optStringArray(`object`, "uber_service")
            return bf
        }
    }
}
