/*
 * Holds the chosen gas-station filters (eight amenity flags, a brand selection number and a brand
 * name) and turns them into a list of GasFilter entries. It is Parcelable so it can be passed
 * between Android components. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them: nine flag bytes, then an int, then a nullable string. The two methods
 * must change together, or every later field is read from the wrong place. selectedItems builds a
 * new list on each read from the current field values.
 */
package com.pelnonix.android.ypmobile.gas

import android.os.Parcel
import android.os.Parcelable

import com.pelnonix.android.ypmobile.R

import java.util.ArrayList

class GasStationFilters : Parcelable {
    var isHasCashDiscount: Boolean = false
    var isHasAtm: Boolean = false
    private var hasAutoRepair: Boolean = false
    private var hasEmergencyService: Boolean = false
    var isOpen247: Boolean = false
    private var hasCarWash: Boolean = false
    private var hasStore: Boolean = false
    private var hasEatery: Boolean = false
    private var isReset: Boolean = false
    /**
     * Only values above 1 add a brand entry to selectedItems.
     */
    var gasBrandSelect: Int = 0
    /**
     * Must be non-null whenever gasBrandSelect is above 1, because selectedItems reads it with !!.
     */
    private var gasName: String? = null

    constructor()

    protected constructor(`in`: Parcel) {
        // Each Boolean travels as one byte: written as 1 or 0, and any nonzero byte reads back as
        // true.
        isHasCashDiscount = `in`.readByte().toInt() != 0
        isHasAtm = `in`.readByte().toInt() != 0
        hasAutoRepair = `in`.readByte().toInt() != 0
        hasEmergencyService = `in`.readByte().toInt() != 0
        isOpen247 = `in`.readByte().toInt() != 0
        hasCarWash = `in`.readByte().toInt() != 0
        hasStore = `in`.readByte().toInt() != 0
        hasEatery = `in`.readByte().toInt() != 0
        isReset = `in`.readByte().toInt() != 0
        gasBrandSelect = `in`.readInt()
        gasName = `in`.readString()
    }

    /**
     * Entries come out in a fixed order: brand first, then emergency service, cash discount, ATM,
     * auto repair, 24 hours, car wash, store and eatery. For example, brand 3 with ATM and car
     * wash set gives three entries in that order; with nothing selected the list is empty.
     */
    val selectedItems: ArrayList<GasFilter>
        get() {
            val gasFilters = ArrayList<GasFilter>()

            if (gasBrandSelect > 1) {
                // The brand entry carries the name, icon 0 and an empty string, and keeps the
                // select number on the GasFilter.
                val gasFilter = GasFilter(gasName!!, 0, "")
                gasFilter.select = gasBrandSelect
                gasFilters.add(gasFilter)
            }
            if (hasEmergencyService) {
                // Amenity entries carry no name, just an icon and a "key:value" string; all use
                // the uber_service key except 24 hours, which uses 24_hours:1.
                gasFilters.add(GasFilter(null, R.drawable.ic_gas_amenities_emergency, "uber_service:Emergency Service"))
            }
            if (isHasCashDiscount) {
                gasFilters.add(GasFilter(null, R.drawable.ic_gas_amenities_cash_discount, "uber_service:Cash Discount"))
            }
            if (isHasAtm) {
                gasFilters.add(GasFilter(null, R.drawable.ic_gas_amenities_atm, "uber_service:ATM"))
            }
            if (hasAutoRepair) {
                gasFilters.add(GasFilter(null, R.drawable.ic_gas_amenities_repair, "uber_service:Auto Repair"))
            }
            if (isOpen247) {
                gasFilters.add(GasFilter(null, R.drawable.ic_gas_amenities_24_hrs, "24_hours:1"))
            }
            if (hasCarWash) {
                gasFilters.add(GasFilter(null, R.drawable.ic_gas_amenities_carwash, "uber_service:Car Wash"))
            }
            if (hasStore) {
                gasFilters.add(GasFilter(null, R.drawable.ic_gas_amenities_store, "uber_service:Store"))
            }
            if (hasEatery) {
                gasFilters.add(GasFilter(null, R.drawable.ic_gas_amenities_eatery, "uber_service:Eatery"))
            }

            return gasFilters
        }

    fun hasAutoRepair(): Boolean {
        return hasAutoRepair
    }

    fun hasCarWash(): Boolean {
        return hasCarWash
    }

    fun hasEatery(): Boolean {
        return hasEatery
    }

    fun hasEmergencyService(): Boolean {
        return hasEmergencyService
    }

    fun hasStore(): Boolean {
        return hasStore
    }

    fun setGasName(gasName: String?) {
        this.gasName = gasName
    }

    fun setHasAutoRepair(hasAutoRepair: Boolean) {
        this.hasAutoRepair = hasAutoRepair
    }

    fun setHasCarWash(hasCarWash: Boolean) {
        this.hasCarWash = hasCarWash
    }

    fun setHasEatery(hasEatery: Boolean) {
        this.hasEatery = hasEatery
    }

    fun setHasEmergencyService(hasEmergencyService: Boolean) {
        this.hasEmergencyService = hasEmergencyService
    }

    fun setHasStore(hasStore: Boolean) {
        this.hasStore = hasStore
    }

    fun setReset(isReset: Boolean) {
        this.isReset = isReset
    }

    /**
     * 0 because the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeByte((if (isHasCashDiscount) 1 else 0).toByte())
        dest.writeByte((if (isHasAtm) 1 else 0).toByte())
        dest.writeByte((if (hasAutoRepair) 1 else 0).toByte())
        dest.writeByte((if (hasEmergencyService) 1 else 0).toByte())
        dest.writeByte((if (isOpen247) 1 else 0).toByte())
        dest.writeByte((if (hasCarWash) 1 else 0).toByte())
        dest.writeByte((if (hasStore) 1 else 0).toByte())
        dest.writeByte((if (hasEatery) 1 else 0).toByte())
        dest.writeByte((if (isReset) 1 else 0).toByte())
        dest.writeInt(gasBrandSelect)
        // writeString accepts null, so a missing brand name comes back as null.
        dest.writeString(gasName)
    }

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that Android looks up to
     * rebuild Parcelable objects.
     */
    companion object CREATOR: Parcelable.Creator<GasStationFilters> {
        override fun createFromParcel(`in`: Parcel): GasStationFilters {
            return GasStationFilters(`in`)
        }

        override fun newArray(size: Int): Array<GasStationFilters?> {
            return arrayOfNulls(size)
        }
    }
}
