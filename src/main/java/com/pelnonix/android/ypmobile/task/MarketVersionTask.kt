/*
 * Runs a SyndicationTask on a fixed settings path and reads an int from the returned JSON, stored
 * under the key held in the companion's packageName, with 0 as the default. As a side effect,
 * parse also updates session flags: the COVID-19 message flag on every call, and the privacy
 * policy dialog flag only when that section is present. Because packageName is lateinit, parse
 * throws UninitializedPropertyAccessException until it has been set.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.util.DateManager
import java.util.Date
import org.json.JSONObject

class MarketVersionTask(context:Context): Task<Int>() {


    private val mTask = SyndicationTask(context).apply {
        packageName = context.packageName
        setPath("v2/consumer/admin3/settings/hot/all_purpose_flag")
    }

    override fun execute(): Int {
        return parse(mTask.execute())
    }

    companion object {
        private lateinit var packageName : String

        fun parse(json: JSONObject) : Int {
            val root = json.optJSONObject(packageName)
            // For example, {"<package>": {"integer_value": 42}} gives 42, and a missing object or
            // key gives 0.
            val latest = root?.optInt("integer_value", 0) ?: 0

            var kColumnEnableCovid19Message = false

            //read from ypm_enable_covid_19_msg
            val enableCovid19MsgRoot = json.optJSONObject("ypm_enable_covid_19_msg")
            if(enableCovid19MsgRoot != null) {
                kColumnEnableCovid19Message = enableCovid19MsgRoot.optBoolean("flag", false)
            }
            Data.appSession().isEnableCOVID19Message = kColumnEnableCovid19Message

            //Toggle ypm_enable_privacy_policy_dialog by its valid period
            val privacyPolicyDialogRoot = json.optJSONObject("ypm_enable_privacy_policy_dialog")

            // If the flag is true and today falls within valid_from..valid_to, the dialog is
            // enabled and parse returns early. If the flag is false or the date is outside the
            // range, the dialog is disabled and the user's seen flag is reset. When this object is
            // absent, neither setting changes.
            if(privacyPolicyDialogRoot != null){
                if(privacyPolicyDialogRoot.optBoolean("flag", false)){
                    val validFrom = privacyPolicyDialogRoot.optString("valid_from")
                    val validTo = privacyPolicyDialogRoot.optString("valid_to")

                    //compare the date to detect whether or not to show/hide privacy policy
                    val now: Date = DateManager.getCurrentDateOnly()
                    // A null parse result stops parse with a NullPointerException through !!.
                    val fromDate: Date = DateManager.getDateFromString(validFrom, "yyyy-MM-dd'T'")!!
                    val toDate: Date = DateManager.getDateFromString(validTo, "yyyy-MM-dd'T'")!!
                    val isBetweenDate: Boolean = DateManager.isDateBetweenTwoDates(now, fromDate, toDate)

                    if(isBetweenDate){
                        Data.appSession().isEnablePrivacyPolicyDialog = true
                        return latest
                    }
                }

                Data.appSession().isEnablePrivacyPolicyDialog = false
                Data.userSettings().isUserSeenPrivacyPolicyDialog().set(false)
            }

            return latest
        }
    }
}
