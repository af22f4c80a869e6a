package com.pelnonix.android.ypmobile.util

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.URLSpan
import android.text.style.StyleSpan
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.util.JSONUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.AdPMP
import com.pelnonix.android.ypmobile.data.AdPPC
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessCoupon
import com.pelnonix.android.ypmobile.data.BusinessDescription
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.FavoriteCategory
import com.pelnonix.android.ypmobile.data.FeaturedCollection
import com.pelnonix.android.ypmobile.data.GasStation
import com.pelnonix.android.ypmobile.data.User
import org.json.JSONArray
import org.json.JSONObject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.StringTokenizer
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.math.roundToInt

object UIUtil {
    
    @JvmStatic
    val smallNotificationIcon: Int
        get() = R.drawable.ic_notification_yp

    @JvmStatic
    fun setParticularWordBold(textView: TextView, textToHighlight: String) {
        val tvt = textView.text.toString()
        var ofe = tvt.indexOf(textToHighlight, 0)
        val wordToSpan = SpannableString(tvt)
        val spans = textView.getText() as? Spanned?

        // copy the spans from the original text
        spans?.let {
            val allSpans = spans.getSpans(0, spans.length, Any::class.java)

            for (allSpan in allSpans) {
                wordToSpan.setSpan(
                    allSpan,
                    spans.getSpanStart(allSpan),
                    spans.getSpanEnd(allSpan),
                    spans.getSpanFlags(allSpan)
                )
            }
        }

        if (ofe != -1) {
            wordToSpan.setSpan(
                StyleSpan(Typeface.BOLD),
                ofe,
                ofe + textToHighlight.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        textView.setText(wordToSpan)
    }

    @JvmStatic
    fun bold(where: String, textToBold: String?): CharSequence {
        val builder = SpannableStringBuilder(where)
        val lowCaseWhere = where.lowercase(Locale.getDefault())
        val foundIndex = lowCaseWhere.indexOf(textToBold!!.lowercase(Locale.getDefault()))
        if (foundIndex == -1) return where
        builder.setSpan(
            StyleSpan(Typeface.BOLD),
            foundIndex,
            foundIndex + textToBold.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return builder
    }

    @JvmStatic
    fun hideSystemUI(activity: Activity) {
        val decorView: View = activity.window.decorView
        val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE)
        decorView.systemUiVisibility = uiOptions
    }

    @JvmStatic
    fun showSystemUI(activity: Activity) {
        val decorView: View = activity.window.decorView
        val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        decorView.systemUiVisibility = uiOptions
    }

    @JvmStatic
    fun getColor(context: Context, colorResId: Int): Int {
        return context.getColor(colorResId)
    }

    @JvmStatic
    fun getSignInWelcomeMsg(context: Context, user: User?): String {
        val isNewUser = user?.profile!!.isNewUser
        val rs = context.resources
        return if (isNewUser!!) rs.getString(R.string.login_sign_in_success_new_user)
        else rs.getString(R.string.login_sign_in_success_existing_user)
    }

    /** The referral message with its link made tappable. */
    @JvmStatic
    fun formatPTAReferralBonusMsg(context: Context, message: String, link: String): CharSequence {
        val text = SpannableString(message)
        val start = message.indexOf(link)
        if (start >= 0) text.setSpan(URLSpan(link), start, start + link.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return text
    }

    /** The older business page's add-review caption: the points a review earns, in bold. */
    @JvmStatic
    fun formatMIPAddReivewCaption(points: Int): Spanned = Html.fromHtml("Write a review and earn <b>$points pts.</b>")

    /** The review-submitted message with the points collected in bold. */
    @JvmStatic
    fun formatReviewSubmittedPTAPoints(context: Context, message: String, points: String?): CharSequence {
        val text = SpannableString(message)
        val start = if (points.isNullOrEmpty()) -1 else message.indexOf(points)
        if (start >= 0) text.setSpan(StyleSpan(Typeface.BOLD), start, start + points!!.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return text
    }

    /** A rating count as the listing rows show it, e.g. "(12)". */
    @JvmStatic
    fun formatRatingCount(count: Int): String = String.format(Locale.US, "(%d)", count)

    fun formatCategoriesAdded(categories: Array<FavoriteCategory>): CharSequence {
        var categoriesString = ""
        var i = 0
        val len = categories.size
        while (i < len) {
            var name = categories[i].name
            if (name == null) name = ""
            categoriesString += "\"" + name + "\""
            if (i < categories.size - 1) {
                categoriesString += ", "
            }
            i++
        }
        return "Added to Collection: $categoriesString"
    }

    @JvmStatic
    fun formatMybookAdded(categorys: Array<FavoriteCategory>?): CharSequence {
        return "The Favorites feature will be discontinued in July 2024. Please save your favorite businesses elsewhere."
    }

    @JvmStatic
    fun formatMybookRemoved(business: Business?): CharSequence {
        val sb = SpannableStringBuilder()
        sb.append(business?.name)
        sb.append(" is now removed from Favorites.")
        return sb
    }

    @JvmStatic
    fun formatMybookRemoved(business: Business?, category: FavoriteCategory?): CharSequence {
        return "${business?.name} is now removed from ${category?.name}."
    }

    @JvmStatic
    fun formatMybookCouponAdded(business: Business?, coupon: BusinessCoupon?): CharSequence {
        return "${coupon?.title} from ${business?.name} is now saved in Favorites."
    }

    /**
     * The drawable ic_mybook_category_<code> of a default collection, or 0 when there is none.
     */
    @JvmStatic
    fun getMyBookCategoryImage(context: Context, code: String?): Int {
        if (code == null) return 0
        return context.resources.getIdentifier("ic_mybook_category_" + code.lowercase(Locale.US), "drawable", context.packageName)
    }

    @JvmStatic
    fun formatSortedBy(sort: String?): CharSequence {
        return "Sorted by: $sort"
    }

    /**
     * "1 Listing", "3 Listings".
     */
    @JvmStatic
    fun formatNItems(count: Int, item: String): CharSequence {
        return if (count == 1) "$count $item" else "$count ${item}s"
    }

    @JvmStatic
    fun formatFeaturedCollectionsFilteredBy(geo: String?): CharSequence {
        return "Filtered by: ${geo ?: if (Data.appSession().location != null) "Current location" else "National"}"
    }

    /**
     * The owner's first and last name, or null when the collection names no owner.
     */
    @JvmStatic
    fun getCollectionAuthor(collection: FeaturedCollection): String? {
        val name = listOfNotNull(collection.ownerFirstName, collection.ownerLastName).joinToString(" ")
        return name.ifBlank { null }
    }

    fun formatCategoryRemoved(categoryName: String): CharSequence {
        return "Removed from Collection: " + categoryName
    }

    /**
     * Returns the first non-null string from the given array
     *
     * @param values
     * @return
     */
    @JvmStatic
    fun getFirstValue(values: Array<String?>): String {
        for (val1 in values) {
            if (val1 != null) return val1
        }
        return ""
    }

    /**
     * Gets the display heading of a business
     *
     * NOTE: this method will filter out 'No Internet Heading Assigned'
     *
     * @param biz the business
     * @return the display heading, or null
     */
    fun getBusinessHeading(biz: Business): String? {
        var heading: String?
        heading = if (biz.headings != null && biz.headings.isNotEmpty()) biz.headings[0] else biz.headingText
        return if (heading != null && "No Internet Heading Assigned"
                .equals(heading, ignoreCase = true)
        ) null else heading
    }

    /**
     * Formats the display address
     *
     * @param biz
     * @param includeZip whether to include the zip in the display address
     * @return
     */
    @JvmStatic
    @JvmOverloads
    fun formatBusinessAddress(biz: Business, includeZip: Boolean = false): String {
        // Display "Serving the New Brunswick, NJ area" text instead
        if (TextUtils.isEmpty(biz.address) || "null".equals(biz.address, ignoreCase = true)) {
            return formatAddressAssumed(biz.city, biz.state)
        }
        var zip: String? = null
        if (includeZip) {
            zip = biz.zip
        }

        return formatAddress(biz.address, biz.city, biz.state, zip)
    }

    @JvmStatic
    fun formatBusinessAddressTwoLine(biz: Business): String {
        return formatAddressTwoLine(biz.address, biz.city, biz.state, biz.zip)
    }

    fun formatAddressTwoLine(
            streetAddress: String?, city: String?, state: String?,
            zip: String?
    ): String {
        val builder = StringBuilder()
        if (!TextUtils.isEmpty(streetAddress)) {
            builder.append(streetAddress)
            builder.append(",\n")
        }
        if (!TextUtils.isEmpty(city)) {
            builder.append(city)
        }
        if (!TextUtils.isEmpty(state)) {
            if (builder.isNotEmpty()) {
                builder.append(", ")
            }
            builder.append(state)
        }
        if (!TextUtils.isEmpty(zip)) {
            if (builder.isNotEmpty()) {
                builder.append(" ")
            }
            builder.append(zip)
        }
        return builder.toString()
    }

    @JvmStatic
    fun formatAddress(
            streetAddress: String?, city: String?, state: String?,
            zip: String?
    ): String {
        val builder = StringBuilder()
        if (!TextUtils.isEmpty(streetAddress)) {
            builder.append(streetAddress)
        }
        if (!TextUtils.isEmpty(city)) {
            if (builder.isNotEmpty()) {
                builder.append(", ")
            }
            builder.append(city)
        }
        if (!TextUtils.isEmpty(state)) {
            if (builder.isNotEmpty()) {
                builder.append(", ")
            }
            builder.append(state)
        }
        if (!TextUtils.isEmpty(zip)) {
            if (builder.isNotEmpty()) {
                builder.append(" ")
            }
            builder.append(zip)
        }
        return builder.toString()
    }

    @JvmStatic
    fun formatAddressAssumed(city: String?, state: String?): String {
        val builder = StringBuilder()
        val hasCity = city != null && city.isNotEmpty()
        val hasState = state != null && state.isNotEmpty()
        builder.append("Serving the ")
        var areaLabel: String?
        val loc = Data.appSession().location
        if (loc != null) {
            areaLabel = if (loc.city != null && loc.state != null) {
                String.format("%s, %s", loc.city, loc.state)
            } else {
                loc.fullName
            }
        } else if (hasCity && hasState) {
            areaLabel = String.format("%s, %s", city, state)
        } else {
            areaLabel = "nearby"
        }
        builder.append(areaLabel)
        builder.append(" area")
        return builder.toString()
    }

    @JvmStatic
    fun formatCouponExpirationDate(originalDate: String?): String {
        if (originalDate == null || originalDate.isEmpty()) {
            return ""
        }
        val builder = StringBuilder("Expires ")
        val startIndex = originalDate.indexOf("-", 0)
        val endIndex = originalDate.indexOf("-", startIndex + 1)
        if (startIndex != -1 && endIndex != -1) {
            builder.append(originalDate, startIndex + 1, endIndex)
            builder.append("/")
            builder.append(originalDate, endIndex + 1, originalDate.length)
            builder.append("/")
            builder.append(originalDate, 0, startIndex)
        } else {
            builder.append(originalDate)
        }
        return builder.toString()
    }

    @JvmStatic
    fun formatDate(date: Long, format: String?): String {
        return (SimpleDateFormat(format, Locale.US)
            .format(Date(date)))
    }

    @JvmStatic
    fun formatDate(date: Date?, format: String?): String {
        return SimpleDateFormat(format, Locale.US).format(date)
    }

    /**
     * Returns total number of days to expire coupons
     * @param businessCoupon
     * @return
     */
    @JvmStatic
    fun getNumDaysToExpire(businessCoupon: BusinessCoupon): Int {
        val arr = businessCoupon.expirationDate?.split("-")
        if (arr == null) return -2
        val tMilli: Long
        val selectedDate = Date(
            Integer.parseInt(arr[0]) - 1900,
            Integer.parseInt(arr[1]) - 1,
            Integer.parseInt(arr[2])
        )
        val todaysDate = Date()
        todaysDate.hours = 0
        todaysDate.minutes = 0
        todaysDate.seconds = 0
        tMilli = selectedDate.time - todaysDate.time
        val numDays = TimeUnit.DAYS.convert(tMilli, TimeUnit.MILLISECONDS).toInt()
        return if (numDays < 0) -1 else if (numDays != 0 || tMilli >= 0) numDays + 1 else numDays
    }

    /**
     * Formats the coupon price for display.
     *
     * @param couponPrice
     * @return
     */
    @JvmStatic
    fun formatCouponPrice(couponPrice: Double): String {
        return formatCouponPrice(couponPrice.toString())
    }

    @JvmStatic
    fun formatCouponPrice(couponPrice: String?): String {
        val builder = StringBuilder()
        val priceArr = couponPrice!!.split(".").toTypedArray()
        builder.append(priceArr[0])
        if (priceArr.size > 1) {
            val decimal = priceArr[1].toInt()
            if (decimal == 0) {
                // do nothing
            } else if (decimal > 0) {
                // pad a single decimal digit with a trailing zero; a leading zero is kept, as in 12.05
                builder.append(".")
                builder.append(priceArr[1].padEnd(2, '0'))
            }
        }
        return builder.toString()
    }

    /**
     * Formats a numeric distance
     *
     * @param distance
     * @return
     */
    @JvmStatic
    fun formatDistance(distance: Double): String {
        val dist = StringBuilder()
        if (distance > 0) {
            val distance10: Int = (distance * 10 + 0.5).toInt()
            dist.append(distance10 / 10.0)
            dist.append(" mi")
        }
        return dist.toString()
    }

    @JvmStatic
    fun formatDistanceWithFeet(miles: Double): String {
        val dist = StringBuilder()
        if (miles >= 0) {
            val distanceInFeet = (5280 * miles).toInt()
            if (distanceInFeet < 50) {
                dist.append(50)
                dist.append(" feet")
            } else if (distanceInFeet < 500) {
                dist.append(distanceInFeet)
                dist.append(" feet")
            } else {
                val distance: Int = (miles * 10 + 0.5).toInt()
                dist.append(distance / 10.0)
                dist.append(" mi")
            }
        }
        return dist.toString()
    }

    /**
     * Straight-line distance in miles from location to the business, or -1.0 when either position
     * is unknown.
     */
    @JvmStatic
    fun calculateDistance(business: Business?, location: LatLng?): Double {
        if (business == null || location == null || (business.latitude == 0.0 && business.longitude == 0.0)) {
            return -1.0
        }
        val metres = FloatArray(1)
        android.location.Location.distanceBetween(location.latitude, location.longitude, business.latitude, business.longitude, metres)
        return metres[0] / 1609.344
    }

    /**
     * Returns the expected Open Hours for today based on the business operation hours
     *
     * @param business the business for which the hours are created
     * @return the formatted open hours for current day
     */
    fun formatHoursToday(business: Business): Spanned? {
        if (business.description != null &&
                business.description!!.structuredHours != null
        ) {
            val dayOfWeek = SimpleDateFormat("EEEE", Locale.US).format(Date())

            // Find index of the day
            val weekDays = arrayOf("MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY",
                    "FRIDAY", "SATURDAY", "SUNDAY")
            var i = 0
            var dayIndex = 10
            while (i < 7) {
                if (weekDays[i].equals(dayOfWeek, ignoreCase = true)) {
                    dayIndex = i
                    break
                }
                i++
            }

            // No operation hours data
            if (TextUtils.isEmpty(
                            business.description!!.structuredHours!![dayIndex])
            ) {
                return null
            }
            val opHours = StringBuilder()
            opHours.append("Hours Today: ")
            if (dayIndex < 7) {
                if (business.description!!.structuredHours!![dayIndex] != null) {
                    opHours.append(
                            business.description!!
                                    .structuredHours!![dayIndex]
                                    ?.split("-".toRegex())?.toTypedArray()
                                    ?.let { getBizOpHours(it) }
                    )
                }
            }
            if (!TextUtils.isEmpty(business.openNow)
                    && !"Closed".equals(opHours.toString(), ignoreCase = true)
            ) {
                opHours.append("&nbsp;&nbsp;&nbsp;&nbsp;")
                if ("true".equals(business.openNow, ignoreCase = true)) {
                    opHours.append(
                            "<font color='#009D1B'>Open</font>"
                    )
                } else if ("false".equals(business.openNow, ignoreCase = true)) {
                    opHours.append(
                            "<font color='#CC0000'>Closed</font>"
                    )
                }
            }
            return Html.fromHtml(opHours.toString())
        }
        return null
    }

    fun formatOpHours(rawHours: Array<String>): Array<String>? {
        if (rawHours.isEmpty() || rawHours.size < 1) {
            return null
        }
        val dayBuilder = StringBuilder()
        val hourBuilder = StringBuilder()
        var tokenizer: StringTokenizer
        var hourArray: String
        var day: String
        var i = 0
        val len = rawHours.size
        while (i < len) {
            tokenizer = StringTokenizer(rawHours[i], ";")
            if (tokenizer.countTokens() >= 2) {
                day = tokenizer.nextToken()
                hourArray = tokenizer.nextToken()
                if (hourArray.contains(",")) {
                    dayBuilder.append(day)
                    tokenizer = StringTokenizer(hourArray, ",")
                    while (tokenizer.hasMoreTokens()) {
                        hourBuilder.append(tokenizer.nextToken().trim { it <= ' ' })
                        if (tokenizer.hasMoreTokens()) {
                            hourBuilder.append("\n")
                            dayBuilder.append("\n")
                        }
                    }
                } else {
                    dayBuilder.append(day)
                    hourBuilder.append(hourArray)
                }
            }
            if (i < len - 1) {
                dayBuilder.append("\n")
                hourBuilder.append("\n")
            }
            i++
        }
        return arrayOf(dayBuilder.toString(), hourBuilder.toString())
    }

    /**
     * Returns the formatted operation hours for display
     *
     * @param description
     * @return
     */
    fun formatOpHoursDisplay(description: BusinessDescription?): Any? {
        // No description available
        if (description == null) {
            return null
        }
        val days = arrayOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
        val hours = description.structuredHours
        if (hours != null) {
            val displayText = StringBuilder()
            var i = 0
            val length = hours.size
            while (i < length) {
                if (hours[i] == null || hours[i]!!.isEmpty()) {
                    i++
                    continue
                }
                displayText.append(days[i])
                displayText.append(" : ")
                displayText.append(getBizOpHours(hours[i]!!.split("-".toRegex())
                    .toTypedArray()))
                if (i < hours.size - 1) displayText.append("<br>")
                i++
            }
            return Html.fromHtml(displayText.toString())
        } else return description.opHours
    }

    /**
     * Returns operation hour for business
     *
     * @param bizOpHours
     * @return
     */
    fun getBizOpHours(bizOpHours: Array<String>): String {
        var fromHour: StringBuilder
        var toHour: StringBuilder
        var toHourString: String
        var fromHourhh: Int
        var toHourhh: Int
        if (bizOpHours.size == 2 && "0000" == bizOpHours[0] && "2359" == bizOpHours[1]) return "Open 24 hours"
        var opHour: StringBuilder? = StringBuilder()
        if (bizOpHours.isNotEmpty()) {
            fromHour = StringBuilder()
            toHour = StringBuilder()
            fromHourhh = bizOpHours[0].substring(0, 2).toInt()

            // handling of time
            if (fromHourhh <= 12) fromHour.append(fromHourhh) else fromHour.append(fromHourhh - 12)
            fromHour.append(":")
            fromHour.append(bizOpHours[0].substring(2))
            fromHour.append(" ")
            fromHour.append(if (fromHourhh < 12) "am" else "pm")

            // handling of time
            if (bizOpHours.size > 1) {
                toHourString = bizOpHours[1].substring(0, 2)
                toHourhh = toHourString.toInt()
                if (toHourhh <= 12) toHour.append(if (toHourhh == 0) 12 else toHourhh) else toHour.append(toHourhh - 12)
                toHour.append(":")
                toHour.append(bizOpHours[1].substring(2))
                toHour.append(" ")
                toHour.append(if (toHourhh < 12) "am" else "pm")
            }
            if ("0:00 am".equals(fromHour.toString(), ignoreCase = true) && "0:00 am".equals(toHour
                            .toString(), ignoreCase = true)
            ) {
                opHour!!.append("Closed")
            } else if ("0:00 am".equals(fromHour.toString(), ignoreCase = true) && "23:59 pm".equals(toHour
                            .toString(), ignoreCase = true)
            ) {
                opHour!!.append("Open 24 hours")
            } else {
                opHour!!.append(fromHour.toString())
                opHour.append(" - ")
                opHour.append(toHour.toString())
            }
        }
        return opHour.toString()
    }

    /**
     * Strips the phone number of all non-digits ('(', ')' , '-' etc)
     *
     * @param phoneNumber the input phone number
     * @return the new phone number
     */
    @JvmStatic
    fun stripPhoneNumber(phoneNumber: String): String {
        val phone = StringBuilder()
        var i = 0
        val length = phoneNumber.length
        while (i < length) {
            val achar = phoneNumber[i]
            if (Character.isDigit(achar)) {
                phone.append(achar)
            }
            i++
        }
        return phone.toString()
    }

    /**
     * Formats the phone number
     *
     * @param phoneNumber the input phone number
     * @return the formatted phone number
     */
    @JvmStatic
    fun formatPhoneNumber(phoneNumber: String?): String? {
        val number = StringBuilder()
        if (phoneNumber == null) return null
        if (phoneNumber.length == 10) {
            number.append("(")
            number.append(phoneNumber, 0, 3)
            number.append(") ")
            number.append(phoneNumber, 3, 6)
            number.append("-")
            number.append(phoneNumber, 6, 10)
        } else if (phoneNumber.length == 7) {
            number.append(phoneNumber, 0, 3)
            number.append("-")
            number.append(phoneNumber, 3, 7)
        } else if (phoneNumber.length == 13) {
            number.append("(")
            number.append(phoneNumber, 1, 4)
            number.append(") ")
            number.append(phoneNumber, 5, 8)
            number.append("-")
            number.append(phoneNumber, 9, 13)
        } else {
            return phoneNumber
        }
        return number.toString()
    }

    /**
     * @param text the string to display in title case (proper name) style
     * @return the new formated text
     */
    @JvmStatic
    fun capitalize(text: String): String {
        var capNext = true
        val buf = StringBuilder()
        buf.append(text.lowercase(Locale.getDefault()))
        val e = buf.length
        var i = 0
        while (i < e) {
            val ch = buf[i]
            if (capNext && Character.isLetter(ch)) buf.setCharAt(
                i,
                Character.toUpperCase(ch)
            )
            capNext = !(Character.isLetterOrDigit(ch) || ch == '\'')
            i++
        }
        return buf.toString()
    }

    /**
     * Formats the display categories of a business as a comma separated string
     *
     * @param biz
     * @return
     */
    @JvmStatic
    fun formatDisplayCategories(biz: Business): String? {
        return if (biz.displayCategories != null) commaSeparate(
                biz.displayCategories
        ) else null
    }

    /**
     * Returns a comma separates string of the category names
     *
     * @param categoryArray the category names to be formated
     * @return the formated string
     */
    @JvmStatic
    fun commaSeparate(categoryArray: Array<String?>): String {
        val buffer = StringBuilder()
        var i = 0
        val length = categoryArray.size
        while (i < length) {
            val heading = categoryArray[i]

            // Filter as required. Requirements as follows
            // 1. remove "Restaurants", eg, Italian Restaurants -> Italian
            // 2. filter "Restaurants"
            if (heading == null || "Restaurants".equals(heading, ignoreCase = true)) {
                i++
                continue
            }

            // Insert comma only when a valid category has been added to the string collection
            if (buffer.isNotEmpty()) buffer.append(", ")
            buffer.append(
                if (categoryArray[i]!!.endsWith(" Restaurants")) categoryArray[i]!!.substring(
                        0,
                        categoryArray[i]!!.length - 12
                ) else categoryArray[i]
            )
            i++
        }
        return buffer.toString()
    }

    /**
     * Returns a short label for a category: the initials of its first two words, or the first two
     * characters of a single word
     * @param categoryName
     * @return
     */
    @JvmStatic
    fun formatMyBookCategoryMissingText(categoryName: String?): String {
        if (categoryName == null) {
            return ""
        }
        val filter = StringBuilder()
        val trimmed = categoryName.trim { it <= ' ' }
        for (char in trimmed) {
            if (Character.isLetterOrDigit(char) || Character.isWhitespace(char)) {
                filter.append(char)
            }
        }
        val sequence = filter.toString()
        if (sequence.isEmpty()) {
            return trimmed.substring(0, minOf(2, trimmed.length))
        }
        val words = sequence.trim().split("[\\s]+".toRegex()).toTypedArray()
        filter.setLength(0)
        if (words.size >= 2) {
            filter.append(words[0][0])
            filter.append(words[1][0])
        } else if (words.size == 1) {
            if (words[0].length >= 2) {
                filter.append(words[0][0])
                filter.append(words[0][1])
            } else if (words[0].length == 1) {
                filter.append(words[0][0])
            }
        }
        return filter.toString()
    }

    /**
     * Formats the given timestamp as "Posted MM/dd/yyyy at h:mm AM/PM"
     *
     * @param lastUpdated
     * @return
     */
    @JvmStatic
    fun formatNotesTimestamp(lastUpdated: Long): String {
        val builder = StringBuilder()
        val timeInMillis = Math.min(System.currentTimeMillis(), lastUpdated)
        val greg = Calendar.getInstance()
        greg.timeInMillis = timeInMillis
        var month = greg[Calendar.MONTH]
        val day = greg[Calendar.DAY_OF_MONTH]
        val year = greg[Calendar.YEAR]
        var hour = greg[Calendar.HOUR]
        val minute = greg[Calendar.MINUTE]
        val ampm = greg[Calendar.AM_PM]
        builder.append("Posted ")
        if (month + 1 < 10) builder.append("0")
        builder.append(month + 1)
        builder.append("/")
        if (day < 10) builder.append("0")
        builder.append(day)
        builder.append("/")
        builder.append(year)
        builder.append(" at ")
        if (hour == 0) hour = 12
        builder.append(hour)
        builder.append(":")
        if (minute < 10) builder.append("0")
        builder.append(minute)
        builder.append(" ")
        builder.append(if (ampm == Calendar.AM) "AM" else "PM")
        return builder.toString()
    }

    /**
     * Formats the time difference (in milliseconds) to a nicer output
     *
     *
     *
     * Either in *.h or *.m or *.d format
     *
     *
     * @param lastUpdated
     * @param longFormat Should the returned time difference be in a long format
     * @return
     */
    fun formatLastUpdatedTimeRelative(
        lastUpdated: Long, longFormat: Boolean
    ): String {
        val builder = StringBuilder()
        val minuteDivisor = (60 * 1000).toLong()
        val hourDivisor = 60 * minuteDivisor
        val timeMillis = System.currentTimeMillis()
        val diff = timeMillis - lastUpdated
        var units: Long = 0
        if (diff >= 24 * hourDivisor) {
            units = diff / (24 * hourDivisor)
            builder.append(units)
            builder.append(if (longFormat) " day" else "d")
        } else if (diff >= hourDivisor) {
            units = diff / hourDivisor
            builder.append(units)
            builder.append(if (longFormat) " hour" else "h")
        } else if (diff < minuteDivisor) {
            builder.append(if (longFormat) "1 minute" else "1m")
        } else {
            units = diff / minuteDivisor
            builder.append(units)
            builder.append(if (longFormat) " minute" else "m")
        }
        if (units > 1 && longFormat) {
            builder.append("s")
        }
        builder.append(" ago")
        return builder.toString()
    }

    /**
     * Returns true if business has Services menu
     * @param business
     * @return
     */
    @JvmStatic
    fun hasServices(business: Business?): Boolean {
        if (business != null && business.hasMenu) {
            val type = business.menuCategory
            return (type != null
                    && "Services".equals(type, ignoreCase = true))
        }
        return false
    }

    /**
     * Returns true if business has Products menu
     * @param business
     * @return
     */
    @JvmStatic
    fun hasProducts(business: Business?): Boolean {
        if (business != null && business.hasMenu) {
            val type = business.menuCategory
            return (type != null
                    && "Products".equals(type, ignoreCase = true))
        }
        return false
    }

    /**
     * Returns true if business has Restaurant Menu
     * @param business
     * @return
     */
    @JvmStatic
    fun hasRestaurantMenu(business: Business?): Boolean {
        if (business != null && business.hasMenu) {
            val type = business.menuCategory
            return (type != null
                    && "Menu".equals(type, ignoreCase = true))
        }
        return false
    }

    /**
     * Formats the given restaurant price text to an appropriate value
     *
     * @param price the given restaurant price
     * @return the formatted price
     */
    @JvmStatic
    fun formatRestaurantPrice(price: Int): String {
        val pricebuilder = StringBuilder()
        for (i in 0 until price) {
            pricebuilder.append("$")
        }
        return pricebuilder.toString()
    }

    /**
     * Formats gas prices without a dollar sign, e.g. 2.07
     */
    @JvmStatic
    fun formatGasPrice(gasStation: GasStation, fuelType: String?): Spanned {
        val pos = (gasStation.getPrice(fuelType) * 100).toInt()
        return Spannable.Factory.getInstance().newSpannable("${pos / 100 % 10}.${pos / 10 % 10}${pos % 10}")
    }

    /**
     * Formats gas prices with dollar sign ($)
     *
     * Example: $2.07
     *
     * @param gasStation the gas station
     * @param fuelType type of fuel
     * @return formatted string
     */
    @JvmStatic
    fun formatGasPriceWithDollar(gasStation: GasStation, fuelType: String?): Spanned {
        val sb = StringBuilder()

        val pos = (gasStation.getPrice(fuelType) * 100).toInt()
        sb.append("$")
        sb.append(pos / 100 % 10)
        sb.append(".")
        sb.append(pos / 10 % 10)
        sb.append(pos % 10)
        return Spannable.Factory.getInstance().newSpannable(sb.toString())
    }

    /**
     * Gets the display name of a gas station
     *
     * @param gasStation the gas station
     * @return the display name of the gas station
     */
    @JvmStatic
    fun formatGasStationDisplayName(gasStation: GasStation): String {
        return if (gasStation.name != null) capitalize(gasStation.name as String) else if (gasStation.brandName != null) capitalize(gasStation.brandName as String) else ""
    }

    /**
     * Gets the formated updated time for a given fuel type
     *
     * @param gasStation the gas station
     * @param fuelType the fuel type
     * @return the time since the price was updated
     */
    @JvmStatic
    fun formatGasUpdated(gasStation: GasStation, fuelType: String?, fullString: Boolean): String {
        return formatLastUpdatedTimeRelative(
                gasStation.getDate(fuelType), fullString
        )
    }

    /**
     * Returns item count surrounded with
     *
     *              (x)
     *
     * The x could be in thousands place, eg, 9K+
     *
     * @return formatted string
     */
    @JvmStatic
    fun formatItemCount(count: Int): String {
        val builder = StringBuilder()
        builder.append("(")
        if (count > 999) {
            var result = (count / 1000).toDouble()
            builder.append(result.roundToInt())
            builder.append("K+")
        } else {
            builder.append(count)
        }
        builder.append(")")
        return builder.toString()
    }

    /**
     * Formats the address for a gas station
     *
     * @param station the gas station
     * @return the formatted gas station address
     */
    @JvmStatic
    fun formatGasAddress(station: GasStation): String {
        val addressBuilder = StringBuilder()
        if (!TextUtils.isEmpty(station.address1)) addressBuilder.append(
                capitalize((station.address1)!!)
        )
        if (!TextUtils.isEmpty(station.address2)) {
            if (addressBuilder.isNotEmpty()) addressBuilder.append(", ")
            addressBuilder.append(capitalize((station.address2)!!))
        }
        if (!TextUtils.isEmpty(station.city)) {
            if (addressBuilder.isNotEmpty()) addressBuilder.append(", ")
            addressBuilder.append(station.city)
        }
        if (!TextUtils.isEmpty(station.state)) {
            if (addressBuilder.isNotEmpty()) addressBuilder.append(", ")
            addressBuilder.append(station.state)
        }
        return addressBuilder.toString()
    }

    /**
     * Tests the validity of email address
     *
     * @param email the email address
     * @return true if valid or false otherwise
     */
    @JvmStatic
    fun isEMailValid(email: String?): Boolean {
        val EMAIL_PATTERN = "^\\s*\\S+\\@\\S+\\.\\S+\\s*$"
        val pattern = Pattern.compile(EMAIL_PATTERN)
        val matcher = pattern.matcher(email)
        return matcher.find()
    }

    // //////////////////////////
    // Ad display formatting
    // //////////////////////////
    /**
     * Returns true if phone number for ad exists
     *
     * @param ad
     * @return
     */
    fun hasPhone(ad: AdPPC): Boolean {
        return !TextUtils.isEmpty(ad.phone)
    }

    /**
     * Returns true if location for ad exists
     *
     * @param ad
     * @return
     */
    fun hasAddress(ad: AdPMP): Boolean {
        return !TextUtils.isEmpty(ad.address)
    }

    /**
     * Returns true if ad PMP display Url exists
     *
     * @param ad
     * @return
     */
    fun hasDisplayWebsite(ad: AdPMP): Boolean {
        return !TextUtils.isEmpty(ad.displayUrl)
    }

    /**
     * Returns true if ad PMP destination Url exists
     *
     * @param ad
     * @return
     */
    fun hasDestinationWebsite(ad: AdPMP): Boolean {
        return !TextUtils.isEmpty(ad.destinationUrl)
    }

    /**
     * Returns true description for the PMP Ad exists
     *
     * @param ad
     * @return
     */
    fun hasDescription(ad: AdPMP): Boolean {
        return (!TextUtils.isEmpty(ad.description1)
                || !TextUtils.isEmpty(ad.description2))
    }

    /**
     * Returns true description for the PPC Ad exists
     *
     * @param ad
     * @return
     */
    fun hasDescription(ad: AdPPC): Boolean {
        return (!TextUtils.isEmpty(ad.description1)
                || !TextUtils.isEmpty(ad.description2))
    }

    /**
     * Returns true if Google sign-in is supported on this device.
     */
    fun isGoogleSignInSupported(context: Context?): Boolean {
        return AppUtil.isGooglePlayServicesAvailable(context)
    }

    /**
     * Cleans up html content for display: <P> tags become double line breaks, <UL> and <OL> tags
     * are dropped, <LI> items are indented with a bullet, and repeated or trailing line breaks
     * are collapsed.
     *
     * @param contents - the html string
     * @return beautified text for the html content
     */
    @JvmStatic
    fun handleHtml(contents: String): String {
        val tempContents = contents.replace("<[pP]\\s*>".toRegex(), "")
        var decoded = tempContents.replace("</?[pP]\\s*>".toRegex(), "<br/><br/>")
        decoded = decoded.replace("</?[uUoO][lL]\\s*/?>".toRegex(), "")
        decoded = decoded.replace("<[lL][iI]\\s*>".toRegex(), "&nbsp;&nbsp;&nbsp;&nbsp;&#8226;&nbsp;")
        decoded = decoded.replace("</?[lL][iI]\\s*>".toRegex(), "<br/>")
        decoded = decoded.replace("&quot;".toRegex(), "\"")

        // Replace vertical lines with html line break
        decoded = decoded.replace("\\|".toRegex(), "<br/>")

        // Replace new lines with html line breaks
        decoded = decoded.replace("\n".toRegex(), "<br/>")

        // Collapse three or more line breaks in a row into two
        decoded = decoded.replace(
                "(\\s*<[bB][rR]\\s*/?>\\s*){3,}".toRegex(), "<br/><br/>"
        )

        // Drop trailing line breaks
        decoded = decoded.replace("(\\s*<[bB][rR]\\s*/?>\\s*)+\\z".toRegex(), "")
        return decoded.trim { it <= ' ' }
    }

    @JvmStatic
    fun setPhoneNumberToTenDigits(phoneNumInStr: String): String {
        val phone = StringBuilder()
        val len = phoneNumInStr.length
        if (len > 10) {
            for (i in 0 until len) {
                val achar = phoneNumInStr[i]
                if (Character.isDigit(achar)) {
                    phone.append(achar)
                }
            }
            return phone.toString().takeLast(10)
        }
        return phoneNumInStr
    }

    @JvmStatic
    fun formatMenuSnippet(menuSnippet: String): Spanned {
        var truncatedMenuSnippet = Pattern.compile("<[bB]\\s*>")
            .matcher(menuSnippet)
            .replaceAll("<font color='#C02B00'><b>")
        truncatedMenuSnippet = Pattern.compile("</[bB]\\s*>")
            .matcher(truncatedMenuSnippet)
            .replaceAll("</b></font>")
        return Html.fromHtml(truncatedMenuSnippet)
    }

    /**
     * Formats the time elapsed since the given timestamp, or the date if it is a day or more ago
     *
     * @param valueToFormat value to be formatted
     * @return formatted string
     */
    @JvmStatic
    fun formatMyHistoryUpdated(valueToFormat: Long, context: String?): String {
        val logOffset = 1000L
        val minuteOffset: Long = 60 * logOffset
        val hourOffset: Long = 60 * minuteOffset
        val dayOffset = 24 * hourOffset
        var dateAdded = false
        var		diff			= System.currentTimeMillis() - valueToFormat;
        var		rval			= 0L
        var		postfix			:String			= "";
        val s = StringBuilder()

        if (diff >= dayOffset) {
            dateAdded = true
            s.append(formatDate(valueToFormat, "MM/dd/yyyy"))
            rval = 1
        } else if (diff >= hourOffset) {
            rval = diff / hourOffset
            postfix = " hour"
            s.append(rval).append(postfix)
        } else if (diff >= minuteOffset) {
            rval = diff / minuteOffset
            postfix = " minute"
            s.append(rval).append(postfix)
        } else if (diff < logOffset) {
            postfix = " less than a minute"
            s.append(postfix)
        } else {
            rval = diff / logOffset
            postfix = " second"
            s.append(rval).append(postfix)
        }
        if (rval > 1) {
            s.append("s")
        }
        if (!dateAdded) {
            s.append(" ago")
        }
        return s.toString()
    }

    fun formatDidYouMeanText(context: Context, suggestion: String?): SpannableStringBuilder {
        val text = String.format(context.getString(R.string.did_you_mean), suggestion)
        val color = getColor(context, R.color.text_color_black55)
        val builder = SpannableStringBuilder(text)
        val span = ForegroundColorSpan(getColor(context, android.R.color.white))
        // highlight the suggestion, then tint the whole text
        builder.setSpan(
            span,
            text.indexOf(suggestion!!),
            text.indexOf(suggestion) + suggestion.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        builder.setSpan(
            StyleSpan(Typeface.BOLD),
            text.indexOf(suggestion),
            text.indexOf(suggestion) + suggestion.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        builder.setSpan(ForegroundColorSpan(color), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    // The older business pages (mip/*) read listings as JSON; these read and format their fields.

    /** The value under key as text, or null when it is missing, JSON null or empty. */
    @JvmStatic
    fun jsonOptString(json: JSONObject, key: String): String? = JSONUtil.optString(json, key)?.ifEmpty { null }

    @JvmStatic
    fun commaSeparate(values: JSONArray): String = commaSeparate(Array(values.length()) { jsonArrayString(values, it) })

    private fun jsonArrayString(values: JSONArray, i: Int): String? = if (values.isNull(i)) null else values.optString(i)

    @JvmStatic
    fun convertDensityPixel(dip: Int, context: Context): Int = Utilities.convertDensityPixel(dip, context)

    /** The first of the description's additional urls, null when there is none. */
    @JvmStatic
    fun getBusinessWebsite(business: JSONObject): String? {
        val urls = business.optJSONObject("description")?.optJSONArray("additional_urls") ?: return null
        return urls.optJSONObject(0)?.let { jsonOptString(it, "destination") }
    }

    /** The listing's cuisines, comma separated; null when it names none. */
    @JvmStatic
    fun getRestaurantCuisine(business: JSONObject): String? =
        business.optJSONObject("features")?.optJSONArray("cuisine")?.let { commaSeparate(it) }?.ifEmpty { null }

    /** The highest of the listing's restaurant price levels (1 to 4), 0 when it has none. */
    @JvmStatic
    fun getRestaurantPrice(business: JSONObject): Int = Business.parseRestaurantPrice(business)

    @JvmStatic
    fun getVideoMovieUrl(business: JSONObject): String? =
        business.optJSONObject("video_ad")?.let { jsonOptString(it, "video_url") }

    @JvmStatic
    fun getVideoImageUrl(business: JSONObject): String? = Business.parseVideoImageUrl(business)

    /** The listing's content provider code ("CS", "IPF", ...), null when it names none. */
    @JvmStatic
    fun getContentProvider(business: JSONObject): String? =
        business.optJSONObject("impression_data")?.let { jsonOptString(it, "content_provider") }

    @JvmStatic
    fun businessAllowsPhotosUpload(business: JSONObject): Boolean = Business.parsePhotosUploadAllowed(business)

    @JvmStatic
    fun getBusinessYPId(business: JSONObject): String? = jsonOptString(business, "id")

    /** A value of the listing, else of its impression data. */
    private fun listingOrImpression(business: JSONObject, key: String): String? =
        jsonOptString(business, key) ?: business.optJSONObject("impression_data")?.let { jsonOptString(it, key) }

    @JvmStatic
    fun getBusinessListingId(business: JSONObject): String? = listingOrImpression(business, "listing_id")

    @JvmStatic
    fun getBusinessImpressionId(business: JSONObject): String? = listingOrImpression(business, "impression_id")

    @JvmStatic
    fun getBusinessHeading(business: JSONObject): String? = getBusinessHeading(Business.parse(business))

    @JvmStatic
    fun getPhotoImagePath(photo: JSONObject): String? = jsonOptString(photo, "image_path")

    @JvmStatic
    fun getGraphicImageUrl(business: JSONObject): String? = Business.parseBannerImageUrl(business)

    @JvmStatic
    fun businessAllowsPhotosDisplay(business: JSONObject): Boolean = Business.parsePhotosDisplayAllowed(business)

    /** The image of the listing's deal of the day (its first coupon from source "DOD"), null when it has none. */
    @JvmStatic
    fun getDOTDImageUrl(business: JSONObject): String? {
        val coupons = business.optJSONArray("coupons") ?: return null
        val dotd = (0 until coupons.length()).mapNotNull { coupons.optJSONObject(it) }
            .firstOrNull { "DOD" == it.optString("coupon_source_code") } ?: return null
        return dotd.optJSONObject("coupon_attrs")?.let { jsonOptString(it, "coupon_image_url") }
    }

    /** Enables or disables the view and every view inside it. */
    @JvmStatic
    fun setViewEnabled(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        if (view is ViewGroup) for (i in 0 until view.childCount) setViewEnabled(view.getChildAt(i), enabled)
    }

    @JvmStatic
    fun removeFromParent(view: View) = com.pelnonix.android.util.ViewUtil.removeFromParent(view)

    /** Whether one of the listing's coupons is a deal of the day (source "DOD"). */
    @JvmStatic
    fun businessHasDOTD(business: JSONObject): Boolean {
        val coupons = business.optJSONArray("coupons") ?: return false
        return (0 until coupons.length()).any { "DOD" == coupons.optJSONObject(it)?.optString("coupon_source_code") }
    }

    /** The time until a deal of the day ends, e.g. "2 days left", "5 hours left", "Expired". */
    @JvmStatic
    fun formatDOTDTimeLeft(expiration: Date): String {
        val left = expiration.time - System.currentTimeMillis()
        if (left <= 0) return "Expired"
        val days = TimeUnit.MILLISECONDS.toDays(left)
        val hours = TimeUnit.MILLISECONDS.toHours(left)
        val (count, unit) = if (days > 0) days to "day" else if (hours > 0) hours to "hour" else maxOf(1, TimeUnit.MILLISECONDS.toMinutes(left)) to "minute"
        return "$count $unit" + (if (count > 1) "s" else "") + " left"
    }

    /** Whether the listing is a theatre with showtimes (it names a showtimes source id). */
    @JvmStatic
    fun businessHasShowtime(business: JSONObject): Boolean = Business.parseTheaterId(business) != null

    /** Whether the listing has a video: an id longer than one character. */
    @JvmStatic
    fun businessHasVideo(business: JSONObject): Boolean = (Business.parseVideoId(business)?.length ?: 0) > 1

    @JvmStatic
    fun businessHasMenu(business: JSONObject): Boolean = "true".equals(business.optString("has_menu_text"), ignoreCase = true)

    @JvmStatic
    fun businessHasCoupon(business: JSONObject): Boolean = "Y".equals(business.optString("coupon_flag"), ignoreCase = true)

    /** date read with inputFormat and written with outputFormat; the date as given when it does not parse. */
    @JvmStatic
    fun formatDate(date: String, inputFormat: String, outputFormat: String): String = try {
        formatDate(SimpleDateFormat(inputFormat, Locale.US).parse(date), outputFormat)
    } catch (e: ParseException) {
        date
    }

    @JvmStatic
    fun formatCouponExpiration(date: String): String = "Expires $date"

    @JvmStatic
    fun formatGasUpdateTime(updated: Long): String = "Updated " + formatLastUpdatedTimeRelative(updated, true)

    @JvmStatic
    fun formatGasPrice(price: Double): String = String.format(Locale.US, "$%.2f", price)

    /** The station's place among those compared. */
    @JvmStatic
    fun formatGasRank(rank: Int): String = "#$rank"

    /** e.g. "PG-13, 1 hr 45 min"; either part may be missing. */
    @JvmStatic
    fun formatMovieDetails(ratingCode: String?, runTime: Int): String {
        val parts = ArrayList<String>()
        if (ratingCode != null) parts.add(ratingCode)
        if (runTime >= 60) parts.add("${runTime / 60} hr" + if (runTime % 60 > 0) " ${runTime % 60} min" else "")
        else if (runTime > 0) parts.add("$runTime min")
        return parts.joinToString(", ")
    }

    @JvmStatic
    fun formatReviewSource(source: String): String = "from $source"

    @JvmStatic
    fun formatReviewAuthor(author: String?, date: String?): String =
        listOfNotNull(author?.let { "by $it" }, date?.let { "on $it" }).joinToString(" ")

    @JvmStatic
    fun formatReviewsTotal(total: Int): String = if (total == 1) "1 Review" else "$total Reviews"

    @JvmStatic
    fun formatPhotoCount(count: Int): String = if (count == 1) "1 Photo" else "$count Photos"

    /** The price level and cuisine on one line, e.g. "$$ - Italian". */
    @JvmStatic
    fun createRestaurantInfo(price: String, cuisine: String?): CharSequence =
        listOf(price, cuisine).filter { !it.isNullOrEmpty() }.joinToString(" - ")

    @JvmStatic
    fun formatEventTime(start: String, end: String?): String = if (end == null) start else "$start - $end"

    @JvmStatic
    fun formatEventVenue(venue: String): String = "at $venue"

    /** The number as given; longer than maxLength, its "(area code) " prefix is drawn smaller to fit. */
    @JvmStatic
    fun shrinkAreaCode(phone: String, maxLength: Int): CharSequence {
        val closing = phone.indexOf(") ")
        if (phone.length <= maxLength || !phone.startsWith("(") || closing < 0) return phone
        val text = SpannableString(phone)
        text.setSpan(RelativeSizeSpan(0.75f), 0, closing + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return text
    }

    /** The image scaled to width pixels wide, keeping its shape; null when the bytes are no image. */
    @JvmStatic
    fun convertBitmap(context: Context, bytes: ByteArray, width: Int): Drawable? {
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        val height = if (width > 0) bitmap.height * width / bitmap.width else bitmap.height
        val scaled = if (width > 0) android.graphics.Bitmap.createScaledBitmap(bitmap, width, maxOf(height, 1), true) else bitmap
        return BitmapDrawable(context.resources, scaled)
    }

    /** Puts replacement where view is in its parent, with view's layout params. */
    @JvmStatic
    fun replaceInParent(view: View, replacement: View) {
        val parent = view.parent as ViewGroup
        val index = parent.indexOfChild(view)
        parent.removeViewAt(index)
        parent.addView(replacement, index, view.layoutParams)
    }
}
