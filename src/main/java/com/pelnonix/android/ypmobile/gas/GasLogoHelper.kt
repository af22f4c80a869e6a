/*
 * Picks a drawable logo for a gas station, either by matching words in the station's name against
 * a fixed table of lowercase brand keys or, for other entries, by looking up the session's
 * suggested ad category in that same table. One lazily created instance builds the table and a
 * position-indexed logo list once, in its constructor. After that, getResource and
 * getGasLogoResource only read them. Several keys are aliases for one drawable, so spellings such
 * as "circlek" and "circle k" give the same logo. When nothing matches, callers get the generic
 * station drawable, a small ad pin, or 0.
 */
package com.pelnonix.android.ypmobile.gas

import android.text.TextUtils
import androidx.annotation.DrawableRes
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.GasStation
import java.util.Locale

class GasLogoHelper private constructor() {
    /**
     * Keys are lowercase. getResource lowercases its input before every lookup, so a key written
     * with capitals would never be found.
     */
    private val gasStationLogoMap = HashMap<String, Int>()
    /**
     * Filled once by brandImageLoad from init. Positions 0 and 1 both hold the generic station
     * drawable, and brand logos start at position 2.
     */
    private var logoImages: ArrayList<Int>? = null

    init {
        gasStationLogoMap["7-eleven"] = R.drawable.ic_station_logo_7_eleven
        gasStationLogoMap["76"] = R.drawable.ic_station_logo_76
        gasStationLogoMap["alon"] = R.drawable.ic_station_logo_alon
        gasStationLogoMap["arco"] = R.drawable.ic_station_logo_arco
        gasStationLogoMap["bjs"] = R.drawable.ic_station_logo_bjs
        gasStationLogoMap["bp"] = R.drawable.ic_station_logo_bp
        gasStationLogoMap["cenex"] = R.drawable.ic_station_logo_cenex
        gasStationLogoMap["chevron"] = R.drawable.ic_station_logo_chevron

        // One drawable is bound to two keys so that both the joined and the spaced spelling
        // resolve to the same logo.
        val circlekIcon = R.drawable.ic_station_logo_circlek
        gasStationLogoMap["circlek"] = circlekIcon
        gasStationLogoMap["circle k"] = circlekIcon

        gasStationLogoMap["citgo"] = R.drawable.ic_station_logo_citgo
        gasStationLogoMap["clark"] = R.drawable.ic_station_logo_clark
        gasStationLogoMap["conoco"] = R.drawable.ic_station_logo_conoco
        gasStationLogoMap["costco"] = R.drawable.ic_station_logo_costco
        gasStationLogoMap["delta-fuel"] = R.drawable.ic_station_logo_delta_fuel
        gasStationLogoMap["exxon"] = R.drawable.ic_station_logo_exxon
        gasStationLogoMap["exxon-mobile"] = R.drawable.ic_station_logo_exxon_mobile

        val zezmartIcon = R.drawable.ic_station_logo_ez_mart
        gasStationLogoMap["ez-mart"] = zezmartIcon
        gasStationLogoMap["e-z mart"] = zezmartIcon

        gasStationLogoMap["family-fare"] = R.drawable.ic_station_logo_family_fare
        gasStationLogoMap["fas-fuel"] = R.drawable.ic_station_logo_fas_fuel
        gasStationLogoMap["grandm"] = R.drawable.ic_station_logo_gandm
        gasStationLogoMap["getgo"] = R.drawable.ic_station_logo_getgo
        gasStationLogoMap["gulf"] = R.drawable.ic_station_logo_gulf
        gasStationLogoMap["hyvee"] = R.drawable.ic_station_logo_hyvee
        gasStationLogoMap["irving"] = R.drawable.ic_station_logo_irving
        gasStationLogoMap["jet-pep"] = R.drawable.ic_station_logo_jet_pep
        gasStationLogoMap["kroger"] = R.drawable.ic_station_logo_kroger
        gasStationLogoMap["liberty"] = R.drawable.ic_station_logo_liberty
        gasStationLogoMap["lukoil"] = R.drawable.ic_station_logo_lukoil
        gasStationLogoMap["marathon"] = R.drawable.ic_station_logo_marathon
        gasStationLogoMap["mfa-oil"] = R.drawable.ic_station_logo_mfa_oil

        val mobilIcon = R.drawable.ic_station_logo_mobil
        gasStationLogoMap["mobil"] = mobilIcon
        gasStationLogoMap["mobile"] = mobilIcon

        gasStationLogoMap["ontherun"] = R.drawable.ic_station_logo_ontherun
        gasStationLogoMap["pacific-pride"] = R.drawable.ic_station_logo_pacific_pride
        gasStationLogoMap["phillips"] = R.drawable.ic_station_logo_phillips
        gasStationLogoMap["pure-oil"] = R.drawable.ic_station_logo_pure_oil
        gasStationLogoMap["safeway"] = R.drawable.ic_station_logo_safeway
        gasStationLogoMap["sam's club"] = R.drawable.ic_station_logo_sams_club
        gasStationLogoMap["shell"] = R.drawable.ic_station_logo_shell
        gasStationLogoMap["sinclair"] = R.drawable.ic_station_logo_sinclair
        gasStationLogoMap["sunoco"] = R.drawable.ic_station_logo_sunoco
        gasStationLogoMap["tesoro"] = R.drawable.ic_station_logo_tesoro
        gasStationLogoMap["texaco"] = R.drawable.ic_station_logo_texaco

        val tcaIcon = R.drawable.ic_station_logo_travel_centers_of_america
        gasStationLogoMap["travel-centers-of-america"] = tcaIcon
        gasStationLogoMap["travelcenters"] = tcaIcon

        gasStationLogoMap["valero"] = R.drawable.ic_station_logo_valero
        gasStationLogoMap["walmart"] = R.drawable.ic_station_logo_walmart
        // Must run in the constructor, because getGasLogoResource dereferences logoImages with !!
        // and would throw while it is still null.
        brandImageLoad()
    }

