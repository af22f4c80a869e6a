/*
 * Feeds hand-built JSON shaped like the API's answers to the data classes' parse methods and
 * checks the fields they derive. luigis is one listing reused by the search, business and coupon
 * tests. setUp gives Data the application context before each test, so tests can use Data's
 * settings and read Data.allRatingAttributes. The date tests check exact epoch milliseconds, and
 * one test switches the default locale to check number parsing.
 */
package com.pelnonix.android.ypmobile.data

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The result classes read from answers shaped like the app's API. */
@RunWith(RobolectricTestRunner::class)
class ResultParsingTest {
    /**
     * One paid listing with two rating attributes and one coupon: the first attribute is keyed
     * "Id"/"Name" and the second "id"/"name". ${'$'} writes a literal dollar sign inside the raw
     * string.
     */
    private val luigis = """
        {"ypid": "460001", "name": "Luigi's Pizzeria", "address": "312 W 5th St", "city": "Los Angeles",
         "state": "CA", "zip": "90013", "phone": "(213) 555-0101", "latitude": 34.0496, "longitude": -118.2509,
         "average_rating": 4.5, "rating_count": 2, "listing_id": "9100001", "is_paid": true,
         "rating_attributes": [{"Id": 1, "Name": "Food"}, {"id": 99, "name": "Parking"}],
         "coupons": [{"id": "c1", "coupon_title": "${'$'}5 off", "coupon_expiration_date": "2031-12-31",
                      "coupon_estimated_dollars": 5}]}"""

    @Before
    fun setUp() {
        Data.setContext(RuntimeEnvironment.getApplication())
    }

    @Test
    fun searchResultReadsListingsGeoAndSearchType() {
        val result = BusinessSearchResult.parse(JSONObject("""
            {"request_id": "r1", "search_type": "CATEGORY_SEARCH", "geo_location": {"city": "Los Angeles", "state": "CA"},
             "search_result": {"show_top_recommended": true, "business_listings": [$luigis,
               {"name": "Nowhere", "latitude": -10, "longitude": -10, "address": "1 Main"}]}}"""))

        assertEquals("r1", result.requestId)
        // The API's CATEGORY_SEARCH is read as "Category".
        assertEquals("Category", result.searchType)
        assertEquals("Los Angeles", result.city)
        assertTrue(result.showTopRecommended)
        assertEquals(2, result.businesses.size)
        // Luigi's has is_paid true and is expected to read as an advertiser.
        assertEquals("advertiser", result.businesses[0].listingType)
        // (-10, -10) marks a listing with no place: it loses its address and its pin.
        assertNull(result.businesses[1].address)
        assertFalse(result.businesses[1].mappable)
        assertEquals(0.0, result.businesses[1].latitude, 0.0)

        // An answer without search_result leaves businesses null, even when a top-level businesses
        // array is present.
        assertNull(BusinessSearchResult.parse(JSONObject("""{"businesses": []}""")).businesses)
    }

    @Test
    fun businessDetailsTakeRatingAttributesFromTheDatabase() {
        // Food is keyed "Id"/"Name" with capitals and still gets its positive and negative texts
        // from the database.
        val business = Business.parse(JSONObject(luigis))

        assertEquals("Luigi's Pizzeria", business.name)
        val food = business.businessRatingAttributes[0]
        assertEquals("Food", food.name)
        assertEquals("Delicious food", food.positiveAttribute)
        assertEquals("Bland food", food.negativeAttribute)
        // An id the database does not know keeps what the answer said.
        assertEquals("Parking", business.businessRatingAttributes[1].name)
        assertNull(business.businessRatingAttributes[1].positiveAttribute)
        // allRatingAttributes holds both texts of each attribute the database knows.
        assertTrue(Data.allRatingAttributes!!.containsAll(listOf("Great food", "Bad food", "Delicious food", "Bland food")))
    }

