/*
 * Lets a user edit a business listing and send the changes as one JSON request. The activity reads
 * a Business from the intent, fills the form, and sets up the spinners, checkbox lists and
 * category autosuggest. Weekly hours and holiday hours are each kept in a pair of maps, one from
 * time range to days and one from day to time range. Each add rebuilds the row views from the
 * range-keyed map, and submitting reads those row views back rather than the maps. Submit checks
 * the required fields, then runTask id 1 builds the payload, runs EditBusinessTask and triggers id
 * 2 for the confirmation dialog, whose Ok button closes the screen.
 */
package com.pelnonix.android.ypmobile.bpp

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.AdapterView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.view.forEach
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.adapters.CategoriesAdapter
import com.pelnonix.android.ypmobile.adapters.CommonCheckboxAdapter
import com.pelnonix.android.ypmobile.adapters.CommonSpinnerAdapter
import com.pelnonix.android.ypmobile.data.AutosuggestCategories
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.CommonCheckboxModel
import com.pelnonix.android.ypmobile.data.CommonSpinnerModel
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.databinding.ActivityEditBusinessBinding
import com.pelnonix.android.ypmobile.listeners.FormErrorTextListener
import com.pelnonix.android.ypmobile.task.EditBusinessTask
import com.pelnonix.android.ypmobile.util.ToastUtil
import com.pelnonix.android.ypmobile.view.BppCategoryItemView
import com.pelnonix.android.ypmobile.view.BppDayHourItemView
import com.pelnonix.android.ypmobile.view.CircularDayButton
import java.io.IOException
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own click listener for every control registered in setupView, and onClick matches
 * the clicked view against binding fields. The form-error and gallery callbacks have empty bodies.
 */
