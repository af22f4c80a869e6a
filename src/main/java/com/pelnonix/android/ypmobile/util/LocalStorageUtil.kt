package com.pelnonix.android.ypmobile.util

import android.content.SharedPreferences
import android.util.Base64
import android.util.Base64InputStream
import android.util.Base64OutputStream
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessDescription
import com.pelnonix.android.ypmobile.data.BusinessImpression
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Review
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * Class that stores locally written reviews and the photo information of unverified users.
 */
class LocalStorageUtil private constructor() {
    /**
     * This must stay above the two map initializers, because property initializers run in
     * declaration order and both reads use mPrefs.
     */
    private val mPrefs: SharedPreferences = Data.userSettings().pref
    @JvmField
    var mSavedReviewMap: HashMap<String, Review>? = readLocalReviews()
    private val mSavedUnverifiedUserPhotoMap: HashMap<String?, HashMap<String, Int>?> = readUnverifiedUserPhotos()

    /**
     * YP_ID and LISTING_ID will be the same, but both values are set.
     * Also create business object because our review business detail is based on our Business class.
     *
     * @param savedReviewHashMap HashMap<String, Review>
     */
    private fun createBusinessObjects(savedReviewHashMap: HashMap<String, Review>) {
        val reviewArrayList = ArrayList(savedReviewHashMap.values)
        // The loop iterates over a copy of the values, so the map's own value collection is not
        // walked directly.
        for (review in reviewArrayList) {
            // Create business object from review
            if (review.business != null) {
                // Reviews that already carry a Business object are left untouched.
                continue
            }

            // This builds a Business from the flat fields stored on the review, so business detail
            // screens can show it.
            review.business = Business()
            review.business.name = review.businessName
            review.business.impression = BusinessImpression()
            review.business.impression.ypId = review.businessYpId
            review.business.impression.listingId = review.businessListingId
            review.business.impression.listingId = review.businessYpId
            review.business.address = review.businessAddress
            review.business.zip = review.businessZip
            review.business.city = review.businessCity
            review.business.state = review.businessState
            review.business.phone = review.businessPhone
            review.business.distance = review.distance
            // When there is no website, description stays unset rather than being an empty
            // BusinessDescription.
            if (review.webSite != null) {
                review.business.description = BusinessDescription()
                review.business.description.website = review.webSite
            }
            review.business.externalUrl = review.externalUrl
            review.business.tier = review.tier
            review.business.listingType = review.listingType
        }
    }

    /**
     * Load review information from share preference.
     *
     * @return HashMap<String, Review>
     */
    private fun readLocalReviews(): HashMap<String, Review> {
        // A missing preference reads as an empty string, which gives zero bytes and an empty map
        // with no decoding attempted.
        val savedReviewString = mPrefs.getString(LOCALLY_SAVED_REVIEW, "")
        val bytes = savedReviewString!!.toByteArray()
        var savedReviewHashMap: HashMap<String, Review> = HashMap<String, Review>()
        if (bytes.size == 0) {
            return savedReviewHashMap
        }
        var objectInput: ObjectInputStream? = null
        val inputStream = ByteArrayInputStream(bytes)
        // This decodes with the same Base64.DEFAULT flag that updatePreference uses to encode.
        val b64InputStream = Base64InputStream(inputStream, Base64.DEFAULT)
        try {
            objectInput = ObjectInputStream(b64InputStream)
            savedReviewHashMap = objectInput.readObject() as HashMap<String, Review>
        } catch (ex: EOFException) {
            // we made it to the end of the file - no worries
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }

        // This runs for every load, including after a failed read, when it has nothing to do.
        createBusinessObjects(savedReviewHashMap)
        return savedReviewHashMap
    }

    /**
     * Reads a map of all of the businesses for which the user has photos but these photos had not been uploaded since the user is an unverified user
     *
     * @return HashMap<String?, HashMap<String, Int>?>
     */
    private fun readUnverifiedUserPhotos(): HashMap<String?, HashMap<String, Int>?> {
        val savedPhotosString = mPrefs.getString(LOCALLY_SAVED_PHOTO, "")
        val bytes = savedPhotosString!!.toByteArray()
        // This map is only returned when the preference is empty or reading it failed.
        val savedPhotosHashMap: HashMap<String?, HashMap<String, Int>?> = HashMap<String?, HashMap<String, Int>?>()
        if (bytes.size == 0) {
            return savedPhotosHashMap
        }
        var objectInput: ObjectInputStream? = null
        val inputStream = ByteArrayInputStream(bytes)
        val b64InputStream = Base64InputStream(inputStream, Base64.DEFAULT)
        try {
            objectInput = ObjectInputStream(b64InputStream)
            return objectInput.readObject() as HashMap<String?, HashMap<String, Int>?>
        } catch (ex: EOFException) {
            // we made it to the end of the file - no worries
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }
        return savedPhotosHashMap
    }