    @Test
    fun couponsAreFlattenedWithTheirBusinessDetails() {
        val result = CouponsSearchResult.parse(JSONObject(
            """{"search_result": {"business_listings": [$luigis, {"name": "No deals"}]}}"""))!!

        // The listing without coupons adds nothing, so two listings yield one coupon.
        assertEquals(1, result.coupons!!.size)
        val coupon = result.coupons!![0]!!
        // The flattened array holds the business's own coupon object, filled in with that
        // business's name and phone.
        assertSame(result.businesses[0].coupons[0], coupon)
        assertEquals("\$5 off", coupon.title)
        assertEquals("Luigi's Pizzeria", coupon.name)
        assertEquals("(213) 555-0101", coupon.phone)
    }

    @Test
    fun reviewsReadRatingsAndTheirAuthors() {
        val result = BusinessReviewsResult.parse(JSONObject("""
            {"total_available": 7, "business_reviews": [
              {"id": "rv1", "value": 4, "subject": "Good slice", "body": "Thin crust.",
               "created_at": "2024-03-01T18:30:00-0800", "author_user_id": 42,
               "rating_attribute_scores": [{"id": 1, "name": "Food", "score": 5}],
               "user_info": {"user": {"id": 42, "first_name": "Ann", "last_name": "None", "created_at": "2020-05-01 10:00:00 +0000"}}}]}"""))!!

        assertEquals(7, result.totalAvailable)
        val review = result.reviews!![0]
        // The value 4 becomes a double rating, and the numeric author id 42 is read as the string
        // "42".
        assertEquals(4.0, review.rating, 0.0)
        assertEquals("42", review.authorUserId)
        // 2024-03-01T18:30:00-0800 is 2024-03-02T02:30:00Z, which is 1709346600 seconds after the
        // epoch, so the -0800 offset is applied rather than dropped.
        assertEquals(1709346600000L, review.createdAt.time)
        assertEquals(5, review.ratingAttributes[0].score)
        // A last name of "None" means the first name is shown.
        assertEquals("Ann", review.userProfile.displayName)
    }

    @Test
    fun gasPricesAreRankedAndSortedByTheChosenGrade() {
        // Formatted in UTC with the z pattern, so A, B and D carry the current time as their price
        // time.
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        fun station(name: String, price: String, time: String, source: String) =
            """{"name": "$name", "features": {"final_regular_fuel_price": ["$price"],
                "final_regular_fuel_price_time": ["$time"], "final_regular_fuel_price_source": ["$source"]}}"""
        val result = GasPricesResult.parse(JSONObject("""{"search_result": {"business_listings": [
            ${station("A", "3.59", now, "opis")}, ${station("B", "3.19", now, "user")},
            ${station("C", "2.99", "2001-01-01 00:00:00 UTC", "user")}, ${station("D", "3.39", now, "opis")}]}}"""))

        // C's price is older than a week and not from OPIS, so it is dropped.
        assertEquals(0.0, result.gasStations[2].getPrice("regular"), 0.0)
        // With C out, the prices left are 3.59, 3.19 and 3.39, so the best is B's 3.19 and the
        // worst A's 3.59.
        assertEquals(3.19, result.gasRankings.bestRegular, 0.0)
        assertEquals(3.59, result.gasRankings.worstRegular, 0.0)

        Data.userSettings().gasGrade().set("regular")
        Data.userSettings().gasSort().set("price")
        // Sorting by price with the regular grade chosen leaves three names, cheapest first; C,
        // whose price was dropped, is not among them.
        result.getGasStationsSorted()
        assertArrayEquals(arrayOf("B", "D", "A"), result.gasStations.map { it.name }.toTypedArray())
    }

