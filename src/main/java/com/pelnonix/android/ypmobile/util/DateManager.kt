package com.pelnonix.android.ypmobile.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateManager {

    /** Today at midnight, local time. */
    fun getCurrentDateOnly(): Date {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.time
    }

    /** The date at the start of [date] in [pattern], or null when it does not match. */
    fun getDateFromString(date: String?, pattern: String): Date? {
        if (date == null) {
            return null
        }
        return try {
            SimpleDateFormat(pattern, Locale.US).parse(date)
        } catch (e: ParseException) {
            null
        }
    }

    /** True when [date] is on or after [from] and on or before [to]. */
    fun isDateBetweenTwoDates(date: Date, from: Date, to: Date): Boolean {
        return !date.before(from) && !date.after(to)
    }
}
