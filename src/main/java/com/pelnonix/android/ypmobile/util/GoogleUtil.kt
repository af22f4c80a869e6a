/*
 * Turns Android Address results and device location fixes into the app's Location objects. It
 * keeps only US addresses that have a city or a state. parseGoogleAddress handles one Address and
 * also derives a two-letter state code. parseGoogleAddresses handles a list, skipping null or
 * rejected entries instead of stopping. parseGoogleLocation reverse-geocodes a fix through
 * GoogleReverseGeoTask and puts the fix's own coordinates and accuracy on top. The parse methods
 * return an empty array rather than null.
 */
package com.pelnonix.android.ypmobile.util

import android.content.Context
import android.location.Address
import android.text.TextUtils
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.task.GoogleReverseGeoTask
import java.util.Locale
import java.util.regex.Pattern

object GoogleUtil {
    @JvmStatic
    fun parseGoogleAddress(place: Address?): Array<Location> {
        if (place == null) return arrayOf()
        val locations: MutableList<Location> = ArrayList()
        val address = place.getAddressLine(0) // usually street
        val locality = place.locality // usually city
        val adminArea = place.adminArea // we use this for state
        val country = place.countryName
        val postalcode = place.postalCode

        // only US addresses are accepted
        if (!country.equals("United States", ignoreCase = true)) return arrayOf()
        // A null countryName also fails the country check above, because equals on a null String?
        // returns false.
        if (locality == null && adminArea == null) return arrayOf()

        // otherwise we're probably an address
        val lat = place.latitude
        val lng = place.longitude
        val location = Location()
        location.street = address
        location.city = locality
        location.state = adminArea
        // Only this single-address path fills stateCode.
        location.stateCode = getUSStateCode(place)
        location.zip = postalcode
        location.latitude = lat
        location.longitude = lng
        // The street is shown alone only when there is no city. Otherwise the name is built from
        // city, state and zip, and the street is left out.
        location.fullName = if (locality == null && address != null)
            UIUtil.formatAddress(address, null, null, null) else
            UIUtil.formatAddress(null, locality, adminArea, postalcode)
        locations.add(location)
        return locations.toTypedArray()
    }

    @JvmStatic
    fun parseGoogleAddresses(places: List<Address?>?): Array<Location> {
        if (places == null) return arrayOf()
        val locations: MutableList<Location> = ArrayList()
        val size = places.size
        for (i in 0 until size) {
            val place = places[i]
            val address = place?.getAddressLine(0) // usually street
            val locality = place?.locality // usually city
            val adminArea = place?.adminArea // we use this for state
            val country = place?.countryName
            val postalcode = place?.postalCode

            // only US addresses are accepted
            if (place == null || !country.equals("United States", ignoreCase = true)) continue
            if (locality == null && adminArea == null) continue

            // otherwise we're probably an address
            val lat = place.latitude
            val lng = place.longitude
            val location = Location()
            location.street = address
            location.city = locality
            location.state = adminArea
            location.latitude = lat
            location.longitude = lng
            location.zip = postalcode
            // List results are tagged with source 2, while parseGoogleLocation uses 0.
            location.source = 2
            location.fullName = if (locality == null && address != null)
                UIUtil.formatAddress(address, null, null, null) else
                UIUtil.formatAddress(null, locality, adminArea, postalcode)

            locations.add(location)
        }
        return locations.toTypedArray()
    }

    /**
     * Extracts the two-letter state code from the address lines, looking only before "USA".
     */
    private fun getUSStateCode(place: Address): String? {
        var buildupString = ""
        // This joins every address line, each with a leading space, into one string.
        for (i in 0..place.maxAddressLineIndex) {
            if (place.getAddressLine(i) != null)
                buildupString += " " + place.getAddressLine(i)
            if (i == place.maxAddressLineIndex)
                break
        }
        // A match needs a space on both sides of two letters. For " 1 Main St Springfield, IL
        // 62701, USA", cut before "USA", both " ST " and " IL " match.
        val checkPattern = Pattern.compile(" [A-Z]{2} ")
        val checkString = buildupString.uppercase(Locale.getDefault())
        var endOfString = buildupString.uppercase(Locale.getDefault()).indexOf("USA")
        // Without "USA" in the text, no state code is returned.
        if (endOfString == -1) {
            return null
        }
        val latestString = checkString.substring(0, endOfString)
        val matcher = checkPattern.matcher(latestString)
        var lastFound: String? = null
        while (matcher.find()) {
            val matchString = matcher.group()
            var i = 0
            var y = matchString.length - 1
            var found = false
            // This trims characters at or below the space character from both ends of the match,
            // so " IL " becomes "IL".
            while (i <= y) {
                val matcherChar = if (!found) matchString[i] else matchString[y]
                val val32 = matcherChar <= ' '
                if (!found) {
                    if (!val32) {
                        found = true
                    } else {
                        i++
                    }
                } else if (val32) {
                    y--
                } else {
                    break
                }
            }
            // Each later match overwrites the earlier one, so the last one before "USA" wins
            // ("IL", not "ST").
            lastFound = matchString.subSequence(i, y + 1).toString()
        }
        return lastFound
    }

    @JvmStatic
    fun parseGoogleLocation(context: Context?, loca: android.location.Location?): Location? {
        val loc = GoogleReverseGeoTask(context)
        var finalLocation: Location? = null
        if (loca != null) {
            var location = Location()
            try {
                loc.setLatitude(loca.latitude)
                loc.setLongitude(loca.longitude)
                // If execute throws, location stays the empty Location made above, and the finally
                // block still fills it from the fix.
                location = loc.execute()
            } catch (ignored: Exception) {
                ignored.printStackTrace()
            } finally {
                // The fix's coordinates replace any that came from geocoding.
                location.accurate = true
                location.latitude = loca.latitude
                location.longitude = loca.longitude
                location.accuracy = loca.accuracy.toDouble()
                location.source = 0
                // When accuracy is worse than 50, the street is dropped from fullName and only
                // city, state and zip are kept.
                if (loca.accuracy > 50.0f) {
                    location.fullName = UIUtil.formatAddress(null, location.city, location.state, location.zip)
                }
                if (TextUtils.isEmpty(location.fullName)) {
                    location.fullName = "Current Location"
                }
                finalLocation = location
            }
        }
        // The result is null only when loca is null.
        return finalLocation
    }
}
