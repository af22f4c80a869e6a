/*
 * Maps the gas sort spinner's label to a saved sort setting. Only when that setting actually
 * changes does it mark the search as filtered, reload the results and log the click.
 */
package com.pelnonix.android.ypmobile.srp

import android.view.View
import android.widget.AdapterView

import androidx.appcompat.widget.AppCompatSpinner

import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.log.SRPLogging

class GasSortSelectedListener //handles gas sort order selection in the gas slim filter
(
        private val spinnerGasOrder: AppCompatSpinner,
        private val activity: SRPActivity) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        var selectedText = spinnerGasOrder.selectedItem as String

        // Labels are compared case-insensitively: "by Distance" stores "distance" and "by Price"
        // stores "price". Choosing the order that is already saved returns early without a reload.
        if (selectedText.equals("by Distance", ignoreCase = true)) {
            if (!Data.userSettings().gasSort().get().equals("distance", ignoreCase = true)) {
                Data.userSettings().gasSort().set("distance")
            } else {
                return
            }
        } else if (selectedText.equals("by Price", ignoreCase = true)) {
            if (!Data.userSettings().gasSort().get().equals("price", ignoreCase = true)) {
                Data.userSettings().gasSort().set("price")
            } else {
                return
            }
        } else {
            // Any other label is ignored, so nothing is saved, reloaded or logged.
            return
        }

        // This point is reached only after the sort setting was changed above.
        activity.mSrpViewModel!!.mSearchParameters.isFilteredSearch = true
        activity.clearDataAndDownloadNewItems()
        SRPLogging.generateConcatStringOfFiltersForLogging(activity.mSrpViewModel!!, false, false)
        SRPLogging.loggingSlimFilterClick(activity.applicationContext, "2598")
    }

    override fun onNothingSelected(parent: AdapterView<*>) {

    }


}
