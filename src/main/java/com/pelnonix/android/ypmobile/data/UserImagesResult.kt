package com.pelnonix.android.ypmobile.data

import org.json.JSONObject

/**
 * One page of a user's images (v2/users/images). images stays null when the answer has none.
 */
class UserImagesResult {
    @JvmField
    var images: Array<UserImage>? = null
    @JvmField
    var imagesCount = 0

    companion object {
        @JvmStatic
        fun parse(json: JSONObject): UserImagesResult {
            val result = UserImagesResult()
            json.optJSONArray("images")?.let { result.images = UserImage.parseArray(it) }
            result.imagesCount = json.optInt("total_count")
            return result
        }
    }
}
