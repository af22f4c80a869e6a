/*
 * Static helpers for review screens. convertArrayToMap indexes rating attributes by id.
 * getRatingAttributes uses that map to build an array in the order of a business's own rating
 * attributes. getUserStats formats review, photo and vote counts into one line separated by pipes.
 */
package com.pelnonix.android.ypmobile.util

import android.text.TextUtils
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.RatingAttribute

object ReviewRatingUtils {

    /**
     * Converts the given (rating attributes [Array]) to a [HashMap].
     *
     * @return the [HashMap] from [RatingAttribute]'s.
     */
    @JvmStatic
    fun convertArrayToMap(array: Array<RatingAttribute?>?): Map<Int, RatingAttribute> {
        val map = HashMap<Int, RatingAttribute>()
        // A null or empty array gives an empty map rather than null.
        if (array != null && array.isNotEmpty()) {
            for (ra in array) {
                // A null element throws here. When two attributes share an id, the later one
                // replaces the earlier.
                map[ra!!.id] = ra
            }
        }
        return map
    }

    /**
     * Method to create a list out of the rating attributes
     *
     * @return the [Array] of [RatingAttribute]
     */
    @JvmStatic
    fun getRatingAttributes(business: Business, ratingAttributeMap: Map<Int, RatingAttribute>): Array<RatingAttribute?>? {
        val businessRatingAttributes = business.businessRatingAttributes

        // Returns null, not an empty array, when the business has no rating attributes.
        if (businessRatingAttributes != null && businessRatingAttributes.isNotEmpty()) {
            // Same length and order as the business's list, so index i always matches the
            // business's i-th attribute.
            val ratingAttributeArray = arrayOfNulls<RatingAttribute>(businessRatingAttributes.size)
            for (i in businessRatingAttributes.indices) {
                if (ratingAttributeMap.containsKey(businessRatingAttributes[i].id)) {
                    ratingAttributeArray[i] = ratingAttributeMap[businessRatingAttributes[i].id]
                } else {
                    // An id with no entry in the map gets a new attribute carrying the business's
                    // id and name, with 0 as the third constructor argument.
                    ratingAttributeArray[i] = RatingAttribute(businessRatingAttributes[i].id, businessRatingAttributes[i].name, 0)
                }
            }
            return ratingAttributeArray
        }
        return null
    }

    /**
     * Method to build the User Stats str
     *
     * @return the formatted [String]
     */
    @JvmStatic
    fun getUserStats(reviewCount: Int, photoCount: Int, voteCount: Int): String {
        // For example, (1, 0, 3) gives "1 Review  |  3 Helpful Votes", while (0, 0, 0) gives an
        // empty string.
        val userStats = StringBuilder()

        if (reviewCount > 0) {
            userStats.append(String.format("%d Review", reviewCount))
            if (reviewCount > 1) {
                userStats.append("s")
            }
        }
        if (photoCount > 0) {
            // The separator is added only when an earlier part was written, so the string never
            // starts with a pipe.
            if (!TextUtils.isEmpty(userStats)) {
                userStats.append("  |  ")
            }
            userStats.append(String.format("%d Photo", photoCount))
            if (photoCount > 1) {
                userStats.append("s")
            }
        }

        if (voteCount > 0) {
            if (!TextUtils.isEmpty(userStats)) {
                userStats.append("  |  ")
            }
            userStats.append(String.format("%d Helpful Vote", voteCount))
            if (voteCount > 1) {
                userStats.append("s")
            }
        }

        return userStats.toString()
    }

}