    /**
     * This function is saving given data for given key.
     */
    private fun updatePreference(isReviewDataUpdate: Boolean) {
        val editor = mPrefs.edit()
        var objectOutput: ObjectOutputStream?
        val outputStream = ByteArrayOutputStream()
        try {
            objectOutput = ObjectOutputStream(outputStream)
            if (isReviewDataUpdate) {
                objectOutput.writeObject(mSavedReviewMap)
            } else {
                objectOutput.writeObject(mSavedUnverifiedUserPhotoMap)
            }
            val mapBytes = outputStream.toByteArray()
            objectOutput.close()
            outputStream.close()
            val b64OutputStream = ByteArrayOutputStream()
            // The serialized map is turned into Base64 text so it can be stored as a string
            // preference.
            val b64Encoder = Base64OutputStream(b64OutputStream, Base64.DEFAULT)
            b64Encoder.write(mapBytes)
            b64Encoder.close()
            b64OutputStream.close()
            val dataKey = if (isReviewDataUpdate) LOCALLY_SAVED_REVIEW else LOCALLY_SAVED_PHOTO
            val dataValue = if (isReviewDataUpdate) String(b64OutputStream.toByteArray()) else String(b64OutputStream.toByteArray())
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a disk failure is not reported here.
            editor.putString(dataKey, dataValue).apply()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Remove the unverified photo data after successfully submit the photos.
     */
    fun clearUnverifiedPhotoData() {
        // This throws if no user is signed in.
        val user = Data.appSession().user!!
        val userID = user.profile.userId

        // Remove information about this user's unverified photos now that the user has become verified
        if (mSavedUnverifiedUserPhotoMap.containsKey(userID)) {
            val userData = mSavedUnverifiedUserPhotoMap[userID]!!
            // The user's entry is emptied but kept, so hasUnverifiedUserPhotoForThisBusiness
            // returns false for every listing of this user.
            userData.clear()
            mSavedUnverifiedUserPhotoMap[userID] = userData
            updatePreference(false)
        }
    }

    /**
     * Remove local review information from map.
     *
     * @param listingId String
     */
    fun deleteLocalReview(listingId: String) {
        // The whole map is rewritten even when listingId was not present.
        mSavedReviewMap!!.remove(listingId)
        updatePreference(true)
    }

    /**
     * Remove local review information from map.
     */
    fun deleteLocalReviews() {
        // This stores a serialized empty map rather than removing the key, so the next read
        // deserializes an empty map.
        mSavedReviewMap = HashMap<String, Review>()
        updatePreference(true)
    }

    /**
     * Marks that an unverified user removed a photo from this business
     *
     * @param listingId String
     */
    fun deleteUnverifiedUserPhoto(listingId: String) {
        val user = Data.appSession().user

        // An unverified user has removed a photo. We now need to make sure this photo doesn't count towards the map of photos we need to upload once the user is verified
        if (user == null || user.profile.verified) {
            return
        }

        val userID = user.profile.userId

        // Remove information about this unverified photo
        if (mSavedUnverifiedUserPhotoMap.containsKey(userID)) {
            val userData = mSavedUnverifiedUserPhotoMap[userID]
            if (userData!!.containsKey(listingId)) {
                val numberOfLocallySavedPhotos = userData[listingId]
                // This decrements the pending count and drops the entry at zero. For example, 3
                // becomes 2, and 1 removes listingId.
                if (numberOfLocallySavedPhotos!! - 1 == 0) {
                    userData.remove(listingId)
                } else {
                    userData[listingId] = numberOfLocallySavedPhotos - 1
                }
            }
            // The map is persisted whenever the user has an entry, even if listingId was absent
            // from it.
            mSavedUnverifiedUserPhotoMap[userID] = userData
            updatePreference(false)
        }
    }

    /**
     * For unverified user, check whether we have saved review locally.
     *
     * @return Boolean
     */
    fun hasLocalReviewForThisBusiness(listingId: String?): Boolean {
        return mSavedReviewMap?.containsKey(listingId) == true
    }

    fun hasLocalReview(): Boolean {
        // A null check is still needed because mSavedReviewMap is a public var that callers can
        // set to null.
        return if (mSavedReviewMap == null) {
            false
        } else {
            !mSavedReviewMap!!.isEmpty()
        }
    }

    fun getNumLocalReviews(): Int {
        return mSavedReviewMap?.size ?: 0
    }

    /**
     * Check if the user has a photo for this business waiting to be uploaded
     *
     * @param listingId String
     * @return Boolean
     */
    fun hasUnverifiedUserPhotoForThisBusiness(listingId: String?): Boolean {
        val user = Data.appSession().user
        // With no signed-in user, userID is null and the lookup uses the null key, which this map
        // allows.
        val userID = user?.profile?.userId

        // This is true only when a count above zero is stored for this user and listing.
        return (mSavedUnverifiedUserPhotoMap.containsKey(userID)
                && mSavedUnverifiedUserPhotoMap[userID] != null
                && mSavedUnverifiedUserPhotoMap[userID]!!.containsKey(listingId)
                && mSavedUnverifiedUserPhotoMap[userID]!![listingId]!! > 0)
    }

    /**
     * Write unverified user photo information to map
     *
     * @param listingId String
     */
    fun writeUnverifiedUserPhotoInformation(listingId: String, numberOfPhotosSaved: Int) {
        val user = Data.appSession().user!!
        val userID = user.profile.userId
        var userData: HashMap<String, Int>
        if (mSavedUnverifiedUserPhotoMap.containsKey(userID)) {
            userData = mSavedUnverifiedUserPhotoMap[userID]!!
        } else {
            userData = HashMap<String, Int>()
        }
        // This replaces any earlier count instead of adding to it. For example, storing 2 then 3
        // leaves 3.
        userData[listingId] = numberOfPhotosSaved
        mSavedUnverifiedUserPhotoMap[userID] = userData
        updatePreference(false)
    }

    companion object {
        /**
         * singletion object
         */
        private val instance = LocalStorageUtil()

        @JvmStatic
        fun getInstance(): LocalStorageUtil = instance

        /**
         * local review storage key
         */
        private const val LOCALLY_SAVED_REVIEW = "review"
        /**
         * local photo storage key
         */
        private const val LOCALLY_SAVED_PHOTO = "photo"
    }
}
