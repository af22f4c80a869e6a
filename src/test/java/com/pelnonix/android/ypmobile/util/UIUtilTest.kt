/*
 * Checks UIUtil's display formatting with fixed inputs and expected strings: distances in miles or
 * feet, coupon expiry text and day counts, opening-hour ranges, a date pattern and coupon prices.
 */
package com.pelnonix.android.ypmobile.util

import com.pelnonix.android.ypmobile.data.BusinessCoupon
import org.junit.Assert.assertEquals
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Distances, dates and opening hours as the lists and detail screens show them. */
class UIUtilTest {
    @Test
    fun distancesRoundToATenthOfAMileAndShortOnesShowInFeet() {
        // 2.46 rounds to 2.5, while a zero distance gives an empty string rather than a zero in
        // miles.
        assertEquals("2.5 mi", UIUtil.formatDistance(2.46))
        assertEquals("", UIUtil.formatDistance(0.0))
        // 0.05 mi is 0.05 × 5280 = 264 feet; 0.005 mi would be 26.4 feet, yet 50 feet is expected,
        // so at least this short a distance shows as 50.
        assertEquals("50 feet", UIUtil.formatDistanceWithFeet(0.005))
        assertEquals("264 feet", UIUtil.formatDistanceWithFeet(0.05))
        // 1.25 rounds up to 1.3 mi, so a distance that is not short stays in miles.
        assertEquals("1.3 mi", UIUtil.formatDistanceWithFeet(1.25))
    }

    @Test
    fun couponExpiryIsShownMonthFirstAndPastOrMissingDatesAreFlagged() {
        assertEquals("Expires 12/31/2031", UIUtil.formatCouponExpirationDate("2031-12-31"))
        // A value that is not a yyyy-MM-dd date is expected after "Expires" exactly as given.
        assertEquals("Expires soon", UIUtil.formatCouponExpirationDate("soon"))

        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        fun daysLeft(offset: Int): Int {
            val day = Calendar.getInstance()
            day.add(Calendar.DAY_OF_MONTH, offset)
            // The coupon date is today plus offset, written in the same yyyy-MM-dd form as the
            // parsed dates above.
            return UIUtil.getNumDaysToExpire(BusinessCoupon().also { it.expirationDate = format.format(day.time) })
        }
        assertEquals(-1, daysLeft(-1))
        // A coupon with no date at all gives -2, distinct from the -1 for a date one day past.
        assertEquals(-2, UIUtil.getNumDaysToExpire(BusinessCoupon()))
    }

    @Test
    fun openingHoursReadAsTwelveHourTimes() {
        assertEquals("9:30 am - 5:30 pm", UIUtil.getBizOpHours(arrayOf("0930", "1730")))
        // 1200 reads as 12:00 pm and 0000 as 12:00 am, while the pair 0000 to 2359 is shown as
        // open all day.
        assertEquals("12:00 pm - 12:00 am", UIUtil.getBizOpHours(arrayOf("1200", "0000")))
        assertEquals("Open 24 hours", UIUtil.getBizOpHours(arrayOf("0000", "2359")))
        assertEquals("Jan 05, 2024", UIUtil.formatDate(1704456000000L, "MMM dd, yyyy"))
    }

    @Test
    fun couponPricesKeepTheirCentsAndDropZeroCents() {
        // A double of 12.5 keeps two decimals and 5.0 drops its zero cents; the string overload
        // keeps "12.05" as written.
        assertEquals("12.50", UIUtil.formatCouponPrice(12.5))
        assertEquals("5", UIUtil.formatCouponPrice(5.0))
        assertEquals("12.05", UIUtil.formatCouponPrice("12.05"))
    }
}
