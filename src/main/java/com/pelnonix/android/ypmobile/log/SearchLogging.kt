/*
 * Builds the tracking bundles for taps on the search screen, choosing fixed codes by the tapped
 * view's id. The two log…Click functions return a bundle, or null for an id they do not know, for
 * a caller to send. The logging… functions build and send both bundles themselves through
 * Log.admsClick and Log.ypcstClick, ADMS first. Every ADMS bundle carries the same code in each
 * prop6/eVar6 pair and a value in each prop8/eVar8 pair.
 */
package com.pelnonix.android.ypmobile.log

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import com.pelnonix.android.ypmobile.R

object SearchLogging {

    /**
     * Always returns a new non-null Bundle despite the nullable type; a null linkType is stored as
     * a null value.
     */
    fun getYPCSTBundle(linkType: String?) : Bundle?{
        var bundle : Bundle? = Bundle()
        bundle!!.putString("linkType",linkType)
        return bundle
    }

    /**
     * A null or empty value6 leaves out prop6 and eVar6; prop8 and eVar8 are always written, even
     * as null.
     */
    fun getADMSBundle(value6 :String?, value8: String?): Bundle{
        var bundle : Bundle? = Bundle()

        if (!TextUtils.isEmpty(value6)) {
            bundle!!.putString("prop6", value6)
            bundle!!.putString("eVar6", value6)
        }

        bundle!!.putString("prop8",value8)
        bundle!!.putString("eVar8",value8)

        return bundle
    }

    @JvmStatic
    fun logADMSClick(radioButtonItemSelectId : Int, bundle : Bundle?) : Bundle?{
        var adms : Bundle? = null
        // Bundle.getInt gives 0 for a missing "position", and a null bundle gives null, which
        // toString turns into the text "null"; position 3 becomes "3".
        var bundleLength = bundle?.getInt("position")
        // Ids not listed fall through with adms still null, so callers must handle a null result.
        when(radioButtonItemSelectId){
            R.id.autosuggest_current_location ->{
                adms= Bundle()
                adms.putString("prop6","1788")
                adms.putString("eVar6","1788")
                adms.putString("prop8","search_interface")
                adms.putString("eVar8","search_interface")
                adms.putString("prop59", bundleLength.toString())
            }
            R.id.autosuggest_entered_location ->{
                adms= Bundle()
                adms.putString("prop6","1787")
                adms.putString("eVar6","1787")
                adms.putString("prop8","search_interface")
                adms.putString("eVar8","search_interface")
                adms.putString("prop59", bundleLength.toString())
            }
            // Unlike the other autosuggest branches, no position goes into prop59 here.
            R.id.autosuggest_previous_term -> {
                adms= Bundle()
                adms.putString("prop6","1789")
                adms.putString("eVar6","1789")
                adms.putString("prop8","search_interface")
                adms.putString("eVar8","search_interface")

            }
            R.id.search_quicksearch_griditem ->{
                val type = bundle?.getString("type")
                adms= Bundle()
                // "addnew" gets its own code with no search term; any other type, null included,
                // takes the other code and copies "search" into prop1 only, with no eVar1.
                if ("addnew" == type){
                    adms.putString("prop6","1697")
                    adms.putString("eVar6","1697")
                }else{
                    adms.putString("prop6","466")
                    adms.putString("eVar6","466")
                    val search = bundle?.getString("search")
                    adms.putString("prop1",search)
                }
                adms.putString("prop8","search_interface")
                adms.putString("eVar8","search_interface")
            }
            R.id.autosuggest_common_term ->{
                adms= Bundle()
                // The term is read from "searchterm", not "search" as in the grid branch, and is
                // written to both prop1 and eVar1.
                val search = bundle?.getString("searchterm")
                adms.putString("prop1",search)
                adms.putString("eVar1",search)

                adms.putString("prop6","1789")
                adms.putString("eVar6","1789")
                adms.putString("prop8","search_interface")
                adms.putString("eVar8","search_interface")
                adms.putString("prop57","autosuggested_term")
                adms.putString("prop58","common_term")
                adms.putString("prop59", bundleLength.toString())
            }
            R.id.search_voice -> {
                adms= Bundle()
                adms.putString("prop6","1297")
                adms.putString("eVar6","1297")
                adms.putString("prop8","search_interface")
                adms.putString("eVar8","search_interface")
            }
        }
        return adms
    }

    @JvmStatic
    fun logYPCSTClick(radioButtonItemSelectId : Int, bundle: Bundle?): Bundle? {
        var ypcst : Bundle? = null
        // Only the voice button yields a YPCST bundle; every other id returns null.
        when(radioButtonItemSelectId){
            R.id.search_voice ->{
                ypcst= Bundle()
                ypcst.putString("linkType", "1297")
            }
        }
        return ypcst
    }

    fun loggingMicrophoneButtonClick(context: Context){
        // Log.admsClick also writes the orientation into this new bundle under "prop22" before
        // sending.
        Log.admsClick(context,getADMSBundle("1297","search_microphone"))
        Log.ypcstClick(context, getYPCSTBundle("1297"))
    }

    fun loggingDeleteSearchClick(context: Context){
        Log.admsClick(context,getADMSBundle("1476","search_delete"))
        Log.ypcstClick(context, getYPCSTBundle("1476"))
    }
}
