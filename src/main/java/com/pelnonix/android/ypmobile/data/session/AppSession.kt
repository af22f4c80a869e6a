/*
 * Keeps app-wide session state: the current location, the signed-in user, joined promos and
 * several UI flags. The location is read and written under the shared LOCATION_MUTEX, and its
 * setter also derives lastDeviceLocation and fires a session change. The user setter persists the
 * user to app settings and fires USER, while setUserWithoutSessionChange persists without firing.
 * marshall and unmarshall carry only the location, its invalid flag, the user and the Uber flag;
 * every other field keeps its default after a restore.
 */
package com.pelnonix.android.ypmobile.data.session

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

import com.pelnonix.android.data.DataBlobStream
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.data.Promo
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.data.TopRatedCategory
import com.pelnonix.android.ypmobile.data.User

class AppSession : Session() {
    private var mLocation: Location? = null
    private var isLocationInvalid: Boolean = false
    private var mUser: User? = null
    /**
     * Filled only by the location setter, and only for locations whose source is 0.
     */
    var lastDeviceLocation: android.location.Location? = null
    var currentBottomNavId = 0
    var updateHistory = true
    /**
     * Not included in marshall, so it is empty after unmarshall into a new session.
     */
    var bottomNavigationStack = hashMapOf<Int, ArrayList<Intent>>()
    var isEnableCOVID19Message = false;
    var isUberAvailable = false
    var isEnablePrivacyPolicyDialog = false
    var topRatedCategories: List<TopRatedCategory>? = null
    var latCategoryUser: User? = null
    var latCategoryLocation: Location? = null
    /**
     * Stays null until addPromo or rearrangePromos succeeds, so until then promos falls back to
     * the user's profile.
     */
    private var mPromos: Array<Promo>? = null

    /** The PTA promos joined in this session, else the signed-in profile's; the first is the selected one. */
    val promos: Array<Promo>?
        get() = mPromos ?: mUser?.profile?.promos?.filterNotNull()?.toTypedArray()

    /**
     * The selected promo; null when promos is null or empty.
     */
    val promo: Promo?
        get() = promos?.firstOrNull()

    /** Appends a promo not joined yet (codes compared ignoring case). */
    fun addPromo(promo: Promo) {
        // The first successful call copies the profile promos into mPromos; e.g. profile [A, B]
        // with addPromo of code "b" leaves the list unchanged if B's code is "B", while a new code
        // C gives [A, B, C].
        val current = promos ?: arrayOf()
        if (current.none { it.code.equals(promo.code, true) }) mPromos = current + promo
    }

    /** Moves the promo at index to the front, making it the selected promo. */
    fun rearrangePromos(index: Int) {
        val current = promos ?: return
        // E.g. index 2 of [A, B, C] gives [C, A, B]; an index outside the array leaves the list
        // unchanged.
        if (index in current.indices) mPromos = arrayOf(current[index]) + current.filterIndexed { i, _ -> i != index }
    }

    var location: Location?
        get() {
            // Reads take the same lock as the setter, so they never see a half-updated location.
            synchronized(LOCATION_MUTEX) { return this.mLocation }
        }
        set(value) {
            synchronized(LOCATION_MUTEX) {
                mLocation = value
                // A null value marks the location invalid and fires LOCATION_INVALID instead of
                // LOCATION.
                isLocationInvalid = value == null
                if (value != null) {
                    // Listeners are called inside the synchronized block, so they run while
                    // LOCATION_MUTEX is held.
                    fireSessionChange(LOCATION)
                    // source 0 marks a fix taken from the device itself
                    if (value.source == 0) {
                        setLastDeviceLocation(value)
                    }
                } else {
                    fireSessionChange(LOCATION_INVALID)
                }
            }
        }

    private fun setLastDeviceLocation(location: Location) {
        // Only latitude and longitude are copied; the provider name is an empty string.
        lastDeviceLocation = android.location.Location("")
        lastDeviceLocation?.latitude = location.latitude
        lastDeviceLocation?.longitude = location.longitude
    }

    var user: User?
        get() {
            return mUser
        }
        set(value) {
            // A non-null user turns off the first-time OOBE setting and is saved to app settings;
            // null clears the saved user. USER is fired either way.
            mUser = value
            if (mUser != null) {
                Data.appSettings().oobeFirstTime().set(false)
                value?.saveToAppSettings()
            } else {
                User.clearFromAppSettings()
            }
            fireSessionChange(USER)
        }

    /**
     * Does the same persistence as the user setter but fires no USER change.
     */
    fun setUserWithoutSessionChange(user: User?) {
        mUser = user
        if (mUser != null) {
            Data.appSettings().oobeFirstTime().set(false)
            user?.saveToAppSettings()
        } else {
            User.clearFromAppSettings()
        }

    }

    /**
     * Writes mLocation directly, bypassing the getter's lock.
     */
    override fun marshall(): ByteArray {
        val blob = DataBlobStream()
        blob.write(LOCATION, this.mLocation)
        blob.write(LOCATION_INVALID, this.isLocationInvalid)
        blob.write(USER, this.mUser)
        blob.write("uberAvailable", this.isUberAvailable)
        return blob.marshall()
    }

    override fun unmarshall(byteArray: ByteArray?) {
        val blob = DataBlobStream(byteArray)
        mLocation = blob.readDataBlob(LOCATION, Location::class.java)
        isLocationInvalid = blob.readBoolean(LOCATION_INVALID)
        mUser = blob.readDataBlob(USER, User::class.java)
        isUberAvailable = blob.readBoolean("uberAvailable")
    }

    companion object {
        /**
         * These strings serve both as blob keys and as session-change names, so changing one
         * changes both.
         */
        @JvmField
        var LOCATION = "location"
        @JvmField
        var LOCATION_INVALID = "locationInvalid"
        @JvmField
        var USER = "user"

        /**
         * Kept in the companion object, so one lock is shared by every AppSession.
         */
        @JvmField
        val LOCATION_MUTEX = Any()

        @JvmField
        val CREATOR: Parcelable.Creator<AppSession> = object : Parcelable.Creator<AppSession> {
            // readFromParcel is inherited from Session and fills the fresh session.
            override fun createFromParcel(source: Parcel): AppSession {
                val session = AppSession()
                session.readFromParcel(source)
                return session
            }

            override fun newArray(size: Int): Array<AppSession?> {
                return arrayOfNulls(size)
            }
        }
    }
}