    /**
     * Returns the drawable stored at that position, e.g. position 2 gives the 7-eleven logo. A
     * position below 0 or above 46, the last index of the 47 entries, throws
     * IndexOutOfBoundsException.
     */
    @DrawableRes
    fun getGasLogoResource(position: Int): Int {
        return logoImages!![position]
    }

    /**
     * Starts from a fresh list each call. The order of these adds fixes what every position means,
     * so inserting or reordering an entry shifts each later index seen by callers of
     * getGasLogoResource. Each alias group appears only once here.
     */
    private fun brandImageLoad() {
        logoImages = ArrayList()
        logoImages!!.add(R.drawable.ic_generic_gas_station)
        logoImages!!.add(R.drawable.ic_generic_gas_station)
        logoImages!!.add(R.drawable.ic_station_logo_7_eleven)
        logoImages!!.add(R.drawable.ic_station_logo_76)
        logoImages!!.add(R.drawable.ic_station_logo_alon)
        logoImages!!.add(R.drawable.ic_station_logo_arco)
        logoImages!!.add(R.drawable.ic_station_logo_bjs)
        logoImages!!.add(R.drawable.ic_station_logo_bp)
        logoImages!!.add(R.drawable.ic_station_logo_cenex)
        logoImages!!.add(R.drawable.ic_station_logo_chevron)
        logoImages!!.add(R.drawable.ic_station_logo_circlek)
        logoImages!!.add(R.drawable.ic_station_logo_citgo)
        logoImages!!.add(R.drawable.ic_station_logo_clark)
        logoImages!!.add(R.drawable.ic_station_logo_conoco)
        logoImages!!.add(R.drawable.ic_station_logo_costco)
        logoImages!!.add(R.drawable.ic_station_logo_delta_fuel)
        logoImages!!.add(R.drawable.ic_station_logo_exxon)
        logoImages!!.add(R.drawable.ic_station_logo_exxon_mobile)
        logoImages!!.add(R.drawable.ic_station_logo_ez_mart)
        logoImages!!.add(R.drawable.ic_station_logo_family_fare)
        logoImages!!.add(R.drawable.ic_station_logo_fas_fuel)
        logoImages!!.add(R.drawable.ic_station_logo_gandm)
        logoImages!!.add(R.drawable.ic_station_logo_getgo)
        logoImages!!.add(R.drawable.ic_station_logo_gulf)
        logoImages!!.add(R.drawable.ic_station_logo_hyvee)
        logoImages!!.add(R.drawable.ic_station_logo_irving)
        logoImages!!.add(R.drawable.ic_station_logo_jet_pep)
        logoImages!!.add(R.drawable.ic_station_logo_kroger)
        logoImages!!.add(R.drawable.ic_station_logo_liberty)
        logoImages!!.add(R.drawable.ic_station_logo_lukoil)
        logoImages!!.add(R.drawable.ic_station_logo_marathon)
        logoImages!!.add(R.drawable.ic_station_logo_mfa_oil)
        logoImages!!.add(R.drawable.ic_station_logo_mobil)
        logoImages!!.add(R.drawable.ic_station_logo_ontherun)
        logoImages!!.add(R.drawable.ic_station_logo_pacific_pride)
        logoImages!!.add(R.drawable.ic_station_logo_phillips)
        logoImages!!.add(R.drawable.ic_station_logo_pure_oil)
        logoImages!!.add(R.drawable.ic_station_logo_safeway)
        logoImages!!.add(R.drawable.ic_station_logo_sams_club)
        logoImages!!.add(R.drawable.ic_station_logo_shell)
        logoImages!!.add(R.drawable.ic_station_logo_sinclair)
        logoImages!!.add(R.drawable.ic_station_logo_sunoco)
        logoImages!!.add(R.drawable.ic_station_logo_tesoro)
        logoImages!!.add(R.drawable.ic_station_logo_texaco)
        logoImages!!.add(R.drawable.ic_station_logo_travel_centers_of_america)
        logoImages!!.add(R.drawable.ic_station_logo_valero)
        logoImages!!.add(R.drawable.ic_station_logo_walmart)
    }