    @Test
    fun aGasStationWithoutFeaturesHasNoPrice() {
        val result = GasPricesResult.parse(JSONObject("""{"search_result": {"business_listings": [{"name": "A"},
            {"name": "B", "features": {"final_regular_fuel_price": ["3.19"], "final_regular_fuel_price_source": ["opis"]}}]}}"""))

        // A has no features and prices at 0; B's opis price, which has no timestamp, still counts
        // as the best.
        assertEquals(0.0, result.gasStations[0].getPrice("regular"), 0.0)
        assertEquals(3.19, result.gasRankings.bestRegular, 0.0)
    }

    @Test
    fun aGasAnswerWithoutSearchResultHasNoStations() {
        assertNull(GasPricesResult.parse(JSONObject("""{"request_id": "r2"}""")).gasStations)
    }

    @Test
    fun aCollectionWithoutNameOrSeparatorStillParses() {
        // Only code and count are given; parseArray must not fail on the missing name and
        // separator.
        val categories = FavoriteCategory.parseArray(JSONArray("""[{"code": "favorites", "count": 3}]"""))

        assertEquals("favorites", categories[0].code)
        assertEquals(3, categories[0].count)
    }

    @Test
    fun tripAdvisorReviewDatesKeepTheirZoneOffset() {
        val review = TripAdvReview.parse(JSONObject("""{"published_date": "2024-10-02T08:15:00-0700"}"""))

        // 08:15 at -0700 is 15:15 UTC on 2024-10-02, which is 1727882100 seconds after the epoch.
        assertEquals(1727882100000L, review.publishedDate.time)
    }

    @Test
    fun aTheaterWithoutCoordinatesStillParses() {
        // An empty latitude string reads as 0.0 instead of failing the parse.
        val theater = ShowtimesResult.parse(JSONObject("""{"theatre_id": "9001", "location": {"geo_code": {"latitude": ""}}}"""))

        assertEquals("9001", theater.theaterId)
        assertEquals(0.0, theater.location!!.latitude, 0.0)
    }

    @Test
    fun fuelPricesReadAlikeOnACommaDecimalDevice() {
        val before = Locale.getDefault()
        // German formatting uses a comma as the decimal sign; finally restores the previous
        // default so later tests keep their locale.
        Locale.setDefault(Locale.GERMANY)
        try {
            val business = Business.parse(JSONObject("""{"name": "A", "features": {"final_regular_fuel_price": ["3.451"], "foursquare_rating": ["8.79"]}}"""))
            // 3.451 is expected as 3.46, rounded up to the next cent, and 8.79 as 8.7, cut to one
            // decimal.
            assertEquals(3.46, business.features.unleadedPrice, 0.0)
            assertEquals(8.7, business.features.foursquare_average_rating, 0.0)
        } finally {
            Locale.setDefault(before)
        }
    }

    @Test
    fun userProfileReadsUserAttributesAndCounts() {
        val profile = UserProfile.parse(JSONObject("""
            {"current_user": true, "reviews": {"count": 3}, "images": {"count": 5},
             "user": {"id": 42, "first_name": "Ann", "last_name": "Lee", "display_name": "Ann L.",
                      "city": " Pasadena ", "state": "CA", "email": "ann@example.com",
                      "created_at": "2020-05-01 10:00:00 +0000",
                      "user_attributes": [{"attribute_name": "Foodie", "attribute_state": true},
                                          {"attribute_name": "Parent", "attribute_state": false}]}}"""))

        assertEquals("42", profile.userId)
        assertEquals("Ann L.", profile.displayName)
        // The city's surrounding spaces are trimmed before it is joined with the state.
        assertEquals("Pasadena, CA", profile.location)
        assertEquals(3, profile.reviewsCount)
        assertEquals(5, profile.imagesCount)
        // user_attributes become ptaAttributes in order, with attribute_state giving isChecked.
        assertEquals("Foodie", profile.ptaAttributes!![0].name)
        assertFalse(profile.ptaAttributes!![1].isChecked)
        // A profile created in 2020 is not flagged as a new user.
        assertFalse(profile.isNewUser)
    }
}
