/*
 * Holds one image record that is built from a JSON object, copied field by field from another
 * Image, or restored from bytes. The JSON constructor fills each field it can find and leaves the
 * default (null or 0) for any key that is absent or cannot be parsed. marshall writes the fields
 * into a DataBlobStream under named keys, and unmarshall reads them back under the same keys, so
 * the two methods must change together. The thumbnail reference travels only through the copy
 * constructor. CREATOR rebuilds an instance by calling readFromParcel on a fresh default Image.
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.data.DataBlobStream
import com.pelnonix.android.util.DataUtil
import com.pelnonix.android.util.JSONUtil
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * An image blob.
 */
open class Image : DataBlob {
    /**
     * Stays null when "created_at" is missing or does not match the formatter's pattern.
     */
    var createdAt: Date? = null
    var updatedAt: Date? = null
        private set
    @JvmField
    var blobMediaType: String? = null
    @JvmField
    var userType: String? = null
    /**
     * Read from the JSON key "rating_id" and stored under "rating_id" as well, unlike the
     * camel-case keys used for the other fields.
     */
    var reviewId: String? = null
        private set
    @JvmField
    var id: String? = null
    /**
     * Kept as a string; the JSON constructor sets it only when "user_id" gives a positive number.
     */
    var userId: String? = null
    var user: String? = null
    var extId: String? = null
        private set
    @JvmField
    var imagePath: String? = null
    @JvmField
    var fullImagePath: String? = null
    @JvmField
    var caption: String? = null
    @JvmField
    var height: Int = 0
    @JvmField
    var width: Int = 0
    /**
     * These private ints have no accessor in this class; they move only through the constructors
     * and marshall/unmarshall.
     */
    private var typeId: Int = 0
    open var primary: Int = 0
    private var verified: Int = 0
    private var flagCount: Int = 0
    private var deleted: Int = 0
    private var state: Int = 0
    var userProfile: UserProfile? = null
        private set
    /**
     * The JSON constructor never sets the error fields; they come from unmarshall or from callers,
     * and they are still marshalled.
     */
    @JvmField
    var errorType: Int = 0
    @JvmField
    var errorMessage: String? = null

    // Thumbnail copied along with the image; not marshalled.
    private var defaultThumbnail: DefaultThumbnail? = null

    /**
     * Construct a default image.
     */
    constructor()

    /**
     * Copy constructor.
     */
    internal constructor(image: Image?) {
        // The parameter is nullable, but `!!` throws NullPointerException for null. The copy is
        // shallow: the Date, UserProfile and thumbnail objects are shared with the source, not
        // duplicated.
        createdAt = image!!.createdAt
        updatedAt = image.updatedAt
        id = image.id
        extId = image.extId
        imagePath = image.imagePath
        fullImagePath = image.fullImagePath
        blobMediaType = image.blobMediaType
        caption = image.caption
        userId = image.userId
        user = image.user
        userType = image.userType
        reviewId = image.reviewId
        height = image.height
        width = image.width
        typeId = image.typeId
        primary = image.primary
        verified = image.verified
        flagCount = image.flagCount
        deleted = image.deleted
        state = image.state
        userProfile = image.userProfile
        errorType = image.errorType
        errorMessage = image.errorMessage
        // Copied here but never written by marshall, so a copy keeps the thumbnail while a
        // marshall/unmarshall round trip loses it.
        defaultThumbnail = image.defaultThumbnail
    }