    /**
     * Returns a brand logo, the generic station drawable, the ad map pin or 0, depending on
     * whether the entry is a named gas station and whether its name or the ad category hits a
     * table key.
     */
    @DrawableRes
    fun getResource(station: GasStation): Int {
        @DrawableRes var gasStationLogoIcon: Int
        // TextUtils.isEmpty treats null and "" alike, so a gas station with no name also falls
        // through to the ad-category branch.
        if (!TextUtils.isEmpty(station.name) && station.isGasStation) {
            var displayName = station.name.lowercase(Locale.getDefault())
            // Brand names containing spaces or punctuation are mapped to a fixed lookup key
            if (station.name.equals("circle k", ignoreCase = true) || station.name.endsWith("circle k", ignoreCase = true)) {
                // Matches the whole name or a suffix, ignoring case. For example, "Shell Circle K"
                // ends with "circle k" and gets the Circle K logo rather than Shell, because this
                // check runs before the word scan.
                displayName = "circle k"
            } else if (station.name.equals("e-z mart", ignoreCase = true) || station.name.endsWith("e-z mart", ignoreCase = true)) {
                displayName = "e-z mart"
            } else if (station.name.equals("sam's club", ignoreCase = true) || station.name.endsWith("sam's club", ignoreCase = true)) {
                displayName = "sam's club"
            } else if (station.name.lowercase(Locale.getDefault())
                    .contains("g & m") || station.name.endsWith("g & m")
            ) {
                // The "g & m" test searches the lowercased name, so the text may appear anywhere
                // in the name; the stored key for it is "grandm".
                displayName = "grandm"
            } else {
                // Use the first word of the name that matches a known brand
                val displayNames =
                    station.name.split(" ").toTypedArray()
                // Words are tried left to right and the first known key wins: "Valero Shell Mart"
                // gives the valero logo.
                if (displayNames.size > 1) {
                    var foundMatch = false

                    for (name in displayNames) {
                        if (gasStationLogoMap.keys.contains(name.lowercase(Locale.getDefault()))) {
                            displayName = name.lowercase(Locale.getDefault())
                            foundMatch = true
                            break
                        }
                    }

                    // Returning early here keeps the shared lookup after the branches from running
                    // with a name that is not a key.
                    if (!foundMatch) {
                        return R.drawable.ic_generic_gas_station
                    }
                } else if (displayNames.size == 1 && gasStationLogoMap.containsKey(displayName)) {
                    // A one-word name like "Chevron" lowercases to the key "chevron". The same
                    // value is assigned again by the shared lookup after the branches.
                    gasStationLogoIcon = gasStationLogoMap[displayName]!!
                } else {
                    // A single word that is not a key gets the generic station drawable.
                    return R.drawable.ic_generic_gas_station
                }
            }
            // Every path that reaches this lookup has set displayName to an existing key, so the
            // !! cannot throw. That key is one of the four fixed keys, a matched word or a known
            // single word.
            gasStationLogoIcon = gasStationLogoMap[displayName]!!
        } else {
            // Entries that are not named gas stations take their icon from the search session's
            // suggested ad category instead of from a name.
            val gasResult = Data.srpSession().gasResult
            val adCategory = gasResult?.mSuggestedAdCategory
            if (!TextUtils.isEmpty(adCategory)) {
                // A category that lowercases to a key, such as "Shell", gets that brand's logo;
                // any other non-empty category gets the small ad map pin.
                gasStationLogoIcon = if (gasStationLogoMap[adCategory?.lowercase(Locale.getDefault())] == null) {
                    R.drawable.ic_ad_map_pin_sml
                } else {
                    gasStationLogoMap[adCategory?.lowercase(Locale.getDefault())]!!
                }
            } else {
                // 0 is never a valid resource id, so it stands for "no icon" when there is no ad
                // category.
                gasStationLogoIcon = 0
            }
        }
        return gasStationLogoIcon
    }

    companion object {
        /**
         * Holds the single instance after the first getInstance call.
         */
        private var instance: GasLogoHelper? = null

        /**
         * Creates the instance on first use and returns the same one afterwards, so the map and
         * list are built only once.
         */
        fun getInstance(): GasLogoHelper {
            if (instance == null) {
                instance = GasLogoHelper()
            }
            return instance!!
        }
    }
}
