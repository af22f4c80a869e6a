/*
 * Removable chip for one group of business hours, where each entry maps an hours string to the
 * days that share it. setDayHoursSelectedList binds the shared map and the entry, then setData
 * fills the texts and tags the chip with the hours string. isContainsDay uses that tag to find an
 * existing chip in a FlexboxLayout and refresh it. A tap at the end of the day text removes both
 * the chip and its map entry.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.view.children

import com.google.android.flexbox.FlexboxLayout
import com.pelnonix.android.ypmobile.R

import java.util.concurrent.ConcurrentHashMap

class BppDayHourItemView(context: Context) : RelativeLayout(context) {
    private lateinit var mContext: Context
    private var isAllHolidays = false
    private lateinit var dayHourHashMap: ConcurrentHashMap<String, ArrayList<String>>
    lateinit var dayHourItem: Map.Entry<String, ArrayList<String>>
        private set

    init {
        init(context)
    }

    private fun init(context: Context) {
        mContext = context
        View.inflate(context, R.layout.view_bpp_day_hour_capsule_item, this)
        val day = findViewById<TextView>(R.id.bpp_day)
        day.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP && motionEvent.x >= (day.width - day.totalPaddingEnd)) {
                if (this::dayHourHashMap.isInitialized)
                    dayHourHashMap.remove(dayHourItem.key)
                val parentViewGroup = this.parent as ViewGroup
                parentViewGroup.removeView(this)
            }
            true // return true - indicates we're eating this touch event
        }
    }

    fun isContainsDay(dayHour: String, flexboxLayout: FlexboxLayout): Boolean {
        var isContainsDay = false
        flexboxLayout.children.forEach { child ->
            val childView = child as BppDayHourItemView
            // Matches on the hours-string tag set in setData; the matching chip takes this chip's
            // entry and holiday flag and then redraws.
            if (childView.tag == dayHour) {
                if (this::dayHourItem.isInitialized)
                    childView.dayHourItem = dayHourItem
                isContainsDay = true
                childView.isAllHolidays = isAllHolidays
                childView.setData()
            }
        }
        return isContainsDay
    }

    fun setData() {
        // Both properties must have been set before the views are filled
        dayHourHashMap
        dayHourItem
        var days = ""
        val day = findViewById<TextView>(R.id.bpp_day)
        val time = findViewById<TextView>(R.id.bpp_hour)

        // Any key containing Closed or Open 24 Hours is shown as that fixed label; all other keys
        // are shown exactly as written.
        if (dayHourItem.key == "Closed" || dayHourItem.key == "Closed , Closed" || dayHourItem.key.contains("Closed")) {
            time.text = "Closed"
        } else if (dayHourItem.key == "Open 24 Hours" || dayHourItem.key == "Open 24 Hours , Open 24 Hours" || dayHourItem.key.contains("Open 24 Hours")) {
            time.text = "Open 24 Hours"
        } else {
            time.text = dayHourItem.key
        }
        // Joins the days with commas and no spaces; for example, [Mon, Tue] gives Mon,Tue.
        dayHourItem.value.forEach { item ->
            days = if (days.isNullOrBlank()) days.plus(item) else days.plus(",$item")
        }
        day.text = days
        if (isAllHolidays) day.text = "All Holidays"
        tag = dayHourItem.key
    }

    val dayText: String
        get() = findViewById<TextView>(R.id.bpp_day).text.toString()

    val timeText: String
        get() = findViewById<TextView>(R.id.bpp_hour).text.toString()

    fun setDayHoursSelectedList(dayHourItem: Map.Entry<String, ArrayList<String>>, dayHourHashMap: ConcurrentHashMap<String, ArrayList<String>>) {
        this.dayHourHashMap = dayHourHashMap
        this.dayHourItem = dayHourItem
        setData()
    }

}