class EditBusinessActivity : YPContainerActivity(), View.OnClickListener, FormErrorTextListener,
    PhotoGalleryCarouselFragment.OnGalleryFragmentListner {
    companion object

    /**
     * Assigned in onCreate before any view setup, and every other method reads widgets through it,
     * so none of them may run before onCreate.
     */
    private lateinit var binding: ActivityEditBusinessBinding

    /**
     * The listing being edited, read from the "business" extra. Other classes can read it, but
     * only this class assigns it. It is null when the extra is absent, and then the prefilled
     * fields stay blank.
     */
    var mBusiness: Business? = null
        private set

    /**
     * Adapter for the state spinner, built in setupStatesListAdapter.
     */
    private var mLocationAdapter: CommonSpinnerAdapter? = null
    /**
     * Each entry's string is a state's display name and its any holds the code, loaded from the
     * asset by getStatesList. Both state lookups return null while this is null.
     */
    private var usStatesList: ArrayList<CommonSpinnerModel>? = null
    private var categoriesAdapter: CategoriesAdapter? = null
    /**
     * Keyed by day label, and each value holds that day's single "start-end" key. It mirrors
     * dayHourTimeHashMap, and addDaysHoursInContainer keeps the two in step.
     */
    private val dayHourDaysHashMap = ConcurrentHashMap<String, ArrayList<String>>()
    /**
     * Keyed by "start-end" text such as "09:00 AM-05:00 PM", and each value lists the days sharing
     * that range. One row view is drawn per key. ConcurrentHashMap iterators allow entries to be
     * removed during iteration, and the add methods rely on that.
     */
    private val dayHourTimeHashMap = ConcurrentHashMap<String, ArrayList<String>>()
    /**
     * Holiday version of dayHourDaysHashMap: maps a holiday name, or "All holidays", to its single
     * time key.
     */
    private val holidayHourDaysHashMap = ConcurrentHashMap<String, ArrayList<String>>()
    /**
     * Holiday version of dayHourTimeHashMap. Its keys also include "Closed-Closed" and "Open 24
     * Hours-Open 24 Hours".
     */
    private val holidayHourTimeHashMap = ConcurrentHashMap<String, ArrayList<String>>()

    /**
     * Id 1 builds and submits the listing. Id 2 shows the confirmation dialog. Any exception is
     * printed, the loading dialog is hidden, and a short message is shown.
     */
    override fun runTask(taskId: Int, vararg params: Any?) {
        // Id 1 is started through execBG, so the catch posts its dialog and toast work to the UI
        // thread rather than touching views directly.
        try {
            when (taskId) {
                1 -> runTaskSubmitEditBusiness()
                2 -> runTaskShowSuccessMsgDialog()
                else -> {}
            }
        } catch (e: Exception) {
            e.printStackTrace()
            runOnUiThread {
                hideLoadingDialog()
                ToastUtil(this).showCustomMessage(
                    "Unable to submit your changes, please try again",
                    3500L
                )
            }
        }
    }

    /**
     * Requires mBusiness, which comes from the "business" intent extra. Without it the !! below
     * throws, and runTask reports the failure.
     */
    private fun runTaskSubmitEditBusiness() {
        // The loading dialog is shown before the payload is built so it covers the whole submit.
        // runTaskShowSuccessMsgDialog or the catch in runTask hides it again.
        showLoadingDialog()

        // The payload is built before the task exists, so a failure while reading the form stops
        // the submit before anything is sent.
        val putJSONObject = getBusinessListingJSON()

        val editBusinessTask = EditBusinessTask(
            this, mBusiness!!
        )

        // Without a signed-in user the task runs with no access token set.
        val user = Data.appSession().user

        if (user != null && user.isSignedInToYP) {
            editBusinessTask.setAccessToken(user.accessToken)
        }
        editBusinessTask.setPutJSONObject(putJSONObject)
        editBusinessTask.execute()

        // The confirmation is queued as soon as execute() returns. No result from the task is read
        // here.
        execUI(2)
    }

    /**
     * Hides the loading dialog and shows the thank-you dialog. Only the Ok button finishes the
     * activity. The dialog is cancelable, so dismissing it any other way leaves the form open.
     */
    private fun runTaskShowSuccessMsgDialog() {
        hideLoadingDialog()

        val alertDialogBuilder = AlertDialog.Builder(this)

        // set title
        alertDialogBuilder.setTitle("Thank you for your submission")

        // set dialog message
        alertDialogBuilder
            .setMessage("Our team will review your changes and update your profile when complete.")
            .setCancelable(true)
            .setPositiveButton("Ok") { dialog, _ ->
                dialog.cancel()
                finish()
            }

        // create alert dialog
        val alertDialog = alertDialogBuilder.create()

        // show it
        alertDialog.show()
    }

    /**
     * Assembles {"mdm": {"app", "username", "listing"}} from the current form. The listing carries
     * address, phones, emails, two flags, the closed reason, the website, all_hours and
     * category_codes.
     */
    private fun getBusinessListingJSON(): JSONObject {
        val jsonRoot = JSONObject()
        val jsonMdm = JSONObject()
        val jsonListing = JSONObject()

        jsonListing.put("street_address", binding.address.text.toString())
        jsonListing.put("city", binding.city.text.toString())
        // Converts the shown state name back to its code. If the name is not in usStatesList the
        // code is null, and org.json's put with a null value leaves the key out.
        jsonListing.put("state", getCodeOfState(binding.state.text.toString()))
        jsonListing.put("zip5", binding.zip.text.toString())

        val jsonPhonesArray = JSONArray()
        val jsonPhone = JSONObject()
        // Only parentheses and dashes are removed, so "(555) 123-4567" is sent as "555 1234567"
        // with the space kept.
        jsonPhone.put(
            "phone",
            binding.phone.text.toString().replace(")", "").replace("(", "")
                .replace("-", "")
        )
        jsonPhone.put("type", "primary")

        jsonPhonesArray.put(jsonPhone)

        // The second phone is sent only when typed, tagged "additional". The main phone is always
        // sent, tagged "primary".
        if (binding.extraPhone.text.toString().isNotEmpty()) {
            val jsonExtraPhone = JSONObject()
            jsonExtraPhone.put(
                "phone",
                binding.extraPhone.text.toString().replace(")", "").replace("(", "")
                    .replace("-", "")
            )
            jsonExtraPhone.put("type", "additional")
            jsonPhonesArray.put(jsonExtraPhone)
        }

        jsonListing.put("phones", jsonPhonesArray)

        val jsonEmailsArray = JSONArray()

        // A blank email field gives an empty emails array rather than a missing key.
        if (binding.email.text.toString().isNotEmpty()) {
            val jsonEmail = JSONObject()
            jsonEmail.put("email", binding.email.text.toString())
            jsonEmail.put("suppress", false)
            jsonEmail.put("source_code", "YPU")

            jsonEmailsArray.put(jsonEmail)
        }

        jsonListing.put("emails", jsonEmailsArray)

        // Checkbox states go out as 1 or 0. The closed-reason text is sent whether or not the
        // closed box is ticked.
        jsonListing.put(
            "business_closed_ind",
            if (binding.chkClosedPermanently.isChecked) 1 else 0
        )
        jsonListing.put("omit_address_ind", if (binding.chkHideAddress.isChecked) 1 else 0)
        jsonListing.put("business_closed_reason", "Closed by user from BPP edit a listing tool")

        // The website is always sent as a single url entry, even when blank.
        val jsonUrlsArray = JSONArray()
        val jsonUrl = JSONObject()
        jsonUrl.put("url", binding.website.text.toString())
        jsonUrlsArray.put(jsonUrl)

        jsonListing.put("urls", jsonUrlsArray)

        // A fresh object is passed in and filled with the default weekly hours plus one key per
        // holiday.
        jsonListing.put("all_hours", getHoursOfOperationJSON(JSONObject()))
        jsonListing.put("category_codes", getCategoriesJSON())

        jsonMdm.put("app", "ypu")
        jsonMdm.put("username", "ypu")
        jsonMdm.put("listing", jsonListing)

        jsonRoot.put("mdm", jsonMdm)

        return jsonRoot
    }

    /**
     * The first entry is the business's existing primary category: its first display category,
     * with headings[0] as the code when present and headingCode otherwise. Each capsule added on
     * this screen follows it. Capsules are marked primary only when the business has no
     * displayCategories list at all.
     */
    private fun getCategoriesJSON(): JSONArray? {
        val jsonCategoriesArray = JSONArray()

        if (mBusiness != null && mBusiness?.displayCategories?.get(0) != null) {
            val jsonCategory = JSONObject()
            jsonCategory.put(
                "name",
                mBusiness?.displayCategories?.get(0).toString()
            )
            jsonCategory.put(
                "category_code",
                if (mBusiness?.headings?.get(0) != null) mBusiness?.headings?.get(
                    0
                ) else (if (mBusiness != null) mBusiness?.headingCode else null).toString()
            )
            jsonCategory.put("is_primary", true)
            jsonCategory.put("suppress", false)
            jsonCategoriesArray.put(jsonCategory)
        }

        // Each capsule contributes its suggestion as the name and its servCode as the category
        // code.
        binding.categoriesContainer.forEach {
            val categoryView = it as BppCategoryItemView
            val jsonCategory = JSONObject()
            jsonCategory.put("name", categoryView.getData()?.suggestion)
            jsonCategory.put(
                "category_code", categoryView.getData()?.servCode
            )
            jsonCategory.put("is_primary", mBusiness?.displayCategories == null)
            jsonCategory.put("suppress", false)
            jsonCategoriesArray.put(jsonCategory)
        }

        return jsonCategoriesArray
    }

    /**
     * Reads the weekly hours back from the row views in dayHoursContainer, not from the maps, and
     * stores them under "default" as standard_hours. It then lets getHolidayHoursJSON add the
     * holiday keys to the same object.
     */
    private fun getHoursOfOperationJSON(jsonHoursOfOperation: JSONObject): JSONObject {

        val jsonCurrentHoursOfOperation = JSONObject()
        jsonCurrentHoursOfOperation.put("label", "default")

        val jsonHoursArray = JSONObject()

        // Each row holds a comma-separated day list and one time text, and every day in the list
        // gets the same single [open, close] pair. A row that throws while being cast or parsed is
        // logged and skipped, and the other rows are still sent.
        binding.dayHoursContainer.forEach {
            try {
                val dayView = it as BppDayHourItemView
                // The split does no trimming. formatDayName turns exact three-letter names such as
                // "Mon" into "monday" and returns any other text unchanged.
                val dayNames = dayView.dayText.split(",")
                // Turns the 12-hour picker text into 24-hour HHmm. For example, "09:00 AM-05:30
                // PM" splits on the dash into "09:00 AM" and "05:30 PM", which gives ["0900",
                // "1730"].
                val dateFormat: DateFormat = SimpleDateFormat("hh:mm a")
                val outputFormat: DateFormat = SimpleDateFormat("HHmm")
                dayNames.forEach { dayName ->
                    val jsonHoursValuesArray = JSONArray()
                    // Closed days are sent as ["0000", "0000"].
                    if (dayView.timeText.contains("Closed")) {
                        val timeArray = JSONArray()
                        timeArray.put("0000")
                        timeArray.put("0000")
                        jsonHoursValuesArray.put(timeArray)
                        // If a day appears in two rows, the later row's hours win, because put
                        // replaces an existing key.
                        jsonHoursArray.put(formatDayName(dayName), jsonHoursValuesArray)
                    } else {
                        val timeInAM = dateFormat.parse(dayView.timeText.split("-")[0])
                        val timeInPM = dateFormat.parse(dayView.timeText.split("-")[1])
                        val timeArray = JSONArray()
                        timeArray.put(outputFormat.format(timeInAM))
                        timeArray.put(outputFormat.format(timeInPM))
                        jsonHoursValuesArray.put(timeArray)
                        jsonHoursArray.put(formatDayName(dayName), jsonHoursValuesArray)
                    }
                }
            } catch (e: Exception) {
                Log.d("####", "" + e)
            }
        }

        jsonCurrentHoursOfOperation.put("standard_hours", jsonHoursArray)
        jsonHoursOfOperation.put("default", jsonCurrentHoursOfOperation)
        getHolidayHoursJSON(jsonHoursOfOperation)

        return jsonHoursOfOperation
    }


    /**
     * Adds one top-level key per holiday to the hours object, each holding the same hours for all
     * seven weekdays. Rows come from holidayHoursContainer. A row that throws is skipped silently,
     * and any keys it already added stay in place.
     */
    private fun getHolidayHoursJSON(jsonHoursOfOperation: JSONObject): JSONObject {
        binding.holidayHoursContainer.forEach {
            try {
                val dayView = it as BppDayHourItemView
                // A row for specific holidays expands its dayHourItem value, the list of holiday
                // names, into one key per name.
                if (!dayView.dayText.contains("All holidays")) {
                    val jsonHolidayHoursArray = JSONObject()
                    dayView.dayHourItem.value.forEach { day ->
                        val jsonHoliday = JSONObject()
                        jsonHoliday.put("label", day)
                        jsonHoliday.put("type", "primary")
                        val jsonHoursValuesArray = JSONArray()
                        // The checks run in order. Text with a dash is read as a time range and
                        // converted to HHmm. Otherwise "Closed" gives 0000-0000 and "Open 24
                        // Hours" gives 0000-2359. Text that matches none of these leaves the inner
                        // array empty.
                        if (dayView.timeText.contains("-")) {
                            val dateFormat: DateFormat = SimpleDateFormat("hh:mm a")
                            val outputFormat: DateFormat = SimpleDateFormat("HHmm")
                            val timeInAM = dateFormat.parse(dayView.timeText.split("-")[0])
                            val timeInPM = dateFormat.parse(dayView.timeText.split("-")[1])
                            val timeArray = JSONArray()
                            timeArray.put(outputFormat.format(timeInAM))
                            timeArray.put(outputFormat.format(timeInPM))
                            jsonHoursValuesArray.put(timeArray)
                        } else if (dayView.timeText.contains("Closed")) {
                            val timeArray = JSONArray()
                            timeArray.put("0000")
                            timeArray.put("0000")
                            jsonHoursValuesArray.put(timeArray)
                        } else if (dayView.timeText.contains("Open 24 Hours")) {
                            val timeArray = JSONArray()
                            timeArray.put("0000")
                            timeArray.put("2359")
                            jsonHoursValuesArray.put(timeArray)
                        }

                        // All seven weekday keys share the same array object, so every weekday of
                        // the holiday carries identical hours.
                        jsonHolidayHoursArray.put("monday", jsonHoursValuesArray)
                        jsonHolidayHoursArray.put("tuesday", jsonHoursValuesArray)
                        jsonHolidayHoursArray.put("wednesday", jsonHoursValuesArray)
                        jsonHolidayHoursArray.put("thursday", jsonHoursValuesArray)
                        jsonHolidayHoursArray.put("friday", jsonHoursValuesArray)
                        jsonHolidayHoursArray.put("saturday", jsonHoursValuesArray)
                        jsonHolidayHoursArray.put("sunday", jsonHoursValuesArray)

                        jsonHoliday.put("standard_hours", jsonHolidayHoursArray)
                        // The key is the lowercased name with spaces turned into underscores, so
                        // "Labor Day" becomes "labor_day". A later row for the same holiday
                        // replaces it.
                        jsonHoursOfOperation.put(
                            day.lowercase(Locale.ROOT).replace(" ", "_"), jsonHoliday
                        )
                    }
                } else {
                    // The "All holidays" row stands for every holiday in the checkbox list. Each
                    // listed holiday gets its own key carrying this row's hours.
                    val holidays = ((binding.holidayList.adapter) as CommonCheckboxAdapter).getList()
                    holidays?.forEach { holiday ->
                        val jsonHolidayHoursArray = JSONObject()
                        val jsonHoliday = JSONObject()
                        jsonHoliday.put("label", holiday!!.string)
                        jsonHoliday.put("type", "primary")
                        val jsonHoursValuesArray = JSONArray()
                        val timeArray = JSONArray()
                        // Uses the same checks, in the same order, as the branch for specific
                        // holidays.
                        if (dayView.timeText.contains("-")) {
                            val dateFormat: DateFormat = SimpleDateFormat("hh:mm a")
                            val outputFormat: DateFormat = SimpleDateFormat("HHmm")
                            val timeInAM = dateFormat.parse(dayView.timeText.split("-")[0])
                            val timeInPM = dateFormat.parse(dayView.timeText.split("-")[1])
                            timeArray.put(outputFormat.format(timeInAM))
                            timeArray.put(outputFormat.format(timeInPM))
                            jsonHoursValuesArray.put(timeArray)
                        } else if (dayView.timeText.contains("Closed")) {
                            timeArray.put("0000")
                            timeArray.put("0000")
                            jsonHoursValuesArray.put(timeArray)
                        } else if (dayView.timeText.contains("Open 24 Hours")) {
                            timeArray.put("0000")
                            timeArray.put("2359")
                            jsonHoursValuesArray.put(timeArray)
                        }

                        jsonHolidayHoursArray.put("monday", jsonHoursValuesArray)
                        jsonHolidayHoursArray.put("tuesday", jsonHoursValuesArray)
                        jsonHolidayHoursArray.put("wednesday", jsonHoursValuesArray)
                        jsonHolidayHoursArray.put("thursday", jsonHoursValuesArray)
                        jsonHolidayHoursArray.put("friday", jsonHoursValuesArray)
                        jsonHolidayHoursArray.put("saturday", jsonHoursValuesArray)
                        jsonHolidayHoursArray.put("sunday", jsonHoursValuesArray)

                        jsonHoliday.put("standard_hours", jsonHolidayHoursArray)
                        jsonHoursOfOperation.put(
                            holiday.string.lowercase(Locale.ROOT).replace(" ", "_"), jsonHoliday
                        )
                    }
                }
            } catch (e: Exception) {

            }
        }
        return jsonHoursOfOperation
    }

    /**
     * Gives the full lowercase weekday name used as a JSON key for "Sun" through "Sat". Any other
     * text is returned unchanged.
     */
    private fun formatDayName(day: String): String {
        return when (day) {
            "Sun" -> "sunday"
            "Mon" -> "monday"
            "Tue" -> "tuesday"
            "Wed" -> "wednesday"
            "Thu" -> "thursday"
            "Fri" -> "friday"
            "Sat" -> "saturday"
            else -> day
        }
    }

    /**
     * Applies the chosen start and end time to every activated day button and updates both day
     * maps. It then redraws one row per time range, deactivates the buttons and clears the time
     * fields. onClick calls this only after validateDayHours passes.
     */
    private fun addDaysHoursInContainer() {
        // If either side is Closed, both become Closed, so the key is always "Closed-Closed" and
        // never a mix such as "Closed-05:00 PM".
        if (binding.startTime.text.toString() == "Closed") {
            binding.endTime.setText("Closed")
        } else if (binding.endTime.text.toString() == "Closed") {
            binding.startTime.setText("Closed")
        }
        val dayViewGroup = binding.daysContainer
        // Traverse each child of Container
        for (x in 0 until dayViewGroup.childCount) {
            val dayNamesButton = dayViewGroup.getChildAt(x) as CircularDayButton
            if (dayNamesButton.isActivated) {
                // If day not already selected
                if (!dayHourDaysHashMap.containsKey(dayNamesButton.text.toString())) {
                    // If time not already selected
                    if (!dayHourTimeHashMap.containsKey(binding.startTime.text.toString() + "-" + binding.endTime.text.toString())) {
                        // A day seen for the first time under a range that is also new starts
                        // fresh lists. For example, Mon with 09:00 AM-05:00 PM gives {"09:00
                        // AM-05:00 PM": [Mon]} and {Mon: ["09:00 AM-05:00 PM"]}.
                        val initialDaysList =
                            arrayListOf(dayNamesButton.text.toString())
                        dayHourTimeHashMap[binding.startTime.text.toString() + "-" + binding.endTime.text.toString()] =
                            initialDaysList
                        val initialTimeList =
                            arrayListOf(binding.startTime.text.toString() + "-" + binding.endTime.text.toString())
                        dayHourDaysHashMap[dayNamesButton.text.toString()] = initialTimeList
                    } else {
                        // The range already exists, so the day joins its list. For example, adding
                        // Tue to the same range gives [Mon, Tue].
                        val daysList =
                            dayHourTimeHashMap[binding.startTime.text.toString() + "-" + binding.endTime.text.toString()]
                        daysList?.add(dayNamesButton.text.toString())
                        if (daysList != null) {
                            dayHourTimeHashMap[binding.startTime.text.toString() + "-" + binding.endTime.text.toString()] =
                                daysList
                        }
                        val timeList = ArrayList<String>()
                        timeList.add(binding.startTime.text.toString() + "-" + binding.endTime.text.toString())
                        dayHourDaysHashMap[dayNamesButton.text.toString()] = timeList
                    }
                } else {
                    // Remove day from time
                    for (entry in dayHourTimeHashMap.entries) {
                        // A day being reassigned is first taken out of every range. For example,
                        // {"09:00 AM-05:00 PM": [Mon, Tue]} with Mon set to Closed leaves [Tue]
                        // there and adds {"Closed-Closed": [Mon]}. A range left with no days loses
                        // its row on redraw.
                        entry.value.remove(dayNamesButton.text.toString())
                        // check if time array doesn't have any days then remove it
                        if (entry.value.size == 0) {
                            dayHourTimeHashMap.entries.remove(entry)
                        }
                    }
                    // If time not already selected
                    if (!dayHourTimeHashMap.containsKey(binding.startTime.text.toString() + "-" + binding.endTime.text.toString())) {
                        val daysList = arrayListOf(dayNamesButton.text.toString())
                        dayHourTimeHashMap[binding.startTime.text.toString() + "-" + binding.endTime.text.toString()] =
                            daysList

                        // The day's existing list is reused and cleared, so the day keeps exactly
                        // one range.
                        val timeList =
                            dayHourDaysHashMap[dayNamesButton.text.toString()]
                        timeList?.clear()
                        timeList?.add(binding.startTime.text.toString() + "-" + binding.endTime.text.toString())
                        if (timeList != null) {
                            dayHourDaysHashMap[dayNamesButton.text.toString()] = timeList
                        }
                    } else {
                        val daysList =
                            dayHourTimeHashMap[binding.startTime.text.toString() + "-" + binding.endTime.text.toString()] ?: ArrayList()
                        daysList.add(dayNamesButton.text.toString())
                        dayHourTimeHashMap[binding.startTime.text.toString() + "-" + binding.endTime.text.toString()] =
                            daysList
                        val timeList =
                            arrayListOf(binding.startTime.text.toString() + "-" + binding.endTime.text.toString())
                        dayHourDaysHashMap[dayNamesButton.text.toString()] = timeList
                    }
                }
            }
        }

        // The container is rebuilt from the time map on every add, so the rows always match the
        // map.
        binding.dayHoursContainer.removeAllViews()

        for (entry in dayHourTimeHashMap.entries) {
            // Orders the days inside each range before its row is built.
            sortDaysOrder(entry)

            val dayHourItemView = BppDayHourItemView(this)
            dayHourItemView.setDayHoursSelectedList((entry), dayHourTimeHashMap)
            // A row is added only when isContainsDay says the key is not already in the container.
            if (!dayHourItemView.isContainsDay(entry.key, binding.dayHoursContainer)) {
                binding.dayHoursContainer.addView(dayHourItemView)
                binding.dayHoursContainer.visibility = View.VISIBLE
            }
        }
        // performClick on each activated button switches it off, and the time fields are then
        // cleared for the next entry.
        deSelectDaysButtons()
        binding.startTime.setText("")
        binding.endTime.setText("")
    }

    /**
     * Adds a removable capsule for the picked suggestion. The container holds at most four
     * children, and a fifth pick only shows a message.
     */
    private fun addCategoryCapsule(selectedCategory: AutosuggestCategories) {
        if (binding.categoriesContainer.childCount < 4) {
            val bppCategoryItemView = BppCategoryItemView(this)
            bppCategoryItemView.setData(selectedCategory)
            binding.categoriesContainer.addView(bppCategoryItemView)
            binding.categoriesContainer.visibility = View.VISIBLE
        } else {
            ToastUtil(this).showCustomMessage(
                "You can add up to four categories at most!", 3500L
            )
        }
    }

    /**
     * Holiday version of addDaysHoursInContainer, with three cases: closed on all holidays, every
     * listed holiday checked, or only some checked. Each run clears the row container and redraws
     * one row per time key. It also resets the holiday checkboxes, the list selection and the time
     * fields.
     */
    private fun addHolidaysHoursInContainer() {
        binding.holidayHoursContainer.removeAllViews()
        // Closed on all holidays throws away every earlier holiday range and keeps the single
        // entry "Closed-Closed" mapped to ["All holidays"].
        if (binding.chkClosedOnAllHolidays.isChecked) {
            holidayHourTimeHashMap.clear()
            if (!holidayHourTimeHashMap.containsKey("Closed-Closed")) {
                val initialDaysList =
                    arrayListOf("All holidays")
                holidayHourTimeHashMap["Closed-Closed"] = initialDaysList
                val initialTimeList =
                    arrayListOf("Closed-Closed")
                holidayHourDaysHashMap["All holidays"] = initialTimeList
            }
        } else {
            // When the checked count equals the list size, the selection is stored as one "All
            // holidays" entry instead of one entry per name.
            if (((binding.holidayList.adapter) as CommonCheckboxAdapter).getCheckedItems()?.size == ((binding.holidayList.adapter) as CommonCheckboxAdapter).getList()?.size) {
                if (binding.chkClosedOnHolidays.isChecked) {
                    if (!holidayHourTimeHashMap.containsKey("Closed-Closed")) {
                        // For All holidays, Closed and Open 24 Hours replace each other, so the
                        // opposite key is removed first.
                        holidayHourTimeHashMap.remove("Open 24 Hours-Open 24 Hours")
                        val initialDaysList =
                            arrayListOf("All holidays")
                        holidayHourTimeHashMap["Closed-Closed"] = initialDaysList
                        val initialTimeList =
                            arrayListOf("Closed-Closed")
                        holidayHourDaysHashMap["All holidays"] = initialTimeList
                    }
                } else if (binding.chk24OpenOnHolidays.isChecked) {
                    if (!holidayHourTimeHashMap.containsKey("Open 24 Hours-Open 24 Hours")) {
                        holidayHourTimeHashMap.remove("Closed-Closed")
                        val initialDaysList =
                            arrayListOf("All holidays")
                        holidayHourTimeHashMap["Open 24 Hours-Open 24 Hours"] =
                            initialDaysList
                        val initialTimeList =
                            arrayListOf("Open 24 Hours-Open 24 Hours")
                        holidayHourDaysHashMap["All holidays"] = initialTimeList
                    }
                } else {
                    // If time not already selected
                    if (!holidayHourTimeHashMap.containsKey(binding.holidayStartTime.text.toString() + "-" + binding.holidayEndTime.text.toString())) {
                        // With picked times the key is "start-end". Nothing is added when that
                        // range already exists.
                        val initialDaysList =
                            arrayListOf("All holidays")
                        holidayHourTimeHashMap[binding.holidayStartTime.text.toString() + "-" + binding.holidayEndTime.text.toString()] =
                            initialDaysList
                        val timeList = ArrayList<String>()
                        timeList.add(binding.holidayStartTime.text.toString() + "-" + binding.holidayEndTime.text.toString())
                        holidayHourDaysHashMap["All holidays"] = timeList
                    }
                }
            } else {
                ((binding.holidayList.adapter) as CommonCheckboxAdapter).getCheckedItems()?.forEach { day ->
                    var timeListForCheckedItem =
                        binding.holidayStartTime.text.toString() + "-" + binding.holidayEndTime.text.toString()
                    // Closed or Open 24 Hours override the picked times and give keys such as
                    // "Closed-Closed". Otherwise the key comes from the two time fields.
                    var startTime = binding.holidayStartTime.text.toString()
                    var endTime = binding.holidayEndTime.text.toString()
                    if (binding.chkClosedOnHolidays.isChecked) {
                        startTime = "Closed"
                        endTime = "Closed"
                        timeListForCheckedItem = startTime + "-" + endTime
                    } else if (binding.chk24OpenOnHolidays.isChecked) {
                        startTime = "Open 24 Hours"
                        endTime = "Open 24 Hours"
                        timeListForCheckedItem = startTime + "-" + endTime
                    }
                    // If day is not selected
                    if (!holidayHourDaysHashMap.containsKey(day.string)) {
                        // If time not already selected
                        if (!holidayHourTimeHashMap.containsKey("$startTime-$endTime")) {
                            // Assigning this holiday for the first time, to a range that does not
                            // exist yet, creates both map entries.
                            val initialDaysList =
                                arrayListOf(day.string)
                            holidayHourTimeHashMap[timeListForCheckedItem] = initialDaysList

                            val initialTimeList =
                                arrayListOf("$startTime-$endTime")
                            holidayHourDaysHashMap[day.string] = initialTimeList
                        } else { // If time already selected
                            // The range exists, so the holiday's name joins its list.
                            val daysList =
                                holidayHourTimeHashMap[timeListForCheckedItem]
                            daysList?.add(day.string.toString())
                            if (daysList != null) {
                                holidayHourTimeHashMap[timeListForCheckedItem] = daysList
                            }

                            val timeList = ArrayList<String>()
                            timeList.add(startTime + "-" + endTime)
                            holidayHourDaysHashMap[day.string] = timeList
                        }
                    } else {
                        // Remove day from time
                        for (entry in holidayHourTimeHashMap.entries) {
                            // A holiday already assigned elsewhere is removed from every range,
                            // and empty ranges are dropped. It is then placed under the new range,
                            // just as weekly days are.
                            entry.value.remove(day.string)
                            // check if time array doesn't have any days then remove it
                            if (entry.value.size == 0) {
                                holidayHourTimeHashMap.entries.remove(entry)
                            }
                        }
                        // If time not already selected
                        if (!holidayHourTimeHashMap.containsKey(startTime + "-" + endTime)) {
                            val daysList = arrayListOf(day.string)
                            holidayHourTimeHashMap[startTime + "-" + endTime] = daysList

                            val timeList =
                                holidayHourDaysHashMap[day.string]
                            timeList?.clear()
                            timeList?.add(startTime + "-" + endTime)
                            if (timeList != null) {
                                holidayHourDaysHashMap[day.string] = timeList
                            }
                        } else {
                            val daysList =
                                holidayHourTimeHashMap[startTime + "-" + endTime] ?: ArrayList()
                            daysList.add(day.string)
                            holidayHourTimeHashMap[startTime + "-" + endTime] = daysList
                            val timeList =
                                arrayListOf(startTime + "-" + endTime)
                            holidayHourDaysHashMap[day.string] = timeList
                        }
                    }
                    // Splits an earlier "All holidays" entry: the marker is replaced by the names
                    // the adapter reports as unchecked, and each is mapped back to that range. For
                    // example, if All holidays was Closed and Labor Day is now set to Open 24
                    // Hours, Labor Day sits under the 24-hour key and the unchecked names sit
                    // under "Closed-Closed".
                    holidayHourTimeHashMap.forEach {
                        if (it.value.contains("All holidays")) {
                            it.value.remove("All holidays")
                            val daysList =
                                ((binding.holidayList.adapter) as CommonCheckboxAdapter).getUnCheckedItems()
                            val daysListArray = ArrayList<String>()
                            daysList?.forEach { s ->
                                daysListArray.add(s.string)
                                holidayHourTimeHashMap[it.key] = daysListArray

                                val timeList = arrayListOf(it.key)
                                holidayHourDaysHashMap[s.string] = timeList
                            }
                        }
                    }
                }
            }
        }
        // Redraws one row per time key, and isContainsDay keeps any key from being drawn twice.
        holidayHourTimeHashMap.forEach {
            val holidayDayHourItemView = BppDayHourItemView(this)
            holidayDayHourItemView.setDayHoursSelectedList((it), holidayHourTimeHashMap)

            if (!holidayDayHourItemView.isContainsDay(it.key, binding.holidayHoursContainer)) {
                binding.holidayHoursContainer.addView(holidayDayHourItemView)
                binding.holidayHoursContainer.visibility = View.VISIBLE
            }
        }
        // Resets the inputs so the next add starts from a blank selection.
        binding.chkClosedOnHolidays.isChecked = false
        binding.chk24OpenOnHolidays.isChecked = false
        (binding.holidayList.adapter as CommonCheckboxAdapter).uncheckAll()
        binding.holidayStartTime.setText("")
        binding.holidayEndTime.setText("")
    }

    /**
     * Looks only at the first activated day button. It returns true when both times are set;
     * otherwise it clears the buttons and times and asks for a time. With no day activated, it
     * asks for days and returns false.
     */
    private fun validateDayHours(): Boolean {
        for (x in 0 until binding.daysContainer.childCount) {
            val dayNamesButton = binding.daysContainer.getChildAt(x)
            if (dayNamesButton.isActivated) {
                if (binding.startTime.text.toString().isEmpty() || binding.endTime.text.toString()
                        .isEmpty()
                ) {
                    deSelectDaysButtons()
                    binding.startTime.setText("")
                    binding.endTime.setText("")
                    ToastUtil(this).showCustomMessage("Please select time", 3500L)
                    return false
                } else {
                    return true
                }
            }
        }
        binding.startTime.setText("")
        binding.endTime.setText("")
        ToastUtil(this).showCustomMessage("Please add days with hours", 3500L)
        return false
    }

    /**
     * Passes when closed on all holidays is ticked, when both holiday times are set, or when
     * either the closed or the 24-hour box is ticked.
     */
    private fun validateHolidayHours(): Boolean {
        if (binding.chkClosedOnAllHolidays.isChecked) {
            return true
        } else if (binding.holidayStartTime.text.toString()
                .isNotEmpty() && binding.holidayEndTime.text.toString().isNotEmpty()
        ) {
            return true
        } else if (binding.chkClosedOnHolidays.isChecked || binding.chk24OpenOnHolidays.isChecked) {
            return true
        }

        ToastUtil(this).showCustomMessage(
            "Please either specify time or mark as closed or open",
            3500L
        )
        return false
    }

    /**
     * Switches buttons off by clicking them, so any click handling on each button runs just as it
     * would for a tap.
     */
    private fun deSelectDaysButtons() {
        val viewGroup = binding.daysContainer
        // Traverse each view of Container
        for (x in 0 until viewGroup.childCount) {
            val dayNamesButton = viewGroup.getChildAt(x)
            if (dayNamesButton.isActivated) {
                dayNamesButton.performClick()
            }
        }
    }

    /**
     * Checks the fields in order and stops at the first failure with a matching message. The zip
     * needs at least 5 characters and the phone at least 14, the length of "(555) 123-4567".
     */
    private fun validateMandatoryFields(): Boolean {
        if (binding.address.text.toString().isEmpty()) {
            ToastUtil(this).showCustomMessage(
                "Please enter an address",
                3500L
            )
            return false
        } else if (binding.city.text.toString().isEmpty()) {
            ToastUtil(this).showCustomMessage(
                "Please enter a city",
                3500L
            )
            return false
        } else if (binding.state.text.toString().isEmpty()) {
            ToastUtil(this).showCustomMessage(
                "Please enter a state",
                3500L
            )
            return false
        } else if (binding.zip.text.toString().isEmpty() || binding.zip.text!!.length < 5) {
            ToastUtil(this).showCustomMessage(
                "Please enter correct ZIP code",
                3500L
            )
            return false
        } else if (binding.phone.text.toString().isEmpty() || binding.phone.text.length < 14) {
            ToastUtil(this).showCustomMessage(
                "Please enter correct phone number",
                3500L
            )
            return false
        }
        return true
    }

    /**
     * Maps a display name to its code by searching usStatesList in order. Returns null when the
     * list is not loaded or no name matches.
     */
    private fun getCodeOfState(state: String): String? {
        usStatesList?.let {
            for (stateModel in it) {
                if (stateModel.string != null && stateModel.string == state) {
                    return stateModel.any?.toString()
                }
            }
            return null
        } ?: return null
    }

    /**
     * The reverse of getCodeOfState: maps a code to its display name, or null when nothing matches
     * or the list is not loaded.
     */
    private fun getDisplayNameOfState(state: String?): String? {
        usStatesList?.let {
            for (stateModel in it) {
                val code = stateModel.any?.toString()
                if (code != null && code == state) {
                    return stateModel.string
                }
            }
            return null
        } ?: return null
    }

    /**
     * Builds the picker entries: an optional blank first, then the optional fixed text, then 48
     * half-hour slots from 12:00 AM to 11:30 PM. getTimeList(true, "Closed") therefore has 50
     * entries, with "Closed" at index 1. Slot entries carry their Date in any, and the two extra
     * entries carry null.
     */
    private fun getTimeList(isZeroValue: Boolean, strValue: String?): ArrayList<CommonSpinnerModel> {
        val timeList = ArrayList<CommonSpinnerModel>()
        if (isZeroValue) {
            timeList.add(CommonSpinnerModel("", null))
        }
        if (strValue != null) {
            timeList.add(CommonSpinnerModel(strValue, null))
        }
        val availableMins = arrayOf("00", "30")
        val calendar = Calendar.getInstance()
        // Uses the same 12-hour pattern that the hours JSON methods parse with, so picked text
        // parses back. For example, hour 13, minute 30 formats as "01:30 PM".
        val dateFormat = SimpleDateFormat("hh:mm aa")
        (0..23).forEach {
            (0..1).forEach { minuteIndex ->
                calendar[Calendar.HOUR_OF_DAY] = it
                calendar[Calendar.MINUTE] = availableMins[minuteIndex].toInt()
                timeList.add(CommonSpinnerModel(dateFormat.format(calendar.time), calendar.time))
            }
        }
        return timeList
    }

    /**
     * Rebuilds usStatesList from the asset on every call: each JSON key becomes a code, and its
     * value becomes the display name. A read failure leaves the list empty, and a value whose read
     * throws JSONException is skipped.
     */
    private fun getStatesList(): ArrayList<CommonSpinnerModel>? {
        usStatesList = ArrayList<CommonSpinnerModel>()
        try {
            assets.open("us_states_list.json").bufferedReader().use {
                val jsonString = it.readText()
                val msg = JSONObject(jsonString)
                for (id in msg.keys()) {
                    try {
                        val model = CommonSpinnerModel(msg.get(id).toString(), id)
                        usStatesList?.add(model)
                    } catch (e: JSONException) {
                    }
                }
            }
        } catch (e: IOException) {
        }
        return usStatesList
    }

    /**
     * Copies the business into the form, showing the state code as its display name, so
     * usStatesList must be loaded first. Only the first additional email and the first display
     * category are shown.
     */
    private fun setupBusinessDetails() {
        binding.titleBusiness.text = mBusiness?.name
        binding.address.setText(mBusiness?.address)
        binding.city.setText(mBusiness?.city)
        binding.state.setText(getDisplayNameOfState(mBusiness?.state))
        binding.zip.setText(mBusiness?.zip)
        binding.phone.setText(mBusiness?.phone)
        binding.extraPhone.setText(mBusiness?.extraPhone)
        binding.website.setText(mBusiness?.description?.website)
        if (mBusiness?.additionalEmails?.get(0) != null) {
            binding.email.setText(mBusiness?.additionalEmails?.get(0).toString())
        }
        binding.textViewPrimaryCategory.text =
            if (mBusiness?.displayCategories?.get(0) != null) mBusiness?.displayCategories?.get(0)
                .toString() else ""
    }

    /**
     * Picking a state writes its display name into the state field and its code into that field's
     * tag, and hides the keyboard. The listener fires even when the same item is picked again.
     */
    private fun setupStatesListAdapter() {
        mLocationAdapter = CommonSpinnerAdapter(this, getStatesList() as ArrayList<CommonSpinnerModel?>?)
        binding.spnState.setOnItemSelectedEvenIfUnchangedListener(
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    val item = parent!!.getItemAtPosition(position)
                    val value: String =
                        (item as? CommonSpinnerModel)?.string
                            ?: (item as String)

                    AppUtil.hideVirtualKeyboard(this@EditBusinessActivity, binding.state)
                    binding.state.setText(value)
                    binding.state.tag = (item as CommonSpinnerModel).any.toString()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            })

        binding.spnState.adapter = mLocationAdapter
    }

    /**
     * The start-time picker offers a blank, "Closed" and the half-hour slots. The selected
     * position indexes timeList directly, so the adapter must keep the list's order. Choosing
     * Closed forces the end time to Closed too.
     */
    private fun setupStartTimePickerList() {
        val timeList = getTimeList(true, "Closed")
        binding.spnStartTime.adapter =
            CommonSpinnerAdapter(this, timeList as ArrayList<CommonSpinnerModel?>?)
        binding.spnStartTime.setOnItemSelectedEvenIfUnchangedListener(
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    binding.startTime.setText(timeList[position].string)
                    if (binding.startTime.text.toString() == "Closed") {
                        binding.endTime.setText("Closed")
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            })
    }

    /**
     * Mirrors the start picker: choosing Closed here forces the start time to Closed.
     */
    private fun setupEndTimePickerList() {
        val timeList = getTimeList(true, "Closed")
        binding.spnEndTime.adapter =
            CommonSpinnerAdapter(this, timeList as ArrayList<CommonSpinnerModel?>?)
        binding.spnEndTime.setOnItemSelectedEvenIfUnchangedListener(
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    binding.endTime.setText(timeList[position].string)
                    if (binding.endTime.text.toString() == "Closed") {
                        binding.startTime.setText("Closed")
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            })
    }

    /**
     * Fills the holiday checkbox list with fourteen fixed holidays, all unchecked.
     */
    private fun setupHolidaysList() {
        val holidaysList = ArrayList<CommonCheckboxModel>()
        holidaysList.add(CommonCheckboxModel("Christmas Day", false, null))
        holidaysList.add(CommonCheckboxModel("Christmas Day Observed", false, null))
        holidaysList.add(CommonCheckboxModel("Columbus Day", false, null))
        holidaysList.add(CommonCheckboxModel("Independence Day", false, null))
        holidaysList.add(CommonCheckboxModel("Independence Day Observed", false, null))
        holidaysList.add(CommonCheckboxModel("Labor Day", false, null))
        holidaysList.add(CommonCheckboxModel("Martin Luther King Day", false, null))
        holidaysList.add(CommonCheckboxModel("Memorial Day", false, null))
        holidaysList.add(CommonCheckboxModel("New Year's Day", false, null))
        holidaysList.add(CommonCheckboxModel("New Year's Day Observed", false, null))
        holidaysList.add(CommonCheckboxModel("Presidents' Day (Washington's Birthday)", false, null))
        holidaysList.add(CommonCheckboxModel("Thanksgiving Day", false, null))
        holidaysList.add(CommonCheckboxModel("Veteran's Day", false, null))
        holidaysList.add(CommonCheckboxModel("Veteran's Day Observed", false, null))
        binding.holidayList.adapter = CommonCheckboxAdapter(this, holidaysList as ArrayList<CommonCheckboxModel?>?)
        ViewUtil.setListViewHeightBasedOnChildren(binding.holidayList)
    }

    /**
     * The holiday pickers offer a blank plus the 48 slots, with no Closed entry. Closed and
     * 24-hour are chosen with checkboxes instead.
     */
    private fun setupHolidayStartTimePickerList() {
        val timeList = getTimeList(true, null)
        binding.spnHolidayStartTime.adapter =
            CommonSpinnerAdapter(this, timeList as ArrayList<CommonSpinnerModel?>?)
        binding.spnHolidayStartTime.setOnItemSelectedEvenIfUnchangedListener(
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    binding.holidayStartTime.setText(timeList[position].string)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            })
    }

    private fun setupHolidayEndTimePickerList() {
        val timeList = getTimeList(true, null)
        binding.spnHolidayEndTime.adapter =
            CommonSpinnerAdapter(this, timeList as ArrayList<CommonSpinnerModel?>?)
        binding.spnHolidayEndTime.setOnItemSelectedEvenIfUnchangedListener(
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    binding.holidayEndTime.setText(timeList[position].string)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            })
    }

    /**
     * Picking a suggestion clears the typed text and adds the pick as a capsule through
     * addCategoryCapsule.
     */
    private fun setupCategoriesListAdapter() {
        categoriesAdapter = CategoriesAdapter(this)
        binding.categoriesList.setOnItemClickListener { _, _, position, _ ->
            binding.categoriesList.setText("")
            val selectedCategory = categoriesAdapter!!.getItem(position)
            addCategoryCapsule(selectedCategory as AutosuggestCategories)
        }
        binding.categoriesList.setAdapter(categoriesAdapter)
    }

    /**
     * Inflates the custom toolbar view, passes it and its cancel button to the base class helpers
     * with the edit-listing title, and adds it to the action bar toolbar when there is one.
     */
    private fun setUpToolbar() {
        val actionBarToolbar = actionBarToolbar

        val toolbarItem =
            layoutInflater.inflate(R.layout.toolbar_actionbar, null)
        enableToolbarSearchBackButton(toolbarItem)

        val navCancel = toolbarItem.findViewById<View>(R.id.nav_cancel)
        resizeNavigationButton(navCancel)

        reformToolbarTitle(getString(R.string.edit_listing), toolbarItem, true)

        actionBarToolbar?.addView(toolbarItem)
    }

    /**
     * Marks the required titles and wires the listeners. It then builds the pickers and lists
     * before filling the form, and setupBusinessDetails runs last because it needs usStatesList.
     */
    private fun setupView() {
        // Colors the final character of each required-field title with close_red_color.
        ViewUtil.colorize(
            binding.titleAddress,
            R.color.close_red_color,
            binding.titleAddress.text.toString().length - 1,
            binding.titleAddress.text.toString().length
        )
        ViewUtil.colorize(
            binding.titleCity,
            R.color.close_red_color,
            binding.titleCity.text.toString().length - 1,
            binding.titleCity.text.toString().length
        )
        ViewUtil.colorize(
            binding.titleState,
            R.color.close_red_color,
            binding.titleState.text.toString().length - 1,
            binding.titleState.text.toString().length
        )
        ViewUtil.colorize(
            binding.titleZip,
            R.color.close_red_color,
            binding.titleZip.text.toString().length - 1,
            binding.titleZip.text.toString().length
        )
        ViewUtil.colorize(
            binding.titlePhone,
            R.color.close_red_color,
            binding.titlePhone.text.toString().length - 1,
            binding.titlePhone.text.toString().length
        )

        // Ticking the 24-hour or closed box clears and disables the holiday times. The times are
        // enabled again only when neither box is ticked.
        binding.chk24OpenOnHolidays.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                binding.holidayStartTime.setText("")
                binding.holidayStartTime.isEnabled = false
                binding.holidayEndTime.setText("")
                binding.holidayEndTime.isEnabled = false
            } else if (!binding.chkClosedOnHolidays.isChecked) {
                binding.holidayStartTime.isEnabled = true
                binding.holidayEndTime.isEnabled = true
            }
        }

        binding.chkClosedOnHolidays.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                binding.holidayStartTime.setText("")
                binding.holidayStartTime.isEnabled = false
                binding.holidayEndTime.setText("")
                binding.holidayEndTime.isEnabled = false
            } else if (!binding.chk24OpenOnHolidays.isChecked) {
                binding.holidayStartTime.isEnabled = true
                binding.holidayEndTime.isEnabled = true
            }
        }

        // Ticking closed on all holidays locks every other holiday control. Unticking it unlocks
        // them, empties the holiday time map and rebuilds the rows from that emptied map.
        binding.chkClosedOnAllHolidays.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                binding.holidayStartTime.setText("")
                binding.holidayStartTime.isEnabled = false
                binding.holidayEndTime.setText("")
                binding.holidayEndTime.isEnabled = false
                binding.chkClosedOnHolidays.isChecked = false
                binding.chk24OpenOnHolidays.isChecked = false
                binding.chkClosedOnHolidays.isEnabled = false
                binding.chk24OpenOnHolidays.isEnabled = false
                binding.selectAll.isEnabled = false
                binding.selectNone.isEnabled = false
            } else {
                binding.holidayStartTime.isEnabled = true
                binding.holidayEndTime.isEnabled = true
                binding.chkClosedOnHolidays.isEnabled = true
                binding.chk24OpenOnHolidays.isEnabled = true
                binding.selectAll.isEnabled = true
                binding.selectNone.isEnabled = true

                holidayHourTimeHashMap.clear()
                addHolidaysHoursInContainer()
            }
        }

        // onClick in this activity handles all of these clicks.
        binding.startTime.setOnClickListener(this)
        binding.endTime.setOnClickListener(this)
        binding.addHoursBtn.setOnClickListener(this)
        binding.state.setOnClickListener(this)
        binding.imgOpenIcon.setOnClickListener(this)
        binding.chkClosedOnAllHolidays.setOnClickListener(this)
        binding.btnAddHolidayHours.setOnClickListener(this)
        binding.holidayStartTime.setOnClickListener(this)
        binding.holidayEndTime.setOnClickListener(this)
        binding.toggleHolidayHoursContainer.setOnClickListener(this)
        binding.selectAll.setOnClickListener(this)
        binding.selectNone.setOnClickListener(this)
        binding.btnCancel.setOnClickListener(this)
        binding.btnSubmit.setOnClickListener(this)
        binding.chkClosedOnHolidays.setOnClickListener(this)
        binding.chk24OpenOnHolidays.setOnClickListener(this)
        // Runs the expand/collapse handler once during setup, which flips the holiday section away
        // from its layout state.
        binding.toggleHolidayHoursContainer.performClick()

        // Loads usStatesList before anything reads it. setupStatesListAdapter loads it again for
        // its adapter.
        getStatesList()
        setupStatesListAdapter()
        setupStartTimePickerList()
        setupEndTimePickerList()
        setupHolidaysList()
        setupHolidayStartTimePickerList()
        setupHolidayEndTimePickerList()
        setupCategoriesListAdapter()
        setupBusinessDetails()
    }

    /**
     * Sorts day abbreviations by weekday, Sunday first, because Calendar.DAY_OF_WEEK puts Sunday
     * at 1. Text that does not parse as an English day abbreviation throws a RuntimeException.
     */
    private fun sortDaysOrder(entry: MutableMap.MutableEntry<String, ArrayList<String>>) {
        Collections.sort((entry.value), object: Comparator<String> {
            override fun compare(day1: String?, day2: String?): Int {
                // A new formatter is made for each comparison, and only the weekday of each parsed
                // date is used.
                val sdf = SimpleDateFormat("EEE", Locale.ENGLISH)
                val date1: Date
                val date2: Date
                try {
                    date1 = sdf.parse(day1)
                    date2 = sdf.parse(day2)
                    // For the same weekday, the text after the first space decides the order. With
                    // no space, indexOf gives -1, so the whole text is compared, and "Mon" against
                    // "Mon" returns 0.
                    if (date1 == date2) {
                        val rest1 = day1!!.substring(day1.indexOf(" ") + 1)
                        val rest2 = day2!!.substring(day2.indexOf(" ") + 1)
                        return rest1.compareTo(rest2)
                    }

                    val cal1 = Calendar.getInstance()
                    val cal2 = Calendar.getInstance()
                    cal1.time = date1
                    cal2.time = date2

                    // For example, Tue (3) minus Mon (2) is 1, so Mon sorts before Tue.
                    return cal1[Calendar.DAY_OF_WEEK] - cal2[Calendar.DAY_OF_WEEK]
                } catch (e: ParseException) {
                    throw RuntimeException(e)
                }
            }
        })
    }

    /**
     * Dispatches by view identity. The time and state text fields open their spinners through
     * performClick.
     */
    override fun onClick(v: View) {
        when (v) {
            binding.startTime -> {
                binding.spnStartTime.performClick()
            }

            binding.endTime -> {
                binding.spnEndTime.performClick()
            }

            // Days are added only when validateDayHours passes.
            binding.addHoursBtn -> {
                if (validateDayHours()) {
                    addDaysHoursInContainer()
                }
            }

            // Holiday rows are added only after validateHolidayHours passes.
            binding.btnAddHolidayHours -> {
                if (validateHolidayHours()) {
                    if (binding.chkClosedOnAllHolidays.isChecked || validateHolidayHours()) {
                        addHolidaysHoursInContainer()
                    }
                }
            }

            binding.holidayStartTime -> {
                binding.spnHolidayStartTime.performClick()
            }

            binding.holidayEndTime -> {
                binding.spnHolidayEndTime.performClick()
            }

            // Collapsing sets a 15dp bottom margin, shows the plus icon and slides the section
            // out, leaving it GONE. Expanding clears the margin, shows the minus icon and makes
            // the section visible. A section that is INVISIBLE matches neither branch.
            binding.toggleHolidayHoursContainer -> {
                if (binding.holidayHoursExpandableContainer.visibility == View.VISIBLE) {
                    val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, resources.displayMetrics).toInt()
                    val params = binding.toggleHolidayHoursContainer.layoutParams as LinearLayout.LayoutParams
                    params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, margin)
                    binding.toggleHolidayHoursContainer.layoutParams = params

                    binding.toggleHolidayHoursImageView.setImageResource(R.drawable.ic_plus_black)
                    slideUp(binding.holidayHoursExpandableContainer)
                } else if (binding.holidayHoursExpandableContainer.visibility == View.GONE) {
                    val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics).toInt()
                    val params =
                        binding.toggleHolidayHoursContainer.layoutParams as LinearLayout.LayoutParams
                    params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, margin)
                    binding.toggleHolidayHoursContainer.layoutParams = params

                    binding.toggleHolidayHoursImageView.setImageResource(R.drawable.ic_minus_icon)
                    slideDown(binding.holidayHoursExpandableContainer)
                }
            }

            // Select all and select none switch every holiday checkbox through the adapter.
            binding.selectAll -> {
                (binding.holidayList.adapter as CommonCheckboxAdapter).checkAll()
            }

            binding.selectNone -> {
                (binding.holidayList.adapter as CommonCheckboxAdapter).uncheckAll()
            }

            // Only the required fields are checked here. runTask id 1, started through execBG,
            // builds and sends the payload.
            binding.btnSubmit -> {
                if (validateMandatoryFields()) {
                    execBG(1)
                }
            }

            // The closed and 24-hour holiday boxes exclude each other.
            binding.chkClosedOnHolidays -> {
                binding.chk24OpenOnHolidays.isChecked = false
            }

            binding.chk24OpenOnHolidays -> {
                binding.chkClosedOnHolidays.isChecked = false
            }

            // Runs alongside the checked-change listener set in setupView and also locks or
            // unlocks selection in the holiday list adapter.
            binding.chkClosedOnAllHolidays -> {
                if (!binding.chkClosedOnAllHolidays.isChecked) {
                    (binding.holidayList.adapter as CommonCheckboxAdapter).disableSelection(false)
                    binding.chkClosedOnHolidays.isEnabled = true
                    binding.chk24OpenOnHolidays.isEnabled = true
                } else {
                    (binding.holidayList.adapter as CommonCheckboxAdapter).disableSelection(true)
                    binding.chkClosedOnHolidays.isEnabled = false
                    binding.chk24OpenOnHolidays.isEnabled = false
                    binding.chkClosedOnHolidays.isChecked = false
                    binding.chk24OpenOnHolidays.isChecked = false
                }
            }

            // Cancel behaves like the back action.
            binding.btnCancel -> {
                onBackPressed()
            }

            // Both the state field and its icon open the state spinner.
            binding.state, binding.imgOpenIcon -> {
                binding.spnState.performClick()
            }
        }
    }

    override fun onFormTextChanged() {

    }

    /**
     * The binding is inflated before anything else. mBusiness is read before setupView because
     * setupBusinessDetails uses it. API 33 and later use the typed getParcelableExtra, and older
     * versions use the untyped one.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditBusinessBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mBusiness = intent.getParcelableExtra("business", Business::class.java)
        } else {
            mBusiness = intent.getParcelableExtra("business")
        }
        setUpToolbar()
        setupView()
    }

    /**
     * Clears the toolbar's own title on every resume. The screen title is the one passed to
     * reformToolbarTitle in setUpToolbar.
     */
    override fun onResume() {
        super.onResume()
        val actionBarToolbar = actionBarToolbar
        actionBarToolbar?.title = null
    }

    /**
     * Moves the view from an offset of its own height back to 0 over 500 ms, then sets it GONE
     * when the animation ends. The listener is attached just after the start, which still catches
     * the end callback.
     */
    private fun slideUp(view: View) {
        val animate: Animation = TranslateAnimation(0f, 0f, view.height.toFloat(), 0f)
        animate.duration = 500
        animate.fillAfter = false
        view.startAnimation(animate)

        // Hide the view once the animation has ended
        animate.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                view.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation?) {}
        })
    }

    /**
     * Makes the view visible at once, and the listener's callbacks do nothing.
     */
    private fun slideDown(view: View) {
        view.visibility = View.VISIBLE
        val animate: Animation = TranslateAnimation(
            0f,
            0f,
            0f,
            view.height.toFloat()
        )
        animate.duration = 250
        animate.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {}

            override fun onAnimationRepeat(animation: Animation?) {}
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    override fun onGalleryUpdated(empty: Boolean) {
    }
}