    /**
     * Construct an image from a json object.
     */
    internal constructor(json: JSONObject) {
        // The pattern is year-month-day, 24-hour time and a zone offset; Locale.US keeps parsing
        // independent of the device locale.
        val sdf: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZ", Locale.US)
        try {
            // getString throws JSONException for a missing key, and parse throws ParseException
            // for bad text; both are swallowed so the field stays null.
            createdAt = sdf.parse(json.getString("created_at"))
        } catch (ignored: ParseException) {
        } catch (ignored: JSONException) {
        }

        try {
            updatedAt = sdf.parse(json.getString("updated_at"))
        } catch (ignored: ParseException) {
        } catch (ignored: JSONException) {
        }

        blobMediaType = JSONUtil.optString(json, "blob_media_type")
        userType = JSONUtil.optString(json, "user_type")
        reviewId = JSONUtil.optString(json, "rating_id")
        id = JSONUtil.optString(json, "id")
        // optLong yields 0 for a missing or non-numeric value. So an absent "user_id" or 0 leaves
        // userId null, while 42 becomes "42".
        val userId = json.optLong("user_id")
        if (userId > 0) {
            this.userId = userId.toString()
        }
        user = JSONUtil.optString(json, "user")
        extId = JSONUtil.optString(json, "ext_id")
        imagePath = JSONUtil.optString(json, "image_path")
        fullImagePath = JSONUtil.optString(json, "full_image_path")
        caption = JSONUtil.optString(json, "caption")
        // optInt falls back to 0, so every missing numeric key reads as 0.
        height = json.optInt("height")
        width = json.optInt("width")
        typeId = json.optInt("type_id")
        primary = json.optInt("primary")
        deleted = json.optInt("deleted")
        verified = json.optInt("verified")
        flagCount = json.optInt("flag_count")
        state = json.optInt("state")
        // userProfile is set only when "user_info" is a JSON object; otherwise it stays null.
        val userInfo = json.optJSONObject("user_info")
        if (userInfo != null) {
            userProfile = UserProfile.parse(userInfo)
        }
    }

    /**
     * The key names here must match those read in unmarshall; errorType and errorMessage are
     * included, while defaultThumbnail is not.
     */
    override fun marshall(): ByteArray {
        val stream = DataBlobStream()

        // Write properties.
        DataUtil.writeDate(stream, "createdAt", createdAt)
        DataUtil.writeDate(stream, "updatedAt", updatedAt)
        stream.write("blobMediaType", blobMediaType)
        stream.write("userType", userType)
        stream.write("rating_id", reviewId)
        stream.write("id", id)
        stream.write("userId", userId)
        stream.write("user", user)
        stream.write("extId", extId)
        stream.write("imagePath", imagePath)
        stream.write("fullImagePath", fullImagePath)
        stream.write("caption", caption)
        stream.write("height", height)
        stream.write("width", width)
        stream.write("typeId", typeId)
        stream.write("primary", primary)
        stream.write("deleted", deleted)
        stream.write("verified", verified)
        stream.write("flagCount", flagCount)
        stream.write("state", state)
        // Written as a nested blob and read back in unmarshall with readDataBlob for UserProfile.
        stream.write("userProfile", userProfile)
        stream.write("errorType", errorType)
        stream.write("errorMessage", errorMessage)

        return stream.marshall()
    }

    /**
     * Overwrites every marshalled field, including errorType and errorMessage, with what the
     * stream holds; defaultThumbnail is left as it was.
     */
    override fun unmarshall(bs: ByteArray?) {
        val stream = DataBlobStream(bs)

        // Read properties.
        createdAt = DataUtil.readDate(stream, "createdAt")
        updatedAt = DataUtil.readDate(stream, "updatedAt")
        blobMediaType = stream.readString("blobMediaType")
        userType = stream.readString("userType")
        reviewId = stream.readString("rating_id")
        id = stream.readString("id")
        userId = stream.readString("userId")
        user = stream.readString("user")
        extId = stream.readString("extId")
        imagePath = stream.readString("imagePath")
        fullImagePath = stream.readString("fullImagePath")
        caption = stream.readString("caption")
        height = stream.readInt("height")
        width = stream.readInt("width")
        typeId = stream.readInt("typeId")
        primary = stream.readInt("primary")
        deleted = stream.readInt("deleted")
        verified = stream.readInt("verified")
        flagCount = stream.readInt("flagCount")
        state = stream.readInt("state")
        userProfile = stream.readDataBlob("userProfile", UserProfile::class.java) as UserProfile?
        errorType = stream.readInt("errorType")
        errorMessage = stream.readString("errorMessage")
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Image> = object : Parcelable.Creator<Image> {
            override fun createFromParcel(parcel: Parcel): Image {
                // Starts from the default constructor so that readFromParcel can populate the
                // fields.
                val dataBlob = Image()
                dataBlob.readFromParcel(parcel)

                return dataBlob
            }

            override fun newArray(size: Int): Array<Image?> {
                return arrayOfNulls(size)
            }
        }
    }
}
