/*
 * Reacts to a pick in the gas grade spinner. The chosen label is lower-cased with the default
 * locale and becomes the grade in the view model's search parameters and in the saved user
 * setting. The result list is then cleared and downloaded again, and the filter change is logged.
 */
package com.pelnonix.android.ypmobile.srp

import android.view.View
import android.widget.AdapterView

import androidx.appcompat.widget.AppCompatSpinner

import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.log.SRPLogging

import java.util.Locale

class GasGradeSelectedListener //handles gas grade selection in the gas slim filter
(
        private val spinnerGasGrade: AppCompatSpinner,
        private val activity: SRPActivity) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // The label is lower-cased before the comparison below, so picking the grade already
        // stored, which is set here in lower case, matches and starts no new download.
        var selectedText = spinnerGasGrade.selectedItem.toString().toLowerCase(Locale.getDefault())

        if (selectedText != activity.mSrpViewModel!!.mSearchParameters.getGasGrade()) {
            activity.mSrpViewModel!!.mSearchParameters.setGasGrade(selectedText)
            Data.userSettings().gasGrade().set(selectedText)
            activity.mSrpViewModel!!.mSearchParameters.isFilteredSearch = true
            activity.clearDataAndDownloadNewItems()
            SRPLogging.generateConcatStringOfFiltersForLogging(activity.mSrpViewModel!!, false, false)
            SRPLogging.loggingSlimFilterClick(activity.applicationContext, "2470")
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {

    }

}
