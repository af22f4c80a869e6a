/*
 * A data blob with no fields of its own: marshall returns an empty byte array and unmarshall
 * ignores its input, so a parcelled instance comes back as a fresh, empty object.
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable
import com.pelnonix.android.data.DataBlob

class BusinessLegal : DataBlob(), Cloneable {
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    public override fun marshall(): ByteArray {
        return ByteArray(0)
    }

    public override fun unmarshall(`in`: ByteArray?) {
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<*> = object : Parcelable.Creator<BusinessLegal> {
            override fun createFromParcel(source: Parcel): BusinessLegal {
                val `object` = BusinessLegal()
                `object`.readFromParcel(source)
                return `object`
            }

            override fun newArray(size: Int): Array<BusinessLegal?> {
                return arrayOfNulls(size)
            }
        }
    }
}
