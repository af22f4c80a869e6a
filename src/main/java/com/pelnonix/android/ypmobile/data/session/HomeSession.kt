/*
 * Holds home-screen data: shortcuts, gas prices, nearby groups, a survey and a pendingLocation
 * flag. Setting gas fires a GAS session change. The state can be saved in two ways, as a DataBlob
 * through marshall and unmarshall or as a Parcel through writeToParcel and CREATOR, and each pair
 * must write and read the fields in the same order and with the same keys.
 */
package com.pelnonix.android.ypmobile.data.session

import android.os.Parcel
import android.os.Parcelable

import com.pelnonix.android.data.DataBlobStream
import com.pelnonix.android.ypmobile.data.GasPricesResult
import com.pelnonix.android.ypmobile.data.HomeNearbyGroup
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.data.Survey

class HomeSession : Session() {
    private var mShortcuts: Array<String>? = null
    private var mGas: GasPricesResult? = null
    private var mNearby: Array<HomeNearbyGroup>? = null
    private var mSurvey: Survey? = null
    /**
     * Has no setter in this class; it is only saved and restored by the two persistence paths.
     */
    private var pendingLocation: Boolean = false

    var gas: GasPricesResult?
        get() = mGas
        set(value) {
            mGas = value
            // Fires on every assignment, including null or an unchanged value.
            fireSessionChange(HomeSession.GAS)
        }

    val survey: Survey?
        get() = mSurvey

    override fun marshall(): ByteArray {
        val blob = DataBlobStream()
        blob.write(SHORTCUTS, this.mShortcuts)
        // gas and survey are read through their getters, which return the backing fields
        // unchanged.
        blob.write(GAS, this.gas)
        blob.write(NEARBY, this.mNearby)
        blob.write(SURVEY, this.survey)
        blob.write("pendingLocation", this.pendingLocation)
        return blob.marshall()
    }

    override fun unmarshall(byteArray: ByteArray?) {
        val blob = DataBlobStream(byteArray)
        this.mShortcuts = blob.readStringArray(SHORTCUTS)
        this.mGas = blob.readDataBlob(GAS, GasPricesResult::class.java)
        this.mNearby = blob.readDataBlobArray(NEARBY, HomeNearbyGroup::class.java)
        this.mSurvey = blob.readDataBlob(SURVEY, Survey::class.java)
        this.pendingLocation = blob.readBoolean("pendingLocation")
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // The fields follow the superclass data in this order: shortcuts, gas, nearby, survey,
        // pendingLocation; createFromParcel must read them in the same order.
        dest.writeStringArray(mShortcuts)
        dest.writeParcelable(gas, flags)
        dest.writeTypedArray<HomeNearbyGroup>(mNearby, flags)
        dest.writeParcelable(survey, flags)
        // Written as byte 1 or 0, and read back as true for any non-zero byte.
        dest.writeByte((if (this.pendingLocation) 1 else 0).toByte())
    }

    companion object {
        /**
         * GAS and SURVEY can be read from outside but set only here, and serve as both blob keys
         * and session-change names.
         */
        var GAS = "gas"
            private set
        private var SHORTCUTS = "shortcuts"
        private var NEARBY = "nearby"
        var SURVEY = "survey"
            private set

        @JvmField
        val CREATOR: Parcelable.Creator<HomeSession> = object : Parcelable.Creator<HomeSession> {
            override fun createFromParcel(parcel: Parcel): HomeSession {
                val homeSession = HomeSession()
                // Reads the superclass part first, matching the super.writeToParcel call that
                // comes first in writeToParcel.
                homeSession.readFromParcel(parcel)
                homeSession.mShortcuts = parcel.createStringArray()
                homeSession.mGas = parcel.readParcelable(GasPricesResult::class.java.classLoader)
                // Rebuilt through HomeNearbyGroup.CREATOR; the cast turns the created array into
                // the field's type.
                homeSession.mNearby = parcel.createTypedArray(HomeNearbyGroup.CREATOR) as Array<HomeNearbyGroup>?
                homeSession.mSurvey = parcel.readParcelable(Survey::class.java.classLoader)
                homeSession.pendingLocation = parcel.readByte() != 0.toByte()
                return homeSession
            }

            override fun newArray(size: Int): Array<HomeSession?> {
                return arrayOfNulls(size)
            }
        }
    }
}
