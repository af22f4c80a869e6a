/*
 * Carries eight yes-or-no amenity flags for a business, all false until set directly or restored
 * from a DataBlobStream blob by unmarshall. marshall writes each flag under a snake_case key and
 * unmarshall reads the same keys back, so renaming a key on one side alone loses that flag on the
 * next round trip. The Parcelable CREATOR rebuilds an instance from the all-false defaults and
 * hands the parcel to the inherited readFromParcel.
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable

import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.data.DataBlobStream

class BusinessAmenities : DataBlob {
    var outdoorSeating: Boolean
    var parking: Boolean
    var wheelchairAccessible: Boolean
    var goodForGroups: Boolean
    var wifis: Boolean
    var alcohol: Boolean
    var takesReservations: Boolean
    var goodForFamily: Boolean

    constructor() {
        outdoorSeating = false
        parking = false
        wheelchairAccessible = false
        goodForGroups = false
        wifis = false
        alcohol = false
        takesReservations = false
        goodForFamily = false
    }

    override fun marshall(): ByteArray {
        return DataBlobStream().run {
            write("outdoor_seating", outdoorSeating)
            write("parking", parking)
            write("wheelchair_accessible", wheelchairAccessible)
            write("good_for_groups", goodForGroups)
            write("wifis", wifis)
            write("alcohol", alcohol)
            write("takes_reservations", takesReservations)
            write("good_for_family", goodForFamily)
            marshall()
        }
    }

    override fun unmarshall(blob: ByteArray?) {
        DataBlobStream(blob).run {
            outdoorSeating = readBoolean("outdoor_seating")
            parking = readBoolean("parking")
            wheelchairAccessible = readBoolean("wheelchair_accessible")
            goodForGroups = readBoolean("good_for_groups")
            wifis = readBoolean("wifis")
            alcohol = readBoolean("alcohol")
            takesReservations = readBoolean("takes_reservations")
            goodForFamily = readBoolean("good_for_family")
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BusinessAmenities?> = object : Parcelable.Creator<BusinessAmenities?> {
            override fun createFromParcel(source: Parcel): BusinessAmenities {
                return BusinessAmenities().also {
                    it.readFromParcel(source)
                }
            }

            // Used for parcel arrays; every slot starts as null.
            override fun newArray(size: Int): Array<BusinessAmenities?> {
                return arrayOfNulls(size)
            }
        }
    }
}
