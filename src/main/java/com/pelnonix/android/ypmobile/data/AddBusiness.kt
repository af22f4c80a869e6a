/*
 * Adds no fields to Business, only a public clone that goes through Business and a CREATOR that
 * rebuilds instances with the inherited readFromParcel.
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable

class AddBusiness : Business(), Cloneable {
    public override fun clone(): Any {
        return super<Business>.clone()
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<AddBusiness> = object : Parcelable.Creator<AddBusiness> {
            public override fun createFromParcel(`in`: Parcel): AddBusiness {
                val addBusiness = AddBusiness()
                addBusiness.readFromParcel(`in`)
                return addBusiness
            }

            public override fun newArray(size: Int): Array<AddBusiness?> {
                return arrayOfNulls(size)
            }
        }
    }
}
