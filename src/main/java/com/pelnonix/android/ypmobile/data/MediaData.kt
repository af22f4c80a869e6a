/*
 * Collects a business's media from a JSON array. Entries whose "media_category" is "image" become
 * BusinessPhoto objects, "yp360" sets the 360 id, and "video_ad" fills the four video fields;
 * other categories and non-object elements are skipped. Because each yp360 or video_ad entry
 * overwrites the same fields, the last such entry in the array wins. marshall and unmarshall
 * round-trip all fields, including the photo array, under matching keys.
 */
package com.pelnonix.android.ypmobile.data

import android.annotation.SuppressLint
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.data.DataBlobStream
import com.pelnonix.android.util.JSONUtil
import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Media from a business.
 *
 *
 * Not a [Parcelable].
 */
@SuppressLint("ParcelCreator")
class MediaData : DataBlob {
    /**
     * None of the constructors sets this; it comes from unmarshall or from callers.
     */
    @JvmField
    var totalCount: Int = 0
    /**
     * The no-argument constructor leaves this unset, so reading it (or calling marshall) before
     * unmarshall or an assignment throws UninitializedPropertyAccessException.
     */
    lateinit var mdPhotos: Array<BusinessPhoto>
    @JvmField
    var mdYp360Id: String? = null
    var mdVideoImageUrl: String? = null
    var mdVideoId: String? = null
    @JvmField
    var mdVideoThumb: String? = null
    var mdVideoImgPath: String? = null

    internal constructor() {}

    /** Only photos, as a photos download gives them. */
    constructor(photos: Array<BusinessPhoto>) {
        mdPhotos = photos
    }

    internal constructor(dataArray: JSONArray) {
        val photos = ArrayList<BusinessPhoto>()
        for (i in 0 until dataArray.length()) {
            // optJSONObject returns null for elements that are not objects, and those are skipped.
            val dataObj = dataArray.optJSONObject(i) ?: continue

            // optString returns "" for a missing category, so such an entry matches no branch and
            // is ignored.
            if ("image" == dataObj.optString("media_category")) {
                val photo = BusinessPhoto(dataObj)
                photos.add(photo)
            } else if ("yp360" == dataObj.optString("media_category")) {
                parseData360(this, dataObj)
            } else if ("video_ad" == dataObj.optString("media_category")) {
                parseDataVideo(this, dataObj)
            }
        }
        // Always assigned here, as an empty array when no "image" entries were found.
        mdPhotos = photos.toTypedArray()
    }

    override fun marshall(): ByteArray {
        val stream = DataBlobStream()
        stream.write("videoImgUrl", mdVideoImageUrl)
        stream.write("videoId", mdVideoId)
        stream.write("videoThumb", mdVideoThumb)
        stream.write("videoImgPath", mdVideoImgPath)
        stream.write("yp360Id", mdYp360Id)
        stream.write("photos", mdPhotos)
        stream.write("totalCount", totalCount)
        return stream.marshall()
    }

    public override fun unmarshall(bs: ByteArray?) {
        val stream = DataBlobStream(bs)
        mdVideoImageUrl = stream.readString("videoImgUrl")
        mdVideoId = stream.readString("videoId")
        mdVideoThumb = stream.readString("videoThumb")
        mdVideoImgPath = stream.readString("videoImgPath")
        mdYp360Id = stream.readString("yp360Id")
        // The unchecked cast assumes the stream returns an array of BusinessPhoto for this key.
        mdPhotos = stream.readDataBlobArray("photos", BusinessPhoto::class.java) as Array<BusinessPhoto>
        totalCount = stream.readInt("totalCount")
    }

    companion object {

        private fun parseData360(data: MediaData, obj: JSONObject) {
            data.mdYp360Id = JSONUtil.optString(obj, "id")
        }

        private fun parseDataVideo(data: MediaData, obj: JSONObject) {
            data.mdVideoImageUrl = JSONUtil.optString(obj, "video_path")
            data.mdVideoId = JSONUtil.optString(obj, "id")
            data.mdVideoThumb = JSONUtil.optString(obj, "video_thumbnail_path")
            data.mdVideoImgPath = JSONUtil.optString(obj, "video_image_path")
        }
    }
}
